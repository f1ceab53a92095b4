/*
 * Wraps a failure from the acceleration infrastructure as a checked exception that carries one of
 * two error types and, for GPU-info failures caused by a GpuInfoException, that cause's error
 * code.
 */
package com.google.mlkit.acceleration.internal;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import unnamed.GpuInfoException;

/** The mlkit acceleration infra error */
public class AccelerationInfraException extends Exception {
  /** Failure type when accessing accelerationd local storage. */
  public static final int STORAGE_ACCESS_ERROR = 1;

  /** Failure type when getting GPU info. */
  public static final int GET_GPU_INFO_ERROR = 2;

  /** mlkit acceleration infra error codes */
  @IntDef({
    STORAGE_ACCESS_ERROR,
    GET_GPU_INFO_ERROR,
  })
  @Retention(RetentionPolicy.SOURCE)
  public @interface ErrorType {}

  @ErrorType private final int errorType;
  private final int errorCode;

  public AccelerationInfraException(int errorType, Throwable e) {
    super("Acceleration infra failed with error " + errorType, e);

    this.errorType = errorType;
    // A real code is kept only when the type is GET_GPU_INFO_ERROR and the cause is a
    // GpuInfoException; any other case, including a null cause, stores -1.
    this.errorCode =
        (errorType == GET_GPU_INFO_ERROR && e instanceof GpuInfoException)
            ? ((GpuInfoException) e).errorCode
            : -1;
  }

  public int getErrorCode() {
    return errorCode;
  }

  @ErrorType
  public int getErrorType() {
    return errorType;
  }

  public static AccelerationInfraException wrapGpuInfoError(Throwable e) {
    return new AccelerationInfraException(GET_GPU_INFO_ERROR, e);
  }
}
