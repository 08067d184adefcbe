package dev.jalroto.authoritynotifier

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jalroto.authoritynotifier.data.AppSettings
import dev.jalroto.authoritynotifier.data.AuthStore
import dev.jalroto.authoritynotifier.data.PatrolEngine
import dev.jalroto.authoritynotifier.data.Session
import dev.jalroto.authoritynotifier.data.SettingsRepository
import dev.jalroto.authoritynotifier.data.VoteApi
import dev.jalroto.authoritynotifier.stubs.VoteServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Base of the job tests: a fresh vote-server stand-in for each test (or the one that the
 * `voteServer` property names), the app's settings pointed at it, and no stored session.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var server: VoteServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null
    lateinit var baseUrl: String
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        baseUrl = System.getProperty("voteServer") ?: VoteServer().start().also { server = it }.baseUrl
        runBlocking {
            AuthStore(context).clear()
            SettingsRepository(context).update { AppSettings(baseUrl = baseUrl) }
        }
    }

    @After
    fun stopServer() {
        scenario?.close()
        // A poll still in flight when the screen closes resumes on the main looper, which the next
        // test starts empty: run it to its end here, or the engine's lock stays held and the next
        // poll waits for ever.
        val lock = PatrolEngine::class.java.getDeclaredField("mutex").apply { isAccessible = true }.get(null) as Mutex
        val end = System.currentTimeMillis() + 10_000
        while (lock.isLocked && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        server?.stop()
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Registers [name] on the server, as another user of it would. */
    fun register(name: String, password: String = "secret"): Session = runBlocking { VoteApi().register(baseUrl, name, password) }

    /** Registers [name] and stores the session, as a sign-in would. */
    fun signedIn(name: String, password: String = "secret"): Session =
        register(name, password).also { runBlocking { AuthStore(context).save(it) } }

    /** Votes on the server as [session]'s user. */
    fun vote(session: Session) = runBlocking { VoteApi().sendVote(baseUrl, AppSettings().setVotePath, session.token) }

    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
}
