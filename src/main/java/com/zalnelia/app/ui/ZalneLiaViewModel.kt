/*
 * Keeps the screen state for a set of plugin repositories and their plugins. Each change to the
 * repository list (add, toggle, remove) reads the saved list once, writes an edited copy through
 * RepoStorage, then starts a full refresh. The refresh fetches every enabled repo in parallel and
 * publishes them with disabled repos as empty entries. The search text and category live in the
 * same state and only take effect when filteredPlugins is called.
 */
package com.zalnelia.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalnelia.app.data.CloudStreamPlugin
import com.zalnelia.app.data.LoadedRepo
import com.zalnelia.app.data.RepoFetcher
import com.zalnelia.app.data.RepoStorage
import com.zalnelia.app.data.SavedRepoConfig
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ZalneLiaViewModel(application: Application) : AndroidViewModel(application) {

    private val storage = RepoStorage(application)
    private val fetcher = RepoFetcher()

    private val _uiState = MutableStateFlow(ZalneLiaUiState())
    val uiState: StateFlow<ZalneLiaUiState> = _uiState.asStateFlow()

    /**
     * Holds the latest refresh so the next call can cancel it.
     */
    private var refreshJob: Job? = null

    init {
        // Loads repos as soon as the ViewModel is created, so the first state has data without any
        // call from the UI.
        refreshAllRepos()
    }

    fun refreshAllRepos() {
        // A new refresh cancels the one before it, so an older snapshot never overwrites loadedRepos.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isRefreshing = true)

            val savedRepos = storage.savedReposFlow.first()
            val enabledRepos = savedRepos.filter { it.isEnabled }

            // Load enabled repos in parallel
            val deferredResults = enabledRepos.map { config ->
                async { fetcher.fetchRepo(config) }
            }

            val fetchedRepos = deferredResults.awaitAll()

            // Add disabled repos as empty shells
            val disabledShells = savedRepos.filter { !it.isEnabled }.map {
                LoadedRepo(config = it)
            }

            // Enabled repos come first in saved order, then all disabled ones; saved [A off, B on,
            // C off] becomes [B, A, C].
            val allLoaded = fetchedRepos + disabledShells

            _uiState.value = _uiState.value.copy(
                isRefreshing = false,
                loadedRepos = allLoaded
            )
        }
    }

    fun addRepository(title: String, url: String) {
        if (url.isBlank()) return
        viewModelScope.launch {
            val current = storage.savedReposFlow.first().toMutableList()
            val name = title.ifBlank { "Custom GitHub Repo" }
            // The new repo goes to index 0 with a random UUID id; a blank title falls back to the
            // default name before trimming.
            current.add(0, SavedRepoConfig(UUID.randomUUID().toString(), name.trim(), url.trim(), false, true))
            storage.saveRepos(current)
            refreshAllRepos()
        }
    }

    fun toggleRepository(repoId: String) {
        viewModelScope.launch {
            val current = storage.savedReposFlow.first().map {
                // An unknown id leaves every entry unchanged, but the list is still saved and
                // refreshed.
                if (it.id == repoId) it.copy(isEnabled = !it.isEnabled) else it
            }
            storage.saveRepos(current)
            refreshAllRepos()
        }
    }

    fun removeRepository(repoId: String) {
        viewModelScope.launch {
            // Built-in repos are never removed
            val current = storage.savedReposFlow.first().filter { it.id != repoId || it.isBuiltIn }
            storage.saveRepos(current)
            refreshAllRepos()
        }
    }

    fun updateSearchQuery(query: String) {
        // Changing the query never refetches; filteredPlugins reads it when called.
        _uiState.value = _uiState.value.copy(searchQuery = query)
    }

    fun selectCategory(category: String) {
        _uiState.value = _uiState.value.copy(selectedCategory = category)
    }

    // --- Helper Queries ---

    fun filteredPlugins(): List<CloudStreamPlugin> {
        // One snapshot of the state is used for the whole filter, so both checks see the same
        // query and category.
        val currentState = _uiState.value
        val enabledPlugins = currentState.loadedRepos
            .filter { it.config.isEnabled }
            .flatMap { it.plugins }

        return enabledPlugins.filter { plugin ->
            val matchesSearch = currentState.searchQuery.isBlank() ||
                    plugin.name.contains(currentState.searchQuery, ignoreCase = true) ||
                    plugin.description.contains(currentState.searchQuery, ignoreCase = true) ||
                    plugin.language.contains(currentState.searchQuery, ignoreCase = true)

            // "All" turns off the category check; otherwise a match ignores case, so "movie"
            // matches a tvType of "Movie".
            val matchesCategory = currentState.selectedCategory == "All" ||
                    plugin.tvTypes.any { it.equals(currentState.selectedCategory, ignoreCase = true) }

            matchesSearch && matchesCategory
        }
    }
}
