package dev.jalroto.authoritynotifier

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import dev.jalroto.authoritynotifier.ui.MainScreen
import dev.jalroto.authoritynotifier.ui.MainViewModel
import dev.jalroto.authoritynotifier.ui.theme.AuthorityNotifierTheme

/** The app's start: hosts [MainScreen] and tells the view model when it is on screen. */
class MainActivity : ComponentActivity() {

    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AuthorityNotifierTheme { MainScreen(vm) } }
    }

    // The foreground poller and the account refresh run while the screen is visible.
    override fun onStart() {
        super.onStart()
        vm.setForeground(true)
    }

    override fun onStop() {
        vm.setForeground(false)
        super.onStop()
    }
}
