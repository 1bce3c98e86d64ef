package com.ralvetia.liveclubs.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's AsyncTask. doInBackground runs on a shared pool that grows as needed, so tasks run
 * side by side rather than one after another. onPreExecute and onPostExecute run on the main
 * thread, also when execute is called from another thread (a push), in which case the task starts
 * once the main thread gets to it.
 */
public abstract class RalveTiaAsyncTask<Params, Progress, Result> {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final void execute(final Params... params) {
		Runnable start = new Runnable() {
			@Override
			public void run() {
				onPreExecute();
				EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						final Result result = doInBackground(params);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (!cancelled) onPostExecute(result);
							}
						});
					}
				});
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) start.run();
		else handler.post(start);
	}

	/**
	 * onPostExecute will not be called. A doInBackground already running is left to finish (its
	 * network reads would not stop on an interrupt), so the argument changes nothing.
	 */
	public final void cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
	}
}
