package com.solrira.app.data

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/**
 * Fetches the account email + display name + avatar URL from the OAuth
 * userinfo endpoint. Best-effort: returns a generic fallback on failure.
 */
private suspend fun fetchUserInfo(accessToken: String): Triple<String, String, String> = runCatching {
    // Any failure here, including a request or parse error, falls through to the generic fallback
    // triple.
    val json = CloudSync.call(
        Request.Builder().url("https://www.googleapis.com/oauth2/v3/userinfo"),
        accessToken,
    )
    val obj = CloudSync.json.parseToJsonElement(json).jsonObject
    // A missing email shows "Google account"; missing name or picture become empty strings.
    val email = obj["email"]?.jsonPrimitive?.content ?: "Google account"
    val name = obj["name"]?.jsonPrimitive?.content ?: ""
    val picture = obj["picture"]?.jsonPrimitive?.content ?: ""
    Triple(email, name, picture)
}.getOrElse { Triple("Google account", "", "") }
