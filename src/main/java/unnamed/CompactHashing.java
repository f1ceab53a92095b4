/*
 * Removes entries from a compact hash layout. The bucket table holds 1-based links and uses the
 * smallest array type that fits. Each value in the entries array holds a hash prefix above mask
 * and the next link below it.
 */
package unnamed;

public abstract class CompactHashing {
  public static int removeEntry(Object key, Object value, int mask, Object table, int[] entries, Object[] keys, Object[] values) {
    // A null key hashes as 0; the hashCode is multiplied, rotated and multiplied again before mask
    // takes its low bits as the bucket.
    int hash = 0x1b873593 * Integer.rotateLeft((key == null ? 0 : key.hashCode()) * 0xcc9e2d51, 15);
    int tableIndex = hash & mask;
    int next = tableGet(tableIndex, table);
    // A link of 0 marks an empty bucket or the end of a chain, which is why links are the entry
    // index plus one.
    if (next == 0) {
      return -1;
    }
    int hashPrefixMask = ~mask;
    int hashPrefix = hash & hashPrefixMask;
    int lastEntryIndex = -1;
    while (true) {
      int entryIndex = next - 1;
      int entry = entries[entryIndex];
      next = entry & mask;
      if ((entry & hashPrefixMask) == hashPrefix
          && java.util.Objects.equals(key, keys[entryIndex])
          && (values == null || java.util.Objects.equals(value, values[entryIndex]))) {
        if (lastEntryIndex == -1) {
          // When the match heads the chain, the bucket now points at the matched entry's
          // successor.
          tableSet(tableIndex, next, table);
          return entryIndex;
        }
        // Unlinks a middle entry by giving its predecessor the successor link while keeping the
        // predecessor's hash prefix bits.
        entries[lastEntryIndex] = entries[lastEntryIndex] & hashPrefixMask | next & mask;
        return entryIndex;
      }
      if (next == 0) {
        return -1;
      }
      lastEntryIndex = entryIndex;
    }
  }

  public static int tableGet(int i, Object table) {
    if (table instanceof byte[]) {
      return ((byte[]) table)[i] & 255;
    } else if (!(table instanceof short[])) {
      return ((int[]) table)[i];
    } else {
      return ((short[]) table)[i] & 65535;
    }
  }

  public static Object createTable(int i) {
    // Sizes must be powers of two from 2 to 2^30; 256 gives byte[256], 512 gives short[512], and
    // 300 throws.
    if (i < 2 || i > 1073741824 || Integer.highestOneBit(i) != i) {
      throw new IllegalArgumentException(ComposePathUtils.concatIntAndString(i, "must be power of 2 between 2^1 and 2^30: "));
    } else if (i <= 256) {
      return new byte[i];
    } else {
      if (i <= 65536) {
        return new short[i];
      }
      return new int[i];
    }
  }

  public static void tableSet(int i, int value, Object table) {
    if (table instanceof byte[]) {
      ((byte[]) table)[i] = (byte) value;
    } else if (table instanceof short[]) {
      ((short[]) table)[i] = (short) value;
    } else {
      ((int[]) table)[i] = value;
    }
  }
}
