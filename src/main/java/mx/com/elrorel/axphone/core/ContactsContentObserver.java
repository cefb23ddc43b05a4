package mx.com.elrorel.axphone.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;

import mx.com.elrorel.axphone.R;
import mx.com.elrorel.axphone.data.ElrorelContactsSyncHelper;

//-------------------------------------------------------------------------------
// Implementation
//-------------------------------------------------------------------------------
final class ContactsContentObserver extends ContentObserver {

    /**
     * Null when the device has no account of this app's type. In that case the observer never
     * requests a sync.
     */
    private final Account mAccount;
    /**
     * Starts at 0, so the first change after creation always passes the 30 second check.
     */
    private long mLastTimestamp;
    
    public ContactsContentObserver(Context context, Handler handler) {
        super(handler);
        
        String accountType = context.getString(R.string.account_type);
        Account tmpAccount = null;
        
        // Find the first account of this application's account type
        AccountManager mgr = AccountManager.get(context);
        // getAccounts returns accounts of every type, hence the type filter below.
        final Account[] accounts = mgr.getAccounts();
        for(Account account : accounts) {
            if (account.type.equals(accountType)) {
                tmpAccount = account;
                break;
            }
        }
        
        mAccount = tmpAccount;
        if (mAccount != null) {
            // Disable automatic and periodic sync for contacts; syncs are requested manually on change
            ContentResolver.setSyncAutomatically(mAccount, ContactsContract.AUTHORITY, false);
            ContentResolver.removePeriodicSync(mAccount, ContactsContract.AUTHORITY, new Bundle());
        }
    }
    
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        
        if (mAccount != null) {
            long timeSinceLastSync = System.currentTimeMillis() - mLastTimestamp;
            
            // Request at most one sync every 30 seconds, and none while a sync is running
            if(!ElrorelContactsSyncHelper.isSyncing() && timeSinceLastSync > (30*1000)) {
                // Automatic sync is off, so only a manual request is run.
                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                ContentResolver.requestSync(mAccount, ContactsContract.AUTHORITY, extras);
                // The time is stamped only when a sync is requested, so rejected changes don't
                // push the window forward.
                mLastTimestamp = System.currentTimeMillis();
            }
        }
    }
}
