/*
 * Holder for a new child's id, encoded tree, previous child info and timestamp; -1 means unset.
 * copyValues copies all four fields, with the strings shared by reference.
 */
package DataStructures.Supporting;

public class NewChildInfo 
{

  public String newChildId;
  public String newChildTree;
  public String previousChildInfo;
  public long newTimeStamp;
  
  public NewChildInfo()
  {
    newChildId = null;
    newChildTree = null;
    previousChildInfo = null;
    newTimeStamp = -1;
  }

  public void copyValues (NewChildInfo nci)
  {
    newChildId = nci.newChildId;
    newChildTree = nci.newChildTree;
    previousChildInfo = nci.previousChildInfo;
    newTimeStamp = nci.newTimeStamp;
  }
 
}
