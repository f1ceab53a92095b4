/*
 * Once the transition has settled, meaning its current state equals its target, and either the
 * back stack is empty or the target is the tracked entry, releases every entry in the observed
 * list through the host's store. It then drops all size entries except the target route's.
 * Otherwise it does nothing.
 */
package unnamed

import androidx.collection.MutableObjectFloatMap
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// 过渡结束且目标条目与返回栈一致时，释放可见条目，并移除其他路由的记录。
class TransitionCleanupCoroutine(val transition: Transition<BackStackEntryHolder>, val manager: ItemHolder, val backStackEntry: BackStackEntryHolder, val size: MutableObjectFloatMap<String>, val sizeEstimates: State<List<BackStackEntryHolder>>, val navController: TransitionHost) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if ((transition.currentState == transition.targetState) && (manager.navigation.backStack.lastOrNull() == null || (transition.targetState == backStackEntry))) {
              for (entry in sizeEstimates.value) {
                // The store is fetched again for each entry rather than once before the loop.
                val store = this.navController.store()
                store.release(entry)
              }
              val sizes: MutableObjectFloatMap<String> = this.size
              sizes.removeIf { key, _ -> key != transition.targetState.route }
            }
  }
}
