package mx.com.elrorel.axphone.data;

import android.content.Context;

import java.util.ArrayList;

import mx.com.elrorel.axphone.data.types.ContactData;

public class ElrorelContactsListAdapter extends ContactsListAdapter
{
    public ElrorelContactsListAdapter(Context context)
    {
        super(context);
    }

    @Override
    public Context getContext()
    {
        return mContext;
    }

    /**
     * Keeps only contacts flagged as having Elrorel entries. The array is sized to the matches, so
     * no matches give a zero-length array.
     */
    @Override
    protected ContactData[] queryContactsFromDB()
    {
        ContactData[] contacts = mDBHelper.getContacts();
        ArrayList<ContactData> elrorelContacts = new ArrayList<ContactData>();

        for(ContactData contactData : contacts) {
            if(contactData.containsElrorelContacts()) {
                elrorelContacts.add(contactData);
            }
        }

        return elrorelContacts.toArray(new ContactData[elrorelContacts.size()]);
    }
}
