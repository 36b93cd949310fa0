/*
 * Wraps an AsyncTask so subclasses override plain hooks instead. doInBackground runs on a worker
 * thread. Then onPostExecute or onError runs on the main thread, followed by onComplete, unless
 * the task was cancelled. A Throwable from doInBackground is caught, logged through Crashlytics
 * and passed to onError rather than propagating. Each instance owns one AsyncTask, so
 * executeInParallel starts work once; AsyncTask rejects a second execute.
 */
package com.velvivio.app.utils;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.velvivio.app.replacements.Crashlytics;

@SuppressWarnings("UnusedDeclaration")
public abstract class Async<T> {

    protected void onPreExecute() { }

    protected void onPostExecute( T result ) { }

    protected abstract T doInBackground();

    protected void onError( Throwable thrown ) { }

    protected void onComplete() { }

    /**
     * Read only through the public isCancelled. Inside the inner task, unqualified isCancelled()
     * calls resolve to AsyncTask's own flag, which cancel also sets.
     */
    private volatile boolean isCancelled = false;

    private final AsyncTask<Void, Void, T> task = new AsyncTask<Void, Void, T>() {
        private Throwable thrown;

        @Override
        protected void onPreExecute() {
            if( ! isCancelled() ) {
                Async.this.onPreExecute();
            }
        }

        @Override
        protected T doInBackground( Void... ignored ) {
            T output = null;

            if( ! isCancelled() && thrown == null ) {
                try {
                    output = Async.this.doInBackground();
                }
                catch( Throwable e ) {
                    // Kept for onPostExecute, which later runs on the main thread and routes to
                    // onError; output stays null.
                    thrown = e;
                    Crashlytics.logException( e );
                }
            }

            return output;
        }

        @Override
        protected void onPostExecute( T result ) {
            if( ! isCancelled() ) {
                if( thrown != null ) {
                    Async.this.onError( thrown );
                }
                else {
                    Async.this.onPostExecute( result );
                }
                // Runs after either outcome, so cleanup belongs here.
                Async.this.onComplete();
            }
        }
    };

    public void cancel() {
        isCancelled = true;
        // Passing true lets AsyncTask interrupt the worker thread if doInBackground is already
        // running.
        task.cancel( true );
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    @TargetApi( Build.VERSION_CODES.HONEYCOMB )
    public Async executeInParallel() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            // The pool executor lets this run alongside other tasks instead of queueing behind
            // them on the default serial executor.
            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, (Void) null  );
        }
        else {
            task.execute();
        }

        return this;
    }

}
