package dev.jalroto.authoritynotifier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.jalroto.authoritynotifier.data.AlertMode
import dev.jalroto.authoritynotifier.data.AppSettings

/**
 * Every change is saved at once through [onUpdate]; there is no save button.
 */
@Composable
fun SettingsScreen(
    settings: AppSettings,
    monitoring: Boolean,
    username: String,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    testAlert: () -> Unit,
    signOut: () -> Unit,
) {
    var baseUrl by rememberSaveable { mutableStateOf(settings.baseUrl) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Server", style = MaterialTheme.typography.titleMedium)
        ServerAddressField(baseUrl) {
            baseUrl = it
            onUpdate { s -> s.copy(baseUrl = it) }
        }
        TextSetting("Get votes path", settings.getVotePath) { p -> onUpdate { it.copy(getVotePath = p) } }
        TextSetting("Add vote path", settings.setVotePath) { p -> onUpdate { it.copy(setVotePath = p) } }
        NumberSetting("Refresh seconds", settings.refreshSeconds) { n -> onUpdate { it.copy(refreshSeconds = n) } }
        NumberSetting("Threshold", settings.threshold) { n -> onUpdate { it.copy(threshold = n) } }

        HorizontalDivider()
        Text("Alerts", style = MaterialTheme.typography.titleMedium)
        AlertMode.entries.forEach { mode ->
            // The whole row is the choice, so tapping the label selects it too.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = settings.alertMode == mode,
                        onClick = { onUpdate { it.copy(alertMode = mode) } },
                        role = Role.RadioButton
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = settings.alertMode == mode, onClick = null)
                Text(mode.label, modifier = Modifier.padding(start = 8.dp))
            }
        }
        NumberSetting("Alarm max seconds", settings.alarmMaxSeconds) { n -> onUpdate { it.copy(alarmMaxSeconds = n) } }
        // Shows whether the service runs; the view model starts or stops it to match the setting.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = monitoring,
                    onValueChange = { on -> onUpdate { it.copy(backgroundMonitoring = on) } },
                    role = Role.Switch
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Background monitoring", modifier = Modifier.weight(1f))
            Switch(checked = monitoring, onCheckedChange = null)
        }
        OutlinedButton(onClick = testAlert, modifier = Modifier.fillMaxWidth()) { Text("Test alert") }

        HorizontalDivider()
        Text("Signed in as $username")
        Button(onClick = signOut, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
    }
}

/** Keeps its own text, so the DataStore round trip never resets what is being typed. */
@Composable
private fun TextSetting(label: String, value: String, save: (String) -> Unit) {
    var text by rememberSaveable { mutableStateOf(value) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it; save(it) },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/** Saves only a whole number above 0; other text stays on screen, marked, and is not saved. */
@Composable
private fun NumberSetting(label: String, value: Int, save: (Int) -> Unit) {
    var text by rememberSaveable { mutableStateOf(value.toString()) }
    val bad = (text.toIntOrNull() ?: 0) <= 0
    OutlinedTextField(
        value = text,
        onValueChange = { text = it; it.toIntOrNull()?.takeIf { n -> n > 0 }?.let(save) },
        label = { Text(label) },
        singleLine = true,
        isError = bad,
        supportingText = if (bad) { { Text("Enter a whole number above 0") } } else null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth()
    )
}
