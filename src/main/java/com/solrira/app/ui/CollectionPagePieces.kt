package com.solrira.app.ui

import androidx.compose.material3.Icon

/**
 * Renders nothing, so a slot that requires RowScope content can still be left empty.
 */
internal val emptyCoverPageBarActions: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { ->

}

/**
 * "Back" is read aloud by screen readers, so the icon needs no visible label.
 */
internal val coverPageBarBackIcon: @androidx.compose.runtime.Composable () -> Unit = { ->
    Icon(
        imageVector = AppIcons.back,
        contentDescription = "Back",
    )
}

internal val emptyPageBarActions: @androidx.compose.runtime.Composable () -> Unit = { ->

}

internal val pageBarBackIcon: @androidx.compose.runtime.Composable () -> Unit = { ->
    Icon(
        imageVector = AppIcons.back,
        contentDescription = "Back",
    )
}
