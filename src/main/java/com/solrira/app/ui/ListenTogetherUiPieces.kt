package com.solrira.app.ui

import androidx.compose.material3.Text

/**
 * Label for the action that starts the session and sends invites in one step.
 */
internal val lambda_1246392166: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { ->
    Text(
        text = "Start & invite",
    )
}

internal val lambda_643989487: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { ->
    Text("Invite more")
}

/**
 * OK and Cancel are separate values, so each dialog button gets its own content.
 */
internal val lambda_721979758: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { ->
    Text("OK")
}

internal val lambda1996924204: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = { ->
    Text("Cancel")
}

internal val lambda_1249391957: @androidx.compose.runtime.Composable () -> Unit = { ->
    Text("Listen together")
}
