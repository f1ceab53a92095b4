/*
 * Packs many one-argument lambdas into one Function1 class. selector picks the branch, target is
 * the captured object and value is the call's argument; both are cast to the types that branch
 * expects. A mismatched selector and target therefore fails with a ClassCastException at invoke,
 * not at construction. Most branches forward to a single function. The longer ones restore
 * navigation controller state from a Bundle, map a back-stack entry through a navigator, or
 * complete or enqueue into a captured object. Any selector outside 0–28 reaches the channel
 * branch.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListMeasureKt
import androidx.compose.foundation.lazy.LazyListMeasuredItemProvider
import androidx.compose.foundation.lazy.LazyListPrefetchStrategy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridPrefetchStrategy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridIntervalContent
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.material3.DrawerState
import androidx.compose.material3.IconKt
import androidx.compose.material3.IndicatorLineNode
import androidx.compose.material3.NavigationDrawerKt
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.unit.Density
import androidx.datastore.core.MultiProcessDataStoreFactory
import androidx.savedstate.read
import com.melrotor.android.domain.Measurement
import com.melrotor.android.scan.calibration.CalibrationFeedbackController
import com.melrotor.android.scan.calibration.CalibrationReadinessAnalyzer
import com.melrotor.android.security.PrivateVault
import com.melrotor.android.ui.MelroTorViewModel
import com.melrotor.android.ui.ProgressScanPair
import com.melrotor.android.ui.ProgressStudioComparison
import com.melrotor.android.ui.showFeedbackMessage
import com.melrotor.android.ui.screens.analyzerEffect
import com.melrotor.android.ui.screens.feedbackEffect
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.future.FutureKt
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.internal.ObjectSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptorKt
import kotlin.collections.ArrayDeque
import kotlin.text.`MatcherMatchResult$groups$1`

class SwitchFunction1(val target: Any?, val selector: Int) : Function1<Any?, Any?> {
    /**
     * The second argument is not stored; this form always selects branch 17, so navigator must be
     * a u41.
     */
    constructor(navigator: u41, extra: h31) : this(navigator, 17)

    override fun invoke(value: Any?): Any? = when (selector) {
        0 -> showFeedbackMessage(target as MelroTorViewModel, value as String)
        1 -> FutureKt.a(target as CompletableFuture<*>, value as Throwable?)
        2 -> IconKt.a(target as ColorProducer, value as CacheDrawScope)
        3 -> IconKt.c(target as GraphicsLayer, value as ContentDrawScope)
        4 -> IndicatorLineNode.a(target as IndicatorLineNode, value as CacheDrawScope)
        // Branches 5, 8 and 11 cast value to Float, and 7, 10, 13 and 22 cast it to Int. Because
        // the value arrives boxed, passing a Double or Long there fails the cast.
        5 -> LazyGridState.c(target as LazyGridState, value as Float)
        6 -> LazyGridState.Companion.c(target as LazyGridPrefetchStrategy, value as List<*>)
        7 -> LazyListMeasureKt.b(target as LazyListMeasuredItemProvider, value as Int)
        8 -> LazyListState.c(target as LazyListState, value as Float)
        9 -> LazyListState.Companion.d(target as LazyListPrefetchStrategy, value as List<*>)
        10 -> LazyStaggeredGridIntervalContent.f(target as StaggeredGridItemSpan, value as Int)
        11 -> LazyStaggeredGridState.c(target as LazyStaggeredGridState, value as Float)
        12 -> {
            val holder = target as ht
            // Returns holder.m and ignores value.
            holder.m
        }
        13 -> `MatcherMatchResult$groups$1`.g(target as `MatcherMatchResult$groups$1`, value as Int)
        14 -> MultiProcessDataStoreFactory.a(target as CoroutineScope, value as File)
        15 -> {
            val context = target as Context
            val bundle = value as Bundle?
            val controller = gj2.a(context)
            if (bundle != null) {
                bundle.classLoader = controller.a.classLoader
            }
            val state = controller.b
            val backStackStates = state.n
            // A null bundle skips every restore step, and the freshly built controller is returned
            // unchanged.
            if (bundle != null) {
                bundle.read {
                    // A missing key sets state.d or state.e to null rather than keeping an earlier
                    // value.
                    state.d = if (contains("android-support-nav:controller:navigatorState"))
                        getSavedState("android-support-nav:controller:navigatorState") else null
                    state.e = if (contains("android-support-nav:controller:backStack"))
                        getSavedStateList("android-support-nav:controller:backStack").toTypedArray() else null
                    // The back-stack state map is cleared before it is refilled, so only ids
                    // present in this bundle remain.
                    backStackStates.clear()
                    if (contains("android-support-nav:controller:backStackDestIds") &&
                        contains("android-support-nav:controller:backStackIds")) {
                        val intArray = getIntArray("android-support-nav:controller:backStackDestIds")
                        val stringList = getStringList("android-support-nav:controller:backStackIds")
                        // Destination ids and string ids pair up by index, and an empty string is
                        // stored as null. For example, ids [5, 7] with ["x", ""] map 5 to "x" and
                        // 7 to null.
                        for ((index, destId) in intArray.withIndex()) {
                            state.m[destId] = if (stringList[index] != "") stringList[index] else null
                        }
                    }
                    if (contains("android-support-nav:controller:backStackStates")) {
                        for (id in getStringList("android-support-nav:controller:backStackStates")) {
                            // Each listed id is looked up under the prefixed key plus that id; an
                            // id whose key is absent gets no entry.
                            if (contains("android-support-nav:controller:backStackStates:" + id)) {
                                val savedStateList = getSavedStateList("android-support-nav:controller:backStackStates:" + id)
                                // Each saved state becomes a w11, kept in list order.
                                val deque = ArrayDeque<w11>(savedStateList.size)
                                for (bundle2 in savedStateList) {
                                    deque.add(w11(bundle2))
                                }
                                backStackStates[id] = deque
                            }
                        }
                    }
                }
            }
            if (bundle != null) {
                // A missing flag reads as false.
                controller.e =
                    bundle.read { getBooleanOrNull("android-support-nav:controller:deepLinkHandled") } ?: false
            }
            controller
        }
        16 -> NavigationDrawerKt.B(target as DrawerState, value as Density)
        17 -> {
            val navigator = target as u41
            val entry = value as s11
            // A null destination on the entry yields null without calling the navigator.
            val destination = entry.e
            val entryHolder = entry.X
            if (destination != null) {
                entryHolder.a()
                val navigated = navigator.c(destination)
                // A null result from navigator.c also yields null.
                if (navigated != null) {
                    // If navigator.c returns the same destination, the original entry is reused.
                    // Otherwise a new entry for the returned destination is built through
                    // navigator.b(), using navigated.f applied to entryHolder.a().
                    if (navigated == destination) entry
                    else navigator.b().b(navigated, navigated.f(entryHolder.a()))
                } else {
                    null
                }
            } else {
                null
            }
        }
        18 -> ObjectSerializer.b(target as ObjectSerializer<*>, value as ClassSerialDescriptorBuilder)
        19 -> PaddingKt.e(target as PaddingValues, value as InspectorInfo)
        20 -> analyzerEffect(target as CalibrationReadinessAnalyzer, value as DisposableEffectScope)
        21 -> feedbackEffect(target as CalibrationFeedbackController, value as DisposableEffectScope)
        22 -> PluginGeneratedSerialDescriptorKt.a(target as SerialDescriptor, value as Int)
        23 -> PolymorphicSerializer.b(target as PolymorphicSerializer<*>, value as ClassSerialDescriptorBuilder)
        24 -> PrivateVault.toRecoveryCandidate(target as PrivateVault, value as File)
        25 -> {
            (((target as me).x) as ArrayDeque<Any?>).add(value)
            Unit
        }
        26 -> ProgressStudioComparison.isPairMeasurement(target as ProgressScanPair, value as Measurement)
        27 -> {
            (target as CompletableDeferred<Unit>).complete(Unit)
            Unit
        }
        28 -> {
            (target as gg1).b.complete(Unit)
            Unit
        }
        else -> {
            // Reached for any selector above 28 and for negative ones.
            val source = target as ud1
            val camera = value as m1
            val channelHolder = source.e
            val event = eg1(camera)
            (channelHolder.x as Channel<Any?>).trySend(event).isSuccess
            Unit
        }
    }
}
