package com.pelvenor.tasks;

/**
 * Fields are static: every new Task overwrites the shared Created time.
 */
public class Task {

	//Id of the task
	public static volatile int TaskId;
	
	//Type of the task
	public static volatile int TaskType;
	
	//Task status
	public static volatile int Status;
	
	//Time when task was created
	public static volatile long Created;

	//Time when task was modified last time
	public static volatile long Modified;
	
	public Task() {
		Created = System.currentTimeMillis();
	}

}
