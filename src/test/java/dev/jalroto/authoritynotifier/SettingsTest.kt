package dev.jalroto.authoritynotifier

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import dev.jalroto.authoritynotifier.data.SettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** J8: a setting changed in the Settings tab is saved and used by the next poll. */
class SettingsTest : AppTest() {
    @Test
    fun changedThresholdIsSavedAndUsedByNextPoll() {
        val ann = signedIn("ann")
        vote(ann)
        launch()
        waitForText("1 / 3")
        compose.onNodeWithText("NOT ON PATROL").assertExists()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Threshold").performTextReplacement("1")
        compose.onNodeWithText("Status").performClick()
        waitForText("ON PATROL")
        compose.onNodeWithText("1 / 1").assertExists()
        assertEquals(1, runBlocking { SettingsRepository(context).settings.first() }.threshold)
    }
}
