/*
 * Persists the list of repository configurations as one JSON string in a Preferences DataStore and
 * exposes it as a Flow. savedReposFlow decodes the stored string on each emission and falls back
 * to DEFAULT_REPOS. saveRepos overwrites the whole string, which makes the flow emit the new list.
 */
package com.zalnelia.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The top-level property delegate gives one DataStore named repos per process, shared by every
 * RepoStorage.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "repos")

class RepoStorage(private val context: Context) {
    // ignoreUnknownKeys lets stored JSON with fields that SavedRepoConfig lacks still decode
    // instead of falling back to the defaults.
    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        /**
         * Served whenever nothing valid is stored. This class does not write these to storage
         * unless they are passed to saveRepos.
         */
        val DEFAULT_REPOS = listOf(
            SavedRepoConfig(
                id = "repo-one",
                title = "Repository One",
                url = "https://raw.githubusercontent.com/example-dev-one/cloudstream-extensions-one/builds/repo.json",
                isEnabled = true
            ),
            SavedRepoConfig(
                id = "repo-two",
                title = "Repository Two",
                url = "https://raw.githubusercontent.com/example-dev-two/cloudstream-extensions-two/builds/repo.json",
                isEnabled = true
            ),
            SavedRepoConfig(
                id = "megarepo",
                title = "MegaRepo (Multi-Source)",
                url = "https://raw.githubusercontent.com/self-hosted-cloudstream/MegaRepo/main/repo.json",
                isEnabled = true
            ),
            SavedRepoConfig(
                id = "hindi-providers",
                title = "Hindi & Desi Providers",
                url = "https://raw.githubusercontent.com/example-dev-three/CSX/builds/repo.json",
                isEnabled = true
            )
        )
    }

    // The whole list lives under this single key, with no separate entry per repo.
    private val reposKey = stringPreferencesKey("saved_repos_json")

    val savedReposFlow: Flow<List<SavedRepoConfig>> = context.dataStore.data.map { prefs ->
        val saved = prefs[reposKey]
        // A saved empty list is stored as [], which is not blank. It therefore decodes to an empty
        // list, and the defaults do not come back.
        if (!saved.isNullOrBlank()) {
            try {
                json.decodeFromString(ListSerializer(SavedRepoConfig.serializer()), saved)
            } catch (_: Throwable) {
                DEFAULT_REPOS
            }
        } else {
            DEFAULT_REPOS
        }
    }

    suspend fun saveRepos(repos: List<SavedRepoConfig>) {
        // Replaces the entire stored list in one edit, so callers must pass the complete list and
        // not only the changed entries.
        context.dataStore.edit { prefs ->
            prefs[reposKey] = json.encodeToString(ListSerializer(SavedRepoConfig.serializer()), repos)
        }
    }
}
