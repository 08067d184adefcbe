/*
 * Pairs a list of managed users with a total that may be absent.
 */
package dev.jalroto.authoritynotifier.data

data class UserSearch(val users: List<ManagedUser>, val total: Int?)
