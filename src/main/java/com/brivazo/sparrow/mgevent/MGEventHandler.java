/*
 * Wraps a receiver object and a method name so an event can be delivered by reflection. handle
 * looks up the named method on the receiver's class through MGMethodUtil and calls it with the
 * MGEventParam as its single argument. equals and hashCode compare receiver and method name, so
 * MGEventCenter can find and remove a handler built afresh from the same pair, as its string-based
 * unRegisterEvent does.
 */
package com.brivazo.sparrow.mgevent;

import java.lang.reflect.Method;

/**
 * Mogu App Event Handler
 */
public class MGEventHandler {

    public Object receiver;
    public String methodName;

    /**
     * MGEventHandler constructor
     * @param receiver
     * @param _methodName
     */
    public MGEventHandler(Object receiver, String _methodName) {
        this.receiver = receiver;
        this.methodName = _methodName;
    }
    
    /**
     * Event handler callback
     * @param eventParam
     * @return
     * @throws Exception
     */
    public Object handle(MGEventParam eventParam) throws Exception {
    	Object result = null;
    	// The first declared method with this name is taken whatever its parameters are; if none
    	// exists, handle returns null without invoking anything.
    	Method method = MGMethodUtil.getMethod(receiver, methodName, null);
		if (method != null) {
			if (!method.isAccessible()) {
				method.setAccessible(true);
			}
			// Invocation errors propagate to the caller; MGEventCenter.triggerEvent catches and
			// logs them one handler at a time.
			result = method.invoke(receiver, eventParam);
		}
		return result;
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((methodName == null) ? 0 : methodName.hashCode());
        result = PRIME * result + ((receiver == null) ? 0 : receiver.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final MGEventHandler other = (MGEventHandler) obj;
        if (methodName == null) {
            if (other.methodName != null)
                return false;
        } else if (!methodName.equals(other.methodName))
            return false;
        if (receiver == null) {
            if (other.receiver != null)
                return false;
        } else if (!receiver.equals(other.receiver))
            return false;
        return true;
    }
}
