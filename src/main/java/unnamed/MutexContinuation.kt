/*
 * Coroutine frame for LockedOperation.execute: it keeps mutex and label across suspension; on
 * resume it stores the result, sets label's top bit and re-enters execute.
 */
package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl

import kotlinx.coroutines.sync.Mutex

class MutexContinuation(@JvmField val owner: LockedOperation, impl: ContinuationImpl) :
    ContinuationImpl(impl) {
    @JvmField
    var mutex: Mutex? = null
    @JvmField
    var result: Any? = null
    @JvmField
    var label = 0
    
    
    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.execute(this)
    }
}
