/*
 * Launches MainActivity and checks that all three tab labels are on screen and that startup logged
 * the device summary under the System tag.
 */
package com.zalnelia.app.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.zalnelia.app.data.AppLogger
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsTheTabsAndLogsTheDeviceSummary() {
        listOf("Catalog", "Repositories", "Diagnostics").forEach {
            compose.onNodeWithText(it).assertIsDisplayed()
        }
        val summary = AppLogger.deviceSummary(compose.activity)
        // endsWith skips the HH:mm:ss prefix that log adds and matches the rest of the formatted
        // line.
        assertTrue(AppLogger.logs.value.any { it.endsWith("[System] $summary") })
    }
}
