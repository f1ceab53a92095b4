/*
 * Lists the reasons an app-lock operation can fail.
 */
package com.melrotor.android.security

enum class AppLockFailure {
    INVALID_PIN_FORMAT,
    CONFIRMATION_MISMATCH,
    WRONG_PIN,
    RETRY_LATER,
    NOT_ENABLED,
    AUTHENTICATION_REQUIRED
}
