package dev.jalroto.authoritynotifier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import dev.jalroto.authoritynotifier.data.AppSettings
import dev.jalroto.authoritynotifier.data.EndpointPolicy

/**
 * Sign-in and registration share one form; the toggle only flips what the button sends.
 */
@Composable
fun LoginScreen(
    settings: AppSettings,
    busy: Boolean,
    error: String?,
    onUpdate: ((AppSettings) -> AppSettings) -> Unit,
    onSignIn: (String, String, Boolean) -> Unit,
    onClearError: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The address keeps its own text, so the DataStore round trip never resets what is typed.
    var baseUrl by rememberSaveable { mutableStateOf(settings.baseUrl) }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var register by rememberSaveable { mutableStateOf(false) }
    // A refused address disables the button, so nothing is sent to it.
    val canSend = !busy && EndpointPolicy.validateBaseUrl(baseUrl) == null &&
        username.isNotBlank() && password.isNotEmpty()

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ServerAddressField(baseUrl) {
            baseUrl = it
            onUpdate { s -> s.copy(baseUrl = it) }
            onClearError()
        }
        OutlinedTextField(
            value = username,
            onValueChange = { username = it; onClearError() },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; onClearError() },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (busy) CircularProgressIndicator()
        Button(
            onClick = { onSignIn(username, password, register) },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSend
        ) { Text(if (register) "Register" else "Sign in") }
        // Disabled while busy, so the mode cannot change under a request in flight.
        TextButton(
            onClick = { register = !register; onClearError() },
            enabled = !busy
        ) { Text(if (register) "I have an account" else "Create an account") }
    }
}

/**
 * The server address with [EndpointPolicy]'s reason under it. Shared with the Settings screen;
 * the caller keeps the text and saves it.
 */
@Composable
internal fun ServerAddressField(text: String, onChange: (String) -> Unit) {
    val reason = EndpointPolicy.validateBaseUrl(text)
    OutlinedTextField(
        value = text,
        onValueChange = onChange,
        label = { Text("Server address") },
        singleLine = true,
        isError = reason != null,
        supportingText = if (reason != null) { { Text(reason) } } else null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        modifier = Modifier.fillMaxWidth()
    )
}
