/*
 * Stand-in for Play Core's Task (com.google.android.play.core.tasks), which no registry serves:
 * a result that arrives later, with listeners called on the main thread as Play Core calls them.
 */
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds one result or exception once complete runs: listeners added before then wait in a list and
 * are posted to the main looper on completion, while later ones are posted at once, so each
 * listener runs after its add call returns.
 */
public class Task<ResultT> {

    private boolean complete = false;
    private ResultT result = null;
    private Exception exception = null;
    private final List<Runnable> waiting = new ArrayList<>();

    /** A task that runs the work on the main thread after the caller returns, never inside the call. */
    public static <T> Task<T> answerLater(final Callable<T> work) {
        final Task<T> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.complete(work.call(), null);
                } catch (Exception e) {
                    task.complete(null, e);
                }
            }
        });
        return task;
    }

    /**
     * Unlike Play Core tasks, which complete only once, a second call here overwrites the result,
     * and listeners already posted are not run again.
     */
    public void complete(ResultT result, Exception exception) {
        List<Runnable> ready;
        synchronized (this) {
            this.result = result;
            this.exception = exception;
            complete = true;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : ready) {
            post(r);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private synchronized Task<ResultT> whenDone(Runnable r) {
        if (complete) {
            post(r);
        } else {
            waiting.add(r);
        }
        return this;
    }

    public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
        return whenDone(new Runnable() {
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }

    public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
        return whenDone(new Runnable() {
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(result);
                }
            }
        });
    }

    public Task<ResultT> addOnFailureListener(final OnFailureListener listener) {
        return whenDone(new Runnable() {
            public void run() {
                if (!isSuccessful()) {
                    listener.onFailure(exception);
                }
            }
        });
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized ResultT getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeExecutionException(exception);
        }
        return result;
    }
}
