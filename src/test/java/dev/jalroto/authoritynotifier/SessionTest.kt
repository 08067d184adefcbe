package dev.jalroto.authoritynotifier

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import dev.jalroto.authoritynotifier.data.AdminApi
import dev.jalroto.authoritynotifier.data.AuthStore
import dev.jalroto.authoritynotifier.data.UnauthorizedException
import dev.jalroto.authoritynotifier.data.VoteApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test

/** J10 and J11: signing out, and the server's word on the session and its role. */
class SessionTest : AppTest() {
    @Test
    fun signOutClearsSessionAndTellsServer() {
        val ann = signedIn("ann")
        launch()
        waitForText("Settings")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        waitForText("Create an account")
        assertNull(runBlocking { AuthStore(context).current() })
        compose.waitUntil(5_000) {
            runCatching { runBlocking { VoteApi().me(baseUrl, ann.token) } }.exceptionOrNull() is UnauthorizedException
        }
    }

    @Test
    fun roleChangeShowsOnReturnAndRevokedSessionSignsOut() {
        val boss = register("boss")
        val me = signedIn("me")
        val scenario = launch()
        waitForText("Settings")
        compose.onNodeWithText("Admin").assertDoesNotExist()
        runBlocking { AdminApi(baseUrl, boss.token).run { setRole(searchUsers("me").users.single().id, "admin") } }
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Admin")
        runBlocking { VoteApi().logout(baseUrl, me.token) }
        compose.onNodeWithText("Refresh").performClick()
        waitForText("Create an account")
    }
}
