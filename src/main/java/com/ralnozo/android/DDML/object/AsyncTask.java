package com.ralnozo.android.DDML.object;

import android.os.Handler;
import android.os.Looper;

/**
 * A task whose background step runs on its own new thread, so it may wait for AsyncTaskAPI
 * replies (android.os.AsyncTask work) without holding up their executor. onPreExecute runs on the
 * calling thread, onPostExecute on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        // The handler is made before the thread starts, so the post reaches the main looper
        // whatever thread calls execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        onPreExecute();
        // Each call starts one new thread, never a pool, and nothing cancels it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If this throws, the thread ends and onPostExecute never runs.
                final Result result = doInBackground(params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }).start();
        return this;
    }
}
