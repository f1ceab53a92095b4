/*
 * Bundles stream setup data: a mutable list of ne items, three read-only list views, a capture
 * configuration and optional session details. createDefault builds an empty bundle around a newly
 * assembled xt, and flattenItems expands the items into one flat list.
 */
package unnamed;

import android.hardware.camera2.params.InputConfiguration;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the output items and unmodifiable lists of a stream configuration.
 */
public final class StreamConfigBundle {
   /**
    * Arrays.asList makes this list fixed-size: set works, but add or remove throws
    * UnsupportedOperationException.
    */
   public static final List ALLOWED_CODES = Arrays.asList(1, 5, 3);
   /**
    * Kept as the caller's own ArrayList, so later changes by the caller show through. The three
    * lists below are unmodifiable views that still mirror their backing lists.
    */
   public final ArrayList items;
   public final List inputs;
   public final List outputs;
   public final List extras;
   public final gn1 sessionState;
   public final xt captureConfig;
   public final InputConfiguration inputConfig;
   public final int sessionType;
   public final ne sessionConfig;

   public StreamConfigBundle(
      ArrayList items,
      ArrayList inputs,
      ArrayList outputs,
      ArrayList extras,
      xt captureConfig,
      gn1 sessionState,
      InputConfiguration inputConfig,
      int sessionType,
      ne sessionConfig
   ) {
      this.items = items;
      this.inputs = Collections.unmodifiableList(inputs);
      this.outputs = Collections.unmodifiableList(outputs);
      this.extras = Collections.unmodifiableList(extras);
      this.sessionState = sessionState;
      this.captureConfig = captureConfig;
      this.inputConfig = inputConfig;
      this.sessionType = sessionType;
      this.sessionConfig = sessionConfig;
   }

   public static StreamConfigBundle createDefault() {
      ArrayList items = new ArrayList();
      ArrayList inputs = new ArrayList(0);
      ArrayList outputs = new ArrayList(0);
      ArrayList extras = new ArrayList(0);
      HashSet surfaceSet = new HashSet();
      l11 mutableOptions = l11.j();
      ArrayList callbacks = new ArrayList();
      fv1 mutableTags = n11.a();
      Object unusedDefault = xt.f;
      ArrayList surfaces = new ArrayList(surfaceSet);
      p61 options = p61.c(mutableOptions);
      ArrayList callbackCopy = new ArrayList(callbacks);
      fv1 emptyTags = fv1.b;
      ArrayMap tagMap = new ArrayMap();
      ArrayMap sourceMap = mutableTags.a;

      // Copy the tags into a fresh map for the capture configuration
      for (String key : (Set<String>) sourceMap.keySet()) {
         tagMap.put(key, sourceMap.get(key));
      }

      fv1 tags = new fv1(tagMap);
      // The capture config gets copies of the surface and callback lists, the options snapshot,
      // the copied tags and -1 as its integer argument.
      xt defaultCaptureConfig = new xt(surfaces, options, -1, callbackCopy, tags);
      // Session state, input configuration and session config are null and session type is 0, so
      // readers of a default bundle see these empty values.
      return new StreamConfigBundle(items, inputs, outputs, extras, defaultCaptureConfig, null, null, 0, null);
   }

   public final List flattenItems() {
      ArrayList result = new ArrayList();
      ArrayList items = this.items;
      int size = items.size();
      int i = 0;

      // Each item contributes its main entry followed by its nested entries
      while (i < size) {
         Object item = items.get(i);
         i++;
         ne config = (ne) item;
         result.add(config.a);
         for (q50 nested : (List<q50>) config.b) {
            result.add(nested);
         }
      }

      // The result is a read-only view over a new list, so it does not follow later changes to
      // items.
      return Collections.unmodifiableList(result);
   }
}
