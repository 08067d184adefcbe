/*
 * Pairs a username with its Role as one immutable value; data class equality compares both fields.
 */
package dev.jalroto.authoritynotifier.data

data class Account(
    val username: String,
    val role: Role
)
