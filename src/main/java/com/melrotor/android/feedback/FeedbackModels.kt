/*
 * The attachment size cap is 5 × 1024 × 1024 = 5,242,880 bytes.
 */
package com.melrotor.android.feedback

const val FEEDBACK_ATTACHMENT_MAX_BYTES = 5L * 1024L * 1024L
