/*
 * Low-priority background thread that asks the main frame to generate pending MD5s whenever
 * processChanges has flagged new work. readyToProcess reads and clears the flag under the lock, so
 * several signals that arrive before a pass collapse into one pass. Between checks the thread
 * waits up to 20 seconds or until it is notified.
 */
package DataStructures.Supporting;

import furi.FurthurThread;
import furi.MainFrame;

public class MD5Thread extends Thread
{
  private MainFrame mainFrame = null;
  private boolean changesReceived = false;

  public MD5Thread (MainFrame mf)
  {
    mainFrame = mf;
    setPriority (1);
  }

  public void run()
  {
    FurthurThread.logPid ("DataStructures.Supporting.MD5Thread " + hashCode());
    while (true)
    {
      if (readyToProcess()) 
        mainFrame.generatePendingMD5s (this); 
      else Wait();
    }
  }

  private synchronized void Wait()
  {
    // If wait fails, the thread sleeps for the same time instead, so the loop does not spin.
    try {wait (20000);}
    catch (Exception e) {try {Thread.sleep (20000);} catch (Exception ex) {} }
  }

  public synchronized void processChanges()
  {
    changesReceived = true;
    notify();
  }

  private synchronized boolean readyToProcess()
  {
    if (changesReceived)
    {
      changesReceived = false;
      return true;
    }
    else return false;
  }

}
