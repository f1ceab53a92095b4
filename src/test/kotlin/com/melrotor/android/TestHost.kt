package com.melrotor.android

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
}
