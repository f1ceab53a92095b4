/*
 * Holds a block with an optional priority and delay, plus a deferred that a(), b() and h() each
 * complete with the same ih1(3, null) value; only the first completion takes effect.
 */
package unnamed

import kotlinx.coroutines.CompletableDeferred

class CompletableSignal(
    val block: Function1<*, *>,
    val priority: Int?,
    val delayMs: Long?,
) : ll0 {
    @Volatile
    var handle: dj0? = null
    
    @Volatile
    var deadline: Long? = null
        
    var callback: lg1? = null
    val completion: CompletableDeferred<ih1> = CompletableDeferred()

    constructor(map: Map<*, *>) : this(vd1(map, 6), null, null)

    override fun a() {
        completion.complete(ih1(3, null))
    }

    override fun b() {
        completion.complete(ih1(3, null))
    }

    override fun h() {
        completion.complete(ih1(3, null))
    }
}
