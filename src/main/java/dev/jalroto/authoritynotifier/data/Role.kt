/*
 * Holds a server role and parses it from JSON, falling back to a default non-admin "user" with
 * weight 1.0.
 */
package dev.jalroto.authoritynotifier.data

import org.json.JSONObject

/**
 * Server-defined role. [name] comes from the server label verbatim.
 */
data class Role(
    val id: Long = 0,
    val name: String = "user",
    val voteWeight: Double = 1.0,
    val isAdmin: Boolean = false,
    val builtin: Boolean = false,
) {
    companion object {
        fun fromJson(json: JSONObject?): Role {
            // A null object gives the default role instead of failing.
            if (json == null) return Role()
            // Missing id becomes 0 and missing flags become false through the opt defaults.
            return Role(
                id = json.optLong("id"),
                name = json.optString("name", "user"),
                voteWeight = json.optDouble("vote_weight", 1.0),
                isAdmin = json.optBoolean("is_admin"),
                builtin = json.optBoolean("builtin"),
            )
        }
    }
}
