/*
 * Finds a method by name on an object's class, caching each class's declared methods under the
 * class name so later lookups skip reflection.
 */
package com.brivazo.sparrow.asyn;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MethodUtil {
	public static Map<String, Method[]> methodDictionary = new HashMap<String, Method[]>();

	public static Method getMethod(Object obj, String mtdName,Object[] parameters) {
		Method result = null;
		Method[] methods;
		String cls = obj.getClass().getName();
		if (methodDictionary.containsKey(cls)) {
			methods = methodDictionary.get(cls);
		} else {
			// getDeclaredMethods omits inherited methods, and the parameters argument is not
			// consulted, so among overloads whichever comes first in the returned array is used.
			methods = obj.getClass().getDeclaredMethods();
			methodDictionary.put(cls, methods);
		}
		if (methods != null) {
			int len = methods.length;
			Method mtd = null;
			for (int i = 0; i < len; i++) {
				mtd = methods[i];
				if (mtd.getName().compareTo(mtdName) == 0) {
					result = mtd;
					break;
				}
			}
		}
		return result;
	}
}
