/*
 * Receives a Request's outcome on the main thread, keyed by task id.
 */
package com.brivazo.sparrow.asyn;

public interface RequestListener{
	public void onReuslt(Object result,String taskId);
	
	public void onError(String taskId,Exception e);
	
	public void onCancel(String taskId);
	
}
