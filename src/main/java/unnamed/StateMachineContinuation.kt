/*
 * Holds the saved state of a suspended step-running coroutine and calls StepRunner.runSteps again
 * when it resumes. The suppression allows direct access to the internal Result.value field.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl

class StateMachineContinuation(val outer: StepRunner, continuation: ContinuationImpl?) : ContinuationImpl(continuation) {
    var result: Any? = null
    var done: Boolean = false
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // the resumed state machine reads the unboxed result value
        this.result = result.value
        // Marks the label's top bit without disturbing the stored step, then calls runSteps with
        // placeholder arguments and this continuation.
        this.label = label or Integer.MIN_VALUE
        return outer.runSteps(null, 0, null, 0, 0, 0, this)
    }
}
