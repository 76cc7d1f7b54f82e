/*
 * Runs one ITask on an executor thread and reports the outcome to a RequestListener on the main
 * thread. run executes the task and keeps any exception, then posts the report through a Handler
 * bound to the main looper. cancel only sets a flag that is read when that report runs; it does
 * not stop the task itself.
 */
package com.brivazo.sparrow.asyn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;

public class Request implements Runnable {
	private static final String TAG = "Request";

	private Handler handler;
	private Exception e;
	private boolean isCancel;
	private RequestListener requestListener;
	private ITask task;

	public Request(RequestListener requestListener,ITask task) {
		handler =  new Handler(Looper.getMainLooper());
		this.requestListener = requestListener;
		this.task = task;
	}

	@Override
	public void run() {
		Object result = null;
		try {
			result = this.task.execute();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			this.e = e;
		}

		onEnd(result);

	}

	public void cancel() {
		isCancel = true;
	}


	private void onEnd(final Object result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isCancel) {
					requestListener.onCancel(task.getId());
				} else {
					// A void method yields null from Method.invoke, so its task lands here as an
					// error with a null exception.
					if (e!=null||result == null) {
						requestListener.onError(task.getId(), e);
					} else {
						requestListener.onReuslt(result,task.getId());
					}
				}
			}
		});
	}

	public static Request executeAsynRequest( ITask task,RequestListener requestListener, ExecutorService taskPool){
		Request request = new Request(requestListener,task);
		taskPool.execute(request);
		return request;
	}
}
