package dev.jalroto.authoritynotifier.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dev.jalroto.authoritynotifier.data.AppSettings
import dev.jalroto.authoritynotifier.data.PatrolEngine
import dev.jalroto.authoritynotifier.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/**
 * Handles the widget's refresh and vote buttons, running the work in the
 * background with the current settings.
 */
class WidgetActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Unknown actions fall through without calling goAsync, so nothing needs finishing.
        when (intent.action) {
            // goAsync() must be called inside onReceive and keeps the broadcast open until
            // finish() in runAsync.
            ACTION_REFRESH -> runAsync(context, goAsync()) { settings ->
                PatrolEngine.poll(context, settings)
            }
            // Show the pending state right away, before the vote runs.
            ACTION_VOTE -> {
                VoteWidgetProvider.render(context, sending = true)
                runAsync(context, goAsync()) { settings ->
                    PatrolEngine.vote(context, settings)
                }
            }
        }
    }

    companion object {
        const val ACTION_REFRESH = "dev.jalroto.authoritynotifier.widget.REFRESH"
        const val ACTION_VOTE = "dev.jalroto.authoritynotifier.widget.VOTE"

        /**
         * Lives in the companion so it outlives each receiver instance; SupervisorJob keeps one
         * failed action from cancelling others still running.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        fun runAsync(
            context: Context,
            pending: BroadcastReceiver.PendingResult,
            block: suspend (AppSettings) -> Unit
        ) {
            // The application context stays valid after onReceive returns.
            val app = context.applicationContext
            scope.launch {
                try {
                    // Reading the settings and running the action share one 9s deadline.
                    withTimeout(9000L) {
                        // first() takes a single settings snapshot and stops collecting.
                        val settings = SettingsRepository(app).settings.first()
                        block(settings)
                    }
                } catch (e: Exception) {
                    // Failures and timeouts are ignored; the widget is reset below.
                } finally {
                    // Hand the button back no matter how the coroutine ends, and
                    // always release the receiver.
                    VoteWidgetProvider.render(app)
                    // Called once per goAsync, after the render, so the receiver stays alive until
                    // the widget is redrawn.
                    pending.finish()
                }
            }
        }
    }
}
