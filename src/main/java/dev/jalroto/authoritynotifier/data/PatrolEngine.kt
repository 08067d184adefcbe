/*
 * Keeps a single shared snapshot of vote and patrol status, filled by querying the vote API with
 * the stored session token, and re-renders the widget after each change. poll holds the mutex for
 * its whole read, fetch and write cycle, while vote, signIn and signOut call poll only outside the
 * lock, because a coroutine Mutex is not reentrant. An unauthorized response clears the stored
 * session and resets state to signed-out. Cancellation is rethrown rather than recorded as an
 * error.
 */
package dev.jalroto.authoritynotifier.data

import android.content.Context
import dev.jalroto.authoritynotifier.alert.Alerter
import dev.jalroto.authoritynotifier.widget.VoteWidgetProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single owner of server state. Updates to [PatrolState] are made under [mutex]
 * and exposed read-only through [state].
 */
object PatrolEngine {

    private val api = VoteApi()
    private val mutex = Mutex()
    private val _state = MutableStateFlow(PatrolState())
    val state: StateFlow<PatrolState> = _state.asStateFlow()

    /** Refresh vote status and re-render the widget. */
    suspend fun poll(context: Context, settings: AppSettings): Unit = mutex.withLock {
        val now = System.currentTimeMillis()
        // Read under the lock, so the copies below cannot overwrite a signOut or cooldown write
        // made meanwhile.
        val current = _state.value
        val session = AuthStore(context).current()
        if (session == null) {
            _state.value = PatrolState(threshold = settings.threshold, lastAttempt = now, signedOut = true)
            VoteWidgetProvider.render(context)
            return
        }
        // The first onFailure rethrows cancellation so that it propagates, and the later onFailure
        // only handles other errors.
        runCatching { api.getVotes(settings.baseUrl, settings.getVotePath, session.token) }
            .onFailure { if (it is CancellationException) throw it }
            .onSuccess { status ->
                val onPatrol = status.votes >= settings.threshold
                _state.value = current.copy(
                    votes = status.votes,
                    voters = status.voters,
                    threshold = settings.threshold,
                    onPatrol = onPatrol,
                    lastUpdated = now,
                    lastAttempt = now,
                    error = null,
                    signedOut = false,
                )
                // Alerts only on the off-to-on transition. With a threshold of 3 and successive
                // polls returning 2, 4 and 5 votes, only the 4-vote poll alerts. A failed poll
                // keeps the old onPatrol value, so it does not re-arm the alert.
                if (onPatrol && !current.onPatrol) Alerter.onPatrolDetected(context, status.votes, settings)
            }
            .onFailure { t ->
                if (t is UnauthorizedException) {
                    AuthStore(context).clear(session.token)
                    // Votes, voters and cooldown are dropped here, unlike the error branch, which
                    // keeps the last known counts.
                    _state.value = PatrolState(threshold = settings.threshold, lastAttempt = now, signedOut = true)
                } else {
                    // Falls back to the exception class name when the message is null.
                    _state.value = current.copy(
                        threshold = settings.threshold,
                        lastAttempt = now,
                        error = t.message ?: t.javaClass.simpleName,
                    )
                }
            }
        // Runs after both success and failure.
        VoteWidgetProvider.render(context)
    }

    /** Cast a vote, record any cooldown the server reports, then refresh. */
    suspend fun vote(context: Context, settings: AppSettings): Result<Unit> {
        val now = System.currentTimeMillis()
        // Without a session, this fails without a network call.
        val session = AuthStore(context).current() ?: return Result.failure(UnauthorizedException())
        val result = runCatching { api.sendVote(settings.baseUrl, settings.setVotePath, session.token) }
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        if (result.exceptionOrNull() is UnauthorizedException) {
            AuthStore(context).clear(session.token)
            // Polls so that state turns signed-out and the widget is redrawn.
            poll(context, settings)
            return Result.failure(UnauthorizedException())
        }
        (result.getOrNull() ?: (result.exceptionOrNull() as? AlreadyVotedException)?.retryInSecs)?.let { cooldownSec ->
            mutex.withLock {
                // The cooldown comes from the success value or from
                // AlreadyVotedException.retryInSecs. For example, 90 gives nextVoteAt = now +
                // 90000 ms. Any other failure leaves nextVoteAt unchanged.
                _state.value = _state.value.copy(nextVoteAt = now + cooldownSec * 1000L)
            }
        }
        if (result.isSuccess || result.exceptionOrNull() is AlreadyVotedException) {
            poll(context, settings)
        }
        // Discards the cooldown value and keeps only success or failure.
        return result.map { }
    }

    suspend fun signIn(
        context: Context,
        settings: AppSettings,
        username: String,
        password: String,
        register: Boolean,
    ): Result<Session> {
        val result = runCatching {
            if (register) api.register(settings.baseUrl, username, password)
            else api.login(settings.baseUrl, username, password)
        }
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        // On failure, nothing is saved and the original result is returned.
        val session = result.getOrNull() ?: return result
        AuthStore(context).save(session)
        poll(context, settings)
        return result
    }

    suspend fun signOut(context: Context, settings: AppSettings) {
        val store = AuthStore(context)
        val session = store.current()
        store.clear()
        // Local state and the widget are reset before the server logout, so sign-out shows even if
        // that request fails, and its errors are ignored.
        mutex.withLock { _state.value = PatrolState(threshold = settings.threshold, signedOut = true) }
        VoteWidgetProvider.render(context)
        session ?: return
        runCatching { api.logout(settings.baseUrl, session.token) }
            .onFailure { if (it is CancellationException) throw it }
    }

    /** Revalidate the stored session's role against the account endpoint. */
    suspend fun refreshAccount(context: Context, settings: AppSettings) {
        val store = AuthStore(context)
        // Changes only the stored session, not state or the widget.
        val session = store.current() ?: return
        runCatching { api.me(settings.baseUrl, session.token) }
            .onFailure { if (it is CancellationException) throw it }
            .onSuccess { store.updateRole(session.token, it.role) }
            .onFailure { if (it is UnauthorizedException) store.clear(session.token) }
    }
}
