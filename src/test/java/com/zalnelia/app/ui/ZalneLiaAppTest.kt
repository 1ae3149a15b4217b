/*
 * End-to-end tests of the app through MainActivity on a 400 by 800 dp screen. Before the activity
 * starts, a rule routes two plugin lists on a MockWebServer and saves only the first, as
 * repository one. Each test therefore begins with Alpha Movies and Beta Anime loading. The tests
 * drive the catalog filters, the repository form and switches, the Diagnostics copy button and the
 * TV layout, waiting on shown text because loading is asynchronous.
 */
package com.zalnelia.app.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zalnelia.app.data.AppLogger
import com.zalnelia.app.data.RepoStorage
import com.zalnelia.app.data.SavedRepoConfig
import com.zalnelia.app.serve
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app through MainActivity, its one saved repository served by a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ZalneLiaAppTest {
    private val server = MockWebServer()
    private val storage = RepoStorage(RuntimeEnvironment.getApplication())
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain puts the server and storage setup outside the compose rule. The repository is
     * saved before MainActivity launches, and the server stops only after the activity is torn
     * down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            server.serve(
                "/one.json" to """[{"name":"Alpha Movies","version":3,"language":"en","tvTypes":["Movie"],
                    "url":"http://localhost/alpha.cs3"},{"name":"Beta Anime","language":"ja","tvTypes":["Anime"]}]""",
                "/two.json" to """[{"name":"Gamma Series","language":"hi","tvTypes":["TvSeries"]}]"""
            )
            runBlocking { storage.saveRepos(listOf(SavedRepoConfig("one", "Repo One", server.url("/one.json").toString()))) }
        }

        override fun after() = server.shutdown()
    }).around(compose)

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 10 seconds until the text appears or, with present false, until it is gone.
     */
    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(10_000) { shown(text) == present }

    @Test
    fun catalogNarrowsBySearchAndCategoryAndOpensThePluginDialog() {
        waitFor("Alpha Movies")
        compose.onNodeWithText("Search plugins").performTextInput("beta")
        // Typing "beta" keeps Beta Anime and drops Alpha Movies, so the search ignores case.
        waitFor("Alpha Movies", present = false)
        compose.onNodeWithText("Beta Anime").assertIsDisplayed()
        compose.onNodeWithText("Search plugins").performTextClearance()
        // Clearing the search first brings both plugins back, so the Movie chip alone must hide
        // Beta Anime.
        compose.onNodeWithText("Movie").performClick()
        waitFor("Beta Anime", present = false)
        compose.onNodeWithText("Alpha Movies").performClick()
        // The dialog shows version, language, types and package URL as one text node, so the whole
        // string must match exactly.
        compose.onNodeWithText(
            "Version: 3\nLanguage: en\nTypes: Movie\nPackage URL:\nhttp://localhost/alpha.cs3"
        ).assertIsDisplayed()
        compose.onNodeWithText("Close").performClick()
        waitFor("Package URL:", present = false)
    }

    @Test
    fun repositoriesAddDisableAndRemove() {
        waitFor("Alpha Movies")
        compose.onNodeWithText("Repositories").performClick()
        // Adding with only a title must save nothing, so storage still holds just repository one.
        compose.onNodeWithText("Title").performTextInput("Repo Two")
        compose.onNodeWithText("Add").performClick()
        compose.waitForIdle()
        assertEquals(1, runBlocking { storage.savedReposFlow.first() }.size)

        compose.onNodeWithText("Repository URL").performTextInput(server.url("/two.json").toString())
        compose.onNodeWithText("Add").performClick()
        waitFor("Repo Two")
        // Both cards have a switch; the ancestor test tag picks the one on repository one's card.
        compose.onNode(isToggleable() and hasAnyAncestor(hasTestTag("one"))).performClick()
        waitFor("Disabled")
        compose.onNodeWithText("Catalog").performClick()
        waitFor("Gamma Series")
        // Disabling repository one removes its plugins from the catalog while repository two's
        // plugins appear.
        assertTrue(!shown("Alpha Movies"))

        compose.onNodeWithText("Repositories").performClick()
        compose.onNode(hasText("Remove") and hasAnyAncestor(hasTestTag("one"))).performClick()
        waitFor("Repo One", present = false)
    }

    @Test
    fun diagnosticsCopyPutsTheSummaryAndTheLogOnTheClipboard() {
        waitFor("Alpha Movies")
        compose.onNodeWithText("Diagnostics").performClick()
        compose.onNodeWithText("Copy").performClick()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The expected clipboard text is the summary, a --- separator line, then every log line,
        // each ending in a newline.
        val expected = AppLogger.deviceSummary(compose.activity) + "\n---\n" +
            AppLogger.logs.value.joinToString("") { "$it\n" }
        assertEquals(expected, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionShowsTheSideRailInsteadOfTheBottomBar() {
        // Under the television qualifier the Catalog tab must sit in the top-left quarter of the
        // root, where a bottom bar could not place it.
        val tab = compose.onNodeWithText("Catalog").getBoundsInRoot()
        val root = compose.onRoot().getBoundsInRoot()
        assertTrue("$tab in $root", tab.bottom < root.bottom / 2 && tab.right < root.right / 2)
    }
}
