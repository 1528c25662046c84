/*
 * Background worker that assembles downloaded pieces. It blocks until filesReady or setDone wakes
 * it, waits two seconds, then has the client manager's file manager assemble pending files. After
 * setDone it makes one last pass and finishes the transfer.
 */
package DataStructures.Supporting;

import Client.ClientManager;

import furi.FurthurThread;

//----------------------------------------------------------------------
public class AssembleThread extends Thread {

	private ClientManager manager = null;

	private boolean done = false;

	public AssembleThread(ClientManager m) {
		manager = m;
	}

	public void run() {

		FurthurThread.logPid("DataStructures.Supporting.AssembleThread " + hashCode());

		while (!done) {
			Wait(); // wait until notified
			Sleep(2000); // pause two seconds after each notify
			manager.getFileManager().assemblePendingFiles(this);
		}

		// Do final assemble when we are done.
		Sleep(2000);
		// Looks for any files that became ready since the last pass, so the final assemble also
		// picks them up.
		manager.getFileManager().checkForFilesReadyToAssemble();
		manager.getFileManager().assemblePendingFiles(this);
		manager.getFileManager().deleteAllPending();

		// Set the file transfer as done.
		if (manager.getFileManager().allFilesSuccessfullyAssembled()) {
			// The temp folder is removed only when every MD5 matches, but the manager is marked
			// done whenever all files assembled.
			if (manager.getFileManager().allMD5sMatch())
			{
				manager.getFileManager().removeTempFolder();
			}
			manager.setDone();
		}
	}

	public synchronized void setDone() {
		try {
			// Setting done inside the monitor before notify lets a thread blocked in Wait wake up
			// and leave the loop.
			done = true;
			notify();
	    }
	    catch (Exception e)
		{
		}
	}

	public synchronized void filesReady() {
		notify();
	}

	public void Sleep(int millis) {
		try {
			Thread.sleep(millis);
	    }
	    catch (Exception e)
		{
		}
	}
	
	public synchronized void Wait() {
		try {
			// Checking done under the same monitor means a setDone that ran before Wait returns at
			// once instead of blocking.
			if (!done)
				wait();
		}
		catch (Exception e)
		{
		}
	}
}
