/*
 * Compose lambdas for the onboarding screen: placeholder text and an icon for artist search, and
 * the Skip button label.
 */
package com.solrira.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val artistSearchPlaceholder: @Composable () -> Unit = {
    Text("Search for an artist")
}

/**
 * The null content description marks the icon as decorative, so accessibility services skip it.
 */
internal val artistSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = AppIcons.search,
        contentDescription = null,
    )
}

internal val skipOnboardingLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Skip",
    )
}
