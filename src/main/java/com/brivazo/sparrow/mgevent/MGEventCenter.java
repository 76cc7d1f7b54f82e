package com.brivazo.sparrow.mgevent;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MGEventCenter {
	private static final String TAG = "MGEventCenter";

	/**
	 * Handler lists in registration order, keyed by MGEvent.toString(). Lists are never removed
	 * from the map, even when emptied.
	 */
	private static HashMap<String, List<MGEventHandler>> eventHandlerMap = new HashMap<String, List<MGEventHandler>>();

	/**
	 * Register Event when need receive event
	 * @param event
	 * @param eventHandler
	 */
	public static void registEvent(MGEvent event, MGEventHandler eventHandler) {
		String eventName = event.toString();
		if (eventHandlerMap.containsKey(eventName)) {
			List<MGEventHandler> handlerList = eventHandlerMap.get(eventName);
			// Duplicates are detected with MGEventHandler.equals, so a given receiver and method
			// name pair is registered only once.
			if (!handlerList.contains(eventHandler)) {
				handlerList.add(eventHandler);
			}
		} else {
			List<MGEventHandler> handlerList = new ArrayList<MGEventHandler>();
			handlerList.add(eventHandler);
			eventHandlerMap.put(eventName, handlerList);
		}
	}
	
	/**
	 * Register Event when need receive event
	 * @param eventName
	 * @param receiver
	 * @param eventHandler
	 */
	public static void registEvent(String eventName, Object receiver, String eventHandler) {
		registEvent(new MGEvent(eventName), new MGEventHandler(receiver, eventHandler));
	}

	/**
	 * UnRegister Event when don't need receive event
	 * @param event
	 * @param eventHandler
	 */
	public static void unRegisterEvent(MGEvent event, MGEventHandler eventHandler) {
		String eventName = event.toString();
		if (eventHandlerMap.containsKey(eventName)) {
			List<MGEventHandler> handlerList = eventHandlerMap.get(eventName);
			// List removal also uses equals, so a newly built handler with the same receiver and
			// method name removes the registered one.
			handlerList.remove(eventHandler);
		}
	}
	
	/**
	 * UnRegister Event when don't need receive event
	 * @param eventName
	 * @param receiver
	 * @param eventHandler
	 */
	public static void unRegisterEvent(String eventName, Object receiver, String eventHandler) {
		unRegisterEvent(new MGEvent(eventName), new MGEventHandler(receiver, eventHandler));
	}

	/**
	 * Event Dispatch
	 */
	public static void triggerEvent(MGEvent event, MGEventParam eventParam) {
		String eventName = event.toString();
		if (eventHandlerMap.containsKey(eventName)) {
			List<MGEventHandler> handlerList = eventHandlerMap.get(eventName);
			
			// Handlers run in registration order on the calling thread. An exception from one
			// handler is logged, and the remaining handlers still run.
			for (MGEventHandler eventHandler : new ArrayList<MGEventHandler>(handlerList)) {
				try {
					eventHandler.handle(eventParam);
				} catch (Exception e) {
					Log.w(TAG, "triggerEvent warnning: " + eventHandler.receiver.getClass().getSimpleName() + "|" + eventHandler.methodName, e);
				}
			}
		}
	}

}
