package dev.jalroto.authoritynotifier.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.util.SizeF
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import dev.jalroto.authoritynotifier.MainActivity
import dev.jalroto.authoritynotifier.R
import dev.jalroto.authoritynotifier.data.PatrolEngine
import dev.jalroto.authoritynotifier.data.PatrolState
import dev.jalroto.authoritynotifier.data.formatVotes

/**
 * Home-screen widget: shows on/off patrol status as a legible line in a colored
 * background (patrol / clear / unknown). Tapping "Vote" votes directly without
 * opening the app. Layout is chosen responsively from the cell size on Android 12+.
 */
class VoteWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Fast initial colors from cached state.
        render(context)
        // Ask the server right away so the cached state gets refreshed.
        // goAsync keeps the broadcast alive until the poll completes.
        WidgetActionReceiver.runAsync(context, goAsync()) { settings -> PatrolEngine.poll(context, settings) }
    }

    companion object {
        /** Re-renders every placed widget. `sending` toggles the button label while a vote is in flight. */
        fun render(context: Context, sending: Boolean = false) {
            val app = context.applicationContext
            val mgr = AppWidgetManager.getInstance(app)
            val ids = mgr.getAppWidgetIds(ComponentName(app, VoteWidgetProvider::class.java))
            // When no widget is placed, nothing is built or sent.
            if (ids.isEmpty()) return
            val state = PatrolEngine.state.value

            fun build(layout: Int, s: PatrolState, sending: Boolean): RemoteViews =
                RemoteViews(app.packageName, layout).apply {
                    // An on-patrol flag is ignored until a vote count has arrived.
                    val on = s.votes != null && s.onPatrol
                    val (bg, content) = when {
                        s.votes == null -> R.drawable.widget_bg_unknown to R.color.widget_unknown_content
                        s.onPatrol -> R.drawable.widget_bg_patrol to R.color.widget_patrol_content
                        else -> R.drawable.widget_bg_clear to R.color.widget_clear_content
                    }
                    setInt(R.id.widget_root, "setBackgroundResource", bg)
                    setTextViewText(R.id.widget_status, when {
                        // Signed-out wins for the text, but the background still follows the votes
                        // and the patrol flag.
                        s.signedOut -> "SIGNED OUT"
                        s.votes == null -> "WAITING"
                        on -> "ON PATROL"
                        else -> "NOT ON PATROL"
                    })
                    setTextViewText(R.id.widget_count, when {
                        s.signedOut -> "Open the app to sign in"
                        s.votes == null -> "No data yet"
                        else -> "${formatVotes(s.votes)} / ${s.threshold} votes"
                    })
                    // Text uses the content color that matches the background.
                    setTextColorRes(app, this, R.id.widget_status, content)
                    setTextColorRes(app, this, R.id.widget_count, content)
                    setTextViewText(R.id.widget_vote_button, if (sending) "Sending…" else "Vote")
                    // A disabled button sends no click, so a second vote cannot start while one is
                    // pending.
                    setBoolean(R.id.widget_vote_button, "setEnabled", !sending && !s.signedOut)
                    // The fixed request code and FLAG_UPDATE_CURRENT make every render reuse one
                    // PendingIntent and update it in place.
                    setOnClickPendingIntent(R.id.widget_vote_button, PendingIntent.getBroadcast(
                        app, 10, Intent(app, WidgetActionReceiver::class.java).setAction(WidgetActionReceiver.ACTION_VOTE),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                    // Tapping the status area opens the app.
                    setOnClickPendingIntent(R.id.widget_header, PendingIntent.getActivity(
                        app, 11, Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                }

            val views = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The launcher picks the largest entry that fits the cell, in dp. Below 150×130 it
                // uses the compact layout, down to 110×40.
                RemoteViews(mapOf(
                    SizeF(110f, 40f) to build(R.layout.widget_vote_compact, state, sending),
                    SizeF(150f, 130f) to build(R.layout.widget_vote, state, sending),
                ))
            } else {
                // Older versions get only the full layout, whatever the cell size.
                build(R.layout.widget_vote, state, sending)
            }
            // Every placed widget gets the same views.
            mgr.updateAppWidget(ids, views)
        }

        /** Sets a text view's color from a resource; before Android 12 it follows the system night mode. */
        private fun setTextColorRes(context: Context, views: RemoteViews, viewId: Int, colorRes: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Passing the resource id lets the launcher resolve the color itself, so it
                // follows later light or dark switches without a new render.
                views.setColorStateList(viewId, "setTextColor", colorRes)
            } else {
                // Before Android 12 the color must be resolved here to a fixed int. Only the night
                // bits are swapped for the system's, so a night-mode override in the app's own
                // configuration does not pick the wrong variant.
                val cfg = Configuration(context.resources.configuration).apply {
                    uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                        (Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
                }
                views.setTextColor(viewId, ContextCompat.getColor(
                    context.createConfigurationContext(cfg), colorRes))
            }
        }
    }
}
