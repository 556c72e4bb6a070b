// Stand-in for the device's Google Play services (not the app): a Robolectric shadow of
// `Identity` whose `AuthorizationClient` grants every request at once, with the access token the
// device holds for the asked account (or its first account), as Play services does once the
// listener has consented. The device's accounts are the Google accounts of the stand-in server's
// accounts.json; an account the device doesn't have fails with SIGN_IN_REQUIRED.
package com.solrira.app

import android.content.Context
import android.content.Intent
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Identity::class)
class StandInIdentity {
    companion object {
        /** The device's Google accounts: e-mail to access token. */
        private val accounts: Map<String, String> by lazy {
            val file = File(File(System.getProperty("standin.catalogue") ?: "stubs/server/catalogue.json").parentFile, "accounts.json")
            Json.parseToJsonElement(file.readText()).jsonObject.getValue("google").jsonArray.associate {
                it.jsonObject.getValue("email").jsonPrimitive.content to it.jsonObject.getValue("token").jsonPrimitive.content
            }
        }

        /** Play services' authorization client on this device. */
        @JvmStatic
        @Implementation
        fun getAuthorizationClient(context: Context): AuthorizationClient = Client
    }

    /** Grants a request for a device account with that account's token. */
    private object Client : AuthorizationClient {
        override fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
            val email = request.account?.name ?: accounts.keys.first()
            val token = accounts[email] ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
            return Tasks.forResult(AuthorizationResult(null, token, null, request.requestedScopes.map { it.scopeUri }, null, null))
        }

        /** No consent screen is ever shown, so there is no result of one to read. */
        override fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult =
            throw ApiException(Status(CommonStatusCodes.CANCELED))

        override fun revokeAccess(request: RevokeAccessRequest): Task<Void> = Tasks.forResult(null)

        override fun clearToken(request: ClearTokenRequest): Task<Void> = Tasks.forResult(null)

        override fun getApiKey(): ApiKey<zba> = throw UnsupportedOperationException("no Play services API key on the host")
    }
}
