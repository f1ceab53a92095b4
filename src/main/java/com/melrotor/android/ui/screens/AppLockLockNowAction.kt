/*
 * Function object that locks the app at once through the given manager.
 */
package com.melrotor.android.ui.screens

import com.melrotor.android.security.AppLockManager

internal class AppLockLockNowAction(private val manager: AppLockManager) : () -> Unit {
    override fun invoke() {
        manager.lockNow()
    }
}
