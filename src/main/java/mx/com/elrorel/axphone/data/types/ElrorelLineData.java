/*
 * Describes one phone line: its server credentials (inherited), number, description, default and
 * incoming-call flags, and registration state. The area code and the starting state are derived
 * from the number and the incoming flag when the line is built. Other code reports state changes
 * through setRegistrationState. A thread can block in waitForState until the wanted state is
 * reported or the timeout passes. Both methods share the mutex and the waited-for target state.
 */
package mx.com.elrorel.axphone.data.types;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import mx.com.elrorel.axphone.R;

public class ElrorelLineData extends ElrorelLineServerData
{
	/**
	 * One single-thread scheduler is shared by all lines. It only runs the timed wake-ups that
	 * waitForState schedules.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * Lock and wait monitor shared by waitForState, setRegistrationState and the scheduled wake-up
	 * runnable.
	 */
	private final Object mWaitStatusMutex;
	
	/**
	 * The state the most recent waitForState call is waiting for. setRegistrationState only wakes
	 * a waiter when the new state matches it.
	 */
	private RegistrationState mWaitRegistrationState;
    private RegistrationState mRegistrationState;
    
    private String mAreaCode;
	private String mPhoneNumber;
	private String mDescription;
	private boolean mIsDefault;
	private boolean mIncomingCall;
		
	public enum RegistrationState
	{
        /**
         * ANDing with 0xFFFFFFFF leaves each value unchanged. OutgoingOnly uses the same text and
         * colour as Disconnected.
         */
        InProcess	(R.string.line_status_in_process, 	  0xFFFFFFFF & 0xFFFF4444), // Red
        Connecting	(R.string.line_status_connecting,     0xFFFFFFFF & 0xFFD57D00), // Orange
        Connected	(R.string.line_status_online,         0xFFFFFFFF & 0xFF43D577), // Green
        Disconnected(R.string.line_status_offline, 		  0xFFFFFFFF & 0xFF898989), // Gray
        OutgoingOnly(R.string.line_status_offline,        0xFFFFFFFF & 0xFF898989), // Gray
        ;
		
		public final int textResId;
		public final int color;
		
		private RegistrationState(int textResId, int color)
		{
			this.textResId  = textResId;
			this.color      = color;
		}
	};
    
    /**
     * Wakes every thread waiting on the mutex; waitForState schedules it to fire at the end of its
     * timeout.
     */
    private final Runnable mNotifyMutexRunnable = new Runnable()
	{		
		@Override
		public void run()
		{
			synchronized(mWaitStatusMutex)
			{
				mWaitStatusMutex.notifyAll();
			}
		}
	};
	
	/**
	 * The implicit superclass constructor leaves the domain empty, so getRegistrationState reports
	 * InProcess for this line whatever setData stores.
	 */
	public ElrorelLineData(String phoneNumber, String description)
	{
		mWaitStatusMutex      = new Object();
		
		mWaitRegistrationState = null;
	    // Overwritten at once by setData, which picks Disconnected or OutgoingOnly.
	    mRegistrationState = RegistrationState.InProcess;
		
		setData(phoneNumber, description, false, false);
	}
	
	public ElrorelLineData(String phoneNumber, String description, String username, String password, 
						 String domain, String elrorelKey, boolean isDefault, boolean incomingCall, String proxy,
						 String areaCode)
	{
		super(username, password, domain, elrorelKey, proxy);
		
		mWaitStatusMutex      = new Object();
		
		mWaitRegistrationState = null;
	    mRegistrationState = RegistrationState.InProcess;
		
		setData(phoneNumber, description, isDefault, incomingCall);
	}
	
	/**
	 * The phone number must be non-null and have at least three characters, or substring throws.
	 * For "8112345678" the first three characters are "811"; it starts with "81", so the area code
	 * is "81". For "2221234567" the area code is "222".
	 */
	private void setData(String phoneNumber, String description, boolean isDefault, boolean incomingCall)
	{
		mDescription   = description;
		mPhoneNumber   = phoneNumber;	
		mIsDefault     = isDefault;
		mIncomingCall  = incomingCall;
		
		String areaCode = mPhoneNumber.substring(0,3);		
		
		if(areaCode.startsWith("81") || areaCode.startsWith("33") || areaCode.startsWith("55"))
	    	areaCode = areaCode.substring(0,2);			
		
		mAreaCode = areaCode;
		
	    // Lines that accept incoming calls start Disconnected; all others start OutgoingOnly.
	    mRegistrationState = mIncomingCall ? RegistrationState.Disconnected : RegistrationState.OutgoingOnly;
	}
	
	public void setDescription(String description)
	{
		if(!mDescription.equals(description))
			mDescription = description;
	}
	
	public String getDescription()
	{
		return mDescription;
	}
	
	public void setDefault(boolean isDefault)
	{
		if(mIsDefault != isDefault)
			mIsDefault = isDefault;
	}
	
	public boolean isDefault()
	{
		return mIsDefault;
	}
	
	public void setIncomingCall(boolean allowIncomingCall)
	{	
		if(mIncomingCall != allowIncomingCall)
			mIncomingCall = allowIncomingCall;
	}
	
	public boolean isIncomingCall()
	{
		return mIncomingCall;
	}
	
	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}
	
	public String getAreaCode()
	{
		return mAreaCode;
	}
	
	/**
	 * An empty domain hides the stored state and always reports InProcess.
	 */
	public RegistrationState getRegistrationState()
	{
		return (getDomain() == null || getDomain().isEmpty()) ? RegistrationState.InProcess : mRegistrationState;
	}
	
	/**
	 * The new state is stored before taking the lock. notify wakes only one waiting thread, and
	 * only if this state is the one it is waiting for.
	 */
	public void setRegistrationState(RegistrationState registrationState)
	{
		mRegistrationState = registrationState;
		
		synchronized(mWaitStatusMutex)
		{
			if(mWaitRegistrationState == registrationState)
		    	mWaitStatusMutex.notify();
		}
	}
	
	/**
	 * Two lines are equal when their phone number and domain match; the description, flags and
	 * state are ignored. hashCode uses the same two fields.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean equals = false;
		
		if(obj != null)
		{
			if(obj == this)
				equals = true;
			else if(obj instanceof ElrorelLineData)
			{
				ElrorelLineData l = (ElrorelLineData)obj;
				
				if(this.getPhoneNumber().equals(l.getPhoneNumber()) &&
				   this.getDomain().equals(l.getDomain()))
				   equals = true;
			}
		}
		
		return equals;
	}
	
	@Override
	public int hashCode()
	{
		// For example, with phone hash 10 and domain hash 3, the result is 31*10+3 = 313.
		return 31 * getPhoneNumber().hashCode() + getDomain().hashCode();
	}
	
	/**
	 * Returns true at once when the line is already in the wanted state or the timeout is zero or
	 * less. It also returns true after a timeout even if the state was never reached, so callers
	 * must check getRegistrationState again. It returns false only when the thread is interrupted.
	 */
	public boolean waitForState(RegistrationState registrationState, long timeout)
	{
		boolean result            = true;
			
		if(getRegistrationState() != registrationState && timeout > 0)
		{
			// Extra wake-up after the timeout, besides the wait's own time limit; cancelled once
			// the wait ends so it cannot end a later wait early.
			ScheduledFuture<?> wakeUp = worker.schedule(mNotifyMutexRunnable, timeout, TimeUnit.MILLISECONDS);
			
			try
			{
				synchronized(mWaitStatusMutex)
				{				
					mWaitRegistrationState = registrationState;
					// Checked again under the lock, as the state may have been reached meanwhile.
					if(getRegistrationState() != registrationState)
						mWaitStatusMutex.wait(timeout);
				}
			}
			catch (InterruptedException e)
			{
				// Catching InterruptedException from wait clears the thread's interrupted status;
				// only this false result reports the interruption.
				result = false;
			}
			// Passing false does not interrupt the notify runnable if it is already running.
			wakeUp.cancel(false);
		}
		
		return result;
	}
};
