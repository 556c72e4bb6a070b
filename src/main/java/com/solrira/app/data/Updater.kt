package com.solrira.app.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/*
 * Update feed: GET https://downloads.example/solrira-releases/releases/latest.json, answering the
 * latest release as one JSON object:
 *   {"version": "4.8.0",                      latest version (required)
 *    "notes": "What's new…",                  release notes
 *    "apkUrl": "https://downloads.example/solrira-releases/releases/download/4.8.0/solrira-4.8.0.apk",  (required)
 *    "sizeBytes": 12345678,                   APK size in bytes (0 = unknown)
 *    "mirrors": ["https://…/solrira-4.8.0.apk"],  further APK urls, tried in order after apkUrl
 *    "minVersion": "4.7.0"}                   minimum supported version; absent or null = no minimum
 */

/** The update feed's answer. */
@Serializable
private data class Feed(
    val version: String,
    val notes: String = "",
    val apkUrl: String,
    val sizeBytes: Long = 0L,
    val mirrors: List<String> = emptyList(),
    val minVersion: String? = null,
)

/**
 * Talks to the update server: finds the latest release, downloads its APK and hands it to the
 * system's package installer.
 */
class Updater(private val http: OkHttpClient) {

    /** The oldest version the server still supports, from the last successful [check]; null for none. */
    @Volatile var minSupportedVersion: String? = null
        private set

    /**
     * Reads the update feed. Records its minimum supported version in [minSupportedVersion] and
     * returns its release when that is newer than the running version, else null. Failures throw.
     */
    suspend fun check(): UpdateInfo? = withContext(Dispatchers.IO) {
        val text = http.newCall(Request.Builder().url(FEED_URL).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Update server returned ${response.code}")
            response.body.string()
        }
        val feed = json.decodeFromString(Feed.serializer(), text)
        minSupportedVersion = feed.minVersion?.takeIf { it.isNotBlank() }
        if (!isNewer(feed.version, RUNNING_VERSION)) return@withContext null
        UpdateInfo(
            version = feed.version,
            notes = feed.notes,
            apkUrl = feed.apkUrl,
            sizeBytes = feed.sizeBytes,
            mirrors = feed.mirrors,
            minVersion = minSupportedVersion,
        )
    }

    /**
     * Downloads the APK of [info] into the app's files (`updates/`), trying its url and then each
     * mirror, and returns the file. [onProgress] gets the fraction done (0 while the size is
     * unknown), the bytes so far and the total; it ends with a call at 1. Older downloads are
     * deleted. A size other than the feed's (when given) counts as a failed download; when every
     * url fails the last error is thrown. Cancellation stops the download.
     */
    suspend fun download(
        context: Context,
        info: UpdateInfo,
        onProgress: (progress: Float, downloaded: Long, total: Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val dir = File(context.filesDir, "updates").apply { mkdirs() }
        val target = File(dir, "solrira-${info.version.replace(Regex("[^A-Za-z0-9._-]"), "_")}.apk")
        dir.listFiles()?.filter { it != target }?.forEach { it.delete() }
        var failure: Throwable = IOException("No download address for ${info.version}")
        for (url in (listOf(info.apkUrl) + info.mirrors).filter { it.isNotBlank() }.distinct()) {
            ensureActive()
            try {
                fetch(url, target, info.sizeBytes, onProgress)
                return@withContext target
            } catch (e: IOException) {
                failure = e
            }
        }
        throw failure
    }

    /** Saves [url] as [target] through a ".part" file, reporting progress; throws on any failure. */
    private fun CoroutineScope.fetch(
        url: String,
        target: File,
        expectedSize: Long,
        onProgress: (progress: Float, downloaded: Long, total: Long) -> Unit,
    ) {
        val part = File(target.parentFile, target.name + ".part")
        try {
            var done = 0L
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Download returned ${response.code}")
                val total = response.body.contentLength().takeIf { it > 0 } ?: expectedSize
                response.body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            val progress = if (total > 0) (done.toFloat() / total).coerceAtMost(0.99f) else 0f
                            onProgress(progress, done, total)
                        }
                    }
                }
            }
            if (expectedSize > 0 && done != expectedSize) throw IOException("Downloaded $done of $expectedSize bytes")
            target.delete()
            if (!part.renameTo(target)) throw IOException("Could not save the update")
            onProgress(1f, done, done)
        } finally {
            part.delete()
        }
    }

    /** True when the user lets this app install packages ("install unknown apps"). */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * Starts installing [apk] with the system's confirmation: the package installer asks the user
     * (and first for the install permission when it is missing). The answer reaches
     * [InstallResultReceiver], which shows the confirmation. Throws when the install cannot start.
     */
    fun installWithSystemDialog(context: Context, apk: File) {
        commitSession(context, apk, PackageInstaller.SessionParams.USER_ACTION_REQUIRED, showConfirmation = true)
    }

    /**
     * Installs [apk] without asking where the system allows it (an update of this app, Android 12
     * on); the result, or a request for the user's confirmation, reaches [InstallResultReceiver].
     * Throws when the install cannot start.
     */
    fun installSilently(context: Context, apk: File) {
        commitSession(context, apk, PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED, showConfirmation = false)
    }

    /** Opens the system page where the user allows this app to install packages. */
    fun openInstallPermissionSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Writes [apk] into a new package-installer session for this app and commits it, the result
     * going to [InstallResultReceiver]. [userAction] applies from Android 12 on. A failure abandons
     * the session and is thrown.
     */
    private fun commitSession(context: Context, apk: File, userAction: Int, showConfirmation: Boolean) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(apk.length())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(userAction)
        }
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("base.apk", 0, apk.length()).use { output ->
                        input.copyTo(output)
                        session.fsync(output)
                    }
                }
                val result = Intent(context, InstallResultReceiver::class.java)
                    .putExtra(EXTRA_SHOW_CONFIRMATION, showConfirmation)
                // The installer fills in the status extras, so the intent must stay mutable.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                session.commit(PendingIntent.getBroadcast(context, sessionId, result, flags).intentSender)
            }
        } catch (e: Exception) {
            runCatching { installer.abandonSession(sessionId) }
            throw e
        }
    }

    companion object {
        /** Where the latest release is described (see the feed shape at the top of this file). */
        const val FEED_URL = "https://downloads.example/solrira-releases/releases/latest.json"

        /** Set on installs the user started, so [InstallResultReceiver] shows the confirmation at once. */
        const val EXTRA_SHOW_CONFIRMATION = "com.solrira.app.extra.SHOW_CONFIRMATION"

        /** The version of this build (the manifest's versionName). */
        private const val RUNNING_VERSION = "4.7.1"

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * True when dotted version [a] is newer than [b], compared number by number; missing
         * numbers count as 0, a leading "v" and any suffix after a number's digits are ignored
         * ("4.8.0-beta" is 4.8.0).
         */
        fun isNewer(a: String, b: String): Boolean {
            val x = numbers(a)
            val y = numbers(b)
            for (i in 0 until maxOf(x.size, y.size)) {
                val left = x.getOrElse(i) { 0 }
                val right = y.getOrElse(i) { 0 }
                if (left != right) return left > right
            }
            return false
        }

        private fun numbers(version: String): List<Int> =
            version.trim().removePrefix("v").removePrefix("V").split('.')
                .map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    }
}
