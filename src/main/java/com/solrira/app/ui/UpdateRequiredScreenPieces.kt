package com.solrira.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stable, hoisted button-content lambdas for UpdateRequiredScreen.kt.
 */
object UpdateRequiredScreenPieces {

    /**
     * Held in a top-level object so one lambda instance lives for the whole process, letting
     * Compose skip recomposing the button content.
     */
    private val lambda746196153: @Composable() (RowScope.() -> Unit) =
        @Composable {
            Text("Get the latest version")
        }

    private val lambda151792204: @Composable() (RowScope.() -> Unit) =
        @Composable {
            Text("Download from browser")
        }

    /**
     * Internal getters return the same instance on every read; the lambda$_ names must match the
     * references in UpdateRequiredScreen.kt.
     */
    internal val `lambda$_746196153`: @Composable() (RowScope.() -> Unit)
        get() = lambda746196153

    internal val `lambda$_151792204`: @Composable() (RowScope.() -> Unit)
        get() = lambda151792204
}
