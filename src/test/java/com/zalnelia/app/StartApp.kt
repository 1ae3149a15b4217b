/*
 * Runs as a Robolectric test, used as a launcher. It starts MainActivity on a 400 by 800 dp screen
 * with native graphics, so the composed UI can be captured as a real bitmap. The optional repo
 * property drives the UI through the Repositories tab and waits for the new entry. It then returns
 * to Catalog before the screen is dumped.
 */
package com.zalnelia.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.zalnelia.app.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: MainActivity under Robolectric, its host here (see README.md). With -Drepo=URL it adds
 * that repository on the Repositories screen first, as a user would. It prints the screen's
 * semantics tree and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        System.getProperty("repo")?.let { url ->
            compose.onNodeWithText("Repositories").performClick()
            compose.onNodeWithText("Repository URL").performTextInput(url)
            compose.onNodeWithText("Add").performClick()
            // Waits up to 20 seconds for a node showing the URL before switching tabs.
            compose.waitUntil(20_000) { compose.onAllNodesWithText(url).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Catalog").performClick()
        }
        // waitForIdle lets pending recompositions settle, so the printed tree and the picture
        // match the final state.
        compose.waitForIdle()
        println(compose.onRoot().printToString(maxDepth = 40))
        File("target/screen.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
