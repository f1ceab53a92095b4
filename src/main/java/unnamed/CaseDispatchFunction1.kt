/*
 * A one-argument function object that stores a selector and four untyped arguments. On invocation
 * it casts them, together with the runtime parameter p1, to the types of the chosen case and
 * forwards them to one call. The secondary constructors fix both the selector and the slot layout
 * for four cases, so an argument's storage slot often differs from its parameter position in the
 * target call. Inline cases register a session using p1 as the holder, and either retry a pending
 * handshake or settle its completer from p1. Any selector outside 0 to 11 falls to the last case.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.collection.MutableIntIntMap
import androidx.compose.animation.core.AnimationScope
import androidx.compose.foundation.contextmenu.ContextMenuScope
import androidx.compose.foundation.contextmenu.ContextMenuState
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.NestedScrollScope
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.foundation.lazy.layout.PrefetchScheduler
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import androidx.compose.foundation.text.input.internal.selection.TextToolbarState
import androidx.compose.material3.internal.AnchoredDraggableState
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import com.melrotor.android.MelroTorApplication
import com.melrotor.android.data.local.MelroTorDao_Impl
import com.melrotor.android.domain.Profile
import com.melrotor.android.ui.screens.PersonalCalibrationSessionViewModel
import com.melrotor.android.ui.screens.onAttachmentPicked
import com.melrotor.android.ui.screens.onDisposeEffect
import com.melrotor.android.ui.screens.submitCalibrationResult
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch

class CaseDispatchFunction1(val selector: Int, val arg1: Any?, val arg2: Any?, val arg3: Any?, val arg4: Any?) : ((Any?) -> Any?) {

  /**
   * Builds selector 12, which only the fallback branch handles. The selection and toolbar states
   * go to arg1 and arg2, and the two actions go to arg3 and arg4, which is the layout that branch
   * reads.
   */
  constructor(firstAction: Function0<*>, secondAction: Function0<*>, selectionState: TextFieldSelectionState, toolbarState: TextToolbarState) : this(12, selectionState, toolbarState, firstAction, secondAction)

  /**
   * Builds selector 1. The callback is stored in arg1 even though it is the third parameter here,
   * and case 1 moves it back to third position when calling onDisposeEffect.
   */
  constructor(firstState: State<*>, secondState: State<*>, callback: Function1<*, *>, label: String) : this(1, callback, firstState, secondState, label)

  /**
   * Builds selector 0. The callbacks are stored first and the actions after them. Case 0 passes
   * arg1, arg3, arg4 and arg2, which yields firstCallback, firstAction, secondAction,
   * secondCallback.
   */
  constructor(firstAction: Function0<*>, firstCallback: Function1<*, *>, secondCallback: Function1<*, *>, secondAction: Function0<*>) : this(0, firstCallback, secondCallback, firstAction, secondAction)

  /**
   * Builds selector 7. The callback occupies arg1, and case 7 moves it to fourth position after
   * the ref, the logic and the scope.
   */
  constructor(floatRef: Ref.FloatRef, logic: MouseWheelScrollingLogic, scrollScope: NestedScrollScope, callback: Function1<*, *>) : this(7, callback, floatRef, logic, scrollScope)

  @OptIn(ExperimentalCoroutinesApi::class)
  override fun invoke(p1: Any?): Any? = when (selector) {
    // p1 is forwarded without a cast, so this case accepts any runtime value.
    0 -> AnchoredDraggableState.Companion.b((arg1 as Function1<*, *>), (arg3 as Function0<*>), (arg4 as Function0<*>), (arg2 as Function1<*, *>), p1)
    1 -> onDisposeEffect((arg2 as State<*>), (arg3 as State<*>), (arg1 as Function1<*, *>), (arg4 as String), (p1 as DisposableEffectScope))
    2 -> androidx.compose.foundation.text.j((arg1 as LegacyTextFieldState), (arg2 as TextInputService), (arg3 as TextFieldValue), (arg4 as ImeOptions), (p1 as DisposableEffectScope))
    // The cast to Uri? lets a null p1 through, for example when no attachment was picked.
    3 -> onAttachmentPicked((arg1 as CoroutineScope), (arg2 as Context), (arg3 as MutableState<*>), (arg4 as MutableState<*>), (p1 as Uri?))
    4 -> MelroTorDao_Impl.executeStatement((arg1 as String), (arg2 as String), (arg3 as String), (arg4 as String), (p1 as DbConnection))
    5 -> androidx.compose.ui.text.a((arg1 as Ref.ObjectRef<*>), (arg2 as Function3<*, *, *, *>), (arg3 as AnnotatedString), (arg4 as MutableIntIntMap), (p1 as List<*>))
    6 -> androidx.compose.foundation.lazy.layout.e((arg1 as LazyLayoutPrefetchState), (arg2 as LazyLayoutItemContentFactory), (arg3 as SubcomposeLayoutState), (arg4 as PrefetchScheduler), (p1 as DisposableEffectScope))
    7 -> MouseWheelScrollingLogic.a((arg2 as Ref.FloatRef), (arg3 as MouseWheelScrollingLogic), (arg4 as NestedScrollScope), (arg1 as Function1<*, *>), (p1 as AnimationScope<*, *>))
    8 -> {
                val handled: Ref.BooleanRef = (arg1 as Ref.BooleanRef)
                val recycledSessionManager: SessionManager = (arg2 as SessionManager)
                val sessionKey: SessionKey = (arg3 as SessionKey)
                val data: Bundle = (arg4 as Bundle)
                val sessionHolder: BackStackEntryHolder = p1 as BackStackEntryHolder
                // The shared flag is set before register runs, so it reads true even if
                // registration throws. Registration always passes an empty list as the last
                // argument.
                handled.element = true
                recycledSessionManager.register(sessionKey, data, sessionHolder, emptyList())
                Unit
              }
    9 -> submitCalibrationResult(
                    (arg1 as MutableState<Int?>),
                    (arg2 as MelroTorApplication),
                    (arg3 as Profile),
                    (arg4 as PersonalCalibrationSessionViewModel),
                    (p1 as Boolean)
                )
    10 -> {
                val sessionContext = arg1 as MergerTyService
                val deferred = arg2 as Deferred<Any?>
                val handshakeScope = arg3 as PendingHandshake
                val engine = arg4 as ClusterCollector
                // p1 carries the failure, or null on success.
                val capturedThrowable = p1 as Throwable?

                // 错误码 3 时重新发起；否则把结果或异常转交给等待方。
                if (capturedThrowable is ErrorCodeException && capturedThrowable.code == 3) {
                    // The retry is launched on the runtime scope without waiting for it. The
                    // completer is left untouched on this path, so only the retry can settle it
                    // later.
                    sessionContext.runtime.scope.launch(block = RetryJob(sessionContext, engine, handshakeScope, null))
                } else {
                    val completer = handshakeScope.completer as CompletableDeferred<Any?>
                    if (capturedThrowable != null) {
                        // Cancellation is passed on through cancel, and any other throwable
                        // through completeExceptionally, so exactly one settling call is made on
                        // each non-retry path.
                        if (capturedThrowable is CancellationException) completer.cancel(capturedThrowable) else completer.completeExceptionally(capturedThrowable)
                    } else {
                        // getCompleted requires the deferred to be complete already and throws
                        // IllegalStateException if it is not, so a null p1 must only arrive after
                        // that deferred has finished.
                        completer.complete(deferred.getCompleted())
                    }
                }
                Unit
              }
    // Case 11 takes the selection state from arg4, while the fallback below reads it from arg1,
    // matching the layout built by the first secondary constructor.
    11 -> androidx.compose.foundation.text.input.internal.selection.b((arg1 as State<*>), (arg2 as ContextMenuState), (arg3 as Function2<*, *, *>), (arg4 as TextFieldSelectionState), (p1 as ContextMenuScope))
    else -> androidx.compose.foundation.text.input.internal.selection.g((arg3 as Function0<*>), (arg4 as Function0<*>), (arg1 as TextFieldSelectionState), (arg2 as TextToolbarState), (p1 as TextContextMenuSession))
  }
}
