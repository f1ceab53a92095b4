/*
 * Gives each holder its own closeable handle on a shared resource. The shared KindedContainer
 * holds the resource first, its RefCounter second and its FinalizerSlot third. retain atomically
 * adds a reference and returns a new wrapper over the same state, while close drops this handle's
 * reference at most once; the last close releases the resource by its type. unwrap answers for the
 * wrapper's own types and otherwise asks the delegate.
 */
package unnamed

import android.content.res.TypedArray
import android.media.Image
import android.media.MediaDrm
import android.media.MediaMetadataRetriever

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

import kotlin.reflect.KClass

class RefCountedWrapper(
    @JvmField val delegate: SharedResource,
    @JvmField val state: KindedContainer
) : SharedResource {
    
    /**
     * Per wrapper, so closing the same handle twice decrements the shared count once.
     */
    @JvmField
    val closedFlag: AtomicFlag = AtomicFlags.create(false)
    
    fun retain(): RefCountedWrapper? {
        val wrapper = if (closedFlag.isSet()) {
            null
        } else {
            val container = state
            val counter = container.second as RefCounter
            var current: Int
            var next: Int
            // Adds a reference unless the count has already dropped to zero
            do {
                current = counter.count
                // A count of 2 becomes 3, but 0 stays 0 so a released resource is never revived;
                // the CAS loop retries when another thread changed the count.
                next = if (current == 0) 0 else current + 1
            } while (!RefCounter.countUpdater.compareAndSet(counter, current, next))
            // A new wrapper comes back only if the count was nonzero and the resource is still
            // present; otherwise null reaches failWith.
            if ((if (next != 0) container.first as SharedResource? else null) != null) RefCountedWrapper(delegate, state)
            else null
        }
        if (wrapper != null) {
            return wrapper
        }
        Failures.failWith("Required value was null.")
        return null
    }
    
    override fun close() {
        // The count is decremented only when trySet reports success.
        if (closedFlag.trySet()) {
            val container = state
            val counter = container.second as RefCounter
            // Zero means this was the last reference.
            if (RefCounter.countUpdater.decrementAndGet(counter) == 0) {
                val slot = container.third as FinalizerSlot
                // the registered finalizer must still be present
                FinalizerSlot.valueUpdater.getAndSet(slot, null) as Finalizer
                val resource: Any? = container.first as SharedResource?
                when(resource){
                    is AutoCloseable -> {
                        resource.close()
                    }
                    is ExecutorService -> {
                        // The common pool is never shut down; others are waited on in one-day
                        // slices, the first interrupt escalates to shutdownNow, and the interrupt
                        // status is restored afterwards.
                        if (resource !== ForkJoinPool.commonPool()) {
                            var terminated = resource.isTerminated
                            if (!terminated) {
                                resource.shutdown()
                                var interrupted = false
                                while (!terminated) {
                                    try {
                                        terminated = resource.awaitTermination(1L, TimeUnit.DAYS)
                                    } catch (_: InterruptedException) {
                                        if (!interrupted) {
                                            resource.shutdownNow()
                                            interrupted = true
                                        }
                                    }
                                }
                                if (interrupted) {
                                    Thread.currentThread().interrupt()
                                }
                            }
                        }
                    }
                    is TypedArray -> {
                        resource.recycle()
                    }
                    is MediaMetadataRetriever -> {
                        resource.release()
                    }
                    is MediaDrm -> {
                        resource.release()
                    }
                    else -> {
                        // Resources of any other type go to ClosableFallback.unsupported.
                        ClosableFallback.unsupported()
                    }
                }
            }
        }
    }
    
    override fun unwrap(kc: KClass<*>): Any? {
        // A closed wrapper yields null for every class.
        if (closedFlag.isSet()) return null
        when (kc) {
            RefCountedWrapper::class, SharedResource::class, Unwrappable::class -> return this
            // Requesting Image always throws instead of reaching the delegate.
            Image::class -> throw UnsupportedOperationException(
                "Cannot unwrap $this as android.media.Image. Use setFinalizer" +
                        "instead and close all outstanding references."
            )
        }
        return delegate.unwrap(kc)
    }
    
    
    override fun toString(): String {
        return delegate.toString()
    }
    
}
