package com.solrira.app.ui

import android.net.Uri
import android.webkit.CookieManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.util.concurrent.atomic.AtomicReference

/** Spotify's login page; after signing in it continues to the web player. */
private const val SPOTIFY_LOGIN_URL = "https://accounts.spotify.com/login?continue=https%3A%2F%2Fopen.spotify.com%2F"

/**
 * The Spotify sign-in sheet: Spotify's login page in a WebView. Once the browser reaches
 * open.spotify.com with the session's sp_dc cookie, the client token the web player sent (empty
 * when none was seen) and the cookies go to [onSignedIn] (once). [email], when given, is offered
 * to the login page as the account to sign in with.
 */
@Composable
fun SpotifySignIn(email: String?, onSignedIn: (token: String, cookies: String) -> Unit, onCancel: () -> Unit) {
    // Pages on open.spotify.com keep finishing after sign-in. This flag makes sure onSignedIn
    // fires only for the first one that has the cookie.
    var done by remember { mutableStateOf(false) }
    // Atomic because onRequest writes it on a background thread while onPage reads it on the main
    // thread. It holds the last non-blank client-token seen.
    val clientToken = remember { AtomicReference("") }
    val start = SPOTIFY_LOGIN_URL + (email?.let { "&login_hint=" + Uri.encode(it) } ?: "")
    WebSignInSheet(
        title = "Sign in to Spotify",
        startUrl = start,
        onRequest = { request ->
            request.requestHeaders.entries
                .firstOrNull { it.key.equals("client-token", ignoreCase = true) }
                ?.value?.takeIf { it.isNotBlank() }
                ?.let { clientToken.set(it) }
        },
        onPage = { url ->
            if (!done && Uri.parse(url).host == "open.spotify.com") {
                val cookies = CookieManager.getInstance().getCookie("https://open.spotify.com")
                if (cookies != null && "sp_dc=" in cookies) {
                    // Set before the callback so any page finish that re-enters this code cannot
                    // report a second time.
                    done = true
                    // Writes the session cookies to storage before handing them off, so they
                    // outlast this WebView.
                    CookieManager.getInstance().flush()
                    onSignedIn(clientToken.get(), cookies)
                }
            }
        },
        onCancel = onCancel,
    )
}
