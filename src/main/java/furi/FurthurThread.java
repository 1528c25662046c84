package furi;

import DataStructures.Supporting.Constants;

/**
 * Names the calling thread after what it runs, so a thread dump tells the threads apart.
 */
public class FurthurThread
{
	public static void logPid(String name)
	{
		Thread.currentThread().setName(name);
		if (Constants.LOGGING_ENABLED)
			System.out.println("Thread started: " + name + " (pid " + ProcessHandle.current().pid() + ")");
	}
}
