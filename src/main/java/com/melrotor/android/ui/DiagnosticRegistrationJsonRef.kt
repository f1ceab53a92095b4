package com.melrotor.android.ui

/**
 * Callable wrapper returning the string from MelroTorViewModel.diagnosticRegistrationJson.
 */
private class DiagnosticRegistrationJsonRef(private val receiver: MelroTorViewModel) {
    operator fun invoke(): String = receiver.diagnosticRegistrationJson()
}
