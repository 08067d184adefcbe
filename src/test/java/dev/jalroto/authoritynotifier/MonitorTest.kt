package dev.jalroto.authoritynotifier

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.jalroto.authoritynotifier.data.AlertMode
import dev.jalroto.authoritynotifier.data.AppSettings
import dev.jalroto.authoritynotifier.data.PatrolEngine
import dev.jalroto.authoritynotifier.data.SettingsRepository
import dev.jalroto.authoritynotifier.data.VoteApi
import dev.jalroto.authoritynotifier.service.PatrolMonitorService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J9: the monitor service polls and alerts alone; the Settings switch starts and stops it; sign-out turns it off. */
class MonitorTest : AppTest() {
    private val app get() = shadowOf(context as Application)
    private val monitoring get() = runBlocking { SettingsRepository(context).settings.first().backgroundMonitoring }
    private val serviceName = PatrolMonitorService::class.java.name

    @Test
    fun serviceAlertsAloneAndFollowsTheSwitchAndSignOut() {
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val ann = signedIn("ann")
        val settings = AppSettings(baseUrl = baseUrl, threshold = 1, alertMode = AlertMode.NOTIFICATION)
        runBlocking {
            SettingsRepository(context).update { settings }
            PatrolEngine.poll(context, settings)
            VoteApi().sendVote(baseUrl, settings.setVotePath, ann.token)
        }
        val service = Robolectric.buildService(PatrolMonitorService::class.java).create()
        assertTrue(PatrolMonitorService.running.value)
        val foreground = shadowOf(service.get()).lastForegroundNotification
        assertEquals("monitor", foreground.channelId)
        assertEquals(R.drawable.ic_stat_patrol, foreground.smallIcon.resId)
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        idleUntil { manager.allNotifications.any { it.channelId == "alerts" } }
        service.destroy()
        assertFalse(PatrolMonitorService.running.value)

        launch()
        waitForText("Settings")
        compose.onNodeWithText("Settings").performClick()
        val switch = compose.onNodeWithText("Background monitoring").performScrollTo()
        switch.performClick()
        idleUntil { app.peekNextStartedService() != null }
        assertEquals(serviceName, app.nextStartedService.component?.className)
        val started = Robolectric.buildService(PatrolMonitorService::class.java).create()
        switch.assertIsOn().performClick()
        idleUntil { app.nextStoppedService?.component?.className == serviceName }
        assertFalse(monitoring)
        started.destroy()

        switch.performClick()
        idleUntil { app.peekNextStartedService() != null }
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        waitForText("Sign in")
        assertFalse(monitoring)
    }
}

/** Idles the main looper until [condition] holds, for at most 10 s; async work posts back to it. */
fun idleUntil(condition: () -> Boolean) {
    repeat(100) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(100)
    }
    throw AssertionError("Condition not met within 10 s")
}
