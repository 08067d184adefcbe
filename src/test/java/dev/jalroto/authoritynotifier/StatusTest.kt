/*
 * Drives the Status tab through AppTest helpers that register accounts, cast votes, launch the
 * activity and wait for text: one test follows the weighted count and patrol label across a
 * further vote, the other follows a vote into its cooldown.
 */
package dev.jalroto.authoritynotifier

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import dev.jalroto.authoritynotifier.data.AdminApi
import dev.jalroto.authoritynotifier.data.AppSettings
import dev.jalroto.authoritynotifier.data.PatrolEngine
import dev.jalroto.authoritynotifier.ui.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** J5 and J6: the Status tab's count, voters and patrol state, and voting. */
class StatusTest : AppTest() {
    @Test
    fun showsWeightedScoreVotersAndPatrol() {
        val boss = register("boss")
        val me = signedIn("me")
        val cat = register("cat")
        runBlocking { AdminApi(baseUrl, boss.token).updateRole("user", 1.5, null) }
        vote(boss)
        vote(me)
        launch()
        // The expected 2.5 is 1 from boss plus 1.5 from me, whose user role was just given weight
        // 1.5; cat's 1.5 later makes 4, which reaches the 3 shown.
        waitForText("2.5 / 3")
        compose.onNodeWithText("NOT ON PATROL").assertExists()
        compose.onNodeWithText("me (you)").assertExists()
        compose.onNodeWithText("boss").assertExists()
        vote(cat)
        compose.onNodeWithText("Refresh").performClick()
        waitForText("4 / 3")
        // onNodeWithText matches the whole text by default, so this does not match the NOT ON
        // PATROL checked before.
        compose.onNodeWithText("ON PATROL").assertExists()
    }

    @Test
    fun voteThenAgainShowsCooldown() {
        // The engine outlives tests; a cooldown left by another test would disable Vote.
        runBlocking { PatrolEngine.signOut(context, AppSettings(baseUrl = baseUrl)) }
        signedIn("ann")
        val scenario = launch()
        waitForText("0 / 3")
        compose.onNodeWithText("Vote").performClick()
        waitForText("Vote sent")
        waitForText("Next vote in", substring = true)
        compose.onNodeWithText("Vote").assertIsNotEnabled()
        // Vote is disabled at this point, so the second vote goes straight to the activity's
        // MainViewModel to get the refusal.
        scenario.onActivity { ViewModelProvider(it)[MainViewModel::class.java].sendVote() }
        waitForText("You already voted, try again in", substring = true)
    }
}
