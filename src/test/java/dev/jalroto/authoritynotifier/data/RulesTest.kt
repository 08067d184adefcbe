/*
 * Checks rules that need no screen: which base URLs EndpointPolicy accepts, how formatVotes prints
 * numbers, AuthStore's expiry, SettingsRepository's fallbacks, and what PatrolEngine keeps after a
 * failed poll, using the app context and the server at baseUrl.
 */
package dev.jalroto.authoritynotifier.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import dev.jalroto.authoritynotifier.AppTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the screens: address policy, vote format, session expiry, settings, polling. */
class RulesTest : AppTest() {
    @Test
    fun endpointPolicyAllowsHttpsAndLocalAddressesOnly() {
        // Null means accepted: https to any host, and http only to loopback, 10/8, 172.16/12,
        // 192.168/16, 169.254/16, 100.64/10 and fc00::/7, with 172.31, 100.127 and fd00 inside
        // those edges.
        listOf(
            "https://example.com", "http://localhost:8080", "http://127.0.0.1", "http://[::1]/",
            "http://10.1.2.3", "http://172.31.0.1", "http://192.168.0.9", "http://169.254.1.1",
            "http://100.64.0.1", "http://100.127.255.254", "http://[fd00::1]", "http://[fc12::1]",
        ).forEach { assertNull(it, EndpointPolicy.validateBaseUrl(it)) }
        // Just past those ranges, 172.32, 100.128 and fe00 are refused, as is a name such as
        // 10.0.0.1.example.com.
        listOf(
            "http://example.com", "http://nas.lan", "http://10.0.0.1.example.com", "http://8.8.8.8",
            "http://172.32.0.1", "http://100.128.0.1", "http://[2001:db8::1]", "http://[fe00::1]",
        ).forEach { assertTrue(it, EndpointPolicy.validateBaseUrl(it)!!.startsWith("Plain http://")) }
        assertEquals("Must start with http:// or https://", EndpointPolicy.validateBaseUrl("ftp://x"))
        assertEquals("Not a valid URL", EndpointPolicy.validateBaseUrl("http://"))
    }

    @Test
    fun formatVotesDropsTrailingZeros() {
        // 2.001 prints as 2, and 0.1 + 0.2, which is not exactly 0.3 as a double, prints as 0.3,
        // while 2.25 keeps both places.
        assertEquals(
            listOf("3", "10", "1.5", "2.25", "2", "0.3", "-1.5"),
            listOf(3.0, 10.0, 1.5, 2.25, 2.001, 0.1 + 0.2, -1.5).map(::formatVotes),
        )
    }

    @Test
    fun authStoreDropsExpiredSession() = runBlocking {
        val store = AuthStore(context)
        val now = System.currentTimeMillis() / 1000
        // Expiry is in epoch seconds: a session 60 seconds ahead is kept, and one a second behind
        // gives null.
        store.save(Session("t", "ann", now + 60))
        assertEquals("ann", store.current()?.username)
        store.save(Session("t", "ann", now - 1))
        assertNull(store.current())
    }

    @Test
    fun settingsFallBackToDefaultsForMissingKeysAndUnknownMode() = runBlocking {
        // clear() drops what earlier tests stored; LOUD is an unknown mode, so only threshold 7
        // differs from the defaults.
        context.dataStore.edit {
            it.clear()
            it[stringPreferencesKey("alert_mode")] = "LOUD"
            it[intPreferencesKey("threshold")] = 7
        }
        assertEquals(AppSettings(threshold = 7), SettingsRepository(context).settings.first())
    }

    @Test
    fun failedPollKeepsLastCounts() = runBlocking {
        val ann = signedIn("ann")
        VoteApi().sendVote(baseUrl, AppSettings().setVotePath, ann.token)
        val settings = AppSettings(baseUrl = baseUrl)
        PatrolEngine.poll(context, settings)
        // This poll reads from a missing path: the count and voters from the first poll stay, and
        // only error is set.
        PatrolEngine.poll(context, settings.copy(getVotePath = "/v1/missing"))
        val state = PatrolEngine.state.value
        assertEquals(1.0, state.votes!!, 0.0)
        assertEquals(listOf("ann"), state.voters.map { it.username })
        assertEquals("Not found: /v1/missing", state.error)
    }
}
