package DataStructures;

import DataStructures.Supporting.ClientData;
import DataStructures.Supporting.FirewallParentDeletionInfo;
import DataStructures.Supporting.Handler;
import DataStructures.Supporting.HeapItem;

import java.util.Vector;

public class PcpHeap {
  public int numInserts = 0;
  public String insert(double speed, ClientData data) {throw new UnsupportedOperationException("issue 4");}
  public int getCurrentSize() {throw new UnsupportedOperationException("issue 4");}
  public HeapItem getRoot() {throw new UnsupportedOperationException("issue 4");}
  public HeapItem findNode(String id) {throw new UnsupportedOperationException("issue 4");}
  public HeapItem findParent(String id) {throw new UnsupportedOperationException("issue 4");}
  public Vector getIDList() {throw new UnsupportedOperationException("issue 4");}
  public boolean reachedMaxConnections() {throw new UnsupportedOperationException("issue 4");}
  public boolean reachedMaxFirewallConnections() {throw new UnsupportedOperationException("issue 4");}
  public String echoHeap(boolean full) {throw new UnsupportedOperationException("issue 4");}
  public void echoHeap(Handler h, boolean full) {throw new UnsupportedOperationException("issue 4");}
  public String encodeChanges(HeapItem node) {throw new UnsupportedOperationException("issue 4");}
  public String delete(String id, String requesterId) {throw new UnsupportedOperationException("issue 4");}
  public FirewallParentDeletionInfo deleteFirewallParent(String id) {throw new UnsupportedOperationException("issue 4");}
  public String repositionChildren(String id, String leftId, String rightId) {throw new UnsupportedOperationException("issue 4");}
  public String repositionParent(String id, String childId) {throw new UnsupportedOperationException("issue 4");}
}
