/*
 * Hides how AppLockConfig is persisted behind a read and write pair.
 */
package com.melrotor.android.security

interface AppLockConfigStore {
    fun read(): AppLockConfig
    fun write(config: AppLockConfig)
}
