package com.solrira.app.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text

internal val artistSearchPlaceholder: @androidx.compose.runtime.Composable () -> Unit = { ->
    Text("Search for an artist")
}

/**
 * The null description marks the icon as decorative. The neighbouring "Search for an artist" text
 * already says what the field does.
 */
internal val artistSearchIcon: @androidx.compose.runtime.Composable () -> Unit = { ->
    Icon(
        imageVector = AppIcons.search,
        contentDescription = null,
    )
}

internal val skipOnboardingLabel: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { ->
    Text(
        text = "Skip",
    )
}
