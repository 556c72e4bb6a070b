/*
 * Shared Compose lambdas for page bars: empty action slots and a back icon, in variants with and
 * without a RowScope receiver.
 */
package com.solrira.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Draws nothing, leaving the bar's action row empty.
 */
internal val emptyCoverPageBarActions: @Composable RowScope.() -> Unit = {

}

internal val coverPageBarBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = AppIcons.back,
        contentDescription = "Back",
    )
}

internal val emptyPageBarActions: @Composable () -> Unit = {

}

internal val pageBarBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = AppIcons.back,
        contentDescription = "Back",
    )
}
