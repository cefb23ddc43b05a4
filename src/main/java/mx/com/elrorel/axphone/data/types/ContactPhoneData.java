/*
 * Holds one phone entry of a contact: the contact, raw contact and phone IDs, the number and its
 * label. The values are stored as given and never change.
 */
package mx.com.elrorel.axphone.data.types;

public class ContactPhoneData 
{
	private final long mContactId;
	private final long mRawContactId;
	private final long mPhoneId;
	private final String mPhoneNumber;	
	private final String mLabel;
	
	public ContactPhoneData(long contactId, long rawContactId, long phoneId, String phoneNumber, String label)
	{
		mContactId    = contactId;
		mRawContactId = rawContactId;
		mPhoneId	  = phoneId;
		mPhoneNumber  = phoneNumber;	
		mLabel 		  = label;
	}
	
	public long getContactId()
	{
		return mContactId;
	}
	
	public long getRawContactId()
	{
		return mRawContactId;
	}
	
	public long getPhoneId()
	{
		return mPhoneId;
	}
	
	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}
	
	public String getLabel()
	{
		return mLabel;
	}	
}
