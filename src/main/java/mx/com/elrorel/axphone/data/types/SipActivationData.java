/*
 * Holds the result of a SIP activation: phone, mail, status code and description. Strings are
 * trimmed and null becomes empty. Validity is worked out once from the status code.
 */
package mx.com.elrorel.axphone.data.types;

public class SipActivationData
{
	private final String mPhoneNumber;
	private final String mMail;
	private final int mStatus;
	private final boolean mIsValid;
	private final String mStatusDescription;
	
	public SipActivationData(String phoneNumber, String mail, int status, String statusDescription)
	{
		mPhoneNumber = (phoneNumber == null) ? "" : phoneNumber.trim();
		mMail        = (mail == null) ? "" : mail.trim();
		mStatus      = status;
		// Only codes 0 and 1 count as valid; a status of 2 or -1 gives false.
		mIsValid     = status == 0 || status == 1;
		mStatusDescription = (statusDescription == null) ? "" : statusDescription.trim();
	}
	
	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}
	
	public String getMail()
	{
		return mMail;
	}
	
	public int getStatus()
	{
		return mStatus;
	}
	
	public boolean isValid()
	{
		return mIsValid;
	}
	
	public String getStatusDescription()
	{
		return mStatusDescription;
	}
}
