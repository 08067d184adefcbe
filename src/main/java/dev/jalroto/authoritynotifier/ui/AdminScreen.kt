package dev.jalroto.authoritynotifier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.jalroto.authoritynotifier.data.ManagedRole
import dev.jalroto.authoritynotifier.data.ManagedUser
import dev.jalroto.authoritynotifier.data.ServerSettings
import dev.jalroto.authoritynotifier.data.VotePool
import dev.jalroto.authoritynotifier.data.formatVotes
import java.text.DateFormat
import java.util.Date

/**
 * Admin tab: users, roles, server settings and the pool log in one scrolling column. The view
 * model's messages go to onMessage; [username] marks the signed-in admin's own row.
 */
@Composable
fun AdminScreen(username: String, onMessage: (String) -> Unit) {
    val vm: AdminViewModel = viewModel()
    val stateHolder = vm.state.collectAsStateWithLifecycle()
    val state = stateHolder.value
    val editing = remember { mutableStateOf<ManagedRole?>(null) }
    val creating = remember { mutableStateOf(false) }
    // Keyed on the view model, so one collector runs for as long as the screen shows.
    LaunchedEffect(vm) { vm.messages.collect(AdminScreenFlowCollector(onMessage)) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // Only a failed reload sets error; actions report through messages instead.
        state.error?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error)
            Button(onClick = vm::refresh) { Text("Retry") }
        }

        AdminSection("Users")
        OutlinedTextField(
            value = state.userQuery,
            onValueChange = AdminSearchUsersFunction(vm),
            label = { Text("Search users") },
            singleLine = true,
            trailingIcon = { AdminSearchClearButton(vm)() },
            modifier = Modifier.fillMaxWidth(),
        )
        if (state.searchingUsers) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        state.userTotal?.let { Text(plural(it, "user"), style = MaterialTheme.typography.bodySmall) }
        // A blank query lists nobody, only the total above.
        state.users.forEach { user -> key(user.id) { AdminUserRow(user, user.username == username, state, vm) } }

        AdminSection("Roles")
        AdminRolesContent(stateHolder, editing, creating)()
        editing.value?.let { EditRoleDialog(it, vm) { editing.value = null } }
        if (creating.value) CreateRoleDialog(vm) { creating.value = false }

        AdminSection("Server settings")
        val server = state.serverSettings
        // Keyed on the loaded settings, so a reload with new values replaces the text.
        var window by remember(server) { mutableStateOf(server?.voteWindowSecs?.toString() ?: "") }
        var ttl by remember(server) { mutableStateOf(server?.sessionTtlDays?.toString() ?: "") }
        var poolLog by remember(server) { mutableStateOf(server?.poolLogDays?.toString() ?: "") }
        AdminNumberField("Vote window (seconds)", window) { window = it }
        AdminNumberField("Session TTL (days)", ttl) { ttl = it }
        AdminNumberField("Pool log (days)", poolLog) { poolLog = it }
        val edited = listOf(window, ttl, poolLog).map { it.trim().toIntOrNull() }
        Button(
            onClick = { vm.saveServerSettings(ServerSettings(edited[0]!!, edited[1]!!, edited[2]!!)) },
            enabled = server != null && !state.busy && edited.all { it != null },
        ) { Text("Save settings") }

        AdminSection("Pool log")
        state.poolFilter?.let { user ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Pools of ${user.username}", modifier = Modifier.weight(1f))
                TextButton(onClick = { vm.filterPools(null) }) { Text("Show all") }
            }
        }
        state.pools.forEach { AdminPoolRow(it) }
        if (state.poolsNextBefore != null) {
            OutlinedButton(onClick = vm::loadMorePools, enabled = !state.loadingMorePools) { Text("Load more") }
        }
    }
}

@Composable
private fun AdminSection(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 16.dp))
}

// Only exactly one is singular, as in the roles list.
private fun plural(n: Int, word: String) = if (n == 1) "1 $word" else "$n ${word}s"

// Server times are epoch seconds, shown in the device's locale and time zone.
private fun formatTime(epochSeconds: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(epochSeconds * 1000))

@Composable
private fun AdminUserRow(user: ManagedUser, isSelf: Boolean, state: AdminState, vm: AdminViewModel) {
    var picking by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(
            if (isSelf) "${user.username} (you)" else user.username,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
        )
        Text(
            buildString {
                append("${user.role.name} · ${plural(user.votes, "vote")} · ${plural(user.pools, "pool")}")
                append(" · last vote ${user.lastVoteAt?.let(::formatTime) ?: "never"}")
                if (user.banned) append(" · banned")
            },
            style = MaterialTheme.typography.bodySmall,
            color = if (user.banned) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The role button opens a menu of every role; picking one reassigns the user.
            Box {
                TextButton(onClick = { picking = true }, enabled = !state.busy) { Text(user.role.name) }
                DropdownMenu(expanded = picking, onDismissRequest = { picking = false }) {
                    state.roles.forEach { managed ->
                        DropdownMenuItem(
                            text = { Text(managed.role.name) },
                            onClick = { picking = false; vm.setRole(user, managed.role.name) },
                        )
                    }
                }
            }
            TextButton(onClick = { vm.setBanned(user, !user.banned) }, enabled = !state.busy) {
                Text(if (user.banned) "Unban" else "Ban")
            }
            TextButton(onClick = { vm.filterPools(user) }) { Text("Pools") }
        }
    }
}

@Composable
private fun AdminNumberField(label: String, value: String, decimal: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun AdminCheckbox(checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text("Admin")
    }
}

/** Edits one role's weight and admin flag; only changed values are sent. close runs on every exit. */
@Composable
private fun EditRoleDialog(managed: ManagedRole, vm: AdminViewModel, close: () -> Unit) {
    val role = managed.role
    val shown = formatVotes(role.voteWeight)
    var weight by remember(role) { mutableStateOf(shown) }
    var admin by remember(role) { mutableStateOf(role.isAdmin) }
    val newWeight = weight.trim().toDoubleOrNull()
    AlertDialog(
        onDismissRequest = close,
        title = { Text(role.name) },
        text = {
            Column {
                AdminNumberField("Vote weight", weight, decimal = true) { weight = it }
                AdminCheckbox(admin) { admin = it }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    vm.updateRole(role.name, newWeight.takeIf { weight.trim() != shown }, admin.takeIf { it != role.isAdmin })
                    close()
                },
                enabled = newWeight != null,
            ) { Text("Save") }
        },
        dismissButton = {
            Row {
                // Built-in roles cannot be deleted, so they get no Delete button.
                if (!role.builtin) TextButton(onClick = { vm.deleteRole(role.name); close() }) { Text("Delete") }
                TextButton(onClick = close) { Text("Cancel") }
            }
        },
    )
}

/** Creates a role from a name, weight and admin flag. close runs on every exit. */
@Composable
private fun CreateRoleDialog(vm: AdminViewModel, close: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var weight by remember { mutableStateOf("1") }
    var admin by remember { mutableStateOf(false) }
    val newWeight = weight.trim().toDoubleOrNull()
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Create role") },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                AdminNumberField("Vote weight", weight, decimal = true) { weight = it }
                AdminCheckbox(admin) { admin = it }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { vm.createRole(name.trim(), newWeight!!, admin); close() },
                enabled = name.isNotBlank() && newWeight != null,
            ) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
    )
}

@Composable
private fun AdminPoolRow(pool: VotePool) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(
            "${formatTime(pool.startedAt)} – ${formatTime(pool.endsAt)}",
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
        )
        Text(
            "${plural(pool.votes, "vote")} · weight ${formatVotes(pool.totalWeight)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (pool.voters.isNotEmpty()) {
            Text(pool.voters.joinToString { it.username }, style = MaterialTheme.typography.bodySmall)
        }
    }
}
