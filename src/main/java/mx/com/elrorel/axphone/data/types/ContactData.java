/*
 * Holds the ID, display name, photo ID and a flag for one contact. Comparing a contact with a
 * plain string matches it by display name.
 */
package mx.com.elrorel.axphone.data.types;

public class ContactData implements Comparable<String>  
{
	private final long mContactId;
	private final long mPhotoId;
	private final boolean mContainsElrorelContacts;
	private final String mDisplayName;	
	
	public ContactData(long contactId, String name, long photoId, boolean containsElrorelContacts)
	{
		mContactId = contactId;
		mPhotoId = photoId;
		mDisplayName = name;
		mContainsElrorelContacts = containsElrorelContacts;
	}
	
	public long getContactId()
	{
		return mContactId;
	}
	
	public String getDisplayName()
	{
		return mDisplayName;
	}
	
	public long getPhotoId()
	{
		return mPhotoId;
	}
	
	public boolean containsElrorelContacts()
	{
		return mContainsElrorelContacts;
	}
	
	/**
	 * Compares the display name with the given text, ignoring case; "ana" against "Ana" gives 0. A
	 * null display name throws NullPointerException.
	 */
	@Override
	public int compareTo(String another)
	{		
		return mDisplayName.compareToIgnoreCase(another);
	}
}
