/*
 * Immutable pair of a ServiceKey and a ServiceFeature, with value-based equality, hashing and a
 * labelled string form.
 */
package unnamed;

import java.util.Arrays;

public final class KeyFeature {
  public final ServiceKey key;
  public final ServiceFeature feature;

  public KeyFeature(ServiceKey key, ServiceFeature feature) {
    this.key = key;
    this.feature = feature;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof KeyFeature)) {
      return false;
    }
    KeyFeature that = (KeyFeature) obj;
    // Both fields must match through ObjectComparison.equal; the class is final, so the instanceof
    // check cannot admit a subclass.
    return ObjectComparison.equal(this.key, that.key) && ObjectComparison.equal(this.feature, that.feature);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal pairs always hash alike.
    return Arrays.hashCode(new Object[] {key, feature});
  }

  @Override
  public String toString() {
    FieldStringBuilder builder = new FieldStringBuilder(this);
    builder.add(key, "key");
    builder.add(feature, "feature");
    return builder.toString();
  }
}
