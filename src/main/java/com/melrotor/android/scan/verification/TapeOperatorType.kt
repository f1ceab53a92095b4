/*
 * Records who held the tape: the user, someone else, or unknown.
 */
package com.melrotor.android.scan.verification

enum class TapeOperatorType {
    SELF,
    SECOND_PERSON,
    UNKNOWN,
}
