/*
 * Holds one coroutine Mutex for callers to share.
 */
package unnamed

import kotlinx.coroutines.sync.Mutex

class LockHolder {
    val mutex: Mutex = Mutex()
}
