/*
 * Supplies one of many default values or factories, chosen by the id fixed at construction. Ids 0
 * to 28 each map to one fixed source. Every other id, including negative ones, falls through to
 * the result serializer of RemoteMaintenanceCommand. Each invoke calls its source again, so
 * whether the same object comes back depends on the method called. The mapping depends only on
 * position, so renumbering or inserting a case changes what every instance built with the affected
 * ids returns.
 */
package unnamed;

import androidx.activity.compose.LocalActivityResultRegistryOwner;
import androidx.activity.compose.LocalFullyDrawnReporterOwner;
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner;
import androidx.compose.foundation.OverscrollConfiguration_androidKt;
import androidx.compose.foundation.content.internal.ReceiveContentConfigurationKt;
import androidx.compose.foundation.text.selection.PlatformSelectionBehaviors_androidKt;
import androidx.compose.material3.MaterialThemeKt;
import androidx.compose.material3.ModalBottomSheet_androidKt;
import androidx.compose.material3.NavigationBarKt;
import androidx.compose.material3.NavigationRailKt;
import androidx.compose.material3.pulltorefresh.PullToRefreshKt;
import androidx.compose.runtime.retain.LocalRetainedValuesStoreKt;
import androidx.compose.runtime.retain.ManagedRetainedValuesStoreKt;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.compose.LocalLifecycleOwnerKt;
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder;
import androidx.savedstate.compose.LocalSavedStateRegistryOwnerKt;

import com.melrotor.android.domain.Measurement;
import com.melrotor.android.domain.MeasurementSource;
import com.melrotor.android.domain.MobilePlatform;
import com.melrotor.android.domain.Profile;
import com.melrotor.android.network.RemoteMaintenanceCommand;
import com.melrotor.android.scan.calibration.MediaPipeCalibrationSession;
import com.melrotor.android.ui.screens.PersonalCalibrationScreenKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Reflection;

import kotlinx.coroutines.channels.ProduceKt;

public final class DefaultValueSupplier implements Function0 {
    /**
     * Picks the branch in invoke and cannot change after construction.
     */
    public final int id;

    public DefaultValueSupplier(int id) {
        this.id = id;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return switch (id) {
            case 0 -> LocalActivityResultRegistryOwner.a();
            case 1 -> LocalFullyDrawnReporterOwner.a();
            case 2 -> LocalLifecycleOwnerKt.a();
            // Id 3 always yields null, so callers that use it must accept a missing value.
            case 3 -> null;
            case 4 -> LocalOnBackPressedDispatcherOwner.a();
            case 5 -> LocalRetainedValuesStoreKt.b();
            case 6 -> LocalSavedStateRegistryOwnerKt.a();
            case 7 -> ManagedRetainedValuesStoreKt.a();
            case 8 -> MaterialThemeKt.e();
            case 9 -> MaterialThemeKt.c();
            case 10 -> Measurement.provideValue();
            case 11 -> Measurement.provideSecondValue();
            case 12 -> MeasurementSource.provideValue();
            case 13 -> MediaPipeCalibrationSession.noOpTask();
            case 14 -> MobilePlatform.provideValue();
            case 15 -> ModalBottomSheet_androidKt.a();
            // A new factory object is created on every call, so two invocations never return the
            // same instance.
            case 16 -> new SavedStateViewModelFactory();
            case 17 -> {
                // Id 17 builds a new factory on each call. It registers one initializer, a
                // ByteHexFormatter made with 29, for the SavedStateViewModel class before
                // building.
                InitializerViewModelFactoryBuilder builder = new InitializerViewModelFactoryBuilder();
                ByteHexFormatter initializer = new ByteHexFormatter(29);
                builder.addInitializer(Reflection.getOrCreateKotlinClass(SavedStateViewModel.class), initializer);
                yield builder.build();
            }
            case 18 -> NavigationBarKt.j();
            case 19 -> NavigationRailKt.d();
            case 20 -> OverscrollConfiguration_androidKt.a();
            case 21 -> PersonalCalibrationScreenKt.provideFirstValue();
            case 22 -> PersonalCalibrationScreenKt.provideSecondValue();
            case 23 -> PersonalCalibrationScreenKt.provideThirdValue();
            case 24 -> PlatformSelectionBehaviors_androidKt.a();
            case 25 -> ProduceKt.a();
            case 26 -> Profile.provideValue();
            case 27 -> PullToRefreshKt.b();
            case 28 -> ReceiveContentConfigurationKt.a();
            // Ids of 29 and above, and any negative id, end up here.
            default -> RemoteMaintenanceCommand.resultSerializer();
        };
    }
}
