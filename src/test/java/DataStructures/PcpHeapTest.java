/*
 * Exercises PcpHeap, the tree of client nodes hung below a root, by inserting, deleting and
 * repositioning nodes and checking the relay string each change returns. Helpers build ids whose
 * third underscore field is the speed, with a leading F for a firewalled client. They also split a
 * relay into target, buddy, time stamp and encoded tree, decoding the tree the way clients decode
 * it. JUnit makes a new instance for each test, so each test starts from the empty heap in h.
 */
package DataStructures;

import static org.junit.Assert.*;

import DataStructures.Supporting.ClientData;
import DataStructures.Supporting.Common;
import DataStructures.Supporting.Constants;
import DataStructures.Supporting.FirewallParentDeletionInfo;
import DataStructures.Supporting.HeapItem;

import java.util.Arrays;

import org.junit.Test;

public class PcpHeapTest {

	private PcpHeap h = new PcpHeap();

	private static String id(int n, double speed) {return "10.0.0." + n + "_7000~7001_" + speed + "_5";}
	private static String fw(int n, double speed) {return "F" + id(n, speed);}

	/**
	 * Returns the relay insert gives; it is null for the first node, which becomes the root, and
	 * for a refused insert.
	 */
	private String add(String id) {return h.insert(Common.extractSpeed(id), new ClientData(id));}

	private static String kid(HeapItem n, int i) {return n.child[i] == null ? null : n.child[i].getData().getId();}

	/** Checks target and buddy of a relay and returns its tree, read as the clients read it. */
	private static HeapItem tree(String relay, String target, String buddy) {
		// extractValues(relay, 3) yields four fields: target, buddy, time stamp and the encoded
		// tree, which must be rooted at the target.
		String[] r = Common.extractValues(relay, 3);
		assertEquals(target, r[0]);
		assertEquals(buddy, r[1]);
		HeapItem t = Common.decodeHeap(r[3]);
		assertEquals("the target reads its own tree", target, t.getData().getId());
		return t;
	}

	/**
	 * Tests compare these stamps to check that a later change carries a larger one.
	 */
	private static long stamp(String relay) {return Long.parseLong(Common.extractValues(relay, 3)[2]);}

	@Test
	public void insertFillsNearestSlotRootTakesOneChild() {
		String r = id(1, 0.0), a = id(2, 2.0), b = id(3, 3.0), c = id(4, 1.0), d = id(5, 5.0);
		assertNull(add(r));
		String ra = add(a);
		HeapItem t = tree(ra, r, "");
		assertEquals(a, kid(t, 0));
		assertNull(kid(t, 1));
		String rb = add(b);
		tree(rb, a, "");                       // not the root's second slot
		String rc = add(c);
		assertEquals(c, kid(tree(rc, a, ""), 1));
		String rd = add(d);                      // depth 2: c is faster than b
		assertEquals(d, kid(tree(rd, c, ""), 0));
		assertTrue(stamp(ra) < stamp(rb) && stamp(rb) < stamp(rc) && stamp(rc) < stamp(rd));
		// getIDList gives the clients in insertion order without the root, while getCurrentSize
		// and numInserts both count the root.
		assertEquals(Arrays.asList(a, b, c, d), h.getIDList());
		assertEquals(5, h.getCurrentSize());
		assertEquals(5, h.numInserts);
		assertEquals(r, h.findParent(a).getData().getId());
		assertNull("the root is not a client", h.findNode(r));
		assertTrue(h.echoHeap(true).contains(d));
	}

	@Test
	public void firewalledNodeNeverUnderFirewalledNode() {
		// fa taking the root's slot is enough to reach the firewall limit, so fb is refused even
		// though the general limit is not reached.
		String r = id(1, 0.0), fa = fw(2, 1.0), n = id(3, 2.0), fb = fw(4, 1.0);
		add(r);
		add(fa);
		assertTrue(h.reachedMaxFirewallConnections());
		assertNull(h.insert(1.0, new ClientData(fb)));
		assertFalse(h.reachedMaxConnections());
		// a firewalled target is reached through its parent (buddy)
		assertEquals(n, kid(tree(add(n), fa, r), 0));
		// fb skips fa's free slot for the deeper one under n
		assertEquals(fb, kid(tree(add(fb), n, ""), 0));
		assertNull(h.findNode(fa).child[1]);
	}

	@Test
	public void deletePromotesFasterChild() {
		String r = id(1, 0.0), a = id(2, 2.0), b = id(3, 5.0), c = id(4, 1.0), d = id(5, 6.0);
		for (String s : new String[] {r, a, b, c, d}) add(s);
		// encodeChanges of the root gives a relay of the same form, used here only for its stamp.
		String before = h.encodeChanges(h.getRoot());
		// a leaves, c (1.0) rather than b (5.0) takes its slot, and the relay goes to r.
		String rel = h.delete(a, c);
		HeapItem t = tree(rel, r, "");
		assertTrue(stamp(rel) > stamp(before));
		assertEquals(c, kid(t, 0));
		assertEquals(d, kid(t.child[0], 0));
		assertEquals("the other child goes under the promoted one", b, kid(t.child[0], 1));
		assertEquals(4, h.getCurrentSize());
		assertNull(h.delete(a, c));
	}

	@Test
	public void deleteKeepsFirewallRuleWhenPromoting() {
		String r = id(1, 0.0), fa = fw(2, 1.0), x = id(3, 2.0), w = id(4, 4.0), fy = fw(5, 1.5), z = id(6, 3.0);
		for (String s : new String[] {r, fa, x, w, fy, z}) add(s);
		assertEquals(fy, kid(h.findNode(x), 0));
		HeapItem t = tree(h.delete(x, fy), fa, r);
		assertEquals(z, kid(t, 0));             // fy is faster but firewalled like fa
		assertEquals(fy, kid(t.child[0], 0));
	}

	@Test
	public void repositionSwapsWhenIdsMatch() {
		String r = id(1, 0.0), a = id(2, 2.0), fb = fw(3, 1.0), c = id(4, 3.0), d = id(5, 4.0);
		for (String s : new String[] {r, a, fb, c, d}) add(s);
		assertEquals(d, kid(h.findNode(fb), 0));
		// With the ids in the order (a, c, fb) the call returns null; (a, fb, c) is accepted and
		// swaps a and fb.
		assertNull(h.repositionChildren(a, c, fb));
		String rel = h.repositionChildren(a, fb, c);
		HeapItem t = tree(rel, r, "");
		HeapItem nb = t.child[0];
		assertEquals(fb, nb.getData().getId());
		assertEquals(a, kid(nb, 0));
		assertEquals(c, kid(nb, 1));
		assertEquals(d, kid(nb.child[0], 0));
		// fb moved and nobody can connect to it: its old parent's slot tells it, as ParentHandler reads it
		String prev = nb.child[0].previousChild[0];
		assertEquals('{', prev.charAt(0));
		String[] info = Common.extractValues(prev.substring(1, prev.length() - 1), 3);
		assertEquals(r, info[0]);
		assertEquals("2", info[1]);
		assertEquals(stamp(rel), Long.parseLong(info[2]));
		assertEquals(fb, Common.decodeHeap(info[3]).getData().getId());
		assertEquals("N", t.previousChild[0]);

		// repositionParent(a, d) puts d between fb and a, and because fb is firewalled the relay
		// names r as buddy.
		HeapItem t2 = tree(h.repositionParent(a, d), fb, r);
		assertEquals(d, kid(t2, 0));
		assertEquals(a, kid(t2.child[0], 0));
	}

	@Test
	public void deleteFirewallParentFillsInfo() {
		String r = id(1, 0.0), x = id(2, 1.0), fl = fw(3, 1.0), rr = id(4, 2.0);
		for (String s : new String[] {r, x, fl, rr}) add(s);
		assertNull(h.deleteFirewallParent(id(9, 1.0)));
		FirewallParentDeletionInfo info = h.deleteFirewallParent(x);
		// parentChanges is the tree for r, x's former parent: fl took x's slot and rr went below
		// fl.
		HeapItem p = Common.decodeHeap(info.parentChanges);
		assertEquals(r, p.getData().getId());
		assertEquals(fl, kid(p, 0));
		assertEquals(rr, kid(p.child[0], 0));
		assertEquals(fl, info.leftId);
		assertEquals(rr, info.rightId);
		// Only the left side gets a braced relay, with "1" as its second field, the info's own
		// timeStamp and a tree holding rr as first child; the right side reads "N".
		assertEquals("N", info.rightChanges);
		String[] left = Common.extractValues(info.leftChanges.substring(1, info.leftChanges.length() - 1), 3);
		assertEquals(r, left[0]);
		assertEquals("1", left[1]);
		assertEquals(info.timeStamp, Long.parseLong(left[2]));
		assertEquals(rr, kid(Common.decodeHeap(left[3]), 0));
	}

	@Test
	public void relayedPartKeepsFirewallInfo() {
		String r = id(1, 0.0), a = id(2, 2.0), fb = fw(3, 1.0), c = id(4, 3.0), d = id(5, 4.0);
		for (String s : new String[] {r, a, fb, c, d}) add(s);
		HeapItem t = tree(h.repositionChildren(a, fb, c), r, "");
		// r passes fb its part of the tree, as ClientHandler.updateChildren does
		HeapItem nb = Common.decodeHeap(Common.encodeHeap(t.child[0]));
		assertEquals(fb, nb.getData().getId());
		assertEquals(a, kid(nb, 0));
		assertEquals(c, kid(nb, 1));
		assertEquals(d, kid(nb.child[0], 0));
		assertEquals(t.child[0].child[0].previousChild[0], nb.child[0].previousChild[0]);
		assertEquals("N", nb.child[1].previousChild[0]);
	}

	@Test
	public void copyKeepsPlaceholder() {
		HeapItem copy = new HeapItem();
		copy.copyValues(new HeapItem(Constants.PLACEHOLDER));
		assertTrue(copy.isPlaceholder());
	}
}
