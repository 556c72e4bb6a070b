package com.solrira.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solrira.app.data.ListenTogether

/** Sends the listen-together invite [link] through the OS share sheet. */
private fun shareInvite(context: Context, link: String) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "Listen along with me on SolriRa:\n$link")
    context.startActivity(Intent.createChooser(send, "Invite to listen together").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Listen together: with no session it explains the feature and offers "Start & invite" (opens a
 * session as host and shares its invite); while hosting it offers "Invite more"; a listener is
 * told that playback follows the host. Leaving is done from [ListenTogetherBanner].
 */
@Composable
fun ListenTogetherDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val session by ListenTogether.session.collectAsStateWithLifecycle()
    val current = session
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            when (current) {
                null -> TextButton(
                    onClick = {
                        shareInvite(context, ListenTogether.host())
                        onDismiss()
                    },
                    content = startAndInviteLabel,
                )
                is ListenTogether.Session.Hosting -> TextButton(onClick = { shareInvite(context, current.link) }, content = inviteMoreLabel)
                else -> TextButton(onClick = onDismiss, content = listenTogetherOkLabel)
            }
        },
        dismissButton = {
            when (current) {
                null -> TextButton(onClick = onDismiss, content = listenTogetherCancelLabel)
                is ListenTogether.Session.Hosting -> TextButton(onClick = onDismiss, content = listenTogetherOkLabel)
                else -> {}
            }
        },
        title = listenTogetherTitle,
        text = {
            Text(
                when (current) {
                    null -> "Play music in sync with friends. Start a session and send them the invite link; " +
                        "they hear what you play, where you play it."
                    is ListenTogether.Session.Hosting -> "You're hosting. Everyone who opens your invite hears what you play."
                    else -> "You're listening along. Playback follows the host."
                },
            )
        },
    )
}

/**
 * A slim bar shown while a listen-together session runs, saying whether you host or listen. A tap
 * asks whether to leave the session; OK leaves it.
 */
@Composable
fun ListenTogetherBanner() {
    val session by ListenTogether.session.collectAsStateWithLifecycle()
    val current = session ?: return
    val hosting = current is ListenTogether.Session.Hosting
    var confirmLeave by remember { mutableStateOf(false) }
    Surface(
        onClick = { confirmLeave = true },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        color = Accent.copy(alpha = 0.14f),
        border = BorderStroke(1.dp, Accent.copy(alpha = 0.4f)),
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(AppIcons.Playlist, contentDescription = null, modifier = Modifier.size(18.dp), tint = Accent)
            Text(
                if (hosting) "Hosting a listening session" else "Listening together",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            Text("Tap to leave", color = Color(0xFF94A3B8), style = MaterialTheme.typography.labelSmall)
        }
    }
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = {
                TextButton(onClick = { ListenTogether.leave(); confirmLeave = false }, content = listenTogetherOkLabel)
            },
            dismissButton = { TextButton(onClick = { confirmLeave = false }, content = listenTogetherCancelLabel) },
            title = listenTogetherTitle,
            text = { Text(if (hosting) "End the session for everyone listening?" else "Stop listening along with the host?") },
        )
    }
}
