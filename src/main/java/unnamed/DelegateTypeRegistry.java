/*
 * Records the protobuf type name for InferenceDelegate in a shared static map, and refuses to
 * overwrite a different name already stored there.
 */
package unnamed;

import com.google.android.gms.internal.mlkit_vision_mediapipe.zzhu;

import java.util.HashMap;

public abstract class DelegateTypeRegistry {
  public static final TypeNameMap registry = new TypeNameMap(1);

  public static void register() {
    HashMap typeNames = DelegateTypeRegistry.registry.entries;
    // A repeated register() call with the same name passes this check and just re-puts the entry;
    // only a conflicting name throws.
    if (typeNames.containsKey(InferenceDelegate.class)
        && !((String) typeNames.get(InferenceDelegate.class)).equals("drishti.InferenceCalculatorOptions.Delegate")) {
      throw new zzhu(6,
          "Protobuf type name: drishti.InferenceCalculatorOptions.Delegate conflicts with: "
              .concat(String.valueOf((String) typeNames.get(InferenceDelegate.class))));
    }
    typeNames.put(
        InferenceDelegate.class, "drishti.InferenceCalculatorOptions.Delegate");
  }
}
