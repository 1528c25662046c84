/*
 * Lets a bandwidth consumer report its direction, UPSTREAM or DOWNSTREAM, and its measured speed.
 */
package DataStructures.Supporting;

//----------------------------------------------------------------------
public interface BandwidthUser {
	public final static int UPSTREAM = 0;
	public final static int DOWNSTREAM = 1;
	public int getBandwidthType();
	public double getActualSpeed();
}
