// Stand-in for the device's Google Play services (not the app): a Robolectric shadow of
// `Identity` whose `AuthorizationClient` grants every request at once, with the access token the
// device holds for the asked account (or its first account), as Play services does once the
// listener has consented. The device's accounts are the Google accounts of the stand-in server's
// accounts.json; an account the device doesn't have fails with SIGN_IN_REQUIRED. As Play services
// does, it refuses an app whose package and signing certificate's SHA-1 the Google Cloud project
// doesn't know (accounts.json's "oauthClients"; the unsigned build Robolectric installs is known)
// with DEVELOPER_ERROR.
package com.solrira.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.RevokeAccessRequest
import com.google.android.gms.auth.api.identity.zba
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Identity::class)
class StandInIdentity {
    companion object {
        private val file by lazy {
            // accounts.json is read from the catalogue's folder, so standin.catalogue relocates
            // both files.
            val file = File(File(System.getProperty("standin.catalogue") ?: "stubs/server/catalogue.json").parentFile, "accounts.json")
            Json.parseToJsonElement(file.readText()).jsonObject
        }

        /** The device's Google accounts: e-mail to access token. */
        private val accounts: Map<String, String> by lazy {
            // getValue throws when a key is missing. With duplicate emails, the last token wins.
            file.getValue("google").jsonArray.associate {
                it.jsonObject.getValue("email").jsonPrimitive.content to it.jsonObject.getValue("token").jsonPrimitive.content
            }
        }

        /** The app identities (package, SHA-1) the Google Cloud project's OAuth clients know. */
        private val registered: Set<Pair<String, String?>> by lazy {
            file.getValue("oauthClients").jsonArray.map {
                // A JSON null sha1 becomes null and matches an unsigned caller. A missing sha1 key
                // throws.
                it.jsonObject.getValue("package").jsonPrimitive.content to it.jsonObject.getValue("sha1").jsonPrimitive.contentOrNull
            }.toSet()
        }

        /** Play services' authorization client on this device. */
        @JvmStatic
        @Implementation
        fun getAuthorizationClient(context: Context): AuthorizationClient = Client(context)
    }

    /** Grants a request of a known app for a device account with that account's token. */
    private class Client(private val context: Context) : AuthorizationClient {
        /** The calling app's package and the SHA-1 of its signing certificate (null when unsigned), as Play services reads them. */
        private fun caller(): Pair<String, String?> {
            // Any failure reading the package info counts as unsigned.
            val signer = runCatching {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners?.firstOrNull()
            }.getOrNull()
            // Upper-case hex bytes joined by colons, e.g. bytes 0x0A and 0xFF give "0A:FF".
            // Entries in oauthClients must use that form.
            return context.packageName to signer?.let { s ->
                MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString(":") { "%02X".format(it) }
            }
        }

        override fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
            // The app identity is checked before the account, so an unknown app gets
            // DEVELOPER_ERROR even for a known account.
            if (caller() !in registered) return Tasks.forException(ApiException(Status(CommonStatusCodes.DEVELOPER_ERROR)))
            // With no account in the request, the first entry of accounts.json is used. first()
            // throws when that list is empty.
            val email = request.account?.name ?: accounts.keys.first()
            val token = accounts[email] ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
            // Sets only the access token and the granted scopes, which echo the requested ones.
            // With no pending intent, there is never a consent step to launch.
            return Tasks.forResult(AuthorizationResult(null, token, null, request.requestedScopes.map { it.scopeUri }, null, null))
        }

        /** No consent screen is ever shown, so there is no result of one to read. */
        override fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult =
            throw ApiException(Status(CommonStatusCodes.CANCELED))

        /**
         * Nothing is stored per grant, so revoking always succeeds.
         */
        override fun revokeAccess(request: RevokeAccessRequest): Task<Void> = Tasks.forResult(null)

        /**
         * Tokens come fresh from accounts.json on each request, so clearing always succeeds.
         */
        override fun clearToken(request: ClearTokenRequest): Task<Void> = Tasks.forResult(null)

        override fun getApiKey(): ApiKey<zba> = throw UnsupportedOperationException("no Play services API key on the host")
    }
}
