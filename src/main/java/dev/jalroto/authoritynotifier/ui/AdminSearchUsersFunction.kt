/*
 * Exposes the view model's searchUsers as a plain callback that passes each query through
 * unchanged.
 */
package dev.jalroto.authoritynotifier.ui

internal class AdminSearchUsersFunction(
    private val viewModel: AdminViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.searchUsers(query)
    }
}
