/*
 * Handles widget broadcasts: a like action toggles the liked state of the track held in
 * WidgetUpdater's state, and every broadcast then re-renders the widgets.
 */
package com.solrira.app.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.solrira.app.SolriRaApp

/** Handles the like button inside the home-screen widget. */
class WidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_LIKE) {
            // With no stored state or no track, nothing is toggled.
            WidgetUpdater.current?.track?.let { SolriRaApp.liked.toggle(it) }
        }
        WidgetUpdater.refresh(context)
    }

    companion object {
        const val ACTION_LIKE = "com.solrira.app.widget.LIKE"
    }
}
