package com.melrotor.android.scan.verification

/** Outcome of comparing two verified measurements. */
enum class VerifiedChangeState {
    /**
     * Adding an entry makes every exhaustive `when` over this type fail to compile until it
     * handles the new entry.
     */
    VERIFIED_CHANGE,
    POSSIBLE_CHANGE,
    NO_MEANINGFUL_CHANGE,
    INSUFFICIENT_CONFIDENCE,
}
