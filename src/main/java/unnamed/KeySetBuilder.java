/*
 * Sorts a set of tracked keys into a new table, putting repeating keys in one map and all other
 * keys in another, and sets the default policy on that table.
 */
package unnamed;

import java.util.HashMap;
import java.util.Set;

public abstract class KeySetBuilder {
    public static final KeyPolicy DEFAULT_BUILDER = new KeyPolicy(1);

    public static KeyTable build(Set set) {
        KeyTable keyTable = new KeyTable();
        keyTable.mPolicy = KeySetBuilder.DEFAULT_BUILDER;
        for (TrackedKey key : (Set<TrackedKey>) set) {
            Checks.checkNotNull(key, "key");
            boolean repeating = key.repeating;
            HashMap repeatingKeys = keyTable.repeatingKeys;
            HashMap singleKeys = keyTable.singleKeys;
            if (repeating) {
                if (repeating) {
                    // Removing the key from the other map first keeps each key in only one of the
                    // two maps.
                    singleKeys.remove(key);
                    repeatingKeys.put(key, KeyTable.REPEATING);
                    continue;
                }
                CalibrationEventLogger.log("key must be repeating");
                return null;
            }
            repeatingKeys.remove(key);
            singleKeys.put(key, KeyTable.SINGLE);
        }
        return keyTable;
    }
}
