package com.pelvenor.tasks;

/**
 * One task; each holds its own id, type, status and times.
 */
public class Task {

	//Id of the task
	public volatile int TaskId;
	
	//Type of the task
	public volatile int TaskType;
	
	//Task status
	public volatile int Status;
	
	//Time when task was created
	public volatile long Created;

	//Time when task was modified last time
	public volatile long Modified;
	
	public Task() {
		Created = System.currentTimeMillis();
	}

}
