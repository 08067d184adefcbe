package dev.jalroto.authoritynotifier.alert

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import dev.jalroto.authoritynotifier.data.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Loops the default alarm sound until [stop] or until [AppSettings.alarmMaxSeconds] pass.
 * [ringing] follows start and stop even when no sound can be played.
 */
object AlarmPlayer {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var player: MediaPlayer? = null
    private var timeout: Job? = null
    private val _ringing = MutableStateFlow(false)
    val ringing: StateFlow<Boolean> = _ringing.asStateFlow()

    /** Synchronized because alerts come from the UI, the service and the widget's threads. */
    @Synchronized
    fun start(context: Context, settings: AppSettings) {
        // A new alarm replaces one still ringing and restarts its time limit.
        stop(context)
        val app = context.applicationContext
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // A missing sound or a failed playback leaves the alarm silent but still ringing.
        player = runCatching { MediaPlayer() }.getOrNull()?.let { mp ->
            runCatching {
                mp.setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                mp.setDataSource(app, uri!!)
                mp.isLooping = true
                mp.prepare()
                mp.start()
                mp
            }.onFailure { mp.release() }.getOrNull()
        }
        _ringing.value = true
        timeout = scope.launch {
            delay(settings.alarmMaxSeconds * 1000L)
            stop(app)
        }
    }

    @Synchronized
    fun stop(context: Context) {
        timeout?.cancel()
        timeout = null
        player?.let { mp ->
            runCatching { mp.stop() }
            mp.release()
        }
        player = null
        _ringing.value = false
    }
}
