/*
 * Holds fixed Compose content for the screens package as lambdas stored once in a single object.
 * Callers can then pass the same instance into slots such as a text field label, a button body, a
 * card body or a lazy list item on every recomposition. The receiver type of each lambda sets
 * where it may be called: RowScope for button contents, ColumnScope for card bodies, LazyItemScope
 * for list items and no receiver for labels and icons. None of them keeps state. Apart from theme
 * values, what they draw is fixed, except for the calibration steps and the build version.
 */
package com.melrotor.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Compare
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melrotor.android.BuildConfig
import com.melrotor.android.ui.PersonalCalibrationGuidance

internal object ScreensComposableSingletons {
    /**
     * Label lambdas with no receiver, like this one and the height labels below, fit any slot
     * typed as a plain composable () -> Unit.
     */
    internal val displayNameLabel: @Composable (() -> Unit) =
        { Text(text = "Display name") }

    /**
     * The feet, inches and centimetre labels are separate values; which of them appears on screen
     * is decided by the caller, not here.
     */
    internal val heightFeetLabel: @Composable (() -> Unit) =
        { Text(text = "Height (ft)") }

    internal val heightInchesLabel: @Composable (() -> Unit) =
        { Text(text = "Height (in)") }

    internal val heightCentimetersLabel: @Composable (() -> Unit) =
        { Text(text = "Height (cm)") }

    internal val authorizedDeviceIdLabel: @Composable (() -> Unit) =
        { Text(text = "Authorized device ID") }

    /**
     * Button bodies with an icon share one shape: the icon, an 8 dp gap, then the text, placed in
     * a row by the button that supplies the RowScope. Each icon has a null contentDescription, so
     * accessibility services skip it and the button is announced by its text alone.
     */
    internal val recoverProfileButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = Icons.Outlined.Key,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Recover existing profile")
        }

    internal val sendFeedbackButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = Icons.Outlined.BugReport,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "SEND FEEDBACK")
        }

    /**
     * A headline in semibold, then a muted subtitle in onSurfaceVariant; the progress studio and
     * privacy headers further down use the same pair of styles.
     */
    internal val characterSheetHeader: @Composable (LazyItemScope.() -> Unit) =
        {
            Text(
                text = "Your character sheet",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Progress is information, not a grade.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    /**
     * Text-only form for slots that take no receiver; editIcon below supplies the matching icon on
     * its own, while editProfileButtonContent puts both inside one button row.
     */
    internal val editProfileLabel: @Composable (() -> Unit) =
        { Text(text = "Edit Profile") }

    internal val editIcon: @Composable (() -> Unit) =
        {
            Icon(
                imageVector = Icons.Outlined.Edit,
                contentDescription = null,
            )
        }

    /**
     * These call-to-action buttons carry upper-case text with no icon, unlike the icon-and-text
     * buttons around them.
     */
    internal val startCalibrationButtonContent: @Composable (RowScope.() -> Unit) =
        { Text(text = "START CALIBRATION") }

    internal val firstScanButtonContent: @Composable (RowScope.() -> Unit) =
        { Text(text = "TAKE YOUR FIRST SCAN") }

    internal val editProfileButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = Icons.Outlined.Edit,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Edit Profile")
        }

    /**
     * Numbers the steps from 1, so the first entry reads "1. <step>". If howMelroTorWorks is
     * empty, nothing is drawn here, but the enclosing card still appears with only its title.
     */
    internal val howMelroTorWorksSteps: @Composable (ColumnScope.() -> Unit) =
        {
            PersonalCalibrationGuidance.howMelroTorWorks.forEachIndexed { index, step ->
                Text(text = "${index + 1}. $step")
            }
        }

    /**
     * Wraps the numbered steps in a SectionCard with a fixed title and help icon; the steps are
     * drawn inside the card's trailing body lambda.
     */
    internal val howMelroTorWorksCard: @Composable (LazyItemScope.() -> Unit) =
        {
            SectionCard(
                title = "HOW MELROTOR WORKS",
                icon = Icons.Outlined.HelpOutline,
            ) {
                // Inside the body lambda `this` is a ColumnScope, and howMelroTorWorksSteps is an
                // extension lambda on ColumnScope, so the receiver is passed explicitly as its
                // first argument.
                howMelroTorWorksSteps(this)
            }
        }

    internal val openComparisonButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = Icons.Outlined.Compare,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Open visual comparison")
        }

    /**
     * Muted placeholder text for a column body; its message names a four-view scan as the step
     * that must be done before the front scan and outline appear.
     */
    internal val noFrontScanText: @Composable (ColumnScope.() -> Unit) =
        {
            Text(
                text = "Complete a four-view scan to place your real front scan and green outline here.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    /**
     * Muted text that stands in for progress figures; when it is shown instead of the numbers is
     * decided by the caller.
     */
    internal val progressNumbersHiddenText: @Composable (ColumnScope.() -> Unit) =
        {
            Text(
                text = "Progress numbers are hidden.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    /**
     * The Record and Cancel button bodies are text only. This Cancel and deleteCancelButtonContent
     * are separate values with the same text, so changing one leaves the other unchanged.
     */
    internal val recordCorrectionButtonContent: @Composable (RowScope.() -> Unit) =
        { Text(text = "Record correction") }

    internal val correctionCancelButtonContent: @Composable (RowScope.() -> Unit) =
        { Text(text = "Cancel") }

    internal val reasonLabel: @Composable (() -> Unit) =
        { Text(text = "Reason") }

    internal val progressStudioHeader: @Composable (LazyItemScope.() -> Unit) =
        {
            Text(
                text = "Progress studio",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Compare dates and body areas without altering original scans or photos.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    /**
     * Each comparison mode and range label is its own value, so a selectable control can give each
     * option a distinct instance without building text at call time.
     */
    internal val scanComparisonLabel: @Composable (() -> Unit) =
        { Text(text = "Scan comparison") }

    internal val overlayComparisonLabel: @Composable (() -> Unit) =
        { Text(text = "Overlay comparison") }

    internal val previousToLatestLabel: @Composable (() -> Unit) =
        { Text(text = "Previous → latest") }

    internal val firstToLatestLabel: @Composable (() -> Unit) =
        { Text(text = "First → latest") }

    internal val allLabel: @Composable (() -> Unit) =
        { Text(text = "All") }

    internal val openScanHistoryButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = Icons.Outlined.History,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Open Scan History")
        }

    /**
     * Title-sized text in a list item; historyIcon below is a separate no-receiver value, so it
     * can fill an icon slot on its own.
     */
    internal val historyTitle: @Composable (LazyItemScope.() -> Unit) =
        { Text(text = "History", style = MaterialTheme.typography.titleLarge) }

    internal val historyIcon: @Composable (() -> Unit) =
        {
            Icon(
                imageVector = Icons.Outlined.History,
                contentDescription = null,
            )
        }

    internal val privacyHeader: @Composable (LazyItemScope.() -> Unit) =
        {
            Text(
                text = "Privacy & device",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Your photos, scans, and health-adjacent records deserve deliberate controls.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    /**
     * The backup and delete buttons follow the same icon, 8 dp gap and text shape as the other
     * icon buttons.
     */
    internal val backUpNowButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = Icons.Outlined.Backup,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Back up now")
        }

    internal val deleteAccountButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                imageVector = Icons.Outlined.DeleteForever,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Delete account and all data")
        }

    /**
     * Shows only the part before the first '-': "0.3.24-private-test" becomes "0.3.24", so the
     * label reads "MelroTor 0.3.24 (47)". A string with no '-' is shown whole.
     */
    internal val versionLabel: @Composable (LazyItemScope.() -> Unit) =
        {
            Text(
                text = "MelroTor ${BuildConfig.VERSION_NAME.substringBefore('-')} (${BuildConfig.VERSION_CODE})",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    /**
     * The error color marks this as the destructive confirm action; its Cancel partner below keeps
     * the default text color.
     */
    internal val authenticateAndDeleteButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "Authenticate and delete",
                color = MaterialTheme.colorScheme.error,
            )
        }

    internal val deleteCancelButtonContent: @Composable (RowScope.() -> Unit) =
        { Text(text = "Cancel") }

    /**
     * The title and the label below take no receiver, so they fit plain composable slots such as a
     * dialog title or a field label.
     */
    internal val deleteProfileTitle: @Composable (() -> Unit) =
        { Text(text = "Permanently delete this profile?") }

    /**
     * Plain upper-case text with no receiver; as with the other labels here, any logic tied to it
     * lives with the caller.
     */
    internal val deleteLabel: @Composable (() -> Unit) =
        { Text(text = "DELETE") }
}
