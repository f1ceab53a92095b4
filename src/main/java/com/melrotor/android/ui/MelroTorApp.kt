/*
 * Builds the app's root Compose UI as a chain of gates. While the app lock hides protected
 * content, only the lock screen shows. After that, a one-time launch animation may play, and
 * onboarding appears while no profile exists. Otherwise a Scaffold appears with a top bar,
 * adaptive tab navigation and a NavHost holding the tabs and sub-screens. Data flows down from
 * MelroTorViewModel flows, collected with lifecycle awareness, and user actions flow back as
 * view-model method references handed to each screen. Scan entry runs through requestScan, and
 * view-model action messages surface as snackbars that are cleared once shown.
 */
package com.melrotor.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Compare
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.melrotor.android.MelroTorApplication
import com.melrotor.android.data.settings.unitSystem
import com.melrotor.android.ui.screens.AppLockScreen
import com.melrotor.android.ui.screens.BodyProfileScreen
import com.melrotor.android.ui.screens.CameraScanScreen
import com.melrotor.android.ui.screens.CinematicLaunchScreen
import com.melrotor.android.ui.screens.EditProfileScreen
import com.melrotor.android.ui.screens.FeedbackScreen
import com.melrotor.android.ui.screens.OnboardingScreen
import com.melrotor.android.ui.screens.PersonalCalibrationScreen
import com.melrotor.android.ui.screens.PrivacyScreen
import com.melrotor.android.ui.screens.ProfileScreen
import com.melrotor.android.ui.screens.ProgressScreen
import com.melrotor.android.ui.screens.ScanHistoryScreen
import com.melrotor.android.ui.theme.MelroTorTheme

/**
 * The order here sets the order of items in both the bottom bar and the side rail. The first
 * entry's route is the fallback current route before the back stack has an entry, and screenLabel
 * takes tab titles from here. Each route must match a composable in the NavHost, because
 * navigating to an unregistered route fails at runtime.
 */
private val destinations = listOf(
    Destination("profile", "Profile", Icons.Outlined.Person),
    Destination("body", "Body", Icons.Outlined.HealthAndSafety),
    Destination("scan", "Scan", Icons.Outlined.CameraAlt),
    Destination("progress", "Progress", Icons.Outlined.Compare),
    Destination("privacy", "Privacy", Icons.Outlined.Shield)
)

/**
 * The gates return early in a fixed order: lock, launch animation, no profiles, then the main
 * layout. Because the lock check returns before viewModel() is called, no profile, scan or photo
 * flow is collected while the app is locked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MelroTorApp() {
    val context: Context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a MelroTorApplication,
    // so this composable only works inside that application.
    val appContext = context.applicationContext as MelroTorApplication

    // Check the app lock first: while locked, never expose profile, body, scan, progress, or privacy content
    val appLockState by appContext.container.appLock.state.collectAsStateWithLifecycle()
    // AppLockPolicy alone decides this from the collected lock state. Because the state is
    // collected as a flow, a lock or unlock recomposes straight into or out of the lock screen.
    val shouldExposeProtected = com.melrotor.android.security.AppLockPolicy.exposesProtectedContent(appLockState)

    if (!shouldExposeProtected) {
        MelroTorTheme {
            AppLockScreen(appContext.container.appLock, appContext.container.biometricGate)
        }
        return
    }

    // The view model comes from the current ViewModelStoreOwner, so its flows and their values
    // survive configuration changes.
    val viewModel: MelroTorViewModel = viewModel()
    val profiles by viewModel.profiles.collectAsStateWithLifecycle()
    val selected by viewModel.selectedProfile.collectAsStateWithLifecycle()
    val measurements by viewModel.measurements.collectAsStateWithLifecycle()
    val scans by viewModel.scans.collectAsStateWithLifecycle()
    val pendingScan by viewModel.pendingScanWeight.collectAsStateWithLifecycle()

    // Only photos whose vault files are still available are shown.
    val photos by viewModel.photos.collectAsStateWithLifecycle()
    // Keying remember on photos reruns the availability filter only when a new photos list
    // arrives, not on every recomposition. A vault file that disappears without the list changing
    // stays in the cached result.
    val photoRegistry = remember(photos) { photos.filter(viewModel::photoAvailable) }
    val timeline by viewModel.timeline.collectAsStateWithLifecycle()
    val personalCalibrationState by viewModel.personalCalibrationState.collectAsStateWithLifecycle()
    // A record belonging to another profile is dropped. For example, right after switching from
    // profile A to B the state may still hold A's record, and personalCalibration is null until
    // B's state arrives.
    val personalCalibration = personalCalibrationState.record?.takeIf { it.profileId == selected?.id }
    // Loaded counts only when the state belongs to the selected profile. With no selected profile,
    // it is true only if the state's profileId is also null.
    val personalCalibrationLoaded = personalCalibrationState.loaded && personalCalibrationState.profileId == selected?.id

    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val action by viewModel.action.collectAsStateWithLifecycle()
    // consumeCinematicLaunch runs only in the saveable initializer, so it is consulted once and
    // not on every recomposition. The saved flag keeps the decision across configuration changes.
    // The screen's callback sets it to false, which lets composition continue to the main UI. The
    // animation can therefore only play once the lock no longer hides content.
    val premiumReveal = rememberSaveable { mutableStateOf(appContext.consumeCinematicLaunch()) }
    if (premiumReveal.value) {
        MelroTorTheme {
            CinematicLaunchScreen(selected, settings.unitSystem) { premiumReveal.value = false }
        }
        return
    }
    val snackbarHostState = remember { SnackbarHostState() }
    // This is saved so the profile-setup feedback screen stays open across configuration changes
    // while no profile exists.
    val showSetup = rememberSaveable { mutableStateOf(false) }

    MelroTorTheme {
        // With no profiles, no NavController or Scaffold is created. return@MelroTorTheme leaves
        // only the theme lambda, so nothing below it composes.
        if (profiles.isEmpty()) {
            // Outside the Scaffold, a Surface gives these screens the theme's background and text colours.
            Surface(Modifier.fillMaxSize()) {
                if (showSetup.value) {
                    // The feedback screen is reused with "Profile setup" as its source. Its back
                    // callback returns to onboarding, and its message goes to the view model's
                    // showMessage.
                    FeedbackScreen("Profile setup", { showSetup.value = false }, viewModel::showMessage)
                } else {
                    // The trailing lambda is the onboarding screen's route into the setup feedback
                    // screen.
                    OnboardingScreen(action, settings.unitSystem, viewModel::createProfile, viewModel::recoverExistingProfile) { showSetup.value = true }
                }
            }
            return@MelroTorTheme
        }

        val navController = rememberNavController()
        val backStackEntry by navController.currentBackStackEntryAsState()
        // Before the back stack has an entry, the route falls back to "profile", which is also the
        // NavHost start destination, so the tab highlight and title stay consistent.
        val currentRoute = backStackEntry?.destination?.route ?: destinations.first().route

        // A plain remember means the menu closes on configuration change. feedbackSource is
        // saveable so the feedback screen keeps its title after recreation.
        var profileMenuExpanded by remember { mutableStateOf(false) }
        var feedbackSource by rememberSaveable { mutableStateOf("Profile") }
        // Keying on the selected profile id resets both flags when the profile changes. This stops
        // a reminder or a pending wait for one profile from carrying over to another.
        var showCalibrationReminder by rememberSaveable(selected?.id) { mutableStateOf(false) }
        var waitingForCalibration by rememberSaveable(selected?.id) { mutableStateOf(false) }
        var showFirstScanPrivacy by rememberSaveable { mutableStateOf(false) }

        fun navigateTopLevelDirect(route: String) {
            navController.navigate(route) {
                // Tabs replace each other above the start destination, keeping each tab's state, so
                // Back from any tab returns to Profile. Tapping the tab you are already on does not
                // push a second copy of it.
                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }

        // The checks run in order, privacy first and then calibration. The two flags let a caller
        // skip checks already passed. The dialog's Continue passes privacyAcknowledged, and "Scan
        // anyway" passes both. FirstScanPrivacyPolicy receives the stored acknowledgement and the
        // current scan count.
        fun requestScan(continueWithoutCalibration: Boolean = false, privacyAcknowledged: Boolean = false) {
            if (!privacyAcknowledged &&
                FirstScanPrivacyPolicy.shouldShow(settings.firstScanPrivacyAcknowledged, scans.size)
            ) {
                // The request stops here. The dialog's Continue button re-enters requestScan with
                // privacyAcknowledged = true.
                showFirstScanPrivacy = true
                return
            }
            // scanEntryDecision folds three inputs into one outcome: whether calibration state is
            // loaded for this profile, whether a record exists, and whether the user chose to skip
            // calibration.
            when (
                PersonalCalibrationGuidance.scanEntryDecision(
                    personalCalibrationLoaded,
                    personalCalibration != null,
                    continueWithoutCalibration
                )
            ) {
                // The LaunchedEffect further down resumes the request once calibration state for
                // this profile has loaded.
                ScanEntryDecision.WAIT_FOR_CALIBRATION_STATE -> waitingForCalibration = true
                ScanEntryDecision.SHOW_CALIBRATION_REMINDER -> showCalibrationReminder = true
                // Direct navigation is used because the checks have already passed. Going through
                // navigateTopLevel would run requestScan again.
                ScanEntryDecision.OPEN_SCAN -> navigateTopLevelDirect("scan")
            }
        }

        // The scan tab goes through the privacy and calibration checks first.
        fun navigateTopLevel(route: String) {
            if (route == "scan") {
                requestScan()
                return
            }
            navigateTopLevelDirect(route)
        }

        // The default source is evaluated at call time, so it names the screen shown when Feedback
        // was tapped.
        fun openFeedback(source: String = screenLabel(currentRoute)) {
            feedbackSource = source
            // Feedback is not a tab, so it is pushed above the current screen and Back returns
            // there. launchSingleTop stops a second tap from stacking another copy.
            navController.navigate("feedback") { launchSingleTop = true }
        }

        // clearAction runs only after showSnackbar returns, which happens when the snackbar is
        // dismissed or its action is used. If the message or code changes first, the effect
        // restarts with the new one.
        LaunchedEffect(action.message, action.errorCode) {
            // Without a message there is nothing to show, and clearAction is not called.
            val message = action.message ?: return@LaunchedEffect
            val errorCode = action.errorCode
            if (errorCode == null) {
                snackbarHostState.showSnackbar(message)
            } else {
                // The effect block keeps the currentRoute from the composition that launched it,
                // because the route is not a key. The Report label therefore names the screen
                // where the message arrived. For example, route "scan" with error code 42 opens
                // feedback titled "Scan (42)".
                val result = snackbarHostState.showSnackbar(message, actionLabel = "Report")
                if (result == SnackbarResult.ActionPerformed) {
                    openFeedback("${screenLabel(currentRoute)} ($errorCode)")
                }
            }
            viewModel.clearAction()
        }

        // Resume a pending scan request once the calibration state for this profile has loaded.
        LaunchedEffect(waitingForCalibration, personalCalibrationLoaded, personalCalibration?.profileId) {
            if (waitingForCalibration && personalCalibrationLoaded) {
                waitingForCalibration = false
                requestScan(privacyAcknowledged = true)
            }
        }

        // This runs on first composition and whenever either key changes. If scans already exist
        // while the setting is unacknowledged, it records the acknowledgement.
        LaunchedEffect(settings.firstScanPrivacyAcknowledged, scans.size) {
            if (!settings.firstScanPrivacyAcknowledged && scans.isNotEmpty()) {
                viewModel.acknowledgeFirstScanPrivacy()
            }
        }

        if (showFirstScanPrivacy) {
            // The dialog appears only after requestScan has set the flag, and the request it
            // interrupted resumes from its Continue button.
            AlertDialog(
                // Only the confirm button closes this dialog.
                onDismissRequest = {},
                confirmButton = {
                    Button(onClick = {
                        viewModel.acknowledgeFirstScanPrivacy()
                        showFirstScanPrivacy = false
                        requestScan(privacyAcknowledged = true)
                    }) {
                        Text("Continue")
                    }
                },
                title = { Text("Before your first scan") },
                text = { Text("Review how scans are handled in Privacy at any time.") }
            )
        }

        if (showCalibrationReminder) {
            // Dismissing closes the reminder without scanning. Calibrate opens the calibration
            // screen instead. "Scan anyway" re-enters requestScan with both checks skipped.
            AlertDialog(
                onDismissRequest = { showCalibrationReminder = false },
                confirmButton = {
                    Button(onClick = {
                        showCalibrationReminder = false
                        navController.navigate("calibration") { launchSingleTop = true }
                    }) {
                        Text("Calibrate")
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showCalibrationReminder = false
                        requestScan(true, true)
                    }) {
                        Text("Scan anyway")
                    }
                },
                title = { Text("Personal calibration") },
                text = { Text("This profile has no personal calibration yet.") }
            )
        }

        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // maxWidth is the full width available to this box, so rotating or resizing past 760
            // dp switches between the bottom bar and the side rail.
            val wideLayout = maxWidth >= 760.dp
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = {
                            Column {
                                Text("MelroTor", style = MaterialTheme.typography.titleLarge)
                                Text(
                                    screenLabel(currentRoute),
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        },
                        actions = {
                            TextButton(onClick = { openFeedback() }) {
                                Text("Feedback")
                            }
                            Box {
                                TextButton(onClick = { profileMenuExpanded = true }) {
                                    // "Choose profile" appears when no profile is selected, even
                                    // though profiles exist on this path.
                                    Text(selected?.displayName ?: "Choose profile")
                                }
                                DropdownMenu(
                                    expanded = profileMenuExpanded,
                                    onDismissRequest = { profileMenuExpanded = false }
                                ) {
                                    for (profile in profiles) {
                                        // Selecting a profile changes selected, which also resets
                                        // the calibration flags keyed on its id.
                                        DropdownMenuItem(
                                            text = { Text(profile.displayName) },
                                            onClick = {
                                                viewModel.selectProfile(profile.id)
                                                profileMenuExpanded = false
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    )
                },
                bottomBar = {
                    if (!wideLayout) {
                        // Taps go through navigateTopLevel so the Scan tab is subject to the
                        // privacy and calibration checks.
                        MobileNavigation(currentRoute) { navigateTopLevel(it) }
                    }
                },
                snackbarHost = { SnackbarHost(snackbarHostState) }
            ) { padding ->
                Row(modifier = Modifier.fillMaxSize().padding(padding)) {
                    if (wideLayout) {
                        // The rail sits to the left of the NavHost in the Row, and the NavHost
                        // takes the remaining width through its weight.
                        DesktopNavigation(currentRoute) { navigateTopLevel(it) }
                    }
                    // The start destination must stay "profile" to match destinations.first().
                    // popUpTo in tab navigation targets this start destination.
                    NavHost(navController, "profile", modifier = Modifier.weight(1f)) {
                        composable("profile") {
                            // The scan callback uses requestScan rather than navigating, so the
                            // checks also apply to the scan entry on the profile screen.
                            ProfileScreen(
                                selected,
                                measurements,
                                scans,
                                personalCalibration,
                                settings.unitSystem,
                                settings.hideProgressNumbers,
                                { navController.navigate("edit-profile") { launchSingleTop = true } },
                                { navController.navigate("scan-history") { launchSingleTop = true } },
                                personalCalibrationLoaded,
                                { navController.navigate("calibration") { launchSingleTop = true } },
                                { requestScan() }
                            )
                        }
                        composable("edit-profile") {
                            EditProfileScreen(
                                selected,
                                scans,
                                settings.unitSystem,
                                action.working,
                                viewModel::updateProfile
                            ) { navController.popBackStack() }
                        }
                        composable("body") {
                            BodyProfileScreen(
                                selected,
                                measurements,
                                scans,
                                personalCalibration,
                                settings.unitSystem,
                                settings.hideProgressNumbers,
                                viewModel::addMeasurement,
                                viewModel::correctMeasurement,
                                viewModel::deleteMeasurement,
                                viewModel::deletePhoto,
                                viewModel::saveBodyNote
                            ) { navController.navigate("progress") { launchSingleTop = true } }
                        }
                        // The only navigate("scan") call is in navigateTopLevelDirect, which
                        // reaches "scan" only through requestScan's OPEN_SCAN outcome. This screen
                        // therefore always opens after the checks.
                        composable("scan") {
                            CameraScanScreen(
                                selected,
                                action,
                                settings.unitSystem,
                                viewModel::completeScan,
                                viewModel::recordScanWeight,
                                viewModel::importScanPhotos,
                                pendingScan,
                                viewModel::acknowledgeScan,
                                viewModel::skipScanWeight
                            ) { navController.navigate("calibration") { launchSingleTop = true } }
                        }
                        // The back callback pops to whichever screen opened calibration: Profile,
                        // Scan or the reminder dialog's route.
                        composable("calibration") {
                            PersonalCalibrationScreen(
                                selected,
                                { navController.popBackStack() },
                                viewModel::refreshPersonalCalibration
                            )
                        }
                        composable("progress") {
                            ProgressScreen(
                                selected,
                                measurements,
                                scans,
                                photoRegistry,
                                timeline,
                                personalCalibration,
                                settings.unitSystem,
                                settings.hideProgressNumbers,
                                viewModel::importProgressPhoto,
                                viewModel::exportComparison
                            ) { navController.navigate("scan-history") { launchSingleTop = true } }
                        }
                        composable("scan-history") {
                            ScanHistoryScreen(
                                selected,
                                scans,
                                photoRegistry,
                                measurements,
                                personalCalibration,
                                settings.unitSystem,
                                settings.openSavedScansInOutline,
                                viewModel::readPhoto,
                                viewModel::readSavedOutline,
                                viewModel::loadVisionPreview,
                                viewModel::saveCalibrationTapeComparison,
                                viewModel::deleteCalibrationTapeComparison
                            ) { navController.popBackStack() }
                        }
                        // biometricCapability() is called again on every recomposition of this
                        // destination rather than being remembered.
                        composable("privacy") {
                            PrivacyScreen(
                                settings,
                                viewModel.biometricCapability(),
                                viewModel::setHideProgressNumbers,
                                viewModel::setOpenSavedScansInOutline,
                                viewModel::runBackup,
                                viewModel::lockNow,
                                viewModel::deleteSelectedProfile,
                                viewModel::resetFirstScanPrivacy
                            )
                        }
                        // feedbackSource has already been set by openFeedback before this route is
                        // pushed.
                        composable("feedback") {
                            FeedbackScreen(
                                feedbackSource,
                                { navController.popBackStack() },
                                { message -> viewModel.showMessage(message) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The tab whose route equals the current route is highlighted. Sub-screen routes such as
 * "scan-history" match no tab, so none is highlighted there. Icons have no content description
 * because the label text names each item.
 */
@Composable
private fun MobileNavigation(currentRoute: String, onNavigate: (String) -> Unit) {
    NavigationBar {
        for (destination in destinations) {
            NavigationBarItem(
                selected = currentRoute == destination.route,
                onClick = { onNavigate(destination.route) },
                icon = { Icon(destination.icon, contentDescription = null) },
                label = { Text(destination.label) }
            )
        }
    }
}

/**
 * The wide-layout counterpart of MobileNavigation uses the same destinations, selection rule and
 * callback, so the two stay in step.
 */
@Composable
private fun DesktopNavigation(currentRoute: String, onNavigate: (String) -> Unit) {
    NavigationRail {
        for (destination in destinations) {
            NavigationRailItem(
                selected = currentRoute == destination.route,
                onClick = { onNavigate(destination.route) },
                icon = { Icon(destination.icon, contentDescription = null) },
                label = { Text(destination.label) }
            )
        }
    }
}

/**
 * Sub-screens have fixed titles, and tabs use their destination label. For example, "scan" gives
 * "Scan" and an unknown or null-fallback route gives "MelroTor".
 */
private fun screenLabel(route: String): String = when (route) {
    "edit-profile" -> "Edit Profile"
    "scan-history" -> "Scan History"
    "feedback" -> "Send Feedback"
    "calibration" -> "Personal Calibration"
    else -> destinations.firstOrNull { it.route == route }?.label ?: "MelroTor"
}
