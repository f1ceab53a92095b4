/*
 * Holds the saved locals of a suspended batch-processing coroutine and re-enters
 * BatchProcessor.processBatch when it resumes. The suppression lets invokeSuspend read the
 * internal Result.value field directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl

class CoroutineStateImpl(val outer: BatchProcessor, continuation: ContinuationImpl?) : ContinuationImpl(continuation) {
    var owner: BatchItem? = null
    var items: List<*>? = null
    var index: Int = 0
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // the resumed state machine reads the unboxed result value
        this.result = result.value
        // Sets the top bit while keeping the saved step number in the low bits. processBatch is
        // then called with placeholder arguments and this object last.
        this.label = label or Integer.MIN_VALUE
        return outer.processBatch(null, 0, 0, null, this)
    }
}
