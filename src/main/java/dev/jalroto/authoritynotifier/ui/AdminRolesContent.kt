/*
 * Renders the admin role list: one tappable row per role in the admin state, then a create button.
 * The rows and the button's enabled flag are read from state on every composition. The only writes
 * go to the two mutable states: editing gets the tapped role, and creating is set to true. No role
 * is changed here.
 */
package dev.jalroto.authoritynotifier.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.jalroto.authoritynotifier.data.ManagedRole
import dev.jalroto.authoritynotifier.data.formatVotes

internal class AdminRolesContent(
    private val state: State<AdminState>,
    private val editing: MutableState<ManagedRole?>,
    private val creating: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "Each vote counts its role's weight. Changes apply to new votes.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Reading state.value inside invoke means this content recomposes when the role list
        // changes, and rows keep the list's order.
        state.value.roles.forEach { managed ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { editing.value = managed }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name column all the width left after the weight label, so
                // the label stays at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(managed.role.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                    Text(
                        buildString {
                            // Only exactly one user gives the singular, so 0 shows "0 accounts".
                            // An admin built-in role with 2 users shows "2 accounts · admin ·
                            // built-in".
                            append(if (managed.users == 1) "1 account" else "${managed.users} accounts")
                            if (managed.role.isAdmin) append(" · admin")
                            if (managed.role.builtin) append(" · built-in")
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Text(
                    text = "×${formatVotes(managed.role.voteWeight)}",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
        // Disabled while state reports busy, so creating cannot be set during another operation.
        FilledTonalButton(
            onClick = { creating.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.value.busy
        ) { Text("Create role") }
    }
}
