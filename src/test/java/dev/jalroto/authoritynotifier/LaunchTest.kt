package dev.jalroto.authoritynotifier

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

/** J1: the spinner gives way to the sign-in screen, or to the tabs for a stored session. */
class LaunchTest : AppTest() {
    @Test
    fun showsSignInWithoutSessionAndTabsWithOne() {
        launch()
        waitForText("Server address")
        compose.onNodeWithText("Sign in").assertExists()
        compose.onNodeWithText("Settings").assertDoesNotExist()
    }

    @Test
    fun showsTabsForStoredSession() {
        signedIn("ann${System.nanoTime()}")
        launch()
        waitForText("Status")
        compose.onNodeWithText("Settings").assertExists()
    }
}
