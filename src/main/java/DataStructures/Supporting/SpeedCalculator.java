/*
 * Turns a stream of byte counts into a moving-average speed in bits per millisecond. Once at least
 * 2000 ms have passed since the last mark, addBytes stores the window's bits and duration in a
 * 10-slot ring, discarding the first window after reset. getSpeed returns the value from the last
 * closed window, so it changes only when bytes arrive.
 */
package DataStructures.Supporting;

public class SpeedCalculator
{
	//used to calculate the average speed of transfer traffic
	private long markTime = 0;
	private long numBytes = 0;
	private double prevSpeed = 0;
	private static int averagePeriod = 10;	//defines how many speed readings are averaged
	private double[] record = new double[SpeedCalculator.averagePeriod];
	private double[] timeRecord = new double[SpeedCalculator.averagePeriod];
	private int recordPos = 0;
	private boolean firstTime = true;
	
	public SpeedCalculator()
	{
		reset();
	}
	
	public void reset()
	{
		markTime = System.currentTimeMillis();
		firstTime = true;
		numBytes = 0;
		for(int i=0; i<SpeedCalculator.averagePeriod; i++)
		{
			// -1 marks an empty slot; timeRecord needs no reset because getSpeedAvg reads it only
			// for filled slots.
			record[i] = -1;
		}
		recordPos = 0;
		prevSpeed = 0;
	}
	
	public synchronized void addBytes(int numBytes)
	{
		this.numBytes += numBytes;
		calcSpeeds();
	}
	
	public synchronized double getSpeed()
	{
		return prevSpeed;
	}
	
	private synchronized void calcSpeeds()
	{
		try
		{
			if(this.numBytes == 0)
			{
				return;
			}
			long newTime = System.currentTimeMillis();
			long diff = newTime-markTime;
			if(diff < 2000)
				return;
			if(firstTime)
			{
				//only happens the first time this function is called
				this.firstTime = false;
			}else{
				//it happens the 2nd-Xth time this function is called
				record[recordPos] = this.numBytes * 8.0;
				timeRecord[recordPos] = diff;
				recordPos++;
				if(recordPos==SpeedCalculator.averagePeriod) recordPos = 0;
			}
			markTime = newTime;
			prevSpeed = getSpeedAvg();
			numBytes = 0;
		}catch(Exception e){}
	}
	
	private double getSpeedAvg()
	{
		double totalBits = 0;
		double time = 0;
		for(int i=0; i<SpeedCalculator.averagePeriod; i++)
		{
			if(record[i]>=0)
			{
				totalBits+=this.record[i];
				time+=this.timeRecord[i];
			}
		}
		if(time <= 0 || totalBits <= 0) { return 0.0; }
		// For example, 250000 bytes over 2500 ms give 2000000 bits, or 800 bits per ms.
		return totalBits/time;
	}
}
