package com.solrira.app.playback

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Compact now-playing widget; updates are delegated to [WidgetUpdater]. */
class NowPlayingWidget : AppWidgetProvider() {
    /**
     * The ids are ignored; the shared refresh redraws all instances, large and compact alike.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = WidgetUpdater.refresh(context)
}
