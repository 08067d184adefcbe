/*
 * Holds a vote count, which may be fractional, with the voters behind it.
 */
package dev.jalroto.authoritynotifier.data

data class VoteSnapshot(val votes: Double, val voters: List<Voter>)
