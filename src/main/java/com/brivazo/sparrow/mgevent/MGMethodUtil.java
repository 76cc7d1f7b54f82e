/*
 * Finds a method by name on an object's class, caching each class's declared-method array in a
 * static map keyed by class name so reflection runs once per class.
 */
package com.brivazo.sparrow.mgevent;

import java.lang.reflect.Method;
import java.util.HashMap;

public class MGMethodUtil {
    public static HashMap<String, Method[]> methodDictionary = new HashMap<String,Method[]>();
    
	/**
	 * Get Method By MethodName
	 * @param receiver
	 * @param methodName
	 * @param classes
	 * @return Method
	 */
	public static Method getMethod(Object receiver,String methodName,Object[] classes){
		Method result = null;
		
		Method[] methods = null;
		String key = receiver.getClass().getName();
		if(methodDictionary.containsKey(key)){
			methods = methodDictionary.get(key);
		}else{
			methods = receiver.getClass().getDeclaredMethods();
			methodDictionary.put(key, methods);
		}
		if(methods == null)
			return result;
		
		int size = methods.length;
		for(int i=0;i<size;i++){
			Method m = methods[i];
			// Stops at the first name match, so with overloads the one earlier in the array wins;
			// inherited methods are never searched.
			if(m.getName().compareTo(methodName)==0){
				result = m;
				break;
			}
		}
		
		
        return result;
    }
}
