package mx.com.elrorel.axphone.core;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import mx.com.elrorel.axphone.data.ElrorelContactsSyncHelper;

/**
 * Hands Android the sync adapter of the contacts authority for the app's account. A sync that
 * Android runs, as ContactsContentObserver requests, goes through ElrorelContactsSyncHelper.
 */
public class ContactsSyncAdapterService extends Service {

	private SyncAdapter mSyncAdapter;

	@Override
	public IBinder onBind(Intent intent) {
		if (mSyncAdapter == null) {
			mSyncAdapter = new SyncAdapter(this);
		}

		return mSyncAdapter.getSyncAdapterBinder();
	}

	private static class SyncAdapter extends AbstractThreadedSyncAdapter {

		public SyncAdapter(Context context) {
			super(context, true);
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
				SyncResult syncResult) {
			new ElrorelContactsSyncHelper(getContext()).performSync(account, syncResult);
		}
	}
}
