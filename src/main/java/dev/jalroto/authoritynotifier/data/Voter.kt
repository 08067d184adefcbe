package dev.jalroto.authoritynotifier.data

/** One vote in the open pool, as the get-vote endpoint lists it. */
data class Voter(
    val username: String,
    val role: String,
    val weight: Double,
    val votedAt: Long,
)
