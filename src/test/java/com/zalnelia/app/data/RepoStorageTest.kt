/*
 * Round-trips SavedRepoConfig lists through RepoStorage backed by the app's dataStore. An empty
 * store must yield DEFAULT_REPOS, while an explicitly saved empty list reads back as empty.
 */
package com.zalnelia.app.data

import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepoStorageTest {
    private val context = RuntimeEnvironment.getApplication()
    private val storage = RepoStorage(context)

    @Test
    fun defaultsWhenNothingIsSaved() = runBlocking {
        // Clearing first guarantees the flow reads a store with nothing saved.
        context.dataStore.edit { it.clear() }
        assertEquals(RepoStorage.DEFAULT_REPOS, storage.savedReposFlow.first())
    }

    @Test
    fun aSavedListIsReadBackAndAnEmptyOneStaysEmpty() = runBlocking {
        val repos = listOf(SavedRepoConfig("a", "A", "http://localhost/repo.json", isEnabled = false))
        storage.saveRepos(repos)
        assertEquals(repos, storage.savedReposFlow.first())
        // This distinguishes saved-but-empty from never-saved, which would give the defaults.
        storage.saveRepos(emptyList())
        assertEquals(emptyList<SavedRepoConfig>(), storage.savedReposFlow.first())
    }
}
