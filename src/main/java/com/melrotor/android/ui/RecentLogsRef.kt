package com.melrotor.android.ui

/**
 * Callable wrapper returning the log lines from MelroTorViewModel.recentLogs.
 */
private class RecentLogsRef(private val receiver: MelroTorViewModel) {
    operator fun invoke(): List<String> = receiver.recentLogs()
}
