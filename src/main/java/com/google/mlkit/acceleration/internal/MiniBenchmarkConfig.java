package com.google.mlkit.acceleration.internal;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.List;

import unnamed.MiniBenchmarkDetector;

/** Provides metadata used by mini benchmark controller. */
public interface MiniBenchmarkConfig<
    OptionsT extends AcceleratableDetectorOptions<OptionsT>, InputT, ResultT> {

  /**
   * Gets the worker class that runs all mini benchmark steps including model downloading, inference
   * and correctness check.
   */
  @NonNull
  Class<? extends MiniBenchmarkWorker<OptionsT, InputT, ResultT>> getWorkerClass();

  /**
   * Initializes a detector to run mini benchmark correctness check. Callers should handle detector
   * close to avoid leak.
   */
  @NonNull
  MiniBenchmarkDetector initDetectorForCorrectnessBenchmark(
      @NonNull OptionsT acceleratableDetectorOptions);

  /** Close detector */
  MiniBenchmarkDetector closeDetector();

  /** Gets true if device needs to be idle for mini benchmark. */
  boolean requireDeviceIdle();

  /** Gets the default option instance in decoder style. */
  @NonNull
  OptionsT getDefaultOptionsAsDecoder();

  /**
   * Initializes a detector to run mini benchmark latency measurement. Callers should handle detector
   * close to avoid leak.
   */
  @NonNull
  MiniBenchmarkDetector initDetectorForLatencyBenchmark(
      @NonNull OptionsT acceleratableDetectorOptions);

  /** Runs detector. */
  MiniBenchmarkDetector runDetector(InputT input);

  /** Gets a list of inputs and their expected results used to compute correctness score */
  @NonNull
  List<Pair<InputT, ResultT>> getInputsWithExpectedResults(@NonNull OptionsT optionsInDecoderStyle);

  /** Computes a score from the actual and expected results */
  float getCorrectnessScore(InputT input, ResultT expected, ResultT actual);

  /** Gets the number of times a latency benchmark shall be repeated. */
  int getLatencyBenchmarkRepetitionNumber();

  /** Gets the timeout for each mini benchmark task, in seconds. */
  int getTaskTimeoutSeconds();

  /** Gets the maximum attempts to re-try failed mini benchmark tasks. */
  int getMaxRetryCount();

  /** Gets the correctness score threshold. */
  float getCorrectnessScoreThreshold();
}
