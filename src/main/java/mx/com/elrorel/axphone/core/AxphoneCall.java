/*
 * Wraps a LinphoneCall with the data the app shows: direction, local and remote phone, remote
 * Elrorel username, P2P flag, video flags and a start time. The constructor resolves these once
 * from the call log and, for outgoing calls, from the OutgoingCallParameters. For incoming calls
 * it swaps the log's from and to, so local always means this device, and it detects P2P from the
 * remote user agent. setState, called from within the package, starts a per-call Timer that
 * samples quality every second while the call runs and stops it on CALL_END. getAverageCallQuality
 * reads those samples under the same mutex.
 */
package mx.com.elrorel.axphone.core;

import android.content.Context;

import java.sql.Timestamp;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.com.elrorel.axphone.data.ContactsDBHelper;
import mx.com.elrorel.axphone.data.types.ElrorelContactData;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.util.Log;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;

/**
 *  AxphoneCall class represents a call and abstracts the logic
 *  of a LinphoneCall object used internally by the libraries.
 */
public class AxphoneCall {

	private static final String LOG_TAG = "AxphoneCall";
	/**
	 * Matches optional leading digits, then a letter, then only letters and digits; "55abc"
	 * matches but "5512345678" and "+5512" do not. isPhoneNumber treats a match as a username.
	 */
	private static final Pattern PATTERN_HAS_LETTERS = Pattern.compile("^\\d*[a-zA-Z][a-zA-Z0-9]*$");

	private final LinphoneCall mCall;
	private AxphoneCallState mState;
	private final Direction mDirection;
	private final String mLocalPhone;
	private String mRemotePhone;
	private final Timestamp mStartDate;
	private final String mRemoteElrorelUsername;
	private final boolean mIsP2P;
	private boolean mIsVideoEnabled;
	private boolean mWasVideoEnabled = false;
	
	/**
	 * Holds -1 until the first positive sample, then is reset to 0 and accumulates; the sample
	 * count stays 0 until then.
	 */
	private double mCallQualitySum = -1;
	private long mCallQualitySampleCount = 0;
	private boolean mCallQualityReady = false;
	/**
	 * One Timer, and so one background thread, per call, named after the wrapped linphone call.
	 */
	private final Timer mCallQualityTimer;
	private final Object mCallQualityMutex = new Object();
	
	// Samples the call quality; sampling starts with the first positive value.
	private final TimerTask mCallQualityTask = new TimerTask() {
		@Override
		public void run() {
			// Shares its lock with getAverageCallQuality, so the sum and the count are always read
			// as a consistent pair.
			synchronized(mCallQualityMutex) {
				float currQuality = mCall.getCurrentQuality();
				if(!mCallQualityReady) {
					// Zero, negative and NaN readings are all skipped, because each makes the
					// comparison false.
					if(!(currQuality > 0))
						return;
					
					mCallQualityReady = true;
					mCallQualitySum = 0;
				}
				
				mCallQualitySum += currQuality;
				++mCallQualitySampleCount;
			}
		}
	};
	
	/**
	 * Guards setState so that the task is scheduled only once, even when the call moves between
	 * CALL_RUNNING and VIDEO_CALL_RUNNING.
	 */
	private boolean mIsCallQualityTimerRunning = false;

	protected AxphoneCall(Context context,
						  LinphoneCall linCall,
						  final OutgoingCallParameters outCallParams) {
		
		final LinphoneCallLog callLog = linCall.getCallLog();
		
		// Without outgoing parameters, which is the incoming case, the call starts with video off.
		mIsVideoEnabled = outCallParams == null ? false
						: outCallParams.enableVideo;
		
		final Direction direction = callLog.getDirection() == CallDirection.Incoming ?
										Direction.INCOMING : Direction.OUTGOING;
        String uriLocal = callLog.getFrom().asStringUriOnly();
        String uriRemote = callLog.getTo().asStringUriOnly();
        
        String tmp;
        // The log's from is the caller, so for an incoming call it is the remote side; the swap
        // makes uriLocal always this device.
        if(direction == Direction.INCOMING) {
        	tmp = uriLocal;
        	uriLocal = uriRemote;
        	uriRemote = tmp;
        }

        String localPhone = extractPhoneNumber(uriLocal);
        
        // Has letter. local phone is a elrorel line username.
        if(!isPhoneNumber(localPhone)) {
        	ElrorelLineData line =
        			AxphoneManager.getInstance().getElrorelLineByUsername(localPhone);
        	
        	if(line != null)
        		localPhone = line.getPhoneNumber();
        }

        final String remoteElrorelUsername;
        final String remotePhone;
        final boolean isP2P;
        
        // Incoming path: P2P requires a remote user agent starting with "ElrorelConmigo", and the
        // remote phone then comes from the local contacts database.
        if(outCallParams == null) {
        	final String userAgent = linCall.getRemoteUserAgent();
	        isP2P = userAgent != null
	        		&& userAgent.startsWith("ElrorelConmigo");
	        
	        remoteElrorelUsername = isP2P ? extractPhoneNumber(uriRemote) : null;
	        
	        if(isP2P) {
	        	ContactsDBHelper contactsDb =
	        			new ContactsDBHelper(context);
	
	        	ElrorelContactData contact = 
	        			contactsDb.getElrorelContactByUsername(remoteElrorelUsername);
	        			
	        	// Null when no contact has that username; it becomes "" below.
	        	remotePhone = contact == null ? null : contact.getPhoneNumber();
	        } else {
	        	remotePhone = extractPhoneNumber(uriRemote);
	        }
        } else {
        	isP2P = outCallParams.isP2P;
        	remotePhone = outCallParams.remotePhoneNumber;
        	remoteElrorelUsername = outCallParams.remoteElrorelUsername;
        }

    	// Nulls are normalized to "", so the getters return empty strings rather than null.
    	String phoneNumber = remotePhone == null ? "" : remotePhone;
    	String elrorelUsername = remoteElrorelUsername == null ? "" : remoteElrorelUsername;
    	
    	// A non-P2P remote that looks like a username moves into the username slot. For example,
    	// "bob" with no username gives elrorelUsername "bob" and phoneNumber "".
    	if(!isP2P // A PSTN call must be a phone number.
    		&& !phoneNumber.isEmpty()
    		&& elrorelUsername.isEmpty()
    		&& !isPhoneNumber(phoneNumber)) {
    		
    		elrorelUsername = phoneNumber;
    		phoneNumber = "";
    	}

		mCall = linCall;
		mState = AxphoneCallState.IDLE;
		mDirection = direction;
		mLocalPhone = localPhone;
        mRemotePhone = phoneNumber;
        // Taken when this object is constructed, not when the call connects.
        mStartDate = new Timestamp(System.currentTimeMillis());
        mRemoteElrorelUsername = elrorelUsername;
        mIsP2P = isP2P;
        
        String timerName = String.format("AvgCallQuality: %s", mCall.toString());
        mCallQualityTimer = new Timer(timerName);
	}

	public AxphoneCallState getState() { return mState; }
	
	/**
	 * After CALL_END the task and timer are cancelled, and a cancelled java.util.Timer rejects new
	 * tasks, so a call must not return to a running state afterwards.
	 */
	void setState(AxphoneCallState newState) { 
		mState = newState;
		if((newState == AxphoneCallState.CALL_RUNNING
			|| newState == AxphoneCallState.VIDEO_CALL_RUNNING)
			&& !mIsCallQualityTimerRunning) {
			
			// The first sample is taken immediately, then one every 1000 ms.
			mCallQualityTimer.scheduleAtFixedRate(mCallQualityTask, 0, 1000);
			mIsCallQualityTimerRunning = true;	
		}
		
		if(newState == AxphoneCallState.CALL_END) {
			mCallQualityTask.cancel();
			mCallQualityTimer.cancel();
			mCallQualityTimer.purge();
			mIsCallQualityTimerRunning = false;
		}
	}
	
	void setRemotePhoneNumber(String phoneNumber) {
		mRemotePhone = phoneNumber;
	}
	
	public Direction getDirection() { return mDirection; }
	public String getLocalPhone() { return mLocalPhone; }
	public String getRemotePhone() { return mRemotePhone; }
	public Timestamp getStartDate() { return mStartDate; }
	public String getRemoteElrorelUsername() { return mRemoteElrorelUsername; }
	public boolean isP2P() { return mIsP2P; }
	
	public boolean wasVideoEnabled() { return mWasVideoEnabled; }
	public boolean isVideoEnabled() { return mIsVideoEnabled; }
	/**
	 * mWasVideoEnabled is sticky: once video has been on, it stays true even after video is turned
	 * off.
	 */
	void setVideoEnabled(boolean videoEnabled) {
		mIsVideoEnabled = videoEnabled;
		if(videoEnabled)
			mWasVideoEnabled = true;
	}
	
	public int getDuration() {
		return this.mCall.getDuration();
	}
	
	public CallQuality getQuality() {
        CallQuality retVal;

        float currQuality = this.mCall.getCurrentQuality();

        // Maps the current linphone quality onto five bands with strict comparisons: 4.5 gives
        // EXCELLENT, exactly 4 gives GOOD, and 1 or below gives WORST.
        if(currQuality > 4)
        	retVal = CallQuality.EXCELLENT;
        else if(currQuality > 3)
        	retVal = CallQuality.GOOD;
        else if(currQuality > 2)
        	retVal = CallQuality.AVERAGE;
        else if(currQuality > 1)
        	retVal = CallQuality.POOR;
        else
        	retVal = CallQuality.WORST;

        return retVal;
	}
	
	public float getAverageCallQuality()
	{
		// Returns -1 until at least one positive sample has been taken.
		float avgCallQuality = -1;
		
		synchronized(mCallQualityMutex) {
			// Plain mean of the samples; for example, samples 4.0 and 3.0 give 3.5.
			if(mCallQualitySampleCount > 0)
				avgCallQuality = (float)(mCallQualitySum / mCallQualitySampleCount);
		}
		
		return avgCallQuality;
	}
	
	// Internal usage only.
	LinphoneCall getLinphoneCall() { return this.mCall; }
	
	// #region Helper Methods
	
	/**
	 * Extracts the phone number from a complex SIP uri
	 * @param uri
	 * @return The extracted phone number or null
	 */
	private String extractPhoneNumber(String uri) {
		String retVal = null;
		
		try {
			// For "sip:5512@host", start is 4 and end is 8, giving "5512". Without an "@", indexOf
			// returns -1, substring throws, and the method logs a warning and returns null.
			int startIdx = uri.startsWith("sip:") ? 4 : 0;
			int endIdx = uri.indexOf("@");
			
			retVal = uri.substring(startIdx, endIdx);
			
		} catch(Exception ex) {
			Log.w(LOG_TAG, "ExtractPhoneNumber", ex,
					"An error occurred while trying to extract the phone number from uri: %s", uri);
		}

		return retVal;
	}
	private boolean isPhoneNumber(String text) {
		// Defaults to true, so a null input, which makes the matcher throw, is logged and treated
		// as a phone number.
		boolean retVal = true;

		try {
			final Matcher matcher = PATTERN_HAS_LETTERS.matcher(text);
			retVal = !matcher.matches();

		} catch(Exception ex) {
			Log.w(LOG_TAG, "IsPhoneNumber", ex,
					"An error occurred while validating phone number pattern of text: %s", text);
		}
		
		return retVal;
	}

	// #endregion
	
	// #region Nested types 
	
	/**
	 * Represents the direction of the call. ( Incoming or outgoing )
	 */
    public enum Direction {
        INCOMING(0),
        OUTGOING(1);

        private final int mValue;
        private Direction(int v) { mValue = v; }
        public int getIntValue() { return mValue; }
        /**
         * An instance method, not static: 0 maps to INCOMING and any other value maps to OUTGOING.
         */
        public Direction valueOf(int v) { return v==0 ? INCOMING : OUTGOING; }
    }

    /**
     * Possible states of the AxphoneCall
     */
    public enum AxphoneCallState {
    	IDLE,
    	CALL_END,
    	INCOMING_CALL,
    	OUTGOING_CALL,
    	CALL_RUNNING,
    	INCOMING_VIDEO_CALL,
    	OUTGOING_VIDEO_CALL,
    	VIDEO_CALL_RUNNING,
    	INCOMING_VIDEO_REQUEST,
    	OUTGOING_VIDEO_REQUEST
    }
    
    /**
     * Describes the quality of the call
     */
    public enum CallQuality
    {
    	EXCELLENT,
    	GOOD,
    	AVERAGE,
    	POOR,
    	WORST
    }
    
    /**
     * The one-argument constructor describes a non-P2P call without video; the two- and
     * three-argument forms always mark the call as P2P.
     */
    public static final class OutgoingCallParameters {
    	public final String remotePhoneNumber;
    	public final String remoteElrorelUsername;
    	public final boolean isP2P;
    	public final boolean enableVideo;
    	
    	public OutgoingCallParameters(String phoneNumber) {
    		this(phoneNumber, null, false, false);
    	}
    	
    	public OutgoingCallParameters(String phoneNumber, String elrorelUsername) {
    		this(phoneNumber, elrorelUsername, true, false);
    	}
    	
    	public OutgoingCallParameters(String phoneNumber, String elrorelUsername, boolean enableVideo) {
    		this(phoneNumber, elrorelUsername, true, enableVideo);
    	}
    	
    	private OutgoingCallParameters(String phoneNumber, String elrorelUsername,
    						boolean isP2P, boolean enableVideo) {
    		
    		this.remotePhoneNumber = phoneNumber;
    		this.remoteElrorelUsername = elrorelUsername;
    		this.isP2P = isP2P;
    		this.enableVideo = enableVideo;
    	}
    	
    	/**
    	 * Copies all four fields from the given parameters.
    	 */
    	OutgoingCallParameters(OutgoingCallParameters ocp) {
    		this.remotePhoneNumber = ocp.remotePhoneNumber;
    		this.remoteElrorelUsername = ocp.remoteElrorelUsername;
    		this.isP2P = ocp.isP2P;
    		this.enableVideo = ocp.enableVideo;
    	}
    }
    
    // #endregion
}
