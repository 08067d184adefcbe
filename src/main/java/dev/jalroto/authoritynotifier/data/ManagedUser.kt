package dev.jalroto.authoritynotifier.data

/**
 * Role is the full server role object, so its vote weight travels with the user.
 */
data class ManagedUser(
    val id: Long,
    val username: String,
    val createdAt: Long,
    val banned: Boolean,
    val role: Role,
    /** Vote and pool counters; zero when not provided. */
    val votes: Int = 0,
    val pools: Int = 0,
    /** Time of their newest vote, or null when there is none. */
    val lastVoteAt: Long? = null,
)
