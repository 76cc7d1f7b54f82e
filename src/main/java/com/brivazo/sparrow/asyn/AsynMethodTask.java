/*
 * Task that reflectively calls a named method on a receiver, passing the stored array as that
 * method's arguments.
 */
package com.brivazo.sparrow.asyn;

import com.brivazo.sparrow.util.StringUtil;

import java.lang.reflect.Method;

public class AsynMethodTask extends AbstractTask {
	private Object receiver;
	private String methodName;
	private Object[] parameters;
	
	public AsynMethodTask(String id, Object receiver,String methodName, Object[] objects) {
		super(id);
		this.receiver = receiver;
		this.methodName = methodName;
		this.parameters = objects;
	}

	@Override
	public Object execute() throws Exception {
		Method method = MethodUtil.getMethod(receiver, methodName,parameters);
		// The lookup matches by name only. If no declared method has this name, the result is
		// null, which Request reports as an error.
		if(method!=null)return method.invoke(receiver, parameters);
		return null;
	}
	
	public static AsynMethodTask create(Object receiver, String methodName, Object... parameters){
		return new AsynMethodTask(StringUtil.newGuid(), receiver, methodName, parameters);
	}

}
