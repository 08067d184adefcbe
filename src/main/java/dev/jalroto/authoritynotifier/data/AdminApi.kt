package dev.jalroto.authoritynotifier.data

import java.net.URLEncoder

import org.json.JSONObject

/** Client for the admin API, reusing [VoteApi.call] for authed HTTP. */
class AdminApi(private val baseUrl: String, private val token: String, private val api: VoteApi = VoteApi()) {

    /** Searches users matching the trimmed [query]. */
    suspend fun searchUsers(query: String, limit: Int = 20): UserSearch {
        // The query is trimmed before encoding, so surrounding spaces never reach the server as
        // '+'.
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        val path = "/v1/admin/users?q=$encoded&limit=$limit"
        val json = api.call(baseUrl, "GET", path, token) as JSONObject
        val array = json.getJSONArray("users")
        val users = (0 until array.length()).map { userFrom(array.getJSONObject(it)) }
        // isNull is true for both a missing key and JSON null, so an absent total gives null
        // rather than the 0 optInt would return.
        val total = if (json.isNull("total")) null else json.optInt("total")
        return UserSearch(users, total)
    }

    /** Sets a user's ban flag, returning the updated user. */
    suspend fun setBanned(userId: Long, banned: Boolean): ManagedUser {
        val json = api.call(baseUrl, "POST", "/v1/admin/users/$userId/ban", token, JSONObject().put("banned", banned)) as JSONObject
        return userFrom(json.getJSONObject("user"))
    }

    /** Reassigns a user to [roleName], returning the updated user. */
    suspend fun setRole(userId: Long, roleName: String): ManagedUser {
        val json = api.call(baseUrl, "POST", "/v1/admin/users/$userId/role", token, JSONObject().put("role", roleName)) as JSONObject
        return userFrom(json.getJSONObject("user"))
    }

    /** Every role with its current assignee count. */
    suspend fun roles(): List<ManagedRole> {
        val json = api.call(baseUrl, "GET", "/v1/admin/roles", token) as JSONObject
        val array = json.getJSONArray("roles")
        return (0 until array.length()).map {
            val o = array.getJSONObject(it)
            ManagedRole(Role.fromJson(o), o.optInt("users"))
        }
    }

    /**
     * Creates a role with the given weight and admin flag and returns the server's copy.
     */
    suspend fun createRole(name: String, voteWeight: Double, isAdmin: Boolean): Role {
        val body = JSONObject().put("name", name).put("vote_weight", voteWeight).put("is_admin", isAdmin)
        val json = api.call(baseUrl, "POST", "/v1/admin/roles", token, body) as JSONObject
        return Role.fromJson(json.getJSONObject("role"))
    }

    /** Patches a role; only non-null fields are sent. */
    suspend fun updateRole(name: String, voteWeight: Double?, isAdmin: Boolean?): Role {
        val body = JSONObject()
        // Null arguments are left out of the body rather than sent as JSON null. With both null,
        // the PATCH body is empty.
        voteWeight?.let { body.put("vote_weight", it) }
        isAdmin?.let { body.put("is_admin", it) }
        val json = api.call(baseUrl, "PATCH", rolePath(name), token, body) as JSONObject
        return Role.fromJson(json.getJSONObject("role"))
    }

    /** Deletes a role, returning how many users were moved off it. */
    suspend fun deleteRole(name: String): Int {
        val json = api.call(baseUrl, "DELETE", rolePath(name), token) as JSONObject
        return json.optInt("moved_users")
    }

    /**
     * URLEncoder uses form encoding, where a space becomes '+'; in a path segment '+' is a literal,
     * so it is sent as %20 (a '+' in the name is already %2B).
     */
    private fun rolePath(name: String) = "/v1/admin/roles/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")

    /** One page of vote pools. [before] is the cursor from a previous page's [PoolPage.nextBefore];
     * [userId] narrows the log to a single user's participation. */
    suspend fun pools(limit: Int = 20, before: Long? = null, userId: Long? = null): PoolPage {
        val q = buildList {
            add("limit=$limit")
            // Without a cursor the server is asked for the first page.
            if (before != null) add("before=$before")
            if (userId != null) add("user_id=$userId")
        }.joinToString("&")
        val json = api.call(baseUrl, "GET", "/v1/admin/pools?$q", token) as JSONObject
        val array = json.getJSONArray("pools")
        val pools = (0 until array.length()).map {
            val o = array.getJSONObject(it)
            val voters = o.getJSONArray("voters")
            VotePool(
                id = o.getLong("id"),
                startedAt = o.getLong("started_at"),
                lastVoteAt = o.getLong("last_vote_at"),
                endsAt = o.getLong("ends_at"),
                votes = o.optInt("votes"),
                totalWeight = o.optDouble("total_weight", 0.0),
                voters = (0 until voters.length()).map { v ->
                    val p = voters.getJSONObject(v)
                    PoolVoter(
                        userId = p.optLong("user_id"),
                        username = p.optString("username"),
                        role = p.optString("role"),
                        weight = p.optDouble("weight", 1.0),
                        votedAt = p.optLong("voted_at"),
                    )
                },
            )
        }
        // A missing or null next_before gives null, which means there are no older pages to fetch.
        val nextBefore = if (json.isNull("next_before")) null else json.optLong("next_before")
        return PoolPage(pools, nextBefore)
    }

    suspend fun settings(): ServerSettings {
        val json = api.call(baseUrl, "GET", "/v1/admin/settings", token) as JSONObject
        return settingsFrom(json)
    }

    /** Patches the settings; only fields that differ from [old] are sent. */
    suspend fun updateSettings(old: ServerSettings, next: ServerSettings): ServerSettings {
        val body = JSONObject()
        // Only changed fields are put in the body. If nothing changed, an empty PATCH is still
        // sent, and the server's current settings are returned.
        if (next.voteWindowSecs != old.voteWindowSecs) body.put("vote_window_secs", next.voteWindowSecs)
        if (next.sessionTtlDays != old.sessionTtlDays) body.put("session_ttl_days", next.sessionTtlDays)
        if (next.poolLogDays != old.poolLogDays) body.put("pool_log_days", next.poolLogDays)
        val json = api.call(baseUrl, "PATCH", "/v1/admin/settings", token, body) as JSONObject
        return settingsFrom(json)
    }

    private fun settingsFrom(json: JSONObject): ServerSettings {
        // Each setting is read with getInt, so a missing field throws JSONException instead of
        // defaulting.
        val s = json.getJSONObject("settings")
        return ServerSettings(
            voteWindowSecs = s.getInt("vote_window_secs"),
            sessionTtlDays = s.getInt("session_ttl_days"),
            poolLogDays = s.getInt("pool_log_days"),
        )
    }

    /**
     * Only id is required, since getLong throws when it is missing. The other fields fall back to
     * empty, 0 or false, and a missing or null last_vote_at becomes null.
     */
    private fun userFrom(json: JSONObject) = ManagedUser(
        id = json.getLong("id"),
        username = json.optString("username"),
        createdAt = json.optLong("created_at"),
        banned = json.optBoolean("banned"),
        role = Role.fromJson(json.optJSONObject("role")),
        votes = json.optInt("votes"),
        pools = json.optInt("pools"),
        lastVoteAt = if (json.isNull("last_vote_at") || !json.has("last_vote_at")) null else json.optLong("last_vote_at"),
    )
}
