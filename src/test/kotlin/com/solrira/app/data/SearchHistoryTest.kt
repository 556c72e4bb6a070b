/*
 * SearchHistory is checked over a SharedPreferences file: adds are trimmed, blank ones are
 * dropped, and a repeat that differs only in case replaces the older entry at the front.
 */
package com.solrira.app.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchHistoryTest {
    private fun prefs() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("search_history_test", Context.MODE_PRIVATE)

    @Test
    fun keepsRecentQueriesNewestFirstDedupedAndCapped() {
        val history = SearchHistory(prefs())
        history.add("  daft punk ")
        history.add("Adele")
        // This matches "daft punk" when case is ignored, so it moves to the front with the new
        // casing.
        history.add("DAFT PUNK")
        history.add("   ")
        assertEquals(listOf("DAFT PUNK", "Adele"), history.all())
        // Another instance over the same preferences reads what was kept.
        assertEquals(listOf("DAFT PUNK", "Adele"), SearchHistory(prefs()).all())

        // Removal needs the exact case, so "adele" removes nothing.
        history.remove("adele")
        assertEquals(listOf("DAFT PUNK", "Adele"), history.all())
        history.remove("Adele")
        assertEquals(listOf("DAFT PUNK"), history.all())

        (1..40).forEach { history.add("q$it") }
        // Forty adds keep only the newest 30, with q40 first.
        assertEquals(30, history.all().size)
        assertEquals("q40", history.all().first())

        history.clear()
        assertEquals(emptyList<String>(), history.all())
    }
}
