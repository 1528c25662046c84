/*
 * Keeps one shared, synchronized list of ClientManager objects for downloads in progress and
 * answers queries on that list by object id. addDownload and removeDownload bracket each download,
 * and removal also tells the main frame that the download stopped. Lookups scan the list in order
 * and act on the first entry whose id matches, except cancelDownload, which cancels every matching
 * entry.
 */
package DataStructures.Supporting;

import Client.ClientManager;

import furi.ServiceManager;

import java.util.Vector;

// keeps track of the downloads currently in progress

public class DownloadTracker 
{
  /**
   * Holds only ClientManager entries; all reads and writes go through the static synchronized
   * methods, so they are serialized on the class lock.
   */
  private static Vector current = new Vector();

  public static synchronized void addDownload (ClientManager cm)
  {
    // Null managers are never stored, so the casts and getObjectId calls in the loops below need
    // no null check.
    if (cm != null) current.add (cm);
  }

  public static synchronized void removeDownload (ClientManager cm)
  {
    // The GUI is told first. Any exception here, such as no manager or no frame, is swallowed so
    // the entry is still removed.
    try {ServiceManager.getManager().getMainFrame().downloadStopped (cm.getObjectId());}
    catch (Exception e) {}
    current.remove (cm);
  }

  public static synchronized boolean isCurrentlyDownloading (String id)
  {
    for (int i=0; i < current.size(); i++)
      if (((ClientManager) current.elementAt (i)).getObjectId().equals (id))
        return true;
    return false;
  }

  public static synchronized int numCurrentDownloads() {return current.size();}

  /**
   * Returns whatever the matching manager's activateGui returns, or null when no entry has this
   * id.
   */
  public static synchronized String activateGui (String id)
  {
    for (int i=0; i < current.size(); i++)
    {
      if (((ClientManager) current.elementAt (i)).getObjectId().equals (id))
      {
        return ((ClientManager) current.elementAt (i)).activateGui();
      }
    }
    return null;
  }

  public static synchronized void cancelDownload (String id)
  {
    for (int i=0; i < current.size(); i++)
    {
      if (((ClientManager) current.elementAt (i)).getObjectId().equals (id))
      {
        ((ClientManager) current.elementAt (i)).cancelDownload();
      }
    }
  }

  /**
   * The try wraps the whole loop, so an exception from one manager's cancel also skips cancelling
   * every manager after it.
   */
  public static synchronized void cancelAllDownloads()
  {
    try {
      for (int i=0; i < current.size(); i++)
      {
        ((ClientManager) current.elementAt (i)).cancelDownload();
      }
    }
    catch (Exception e) {}
  }

  /**
   * Returns the first matching manager's nick list, or null when the id is not tracked.
   */
  public static synchronized Vector getNicks (String id)
  {
    for (int i=0; i < current.size(); i++)
      if (((ClientManager) current.elementAt (i)).getObjectId().equals (id))
        return((ClientManager)current.elementAt (i)).getNicks();
    return null;
  }

  public static synchronized boolean isChained (String id)
  {
    for (int i=0; i < current.size(); i++)
      if (((ClientManager) current.elementAt (i)).getObjectId().equals (id))
        return ((ClientManager) current.elementAt (i)).isChained();
    return false;
  }

}
