/*
 * One voter in a pool, with the role kept as plain text.
 */
package dev.jalroto.authoritynotifier.data

data class PoolVoter(
    val userId: Long,
    val username: String,
    val role: String,
    val weight: Double,
    val votedAt: Long,
)
