/*
 * Immutable screen state holding loaded repos, search text, category filter ("All" default) and
 * refresh flag.
 */
package com.zalnelia.app.ui

import com.zalnelia.app.data.LoadedRepo

data class ZalneLiaUiState(
    val loadedRepos: List<LoadedRepo> = emptyList(),
    val searchQuery: String = "",
    val selectedCategory: String = "All",
    val isRefreshing: Boolean = false,
)
