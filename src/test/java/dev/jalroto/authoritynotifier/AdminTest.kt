package dev.jalroto.authoritynotifier

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.jalroto.authoritynotifier.data.AdminApi
import dev.jalroto.authoritynotifier.data.ServerSettings
import dev.jalroto.authoritynotifier.data.Session
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J13-J16: the Admin tab, signed in as the server's first (admin) account. */
class AdminTest : AppTest() {
    private fun <T> server(session: Session, block: suspend AdminApi.() -> T) = runBlocking { AdminApi(baseUrl, session.token).block() }
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun openAdmin() {
        launch()
        waitForText("Admin")
        compose.onNodeWithText("Admin").performClick()
        waitForText("Pool log")
    }

    private fun fieldShows(label: String, value: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(label) and hasText(value)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun usersSearchBanAndRole() {
        val boss = signedIn("boss")
        register("carol")
        register("dave")
        openAdmin()
        waitForText("3 users")
        compose.onNodeWithText("Search users").performTextInput("car")
        compose.onNodeWithText("carol").assertDoesNotExist()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitForText("carol")
        compose.onNodeWithText("1 user").assertExists()
        compose.onNodeWithText("dave").assertDoesNotExist()
        val carol = { server(boss) { searchUsers("carol").users.single() } }

        click("Ban")
        waitForText("Banned carol")
        assertTrue(carol().banned)
        waitForText("Unban")
        click("Unban")
        waitForText("Unbanned carol")
        assertFalse(carol().banned)

        compose.onAllNodesWithText("user")[0].performClick()
        compose.onNode(hasText("admin") and hasAnyAncestor(isPopup())).performClick()
        waitForText("carol is now admin")
        assertEquals("admin", carol().role.name)
    }

    // Robolectric loops on a dialog holding a text field in a window wider than 320dp
    // (robolectric/robolectric#8460), so the role dialogs run at that width.
    @Test
    @Config(qualifiers = "w320dp-h891dp-xhdpi")
    fun rolesCreateEditDelete() {
        val boss = signedIn("boss")
        register("eve")
        openAdmin()
        waitForText("1 account · admin · built-in")
        compose.onNodeWithText("1 account · built-in").assertExists()
        val role = { server(boss) { roles() }.find { it.role.name == "night shift" }?.role?.run { voteWeight to isAdmin } }

        click("Create role")
        compose.onNodeWithText("Name").performTextInput("night shift")
        compose.onNodeWithText("Vote weight").performTextReplacement("2.5")
        compose.onNodeWithText("Create").performClick()
        waitForText("Created role night shift")
        waitForText("×2.5")
        compose.onNodeWithText("0 accounts").assertExists()
        assertEquals(2.5 to false, role())

        server(boss) { setRole(searchUsers("eve").users.single().id, "night shift") }
        click("night shift")
        compose.onNodeWithText("Vote weight").performTextReplacement("3")
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Save").performClick()
        waitForText("Updated night shift")
        waitForText("1 account · admin")
        compose.onNodeWithText("×3").assertExists()
        assertEquals(3.0 to true, role())

        click("night shift")
        compose.onNodeWithText("Delete").performClick()
        waitForText("Deleted night shift")
        compose.onNodeWithText("night shift").assertDoesNotExist()
        assertEquals(null, role())
        assertEquals("user", server(boss) { searchUsers("eve").users.single().role.name })
    }

    @Test
    fun serverSettingsShownAndOnlyChangesSaved() {
        val boss = signedIn("boss")
        openAdmin()
        fieldShows("Vote window (seconds)", "600")
        fieldShows("Session TTL (days)", "30")
        // Changed behind the screen's back: a save that sent every field would put 30 back.
        server(boss) { updateSettings(settings(), settings().copy(sessionTtlDays = 7)) }

        compose.onNodeWithText("Vote window (seconds)").performScrollTo().performTextReplacement("90")
        click("Save settings")
        waitForText("Server settings saved")
        assertEquals(ServerSettings(90, 7, 30), server(boss) { settings() })
        fieldShows("Session TTL (days)", "7")
        fieldShows("Vote window (seconds)", "90")
    }

    @Test
    fun poolLogNewestFirstLoadMoreAndFilter() {
        val boss = signedIn("boss")
        val amy = register("amy")
        val bob = register("bob")
        val nextSecond = { Thread.sleep(1005 - System.currentTimeMillis() % 1000) }
        // 21 pools, oldest first: boss and amy, then bob 19 times, then amy alone. With a 1 s
        // window each vote in a new second opens a new pool; made while the app starts.
        val maker = thread {
            vote(boss)
            server(boss) { updateSettings(settings(), settings().copy(voteWindowSecs = 1)) }
            vote(amy)
            repeat(19) { nextSecond(); vote(bob) }
            nextSecond()
            vote(amy)
        }
        launch()
        waitForText("Admin")
        maker.join()
        compose.onNodeWithText("Admin").performClick()
        val voters = {
            compose.onAllNodes(hasText("amy") or hasText("bob") or hasText("boss, amy")).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].joinToString() }
        }
        compose.waitUntil(10_000) { voters() == listOf("amy") + List(19) { "bob" } }
        click("Load more")
        compose.waitUntil(10_000) { voters().size == 21 }
        assertEquals("boss, amy", voters().last())
        compose.onNodeWithText("Load more").assertDoesNotExist()

        compose.onNodeWithText("Search users").performScrollTo().performTextInput("amy")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitForText("Pools")
        click("Pools")
        waitForText("Pools of amy")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("boss, amy").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("bob").assertDoesNotExist()
        compose.onNodeWithText("Load more").assertDoesNotExist()
        click("Show all")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("bob").fetchSemanticsNodes().size == 19 }
        compose.onNodeWithText("Load more").assertExists()
    }
}
