/*
 * Runs reflective method calls on a fixed pool of threads and hands each outcome to registered
 * callbacks. startAsynTask wraps the receiver and method name in an AsynMethodTask, submits it
 * through Request with this object as listener, and records a RunningTask under the task id.
 * Request reports back on the main thread through onReuslt, onError or onCancel. Each of these
 * calls executeCallback, which builds a CallbackResult, invokes the task's callbacks and drops the
 * entry. Cancelling removes entries first, so the later CANCEL report finds nothing to call.
 */
package com.brivazo.sparrow.manager;

import android.util.Log;

import com.brivazo.sparrow.asyn.AsynMethodTask;
import com.brivazo.sparrow.asyn.Callback;
import com.brivazo.sparrow.asyn.CallbackResult;
import com.brivazo.sparrow.asyn.ITask;
import com.brivazo.sparrow.asyn.Request;
import com.brivazo.sparrow.asyn.RequestListener;
import com.brivazo.sparrow.asyn.RunningTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager implements RequestListener {

	private static final String TAG = "TaskManager";

	private static TaskManager taskManager= null;

	/**
	 * Keyed by task id; an entry lives from startAsynTask until its report is handled or the task
	 * is cancelled.
	 */
	private Map<String,RunningTask> runningTasks;
	private ExecutorService taskPool;

	private TaskManager() {
		super();
		runningTasks = new HashMap<String, RunningTask>();
		// At most 30 tasks run at once; further submissions wait in the pool's queue.
		taskPool =  Executors.newFixedThreadPool(30);
	}

 	/**
 	 * Synchronized and rechecking null, so concurrent first calls from getInstance create only one
 	 * manager.
 	 */
 	public synchronized static void initializeInstance() {
		if(taskManager ==  null){
			taskManager = new TaskManager();
		}
	}
 
	public synchronized static void destoryInstance() {
		if(taskManager != null){
			// Cancels before shutdownNow, which interrupts running pool threads. The next
			// getInstance builds a fresh manager and pool.
			taskManager.cancelAllTask();
			taskManager.taskPool.shutdownNow();
			taskManager = null;
		}
	}
 
	public static TaskManager getInstance() {

		if (taskManager == null){
			initializeInstance();
		}

		return taskManager;
	}

	public void cancelAllTask() {
		RunningTask runningTask;
		synchronized (runningTasks) {
			for (Iterator<RunningTask> iterator = runningTasks.values().iterator();iterator.hasNext();) {
				runningTask = iterator.next();
				if ((runningTask != null)&&(runningTask.request != null)) {
					runningTask.request.cancel();
					runningTask.request = null;
				}
			}	
			// With the map cleared, the onCancel reports these requests post later find no entry,
			// so no callback receives CANCEL.
			runningTasks.clear();
		}
	}

	public void cancelTask(String taskName) {
		RunningTask currentTask;
		RunningTask wantedTask = null;
		// Matches by name, not id, and stops at the first match in HashMap order, so when several
		// tasks share a name only one is cancelled. An entry whose request is already null stays
		// in the map.
		for (Iterator<RunningTask> iterator = runningTasks.values().iterator();iterator.hasNext();) {
			currentTask = iterator.next();
			if (currentTask.taskName.equals(taskName)) {
				wantedTask = currentTask;
				break;
			}
		}
		if ((wantedTask != null)&&(wantedTask.request != null)) {
			wantedTask.request.cancel();
			wantedTask.request = null;
			runningTasks.remove(wantedTask.id) ;
		}
	}

	/**
	 * For each task, removes only the first callback whose receiver equals the given object, so a
	 * receiver registered twice on one task needs two calls.
	 */
	public void unRegisterCallback(Object receiverObject){
		Callback currentCallback;
		Iterator<Callback> iterator;

		for (RunningTask currentTask : runningTasks.values()){
			List<Callback> callbacks = currentTask.callbacks;
			if (callbacks != null){
				currentCallback = null;
				for (iterator = callbacks.iterator(); iterator.hasNext();){
					currentCallback = iterator.next();
					Object receiver = currentCallback.getReceiver();
					if (receiver.equals(receiverObject)) {
						break;
					}
					currentCallback = null;
				}
				if (currentCallback != null){
					iterator.remove();
				}	
			}
		}
	}

	public String startAsynTask(String name,boolean cacheResult,Callback callback,Object receiver,String methodName){
		return this.startAsynTask(name,cacheResult,callback,receiver,methodName,new Object[]{});
	}

	public String startAsynTask(String name,boolean cacheResult,Callback callback,Object receiver,String methodName,Object... parameters){
		List<Callback> callbacks = new ArrayList<Callback>();
		callbacks.add(callback);
		return startAsynTask(name, cacheResult, callbacks, receiver, methodName, parameters);
	}

	public String startAsynTask(String name,boolean cacheResult,List<Callback> callbacks,Object receiver,String methodName,Object... parameters){
		Log.i(TAG, "start asyn task: ["+name+","+cacheResult+","+receiver.getClass().getName()+","+methodName+"]");
		ITask task = AsynMethodTask.create(receiver, methodName, parameters);
		// The request is submitted before the entry is recorded. When this runs on the main
		// thread, the report posted there cannot run before the put below, so executeCallback
		// finds the entry.
		Request request = Request.executeAsynRequest(task, this, this.taskPool);
		this.addToRunningTaskList(task.getId(), name, cacheResult, request, parameters,callbacks);
		return task.getId();
	}

	protected void addToRunningTaskList(String id, String taskName,boolean cacheResult, Request request, Object[] parameters,List<Callback> callbacks){
		RunningTask runningTask = new RunningTask(id, taskName, request, cacheResult, parameters, callbacks);
		runningTasks.put(id, runningTask);
	}

	protected void executeCallback(Object result,String taskId,CallbackResult.Status status) {
		// Runs on the main thread from Request's posted report. An unknown id, one already
		// reported or cancelled, does nothing.
		RunningTask runningTask = runningTasks.get(taskId);
		if (runningTask != null) {
			if (runningTask.cacheResult && status == CallbackResult.Status.SUCCESS) {

			}

			CallbackResult callbackResult = new CallbackResult(status, result,runningTask.requestParams);
			//execute callback
			if (runningTask.callbacks!=null) {
				// Iterates a copy, so a callback that calls unRegisterCallback cannot break the
				// loop with ConcurrentModificationException. Each failure is logged and the
				// remaining callbacks still run.
				for (Iterator<Callback> iterator = new ArrayList<Callback>(runningTask.callbacks).iterator();iterator.hasNext();) {
					Callback callbackObject = iterator.next();
					try {
						Log.i(TAG, "execute callback: "+callbackObject.getReceiver().getClass().getName() + 
								" method: " + callbackObject.getMethodName());
						callbackObject.execute(callbackResult);
					} catch (Exception e) {
						Log.e(TAG, "executeCallback: "+e.getMessage(), e);
					}
				}
			}
			// Removed after the callbacks run, so a task's callbacks run for at most one report.
			runningTasks.remove(taskId);
		}
	}

	@Override
	public void onReuslt(Object result, String id) {
		Log.i(TAG, "task success, id="+id);
		this.executeCallback(result, id, CallbackResult.Status.SUCCESS);
	}

	@Override
	public void onError(String id, Exception e) {
		Log.e(TAG, "task error, id="+id, e);
		// On FAIL the exception itself becomes the result. It is null when the task returned null.
		this.executeCallback(e, id, CallbackResult.Status.FAIL);
	}

	@Override
	public void onCancel(String id) {
		Log.i(TAG, "task cancel, id="+id);
		this.executeCallback(null, id, CallbackResult.Status.CANCEL);
	}

}
