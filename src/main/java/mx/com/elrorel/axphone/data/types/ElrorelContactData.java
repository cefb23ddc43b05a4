/*
 * Ties a contact, an aggregate raw contact and a raw contact to a username and a phone number. All
 * values are final and returned exactly as passed to the constructor.
 */
package mx.com.elrorel.axphone.data.types;

public class ElrorelContactData
{
	private final long mContactId;
	private final long mAggregateRawContactId;
	private final long mRawContactId;
	private final String mUsername;	
	private final String mPhoneNumber;
	
	public ElrorelContactData(long contactId, long aggregateRawContactId, long rawContactId, String username, String phoneNumber)
	{
		mContactId   			 = contactId;
		mAggregateRawContactId 	 = aggregateRawContactId;
		mRawContactId			 = rawContactId;
		mUsername	 			 = username;
		mPhoneNumber 			 = phoneNumber;
	}
	
	public long getContactId()
	{
		return mContactId;
	}
	
	public long getAggregateRawContactId()
	{
		return mAggregateRawContactId;
	}
	
	public long getRawContactId()
	{
		return mRawContactId;
	}
	
	public String getUsername()
	{
		return mUsername;
	}
	
	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}
}
