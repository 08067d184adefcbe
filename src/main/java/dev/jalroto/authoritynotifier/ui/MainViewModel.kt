/*
 * Exposes sign-in, settings, patrol, alarm and monitoring state to the UI as flows, and turns UI
 * actions into calls on PatrolEngine, SettingsRepository, AlarmPlayer, Alerter and the monitor
 * service. Three coroutines started in init share the settings flow. One refreshes the account
 * once. One polls while the UI is on screen and the background service is not running. One starts
 * or stops the service when the background-monitoring setting flips. Most action methods do
 * nothing until settings have loaded, and busy flags stop a vote or sign-in from being started
 * again while one is running.
 */
package dev.jalroto.authoritynotifier.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.jalroto.authoritynotifier.alert.AlarmPlayer
import dev.jalroto.authoritynotifier.alert.Alerter
import dev.jalroto.authoritynotifier.data.AlreadyVotedException
import dev.jalroto.authoritynotifier.data.AppSettings
import dev.jalroto.authoritynotifier.data.AuthStore
import dev.jalroto.authoritynotifier.data.PatrolEngine
import dev.jalroto.authoritynotifier.data.SettingsRepository
import dev.jalroto.authoritynotifier.data.UnauthorizedException
import dev.jalroto.authoritynotifier.service.PatrolMonitorService
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Drives all UI state. The ViewModel only manages UI state subscriptions and
 * delegates polling logic to the `PatrolEngine` singleton.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = SettingsRepository(application)

    /**
     * A null session maps to SignedOut and any other value to SignedIn. Eagerly starts collecting
     * at once, so Loading shows only until the first session value arrives.
     */
    val auth = AuthStore(application).session
        .map { if (it == null) AuthState.SignedOut else AuthState.SignedIn(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, AuthState.Loading)

    private val _authBusy = MutableStateFlow(false)
    val authBusy = _authBusy.asStateFlow()

    private val _authError = MutableStateFlow<String?>(null)
    val authError = _authError.asStateFlow()

    /**
     * Holds null until the repository first emits. The action methods below return early while it
     * is still null.
     */
    val settings = repo.settings.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val patrol = PatrolEngine.state
    val alarmRinging = AlarmPlayer.ringing
    val monitoring = PatrolMonitorService.running

    /** Whether the UI is on screen; drives the foreground auto-poller. */
    private val foreground = MutableStateFlow(false)

    private val _voteBusy = MutableStateFlow(false)
    val voteBusy = _voteBusy.asStateFlow()

    private val _messages = MutableSharedFlow<String>()
    val messages = _messages.asSharedFlow()

    init {
        // Initialize account state from settings
        viewModelScope.launch {
            val settings = repo.settings.first()
            PatrolEngine.refreshAccount(getApplication(), settings)
        }

        // Foreground auto-polling loop - delegate to PatrolEngine
        viewModelScope.launch {
            // collectLatest cancels the running loop whenever any input changes. A new refresh
            // interval, or the service starting, ends the old loop before a new one begins.
            combine(foreground, monitoring, repo.settings) { fg, mon, s -> Triple(fg, mon, s) }
                .collectLatest { (fg, mon, s) ->
                    if (!fg || mon) return@collectLatest
                    while (coroutineContext.isActive) {
                        PatrolEngine.poll(getApplication(), s)
                        // The interval is floored at 1 second: refreshSeconds 0 gives a 1000 ms
                        // delay, and 30 gives 30000 ms.
                        delay(s.refreshSeconds.coerceAtLeast(1) * 1000L)
                    }
                }
        }

        // Start or stop the service to match the background monitoring setting
        viewModelScope.launch {
            // distinctUntilChanged means only flips of this flag act, not other settings edits.
            // Checking monitoring.value keeps a running service from being started again and a
            // stopped one from being stopped.
            repo.settings.map { it.backgroundMonitoring }
                .distinctUntilChanged()
                .collect { want ->
                    if (want && !monitoring.value) PatrolMonitorService.start(getApplication())
                    if (!want && monitoring.value) PatrolMonitorService.stop(getApplication())
                }
        }
    }

    fun setForeground(onScreen: Boolean) {
        foreground.value = onScreen
        // The account is refreshed only when the UI comes on screen, and only once settings have
        // loaded.
        settings.value?.let { s ->
            if (onScreen) viewModelScope.launch { PatrolEngine.refreshAccount(getApplication(), s) }
        }
    }

    fun refreshNow() {
        val s = settings.value ?: return
        viewModelScope.launch { PatrolEngine.poll(getApplication(), s) }
    }

    fun sendVote() {
        val s = settings.value ?: return
        // A second tap while a vote is in progress is ignored.
        if (_voteBusy.value) return
        viewModelScope.launch {
            _voteBusy.value = true
            val result = PatrolEngine.vote(getApplication(), s)
            // Each outcome becomes one message. For example, AlreadyVotedException with
            // retryInSecs 45 yields "You already voted, try again in 45s".
            _messages.emit(
                result.fold(
                    onSuccess = { "Vote sent" },
                    onFailure = { error ->
                        when (error) {
                            is UnauthorizedException -> "Signed out, please sign in again"
                            is AlreadyVotedException -> {
                                val wait = error.retryInSecs
                                if (wait != null) "You already voted, try again in ${wait}s"
                                else "You already voted, try again in a bit"
                            }
                            else -> "Vote failed: ${error.message ?: error.javaClass.simpleName}"
                        }
                    }
                )
            )
            _voteBusy.value = false
        }
    }

    fun signIn(username: String, password: String, register: Boolean) {
        val s = settings.value ?: return
        if (_authBusy.value) return
        viewModelScope.launch {
            _authBusy.value = true
            // Clears the previous error before a new attempt. On failure it stores the exception
            // message, or the class name if the message is null.
            _authError.value = null
            PatrolEngine.signIn(getApplication(), s, username, password, register)
                .onFailure { _authError.value = it.message ?: it.javaClass.simpleName }
            _authBusy.value = false
        }
    }

    fun clearAuthError() { _authError.value = null }

    fun signOut() {
        val s = settings.value ?: return
        viewModelScope.launch {
            // Turning background monitoring off in settings lets the settings collector in init
            // stop the service.
            if (s.backgroundMonitoring) {
                repo.update { it.copy(backgroundMonitoring = false) }
            }
            PatrolEngine.signOut(getApplication(), s)
            _messages.emit("Signed out")
        }
    }

    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        // transform receives the stored settings and returns the new copy, which the repository
        // writes.
        viewModelScope.launch { repo.update(transform) }
    }

    fun stopAlarm() {
        // Both the sound and the shown alert are dismissed.
        AlarmPlayer.stop(getApplication())
        Alerter.dismissAlert(getApplication())
    }

    fun testAlert() {
        settings.value?.let {
            // Fires a detection at exactly the configured threshold, using the current settings.
            Alerter.onPatrolDetected(getApplication(), it.threshold.toDouble(), it)
        }
    }
}
