/*
 * Drives the admin screen by turning actions into AdminApi calls, publishing results as one
 * AdminState and one-off text on messages. Each operation reads the session from AuthStore and the
 * base URL from SettingsRepository before calling. Mutating actions go through run, which then
 * reloads users, roles, server settings and the first pool page. Search and pool paging update
 * only their own fields and flags.
 */
package dev.jalroto.authoritynotifier.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.jalroto.authoritynotifier.data.AdminApi
import dev.jalroto.authoritynotifier.data.AuthStore
import dev.jalroto.authoritynotifier.data.ManagedUser
import dev.jalroto.authoritynotifier.data.ServerSettings
import dev.jalroto.authoritynotifier.data.SettingsRepository
import dev.jalroto.authoritynotifier.data.UnauthorizedException
import dev.jalroto.authoritynotifier.data.UserSearch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Limit for non-blank user searches; a blank query asks for one row only, to learn the total.
 */
const val USER_PAGE = 20
private const val POOL_PAGE = 20
/**
 * Each keystroke restarts this wait, so typing "a" then "ab" within 300 ms sends only the search
 * for "ab".
 */
private const val SEARCH_DEBOUNCE_MS = 300L

class AdminViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(AdminState())
    val state: StateFlow<AdminState> = _state.asStateFlow()
    /**
     * With no replay or buffer, messages emitted while nothing collects are dropped, not queued.
     */
    private val _messages = MutableSharedFlow<String>()
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    init { refresh() }

    /**
     * A null message sends failures to state.error instead of messages and keeps success silent.
     */
    fun refresh() { run(null) {} }
    fun setBanned(user: ManagedUser, banned: Boolean) { run("${if (banned) "Banned" else "Unbanned"} ${user.username}") { it.setBanned(user.id, banned) } }
    fun setRole(user: ManagedUser, roleName: String) { run("${user.username} is now $roleName") { it.setRole(user.id, roleName) } }
    fun createRole(name:String,voteWeight:Double,isAdmin:Boolean){run("Created role $name"){it.createRole(name,voteWeight,isAdmin)}}
    fun updateRole(name:String,voteWeight:Double?,isAdmin:Boolean?){run("Updated $name"){it.updateRole(name,voteWeight,isAdmin)}}
    fun deleteRole(name:String){run("Deleted $name"){it.deleteRole(name)}}
    fun saveServerSettings(new: ServerSettings) {
        // The update needs the previously loaded settings as well as the new ones, so nothing
        // happens before the first reload fills serverSettings.
        val old = _state.value.serverSettings ?: return
        run("Server settings saved") { it.updateSettings(old, new) }
    }
    fun searchUsers(query: String) {
        // Stored at once, so a reload in run picks up this query even before the debounced search
        // runs.
        _state.value = _state.value.copy(userQuery = query)
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // debounce typing
            delay(SEARCH_DEBOUNCE_MS)
            _state.value = _state.value.copy(searchingUsers = true)
            val session = AuthStore(getApplication()).current()
            // Without a session the spinner is cleared and nothing is reported.
            if (session == null) { _state.value = _state.value.copy(searchingUsers = false); return@launch }
            try {
                val settings = SettingsRepository(getApplication()).settings.first()
                val api = AdminApi(settings.baseUrl, session.token)
                val result = findUsers(api, query)
                // Unlike run, this copies state, so busy, roles and pools are left as they are.
                _state.value = _state.value.copy(users = result.users, userTotal = result.total, searchingUsers = false)
            } catch (e: CancellationException) { throw e } catch (e: Exception) { _state.value = _state.value.copy(searchingUsers=false); _messages.emit(e.message ?: e::class.java.simpleName) }
        }
    }
    private var searchJob: Job? = null

    // A blank query only fetches the total count, without listing users.
    private suspend fun findUsers(api: AdminApi, query: String): UserSearch =
        if (query.isBlank()) api.searchUsers("", 1).copy(users = emptyList()) else api.searchUsers(query, USER_PAGE)

    /**
     * Clearing the cursor keeps loadMorePools from appending to the old filter's list while
     * refresh fetches the first filtered page.
     */
    fun filterPools(user: ManagedUser?) { _state.value = _state.value.copy(poolFilter = user, pools = emptyList(), poolsNextBefore = null); refresh() }

    fun loadMorePools() {
        // Null until the first page loads, after filterPools, and once the last page is reached.
        val before = _state.value.poolsNextBefore ?: return
        val current = _state.value
        // Ignores calls while a page is loading, so one cursor is not fetched twice.
        if (current.loadingMorePools) return
        viewModelScope.launch {
            _state.value = _state.value.copy(loadingMorePools = true)
            val session = AuthStore(getApplication()).current()
            if (session == null) { _state.value = _state.value.copy(loadingMorePools = false); return@launch }
            try {
                val settings = SettingsRepository(getApplication()).settings.first()
                val api = AdminApi(settings.baseUrl, session.token)
                // Uses the filter captured at call time; the page's nextBefore becomes the cursor
                // for the next call.
                val page = api.pools(POOL_PAGE, before, current.poolFilter?.id)
                // Appends to the current list, not to the snapshot taken before the call.
                _state.value = _state.value.copy(pools = _state.value.pools + page.pools, poolsNextBefore = page.nextBefore, loadingMorePools = false)
            } catch (e: CancellationException) { throw e } catch (e: Exception) { _state.value = _state.value.copy(loadingMorePools = false); _messages.emit(e.message ?: e::class.java.simpleName) }
        }
    }
    // Runs an admin action, then reloads users, roles, server settings and pools.
    private fun run(done: String?, block: suspend (AdminApi) -> Unit) = viewModelScope.launch {
        _state.value = _state.value.copy(busy=true)
        val store = AuthStore(getApplication()); val session = store.current()
        if (session == null) { _state.value = _state.value.copy(busy=false); return@launch }
        val settings = SettingsRepository(getApplication()).settings.first()
        val api = AdminApi(settings.baseUrl, session.token)
        // On any failure here, UnauthorizedException clears the stored session for this token. For
        // refresh the text goes to state.error; for actions it is sent on messages and error is
        // left as it was. Cancellation is rethrown.
        try {
            block(api)
            // Read after block, so a query typed during the action is used, and compared again
            // below.
            val query = _state.value.userQuery
            val search = findUsers(api, query)
            val roles = api.roles(); val server = api.settings()
            val filter = _state.value.poolFilter
            // Always the first page, so pages added by loadMorePools are dropped.
            val pools = api.pools(POOL_PAGE, userId = filter?.id)
            // AdminState is rebuilt rather than copied, so error, searchingUsers and loadingMorePools go
            // back to their defaults after every successful reload. Users are replaced only if the
            // query did not change while the calls ran, so a stale result never overwrites a newer
            // search.
            _state.value = AdminState(
                userQuery = _state.value.userQuery,
                users = if (query == _state.value.userQuery) search.users else _state.value.users,
                userTotal = search.total,
                roles = roles,
                busy = false,
                serverSettings = server,
                pools = pools.pools,
                poolsNextBefore = pools.nextBefore,
                poolFilter = filter
            )
            // Emitted only after the whole reload succeeds; a failed reload reports its error
            // instead.
            done?.let{_messages.emit(it)}
        } catch (e: CancellationException) { throw e } catch (e: Exception) { if (e is UnauthorizedException) store.clear(session.token); val message=e.message ?: e::class.java.simpleName; _state.value=_state.value.copy(busy=false,error=if(done==null)message else _state.value.error); if(done!=null)_messages.emit(message) }
    }
}
