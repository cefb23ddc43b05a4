package mx.com.elrorel.axphone.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import mx.com.elrorel.axphone.R;

/**
 * A generic progress dialog asynchronous task.  This class will automatically create
 * and dismiss a ProgressDialog in the appropriate methods.
 */
public abstract class ProgressDialogAsyncTask<TParams, TResult> extends AsyncTask<TParams, Object, TResult> {
	/**
	 * The dialogs title.
	 */
	private final String mTitle;

	/**
	 * The dialogs message.
	 */
	private final String mMessage;
	/**
	 * The current ProgressDialog.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * The context this task is going to run in.
	 */
	private final Context mContext;

	/**
	 * Uses the shared "please wait" title.
	 */
	public ProgressDialogAsyncTask(Context context, int messageResId) {
		this(context, R.string.dialog_title_please_wait, messageResId);
	}

	public ProgressDialogAsyncTask(Context context, int titleResId, int messageResId) {
		mContext = context;

		// Both strings are resolved once here, so both ids must exist when the task is
		// constructed.
		mTitle = mContext.getString(titleResId);
		mMessage = mContext.getString(messageResId);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Runs on the UI thread before doInBackground. The dialog is indeterminate.
		mProgressDialog = ProgressDialog.show(mContext, mTitle, mMessage, true);
	}

	/**
	 * Subclasses overriding this must call super, or the dialog stays on screen.
	 */
	@Override
	protected void onPostExecute(TResult result) {
		super.onPostExecute(result);

		dismissProgressDialog();
	}

	/**
	 * A cancelled task gets this instead of onPostExecute, so the dialog is dismissed here too.
	 * Subclasses overriding this must call super.
	 */
	@Override
	protected void onCancelled(TResult result) {
		super.onCancelled(result);

		dismissProgressDialog();
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			}
			catch (Exception e) {
				Log.w("ProgressDialogAsyncTask", "Dismiss", "Couldn't dismiss the current dialog.", e);
			}

			mProgressDialog = null;
		}
	}
}
