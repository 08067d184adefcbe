/*
 * An icon button that clears the user search by asking the view model to search with an empty
 * query.
 */
package dev.jalroto.authoritynotifier.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class AdminSearchClearButton(
    private val viewModel: AdminViewModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = { viewModel.searchUsers("") }
        ) {
            // With a null contentDescription, screen readers announce no label.
            Icon(Icons.Filled.Clear, contentDescription = null)
        }
    }
}
