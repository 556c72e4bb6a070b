/*
 * Keeps two button labels as composable lambdas that take RowScope as receiver. Each label is
 * created once, when the object is first used, and is then exposed read-only to this module, so a
 * screen gets the same label content on every recomposition.
 */
package com.solrira.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stable, hoisted button-content lambdas for UpdateRequiredScreen.kt.
 */
object UpdateRequiredScreenPieces {

    private val _latestVersionLabel: @Composable() (RowScope.() -> Unit) =
        @Composable {
            // The label text is a hard-coded string literal, not read from resources.
            Text("Get the latest version")
        }

    private val _downloadFromBrowserLabel: @Composable() (RowScope.() -> Unit) =
        @Composable {
            Text("Download from browser")
        }

    /**
     * Internal getters return the same instance on every read.
     */
    internal val latestVersionLabel: @Composable() (RowScope.() -> Unit)
        get() = _latestVersionLabel

    internal val downloadFromBrowserLabel: @Composable() (RowScope.() -> Unit)
        get() = _downloadFromBrowserLabel
}
