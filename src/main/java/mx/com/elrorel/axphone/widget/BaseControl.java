package mx.com.elrorel.axphone.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Locale;

import mx.com.elrorel.axphone.util.Log;

/**
 * Base class for custom controls
 * 
 */
abstract class BaseControl extends FrameLayout {

	// Fields
	protected static final String LOG_TAG_CTRL_LIFECYCLE = "ControlLifeCycle";
	private final String mClassName = getClass().getName();
	private Activity mActivityContext;
	private Handler mHandler;
	private View mContent;
	private boolean mInitialized = false;

	/**
	 * Constructs a new BaseControl
	 * 
	 * @param context
	 *            the related context
	 */
	public BaseControl(Context context) {
		// A control built from code is initialized here right away. The XML constructors leave
		// this to onFinishInflate, after the child views exist.
		super(context);

		// Initialize base control
		initializeBaseControl(context, null);

		// Initialize the control
		initializeControl(context);
	}

	/**
	 * Constructs a new BaseControl
	 * 
	 * @param context
	 *            the related context
	 * @param attrs
	 *            the xml attributes
	 */
	public BaseControl(Context context, AttributeSet attrs) {
		// There is no initializeControl call here; onFinishInflate runs it once XML inflation
		// ends.
		super(context, attrs);

		// Initialize base control
		initializeBaseControl(context, attrs);
	}

	/**
	 * Constructs a new BaseControl
	 * 
	 * @param context
	 *            the related context
	 * @param attrs
	 *            the xml attributes
	 * @param defStyle
	 *            the related style
	 */
	public BaseControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Initialize base control
		initializeBaseControl(context, attrs);
	}

	/**
	 * Executes a runnable in the ui thread
	 * 
	 * @param action
	 *            the action to execute
	 */
	protected final void runOnUiThread(final Runnable action) {
		// Run on the activity's UI thread if we have an activity reference,
		// otherwise post to the handler.
		if (mActivityContext != null) {
			// Activity.runOnUiThread runs the action at once when already on the UI thread. The
			// handler path always queues it.
			mActivityContext.runOnUiThread(action);
		} else {
			mHandler.post(action);
		}
	}

	/**
	 * Runs the specified action on the UI thread after the specified amount of
	 * time elapses.
	 * 
	 * @param action
	 *            the action to run on the UI thread
	 * @param delayMillis
	 *            the delay in milliseconds
	 */
	protected final void runOnUiThread(Runnable action, long delayMillis) {
		// This always goes through the handler, which is bound to the looper of the thread that
		// built the control.
		mHandler.postDelayed(action, delayMillis);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		logLifeCycle_v("Initialization", "Starting initialization...");

		// Initialize control only once
		if (!mInitialized) {

			// In edit mode initialization is queued, so mInitialized becomes true before
			// initializeControl has actually run.
			if (isInEditMode()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						initializeControl(getContext());
					}
				});
			} else {
				initializeControl(getContext());
			}

			mInitialized = true;
			logLifeCycle_v("Initialization", "Initialized!");
		} else {
			logLifeCycle_w("Initialization",
					"The control was already initialized");
		}
	}

	// Initialize the base control functionality
	private void initializeBaseControl(Context context, AttributeSet attrs) {

		// Get the activity context (might be needed to do things on the UI
		// thread)
		if (context instanceof Activity) {
			mActivityContext = (Activity) context;
		} else {
			mActivityContext = null;
		}

		// Initialize fields
		mHandler = new Handler();

		// Process the custom attributes
		if (attrs != null) {
			// This runs inside the superclass constructor, before subclass field initializers.
			// Anything a subclass stores in processAttributes is reset if that field has an
			// initializer.
			processAttributes(attrs);
		}

		// Inflate the controls
		onInflate(this);
	}

	/**
	 * Inflates the control content by providing the layout id
	 * 
	 * @param root
	 *            the parent view for the inflated hierarchy
	 * @return the inflated content view
	 */
	protected View onInflate(ViewGroup root) {
		// Inflate the control only if there is a layout id
		int id = this.getControlLayoutId();

		if (id != 0) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a non-null root the layout is attached to this control, and inflate returns the
			// root. So mContent is the control itself, and lookups search its whole tree.
			mContent = inflater.inflate(id, root);
		} else {
			// A layout id of 0 leaves no content, and findTypedViewById then throws a
			// NullPointerException.
			mContent = null;
		}

		return mContent;
	}

	/**
	 * Gets the content view for this control
	 * 
	 * @return the content of the control
	 */
	View getContent() {
		return mContent;
	}

	/**
	 * Implementation of the canonical findViewById(int) method without the need
	 * to cast the result. Uses unchecked cast to TView instead.
	 * 
	 * @param id
	 *            id of the view to search for
	 * @return a view if found or null if no matching view is found
	 */
	public final <TView extends View> TView findTypedViewById(int id) {
		// The cast is unchecked, so a view of the wrong type surfaces as a ClassCastException at
		// the caller's assignment.
		return (TView) getContent().findViewById(id);
	}

	/**
	 * Gets the layout id of the control
	 * 
	 * @return the layout id
	 */
	protected abstract int getControlLayoutId();

	/**
	 * Initializes the control logic
	 * 
	 * @param context
	 *            the related context
	 */
	protected abstract void initializeControl(Context context);

	/**
	 * Processes the control xml attributes
	 * 
	 * @param attrs
	 *            the xml attributes
	 */
	protected void processAttributes(AttributeSet attrs) {
		// Do nothing
	}

	/**
	 * Reads the android:text attribute: a string resource reference is resolved to its text, and
	 * a literal text is taken as is.
	 */
	protected final String getTextAttribute(AttributeSet attrs) {
		int textId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
		return textId != 0 ? getContext().getString(textId)
				: attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
	}

	/**
	 * Writes a message to the logcat as verbose
	 * 
	 * @param identifier
	 *            the identifier of the log message
	 * @param msg
	 *            the message to print
	 * @param args
	 *            the message format arguments
	 */
	protected void logLifeCycle_v(String identifier, String msg,
			Object... args) {
		Log.v(LOG_TAG_CTRL_LIFECYCLE, identifier, getLogMessage(msg, args));
	}

	/**
	 * Writes a message to the logcat as warning
	 * 
	 * @param identifier
	 *            the identifier of the log message
	 * @param msg
	 *            the message to print
	 * @param args
	 *            the message format arguments
	 */
	protected void logLifeCycle_w(String identifier, String msg,
			Object... args) {
		Log.w(LOG_TAG_CTRL_LIFECYCLE, identifier, getLogMessage(msg, args));
	}

	/**
	 * Writes a message to the logcat as warning
	 * 
	 * @param identifier
	 *            the identifier of the log message
	 * @param exception
	 *            the exception to print
	 * @param msg
	 *            the message to print
	 * @param args
	 *            the message format arguments
	 */
	protected void logLifeCycle_w(String identifier, Throwable exception,
			String msg, Object... args) {
		Log.w(LOG_TAG_CTRL_LIFECYCLE, identifier, getLogMessage(msg, args), exception);
	}

	/**
	 * Writes a message to the logcat as error
	 * 
	 * @param identifier
	 *            the identifier of the log message
	 * @param msg
	 *            the message to print
	 * @param args
	 *            the message format arguments
	 */
	protected void logLifeCycle_e(String identifier, String msg,
			Object... args) {
		Log.e(LOG_TAG_CTRL_LIFECYCLE, identifier, getLogMessage(msg, args));
	}

	/**
	 * Writes a message to the logcat as error
	 * 
	 * @param identifier
	 *            the identifier of the log message
	 * @param exception
	 *            the exception to print
	 * @param msg
	 *            the message to print
	 * @param args
	 *            the message format arguments
	 */
	protected void logLifeCycle_e(String identifier, Throwable exception,
			String msg, Object... args) {
		Log.e(LOG_TAG_CTRL_LIFECYCLE, identifier, getLogMessage(msg, args), exception);
	}

	// Gets the formatted log message
	private String getLogMessage(String msg, Object... args) {
		// msg is used as a format string, so a literal percent sign must be written as %%.
		// Arguments are formatted with US conventions; for example, 1.5 prints as "1.5", not
		// "1,5".
		msg = String.format(Locale.US, msg, args);
		return String.format("[%s] - %s", mClassName, msg);
	}
}
