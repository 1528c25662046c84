package DataStructures;

import DataStructures.Supporting.ClientData;
import DataStructures.Supporting.Common;
import DataStructures.Supporting.Constants;
import DataStructures.Supporting.FirewallParentDeletionInfo;
import DataStructures.Supporting.Handler;
import DataStructures.Supporting.HeapItem;
import DataStructures.Supporting.HeapPosition;

import java.util.Vector;

/**
 * The server's binary tree of downloaders. The root is the serving host's own client and holds
 * one child; every other node holds two. A lower speed index is a faster node. A firewalled node
 * never has a firewalled parent.
 */
public class PcpHeap {
  public int numInserts = 0;
  private HeapItem root = null;
  // rises with every change of the tree
  private long timeStamp = 0;

//----------------------------------------------------------

  /**
   * The first insert is the root. Later nodes go into the free slot nearest the root; returns the
   * relay for the new node's parent, or null when there is no room.
   */
  public String insert(double speed, ClientData data)
  {
    HeapItem node = new HeapItem (speed, data);

    if (root == null)
    {
      root = node;
      numInserts++;
      timeStamp++;
      return null;
    }
    HeapPosition pos = findFreeSlot (root, data.isFirewall());
    if (pos == null) return null;

    pos.node.child [pos.childNum] = node;
    numInserts++;
    timeStamp++;
    return encodeChanges (pos.node);
  }

  public int getCurrentSize() {return countNodes (root);}

  public HeapItem getRoot() {return root;}

  /**
   * The node with this id; the root is not looked at.
   */
  public HeapItem findNode(String id)
  {
    HeapPosition pos = locate (id);
    if (pos == null) return null;
    return pos.node.child [pos.childNum];
  }

  public HeapItem findParent(String id)
  {
    HeapPosition pos = locate (id);
    if (pos == null) return null;
    return pos.node;
  }

  /**
   * Ids of the clients, the root left out, nearest the root first.
   */
  public Vector getIDList()
  {
    Vector ids = new Vector();
    Vector level = new Vector();

    if (root != null) level.add (root);
    while (level.size() > 0)
    {
      Vector next = new Vector();
      for (int i = 0; i < level.size(); i++)
      {
        HeapItem item = (HeapItem) level.elementAt (i);
        if (item != root) ids.add (item.getData().getId());
        for (int j = 0; j < 2; j++)
          if (item.child [j] != null) next.add (item.child [j]);
      }
      level = next;
    }
    return ids;
  }

  public boolean reachedMaxConnections()
  {
    return (getCurrentSize() - 1 >= Constants.MAX_CLIENT_CONNECTIONS);
  }

  /**
   * True when no free slot is left under a node that is not firewalled.
   */
  public boolean reachedMaxFirewallConnections()
  {
    if (root == null) return true;
    return (findFreeSlot (root, true) == null);
  }

  /**
   * One line per node, indented by depth; full adds the speed and the firewall info slots.
   */
  public synchronized String echoHeap(boolean full)
  {
    StringBuffer sb = new StringBuffer();
    sb.append ("Tree at ").append (timeStamp).append (", ").append (getCurrentSize()).append (" nodes\n");
    echoNode (sb, root, "", full);
    return sb.toString();
  }

  public synchronized void echoHeap(Handler h, boolean full)
  {
    h.LogMessage (5, echoHeap (full));
  }

  /**
   * The relay for a node: targetId/buddyId/timestamp/encodedTree. The buddy is the node's parent
   * when the node is firewalled, otherwise empty.
   */
  public String encodeChanges(HeapItem node)
  {
    String id = node.getData().getId();
    String buddyId = "";

    if (node.getData().isFirewall())
    {
      HeapItem parent = findParent (id);
      if (parent != null) buddyId = parent.getData().getId();
    }
    return id + "/" + buddyId + "/" + timeStamp + "/" + Common.encodeHeap (node);
  }

  /**
   * Removes the node; returns the relay for its parent, or null when the node is unknown.
   */
  public String delete(String id, String requesterId)
  {
    HeapPosition pos = locate (id);
    if (pos == null) return null;

    removeAt (pos);
    return encodeChanges (pos.node);
  }

  /**
   * Removes a finishing node whose children cannot be told by anyone else: each child gets its
   * new parent and subtree as {newParentId/numChildren/timestamp/encodedSubtree}, or N when it is
   * not firewalled.
   */
  public FirewallParentDeletionInfo deleteFirewallParent(String id)
  {
    HeapPosition pos = locate (id);
    if (pos == null) return null;

    HeapItem parent = pos.node;
    HeapItem node = parent.child [pos.childNum];
    HeapItem left = node.child [Constants.LEFTCHILD];
    HeapItem right = node.child [Constants.RIGHTCHILD];
    removeAt (pos);

    FirewallParentDeletionInfo info = new FirewallParentDeletionInfo();
    info.parentChanges = Common.encodeHeap (parent);
    if (left != null)
    {
      info.leftId = left.getData().getId();
      info.leftChanges = firewallInfo (left);
    }
    if (right != null)
    {
      info.rightId = right.getData().getId();
      info.rightChanges = firewallInfo (right);
    }
    info.timeStamp = timeStamp;
    return info;
  }

  /**
   * The node cannot feed its children anything new: when they are still leftId and rightId, the
   * faster one takes the node's place and the node becomes its child.
   */
  public String repositionChildren(String id, String leftId, String rightId)
  {
    HeapItem node = findNode (id);
    if (node == null) return null;
    if (!sameId (node.child [Constants.LEFTCHILD], leftId) ||
        !sameId (node.child [Constants.RIGHTCHILD], rightId)) return null;

    HeapItem faster = fasterChild (node);
    if (faster == null) return null;
    return swap (node, faster);
  }

  /**
   * The child takes the node's place and the node becomes its child.
   */
  public String repositionParent(String id, String childId)
  {
    HeapItem node = findNode (id);
    if (node == null) return null;
    for (int i = 0; i < 2; i++)
      if ((node.child [i] != null) && sameId (node.child [i], childId))
        return swap (node, node.child [i]);
    return null;
  }

//----------------------------------------------------------

  /**
   * Free slot nearest start: level by level, at equal depth the parent with the lowest speed
   * index, never under a firewalled node for a firewalled newcomer. The root has one slot.
   */
  private HeapPosition findFreeSlot (HeapItem start, boolean firewall)
  {
    Vector level = new Vector();

    level.add (start);
    while (level.size() > 0)
    {
      HeapPosition best = null;
      Vector next = new Vector();
      for (int i = 0; i < level.size(); i++)
      {
        HeapItem item = (HeapItem) level.elementAt (i);
        int slots = (item == root) ? Constants.MAX_ROOT_CHILDREN : Constants.MAX_NUM_CHILDREN;
        for (int j = 0; j < slots; j++)
        {
          if (item.child [j] != null)
            next.add (item.child [j]);
          else if (!(firewall && item.getData().isFirewall()) &&
                   ((best == null) || (item.getSpeed() < best.node.getSpeed())))
            best = new HeapPosition (item, j);
        }
      }
      if (best != null) return best;
      level = next;
    }
    return null;
  }

  /**
   * Parent and child slot of a node other than the root.
   */
  private HeapPosition locate (String id)
  {
    if ((root == null) || (id == null)) return null;
    return locate (root, id);
  }

  private HeapPosition locate (HeapItem item, String id)
  {
    for (int i = 0; i < 2; i++)
    {
      HeapItem c = item.child [i];
      if (c == null) continue;
      if (id.equals (c.getData().getId())) return new HeapPosition (item, i);
      HeapPosition pos = locate (c, id);
      if (pos != null) return pos;
    }
    return null;
  }

  private boolean contains (HeapItem node)
  {
    return (node == root) || (locate (node.getData().getId()) != null);
  }

  private int countNodes (HeapItem item)
  {
    if (item == null) return 0;
    return 1 + countNodes (item.child [0]) + countNodes (item.child [1]);
  }

  private boolean sameId (HeapItem node, String id)
  {
    if (node == null) return (id == null) || (id.length() == 0) || id.equals ("null");
    return node.getData().getId().equals (id);
  }

  private boolean fits (HeapItem parent, HeapItem child)
  {
    return (child == null) || !(parent.getData().isFirewall() && child.getData().isFirewall());
  }

  /**
   * The child with the lower speed index, the left one at equal speed; null without children.
   */
  private HeapItem fasterChild (HeapItem node)
  {
    HeapItem faster = node.child [Constants.LEFTCHILD];
    HeapItem other = node.child [Constants.RIGHTCHILD];
    if ((faster == null) || ((other != null) && (other.getSpeed() < faster.getSpeed())))
      faster = other;
    return faster;
  }

  /**
   * Removes the node at pos, a new timestamp, and the firewall info of the children that moved.
   */
  private void removeAt (HeapPosition pos)
  {
    HeapItem[][] before = snapshot (new HeapItem[] {pos.node});
    removeNode (pos);
    timeStamp++;
    markMovedChildren (before);
  }

  /**
   * Takes the node out: its faster child (that may sit under the parent) takes its place and the
   * other child goes into the nearest free slot under that one.
   */
  private void removeNode (HeapPosition pos)
  {
    HeapItem parent = pos.node;
    HeapItem node = parent.child [pos.childNum];
    HeapItem first = fasterChild (node);
    HeapItem second = (first == node.child [Constants.LEFTCHILD]) ?
                      node.child [Constants.RIGHTCHILD] : node.child [Constants.LEFTCHILD];

    if (!fits (parent, first))
    {
      HeapItem temp = first;
      first = second;
      second = temp;
    }
    parent.child [pos.childNum] = null;
    if (fits (parent, first))
      parent.child [pos.childNum] = first;
    else
      attach (first, root);
    if (second != null)
      attach (second, (parent.child [pos.childNum] != null) ? parent.child [pos.childNum] : root);
  }

  /**
   * Hangs a subtree in the free slot nearest start, else nearest the root. With no slot at all
   * the subtree is left out of the tree.
   */
  private void attach (HeapItem subtree, HeapItem start)
  {
    if (subtree == null) return;
    HeapPosition pos = findFreeSlot (start, subtree.getData().isFirewall());
    if ((pos == null) && (start != root)) pos = findFreeSlot (root, subtree.getData().isFirewall());
    if (pos != null) pos.node.child [pos.childNum] = subtree;
  }

  /**
   * Swaps a node with one of its children, when no firewalled node ends up under another.
   */
  private String swap (HeapItem node, HeapItem c)
  {
    HeapPosition pos = locate (node.getData().getId());
    HeapItem parent = pos.node;
    int slot = (node.child [0] == c) ? 0 : 1;
    HeapItem other = node.child [1 - slot];

    if (!fits (parent, c) || !fits (c, node) || !fits (c, other) ||
        !fits (node, c.child [0]) || !fits (node, c.child [1])) return null;

    HeapItem[][] before = snapshot (new HeapItem[] {parent, node, c});
    HeapItem[] cKids = {c.child [0], c.child [1]};
    parent.child [pos.childNum] = c;
    c.child [slot] = node;
    c.child [1 - slot] = other;
    node.child [0] = cKids [0];
    node.child [1] = cKids [1];
    timeStamp++;
    markMovedChildren (before);
    return encodeChanges (parent);
  }

  private HeapItem[][] snapshot (HeapItem[] nodes)
  {
    HeapItem[][] result = new HeapItem [nodes.length][];
    for (int i = 0; i < nodes.length; i++)
      result [i] = new HeapItem[] {nodes [i], nodes [i].child [0], nodes [i].child [1]};
    return result;
  }

  /**
   * Where a slot lost its child, the slot's previousChild tells that child where it went, since
   * nobody can connect to a firewalled node: {newParentId/numChildren/timestamp/encodedSubtree},
   * D when it left the tree, N when it is not firewalled.
   */
  private void markMovedChildren (HeapItem[][] before)
  {
    Vector slots = new Vector();
    Vector info = new Vector();

    for (int i = 0; i < before.length; i++)
    {
      HeapItem item = before [i][0];
      if (!contains (item)) continue;
      for (int j = 0; j < 2; j++)
      {
        HeapItem old = before [i][j + 1];
        if ((old != null) && (item.child [j] != old))
        {
          item.previousChild [j] = Constants.NO_FIREWALL_INFO;
          slots.add (new HeapPosition (item, j));
          info.add (old);
        }
      }
    }
    for (int i = 0; i < slots.size(); i++)
      info.setElementAt (firewallInfo ((HeapItem) info.elementAt (i)), i);
    for (int i = 0; i < slots.size(); i++)
    {
      HeapPosition pos = (HeapPosition) slots.elementAt (i);
      pos.node.previousChild [pos.childNum] = (String) info.elementAt (i);
    }
  }

  private String firewallInfo (HeapItem node)
  {
    HeapPosition pos = (node == root) ? null : locate (node.getData().getId());
    if ((node != root) && (pos == null))
      return node.getData().isFirewall() ? Constants.FIREWALL_NODE_DELETED : Constants.NO_FIREWALL_INFO;
    if (!node.getData().isFirewall()) return Constants.NO_FIREWALL_INFO;

    int numChildren = 0;
    for (int i = 0; i < 2; i++)
      if (node.child [i] != null) numChildren++;
    return "{" + pos.node.getData().getId() + "/" + numChildren + "/" +
           timeStamp + "/" + Common.encodeHeap (node) + "}";
  }

  private void echoNode (StringBuffer sb, HeapItem item, String indent, boolean full)
  {
    if (item == null) return;
    sb.append (indent).append (item.getData().getId());
    if (full)
      sb.append (" ").append (item.getInfo()).append (" [").append (item.previousChild [0]).
         append ("|").append (item.previousChild [1]).append ("]");
    sb.append ("\n");
    for (int i = 0; i < 2; i++)
      echoNode (sb, item.child [i], indent + "  ", full);
  }
}
