/*
 * Immutable snapshot that the admin screen renders, replaced whole by AdminViewModel. busy starts
 * true so loading shows until the first reload ends, and a null poolsNextBefore means there is no
 * further pool page to fetch.
 */
package dev.jalroto.authoritynotifier.ui

import dev.jalroto.authoritynotifier.data.ManagedRole
import dev.jalroto.authoritynotifier.data.ManagedUser
import dev.jalroto.authoritynotifier.data.ServerSettings
import dev.jalroto.authoritynotifier.data.VotePool

data class AdminState(
    val userQuery: String = "",
    val users: List<ManagedUser> = emptyList(),
    val userTotal: Int? = null,
    val searchingUsers: Boolean = false,
    val roles: List<ManagedRole> = emptyList(),
    val busy: Boolean = true,
    val error: String? = null,
    val serverSettings: ServerSettings? = null,
    val pools: List<VotePool> = emptyList(),
    val poolsNextBefore: Long? = null,
    val poolFilter: ManagedUser? = null,
    val loadingMorePools: Boolean = false,
)
