/*
 * Fixed-text Compose labels for the listen-together dialog's title and buttons; button labels take
 * a RowScope receiver so they fit row-scoped button content slots.
 */
package com.solrira.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val startAndInviteLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Start & invite",
    )
}

internal val inviteMoreLabel: @Composable RowScope.() -> Unit = {
    Text("Invite more")
}

internal val listenTogetherOkLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
}

internal val listenTogetherCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * Plain lambda with no receiver, suited to a title slot.
 */
internal val listenTogetherTitle: @Composable () -> Unit = {
    Text("Listen together")
}
