/*
 * Holds one run configuration for an acceleratable pipeline: the pipeline id, the base detector
 * options, a config name, whether a mini benchmark is required, and the benchmark result.
 * Instances are created only through the nested Builder, and toBuilder copies the fields back so
 * that a modified copy can be made. cloneBaseOptionsWithConfig applies the config name to the base
 * options for non-benchmark use.
 */
package com.google.mlkit.acceleration.internal;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import unnamed.ToStringHelper;
import unnamed.ToStringNode;

public class RunConfig<OptionsT extends AcceleratableDetectorOptions<OptionsT>> {

  private final PipelineId pipelineId;
  private final MiniBenchmarkResult miniBenchmarkResult;
  private final String configName;
  private final boolean miniBenchmarkRequired;
  private final AcceleratableDetectorOptions baseOptions;

  /**
   * No field is checked here; any Builder field left unset stays null, or false for
   * miniBenchmarkRequired.
   */
  private RunConfig(Builder<OptionsT> builder) {
    pipelineId = builder.pipelineId;
    baseOptions = builder.baseOptions;
    configName = builder.configName;
    miniBenchmarkRequired = builder.miniBenchmarkRequired;
    miniBenchmarkResult = builder.miniBenchmarkResult;
  }

  @VisibleForTesting
  @Override
  public final String toString() {
    // Chains a "configName" entry and a "miniBenchmarkResult" entry onto the helper.
    ToStringHelper helper = new ToStringHelper(21);
    // Each node is linked after the helper's current tail, and the tail then moves to the last
    // node so the helper prints both entries. The output includes only configName and
    // miniBenchmarkResult; pipelineId, baseOptions and miniBenchmarkRequired are left out.
    ToStringNode configNameNode = new ToStringNode(11);
    ((ToStringNode) helper.tail).next = configNameNode;
    configNameNode.value = configName;
    configNameNode.name = "configName";
    ToStringNode resultNode = new ToStringNode(11);
    configNameNode.next = resultNode;
    helper.tail = resultNode;
    resultNode.value = miniBenchmarkResult;
    resultNode.name = "miniBenchmarkResult";
    return helper.toString();
  }

  @NonNull
  public final AcceleratableDetectorOptions getBaseOptions() {
    return baseOptions;
  }

  @NonNull
  public final AcceleratableDetectorOptions cloneBaseOptionsWithConfig() {
    // The clone always takes this config's name and is never marked for benchmark. The cast is
    // needed because baseOptions is held as a raw type.
    return (AcceleratableDetectorOptions)
        baseOptions.cloneWithRunConfigAssigned(configName, /* isForBenchmark= */ false);
  }

  @NonNull
  public final MiniBenchmarkResult getMiniBenchmarkResult() {
    return miniBenchmarkResult;
  }

  @NonNull
  public final Builder<OptionsT> toBuilder() {
    // Every field is copied, so calling build() on the result with no further setters gives a
    // RunConfig with the same values. The raw baseOptions is cast back to OptionsT without a
    // check.
    return new Builder<OptionsT>()
        .setPipelineId(pipelineId)
        .setBaseOptions((OptionsT) baseOptions)
        .setConfigName(configName)
        .setMiniBenchmarkRequired(miniBenchmarkRequired)
        .setMiniBenchmarkResult(miniBenchmarkResult);
  }

  @NonNull
  public final String getConfigName() {
    return configName;
  }

  public final boolean isDefaultConfig() {
    // Compares by string content, so a null configName gives false.
    return "default_config".equals(configName);
  }

  public final boolean isMiniBenchmarkRequired() {
    return miniBenchmarkRequired;
  }

  /** Builder for run config. */
  public static class Builder<OptionsT extends AcceleratableDetectorOptions<OptionsT>> {

    /**
     * All fields start as null or false. The setters overwrite them without checks and return this
     * for chaining.
     */
    private PipelineId pipelineId;
    private MiniBenchmarkResult miniBenchmarkResult;
    private String configName;
    private boolean miniBenchmarkRequired;
    private AcceleratableDetectorOptions baseOptions;

    @NonNull
    public Builder<OptionsT> setPipelineId(@NonNull PipelineId pipelineId) {
      this.pipelineId = pipelineId;
      return this;
    }

    /** Assigns accelerable options instance. */
    @NonNull
    public Builder<OptionsT> setBaseOptions(@NonNull OptionsT baseOptions) {
      this.baseOptions = baseOptions;
      return this;
    }

    @NonNull
    public Builder<OptionsT> setMiniBenchmarkResult(
        @NonNull MiniBenchmarkResult miniBenchmarkResult) {
      this.miniBenchmarkResult = miniBenchmarkResult;
      return this;
    }

    @NonNull
    public Builder<OptionsT> setConfigName(@NonNull String configName) {
      this.configName = configName;
      return this;
    }

    @NonNull
    public Builder<OptionsT> setMiniBenchmarkRequired(boolean miniBenchmarkRequired) {
      this.miniBenchmarkRequired = miniBenchmarkRequired;
      return this;
    }

    @NonNull
    public RunConfig<OptionsT> build() {
      return new RunConfig<>(this);
    }
  }
}
