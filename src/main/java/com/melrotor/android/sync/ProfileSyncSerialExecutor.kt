/*
 * Runs suspending operations one at a time, so each run waits until the previous one finishes.
 */
package com.melrotor.android.sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ProfileSyncSerialExecutor {
  private val mutex = Mutex()

  suspend fun <T> run(operation: suspend () -> T): T =
    mutex.withLock {
      // Mutex is not reentrant, so calling run from inside an operation suspends forever.
      operation()
    }
}
