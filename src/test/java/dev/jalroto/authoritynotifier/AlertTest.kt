package dev.jalroto.authoritynotifier

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.jalroto.authoritynotifier.alert.AlarmPlayer
import dev.jalroto.authoritynotifier.data.AlertMode
import dev.jalroto.authoritynotifier.data.AppSettings
import dev.jalroto.authoritynotifier.data.PatrolEngine
import dev.jalroto.authoritynotifier.data.SettingsRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J7: alerts by mode on the crossing poll, Stop alarm, the alarm's time limit, Test alert; J12: the permission ask. */
class AlertTest : AppTest() {
    private val manager get() = context.getSystemService(NotificationManager::class.java)!!
    private val channels get() = shadowOf(manager).allNotifications.map { it.channelId }
    private val ringing get() = AlarmPlayer.ringing.value

    private fun grant() = shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun poll(threshold: Int, mode: AlertMode) = runBlocking {
        PatrolEngine.poll(context, AppSettings(baseUrl = baseUrl, threshold = threshold, alertMode = mode))
    }


    @Test
    fun crossingPollAlertsOnceInTheChosenMode() {
        grant()
        val ann = signedIn("ann")
        poll(1, AlertMode.NOTIFICATION)
        assertEquals(emptyList<String>(), channels)
        vote(ann)
        poll(1, AlertMode.NOTIFICATION)
        assertEquals(listOf("alerts"), channels)
        assertFalse(ringing)
        manager.cancelAll()
        poll(1, AlertMode.NOTIFICATION)
        assertEquals(emptyList<String>(), channels)

        poll(2, AlertMode.ALARM)
        vote(signedIn("bob"))
        poll(2, AlertMode.ALARM)
        assertTrue(ringing)
        assertEquals(listOf("alarm"), channels)
        AlarmPlayer.stop(context)
        poll(2, AlertMode.ALARM)
        assertFalse(ringing)
    }

    @Test
    fun testAlertRingsUntilStopAlarmOrTheTimeLimit() {
        grant()
        signedIn("ann")
        runBlocking { SettingsRepository(context).update { it.copy(alertMode = AlertMode.ALARM, alarmMaxSeconds = 5) } }
        val scenario = launch()
        waitForText("Settings")
        scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Test alert").performScrollTo().performClick()
        assertTrue(ringing)
        assertEquals(listOf("alarm"), channels)
        compose.onNodeWithText("Status").performClick()
        compose.onNodeWithText("Stop alarm").performClick()
        assertFalse(ringing)
        assertEquals(emptyList<String>(), channels)

        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Test alert").performScrollTo().performClick()
        assertTrue(ringing)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertFalse(ringing)
    }

    @Test
    fun launchWithoutTheGrantAsksForNotifications() {
        val scenario = launch()
        waitForText("Server address")
        scenario.onActivity {
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
                shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList())
        }
    }
}
