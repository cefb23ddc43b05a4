package mx.com.elrorel.axphone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import mx.com.elrorel.axphone.R;

/**
 * Custom back button as a composition control
 * 
 * @see BaseControl
 */
public class BackButton extends BaseControl {

	// Values
	private String mText;

	// Controls
	private TextView mTextView;
	private View mButton;

	/**
	 * Constructs a new BackButton
	 * 
	 * @param context
	 *            the related context
	 */
	public BackButton(Context context) {
		super(context);
	}

	/**
	 * Constructs a new BackButton
	 * 
	 * @param context
	 *            the related context
	 * @param attrs
	 *            the xml attributes
	 */
	public BackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructs a new BackButton
	 * 
	 * @param context
	 *            the related context
	 * @param attrs
	 *            the xml attributes
	 * @param defStyle
	 *            the related style
	 */
	public BackButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getControlLayoutId() {
		return R.layout.control_back_button;
	}

	@Override
	protected void processAttributes(AttributeSet attrs) {
		super.processAttributes(attrs);

		// Visual properties
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				new int[] { android.R.attr.text });
		if (a != null) {
			// Runs from the BaseControl constructor, before this class's field initializers. mText
			// must therefore keep no initializer, or the XML text would be overwritten. Index 0 is
			// the single attribute requested. The value is null when android:text is absent.
			mText = a.getString(0);
			a.recycle();
		}
	}

	// Initialize the control
	@Override
	protected void initializeControl(Context context) {

		// Set control settings
		setPadding(0, 0, 0, 0);

		// Link controls
		mTextView = findTypedViewById(R.id_back_button.textView);
		mButton = findTypedViewById(R.id_back_button.button);

		// Apply settings
		mTextView.setText(mText);
	}

	/**
	 * Sets the listener to be executed when the button is clicked
	 * 
	 * @param listener
	 *            the listener
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		// Clicks reach only the inner button, not the whole frame. For XML-built buttons mButton
		// is set in onFinishInflate, so this must be called after inflation has finished.
		mButton.setOnClickListener(listener);
	}

	/**
	 * Sets the text on the button
	 * 
	 * @param text
	 *            the text
	 */
	public void setText(String text) {
		mText = text;
		mTextView.setText(text);
	}

	/**
	 * Gets the control text
	 * 
	 * @return the text
	 */
	public String getText() {
		// Reads the displayed text rather than mText.
		return mTextView.getText().toString();
	}
}
