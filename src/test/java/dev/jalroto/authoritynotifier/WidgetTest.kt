/*
 * Runs the home-screen widget without launching the activity: the test resets the engine's shared
 * state, binds widget id 7 to VoteWidgetProvider in Robolectric's shadow AppWidgetManager, and
 * reads TextViews from the views that manager holds for that id. It then drives the widget only by
 * broadcasts, an update that polls and then a vote, and finally signs out through the engine.
 */
package dev.jalroto.authoritynotifier

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.widget.TextView
import dev.jalroto.authoritynotifier.data.AppSettings
import dev.jalroto.authoritynotifier.data.PatrolEngine
import dev.jalroto.authoritynotifier.data.PatrolState
import dev.jalroto.authoritynotifier.data.VoteApi
import dev.jalroto.authoritynotifier.widget.VoteWidgetProvider
import dev.jalroto.authoritynotifier.widget.WidgetActionReceiver
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J17: the placed widget shows the app's state, polls on update, votes without the app, and shows SIGNED OUT. */
class WidgetTest : AppTest() {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))
    private val id = 7

    /**
     * The !! fails the test at once if the rendered view has no view with that id.
     */
    private fun view(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!
    private fun text(view: Int) = view(view).text.toString()

    @Test
    fun widgetPollsOnUpdateVotesWithoutTheAppAndShowsSignedOut() {
        // A fresh process: no data yet.
        @Suppress("UNCHECKED_CAST")
        (PatrolEngine::class.java.getDeclaredField("_state").apply { isAccessible = true }
            .get(PatrolEngine) as MutableStateFlow<PatrolState>).value = PatrolState()
        val ann = signedIn("ann")
        widgets.bindAppWidgetId(id, ComponentName(context, VoteWidgetProvider::class.java))
        VoteWidgetProvider.render(context)
        assertEquals("WAITING", text(R.id.widget_status))
        assertEquals("No data yet", text(R.id.widget_count))

        // An explicit update broadcast that names id 7; the counts appear later, so idleUntil
        // waits for them before the status is read.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setClass(context, VoteWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        idleUntil { text(R.id.widget_count) == "0 / 3 votes" }
        assertEquals("NOT ON PATROL", text(R.id.widget_status))

        // Votes through the widget's receiver alone; the vote is then checked on the server itself
        // with ann's token, as exactly 1.0.
        context.sendBroadcast(Intent(WidgetActionReceiver.ACTION_VOTE).setClass(context, WidgetActionReceiver::class.java))
        idleUntil { text(R.id.widget_count) == "1 / 3 votes" }
        assertEquals(1.0, runBlocking { VoteApi().getVotes(baseUrl, AppSettings().getVotePath, ann.token) }.votes, 0.0)

        // Sign-out goes through the engine, and the widget text is read right after it with no
        // waiting.
        runBlocking { PatrolEngine.signOut(context, AppSettings(baseUrl = baseUrl)) }
        assertEquals("SIGNED OUT", text(R.id.widget_status))
        assertFalse(view(R.id.widget_vote_button).isEnabled)
    }
}
