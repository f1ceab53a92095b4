package com.melrotor.android

import android.app.Application
import androidx.work.Configuration

/**
 * Builds the app's container before any activity or worker runs, installs the crash reporter and
 * schedules the work that runs on every launch.
 */
class MelroTorApplication : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    private var cinematicLaunchPending = true

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        container.crashReporter.install()
        container.syncScheduler.schedulePeriodic()
        container.scheduleBackup()
        MelroTorUpdateChecker.install(this)
    }

    /** Lets WorkManager start on first use where its startup provider has not run (Robolectric). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /** True once per process launch: the launch animation shows on the first call only. */
    fun consumeCinematicLaunch(): Boolean {
        val pending = cinematicLaunchPending
        cinematicLaunchPending = false
        return pending
    }
}
