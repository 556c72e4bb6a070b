package com.solrira.app.playback

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Large now-playing widget; updates are delegated to [WidgetUpdater]. */
class NowPlayingLargeWidget : AppWidgetProvider() {
    /**
     * The ids are ignored; every widget instance is redrawn by the shared refresh.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = WidgetUpdater.refresh(context)
}
