package com.zalnelia.app.data

import kotlinx.serialization.Serializable

/**
 * CloudStream repository model
 */
@Serializable
data class CloudStreamRepo(
    val name: String = "",
    val description: String = "",
    val manifestVersion: Int = 1,
    val pluginLists: List<String> = emptyList()
)
