// Stand-in for Play services' Task (com.google.android.gms:play-services-tasks), which no registry
// here serves: a task of the sign-in and payment stand-ins, always already complete.
package com.google.android.gms.tasks;

public class Task<T> {
  private final T result;
  private final Exception exception;

  private Task(T result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public static <T> Task<T> forResult(T result) {
    return new Task<>(result, null);
  }

  public static <T> Task<T> forException(Exception exception) {
    return new Task<>(null, exception);
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
    if (exceptionType.isInstance(exception)) {
      throw exceptionType.cast(exception);
    }
    if (exception != null) {
      // Play services throws RuntimeExecutionException here; this stub throws
      // IllegalStateException.
      throw new IllegalStateException(exception);
    }
    return result;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    listener.onComplete(this);
    return this;
  }
}
