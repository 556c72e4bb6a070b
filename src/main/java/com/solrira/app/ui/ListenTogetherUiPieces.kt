package com.solrira.app.ui

import androidx.compose.material3.Text

/**
 * Label for the action that starts the session and sends invites in one step.
 */
internal val startAndInviteLabel: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { ->
    Text(
        text = "Start & invite",
    )
}

internal val inviteMoreLabel: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { ->
    Text("Invite more")
}

/**
 * OK and Cancel are separate values, so each dialog button gets its own content.
 */
internal val listenTogetherOkLabel: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { ->
    Text("OK")
}

internal val listenTogetherCancelLabel: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { ->
    Text("Cancel")
}

internal val listenTogetherTitle: @androidx.compose.runtime.Composable () -> Unit = { ->
    Text("Listen together")
}
