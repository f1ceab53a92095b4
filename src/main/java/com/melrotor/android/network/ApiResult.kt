package com.melrotor.android.network

/**
 * Outcome of one backend call: the decoded value, or a failure code with whether a retry may help
 * and the server's own error code when its body carried one.
 */
sealed interface ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>

    data class Failure(
        val code: String,
        val retryable: Boolean,
        val serverCode: String? = null,
    ) : ApiResult<Nothing>
}
