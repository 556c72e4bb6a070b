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
     * No RowScope receiver, unlike the button text below, so this icon content fits a plain slot.
     */
    private val lambda760085556: @Composable() (() -> Unit) =
        @Composable {
            Icon(
                imageVector = AppIcons.close,
                contentDescription = "Cancel",
            )
        }

    private val lambda811448730: @Composable() (RowScope.() -> Unit) =
        @Composable {
            Text("Try Again")
        }

    /**
     * Each read returns the same stored lambda, so callers always get one stable instance.
     */
    internal val `lambda$_760085556`: @Composable() (() -> Unit)
        get() = lambda760085556

    /**
     * Unlike the getter above, this name has no underscore after the dollar sign; callers must use
     * it exactly as written.
     */
    internal val `lambda$811448730`: @Composable() (RowScope.() -> Unit)
        get() = lambda811448730
}
