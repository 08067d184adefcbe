package dev.jalroto.authoritynotifier

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.jalroto.authoritynotifier.data.AuthStore
import dev.jalroto.authoritynotifier.data.SettingsRepository
import dev.jalroto.authoritynotifier.data.VoteApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** J2, J3, J4: the sign-in screen's address check, registration and sign-in. */
class SignInTest : AppTest() {
    private fun fill(username: String, password: String) {
        compose.onNodeWithText("Username").performTextInput(username)
        compose.onNodeWithText("Password").performTextReplacement(password)
    }

    @Test
    fun publicHttpAddressIsRefusedAndNothingSent() {
        launch()
        waitForText("Server address")
        compose.onNodeWithText("Server address").performTextReplacement("http://example.com")
        fill("ann", "secret")
        waitForText("Plain http:// is only allowed", substring = true)
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.waitUntil { runBlocking { SettingsRepository(context).settings.first().baseUrl } == "http://example.com" }
    }

    @Test
    fun registerCreatesAccountAndShowsTabs() {
        launch()
        waitForText("Create an account")
        compose.onNodeWithText("Create an account").performClick()
        fill("ann", "pw")
        compose.onNodeWithText("Register").performClick()
        waitForText("Settings")
        compose.onNodeWithText("Admin").assertExists()
        assertEquals("ann", runBlocking { AuthStore(context).current() }?.username)
        runBlocking { VoteApi().login(baseUrl, "ann", "pw") }
    }

    @Test
    fun wrongPasswordShowsServerMessageUntilEdited() {
        register("bob")
        launch()
        waitForText("Username")
        fill("bob", "wrong")
        compose.onNodeWithText("Sign in").performClick()
        waitForText("Wrong username or password")
        compose.onNodeWithText("Password").performTextReplacement("secret")
        compose.onNodeWithText("Wrong username or password").assertDoesNotExist()
        compose.onNodeWithText("Sign in").performClick()
        waitForText("Status")
        assertEquals("bob", runBlocking { AuthStore(context).current() }?.username)
    }
}
