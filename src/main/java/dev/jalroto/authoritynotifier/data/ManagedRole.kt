package dev.jalroto.authoritynotifier.data

/**
 * A [Role] together with how many users are assigned to it.
 */
data class ManagedRole(
    val role: Role,
    val users: Int,
)
