package unnamed;

import java.util.Arrays;
import java.util.Objects;

public final class KeyFeature {
  public final Object key;
  public final Object feature;

  public KeyFeature(Object key, Object feature) {
    this.key = key;
    this.feature = feature;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof KeyFeature)) {
      return false;
    }
    KeyFeature that = (KeyFeature) obj;
    return Objects.equals(this.key, that.key) && Objects.equals(this.feature, that.feature);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {key, feature});
  }

  @Override
  public String toString() {
    return "KeyFeature{key=" + key + ", feature=" + feature + "}";
  }
}
