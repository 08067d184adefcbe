/*
 * Three integer server settings with no defaults, so callers must supply each one.
 */
package dev.jalroto.authoritynotifier.data

data class ServerSettings(
    val voteWindowSecs: Int,
    val sessionTtlDays: Int,
    val poolLogDays: Int,
)
