package dev.jalroto.authoritynotifier.data

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** Целое число без дробной части, иначе до двух знаков без хвостовых нулей. */
fun formatVotes(votes: Double): String {
    // floor(Infinity) equals Infinity, hence the check; NaN fails the equality and falls through.
    if (votes == floor(votes) && !votes.isInfinite()) return votes.toLong().toString()
    // ROOT keeps a dot separator. Example: 1.50 gives 1.5, 2.001 gives 2.00 then 2.
    return "%.2f".format(Locale.ROOT, votes).trimEnd('0').trimEnd('.')
}

/**
 * Client for the vote server's HTTP API. Every path is appended to a
 * user-supplied base URL, and authenticated calls carry an
 * `Authorization: Bearer <token>` header.
 */
class VoteApi(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .writeTimeout(4, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .build()
) {

    /**
     * Creates an account and, like [login], returns the opened session. The body
     * is `{username, password}`.
     *
     * Throws IOException on network failure, or with the server's message (or the
     * HTTP status) on any non-2xx response.
     */
    suspend fun register(baseUrl: String, username: String, password: String): Session =
        credentials(baseUrl, REGISTER_PATH, username, password)

    /**
     * Opens a session with `{username, password}` and returns it as a [Session].
     *
     * Throws IOException on network failure, or with the server's message (or the
     * HTTP status) on any non-2xx response.
     */
    suspend fun login(baseUrl: String, username: String, password: String): Session =
        credentials(baseUrl, LOGIN_PATH, username, password)

    /**
     * Revokes the token — `POST /v1/auth/logout`, auth: the token itself, no body.
     * A `401` counts as success, since the session is already over.
     *
     * Throws IOException with the server's message on other non-2xx responses
     * and on a network failure.
     */
    suspend fun logout(baseUrl: String, token: String) {
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(endpoint(baseUrl, LOGOUT_PATH))
                .header("Authorization", "Bearer $token")
                .post(ByteArray(0).toRequestBody())
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) return@withContext
                if (response.code == 401) return@withContext // no session — that's the desired outcome
                throw apiError(response, "logout")
            }
        }
    }

    /** The current vote count and voters read from [path]. */
    suspend fun getVotes(baseUrl: String, path: String, token: String): VoteSnapshot {
        val body = call(baseUrl, "GET", path, token)
        if (!body.has("votes")) {
            throw IOException("Response is missing the 'votes' field")
        }

        val voters = body.optJSONArray("voters")
        return VoteSnapshot(
            votes = body.getDouble("votes"),
            voters = List(voters?.length() ?: 0) { i ->
                val voter = voters!!.getJSONObject(i)
                Voter(
                    voter.optString("username"),
                    voter.optString("role"),
                    voter.optDouble("weight", 1.0),
                    voter.optLong("voted_at"),
                )
            },
        )
    }

    /**
     * The current user (GET /v1/auth/me behind the same Bearer as votes). A 401
     * surfaces as [UnauthorizedException] like everywhere else.
     */
    suspend fun me(baseUrl: String, token: String): Account {
        val body = call(baseUrl, "GET", ME_PATH, token)
        return Account(
            username = body.optString("username"),
            role = Role.fromJson(body.optJSONObject("role")),
        )
    }

    /**
     * A generic JSON call behind the Bearer token: GET/DELETE without a body,
     * other methods with [body] or an empty one. The reply must be a JSON object.
     * A 401 gives [UnauthorizedException]. Plain http is allowed only for local
     * addresses (see [endpoint]).
     */
    suspend fun call(
        baseUrl: String,
        method: String,
        path: String,
        token: String,
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val requestBody = when {
            body != null -> body.toString().toRequestBody(JSON_MEDIA)
            method == "GET" || method == "DELETE" -> null
            else -> ByteArray(0).toRequestBody()
        }

        val request = Request.Builder()
            .url(endpoint(baseUrl, path))
            .header("Authorization", "Bearer $token")
            .method(method, requestBody)
            .build()

        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()

            if (!response.isSuccessful) throw apiError(response, path, text)

            runCatching { JSONObject(text) }.getOrElse {
                throw IOException("Response from $path is not JSON")
            }
        }
    }

    /**
     * One POST against the add-vote URL. Returns the server's `retry_in_secs`,
     * or `null` if the reply has none. Throws [AlreadyVotedException] on 429,
     * [UnauthorizedException] on 401, IOException with the server's message
     * on other non-2xx or on a network failure.
     */
    suspend fun sendVote(baseUrl: String, path: String, token: String): Long? =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(endpoint(baseUrl, path))
                .header("Authorization", "Bearer $token")
                .post(ByteArray(0).toRequestBody())
                .build()

            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (response.code == 429) throw AlreadyVotedException(retryInSecs(body))
                if (!response.isSuccessful) throw apiError(response, "add_vote", body)

                retryInSecs(body)
            }
        }

    /**
     * POST `{"username", "password"}` to an auth path and returns the opened
     * [Session]. The username is the server's own, and if the reply carries
     * none, the one just sent is used.
     */
    private suspend fun credentials(
        baseUrl: String, path: String, username: String, password: String,
    ): Session = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("username", username.trim())
            .put("password", password)
            .toString()

        val request = Request.Builder()
            .url(endpoint(baseUrl, path))
            .post(body.toRequestBody(JSON_MEDIA))
            .build()

        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()

            if (!response.isSuccessful) {
                throw IOException(serverMessage(text) ?: "HTTP ${response.code}")
            }

            val json = runCatching { JSONObject(text) }.getOrNull()
            val token = json?.optString("token").orEmpty()
            if (token.isEmpty()) throw IOException("Response is missing the 'token' field")
            Session(
                token = token,
                username = json?.optString("username").orEmpty().ifEmpty { username.trim() },
                expiresAt = json?.optLong("expires_at") ?: 0L,
                role = Role.fromJson(json?.optJSONObject("role")),
            )
        }
    }

    /** The response status turned into the caller's error; 401 — [UnauthorizedException]. */
    private fun apiError(response: Response, what: String, body: String? = null): IOException {
        if (response.code == 401) return UnauthorizedException()
        val message = serverMessage(body ?: response.body?.string().orEmpty())
        return IOException(message ?: "HTTP ${response.code} from $what")
    }

    /** The reply's `message` field, if the body is JSON and has one. */
    private fun serverMessage(body: String): String? =
        runCatching { JSONObject(body).optString("message") }.getOrNull()?.ifEmpty { null }

    /** The pause the server took from the body, `null` if it didn't take one. */
    private fun retryInSecs(body: String): Long? = runCatching {
        val json = JSONObject(body)
        if (json.has("retry_in_secs")) json.getLong("retry_in_secs") else null
    }.getOrNull()

    /**
     * The request address for a base URL and a path, checked against
     * [EndpointPolicy].
     */
    private fun endpoint(baseUrl: String, path: String): HttpUrl {
        val base = runCatching { join(baseUrl, path).toHttpUrl() }
            .getOrElse { throw IOException("Invalid API URL") }

        if (!EndpointPolicy.isAllowed(base)) {
            throw IOException("Plain http is only allowed for local addresses, use https://")
        }
        return base
    }

    private fun join(base: String, path: String): String =
        base.trim().trimEnd('/') + "/" + path.trim().trimStart('/')

    companion object {
        const val REGISTER_PATH = "/v1/auth/register"
        const val LOGIN_PATH = "/v1/auth/login"
        const val LOGOUT_PATH = "/v1/auth/logout"
        const val ME_PATH = "/v1/auth/me"

        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
