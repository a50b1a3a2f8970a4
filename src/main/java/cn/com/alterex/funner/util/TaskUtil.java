package cn.com.alterex.funner.util;

import android.os.AsyncTask;

public class TaskUtil {

	/** Runs the task on the shared thread pool, beside other tasks rather than after them. */
	@SafeVarargs
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		// Without the executor, execute() would queue tasks on one serial thread.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
