/*
 * Lists metric and imperial with the strings used to store them. resolve reads a stored string and
 * falls back to the locale's default.
 */
package com.melrotor.android.domain

import java.util.Locale

enum class UnitSystem(val storedValue: String) {
    METRIC("metric"),
    IMPERIAL("imperial");

    companion object {
        fun defaultFor(locale: Locale): UnitSystem =
            if (locale.country == "US") IMPERIAL else METRIC

        /**
         * A null or unrecognized string gives null.
         */
        fun fromStored(value: String?): UnitSystem? =
            entries.firstOrNull { it.storedValue == value }

        fun resolve(storedValue: String?, locale: Locale): UnitSystem =
            fromStored(storedValue) ?: defaultFor(locale)
    }
}
