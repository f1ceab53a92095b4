/*
 * Four App Lock dialog modes, each mapped to one manager call when applied.
 */
package com.melrotor.android.ui.screens

internal enum class AppLockDialog { SET_UP, CHANGE_PIN, OPTIONS, DISABLE }
