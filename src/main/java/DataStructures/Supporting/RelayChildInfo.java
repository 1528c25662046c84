/*
 * Plain record of encoded changes relayed for a firewalled child, with a timestamp and an arrival
 * time.
 */
package DataStructures.Supporting;

public class RelayChildInfo
{
    public String firewallChildId;
    public String encodedChanges;
    public long timeStamp;
    public long arrivalTime;
}
