/*
 * Stand-in for the app's vote server: a small in-memory HTTP server that answers the calls made
 * by data/VoteApi.kt and data/AdminApi.kt. Bodies are JSON, times are epoch seconds, errors are
 * {"message": "..."}. All state is lost when it stops.
 *
 * Its own rule: the first account registered gets the built-in "admin" role, every later one the
 * built-in "user" role.
 * Settings start at vote_window_secs 600, session_ttl_days 30 and pool_log_days 30.
 *
 * Run with `main(port)` (default 8080); it listens on 127.0.0.1 only.
 */
package dev.jalroto.authoritynotifier.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VoteServer(port: Int = 0) {

    private class Role(val id: Long, val name: String, var voteWeight: Double, var isAdmin: Boolean, val builtin: Boolean)

    private class User(
        val id: Long,
        val username: String,
        val salt: ByteArray,
        val hash: ByteArray,
        val createdAt: Long,
        var role: Role,
        var banned: Boolean = false,
    )

    private class Token(val user: User, val expiresAt: Long)

    /** One vote, with the role name and weight the voter had when casting it. */
    private class Vote(val user: User, val role: String, val weight: Double, val votedAt: Long)

    private class Pool(val id: Long, val startedAt: Long, var lastVoteAt: Long, var endsAt: Long) {
        val votes = mutableListOf<Vote>()
    }

    private class ApiError(val status: Int, message: String, val body: JSONObject = JSONObject()) : Exception(message)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val executor = Executors.newFixedThreadPool(4)
    private val random = SecureRandom()
    private val lock = Any()

    private val roles = linkedMapOf<String, Role>()
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Token>()
    /** Oldest first; only the last one can be open. */
    private val pools = mutableListOf<Pool>()
    private var nextRoleId = 1L
    private var nextUserId = 1L
    private var nextPoolId = 1L
    private var voteWindowSecs = 600
    private var sessionTtlDays = 30
    private var poolLogDays = 30

    private val userRole = addRole("user", 1.0, isAdmin = false, builtin = true)
    private val adminRole = addRole("admin", 1.0, isAdmin = true, builtin = true)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): VoteServer {
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val uri = exchange.requestURI
            synchronized(lock) {
                200 to route(exchange.requestMethod, uri.rawPath, query(uri.rawQuery), exchange.requestHeaders.getFirst("Authorization"), text)
            }
        } catch (e: ApiError) {
            e.status to e.body.put("message", e.message)
        } catch (e: JSONException) {
            400 to JSONObject().put("message", "Bad request: ${e.message}")
        } catch (e: IllegalArgumentException) {
            400 to JSONObject().put("message", "Bad request: ${e.message}")
        } catch (e: Exception) {
            500 to JSONObject().put("message", e.toString())
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, q: Map<String, String>, auth: String?, text: String): JSONObject {
        val now = System.currentTimeMillis() / 1000
        prune(now)
        fun body() = if (text.isBlank()) JSONObject() else JSONObject(text)
        fun allow(vararg methods: String) {
            if (method !in methods) throw ApiError(405, "$method is not allowed on $path")
        }
        fun me(): User {
            val token = tokens[bearer(auth)]
            if (token == null || now >= token.expiresAt || token.user.banned) throw ApiError(401, "Not signed in")
            return token.user
        }
        fun admin() {
            if (!me().role.isAdmin) throw ApiError(403, "This needs an admin role")
        }
        val seg = path.trim('/').split('/')
        val under = seg.take(3).joinToString("/")
        return when {
            path == "/v1/auth/register" -> { allow("POST"); credentials(body(), now, register = true) }
            path == "/v1/auth/login" -> { allow("POST"); credentials(body(), now, register = false) }
            path == "/v1/auth/logout" -> { allow("POST"); me(); tokens.remove(bearer(auth)); JSONObject() }
            path == "/v1/auth/me" -> {
                allow("GET")
                val user = me()
                JSONObject().put("username", user.username).put("role", roleJson(user.role))
            }
            path == "/v1/vote/get_vote" -> { allow("GET"); me(); currentVotes(now) }
            path == "/v1/vote/add_vote" -> { allow("POST"); addVote(me(), now) }
            path == "/v1/admin/users" -> { allow("GET"); admin(); searchUsers(q) }
            under == "v1/admin/users" && seg.size == 5 && (seg[4] == "ban" || seg[4] == "role") -> {
                allow("POST")
                admin()
                val user = users.find { it.id == seg[3].toLongOrNull() } ?: throw ApiError(404, "No such user")
                if (seg[4] == "ban") user.banned = body().getBoolean("banned") else user.role = findRole(body().getString("role"))
                JSONObject().put("user", userJson(user))
            }
            path == "/v1/admin/roles" -> {
                allow("GET", "POST")
                admin()
                if (method == "GET") listRoles() else createRole(body())
            }
            under == "v1/admin/roles" && seg.size == 4 -> {
                allow("PATCH", "DELETE")
                admin()
                val role = findRole(URLDecoder.decode(seg[3].replace("+", "%2B"), "UTF-8"))
                if (method == "PATCH") patchRole(role, body()) else deleteRole(role)
            }
            path == "/v1/admin/pools" -> { allow("GET"); admin(); listPools(q) }
            path == "/v1/admin/settings" -> {
                allow("GET", "PATCH")
                admin()
                if (method == "PATCH") patchSettings(body())
                JSONObject().put("settings", JSONObject()
                    .put("vote_window_secs", voteWindowSecs)
                    .put("session_ttl_days", sessionTtlDays)
                    .put("pool_log_days", poolLogDays))
            }
            else -> throw ApiError(404, "Not found: $path")
        }
    }

    /** Register or login; both open a session. */
    private fun credentials(body: JSONObject, now: Long, register: Boolean): JSONObject {
        val username = body.optString("username").trim()
        val password = body.optString("password")
        val user = if (register) {
            if (username.isEmpty()) throw ApiError(400, "Username is empty")
            if (users.any { it.username.equals(username, ignoreCase = true) }) throw ApiError(409, "Username is taken")
            val salt = ByteArray(16).also(random::nextBytes)
            val role = if (users.isEmpty()) adminRole else userRole
            User(nextUserId++, username, salt, hash(salt, password), now, role).also { users += it }
        } else {
            val user = users.find { it.username.equals(username, ignoreCase = true) }
            if (user == null || !MessageDigest.isEqual(user.hash, hash(user.salt, password))) {
                throw ApiError(401, "Wrong username or password")
            }
            if (user.banned) throw ApiError(403, "This account is banned")
            user
        }
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val expiresAt = now + sessionTtlDays * 86400L
        tokens[token] = Token(user, expiresAt)
        return JSONObject()
            .put("token", token)
            .put("username", user.username)
            .put("expires_at", expiresAt)
            .put("role", roleJson(user.role))
    }

    private fun openPool(now: Long) = pools.lastOrNull()?.takeIf { now < it.endsAt }

    private fun currentVotes(now: Long): JSONObject {
        val pool = openPool(now)
        val voters = JSONArray()
        pool?.votes?.forEach {
            voters.put(JSONObject().put("username", it.user.username).put("role", it.role).put("weight", it.weight).put("voted_at", it.votedAt))
        }
        return JSONObject().put("votes", pool?.votes?.sumOf { it.weight } ?: 0.0).put("voters", voters)
    }

    private fun addVote(user: User, now: Long): JSONObject {
        val pool = openPool(now) ?: Pool(nextPoolId++, now, now, now).also { pools += it }
        if (pool.votes.any { it.user === user }) {
            throw ApiError(429, "You already voted in this pool", JSONObject().put("retry_in_secs", pool.endsAt - now))
        }
        pool.votes += Vote(user, user.role.name, user.role.voteWeight, now)
        pool.lastVoteAt = now
        pool.endsAt = now + voteWindowSecs
        return JSONObject().put("retry_in_secs", pool.endsAt - now)
    }

    private fun searchUsers(q: Map<String, String>): JSONObject {
        val term = q["q"].orEmpty().trim()
        val limit = q["limit"]?.toInt() ?: 20
        val found = users.filter { it.username.contains(term, ignoreCase = true) }
        val list = JSONArray()
        found.take(limit.coerceAtLeast(0)).forEach { list.put(userJson(it)) }
        return JSONObject().put("users", list).put("total", found.size)
    }

    private fun listRoles(): JSONObject {
        val list = JSONArray()
        roles.values.forEach { role -> list.put(roleJson(role).put("users", users.count { it.role === role })) }
        return JSONObject().put("roles", list)
    }

    private fun createRole(body: JSONObject): JSONObject {
        val name = body.optString("name").trim()
        if (name.isEmpty()) throw ApiError(400, "Role name is empty")
        if (name in roles) throw ApiError(409, "Role $name already exists")
        val role = addRole(name, weight(body.optDouble("vote_weight", 1.0)), body.optBoolean("is_admin"), builtin = false)
        return JSONObject().put("role", roleJson(role))
    }

    private fun patchRole(role: Role, body: JSONObject): JSONObject {
        val voteWeight = if (body.has("vote_weight")) weight(body.getDouble("vote_weight")) else role.voteWeight
        if (body.has("is_admin")) role.isAdmin = body.getBoolean("is_admin")
        role.voteWeight = voteWeight
        return JSONObject().put("role", roleJson(role))
    }

    private fun deleteRole(role: Role): JSONObject {
        if (role.builtin) throw ApiError(400, "The built-in role ${role.name} can't be deleted")
        val moved = users.filter { it.role === role }
        moved.forEach { it.role = userRole }
        roles.remove(role.name)
        return JSONObject().put("moved_users", moved.size)
    }

    private fun listPools(q: Map<String, String>): JSONObject {
        val limit = (q["limit"]?.toInt() ?: 20).coerceAtLeast(1)
        val before = q["before"]?.toLong()
        val userId = q["user_id"]?.toLong()
        val matching = pools.asReversed().filter { pool ->
            (before == null || pool.id < before) && (userId == null || pool.votes.any { it.user.id == userId })
        }
        val page = matching.take(limit)
        val list = JSONArray()
        page.forEach { pool ->
            val voters = JSONArray()
            pool.votes.forEach {
                voters.put(JSONObject().put("user_id", it.user.id).put("username", it.user.username)
                    .put("role", it.role).put("weight", it.weight).put("voted_at", it.votedAt))
            }
            list.put(JSONObject().put("id", pool.id).put("started_at", pool.startedAt)
                .put("last_vote_at", pool.lastVoteAt).put("ends_at", pool.endsAt)
                .put("votes", pool.votes.size).put("total_weight", pool.votes.sumOf { it.weight })
                .put("voters", voters))
        }
        val nextBefore: Any = if (matching.size > limit) page.last().id else JSONObject.NULL
        return JSONObject().put("pools", list).put("next_before", nextBefore)
    }

    private fun patchSettings(body: JSONObject) {
        fun setting(key: String, old: Int): Int {
            if (!body.has(key)) return old
            return body.getInt(key).also { if (it < 1) throw ApiError(400, "$key must be 1 or more") }
        }
        val window = setting("vote_window_secs", voteWindowSecs)
        val ttl = setting("session_ttl_days", sessionTtlDays)
        val log = setting("pool_log_days", poolLogDays)
        voteWindowSecs = window
        sessionTtlDays = ttl
        poolLogDays = log
    }

    /** Drops pools past the log's age and expired tokens. */
    private fun prune(now: Long) {
        pools.removeAll { it.endsAt < now - poolLogDays * 86400L }
        tokens.values.removeAll { now >= it.expiresAt }
    }

    private fun userJson(user: User): JSONObject {
        val votes = pools.flatMap { pool -> pool.votes.filter { it.user === user } }
        return JSONObject()
            .put("id", user.id)
            .put("username", user.username)
            .put("created_at", user.createdAt)
            .put("banned", user.banned)
            .put("role", roleJson(user.role))
            .put("votes", votes.size)
            .put("pools", pools.count { pool -> pool.votes.any { it.user === user } })
            .put("last_vote_at", votes.maxOfOrNull { it.votedAt } ?: JSONObject.NULL)
    }

    private fun roleJson(role: Role) = JSONObject()
        .put("id", role.id)
        .put("name", role.name)
        .put("vote_weight", role.voteWeight)
        .put("is_admin", role.isAdmin)
        .put("builtin", role.builtin)

    private fun addRole(name: String, voteWeight: Double, isAdmin: Boolean, builtin: Boolean) =
        Role(nextRoleId++, name, voteWeight, isAdmin, builtin).also { roles[name] = it }

    private fun findRole(name: String) = roles[name] ?: throw ApiError(404, "No such role: $name")

    private fun weight(value: Double) =
        value.takeIf { it.isFinite() && it >= 0 } ?: throw ApiError(400, "vote_weight must be 0 or more")

    private fun hash(salt: ByteArray, password: String): ByteArray =
        MessageDigest.getInstance("SHA-256").apply { update(salt) }.digest(password.toByteArray(Charsets.UTF_8))

    private fun bearer(auth: String?) = auth?.removePrefix("Bearer ")?.trim().orEmpty()

    /** A form-encoded query string; empty values count as absent. */
    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        .filterValues { it.isNotEmpty() }
}

/** Serves on 127.0.0.1 at the port in args[0] (default 8080) until the process is killed. */
fun main(args: Array<String>) {
    val server = VoteServer(args.getOrNull(0)?.toInt() ?: 8080).start()
    println(server.baseUrl)
}
