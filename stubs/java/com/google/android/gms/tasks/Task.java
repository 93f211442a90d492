/*
 * Stand-in for Play services' Task (com.google.android.gms.tasks), which no registry serves:
 * an answer of the stand-in services, with listeners called later on the main thread.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** The stand-in services answer with this: a finished task (exception null means success). */
    public static <T> Task<T> done(T result, Exception exception) {
        return new Task<T>(result, exception);
    }

    private Task<TResult> later(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public TResult getResult() {
        if (exception != null) {
            // A failed task throws IllegalStateException here, unlike Play services, whose
            // getResult throws RuntimeExecutionException with the failure as its cause.
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return later(new Runnable() {
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(result);
                }
            }
        });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return later(new Runnable() {
            public void run() {
                if (!isSuccessful()) {
                    listener.onFailure(exception);
                }
            }
        });
    }

    /**
     * The activity is ignored in this stub; in Play services an activity-scoped listener is
     * removed when that activity stops.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
        return later(new Runnable() {
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }
}
