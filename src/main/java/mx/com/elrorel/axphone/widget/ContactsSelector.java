package mx.com.elrorel.axphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import mx.com.elrorel.axphone.R;

/**
 * Allows selecting a contact type.
 * 
 */
public class ContactsSelector extends BaseControl {

	// Controls
	private RadioButton mElrorelContactsRadioButton;

	// Values
	private OnSelectionChangedListener mOnSelectionChangedListener;

	/**
	 * Instantiates a new contact selector.
	 * 
	 * @param context
	 *            the context
	 */
	public ContactsSelector(Context context) {
		super(context);
	}

	/**
	 * Instantiates a new contact selector.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public ContactsSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Instantiates a new contact selector.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public ContactsSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getControlLayoutId() {
		return R.layout.control_contacts_selector;
	}

	@Override
	protected void initializeControl(Context context) {
		// Only this radio button is linked, and its checked state alone decides the selection.
		mElrorelContactsRadioButton = findTypedViewById(R.id_contacts_selector.elrorelContactsRadioButton);

		mElrorelContactsRadioButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Fires when this button is checked and when it is unchecked, so the flag
						// is true exactly when the service contacts become selected. Changes that
						// happen before a listener is set are not reported.
						if (mOnSelectionChangedListener != null) {
							mOnSelectionChangedListener
									.onSelectionChanged(isChecked);
						}
					}
				});
	}

	/**
	 * Indicates whether the service contacts are selected.
	 * 
	 * @return true, if the service contacts are selected
	 */
	public boolean isElrorelContactsSelected() {
		return mElrorelContactsRadioButton.isChecked();
	}

	/**
	 * Sets the listener to be executed when the selection is changed.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public void setOnSelectionChangedListener(
			OnSelectionChangedListener listener) {
		// Replaces any previous listener. Null clears it, and the callback checks for that.
		mOnSelectionChangedListener = listener;
	}

	/**
	 * Contract to receive selection change notifications.
	 * 
	 */
	public interface OnSelectionChangedListener {

		/**
		 * Executed when the button selection changes.
		 * 
		 * @param isElrorelContactSelected
		 *            whether the service contacts are selected
		 */
		void onSelectionChanged(boolean isElrorelContactSelected);
	}
}
