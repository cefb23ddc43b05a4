package mx.com.elrorel.axphone.data;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.com.elrorel.axphone.R;
import mx.com.elrorel.axphone.core.ConfigurationManager;
import mx.com.elrorel.axphone.data.types.ElrorelContactData;
import mx.com.elrorel.axphone.data.types.ContactData;
import mx.com.elrorel.axphone.data.types.ContactPhoneData;
import mx.com.elrorel.axphone.data.types.SmartPhoneData;
import mx.com.elrorel.axphone.util.Log;
import android.support.v4.util.LongSparseArray;

/**
 * Clase con la lógica para sincronizar la lista de contactos con Elrorel. Actualiza los contactos de base de datos y los
 * contactos Elrorel con los números de telefono registrados con Elrorel.
 */
public class ElrorelContactsSyncHelper
{
    /**
     * Positional targets for createData. The first vararg goes to DATA1, the second to DATA2, and
     * so on.
     */
    private static final String[] DATA_COLUMNS = {
            Data.DATA1,
            Data.DATA2,
            Data.DATA3,
            Data.DATA4,
            Data.DATA5,
            Data.DATA6,
            Data.DATA7,
            Data.DATA8,
            Data.DATA9,
            Data.DATA10,
            Data.DATA11,
            Data.DATA12,
            Data.DATA13,
            Data.DATA14,
            Data.DATA15,
    };
    private static final String TAG = "ContactsSyncAdapterService";

    /**
     * Reports the flag that performSync sets at its start and clears on each return.
     */
    public static synchronized boolean isSyncing()
    {
        return ConfigurationManager.isSyncingContacts();
    }

    private final Context mContext;

    public ElrorelContactsSyncHelper(Context context)
    {
        mContext = context;
    }

    public Context getContext()
    {
        return mContext;
    }

    /**
     * Actualiza los números de telefono de los contactos agendados con la información registrada.
     *
     * @param account    La cuenta con el que se registra el usuario.
     * @param syncResult El resultado de la sincronización.
     */
    public synchronized boolean performSync(Account account, SyncResult syncResult)
    {
        Log.i(TAG, "PerformSync", account.toString());

        ConfigurationManager.setSyncingContacts(true);
        ContentResolver cr = getContext().getContentResolver();
        ContactsDBHelper dbHelper = new ContactsDBHelper(getContext());

        // 1 - Obtenemos la lista de números de telefonos registradas en la db del celular
        final List<ContactPhoneData> contactPhones = dbHelper.getPhones();

        // 2 - Obtenemos la lista de números de telefonos Elrorel registrados en nuestra db
        final ArrayList<ElrorelContactData> currentElrorelContacts = dbHelper.getElrorelContacts();

        // Normalized landline numbers of each raw contact. It is filled in step 3 and read in step
        // 7 to check that an entry is still valid.
        final LongSparseArray<ArrayList<String>> phoneNumbersByRawContactId = new LongSparseArray<ArrayList<String>>();
        final HashMap<String, ArrayList<ElrorelContactData>> elrorelContactsByPhoneNumber = new HashMap<String, ArrayList<ElrorelContactData>>();
        final LongSparseArray<ArrayList<ElrorelContactData>> elrorelContactsByRawContactId = new LongSparseArray<ArrayList<ElrorelContactData>>();
        final LongSparseArray<Long> contactIdsWithElrorelRawContact = new LongSparseArray<Long>();

        // 3 - Filtramos la lista de telefonos registrados y obtenemos una lista con solo números fijos
        final SmartDialingDBHelper sdDbHelper = new SmartDialingDBHelper(getContext());
        Iterator<ContactPhoneData> contactPhonesIterator = contactPhones.iterator();
        final List<String> phoneNumbers = new ArrayList<String>();

        while(contactPhonesIterator.hasNext()) {
            ContactPhoneData contactPhone = contactPhonesIterator.next();

            String phone = contactPhone.getPhoneNumber();
            SmartPhoneData phoneData = new SmartPhoneData(phone);
            String normalizedPhone = phoneData.getNormalizedPhoneNumber();
            long rawContactId = contactPhone.getRawContactId();

            // Remover número si no es fijo
            if(sdDbHelper.getPhoneNumberType(phoneData) != SmartDialingDBHelper.PhoneNumberType.LANDLINE) {
                // This removes the phone from contactPhones as well, so step 8 only walks landline
                // numbers.
                contactPhonesIterator.remove();
                continue;
            }

            // Agregar a la lista de números normalizados (para el query)
            if(!phoneNumbers.contains(normalizedPhone)) {
                phoneNumbers.add(normalizedPhone);
            }

            // Agregar a la lista de números de telefonos por Id de contacto
            ArrayList<String> contactPhoneNumbers = phoneNumbersByRawContactId.get(rawContactId);

            if(contactPhoneNumbers == null) {
                contactPhoneNumbers = new ArrayList<String>();
                phoneNumbersByRawContactId.put(rawContactId, contactPhoneNumbers);

                Log.d(TAG, "InitContactPhones", "Added ID: %d", rawContactId);
            }

            if(!contactPhoneNumbers.contains(normalizedPhone)) {
                contactPhoneNumbers.add(normalizedPhone);
                Log.d(TAG, "InitContactPhones", "Added Phone: %d-%s", rawContactId, normalizedPhone);
            }
        }

        sdDbHelper.close();

        // 4 - Enviamos la lista al servicio y obtenemos los números con usuarios válidos
        ElrorelContactsWS ws = new ElrorelContactsWS(getContext());
        Map<String, String> elrorelUsernames = ws.getElrorelContacts(phoneNumbers);

        // No local data has been touched yet. The syncing flag must be cleared on every exit path,
        // or isSyncing stays true.
        if(elrorelUsernames == null) {
            Log.e(TAG, "InitContactPhones", "Bad server response, contacts won't be updated");

            ++syncResult.stats.numIoExceptions;
            ConfigurationManager.setSyncingContacts(false);
            return false;
        }

        // 5 - Reestablecemos la opcion de contactos Elrorel en la db
        dbHelper.clearContactContainsElrorelContacts();

        // 6 - Analizamos los contactos elrorel en nuestra db
        for(ElrorelContactData elrorelContact : currentElrorelContacts) {
            final String normalizedPhoneNumber = SmartPhoneData.getNormalizedPhoneNumber(elrorelContact.getPhoneNumber());
            final long contactId = elrorelContact.getContactId();
            final long rawContactId = elrorelContact.getAggregateRawContactId();

            ArrayList<ElrorelContactData> someElrorelContacts = elrorelContactsByPhoneNumber.get(normalizedPhoneNumber);

            if(someElrorelContacts == null) {
                someElrorelContacts = new ArrayList<ElrorelContactData>();
                elrorelContactsByPhoneNumber.put(normalizedPhoneNumber, someElrorelContacts);
            }

            someElrorelContacts.add(elrorelContact);

            ArrayList<ElrorelContactData> someElrorelContactsByRawContact = elrorelContactsByRawContactId.get(rawContactId);

            if(someElrorelContactsByRawContact == null) {
                someElrorelContactsByRawContact = new ArrayList<ElrorelContactData>();
                elrorelContactsByRawContactId.put(rawContactId, someElrorelContactsByRawContact);
            }

            someElrorelContactsByRawContact.add(elrorelContact);
            contactIdsWithElrorelRawContact.put(contactId, rawContactId);

            // Set before validation. deleteElrorelContact clears it again for entries that fail,
            // except when their raw contact id is 0.
            dbHelper.setContactContainsElrorelContacts(contactId, true);
        }

        ArrayList<String> addedRawContacts = new ArrayList<String>();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        Iterator<ElrorelContactData> currentElrorelContactsIterator = currentElrorelContacts.iterator();

        while(currentElrorelContactsIterator.hasNext())
        {
            ElrorelContactData elrorelContact = currentElrorelContactsIterator.next();

            String phoneNumber = elrorelContact.getPhoneNumber();
            long contactId = elrorelContact.getContactId();
            long rawContactId = elrorelContact.getRawContactId();
            long aggregateRawContactId = elrorelContact.getAggregateRawContactId();

            // This gives "rawId-phone", for example 42 and "5512345678" give "42-5512345678". It
            // must produce the same text as step 8 for an existing entry to be seen as already
            // added.
            String phoneIdentifier = String.format(Locale.US, "%d-%s", aggregateRawContactId, phoneNumber);
            boolean delete = false;

            Log.d(TAG, "AnalizeContacts", "Analyzing elrorel contact: [id:%d] [rawId:%d] [%s]", contactId, rawContactId, phoneIdentifier);

            // Revisamos que el usuario elrorel siga registrado
            if(!elrorelUsernames.containsKey(phoneNumber)) {
                Log.d(TAG, "AnalizeContacts", "Elrorel username not found for phone: [%s]", phoneNumber);
                delete = true;
            }

            // Revisar de nuevo el contacto
            if(!delete) {
                // Only landline numbers are in this map. An entry whose phone is not a landline,
                // or no longer belongs to its aggregate raw contact, is deleted.
                List<String> contactPhoneNumbers = phoneNumbersByRawContactId.get(aggregateRawContactId);

                if(contactPhoneNumbers == null || !contactPhoneNumbers.contains(phoneNumber)) {
                    Log.d(TAG, "AnalizeContacts", "Elrorel contact is no longer valid: [%d] [%s]", rawContactId, phoneIdentifier);
                    delete = true;
                }
            }

            // En caso de fallar las comprovaciones anteriores eliminar contacto
            if(delete) {
                deleteElrorelContact(contactId, rawContactId, operationList);
                // After this loop, currentElrorelContacts holds only the entries that were kept.
                currentElrorelContactsIterator.remove();
            }
            else {
                addedRawContacts.add(phoneIdentifier);
                Log.d(TAG, "AnalizeContacts", "Elrorel contact is already in database: %s", phoneIdentifier);
            }
        }

        // A failure in this delete batch is only logged and the sync goes on. The finally block
        // empties the list, so these deletes are never resent with the add batch.
        try {
            cr.applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch(Exception e) {
            Log.e(TAG, "AnalizeContacts", "Something went wrong during creation! ", e);
            e.printStackTrace();
        } finally {
            operationList.clear();
        }

        // 8 - Agregamos los nuevos contactos por número de telefono
        for(ContactPhoneData contactPhone : contactPhones)
        {
            String phoneNumber = SmartPhoneData.getNormalizedPhoneNumber(contactPhone.getPhoneNumber());
            long aggregateRawContactId = contactPhone.getRawContactId();

            // Only 10-digit normalized numbers that the service returned a username for are
            // synced.
            if(phoneNumber.length() != 10 || !elrorelUsernames.containsKey(phoneNumber)) {
                continue;
            }

            long contactId = contactPhone.getContactId();

            String username = elrorelUsernames.get(phoneNumber);
            ContactData contact = dbHelper.getContactById(contactId);

            if(contact == null) {
                continue;
            }

            String displayName = contact.getDisplayName();
            // Same format as the identifier built in step 7. A match means the entry already
            // exists and is only checked for a username change.
            String phoneIdentifier = String.format(Locale.US, "%d-%s", aggregateRawContactId, phoneNumber);
            boolean alreadyExists = false;

            Log.i(TAG, "AddContacts", "Performing sync for contact [%s], phone: %s, rawContactId: %d", displayName, phoneNumber, contact.getContactId());

            // Contact id 0 is not treated as a real contact and is skipped with a warning.
            if(contact != null && contact.getContactId() != 0)
            {
                if(addedRawContacts.contains(phoneIdentifier)) {
                    Log.d(TAG, "AddContacts", "Phone already added: %s.", phoneIdentifier);
                    alreadyExists = true;
                }

                // Existing entries get an update only when the service username differs from the
                // stored one.
                if(alreadyExists) {
                    List<ElrorelContactData> elrorelContacts = elrorelContactsByRawContactId.get(aggregateRawContactId);
                    ElrorelContactData elrorelContact = null;

                    if(elrorelContacts != null) {
                        for(ElrorelContactData contactData : elrorelContacts) {
                            if(contactData.getPhoneNumber().equals(phoneNumber)) {
                                elrorelContact = contactData;
                                break;
                            }
                        }
                    }

                    // Revisamos si el username cambio
                    if(elrorelContact != null && !elrorelContact.getUsername().equals(username)) {
                        String logFormat = "Updating contact Name: %s \tPhoneNumber: %s \tUsername: %s \tID: %d \tRawID: %s";

                        Log.i(TAG, "AddContacts", logFormat, displayName, phoneNumber, elrorelContact.getUsername(), contactId, aggregateRawContactId);
                        updateContact(account, aggregateRawContactId, phoneNumber, username, operationList);
                    }
                }
                else {
                    String logFormat = "Adding contact Name: %s \tPhoneNumber: %s \tID: %d \tRawID: %s";

                    Log.i(TAG, "AddContacts", logFormat, displayName, phoneNumber, contactId, aggregateRawContactId);
                    addContact(account, phoneNumber, username, displayName, contactId, aggregateRawContactId, operationList);
                    // This prevents a second insert when the same raw contact and number appear
                    // again in this pass.
                    addedRawContacts.add(phoneIdentifier);
                }

                dbHelper.setContactContainsElrorelContacts(contactId, true);
            }
            else {
                Log.w(TAG, "AddContacts", "Couldn't add contact for phone %s", phoneNumber);
            }
        }

        // Ejecutar de nuevo
        try {
            // Only a failure here marks a database error. Earlier deletes have already been
            // applied.
            cr.applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch(Exception e) {
            Log.e(TAG, "AddContacts", "Something went wrong during creation! ", e);
            syncResult.databaseError = true;
            ConfigurationManager.setSyncingContacts(false);
            return false;
        }

        ConfigurationManager.setSyncingContacts(false);
        return true;
    }

    private void addContact(Account account, String phoneNumber, String username, String displayName, long contactId, long aggregateRawContactId, ArrayList<ContentProviderOperation> operationList)
    {
        // This is the batch index the raw contact insert will get. It must be read before that
        // insert is added. The list collects operations for many contacts, so the index is the
        // current size, not zero.
        final int rawContactIndex = operationList.size();

        Log.i(TAG, "AddContact", "ContactName: %s \tPhoneNumber: %s \t AggregateRawContactId: %d", displayName, phoneNumber, aggregateRawContactId);

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI);

        builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
        builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
        // SYNC2 (aggregate raw contact id) and SYNC3 (phone number) are the keys
        // queryElrorelRawContactId matches on. Changing what is stored here breaks username updates.
        builder.withValue(RawContacts.SYNC1, contactId);
        builder.withValue(RawContacts.SYNC2, aggregateRawContactId);
        builder.withValue(RawContacts.SYNC3, phoneNumber);
        builder.withValue(RawContacts.SYNC4, username);
        operationList.add(builder.build());

        operationList.add(createData(rawContactIndex, StructuredName.CONTENT_ITEM_TYPE, displayName));

        String elrorelContactMimeType = getContext().getString(R.string.contacts_data_kind_mimetype);
        String summary = getContext().getString(R.string.elrorel_raw_contact_summary);

        operationList.add(createData(rawContactIndex, elrorelContactMimeType, username, summary, phoneNumber));

        // This links the new raw contact to the existing raw contact, so the provider shows both
        // as one contact. RAW_CONTACT_ID1 resolves to the id inserted earlier in the same batch.
        operationList.add(ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI)
                .withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
                .withValueBackReference(AggregationExceptions.RAW_CONTACT_ID1, rawContactIndex)
                .withValue(AggregationExceptions.RAW_CONTACT_ID2, aggregateRawContactId).build());

        // The flag is written before the batch is applied, so it stays set even if the add batch
        // fails.
        ContactsDBHelper helper = new ContactsDBHelper(getContext());
        helper.setContactContainsElrorelContacts(contactId, true);
    }

    /**
     * Actualiza el nombre de usuario de un contacto Elrorel con un número de teléfono dado.
     *
     * @param account               La cuenta con la que se registra el usuario.
     * @param aggregateRawContactId El identificador del contacto agregado.
     * @param phoneNumber           El número de telefono a registrar como contacto Elrorel.
     * @param username              El nombre de usuario del contacto.
     * @param operationList         La lista de operaciones que se le agregará la nueva operación de actualización.
     */
    private void updateContact(Account account, long aggregateRawContactId, String phoneNumber, String username, List<ContentProviderOperation> operationList)
    {
        // When nothing is found this is 0, and the update below then matches no rows.
        final long rawContactId = queryElrorelRawContactId(aggregateRawContactId, phoneNumber);
        String logFormat = "PhoneNumber: %s \t AggregateRawContactId: %d \t RawContactId: %d";

        Log.i(TAG, "UpdateContact", logFormat, phoneNumber, aggregateRawContactId, rawContactId);

        String elrorelContactMimeType = getContext().getString(R.string.contacts_data_kind_mimetype);
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(ContactsContract.Data.CONTENT_URI);

        String selection = String.format("%s = ? AND %s = ?",
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE);

        String[] selectionArgs = {String.valueOf(rawContactId), elrorelContactMimeType};
        ContentValues values = new ContentValues(2);

        values.put(ContactsContract.Data.DATA1, username);
        // createData stores username, summary and phone in DATA1, DATA2 and DATA3, so these
        // columns must keep that order.
        values.put(ContactsContract.Data.DATA3, phoneNumber);

        builder.withSelection(selection, selectionArgs);
        builder.withValues(values);

        operationList.add(builder.build());
    }

    /**
     * Elimina el contacto con un RawContactId especificado.
     *
     * @param rawContactId El RawContactId del enlace.
     * @param opList       La lista de operaciones en la cual se le agregará la nueva operación para eliminar el contacto.
     */
    private void deleteElrorelContact(long contactId, long rawContactId, List<ContentProviderOperation> opList)
    {
        // Solo si tenemos el RawContactId
        if(rawContactId == 0) {
            return;
        }

        String logFormat = "Deleting ElrorelContact with RawContactId: %d";
        Log.i(TAG, "DeleteElrorelContact", logFormat, rawContactId);

        Uri uri = RawContacts.CONTENT_URI;
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);

        builder.withSelection(String.format("%s = ?", BaseColumns._ID), new String[]{String.valueOf(rawContactId)});
        opList.add(builder.build());

        ContactsDBHelper helper = new ContactsDBHelper(getContext());
        helper.setContactContainsElrorelContacts(contactId, false);
    }

    private ContentProviderOperation createData(int rawContactIndex, String mimeType, String... data)
    {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);

        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIndex);
        builder.withValue(ContactsContract.Data.MIMETYPE, mimeType);

        // Values past the fifteenth are dropped without error. A missing value leaves its column
        // unset.
        for(int i = 0; i < data.length && i < DATA_COLUMNS.length; ++i) {
            builder.withValue(DATA_COLUMNS[i], data[i]);
        }

        return builder.build();
    }

    /**
     * Obtiene el RawContactId de un contacto Elrorel
     *
     * @param aggregateRawContactId El AggregateRawContactId del grupo de contactos
     * @param phoneNumber           El PhoneNumber del contacto
     * @return El RawContactId, o 0 si no se encontró.
     */
    private long queryElrorelRawContactId(long aggregateRawContactId, String phoneNumber)
    {
        ContentResolver cr = getContext().getContentResolver();
        Uri uri = RawContacts.CONTENT_URI;

        String[] projection = new String[]{ContactsContract.RawContacts._ID};
        String selection = String.format("%s = ? AND %s = ? AND %s = ?",
                RawContacts.ACCOUNT_TYPE,
                RawContacts.SYNC2,
                RawContacts.SYNC3);

        // Matches on the account type from resources, not on the account passed to performSync.
        String accountType = getContext().getString(R.string.account_type);
        String[] selectionArgs = new String[]{accountType, String.valueOf(aggregateRawContactId), phoneNumber};

        // The query may return null. When several raw contacts match, only the first one is used.
        Cursor c = cr.query(uri, projection, selection, selectionArgs, null);
        long rawContactId = 0L;

        if(c != null) {
            if(c.moveToFirst()) {
                rawContactId = c.getLong(0);
            }

            c.close();
        }

        return rawContactId;
    }
}
