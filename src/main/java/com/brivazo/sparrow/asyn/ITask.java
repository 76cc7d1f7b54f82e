/*
 * Unit of work with an id, run by Request on a pool thread.
 */
package com.brivazo.sparrow.asyn;

public interface ITask {
	public String getId();
	public Object execute() throws Exception;
}
