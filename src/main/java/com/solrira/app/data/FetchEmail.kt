package com.solrira.app.data

/** Gets the signed-in account's email for display. Best-effort. */
internal suspend fun fetchEmail(token: String): String =
    CloudSync.fetchUserInfo(token).first
