package com.zalnelia.app.data

import kotlinx.serialization.Serializable

/**
 * One plugin of a repository's plugin list; every field has a default so a partial entry decodes.
 */
@Serializable
data class CloudStreamPlugin(
    val name: String = "",
    val internalName: String = "",
    val description: String = "",
    val version: Int = 0,
    val language: String = "",
    val tvTypes: List<String> = emptyList(),
    val url: String = ""
)
