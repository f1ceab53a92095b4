/*
 * Bundles many unrelated roles behind one class. The int kind set by each constructor decides what
 * target holds, and each interface method casts target to the type it expects: a ByteOutput for
 * the tag writers, an Image.Plane for the plane getters, a menu presenter, view or popup for the
 * menu callbacks, a CameraInfoSource for feature-group resolution, or a feature set for a resolved
 * group. A method called on a holder built for another kind fails at that cast. The companion
 * keeps a lazily created singleton, checks that a camera feature has a matching use case, and lets
 * setDelegate install a target once, which get then forwards to. resolveFeatureGroup recursively
 * tries including or dropping each optional feature in priority order and returns the first
 * combination the camera accepts.
 */
package unnamed

import android.animation.Animator
import android.content.Context
import android.media.Image
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.ActionMenuView
import androidx.camera.camera2.compat.quirk.CloseCameraDeviceOnCameraGraphCloseQuirk
import androidx.camera.camera2.compat.quirk.SmallDisplaySizeQuirk

import java.nio.ByteBuffer

import kotlinx.coroutines.sync.Mutex

open class CameraFeatureHolder : MenuCallback, MenuModeCallback, PlaneAccess, IntListener, OwnerSource, StatusListener, MenuHoverListener, ValueSource, DelegateValueSource {
    companion object {
        @JvmField
        var instance: CameraFeatureHolder? = null
        @JvmField
        val defaultConfig = FlagConfig(false, 0, false, 0, 0)
        /**
         * Second source in the default constructor branch whenever the reflective factory lookup
         * throws; fallbackInfo plays the same role for kind 3.
         */
        @JvmField
        val defaultFactory = BuiltinInfoSource(1)
        @JvmField
        val fallbackInfo = BuiltinLiteInfoSource(1)
        @JvmField
        val defaultGroup = KindedSource(19)
        
        /**
         * Synchronized so concurrent first calls still create a single instance, which has kind 0
         * and a null target.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): CameraFeatureHolder =
            instance ?: CameraFeatureHolder(0, false).also { instance = it }
        
        // Returns the use cases the feature still needs when none of the given ones satisfies it,
        // or null when the requirement is met.
        @JvmStatic
        fun validateUseCases(
            features: CameraFeature,
            useCases: List<CameraUseCase>,
        ): UseCaseMismatch? {
            // A list holding only video capture also satisfies this preview check.
            val hasPreview =
                useCases.any { it is PreviewUseCase || UseCaseTypes.isVideoCapture(it) }
            val imageUseCases =
                useCases.any { it is PreviewUseCase || it is AnalysisUseCase || UseCaseTypes.isVideoCapture(it) }
            val imageCapture =
                useCases.any { it is CaptureUseCase }
            val videoCapture =
                useCases.any { UseCaseTypes.isVideoCapture(it) }
            // Each case yields the names of the missing use cases, or null when one is present;
            // for example, a feature whose type ordinal is 3, checked against a lone preview use
            // case, yields the IMAGE_CAPTURE name.
            val errorMessage = when (features.type().ordinal) {
                0 -> {
                    if (hasPreview) {
                        null
                    } else {
                        "${UseCaseKind.PREVIEW} or ${UseCaseKind.VIDEO_CAPTURE}"
                    }
                }
                
                1 -> {
                    if (imageUseCases) {
                        null
                    } else {
                        "${UseCaseKind.PREVIEW} or ${UseCaseKind.VIDEO_CAPTURE} or ${UseCaseKind.IMAGE_ANALYSIS}"
                    }
                }
                
                2 -> {
                    // Type ordinal 2 requires a TypedFeature; subtype ordinal 2 needs video
                    // capture, 3 needs preview, video capture or analysis, and any other subtype
                    // has no requirement.
                    when ((features as TypedFeature).subtype.ordinal) {
                        2 -> {
                            if (videoCapture) {
                                null
                            } else {
                                UseCaseKind.VIDEO_CAPTURE.toString()
                            }
                        }
                        3 -> {
                            if (imageUseCases) {
                                null
                            } else {
                                "${UseCaseKind.PREVIEW} or ${UseCaseKind.VIDEO_CAPTURE} or ${UseCaseKind.IMAGE_ANALYSIS}"
                            }
                        }
                        else -> null
                    }
                }
                
                3 -> {
                    if (imageCapture) {
                        null
                    } else {
                        UseCaseKind.IMAGE_CAPTURE.toString()
                    }
                }
                
                4 -> {
                    if (videoCapture) {
                        null
                    } else {
                        UseCaseKind.VIDEO_CAPTURE.toString()
                    }
                }
                
                else -> {
                    // An unknown type ordinal is reported through BranchErrors.noMatch and then
                    // yields null rather than a mismatch.
                    BranchErrors.noMatch()
                    return null
                }
            }
            return if (errorMessage != null) {
                UseCaseMismatch(errorMessage, features)
            } else {
                null
            }
        }
        
        @JvmStatic
        fun setDelegate(holder: CameraFeatureHolder, delegate: DelegateValueSource) {
            // A second call goes to Failures.fail and does not replace the delegate already
            // stored.
            if (holder.target == null) {
                holder.target = delegate
            } else {
                Failures.fail()
            }
        }
    }
    
    /**
     * Fixed by the constructor; get and toString branch on it.
     */
    @JvmField
    val kind: Int
    /**
     * Its runtime type depends on which constructor or setDelegate filled it, and every method
     * casts it to the type its role needs.
     */
    @JvmField
    var target: Any? = null
    
    /**
     * Kinds not listed below get the composite message-info source of the final branch.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            3 -> {
                val convertedObject2: LiteInfoSource =
                    try {
                        // Looks up protobuf's DescriptorMessageInfoFactory.getInstance by
                        // reflection; any Exception, such as the class being absent, falls back to
                        // fallbackInfo.
                        val clazz = Class.forName("com.google.protobuf.DescriptorMessageInfoFactory")
                        val method = clazz.getDeclaredMethod("getInstance")
                        method.invoke(null, *arrayOfNulls<Any>(0)) as LiteInfoSource
                    } catch (_: Exception) {
                        fallbackInfo
                    }
                // The generated source is placed before the reflectively found one.
                val result2 = arrayOf<LiteInfoSource>(BuiltinLiteInfoSource.generated, convertedObject2)
                val composite = CompositeLiteInfoSource(result2)
                // reading the charset field initialises its holder class
                LiteCharsets.charset
                target = composite
            }
            4 -> {
                // Read and discarded, like the charset fields.
                ProtoRegistry.shared
                val holder = KindedHolder(arrayOf<EmbeddedInfoSource>(KindedHelper.generatedInfo, defaultGroup), 13)
                EmbeddedCharsets.charset
                target = holder
            }
            11 -> {
                target = emptyMap<Any?, Any?>()
            }
            15 -> {
                QuirkRegistry.loaded
                // The cast is nullable, so target may be null for this kind.
                target = QuirkRegistry.current().find(CloseCameraDeviceOnCameraGraphCloseQuirk::class.java) as CloseCameraDeviceOnCameraGraphCloseQuirk?
            }
            17 -> {
                target = ClockedValue(ClockSource.system)
            }
            18 -> {
                target = Mutex()
            }
            24 -> {
                QuirkRegistry.loaded
                target = QuirkRegistry.current().find(SmallDisplaySizeQuirk::class.java) as SmallDisplaySizeQuirk?
            }
            else -> {
                // Same reflective lookup as kind 3, typed as a MessageInfoSource and falling back
                // to defaultFactory.
                val convertedObject: MessageInfoSource =
                    try {
                        val clazz =  Class.forName("com.google.protobuf.DescriptorMessageInfoFactory")
                        val method = clazz.getDeclaredMethod("getInstance")
                        method.invoke(null, *arrayOfNulls<Any>(0)) as MessageInfoSource
                    } catch (_: Exception) {
                        defaultFactory
                    }
                val resultFactory = arrayOf<MessageInfoSource>(BuiltinInfoSource.generated, convertedObject)
                val composite = CompositeInfoSource().apply {
                    sources = resultFactory
                }
                ProtoCharsets.charset
                target = composite
            }
        }
    }
    
    /**
     * Stores any value under any kind, for roles without a dedicated constructor; get with kind 19
     * needs a ContextHolder here.
     */
    constructor(value: Any?, i: Int) {
        this.kind = i
        this.target = value
    }
    
    /**
     * Links the output back to this holder, so the write methods can hand schema.writeTo the
     * holder through output.wrapper.
     */
    constructor(output: ByteOutput) {
        kind = 16
        ProtoCharsets.charset
        target = output
        output.wrapper = this
    }
    
    /**
     * Kind 2 marks a resolved feature group; toString prints the set.
     */
    constructor(features: Set<*>) {
        kind = 2
        target = features
    }
    
    
    constructor(view: TextView) {
        kind = 28
        target = TextViewSupport(view)
    }
    
    /**
     * The flag is not stored and target stays null; getInstance builds its singleton this way.
     */
    constructor(i: Int, flag: Boolean) {
        kind = i
    }
    
    constructor(text: EditText) {
        kind = 27
        target = EditTextSupport(text, 21)
    }
    
    constructor(e: List<*>) {
        kind = 23
        target = e
    }
    
    constructor(animator: Animator) {
        kind = 29
        target = null
    }
    
    override fun onVisibilityChanged(visibility: Int) {}
    /**
     * A submenu change first closes the root of its parent menu with false; then the presenter's
     * callback, if set, receives the original menu.
     */
    override fun onItemChanged(menu: ItemMenu, allClosing: Boolean) {
        if (menu is SubItemMenu) {
            menu.parentMenu.rootMenu().close(false)
        }
        val menuItem = (target as MenuBarPresenter).callback
        menuItem?.onItemChanged(menu, allClosing)
    }
    
    /**
     * Returns false for the presenter's own menu or when no callback is set; any other menu must
     * be a SubItemMenu and goes to the callback.
     */
    override fun dispatchSelection(menu: ItemMenu): Boolean {
        val presenter = (target as MenuBarPresenter)
        if (menu !== presenter.menu) {
            val item = (menu as SubItemMenu).item
            val callback = presenter.callback
            if (callback != null) {
                return callback.dispatchSelection(menu)
            }
        }
        return false
    }
    
    // Wire type 2: the message is prefixed with its serialized size.
    @Throws(WriteException::class)
    fun writeLengthDelimited(
        i: Int,
        value: Any,
        schema: FieldSchema,
    ) {
        // Writes the tag with wire type 2, then the size the schema computes, then the body, so a
        // reader can skip the field by its length.
        val output = (target as ByteOutput)
        val message = value as LiteMessage
        output.writeTag(i, 2)
        output.writeVarint(message.serializedSize(schema))
        // Passes the output's wrapper, which the ByteOutput constructor set to this holder, rather
        // than the raw output.
        schema.writeTo(message, output.wrapper)
    }
    
    // Message-set item: group 1 holding the type id (field 2) and the payload (field 3).
    @Throws(WriteException::class)
    fun writeMessage(
        i: Int,
        value: Any,
    ) {
        // A ByteSequence payload is written as raw bytes; any other value must be a LiteMessage
        // that measures and writes itself.
        val isMessageSet = value is ByteSequence
        val output = (target as ByteOutput)
        if (isMessageSet) {
            val bytes = value as ByteSequence
            output.writeTag(1, 3)
            output.writeTag(2, 0)
            output.writeVarint(i)
            output.writeTag(3, 2)
            output.writeVarint(bytes.size())
            // The sequence must be an ArrayByteSequence; size() bytes go out from its backing
            // array starting at offset(), matching the length varint just written.
            val array = bytes as ArrayByteSequence
            output.writeBytes(array.bytes, array.offset(), array.size())
            output.writeTag(1, 4)
        } else {
            val message = value as LiteMessage
            output.writeTag(1, 3)
            output.writeTag(2, 0)
            output.writeVarint(i)
            output.writeTag(3, 2)
            output.writeVarint((message as GeneratedLiteMessage).computeSerializedSize(null))
            message.writeTo(output)
            output.writeTag(1, 4)
        }
    }
    
    /**
     * A group carries no length: start tag (i, 3), the body, then end tag (i, 4), so the body need
     * not be measured first.
     */
    @Throws(WriteException::class)
    fun writeGroup(i: Int, value: Any, schema: FieldSchema) {
        val output = (target as ByteOutput)
        val message = value as LiteMessage
        output.writeTag(i, 3)
        schema.writeTo(message, output.wrapper)
        output.writeTag(i, 4)
    }
    
    override fun forwardToMenu(menu: ItemMenu) {
        (target as ActionMenuView).p0?.forwardToMenu(menu)
    }
    
    override fun onProgress(i: Int) {}
    
    /**
     * Status code 0 counts as success and calls client.l with client.w; any other code reaches the
     * FailureListener held in client.o, or nothing when that is null.
     */
    override fun onResult(status: ConnectionStatus) {
        val succeeded = status.code == 0
        val client = (target as com.google.android.gms.common.internal.a)
        if (succeeded) {
            client.l(null, client.w)
        } else {
            val holder = client.o
            if (holder != null) {
                (holder.value as FailureListener).onFailure(status)
            }
        }
    }
    
    /**
     * These three getters require target to be an Image.Plane and read its value on each call.
     */
    override fun getRowStride2(): Int = (target as Image.Plane).rowStride
    
    override fun getPixelStride2(): Int = (target as Image.Plane).pixelStride
    
    override fun getBuffer2(): ByteBuffer = (target as Image.Plane).buffer
    
    /**
     * Kind 19 builds a fresh KindedContainer on every call from the ContextHolder's context; other
     * kinds forward to target as a DelegateValueSource, and a null target goes to Failures.fail
     * and yields null.
     */
    override fun get(): Any? = when (kind) {
        19 -> {
            val context = (target as ContextHolder).context as Context
            val task = KindedTask(17)
            val helper = KindedHelper(16)
            KindedContainer(8, context, task, helper, false)
        }
        else -> {
            val source = target as DelegateValueSource?
            if (source != null) {
                source.get()
            } else {
                Failures.fail()
                null
            }
        }
    }
    
    override fun getOwner(): OwnerHandle = (target as OwnerHandle)
    
    override fun onMenuItemSelected(menu: ItemMenu, item: MenuItem): Boolean {
        // Returns false when u0 is null; otherwise the result comes from host.B0.
        val listener = (target as ActionMenuView).u0
        return listener != null && (listener as MenuViewCallbacks).host.B0.onMenuItemSelected(item)
    }
    
    override fun cancelPending(menu: ItemMenu, item: MenuItem) {
        val popup = (target as CascadingPopup)
        // Drops only callbacks posted with this menu as token, which is how postDelayedEvent posts
        // them.
        popup.handler.removeCallbacksAndMessages(menu)
    }
    
    override fun postDelayedEvent(menu: ItemMenu, item: MenuEntry) {
        val popup = (target as CascadingPopup)
        val handler: Handler = popup.handler
        // A null token clears every pending callback, so an earlier hover runnable is dropped
        // before a new one is posted.
        handler.removeCallbacksAndMessages(null)
        val list = popup.shownMenus
        val size: Int = list.size
        var i = 0
        // If the menu is not among shownMenus, the loop ends with i equal to size and nothing is
        // posted.
        while (i < size) {
            if (menu === (list[i] as ShownMenu).menu) {
                break
            }
            ++i
        }
        if (i == size) return
        // For example, with three shown menus and a match at index 2, next is null.
        val next = if (i + 1 < list.size) list[i + 1] as ShownMenu else null
        val runnable = HoverRunnable(this, next, item, menu)
        // Runs 200 ms from now on the uptime clock, tagged with menu so cancelPending can remove
        // it.
        handler.postAtTime(runnable, menu, SystemClock.uptimeMillis() + 200)
    }
    
    // FeatureGroup Resolver:
    fun resolveFeatureGroup(
        request: SessionRequest,
        featureGroupListByPriority: ArrayList<CameraFeature>,
        featureGroupPriorityIndex: Int,
        combinedFeatureList: List<CameraFeature>,
    ): GroupResolution {
        // Base case: every priority index is decided, so the request's own features plus the
        // chosen ones are tested as one group.
        if (featureGroupPriorityIndex >= featureGroupListByPriority.size) {
            val candidateFeatureList =
                (request.features as Set<CameraFeature>).plus(combinedFeatureList)
            CameraLog.debug(
                "DefaultFeatureGroupResolver",
                "getFeatureListResolvedByPriority: features = $candidateFeatureList, useCases = ${request.useCases}",
            )
            // Two candidates of the same type reject the combination at once.
            candidateFeatureList.map { it.type() }.distinct().forEach { type ->
                val featuresWithSameGroup = mutableListOf<CameraFeature>()
                candidateFeatureList.forEach { feat ->
                    if (feat.type() == type) {
                        featuresWithSameGroup.add(feat)
                    }
                }
                if (featuresWithSameGroup.size > 1) {
                    // More than one feature of the same type cannot be resolved together
                    return UnresolvedGroup.instance
                }
            }
            val cameraInfo =
                target as CameraInfoSource
            val resolvedFeatureGroup =
                CameraFeatureHolder(candidateFeatureList)
            // Each candidate must be supported by the CameraInfoSource in target before the
            // combined check runs.
            for (feature in candidateFeatureList) {
                if (!feature.isSupported(cameraInfo, request)) {
                    CameraLog.debug(
                        "CameraInfoInternal",
                        "$feature is not supported.",
                    )
                    return UnresolvedGroup.instance
                }
            }
            // FeatureGroupChecker rejects by throwing; either exception type is logged when
            // loggable and becomes UnresolvedGroup.
            try {
                FeatureGroupChecker.check(
                    cameraInfo,
                    request,
                    resolvedFeatureGroup,
                )
            } catch (e: IllegalArgumentException) {
                if (CameraLog.isLoggable(3, "CameraInfoInternal")) {
                    Log.d(
                        "CameraInfoInternal",
                        "CameraInfoInternal.isResolvedFeatureGroupSupported failed",
                        e,
                    )
                }
                return UnresolvedGroup.instance
            } catch (e: CameraConfigException) {
                if (CameraLog.isLoggable(3, "CameraInfoInternal")) {
                    Log.d(
                        "CameraInfoInternal",
                        "CameraInfoInternal.isResolvedFeatureGroupSupported failed",
                        e,
                    )
                }
                return UnresolvedGroup.instance
            }
            // Success returns a new kind 2 holder over the same candidate set.
            return ResolvedGroup(CameraFeatureHolder(candidateFeatureList))
        } else {
            // Tries including this feature first and, only if that branch does not resolve, tries
            // without it; for groups [A, B] the order is A+B, A, B, neither, so higher-priority
            // features win.
            val featOfgroup = featureGroupListByPriority[featureGroupPriorityIndex]
            return (resolveFeatureGroup(
                request,
                featureGroupListByPriority,
                featureGroupPriorityIndex + 1,
                combinedFeatureList + (featOfgroup),
            ) as? ResolvedGroup)
                ?: resolveFeatureGroup(
                    request,
                    featureGroupListByPriority,
                    featureGroupPriorityIndex + 1,
                    combinedFeatureList,
                )
        }
    }
    
    /**
     * Only kind 2 has a custom form.
     */
    override fun toString(): String = when(kind) {
        2 -> {
            "ResolvedFeatureGroup(features=${target as Set<*>})"
        }
        else -> super.toString()
    }
}
