package com.solrira.app.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text

internal val lambda_711547565: @androidx.compose.runtime.Composable () -> Unit = { ->
    Text("Search for an artist")
}

/**
 * The null description marks the icon as decorative. The neighbouring "Search for an artist" text
 * already says what the field does.
 */
internal val lambda798474260: @androidx.compose.runtime.Composable () -> Unit = { ->
    Icon(
        imageVector = AppIcons.search,
        contentDescription = null,
    )
}

internal val lambda1320164907: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { ->
    Text(
        text = "Skip",
    )
}
