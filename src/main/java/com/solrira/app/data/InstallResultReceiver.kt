package com.solrira.app.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

// Receives the package-installer result for the auto-updater's install.
//   STATUS_SUCCESS              → installed ok; clear the ready update.
//   STATUS_PENDING_USER_ACTION  → system needs the user to confirm; stash the
//                                 confirm intent so the app can offer it (shown at
//                                 once for an install the user started in the app).
//   STATUS_FAILURE_ABORTED      → install was aborted.
//   anything else               → install failed with the system's message.
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status defaults to STATUS_FAILURE and takes the generic failure branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                AutoUpdater.recordResult()
                AutoUpdater.clearReady()
            }
            // Nothing is installed yet; the result is recorded as true and the system's
            // confirmation intent is kept so the user can be prompted later.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        // API 33 added the typed getParcelableExtra; older releases need the
                        // deprecated untyped call.
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                AutoUpdater.recordResult(true)
                AutoUpdater.pendingConfirmationIntent = confirm
                // An install the user started in the app shows the system's confirmation at once.
                if (confirm != null && intent.getBooleanExtra(Updater.EXTRA_SHOW_CONFIRMATION, false)) {
                    runCatching { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // Any stashed confirmation is dropped so a stale prompt is not offered after an
                // abort or failure.
                AutoUpdater.pendingConfirmationIntent = null
                AutoUpdater.recordResult(false)
            }
            else -> {
                AutoUpdater.pendingConfirmationIntent = null
                AutoUpdater.recordResult(false, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Install failed")
            }
        }
    }
}
