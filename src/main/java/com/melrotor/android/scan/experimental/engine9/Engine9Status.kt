/*
 * Four serializable status values, encoded by kotlinx.serialization under their constant names.
 */
package com.melrotor.android.scan.experimental.engine9

import kotlinx.serialization.Serializable

@Serializable
enum class Engine9Status {
    PASS,
    WARN,
    WITHHELD,
    FAILED,
}
