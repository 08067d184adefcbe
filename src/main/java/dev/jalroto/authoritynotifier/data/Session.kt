/*
 * Bundles a signed-in user's bearer token, name, expiry time and role.
 */
package dev.jalroto.authoritynotifier.data

data class Session(
    val token: String,
    val username: String,
    val expiresAt: Long,
    val role: Role = Role(),
)
