/*
 * Runs one of many small actions, chosen by the integer type code, against a single target object.
 * Each branch casts the target to the type that branch expects, so a mismatched target and code
 * throws ClassCastException when run is called. Several branches hand off to framework helpers;
 * others cancel scopes, release tracked resources, promote queued requests, raise the thread
 * priority, or load emoji font metadata and report the result to a callback. Any code outside 0
 * through 28 treats the target as a CallbackTask.
 */
package unnamed

import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import android.os.Process
import android.os.Trace

import androidx.activity.ComponentDialog
import androidx.activity.FullyDrawnReporter
import androidx.compose.material.ripple.RippleHostView
import androidx.compose.ui.contentcapture.AndroidContentCaptureManager
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.AndroidComposeViewAccessibilityDelegateCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.RoomTrackingLiveData
import androidx.room.`RoomTrackingLiveData$observer$1`
import androidx.work.ListenableFutureKt
import androidx.work.multiprocess.RemoteWorkManagerClient

import com.melrotor.android.MelroTorUpdateActivity

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class TaskRunnable(val target: Any?, val type: Int) : Runnable {

    /**
     * Builds a type-8 task whose target is the given set; setOwner is not stored.
     */
    constructor(setOwner: SetOwner, set: Set<*>?) : this(set, 8)

    override fun run() {
        when (type) {
            0 -> AbstractComposeView.a(target as AbstractComposeView)
            1 -> {
                val activity = target as Activity
                // A finishing activity is left alone. On API 28 and above it is simply recreated;
                // older releases first try a reflective relaunch path.
                if (!activity.isFinishing) {
                    val handler = ActivityRecreateHelper.mainHandler
                    val relaunchMethod = ActivityRecreateHelper.relaunchMethod
                    val sdkInt = Build.VERSION.SDK_INT
                    if (sdkInt >= 28) {
                        activity.recreate()
                    } else {
                        // The reflective path is tried only if a stop method was resolved. On API
                        // 26 and 27 the relaunch method must also be present. When these
                        // conditions fail, control falls to the plain recreate below.
                        if (((sdkInt != 26 && sdkInt != 27) || relaunchMethod != null) &&
                            (ActivityRecreateHelper.stopMethod != null || ActivityRecreateHelper.legacyStopMethod != null)
                        ) {
                            try {
                                // The token and activity thread are read reflectively. If either
                                // is null, or any reflective step throws, the code reaches the
                                // plain recreate after the try.
                                val token = ActivityRecreateHelper.tokenField.get(activity)
                                if (token != null) {
                                    val activityThread = ActivityRecreateHelper.activityThreadField.get(activity)
                                    if (activityThread != null) {
                                        val application = activity.application
                                        val callbacks = RecreateLifecycleCallbacks(activity)
                                        // The lifecycle callbacks are registered before the
                                        // relaunch. The two runnables are posted to the main
                                        // handler, one before the relaunch and one in finally, so
                                        // the second is posted even if the relaunch throws.
                                        application.registerActivityLifecycleCallbacks(callbacks)
                                        handler.post(PairTaskRunnable(2, callbacks, token))
                                        try {
                                            if (sdkInt == 26 || sdkInt == 27) {
                                                // Invokes the relaunch method on the activity thread
                                                // with the token and nine fixed arguments.
                                                relaunchMethod!!.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            handler.post(PairTaskRunnable(3, application, callbacks))
                                        }
                                        // Returns so the fallback recreate below does not run a
                                        // second time after a successful relaunch.
                                        return
                                    }
                                }
                            } catch (t: Throwable) {
                                // any reflective failure falls back to a plain recreate below
                            }
                        }
                        activity.recreate()
                    }
                }
            }
            2 -> AndroidComposeViewAccessibilityDelegateCompat.a(target as AndroidComposeViewAccessibilityDelegateCompat)
            3 -> AndroidContentCaptureManager.a(target as AndroidContentCaptureManager)
            // CoroutineScope.cancel throws IllegalStateException if the scope has no Job.
            4 -> (target as ScopedComponent).scope.cancel()
            5 -> (target as ScopedService).scope.cancel()
            6 -> {
                val host = target as BlockingTaskHost
                // Blocks the calling thread until LaunchBlock finishes.
                runBlocking(block = LaunchBlock(host, null, 3))
            }
            7 -> {
                val runnable = target as Runnable
                // Raises the priority of the current thread before running the wrapped runnable;
                // the new priority stays on the thread after run returns.
                Process.setThreadPriority(-3)
                runnable.run()
            }
            8 -> {
                target as Set<*>
            }
            9 -> {
                // When the tag holds no pending capture, nothing is logged or notified.
                val request = ((target as CaptureCallbackAdapter).payload as TagHolder).request as PendingCapture?
                if (request != null) {
                    Logger.log("ProcessingRequest", "onCaptureStarted: request ID = " + request.requestId)
                    request.listener.notifyCaptureStarted()
                }
            }
            10 -> {
                ComponentDialog.b(target as ComponentDialog)
            }
            11 -> {
                (target as PendingSnapshot).d(Exception("Failed to snapshot: OpenGLRenderer not ready."))
            }
            12 -> {
                (target as ClosableSession).close()
            }
            13 -> {
                val surfaceListener = target as RefreshScheduler
                // The flag is set before update is called, so update sees that a refresh was
                // requested.
                surfaceListener.refreshRequested = true
                surfaceListener.update()
            }
            14 -> {
                val classListener = target as UpdateScheduler
                classListener.updateRequested = true
                classListener.update()
            }
            15 -> {
                val trusted = (target as ResourceRegistry).resources as ResourceMap?
                if (trusted != null) {
                    // Calls release on every tracked resource in the map's values. A null map does
                    // nothing.
                    val rt = (trusted.values as Collection<TrackedResource>).iterator()
                    while (rt.hasNext()) {
                        rt.next().release()
                    }
                }
            }
            16 -> {
                val loader = target as FontLoader
                synchronized(loader.lock) {
                    // The callback is checked under the lock, and the load is skipped when no
                    // callback is set.
                    if (loader.callback == null) return
                }
                // Any throwable raised inside this try is kept as the error and reported through
                // onFailed. This includes a non-zero result code, a missing typeface or buffer,
                // and a throw from onLoaded.
                val error = try {
                    val fontInfo = loader.fetchFont()
                    val result = fontInfo.resultCode
                    if (result == 2) {
                        synchronized(loader.lock) {
                        }
                    }
                    if (result != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($result)")
                    }
                    val metadata = try {
                        EmojiTrace.level
                        // Trace sections nest per thread. Each beginSection is paired with an
                        // endSection in a finally, so the outer section stays balanced whichever
                        // step throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        androidx.tracing.Trace.beginSection("TypefaceCompat.createFromFontInfo")
                        val typeface: Typeface? = try {
                            TypefaceFactory.impl.createFromFontInfo(loader.context, arrayOf(fontInfo), 0)
                        } finally {
                            androidx.tracing.Trace.endSection()
                        }
                        val buffer = FontFileMapper.map(loader.context, fontInfo.uri)
                        // Both the typeface and the mapped font buffer are needed to build the
                        // metadata; if either is missing, loading fails.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            EmojiMetadata(typeface, MetadataParser.parse(buffer))
                        } finally {
                            EmojiTrace.level
                            Trace.endSection()
                        }
                    } finally {
                        EmojiTrace.level
                        Trace.endSection()
                    }
                    // The callback is read again under the lock because it may have been cleared
                    // while the font loaded; if it was, the metadata is dropped.
                    synchronized(loader.lock) {
                        val callback = loader.callback
                        if (callback != null) {
                            callback.onLoaded(metadata)
                        }
                    }
                    loader.cleanup()
                    return
                } catch (t: Throwable) {
                    t
                }
                // On failure the callback is checked again under the lock and, if still set,
                // receives the caught error. cleanup runs afterwards in both the success and
                // failure paths.
                synchronized(loader.lock) {
                    val callback = loader.callback
                    if (callback != null) {
                        callback.onFailed(error)
                    }
                }
                loader.cleanup()
            }
            17 -> {
                // Hands the target to the update activity's handler for posted updates.
                MelroTorUpdateActivity.handlePostedUpdate(target as MelroTorUpdateActivity)
            }
            18 -> {
                FullyDrawnReporter.a(target as FullyDrawnReporter)
            }
            19 -> {
                val future = target as RequestDispatcher
                // Clears the active request and submits the pending one, if any, under the same
                // lock. At most one queued request is promoted on each run.
                synchronized(future.lock) {
                    future.activeRequest = null
                    val pending = future.pendingRequest
                    if (pending != null) {
                        future.pendingRequest = null
                        future.submit(pending)
                    }
                }
            }
            20 -> {
                val task = target as TrackedTask
                // Acts only when the task has a handle: it stops the task, then delivers the
                // broadcaster's entry for each of the task's keys that has a registration,
                // skipping keys without one.
                if (task.handle != null) {
                    task.stop()
                    val broadcaster = task.broadcaster
                    val keys = task.keys
                    synchronized(broadcaster.lock) {
                        for (key in keys as Set<BroadcastKey>) {
                            if (broadcaster.registrations.containsKey(key)) {
                                broadcaster.deliver(broadcaster.registrations.get(key) as BroadcastEntry)
                            }
                        }
                    }
                }
            }
            21 -> {
                ListenableFutureKt.c(target as Job)
            }
            22 -> {
                (target as PendingQueue).flush()
            }
            23 -> {
                ProcessLifecycleOwner.a(target as ProcessLifecycleOwner)
            }
            24 -> {
                RemoteWorkManagerClient.b(target as RemoteWorkManagerClient)
            }
            25 -> {
                RippleHostView.a(target as RippleHostView)
            }
            26 -> {
                `RoomTrackingLiveData$observer$1`.a(target as RoomTrackingLiveData<*>)
            }
            27 -> {
                (target as DeferredTask).complete()
            }
            28 -> {
                // Releases every tracked resource in the map's values, the same way as type 15,
                // but reads the map from a ResourceTracker. A null map does nothing.
                val set = (target as ResourceTracker).resources as ResourceMap?
                if (set != null) {
                    val rt = (set.values as Collection<TrackedResource>).iterator()
                    while (rt.hasNext()) {
                        rt.next().release()
                    }
                }
            }
            else -> {
                (target as CallbackTask).execute()
            }
        }
    }
}
