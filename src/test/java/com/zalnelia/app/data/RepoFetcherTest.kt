/*
 * Exercises RepoFetcher against a local MockWebServer: a manifest pointing at plugin lists, a bare
 * plugin list, failing responses, and URL normalization. Each fetch wraps the server URL in a
 * SavedRepoConfig titled Saved Title and blocks on the suspend call.
 */
package com.zalnelia.app.data

import com.zalnelia.app.serve
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepoFetcherTest {
    private val server = MockWebServer()
    private val fetcher = RepoFetcher()

    @After
    fun stop() = server.shutdown()

    private fun fetch(path: String) =
        runBlocking { fetcher.fetchRepo(SavedRepoConfig("id", "Saved Title", server.url(path).toString())) }

    @Test
    fun repoJsonKeepsTheGoodListWhenAnotherAnswers404() {
        // The manifest links two lists on the same server. gone.json is unrouted and answers 404,
        // yet the fetch must still succeed with only good.json's plugins.
        server.serve(
            "/repo.json" to """{"name":"Repo","pluginLists":["${server.url("/good.json")}","${server.url("/gone.json")}"]}""",
            "/good.json" to """[{"name":"A","version":2,"tvTypes":["Movie"]},{"internalName":"B"}]"""
        )
        val repo = fetch("/repo.json")
        assertNull(repo.error)
        assertEquals("Repo", repo.metadata?.name)
        // The second entry has only internalName, so name and version take their defaults, "" and
        // 0.
        assertEquals(listOf("A" to 2, "" to 0), repo.plugins.map { it.name to it.version })
    }

    @Test
    fun directListTakesTheSavedTitle() {
        server.serve("/list.json" to """[{"name":"A"}]""")
        val repo = fetch("/list.json")
        // A bare list carries no metadata of its own, so the name comes from the saved title.
        assertEquals("Saved Title", repo.metadata?.name)
        assertEquals(1, repo.plugins.size)
    }

    @Test
    fun httpErrorAndMalformedJsonSetTheErrorWithNoPlugins() {
        server.serve("/bad.json" to "{not json")
        // gone.json answers 404 and bad.json answers 200 with broken JSON. Both must yield an
        // error and no plugins.
        for (path in listOf("/gone.json", "/bad.json")) {
            val repo = fetch(path)
            assertNotNull(path, repo.error)
            assertTrue(repo.plugins.isEmpty())
        }
    }

    @Test
    fun normalizeRepoUrlRewritesOnlyAGitHubRepoLink() {
        assertEquals(
            "https://raw.githubusercontent.com/user/repo/builds/repo.json",
            fetcher.normalizeRepoUrl(" https://github.com/user/repo/ ")
        )
        for (kept in listOf(
            "https://github.com/user/repo/blob/main/repo.json",
            "https://raw.githubusercontent.com/user/repo/main/list",
            "http://localhost:8000/repo"
        )) assertEquals(kept, fetcher.normalizeRepoUrl(kept))
    }
}
