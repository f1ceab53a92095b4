/*
 * Holds a coroutine scope together with a lock object created for each instance, so instances
 * never share a monitor.
 */
package unnamed;

import java.util.LinkedHashSet;

import kotlinx.coroutines.CoroutineScope;

public final class ScopeHolder {
   public final CoroutineScope scope;
   public final Object lock;

   public ScopeHolder(Object firstDependency, Object secondDependency, CoroutineScope scope) {
      super();
      this.scope = scope;
      this.lock = new Object();
      new LinkedHashSet<>();
   }
}
