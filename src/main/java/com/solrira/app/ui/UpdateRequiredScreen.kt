/*
 * Shows a blocking full-screen Compose screen that forces an app update. On first composition it
 * asks AutoUpdater to check for and download the update, then redraws from AutoUpdater's status
 * flow. That status picks the view: a progress readout, a spinner while checking, an install
 * button once the download is ready, or a link to open in a browser. Both link buttons use the
 * update info's APK address when AutoUpdater has one, and a fixed releases page otherwise.
 */
package com.solrira.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solrira.app.data.AutoUpdater

/**
 * Shown full-screen for outdated clients.
 * Update is forced: we immediately start the background download, show download percentage progress,
 * and offer to install once it is ready.
 */
@Composable
fun UpdateRequiredScreen() {
    // The composition's context is used to start the browser and to install, while the download
    // receives only its application context.
    val context = LocalContext.current
    // Collects only while the lifecycle is at least STARTED, and each new status recomposes the
    // when below.
    val status by AutoUpdater.status.collectAsStateWithLifecycle()

    // The Unit key runs this once each time the screen enters composition, so recompositions from
    // status changes do not restart the check.
    LaunchedEffect(Unit) {
        AutoUpdater.checkAndDownload(context.applicationContext, manual = true)
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Update required",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "SolriRa 4.7.1 no longer works. Update to keep listening; your music and settings stay.",
                style = MaterialTheme.typography.bodyLarge
            )
            // Binding the delegated status to s lets the branches smart-cast it and read its
            // fields.
            when (val s = status) {
                is AutoUpdater.Status.Downloading -> {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // A totalMb of zero or less means the size is not yet known, so an
                        // indeterminate bar and a connecting message replace the percentage.
                        if (s.totalMb > 0) {
                            LinearProgressIndicator(
                                progress = { s.progress },
                                modifier = Modifier.fillMaxWidth()
                            )
                            // toInt truncates, so a progress of 0.999 reads 99% and 0.3 reads 30%.
                            // The format calls use the default locale, so the decimal separator
                            // can be a comma.
                            Text(
                                text = "Downloading: ${(s.progress * 100).toInt()}% (${"%.1f".format(s.downloadedMb)} MB / ${"%.1f".format(s.totalMb)} MB)",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.primary
                            )
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            Text(
                                text = "Connecting…",
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        // While downloading, this gives a way out that does not wait for the
                        // in-app download. The new-task flag lets startActivity work from a
                        // non-Activity context.
                        OutlinedButton(
                            onClick = {
                                val url = AutoUpdater.currentUpdateInfo?.apkUrl
                                    ?: "https://downloads.example/solrira-releases/releases/latest"
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        ) {
                            Text("Install manually")
                        }
                    }
                }
                // No fallback button is offered while the check is still running.
                AutoUpdater.Status.Checking -> {
                    LinearProgressIndicator()
                }
                is AutoUpdater.Status.Ready -> {
                    // Ready carries the version shown on the button, and installNow receives the
                    // composition's context, not the application context.
                    Button(
                        onClick = { AutoUpdater.installNow(context) }
                    ) {
                        Text("Install ${s.version}")
                    }
                }
                else -> {
                    // Covers every other status, so any state without its own branch still leaves
                    // the user a browser route to the update.
                    OutlinedButton(
                        onClick = {
                            val url = AutoUpdater.currentUpdateInfo?.apkUrl
                                ?: "https://downloads.example/solrira-releases/releases/latest"
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    ) {
                        Text("Open update link")
                    }
                }
            }
        }
    }
}
