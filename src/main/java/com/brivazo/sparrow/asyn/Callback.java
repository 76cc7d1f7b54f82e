/*
 * Names a method on a receiver that TaskManager calls with a CallbackResult once a task ends.
 * execute finds the method by name through MethodUtil and invokes it with that single argument, so
 * the target must take one CallbackResult parameter. equals and hashCode compare receiver, method
 * name and the stored array, so two callbacks built from the same three values are equal.
 */
package com.brivazo.sparrow.asyn;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;

public class Callback {
	private static final String TAG = "CallbackObject";
	private Object receiver;
	private String methodName;
	private Object[] parameters;
	public Callback(Object receiver, String methodName){
		this(receiver, methodName, null);
	}
	public Callback(Object receiver, String methodName, Object[] parameters){
		// The receiver must be non-null, because its class is read here and again in toString.
		Log.i(TAG, "receiver: " + receiver.getClass().getName() + " methodName:" + methodName);
		this.receiver = receiver;
		this.methodName = methodName;
		this.parameters = parameters;
	}
	public Object execute(CallbackResult callbackResult) throws Exception{
		// The stored parameters only feed the lookup; the call itself always passes callbackResult
		// alone.
		Method method = MethodUtil.getMethod(receiver, methodName, parameters);
		if(method!=null)return method.invoke(receiver,callbackResult);
		return null;
	}
	
	public Object getReceiver() {
		return receiver;
	}
	
	public String getMethodName() {
		return methodName;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((methodName == null) ? 0 : methodName.hashCode());
		// Arrays.hashCode and Arrays.equals compare elements, so equal contents in separate arrays
		// match, and a null array hashes to 0.
		result = prime * result + Arrays.hashCode(parameters);
		result = prime * result + ((receiver == null) ? 0 : receiver.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null){
			return false;
		}
		if (getClass() != obj.getClass()){
			return false;
		}
		Callback other = (Callback) obj;
		if (methodName == null) {
			if (other.methodName != null){
				return false;
			}
		} else if (!methodName.equals(other.methodName)){
			return false;
		}
		if (receiver == null) {
			if (other.receiver != null){
				return false;
			}
		} else {
			if (!receiver.equals(other.receiver)){
				return false;
			}
		}
		return Arrays.equals(parameters, other.parameters);
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("Callback [receiver=");
		buffer.append(receiver.getClass().getSimpleName());
		buffer.append(", methodName=");
		buffer.append(methodName);
		buffer.append("]");
		return buffer.toString();
	}
}
