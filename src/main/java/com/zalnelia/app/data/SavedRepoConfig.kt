/*
 * Serializable repository source entry; defaults mark it user-added and enabled.
 */
package com.zalnelia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SavedRepoConfig(
    val id: String,
    val title: String,
    val url: String,
    val isBuiltIn: Boolean = false,
    val isEnabled: Boolean = true,
)
