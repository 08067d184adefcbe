package dev.jalroto.authoritynotifier.service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import dev.jalroto.authoritynotifier.R
import dev.jalroto.authoritynotifier.alert.Alerter
import dev.jalroto.authoritynotifier.data.PatrolEngine
import dev.jalroto.authoritynotifier.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps polling [PatrolEngine] while the UI is closed, so patrol alerts
 * still come. [running] is true from onCreate to onDestroy.
 */
class PatrolMonitorService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        _running.value = true
        goForeground()
        scope.launch {
            SettingsRepository(this@PatrolMonitorService).settings.collectLatest { s ->
                // A settings change cancels this loop and restarts it with the new values.
                while (currentCoroutineContext().isActive) {
                    PatrolEngine.poll(this@PatrolMonitorService, s)
                    delay(s.refreshSeconds.coerceAtLeast(1) * 1000L)
                }
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        _running.value = false
        super.onDestroy()
    }

    private fun goForeground() {
        val notification = Alerter.notification(this, CHANNEL, R.string.channel_monitor_name,
            R.string.channel_monitor_desc, NotificationManager.IMPORTANCE_LOW, NOTIFICATION_ID)
            .setContentTitle("Watching for patrols")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // ServiceCompat passes the type on API 29+ and drops it below.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    companion object {
        private const val CHANNEL = "monitor"
        private const val NOTIFICATION_ID = 3

        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running.asStateFlow()

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, PatrolMonitorService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PatrolMonitorService::class.java))
        }
    }
}
