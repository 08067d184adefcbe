/*
 * Holds one vote pool's timing, vote count, summed weight and its voters.
 */
package dev.jalroto.authoritynotifier.data

data class VotePool(
    val id: Long,
    val startedAt: Long,
    val lastVoteAt: Long,
    val endsAt: Long,
    val votes: Int,
    val totalWeight: Double,
    val voters: List<PoolVoter>,
)
