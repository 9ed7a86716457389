package com.wellaren.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A background task: onPreExecute runs on the caller's thread, doInBackground on one worker thread that
 * runs the tasks one at a time in the order they were started, then onPostExecute (or onCancelled, after
 * cancel()) on the main thread.
 */
public abstract class BaseAsyncTask {

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    private static final Executor WORKER = Executors.newSingleThreadExecutor();

    public volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    protected abstract Object doInBackground();

    protected abstract void onPreExecute();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();

    public final void execute(Void... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = doInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            onCancelled();
                        } else {
                            onPostExecute(result);
                        }
                        status = TaskStatus.FINISHED;
                    }
                });
            }
        });
    }

    public final void cancel() {
        cancelled = true;
    }
}
