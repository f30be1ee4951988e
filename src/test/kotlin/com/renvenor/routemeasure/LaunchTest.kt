/*
 * Launches MainActivity with location permission granted by TestSupport.reset and checks the start
 * screen's texts. It then feeds fixes through the shadow LocationManager and checks that the
 * accuracy readout and the Start Session button follow each new fix.
 */
package com.renvenor.routemeasure

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun launchShowsStartScreenAndEnablesStartOnGoodFix() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("RouteMeasure").assertExists()
        compose.onNodeWithText("Previous Sessions").assertExists()
        compose.onNodeWithText("No saved sessions yet.").assertExists()
        compose.onNodeWithText("Waiting for GPS…").assertExists()
        // With no fix yet, a recording cannot start.
        compose.onNodeWithText("Start Session").assertIsNotEnabled()

        TestSupport.feedFix(accuracy = 5f)
        // 5 m shows as 16 ft (5 / 0.3048 = 16.4, rounded), and a fix this good enables Start.
        compose.onNodeWithText("GPS ± 16 ft").assertExists()
        compose.onNodeWithText("Start Session").assertIsEnabled()

        TestSupport.feedFix(accuracy = 45f)
        // 45 m shows as 148 ft (147.6 rounded), and this fix disables Start again.
        compose.onNodeWithText("GPS ± 148 ft").assertExists()
        compose.onNodeWithText("Start Session").assertIsNotEnabled()
    }
}
