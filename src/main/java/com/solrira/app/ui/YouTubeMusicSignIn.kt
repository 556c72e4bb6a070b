/*
 * Shows a full-screen dialog with a WebView that takes the user through a web sign-in and reports
 * the session cookies once a target host is reached. YouTubeMusicSignIn builds the start URL and
 * an onPage check. WebSignInSheet owns the WebView, passes each finished page URL to onPage and
 * each outgoing request to onRequest, and tracks loading and failure state to draw a progress bar
 * or a retry overlay. The cookie check reads the shared CookieManager, which the sheet sets to
 * accept first- and third-party cookies before the first load.
 */
package com.solrira.app.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solrira.app.data.YouTubeMusicAccount
import java.util.concurrent.atomic.AtomicReference

/**
 * The YouTube Music sign-in sheet: Google's sign-in page in a WebView. Once the browser lands on
 * music.youtube.com with the session's SAPISID cookie, the cookies go to [onSignedIn] (once).
 * [email], when given, is offered to Google as the account to sign in with.
 */
@Composable
fun YouTubeMusicSignIn(email: String?, onSignedIn: (cookies: String) -> Unit, onCancel: () -> Unit) {
    // Once true it stays true, so later loads on the same host, such as redirects or in-page
    // navigation, never report the cookies a second time.
    var done by remember { mutableStateOf(false) }
    val start = YouTubeMusicAccount.SIGN_IN_URL + (email?.let { "&Email=" + Uri.encode(it) } ?: "")
    WebSignInSheet(
        title = "Sign in to YouTube Music",
        startUrl = start,
        onPage = { url ->
            if (!done && Uri.parse(url).host == "music.youtube.com") {
                // This is the Cookie header string for that origin, like "a=1; SAPISID=x", or null
                // when nothing is stored.
                val cookies = CookieManager.getInstance().getCookie("https://music.youtube.com")
                // This is a plain substring test over the whole header string, not a match on a
                // parsed cookie name.
                if (cookies != null && "SAPISID" in cookies) {
                    done = true
                    // The cookies are written to persistent storage before they are handed on, so
                    // the session outlasts the process.
                    CookieManager.getInstance().flush()
                    onSignedIn(cookies)
                }
            }
        },
        onCancel = onCancel,
    )
}

/**
 * A full-screen sheet with a close button, [title] and a WebView that opens [startUrl] with
 * cookies on. [onPage] hears every page that finishes loading, [onRequest] (on a background
 * thread) every request the page makes. A main-page load error shows a message and Try Again.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun WebSignInSheet(
    title: String,
    startUrl: String,
    onPage: (url: String) -> Unit,
    onCancel: () -> Unit,
    onRequest: (WebResourceRequest) -> Unit = {},
) {
    // When true, the error overlay covers the WebView and the progress bar is hidden.
    var failed by remember { mutableStateOf(false) }
    // It starts true so the bar shows before the first onPageStarted arrives.
    var loading by remember { mutableStateOf(true) }
    // The WebView, kept for Try Again; not state, since nothing is drawn from it.
    val webView = remember { AtomicReference<WebView?>(null) }
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF0D0E15)) {
            Column(Modifier.fillMaxSize().statusBarsPadding()) {
                Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Both the close button and the dialog's dismiss request go to onCancel.
                    IconButton(onClick = onCancel, content = YouTubeMusicSignInPieces.cancelIcon)
                    Text(title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
                // The bar is hidden while the error overlay is up, even if a load is still
                // running.
                if (loading && !failed) LinearProgressIndicator(Modifier.fillMaxWidth())
                // weight(1f) gives the WebView all the height left under the header row and the
                // bar.
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    // factory runs once, so the WebViewClient keeps the onPage and onRequest from
                    // the first composition. The loading, failed and done flags are read through
                    // state, so they stay current.
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { context ->
                            WebView(context).apply {
                                // Sign-in pages need JavaScript and DOM storage to work.
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                // Google refuses sign-in in an embedded browser it recognises as one.
                                settings.userAgentString = settings.userAgentString?.replace("; wv", "")
                                CookieManager.getInstance().setAcceptCookie(true)
                                // Third-party cookies are allowed per WebView, so this has to be
                                // set on this instance.
                                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                                webViewClient = object : WebViewClient() {
                                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                        // Every navigation, redirects included, turns the progress
                                        // bar back on.
                                        loading = true
                                    }

                                    override fun onPageFinished(view: WebView?, url: String?) {
                                        loading = false
                                        // This can fire several times on the same host, so the
                                        // callers use their done flags to report only once.
                                        if (url != null) onPage(url)
                                    }

                                    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                                        // Failures of subresources such as images or scripts are
                                        // ignored. Only a main-frame failure shows the overlay.
                                        if (request?.isForMainFrame == true) failed = true
                                    }

                                    // This runs on a background thread, so onRequest must not
                                    // touch Compose state directly. Returning null lets the
                                    // WebView fetch the resource itself.
                                    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                                        if (request != null) onRequest(request)
                                        return null
                                    }
                                }
                                loadUrl(startUrl)
                                // The instance is stored for Try Again. webView.get() is null only
                                // before factory has run.
                                webView.set(this)
                            }
                        },
                        onRelease = { it.destroy() },
                    )
                    // The overlay is drawn on top of the WebView in the same Box and hides its
                    // content.
                    if (failed) {
                        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF0D0E15)) {
                            Column(
                                Modifier.fillMaxSize().padding(32.dp),
                                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text("Couldn't load the sign-in page. Check your connection.", color = Color.White)
                                // Clearing failed hides the overlay. The reload goes to startUrl,
                                // not the page that failed, so the flow restarts from the
                                // beginning.
                                Button(
                                    onClick = {
                                        failed = false
                                        webView.get()?.loadUrl(startUrl)
                                    },
                                    content = YouTubeMusicSignInPieces.tryAgainLabel,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
