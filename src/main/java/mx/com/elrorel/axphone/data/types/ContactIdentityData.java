/*
 * Links a contact ID and raw contact ID to one identity string under a namespace. Every value is
 * set once in the constructor and only read afterwards.
 */
package mx.com.elrorel.axphone.data.types;

public class ContactIdentityData 
{	
	private final long mContactId;
	private final long mRawContactId;
	private final String mNamespace;
	private final String mIdentity;
	
	public ContactIdentityData(long contactId, long rawContactId, String namespace, String identity)
	{
		mContactId    = contactId;
		mRawContactId = rawContactId;
		mNamespace	  = namespace;
		mIdentity	  = identity;
	}
	
	public long getContactId()
	{
		return mContactId;
	}
	
	public long getRawContactId()
	{
		return mRawContactId;
	}
	
	public String getNamespace()
	{
		return mNamespace;
	}
	
	public String getIdentity()
	{
		return mIdentity;
	}	
}
