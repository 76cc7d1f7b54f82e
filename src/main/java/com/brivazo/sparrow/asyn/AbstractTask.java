/*
 * Base task that keeps the id given at construction and returns it from getId.
 */
package com.brivazo.sparrow.asyn;

public abstract class AbstractTask implements ITask {
	private String id;
	@Override
	public String getId() {
		return id;
	}
	public AbstractTask(String id){
		this.id = id;
	}
}
