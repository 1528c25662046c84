/*
 * Plain holder for the changes that apply when a parent is deleted: the parent's own changes, its
 * left and right children's ids and changes, and a timestamp. Strings start null and the timestamp
 * starts at -1 to mean unset.
 */
package DataStructures.Supporting;

// container for children and changes upon parent deletion

public class FirewallParentDeletionInfo {

    public String parentChanges;
    public String leftId;
    public String rightId;
    public String leftChanges;
    public String rightChanges;
    public long timeStamp;
    
    public FirewallParentDeletionInfo()
    {
        parentChanges = null;
        leftId = null;
        rightId = null;
        leftChanges = null;
        rightChanges = null;
        timeStamp = -1;
    }
}
