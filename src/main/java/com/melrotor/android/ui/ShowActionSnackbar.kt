/*
 * Shows the current action's message as a snackbar, clears the action once the snackbar ends, and
 * opens feedback if the user taps its action.
 */
package com.melrotor.android.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import unnamed.ScreenNavigator

private suspend fun showActionSnackbar(
    snackbar: SnackbarHostState,
    current: String,
    viewModel: MelroTorViewModel,
    actionState: State<ActionState>,
    navController: ScreenNavigator,
    feedbackSource: MutableState<String>,
) {
    // With no message, nothing is shown and the action is not cleared.
    val message = currentAction(actionState).message ?: return
    // An error code adds the SEND FEEDBACK action and a long duration; without one, the snackbar
    // is short and has no action.
    val canSendFeedback = currentAction(actionState).errorCode != null
    val result =
        snackbar.showSnackbar(
            message = message,
            actionLabel = if (canSendFeedback) "SEND FEEDBACK" else null,
            duration = if (canSendFeedback) SnackbarDuration.Long else SnackbarDuration.Short,
        )
    val source = current.screenLabel()
    // showSnackbar suspends until dismissal or a tap, so the action is cleared only after that.
    viewModel.clearAction()
    if (result == SnackbarResult.ActionPerformed) {
        openFeedback(current, navController, feedbackSource, source)
    }
}
