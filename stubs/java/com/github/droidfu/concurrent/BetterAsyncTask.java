/*
 * Stand-in for droid-fu's BetterAsyncTask (the library is not served): an AsyncTask that runs
 * doCheckedInBackground off the main thread, then hands its result to after, or the exception it
 * threw to handleError, on the main thread.
 */
package com.github.droidfu.concurrent;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BetterAsyncTask<ParameterT, ProgressT, ReturnT> extends AsyncTask<ParameterT, ProgressT, ReturnT> {

	private final Context context;
	private Exception error;

	public BetterAsyncTask(Context context) {
		this.context = context;
	}

	protected ReturnT doCheckedInBackground(Context context, ParameterT... params) throws Exception {
		return null;
	}

	protected abstract void after(Context context, ReturnT result);

	protected abstract void handleError(Context context, Exception error);

	@Override
	protected final ReturnT doInBackground(ParameterT... params) {
		try {
			return doCheckedInBackground(context, params);
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	protected final void onPostExecute(ReturnT result) {
		if (error != null) {
			handleError(context, error);
		} else {
			after(context, result);
		}
	}
}
