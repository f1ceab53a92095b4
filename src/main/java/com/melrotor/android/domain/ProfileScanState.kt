package com.melrotor.android.domain

/** Overall scan state of a profile. */
enum class ProfileScanState { NOT_SCANNED, SCANNING, PROCESSING, SCANNED, INCOMPLETE }
