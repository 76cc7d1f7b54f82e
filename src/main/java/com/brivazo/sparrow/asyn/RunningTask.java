/*
 * Record that TaskManager keeps for each submitted task, with public fields it reads and changes
 * directly; request is set to null once the task is cancelled.
 */
package com.brivazo.sparrow.asyn;

import java.util.List;

public class RunningTask{
	public String id;
	public String taskName;
	public Request request;
	public Boolean cacheResult;
	public Object[] requestParams;
	public List<Callback> callbacks;
	
	public RunningTask(String id, String taskName, Request request,
			Boolean cacheResult, Object[] requestParams, List<Callback> callbacks) {
		this.id = id;
		this.taskName = taskName;
		this.request = request;
		this.cacheResult = cacheResult;
		this.requestParams = requestParams;
		this.callbacks = callbacks;
	}
	
}
