/*
 * MainScreen turns the view model's flows into Compose state and shows one of three layouts. While
 * settings or auth are still loading it shows a spinner. With no session it shows the login form,
 * and once signed in it shows a tabbed shell. One SnackbarHostState serves the view model's
 * message stream, the login scaffold and the admin screen's callback. The child screens receive
 * view model method references, so every change they request goes back through the view model.
 */
package dev.jalroto.authoritynotifier.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.jalroto.authoritynotifier.R
import dev.jalroto.authoritynotifier.alert.Alerter
import kotlinx.coroutines.launch

@Composable
fun MainScreen(vm: MainViewModel) {
    val context = LocalContext.current
    // Each flow is collected only while the lifecycle is at least STARTED, and any new value it
    // emits recomposes this function.
    val settings by vm.settings.collectAsStateWithLifecycle()
    val patrol by vm.patrol.collectAsStateWithLifecycle()
    val ringing by vm.alarmRinging.collectAsStateWithLifecycle()
    val monitoring by vm.monitoring.collectAsStateWithLifecycle()
    val voteBusy by vm.voteBusy.collectAsStateWithLifecycle()
    val auth by vm.auth.collectAsStateWithLifecycle()
    val authBusy by vm.authBusy.collectAsStateWithLifecycle()
    val authError by vm.authError.collectAsStateWithLifecycle()
    // Tab indices are 0 for status, 1 for settings and 2 for admin. rememberSaveable keeps the
    // choice across configuration changes, and any value other than 0 or 2 falls through to the
    // settings branch.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, this collector starts once when MainScreen enters composition and is
    // cancelled when it leaves. showSnackbar suspends until the snackbar is dismissed, so incoming
    // messages are shown one at a time.
    LaunchedEffect(Unit) {
        vm.messages.collect { msg -> snackbar.showSnackbar(msg) }
    }

    // The result callback is empty, so a denied request changes nothing on this screen.
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    LaunchedEffect(Unit) {
        // Notifications need a runtime permission only on API 33 (Tiramisu) and above, so older
        // devices skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Alerter.hasNotificationPermission(context)) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    val signedIn = auth as? AuthState.SignedIn
    val loadedSettings = settings
    // A null settings value means settings have not arrived yet. Returning here keeps the code
    // below from using loadedSettings before it is set.
    if (loadedSettings == null || auth == AuthState.Loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // Any auth state other than Loading or SignedIn lands on the login screen.
    if (signedIn == null) {
        Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { pad ->
            LoginScreen(
                settings = loadedSettings,
                busy = authBusy,
                error = authError,
                onUpdate = vm::updateSettings,
                onSignIn = vm::signIn,
                onClearError = vm::clearAuthError,
                modifier = Modifier.padding(pad),
            )
        }
        return
    }
    // isAdmin is the key of the effect below, so the tab check runs again whenever the session's
    // role changes.
    val isAdmin = signedIn.session.role.isAdmin
    val username = signedIn.session.username
    // если админ выйдет/станет пользователем пока на вкладке Admin — сбрасываем
    LaunchedEffect(isAdmin) { if (!isAdmin && tab == 2) tab = 0 }

    Scaffold(
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = tab == 0, onClick = { tab = 0 },
                    icon = { Icon(Icons.Filled.Notifications, null) },
                    label = { Text(stringResource(R.string.tab_status)) },
                )
                NavigationBarItem(
                    selected = tab == 1, onClick = { tab = 1 },
                    icon = { Icon(Icons.Filled.Settings, null) },
                    label = { Text(stringResource(R.string.tab_settings)) },
                )
                // Only admins see the third item. If the role is lost while tab is 2, the effect
                // above moves tab back to 0.
                if (isAdmin) {
                    NavigationBarItem(
                        selected = tab == 2, onClick = { tab = 2 },
                        icon = { Icon(Icons.Filled.AdminPanelSettings, null) },
                        label = { Text(stringResource(R.string.tab_admin)) },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Each branch gets the already loaded settings and the signed-in username, so no child
            // screen has to handle null or loading states.
            when (tab) {
                0 -> StatusScreen(
                    settings = loadedSettings,
                    patrol = patrol,
                    alarmRinging = ringing,
                    monitoring = monitoring,
                    voteBusy = voteBusy,
                    myUsername = username,
                    vote = vm::sendVote,
                    refreshNow = vm::refreshNow,
                    stopAlarm = vm::stopAlarm,
                )
                // AdminScreen reports through a plain callback rather than the view model's
                // stream. Each message launches showSnackbar in this composition's scope, which is
                // cancelled when MainScreen leaves composition.
                2 -> AdminScreen(username, { msg ->
                    scope.launch { snackbar.showSnackbar(msg) }
                })
                else -> SettingsScreen(
                    settings = loadedSettings,
                    monitoring = monitoring,
                    username = username,
                    onUpdate = vm::updateSettings,
                    testAlert = vm::testAlert,
                    signOut = vm::signOut,
                )
            }
        }
    }
}
