package com.melrotor.android

import androidx.lifecycle.ViewModelProvider
import com.melrotor.stubs.AndroidKeyStoreStandIn
import com.melrotor.stubs.BackendStandIn

/** What the tests and the start command put around the app: the keystore stand-in and the backend stand-in. */
object TestHost {
    init {
        AndroidKeyStoreStandIn.install()
    }

    /** The backend stand-in on this machine; the app's API and release URLs point at it once it is started. */
    val backend: BackendStandIn by lazy {
        BackendStandIn.start().also {
            it.trustByDefault()
            System.setProperty("melrotor.api.url", it.baseUrl())
            System.setProperty("melrotor.release.url", it.baseUrl() + "/release.json")
        }
    }

    /** Registers the keystore stand-in (call before the app touches its vault). */
    fun install() = Unit

    /**
     * Robolectric makes a new Application for each test, but AndroidViewModelFactory keeps the first one in a static:
     * clear it so each test's activity gets a ViewModel of its own app. Call before the activity starts.
     */
    fun freshApp() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // the settings DataStore delegate likewise keeps the first app's store: drop it so settings start afresh
        val delegate = Class.forName("com.melrotor.android.data.settings.SettingsRepositoryKt")
            .getDeclaredField("melroTorDataStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }
}
