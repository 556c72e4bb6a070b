/*
 * Holds the cancel icon and the retry label for the sign-in screen as stored lambdas read through
 * internal getters. Each read returns the object created when this object was initialized.
 */
package com.solrira.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stable, hoisted lambdas for YouTubeMusicSignIn.kt.
 */
object YouTubeMusicSignInPieces {

    /**
     * Unlike the label lambdas, this one has no RowScope receiver, so it fits any plain composable
     * slot.
     */
    private val _cancelIcon: @Composable() (() -> Unit) =
        @Composable {
            // The content description lets accessibility services announce the cancel action.
            Icon(
                imageVector = AppIcons.close,
                contentDescription = "Cancel",
            )
        }

    private val _tryAgainLabel: @Composable() (RowScope.() -> Unit) =
        @Composable {
            Text("Try Again")
        }

    internal val cancelIcon: @Composable() (() -> Unit)
        get() = _cancelIcon

    internal val tryAgainLabel: @Composable() (RowScope.() -> Unit)
        get() = _tryAgainLabel
}
