package com.solrira.app

import android.app.Application
import android.content.Context
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The widget's views and texts resolve through R, as WidgetUpdater builds them. */
    @Test
    fun widgetLayoutAndStringsResolveThroughR() {
        // These are the same kinds of calls the widget makes: a layout, text on two TextViews and
        // an icon.
        val views = RemoteViews(context.packageName, R.layout.widget_now_playing_large)
        views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_idle_title))
        views.setTextViewText(R.id.widget_next_3, "Next song")
        views.setImageViewResource(R.id.widget_play, R.drawable.ic_play)
        // apply inflates the layout and replays the recorded calls on it, so findViewById reads
        // the values as a widget host would show them.
        val root = views.apply(context, FrameLayout(context))
        assertEquals("Nothing playing", root.findViewById<TextView>(R.id.widget_title).text.toString())
        assertEquals("Next song", root.findViewById<TextView>(R.id.widget_next_3).text.toString())
        assertNotNull(context.getDrawable(R.drawable.ic_heart_outline))
        assertEquals("SolriRa", context.getString(R.string.launcher_name))
    }
}
