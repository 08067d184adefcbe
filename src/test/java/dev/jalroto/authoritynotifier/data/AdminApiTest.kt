/*
 * Checks the exact requests AdminApi sends and how it reads replies, against a JDK HttpServer on
 * the loopback address and a port the system picks. The handler stores each request as one line
 * and answers 200 with the canned reply. call sets that reply and runs one AdminApi method to
 * completion, and the next assertion reads the request that call left.
 */
package dev.jalroto.authoritynotifier.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The request rules of [AdminApi], against a server that records each request and gives [reply]. */
@RunWith(AndroidJUnit4::class)
class AdminApiTest {
    @Volatile private var request = ""
    @Volatile private var reply = ""
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val uri = exchange.requestURI
            // Method, raw path, ?query only if there is one, a space, then the body, so a GET with
            // no body ends in a trailing space.
            request = "${exchange.requestMethod} ${uri.rawPath}${uri.rawQuery?.let { "?$it" }.orEmpty()} " +
                exchange.requestBody.readBytes().decodeToString()
            val bytes = reply.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val api = AdminApi("http://127.0.0.1:${server.address.port}", "t")

    @After
    fun stop() = server.stop(0)

    private fun <T> call(json: String, block: suspend AdminApi.() -> T): T {
        reply = json
        return runBlocking { api.block() }
    }

    @Test
    fun queriesAreTrimmedAndEncodedAndMissingFieldsReadAsNull() {
        // The term is trimmed, & becomes %26 and the space becomes +, and limit=20 is added; total
        // and both forms of an absent last_vote_at read as null.
        val found = call("""{"users":[{"id":4,"last_vote_at":null},{"id":5}]}""") { searchUsers("  a&b c ") }
        assertEquals("GET /v1/admin/users?q=a%26b+c&limit=20 ", request)
        assertNull(found.total)
        assertEquals(listOf<Long?>(null, null), found.users.map { it.lastVoteAt })

        assertNull(call("""{"pools":[]}""") { pools(20, before = 9, userId = 4) }.nextBefore)
        assertEquals("GET /v1/admin/pools?limit=20&before=9&user_id=4 ", request)
        assertEquals(3L, call("""{"pools":[],"next_before":3}""") { pools() }.nextBefore)
        assertEquals("GET /v1/admin/pools?limit=20 ", request)
    }

    @Test
    fun patchesSendOnlyChangedOrGivenFields() {
        val role = """{"role":{"name":"x"}}"""
        call(role) { updateRole("night shift", 2.5, null) }
        // The space in a path segment becomes %20, not +, and only the argument that is not null
        // is sent.
        assertEquals("""PATCH /v1/admin/roles/night%20shift {"vote_weight":2.5}""", request)
        call(role) { updateRole("x", null, true) }
        assertEquals("""PATCH /v1/admin/roles/x {"is_admin":true}""", request)

        val old = ServerSettings(600, 30, 30)
        val settings = """{"settings":{"vote_window_secs":1,"session_ttl_days":30,"pool_log_days":30}}"""
        // Only fields that differ between old and new are sent, so unchanged settings give an
        // empty object.
        assertEquals(old.copy(voteWindowSecs = 1), call(settings) { updateSettings(old, old.copy(voteWindowSecs = 1)) })
        assertEquals("""PATCH /v1/admin/settings {"vote_window_secs":1}""", request)
        call(settings) { updateSettings(old, old) }
        assertEquals("PATCH /v1/admin/settings {}", request)
    }
}
