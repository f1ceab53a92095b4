/*
 * Holds three untyped arguments and an integer selector, and on invocation casts the arguments to
 * the types the chosen case expects and forwards them to a single call, returning that call's
 * result. Selectors 0 through 25 pick explicit cases, and any other value falls to the
 * work-request update at the end. Most cases only reorder and cast. Cases 4, 7 and 24 carry their
 * own logic: two filter certificate lists through a pin checker's cleaner, and one derives an
 * operating mode from profile form state. The arguments are only checked when invoked, so a
 * mismatch between the selector and the argument types surfaces there as a ClassCastException.
 */
package unnamed

import android.util.Log
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.foundation.text.TextLinkScope
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material3.AnalogTimePickerState
import androidx.compose.material3.SearchBarValue
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.composer.gapbuffer.GapAnchor
import androidx.compose.runtime.composer.gapbuffer.SlotWriter
import androidx.compose.runtime.composer.gapbuffer.changelist.OperationErrorContext
import androidx.compose.runtime.internal.AwaiterQueue
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.room.BaseRoomConnectionManager
import androidx.work.Data
import androidx.work.WorkRequest
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkerUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.melrotor.android.domain.FormulaSex
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.feedback.FeedbackDraftStore
import com.melrotor.android.ui.MelroTorViewModel
import com.melrotor.android.ui.openFeedbackScreen
import com.melrotor.android.ui.selectProfileFromMenu
import com.melrotor.android.ui.screens.ProgressScanSelectorItem
import com.melrotor.android.ui.screens.clearAndClose
import com.melrotor.android.ui.screens.onFormulaSexSelected
import com.melrotor.android.ui.screens.onSubmitClick
import com.melrotor.android.ui.screens.submitRecordWeight
import com.melrotor.android.ui.screens.submitTapeComparison
import java.security.cert.X509Certificate
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * The meaning of arg1 to arg3 depends entirely on selector, so a caller must pair each selector
 * with arguments in the positions its case casts them. Nothing is validated at construction time.
 */
class CaseDispatchFunction0(val arg1: Any?, val arg2: Any?, val arg3: Any?, val selector: Int) : (() -> Any?) {
  override fun invoke(): Any? = when (selector) {
    0 -> AwaiterQueue.a((arg1 as AwaiterQueue.Awaiter), (arg2 as AwaiterQueue), (arg3 as Ref.IntRef))
    1 -> BaseRoomConnectionManager.DriverWrapper.a((arg1 as BaseRoomConnectionManager), (arg2 as BaseRoomConnectionManager.DriverWrapper), (arg3 as String))
    2 -> BringIntoViewResponderNode.a((arg1 as BringIntoViewResponderNode), (arg2 as LayoutCoordinates), (arg3 as Function0<*>))
    3 -> submitRecordWeight((arg1 as Function2<*, *, *>), (arg2 as ScanRecord), (arg3 as Double))
    4 -> {
                // Keeps the incoming list unless a cleaner exists and returns a non-null list, in
                // which case the cleaned list replaces it. For example, with no cleaner and two
                // certificates, the same two come back.
                val pinChecker = arg1 as CertificatePinChecker
                var certificates = arg2 as List<*>
                val host = arg3 as String
                val cleaner = pinChecker.cleaner
                if (cleaner != null) {
                  val cleaned = cleaner.clean(host, certificates)
                  if (cleaned != null) {
                    certificates = cleaned
                  }
                }
                // map builds a new list, and each element is cast on its own, so any element that
                // is not an X509Certificate throws at that element.
                certificates.map { it as X509Certificate }
              }
    5 -> androidx.compose.foundation.text.c((arg1 as CoroutineScope), (arg2 as MutableState<*>), (arg3 as TextFieldSelectionManager))
    6 -> androidx.compose.foundation.text.i((arg1 as CoroutineScope), (arg2 as MutableState<*>), (arg3 as TextFieldSelectionState))
    7 -> {
                // Unlike case 4, this case requires a cleaner; the !! assertion throws if it is
                // null. It takes the host from the address URL rather than from an argument, and
                // returns the cleaner's result as is, even when that result is null.
                val pinChecker = arg1 as CertificatePinChecker
                val handshake = arg2 as HandshakeInfo
                val address = arg3 as ConnectionAddress
                val cleaner = pinChecker.cleaner!!
                val certificates = handshake.peerCertificates()
                cleaner.clean(address.url.host, certificates)
              }
    8 -> androidx.lifecycle.compose.a((arg1 as LifecycleOwner), (arg2 as Lifecycle.State), (arg3 as Function0<*>))
    9 -> onFormulaSexSelected((arg1 as FormulaSex), (arg2 as MutableState<*>), (arg3 as MutableState<*>))
    10 -> androidx.compose.material3.g((arg1 as Function0<*>), (arg2 as String), (arg3 as SoftwareKeyboardController))
    11 -> clearAndClose((arg1 as FeedbackDraftStore), (arg2 as Function0<*>), (arg3 as MutableState<*>))
    12 -> onSubmitClick((arg1 as () -> Unit), (arg2 as MutableState<String?>), (arg3 as MutableState<String?>))
    13 -> selectProfileFromMenu((arg1 as MelroTorViewModel), (arg2 as Profile), (arg3 as MutableState<Boolean>))
    14 -> openFeedbackScreen((arg1 as String), (arg2 as ItemHolder), (arg3 as MutableState<Boolean>))
    15 -> androidx.compose.foundation.pager.e((arg1 as State<*>), (arg2 as State<*>), (arg3 as Function0<*>))
    16 -> androidx.compose.foundation.lazy.b((arg1 as State<*>), (arg2 as LazyListState), (arg3 as LazyItemScopeImpl))
    17 -> {
                val sheetState = arg1 as SheetState
                val scope = arg2 as CoroutineScope
                // Argument order differs from storage order here: arg3 is passed second and the
                // coroutine scope comes last.
                androidx.compose.material3.i(sheetState, (arg3 as Function0<*>), scope)
              }
    18 -> androidx.compose.runtime.composer.gapbuffer.changelist.a((arg1 as GapAnchor), (arg2 as SlotWriter), (arg3 as OperationErrorContext))
    19 -> submitTapeComparison((arg1 as Function1<ScanRecord, Unit>), (arg2 as Double), (arg3 as Function0<Unit>))
    20 -> ProgressScanSelectorItem((arg1 as Function1<ScanRecord, Unit>), (arg2 as ScanRecord), (arg3 as MutableState<Boolean>))
    21 -> androidx.compose.material3.v((arg1 as SearchBarValue), (arg2 as AnimationSpec<*>), (arg3 as AnimationSpec<*>))
    22 -> TextLinkScope.e((arg1 as TextLinkScope), (arg2 as AnnotatedString.Range<*>), (arg3 as UriHandler))
    23 -> androidx.compose.material3.d((arg1 as AnalogTimePickerState), (arg2 as Density), (arg3 as MutableState<*>))
    24 -> {
                // A config is only used when the form value reports complete; otherwise the config
                // is null and the session type defaults to 0. For example, a complete form whose
                // config has sessionType 5 resolves with mode 5 and that config, while an
                // incomplete form resolves with mode 0 and a null config. The inputs and outputs
                // maps are read from form state at call time and cast unchecked to Map<Int, Int>.
                val formState = arg1 as ProfileFormState
                val isConfigComplete: Boolean = formState.formValueState.value.isComplete()
                val activeConfig: StreamConfigBundle? = if (isConfigComplete) {
                  // The config state value is cast to StreamConfigBundle, so a value of another
                  // type throws here instead of falling back to null.
                  formState.configState.value as StreamConfigBundle
                } else {
                  null
                }
                val sessionType: Int = if (activeConfig != null) {
                  activeConfig.sessionType
                } else {
                  0
                }
                // Session type 1 maps to mode 1 and 0 maps to 0. Any other value, such as 7, is
                // passed through unchanged as the mode.
                val mode: Int = if (sessionType == 1) {
                  1
                } else if (sessionType != 0) {
                  if (sessionType == 0 || sessionType == 1) {
                    Log.e("CXCP", "Custom operating mode " + sessionType + " conflicts with standard modes")
                    val unit = Unit
                    throw IllegalArgumentException(unit.toString())
                  }

                  sessionType
                } else {
                  0
                }
                (arg2 as OperatingModeResolver).resolve(mode, activeConfig, false, (arg3 as ModeInputs), null, formState.inputsState.value as Map<Int, Int>, formState.outputsState.value as Map<Int, Int>)
              }
    25 -> WorkProgressUpdater.a((arg1 as WorkProgressUpdater), (arg2 as UUID), (arg3 as Data))
    else -> {
                // Every selector outside 0 to 25 lands here, including negative values. The
                // request stored in arg3 is passed first, ahead of the manager and the worker
                // name.
                val workManager = arg1 as WorkManagerImpl
                val workerName = arg2 as String
                WorkerUpdater.a((arg3 as WorkRequest), workManager, workerName)
              }
  }
}
