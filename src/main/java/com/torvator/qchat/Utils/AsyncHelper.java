package com.torvator.qchat.Utils;

import android.os.AsyncTask;

public class AsyncHelper {

	/**
	 * Runs the task on AsyncTask's thread pool, beside other tasks rather than after them.
	 */
	public static <P> void executeParallel(AsyncTask<P, ?, ?> task, P... params) {
		// The params reach doInBackground as passed.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
