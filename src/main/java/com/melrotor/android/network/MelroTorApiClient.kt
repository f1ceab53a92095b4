/*
 * Wraps one OkHttp client for calls to an HTTPS backend and returns every outcome as an ApiResult.
 * Each public suspend method switches to Dispatchers.IO, trims trailing slashes from the base URL,
 * and either builds the request inline or passes its arguments to a helper. Requests carry the
 * enrollment access token through bearer and run through execute, which turns the response, or a
 * thrown exception, into a success or a failure code. invalidateRejected is chained after
 * authenticated calls so that a 401 failure clears the enrollment held by encryption.
 */
package com.melrotor.android.network

import com.melrotor.android.domain.DeviceRegistration
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.TimelineEvent
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.domain.VaultPhoto
import com.melrotor.android.feedback.FeedbackSubmission
import com.melrotor.android.feedback.FeedbackSubmissionResponse
import com.melrotor.android.security.ClientEncryption
import com.melrotor.android.security.EncryptedScanAssetPayload
import com.melrotor.android.security.EncryptedScanAssetUpload
import com.melrotor.android.security.EnrollmentCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.SocketTimeoutException
import java.time.Duration

/**
 * json and encryption are internal, so code elsewhere in the module can use the same decoder and
 * enrollment store as this client.
 */
class MelroTorApiClient(
    internal val json: Json,
    internal val encryption: ClientEncryption
) {
    /**
     * connectTimeout and the 90 s read and write timeouts apply to single socket operations, while
     * callTimeout caps the whole call at 120 s, including reading the body.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(Duration.ofSeconds(8))
        .readTimeout(Duration.ofSeconds(90))
        .writeTimeout(Duration.ofSeconds(90))
        .callTimeout(Duration.ofSeconds(120))
        .build()

    // Runs the call and maps transport or parsing errors to failure codes.
    internal fun <T> execute(request: Request, parse: (String) -> T): ApiResult<T> {
        // The catch order matters: SocketTimeoutException is a subclass of IOException, so it must
        // be caught first or timeouts would be reported as network_unavailable. Anything else
        // thrown, including a decoding error raised inside parse, becomes a non-retryable
        // response_invalid.
        return try {
            // use closes the response even when parse or classifyHttpFailure throws.
            client.newCall(request).execute().use { response ->
                val body = response.body.string()
                if (response.isSuccessful) {
                    ApiResult.Success(parse(body))
                } else {
                    // parse is never called for a non-2xx status; the status code and raw body are
                    // passed to classifyHttpFailure instead.
                    classifyHttpFailure(json, response.code, body)
                }
            }
        } catch (_: SocketTimeoutException) {
            ApiResult.Failure("network_timeout", retryable = true)
        } catch (_: IOException) {
            ApiResult.Failure("network_unavailable", retryable = true)
        } catch (_: Exception) {
            ApiResult.Failure("response_invalid", retryable = false)
        }
    }

    // A rejected token drops the stored enrollment.
    internal fun <T> ApiResult<T>.invalidateRejected(): ApiResult<T> {
        // Only the exact code http_401 clears the enrollment. Successes and every other failure
        // pass through unchanged, and the same instance is returned so the call can be chained.
        if (this is ApiResult.Failure && code == "http_401") encryption.clearEnrollment()
        return this
    }

    /**
     * This is the only request entry point here that takes no credentials or identity token.
     */
    suspend fun health(baseUrl: String): ApiResult<HealthResponse> =
        withContext(Dispatchers.IO) {
            // trimEnd removes every trailing slash, for example "base///" becomes "base", so paths
            // appended later do not start with a doubled slash.
            val url = baseUrl.trimEnd('/')
            healthWork(url)
        }

    /**
     * Takes an identity token instead of EnrollmentCredentials, so this call can run before any
     * enrollment exists.
     */
    suspend fun enrollAuthenticatedAccount(
        baseUrl: String,
        device: DeviceRegistration,
        identityToken: String
    ): ApiResult<EnrollmentCredentials> =
        withContext(Dispatchers.IO) {
            val url = baseUrl.trimEnd('/')
            enrollAuthenticatedAccountWork(identityToken, device, url)
        }

    suspend fun ensureEnrollment(baseUrl: String, device: DeviceRegistration): ApiResult<EnrollmentCredentials> =
        withContext(Dispatchers.IO) {
            val url = baseUrl.trimEnd('/')
            ensureEnrollmentWork(url, device)
        }

    suspend fun refreshEnrollment(
        baseUrl: String,
        credentials: EnrollmentCredentials
    ): ApiResult<EnrollmentCredentials> =
        withContext(Dispatchers.IO) {
            val url = baseUrl.trimEnd('/')
            refreshEnrollmentWork(url, credentials)
        }

    suspend fun registerDevice(
        baseUrl: String,
        profileName: String?,
        device: DeviceRegistration,
        credentials: EnrollmentCredentials
    ): ApiResult<Unit> = withContext(Dispatchers.IO) {
        val url = baseUrl.trimEnd('/')
        // A null profileName is sent to the helper as an empty string.
        registerDeviceWork(device, credentials, profileName.orEmpty(), url)
    }

    suspend fun acknowledgeRemoteCommand(baseUrl: String, credentials: EnrollmentCredentials, commandId: String, state: String, result: Map<String, String>? = null, failureCode: String? = null, failureMessage: String? = null): ApiResult<RemoteMaintenanceCommand> =
        withContext(Dispatchers.IO) {
            val body = RemoteMaintenanceAckRequest(state, result, failureCode, failureMessage)
            val baseUrlText = baseUrl.trimEnd('/')
            // require runs outside execute, so a non-HTTPS base URL throws
            // IllegalArgumentException out of this call instead of returning ApiResult.Failure.
            require(baseUrlText.startsWith("https://"))
            // The path is built by plain concatenation as
            // /v1/devices/{deviceId}/commands/{commandId}/ack.
            val url =
                baseUrlText + "/v1/devices/" + credentials.deviceId + "/commands/" + commandId + "/ack"
            val request = Request.Builder()
            request.url(url)
            // bearer returns the same builder it was given, so request and bearerReq refer to one
            // builder.
            val bearerReq = bearer(request, credentials)
            val postReq = bearerReq.post(json.encodeToString(RemoteMaintenanceAckRequest.serializer(), body).toRequestBody(JSON))
            val payload = postReq.build()
            // The response wrapper is decoded and only its command field is returned.
            execute(payload) {
                val response = json.decodeFromString(RemoteMaintenanceCommandResponse.serializer(), it)
                response.command
            }.invalidateRejected()
        }

    suspend fun authorizedScanAssetManifests(baseUrl: String, profileId: String, credentials: EnrollmentCredentials): ApiResult<List<EncryptedScanAssetPayload>> =
        withContext(Dispatchers.IO) {
            // validateBase both trims and enforces HTTPS, and throws before any request is sent.
            val request = Request.Builder()
                .url(validateBase(baseUrl) + "/v1/profiles/" + profileId + "/scan-assets/manifests")
            val bearerReq = bearer(request, credentials)
            // The returned builder is not needed because get mutates bearerReq in place.
            bearerReq.get()
            execute(bearerReq.build()) {
                json.decodeFromString(EncryptedScanAssetManifestListResponse.serializer(), it).assets
            }.invalidateRejected()
        }

    suspend fun downloadScanAsset(baseUrl: String, profileId: String, scanId: String, assetId: String, credentials: EnrollmentCredentials): ApiResult<ByteArray> =
        withContext(Dispatchers.IO) {
            downloadScanAssetWork(baseUrl, profileId, scanId, assetId, credentials)
        }

    suspend fun pendingRemoteCommands(baseUrl: String, credentials: EnrollmentCredentials): ApiResult<List<RemoteMaintenanceCommand>> =
        withContext(Dispatchers.IO) {
            pendingRemoteCommandsWork(baseUrl, credentials)
        }

    suspend fun submitFeedback(
        baseUrl: String,
        submission: FeedbackSubmission,
        credentials: EnrollmentCredentials
    ): ApiResult<FeedbackSubmissionResponse> = withContext(Dispatchers.IO) {
        submitFeedbackRequest(baseUrl, credentials, submission)
    }

    suspend fun reportDiagnosticIncident(
        baseUrl: String,
        incident: DiagnosticIncidentSubmission,
        credentials: EnrollmentCredentials
    ): ApiResult<Unit> = withContext(Dispatchers.IO) {
        reportDiagnosticIncidentWork(
            baseUrl,
            credentials,
            incident
        )
    }

    suspend fun uploadScanAsset(baseUrl: String, profileId: String, upload: EncryptedScanAssetUpload, credentials: EnrollmentCredentials): ApiResult<Unit> =
        withContext(Dispatchers.IO) {
            uploadScanAssetWork(baseUrl, profileId, upload, credentials)
        }

    suspend fun existingScanAssetIds(baseUrl: String, profileId: String, photos: List<VaultPhoto>, credentials: EnrollmentCredentials): ApiResult<Set<String>> =
        withContext(Dispatchers.IO) {
            // The client passes itself to the helper, which gives the helper access to the
            // internal members.
            existingScanAssetIdsWork(photos, this@MelroTorApiClient, baseUrl, profileId, credentials)
        }

    suspend fun syncProfile(
        baseUrl: String,
        profile: Profile,
        measurements: List<Measurement>,
        scans: List<ScanRecord>,
        photos: List<VaultPhoto>,
        timeline: List<TimelineEvent>,
        credentials: EnrollmentCredentials,
        units: UnitSystem,
        minimumRevision: Long? = null
    ): ApiResult<Long> =
        withContext(Dispatchers.IO) {
            val url = baseUrl.trimEnd('/')
            syncProfileRequest(
                profile,
                units,
                credentials,
                scans,
                measurements,
                photos,
                timeline,
                minimumRevision,
                url
            )
        }

    suspend fun refreshAuthorizedProfileRevision(baseUrl: String, profileId: String, credentials: EnrollmentCredentials): ApiResult<Long> =
        withContext(Dispatchers.IO) {
            val url = baseUrl.trimEnd('/')
            refreshAuthorizedProfileRevisionWork(url, profileId, credentials)
        }

    suspend fun downloadAuthorizedProfile(baseUrl: String, profileId: String, credentials: EnrollmentCredentials): ApiResult<String> =
        withContext(Dispatchers.IO) {
            val url = baseUrl.trimEnd('/')
            downloadAuthorizedProfileWork(url, profileId, credentials)
        }

    /**
     * Authenticates with the enrollment held by encryption, not with credentials passed in by the
     * caller.
     */
    suspend fun deleteAccount(baseUrl: String, profile: Profile): ApiResult<Unit> =
        withContext(Dispatchers.IO) {
            val enrollment = encryption.enrollment()
                ?: return@withContext ApiResult.Failure("account_authentication_required", retryable = false)
            val urlText = baseUrl.trimEnd('/')
            require(urlText.startsWith("https://"))
            val url = urlText + "/v1/accounts/" + enrollment.accountId
            val req = Request.Builder()
                .url(url)
            bearer(req, enrollment).delete()
                .build()
                .let { execute(it) { } }
                .invalidateRejected()
        }

    /**
     * header replaces any authorization header already set on the builder, so calling bearer twice
     * leaves only the last token.
     */
    internal fun bearer(builder: Request.Builder, credentials: EnrollmentCredentials): Request.Builder =
        builder.header("authorization", "Bearer ${credentials.accessToken}")

    // Strips trailing slashes and only accepts HTTPS base URLs.
    internal fun validateBase(url: String): String {
        val trimmed = url.trimEnd('/')
        require(trimmed.startsWith("https://"))
        return trimmed
    }

    companion object {
        /**
         * Media type attached to each JSON request body built with toRequestBody.
         */
        internal val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
