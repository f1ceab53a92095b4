package com.melrotor.android.security

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * Keeps the config as one JSON value in private shared preferences; commit() writes it to disk
 * before returning, so a PIN or attempt counter survives a restart.
 */
class PreferencesAppLockConfigStore(context: Context) : AppLockConfigStore {
    private val preferences = context.getSharedPreferences("melrotor_app_lock", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    override fun read(): AppLockConfig =
        preferences.getString("config", null)?.let { json.decodeFromString(AppLockConfig.serializer(), it) } ?: AppLockConfig()

    override fun write(config: AppLockConfig) {
        val stored = preferences.edit().putString("config", json.encodeToString(AppLockConfig.serializer(), config)).commit()
        check(stored) { "app_lock_store_failed" }
    }
}
