/*
 * Runs CloudSync.sync, using the app instance when no context is given.
 */
package com.solrira.app.data

import android.content.Context

import com.solrira.app.SolriRaApp

suspend fun triggerSync(context: Context?) {
    val ctx = context ?: SolriRaApp.instance
    CloudSync.sync(ctx)
}
