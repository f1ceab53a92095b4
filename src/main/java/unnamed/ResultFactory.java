/*
 * A single-method contract for building a result from a response, a map and an index object.
 */
package unnamed;

import java.util.Map;

public interface ResultFactory {
    Object create(Object response, Map cache, Object index);
}
