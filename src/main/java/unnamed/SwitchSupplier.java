/*
 * A zero-argument function whose kind, fixed by the constructor, picks which of thirty factory
 * calls invoke makes. Nothing is cached: each invoke repeats the call, so branches that construct
 * an object return a new one every time. Kinds 0 to 28 each select their own case, and any other
 * int, including 29 and negatives, takes the default branch.
 */
package unnamed;

import androidx.activity.compose.ActivityResultRegistryKt;
import androidx.activity.result.ActivityResultRegistry;
import androidx.camera.core.internal.compat.quirk.BackportedFixQuirk;
import androidx.compose.foundation.contextmenu.ContextMenuAreaKt;
import androidx.compose.foundation.text.AutofillHighlightKt;
import androidx.compose.foundation.text.BasicText_androidKt;
import androidx.compose.material3.AlertDialogKt;
import androidx.compose.material3.AppBarDslKt;
import androidx.compose.material3.AppBarKt;
import androidx.compose.material3.BottomAppBarDefaults;
import androidx.compose.material3.ColorSchemeKt;
import androidx.compose.material3.DateInputKt;
import androidx.compose.material3.DatePickerKt;
import androidx.compose.material3.DefaultSingleRowTopAppBarOverride;
import androidx.compose.material3.internal.AccessibilityServiceStateProvider_androidKt;
import androidx.compose.material3.internal.BasicEdgeToEdgeDialog_androidKt;
import androidx.compose.runtime.ComputedProvidableCompositionLocal;
import androidx.compose.runtime.tooling.CompositionErrorContextKt;

import com.melrotor.android.domain.BackupReceipt;
import com.melrotor.android.domain.BodyArea;
import com.melrotor.android.domain.DeviceRegistration;
import com.melrotor.android.security.AppLockConfig;
import com.melrotor.android.ui.screens.CameraScanScreenKt;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.text.CharDirectionality;

public final class SwitchSupplier implements Function0 {
    public final int kind;

    public SwitchSupplier(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        // For example, new SwitchSupplier(16).invoke() returns the result of
        // CameraScanScreenKt.initialScanState(), while a supplier built with -1 or 40 returns the
        // result of DeviceRegistration.createSecondLazyValue().
        switch (this.kind) {
            case 0:
                return AccessibilityServiceStateProvider_androidKt.d();
            case 1:
                return ActivityResultRegistry.a();
            case 2:
                return ActivityResultRegistryKt.c();
            case 3:
                return AlertDialogKt.b();
            case 4:
                return AppBarDslKt.a();
            case 5:
                return AppBarKt.t();
            case 6:
                return AppBarKt.n();
            case 7:
                return AppLockConfig.createLazyValue();
            case 8:
                return AutofillHighlightKt.a();
            case 9:
                {
                    // Reading the field makes sure the quirk class is initialized.
                    Lazy lazy = BackportedFixQuirk.a;
                    // Each call builds a fresh QuirkInstance, so two invokes never return the same
                    // object.
                    return new QuirkInstance();
                }
            case 10:
                return BackupReceipt.createLazyValue();
            case 11:
                return BasicEdgeToEdgeDialog_androidKt.a();
            case 12:
                return BasicText_androidKt.c();
            case 13:
                return BodyArea.createLazyValue();
            case 14:
                return BottomAppBarDefaults.a();
            case 15:
                // Likewise, each call gives a separate ValueHolder, so repeated invokes share no
                // holder state.
                return new ValueHolder();
            case 16:
                // Kinds 16, 17 and 18 call three different CameraScanScreenKt factories, so one
                // supplier yields only one of the three states.
                return CameraScanScreenKt.initialScanState();
            case 17:
                return CameraScanScreenKt.initialPreviewState();
            case 18:
                return CameraScanScreenKt.initialCaptureState();
            case 19:
                return CharDirectionality.a();
            case 20:
                return ColorSchemeKt.b();
            case 21:
                return ColorSchemeKt.a();
            case 22:
                return CompositionErrorContextKt.a();
            case 23:
                return ComputedProvidableCompositionLocal.a();
            case 24:
                return ContextMenuAreaKt.a();
            case 25:
                return DateInputKt.a();
            case 26:
                return DatePickerKt.F();
            case 27:
                return DefaultSingleRowTopAppBarOverride.c();
            case 28:
                // Kind 28 and the default branch call two different DeviceRegistration factories,
                // so only kind 28 reaches createLazyValue.
                return DeviceRegistration.createLazyValue();
            default:
                return DeviceRegistration.createSecondLazyValue();
        }
    }
}
