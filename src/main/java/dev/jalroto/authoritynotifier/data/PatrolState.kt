package dev.jalroto.authoritynotifier.data

/**
 * Every field has a default, so PatrolState() is an empty state with no votes, error or sign-out.
 */
data class PatrolState(
    /** Weighted vote score, or null when unknown. */
    val votes: Double? = null,
    val voters: List<Voter> = emptyList(),
    val threshold: Int = 0,
    val onPatrol: Boolean = false,
    /** When `votes` last successfully synced. */
    val lastUpdated: Long? = null,
    val lastAttempt: Long? = null,
    /** Set when the connection is in a bad state; null when healthy. */
    val error: String? = null,
    /** When the next vote is due; null when nothing's queued. */
    val nextVoteAt: Long? = null,
    /** Server rejected the session. */
    val signedOut: Boolean = false,
)
