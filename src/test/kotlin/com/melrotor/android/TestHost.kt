package com.melrotor.android

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.melrotor.stubs.AndroidKeyStoreStandIn
import com.melrotor.stubs.BackendStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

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

    /**
     * Registers the keystore stand-in and starts the backend stand-in. Call it from @BeforeClass, before Robolectric
     * builds the first app: the JVM's TLS trust is read once, so the stand-in's certificate must be trusted first.
     */
    fun install() { backend }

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

    /**
     * Runs [block] on a background thread while the main looper keeps turning: a test's runBlocking on the main
     * thread deadlocks with app code that resumes on the main dispatcher.
     */
    fun <T> io(timeoutMillis: Long = 60_000, block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!result.isCompleted) {
            check(System.currentTimeMillis() < deadline) { "background block still running after $timeoutMillis ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { result.await() }
    }
}
