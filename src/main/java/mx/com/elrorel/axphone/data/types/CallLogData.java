/*
 * Holds one call-log entry: its direction, the local and remote numbers, the start time, status,
 * duration, remote username, a P2P flag and a count. Every field except the count is fixed at
 * construction. The remote number is wrapped in a SmartPhoneData, so callers can get either the
 * raw string or its parsed parts.
 */
package mx.com.elrorel.axphone.data.types;

import java.sql.Timestamp;

public class CallLogData
{
	private final int mDirection;
	private final String mLocalPhone;
	private final SmartPhoneData mRemotePhone;		
	private final Timestamp mStartDate;
	private final int mStatus;
	private final int mDuration;
	private final String mRemoteElrorelUsername;	
	private final boolean mIsP2P;
	
	/**
	 * The only field that can change after construction; it starts from the constructor argument
	 * and grows by one with each increaseCount call.
	 */
	private int mCount;
		
	public CallLogData(int direction, String localPhone, String remotePhone, Timestamp startDate, 
					   int status, int duration, String remoteElrorelUsername, boolean isP2P, int count)
	{
		mDirection 			 = direction;
		mLocalPhone  		 = localPhone;
		// The raw string is kept inside SmartPhoneData, so getRemotePhoneNumber returns exactly
		// what was passed here, including null.
		mRemotePhone 		 = new SmartPhoneData(remotePhone);
		mStartDate	 		 = startDate;
		mStatus		 		 = status;
		mDuration	 		 = duration;
		mRemoteElrorelUsername = remoteElrorelUsername;	
		mIsP2P				 = isP2P;
		mCount				 = count;
	}
	
	public final int getCallStatus()
	{
		return mStatus;
	}
	
	public int getDirection()
	{
		return mDirection;
	}
	
	public String getLocalPhoneNumber()
	{
		return mLocalPhone;
	}

	public String getRemotePhoneNumber()
	{
		return mRemotePhone.getFullPhoneNumber();
	}
	
	public SmartPhoneData getRemotePhone()
	{
		return mRemotePhone;
	}	
	
	public Timestamp getStartDate()
	{
		return mStartDate;
	}
	
	public int getDuration()
	{
		return mDuration;
	}
	
	public int getStatus()
	{
		return mStatus;
	}
	
	public String getRemoteElrorelUsername()
	{
		return mRemoteElrorelUsername;
	}
	
	public boolean isP2P()
	{
		return mIsP2P;
	}
	
	public int getCount()
	{
		return mCount;
	}
	
	/**
	 * Package-private, so only classes in this package can raise the count.
	 */
	void increaseCount()
	{
		mCount++;
	}
}
