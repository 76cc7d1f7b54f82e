/*
 * Outcome handed to each callback: how the task ended, its return value or exception, and the
 * argument array the task was started with.
 */
package com.brivazo.sparrow.asyn;

public class CallbackResult {
	public static enum Status {
		SUCCESS, FAIL, CANCEL
	}

	private Status status;
	private Object result;
	private Object[] requestParams;

	public CallbackResult(Status status, Object result, Object[] parameters) {
		this.status = status;
		this.result = result;
		this.requestParams = parameters;
	}

	public Status getStatus() {
		return status;
	}

	public Object getResult() {
		return result;
	}

	public Object[] getRequestParameters() {
		return requestParams;
	}
}
