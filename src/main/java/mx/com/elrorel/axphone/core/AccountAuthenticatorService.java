/*
 * Adds or removes one account of the app's account type, and binds Android's account framework to
 * an authenticator that answers every request with null. createAccount and removeAccount both
 * build their Account from the fixed name and the account_type string resource, so they act on the
 * same account. onBind creates the Authenticator on first use and hands out its binder only for
 * the authenticator intent.
 */
package mx.com.elrorel.axphone.core;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import mx.com.elrorel.axphone.R;

/**
 * Hands Android the authenticator of the app's account type. The account only owns the Elrorel
 * raw contacts and their sync; it holds no credentials, so the authenticator offers no actions.
 */
public class AccountAuthenticatorService extends Service {

	private static final String ACCOUNT_NAME = "Elrorel";

	private Authenticator mAuthenticator;

	public static void createAccount(Context context) {
		// Password and user data are null, so the account stores no credentials; AccountManager
		// returns false and adds nothing if this account already exists.
		AccountManager.get(context).addAccountExplicitly(getAccount(context), null, null);
	}

	public static void removeAccount(Context context) {
		// Null callback and handler: the removal is started and its outcome is not reported back
		// to the caller.
		AccountManager.get(context).removeAccount(getAccount(context), null, null);
	}

	private static Account getAccount(Context context) {
		return new Account(ACCOUNT_NAME, context.getString(R.string.account_type));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bind with any other action gets no binder, so only the account framework reaches the
		// authenticator.
		if (!AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
			return null;
		}

		// Created on the first matching bind and reused by later binds to this service instance.
		if (mAuthenticator == null) {
			mAuthenticator = new Authenticator(this);
		}

		return mAuthenticator.getIBinder();
	}

	/**
	 * Every override returns null, so adding an account, confirming or updating credentials, or
	 * asking for a token or for features yields no result.
	 */
	private static class Authenticator extends AbstractAccountAuthenticator {

		public Authenticator(Context context) {
			super(context);
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			return null;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) {
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) {
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
				String authTokenType, Bundle options) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			return null;
		}
	}
}
