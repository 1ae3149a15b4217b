package com.zalnelia.app.data

/**
 * Loaded repository with plugins
 */
data class LoadedRepo(
    val config: SavedRepoConfig,
    val metadata: CloudStreamRepo? = null,
    val plugins: List<CloudStreamPlugin> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null
)
