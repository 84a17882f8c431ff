/*
 * Each task wraps doInBackground in one FutureTask. executeOnExecutor runs onPreExecute, stores
 * the params and hands the FutureTask to an executor; when the work ends, done posts either
 * onPostExecute or onCancelled to the main looper. Because a FutureTask runs only once, a task
 * instance does its background work at most once.
 */
package com.obmemex.android.uhub.gallery;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 * AsyncTask with executeOnExecutor on every API level. onPreExecute runs on the calling thread,
 * doInBackground on the executor, and progress and the result are posted to the main looper.
 * execute() runs tasks one at a time on SERIAL_EXECUTOR; long transfers use LOAD_THREAD_EXECUTOR so
 * they do not hold up the serial queue.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AsyncTask");
			// Daemon threads do not keep the VM from exiting.
			thread.setDaemon(true);
			return thread;
		}
	};

	public static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(THREAD_FACTORY);

	/**
	 * For image loading, so pictures do not queue behind server requests.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(3, THREAD_FACTORY);

	/**
	 * For uploads and downloads; the services limit how many run at once.
	 */
	public static final Executor LOAD_THREAD_EXECUTOR = Executors.newCachedThreadPool(THREAD_FACTORY);

	private final Handler handler = new Handler(Looper.getMainLooper());

	private Params[] params;

	private final FutureTask<Result> future = new FutureTask<Result>(new Callable<Result>() {
		public Result call() {
			return doInBackground(params);
		}
	}) {
		@Override
		protected void done() {
			Result result = null;
			try {
				// A cancelled task ends in CancellationException and keeps result null; only
				// onCancelled then runs.
				result = get();
			} catch (InterruptedException e) {
			} catch (CancellationException e) {
			} catch (ExecutionException e) {
				// A failure thrown by doInBackground is rethrown from done on the worker thread,
				// and no callback is posted.
				throw new RuntimeException(e.getCause());
			}
			final Result posted = result;
			handler.post(new Runnable() {
				public void run() {
					// Cancellation decides the callback: onCancelled gets no result, while
					// onPostExecute gets the background result.
					if (isCancelled()) {
						onCancelled();
					} else {
						onPostExecute(posted);
					}
				}
			});
		}
	};

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(SERIAL_EXECUTOR, params);
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		onPreExecute();
		// Params are stored before exec.execute, so the worker thread sees them when call runs.
		this.params = params;
		exec.execute(future);
		return this;
	}

	protected final void publishProgress(final Progress... values) {
		// Progress from an already cancelled task is dropped; updates posted before the cancel
		// still arrive.
		if (!future.isCancelled()) {
			handler.post(new Runnable() {
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return future.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return future.isCancelled();
	}
}
