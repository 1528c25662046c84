package DataStructures.Supporting;

import furi.ServiceManager;

import java.util.Vector;

public class SpeedManager {
	private static final int RECORD_LENGTH=50;
	/**
	 * Descending table. Index i lies between SPEED_ESTIMATE[i] (max) and [i+1] (min); slot 0 is
	 * never used as a bound.
	 */
	private static double[] SPEED_ESTIMATE = { -1, 5000, 1500, 300, 128, 56, 28, 0.0 };
	private static double oldIndex=0;
	private static boolean upstreamValidated = false;
	
	private static Vector bandwidthUsers;
	
	
	
	static {
		bandwidthUsers = new Vector();
	}

	/**
	 * 
	 * @param upstream -- the user's given max upstream, used as an estimate until
	 * 		the upstream is validated
	 */
	public static synchronized void init(double upstream)
	{
		// A negative upstream is kept as its magnitude but marked unvalidated.
		oldIndex = Math.abs(upstream);
		if(upstream > 0)
			upstreamValidated = true;
		else
			upstreamValidated = false;
	}

	/**
	 * Upstream in kbit/s at the top of speed class i (fastest first), whose speed index is i + 1.
	 */
	public static double getClassUpstream(int speedClass)
	{
		return SPEED_ESTIMATE[speedClass + 1];
	}

	public static synchronized boolean isUpstreamValidated()
	{
		return upstreamValidated;
	}
	
	
	/**
	 * must be called when uploading begins...
	 * @param user
	 */
	public static synchronized void addBandwidthUser(BandwidthUser user)
	{
		bandwidthUsers.add(user);
	}

	/**
	 * should be called when uploading ends...
	 * @param user
	 */
	public static synchronized void removeBandwidthUser(BandwidthUser user)
	{
		bandwidthUsers.remove(user);
	}

	public static synchronized double getCurrentIndex()
	{
		double tSpeed=SpeedManager.getCurrentTotalBandwidth(0);
		double upspeed=ServiceManager.getManager().getMainFrame().getMaxUpstream(); 

		//once upload traffic is measured we start to trust the upstream
		if (tSpeed>0)
			upstreamValidated=true;
		
		if (!upstreamValidated)
			return oldIndex;
		
		double newDefault=SpeedManager.getIndex(tSpeed);
			
		//if we have a lower bound newly found, then set it, but don't track...
		if(newDefault>0 && newDefault<oldIndex)
			oldIndex=newDefault;
	
		//if we have an upper bound newly found, then set it, but don't track...
		if(upspeed>0)
		{
			newDefault=SpeedManager.getIndex(upspeed);
			if(newDefault>oldIndex)
				oldIndex=newDefault;
		}
		
		return (oldIndex);
	}

	public static synchronized double getCurrentTotalBandwidth(int flag)
	{
		double tSpeed=0;
		for(int m=0; m<bandwidthUsers.size(); m++)
		{
			try{
				// Users whose type differs from flag are skipped, as are users whose calls throw.
				if(flag == ((BandwidthUser)bandwidthUsers.elementAt(m)).getBandwidthType())
				{
					tSpeed+=((BandwidthUser)bandwidthUsers.elementAt(m)).getActualSpeed();
				}
			}catch(Exception ex) { continue; }
		}
		return(tSpeed);
	}

	private static synchronized double getSpeed(double index)
	{
		// Inverse of getIndex, clamped to the range 1 through 5000.
		if(index>=7)
			return 1.0;
		else if (index<=1)
			return SpeedManager.SPEED_ESTIMATE[1];
		int i=SpeedManager.getIndexCategory(index);
		double offset=SpeedManager.getOffset(index, i, i+1);
		//get offset value, reverse so that higher index represents lower speed
		offset=1.0-offset;
		double min=SpeedManager.getMinSpeed(i);
		double max=SpeedManager.getMaxSpeed(i);
		double speed=SpeedManager.interpolate(offset, min, max);
		if(speed<=0)
			return 1;
		if(speed>SpeedManager.SPEED_ESTIMATE[1])
			return SpeedManager.SPEED_ESTIMATE[1];
		return speed;
	}
	
	private static synchronized double getIndex(double speed)
	{
		// Example: 1000 falls in category 2 (300..1500). Offset 700/1200 = 0.583 is reversed to
		// 0.417, giving index 2.417. Anything above 5000 gives 1.0.
		if(speed>SpeedManager.SPEED_ESTIMATE[1])
			return 1.0;
		//where does this speed lie between the estimates?
		int j=SpeedManager.getSpeedCategory(speed);
		double offset=SpeedManager.getOffset(speed, SpeedManager.getMinSpeed(j), SpeedManager.getMaxSpeed(j));
		//get offset value(reverse so that higher index represents lower speed)
		offset=1.0-offset;
		return SpeedManager.interpolate(offset, j, j+1);
	}

	private static double projectUpstream(double speedLevel)
	{
		//assumes users are not running their upstream at full speed
		return (speedLevel*.8);
	}
	
	private static double getMinSpeed(int speedCategory)
	{
		return(SpeedManager.SPEED_ESTIMATE[speedCategory+1]);
	}
	
	private static double getMaxSpeed(int speedCategory)
	{
		return(SpeedManager.SPEED_ESTIMATE[speedCategory]);
	}

	private static int getIndexCategory(double index)
	{
		return((int)Math.floor(index));
	}
	
	private static double getOffset(double speed, double min, double max)
	{
		return((speed-min)/(max-min));
	}
	
	private static double interpolate(double offset, double min, double max)
	{
		return (min+(offset*(max-min)));
	}

	private static int getSpeedCategory(double speed)
	{
		for(int i=1; i<=6; i++)
		{
			if(speed>SpeedManager.getMinSpeed(i))
				return i;
		}
		// Speeds of 28 or less land here; a speed of 0 yields index 7.
		return 6;
	}
}
