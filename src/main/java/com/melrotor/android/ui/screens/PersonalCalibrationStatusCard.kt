package com.melrotor.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver means these labels can only be called inside Row content, such as a
 * Button's content.
 */
@Composable
private fun RowScope.deleteTapeComparisonLabel() {
    Text("Delete tape comparison")
}

@Composable
private fun RowScope.cancelLabel() {
    Text("Cancel")
}

/**
 * This hint has no RowScope receiver, so it can be placed in any layout.
 */
@Composable
private fun measurementHintText() {
    Text("Enter a measurement between 25 and 300 cm.")
}

@Composable
private fun RowScope.saveComparisonLabel() {
    Text("Save comparison")
}
