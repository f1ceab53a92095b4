/*
 * Immutable value holder for the four strings of a PipelineId. Equality and hashing use all four
 * fields, so instances compare by content, and toString lists the fields in declaration order.
 */
package com.google.mlkit.acceleration.internal;

import androidx.annotation.NonNull;

final class AutoValue_PipelineId extends PipelineId {

  private final String namespace;
  private final String name;
  private final String clientLibraryName;
  private final String clientLibraryVersion;

  AutoValue_PipelineId(
      String namespace,
      String name,
      String clientLibraryName,
      String clientLibraryVersion) {
    this.namespace = namespace;
    this.name = name;
    this.clientLibraryName = clientLibraryName;
    this.clientLibraryVersion = clientLibraryVersion;
  }

  @Override
  @NonNull
  public String getNamespace() {
    return namespace;
  }

  @Override
  @NonNull
  public String getName() {
    return name;
  }

  @Override
  @NonNull
  public String getClientLibraryName() {
    return clientLibraryName;
  }

  @Override
  @NonNull
  public String getClientLibraryVersion() {
    return clientLibraryVersion;
  }

  @Override
  public final String toString() {
    return "PipelineId{"
        + "namespace=" + namespace
        + ", name=" + name
        + ", clientLibraryName=" + clientLibraryName
        + ", clientLibraryVersion=" + clientLibraryVersion
        + "}";
  }

  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The other object is read through the PipelineId getters, so any PipelineId subtype with the
    // same four strings counts as equal.
    if (o instanceof PipelineId) {
      PipelineId that = (PipelineId) o;
      // The fields are dereferenced directly, so this relies on all four being non-null.
      return (this.namespace.equals(that.getNamespace()))
           && (this.name.equals(that.getName()))
           && (this.clientLibraryName.equals(that.getClientLibraryName()))
           && (this.clientLibraryVersion.equals(that.getClientLibraryVersion()));
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Each field's hash is folded into the accumulator by multiplying by 1000003 and then XOR-ing,
    // in field order. Int overflow simply wraps. Because of the ordering, swapping two field
    // values generally changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= namespace.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= clientLibraryName.hashCode();
    h$ *= 1000003;
    h$ ^= clientLibraryVersion.hashCode();
    return h$;
  }

}
