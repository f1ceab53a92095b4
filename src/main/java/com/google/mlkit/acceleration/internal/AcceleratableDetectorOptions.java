package com.google.mlkit.acceleration.internal;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Interface for accelerable detector options. */
public interface AcceleratableDetectorOptions<OptionsT> {

  /** Helper class to encode key-value pairs into string */
  class KeyValueEncoder {

    /**
     * Pairs keep insertion order and may repeat a key, but the decoder rejects a repeated key.
     */
    private final List<Pair<String, String>> pairs = new ArrayList<>();

    @NonNull
    public static KeyValueEncoder newInstance() {
      return new KeyValueEncoder();
    }

    @CanIgnoreReturnValue
    @NonNull
    public KeyValueEncoder addInt(String key, int value) {
      // Ints are stored as decimal text, so the decoder can read them back with Integer.parseInt.
      return addString(key, "" + value);
    }

    @CanIgnoreReturnValue
    @NonNull
    public KeyValueEncoder addIntArray(String key, int[] values) {
      // A null array adds no entry, so the decoder returns null for the key, the same as for an
      // absent key.
      if (values == null) {
        return this;
      }

      // Each element is followed by " , ", so {1, 2} becomes "1 , 2 , ", ending with a trailing
      // separator.
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < values.length; i++) {
        builder.append(values[i]);
        builder.append(" , ");
      }
      return addString(key, builder.toString());
    }

    @CanIgnoreReturnValue
    @NonNull
    public KeyValueEncoder addBoolean(String key, boolean value) {
      return addString(key, "" + value);
    }

    @CanIgnoreReturnValue
    @NonNull
    public KeyValueEncoder addString(String key, String value) {
      // A null value adds no entry, so an absent key and a null value read back the same way.
      if (value == null) {
        return this;
      }

      pairs.add(new Pair<>(key, value));
      return this;
    }

    /**
     * Every pair is followed by " && ". For example, a=3 and b=true give "a == 3 && b == true &&
     * ". Keys and values must not contain " == " or " && ", or the output cannot be decoded back.
     */
    @NonNull
    public String encode() {
      StringBuilder builder = new StringBuilder();
      for (Pair<String, String> pair : pairs) {
        builder.append(pair.first);
        builder.append(" == ");
        builder.append(pair.second);
        builder.append(" && ");
      }

      return builder.toString();
    }
  }

  /** Helper class to decode string into key-value pairs */
  class KeyValueDecoder {

    private final Map<String, String> entries;

    /**
     * Rejects any chunk that does not split into exactly one key and one value. Rejects repeated
     * keys. The map keeps the encoded order.
     */
    private KeyValueDecoder(String str) {
      Splitter entrySplitter = Splitter.on(" && ");
      // Same separator, but empty chunks (such as the one after the trailing separator) are skipped.
      Splitter chunkSplitter = entrySplitter.omitEmptyStrings();
      Splitter pairSplitter = Splitter.on(" == ");
      Map<String, String> tempEntries = new LinkedHashMap<>();
      Objects.requireNonNull(str);
      Iterator<String> chunks = chunkSplitter.split(str).iterator();
      while (chunks.hasNext()) {
        String chunk = chunks.next();
        Iterator<String> itr = pairSplitter.split(chunk).iterator();

        // The key check runs before the value is read, so a repeated key is reported even when its
        // chunk is malformed.
        Preconditions.checkArgument(itr.hasNext(), "Chunk [%s] is not a valid entry", chunk);
        String key = itr.next();
        Preconditions.checkArgument(!tempEntries.containsKey(key), "Duplicate key [%s] found.", key);

        Preconditions.checkArgument(itr.hasNext(), "Chunk [%s] is not a valid entry", chunk);
        String val = itr.next();
        tempEntries.put(key, val);

        Preconditions.checkArgument(!itr.hasNext(), "Chunk [%s] is not a valid entry", chunk);
      }

      entries = Collections.unmodifiableMap(tempEntries);
    }

    @NonNull
    public static KeyValueDecoder newInstance(@NonNull String str) {
      return new KeyValueDecoder(str);
    }

    /**
     * Bad text gives null rather than an exception. The message is logged only when debug logging
     * is on for the tag.
     */
    @Nullable
    private static Integer parseInteger(String intStr) {
      if (intStr == null) {
        return null;
      }

      try {
        return Integer.parseInt(intStr);
      } catch (NumberFormatException e) {
        if (Log.isLoggable("AcceleratableOptions", Log.DEBUG)) {
          Log.d("AcceleratableOptions", "Value cannot be parsed to int: " + intStr);
        }
        return null;
      }
    }

    @Nullable
    public Integer getInt(String key) {
      return parseInteger(getString(key));
    }

    /**
     * This is all-or-nothing: one element that cannot be parsed makes the whole result null, not a
     * shorter array.
     */
    @Nullable
    public int[] getIntArray(String key) {
      String str = getString(key);
      if (str == null) {
        return null;
      }

      Splitter valueSplitter = Splitter.on(" , ");
      // Same separator, with trimmed values and empty values skipped.
      Splitter trimmingSplitter = valueSplitter.omitEmptyStrings().trimResults();
      List<Integer> values = new ArrayList<>();
      Iterator<String> valStrs = trimmingSplitter.split(str).iterator();
      while (valStrs.hasNext()) {
        Integer val = parseInteger(valStrs.next());
        if (val == null) {
          return null;
        }
        values.add(val);
      }

      int[] result = new int[values.size()];
      for (int i = 0; i < result.length; i++) {
        result[i] = values.get(i);
      }

      return result;
    }

    @Nullable
    public Boolean getBoolean(String key) {
      String str = getString(key);
      if (str == null) {
        return null;
      }

      // Only the exact lowercase "true" and "false" are accepted. Any other text, such as "TRUE",
      // gives null.
      if (Boolean.TRUE.toString().equals(str)) {
        return Boolean.TRUE;
      }

      if (Boolean.FALSE.toString().equals(str)) {
        return Boolean.FALSE;
      }

      return null;
    }

    @Nullable
    public String getString(String key) {
      return entries.get(key);
    }
  }

  /** Gets a string representation of the {@code OptionsT} object */
  @NonNull
  String encode();

  /** Constructs a {@code OptionsT} object from its string representation. */
  @NonNull
  OptionsT decode(@NonNull String str);

  /**
   * Gets true if this instance of {@code OptionsT} is for mini benchmark. See {@link
   * #cloneWithRunConfigAssigned(String, boolean)}.
   */
  boolean isForBenchmark();

  /** Gets configuration name to identify this instance. */
  @NonNull
  String getRunConfigName();

  /** Gets the list of preferred hardware configuarations. */
  int[] getPreferredHardwareConfigs();

  /**
   * Clones {@code OptionsT} object and assigns run config info: the config name and a flag telling
   * whether the clone is for mini benchmark.
   */
  @NonNull
  OptionsT cloneWithRunConfigAssigned(@NonNull String configName, boolean isForBenchmark);
}
