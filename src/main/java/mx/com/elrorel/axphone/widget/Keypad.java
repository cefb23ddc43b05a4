/*
 * Assembles a phone keypad whose layout depends on a mode attribute, wiring twelve digit and
 * symbol keys plus optional dial and backspace buttons. processAttributes must set the mode before
 * getControlLayoutId picks the layout and before initializeControl runs. initializeControl looks
 * up the keys, attaches touch handlers that start and stop DTMF tones through AxphoneManager, and
 * hooks up the action buttons. Key clicks reach an OnKeyClickListener as the key's main text,
 * while a long press on 0 sends its alternate text instead. Dial and backspace presses reach an
 * OnActionButtonClickListener as KeypadAction values.
 */
package mx.com.elrorel.axphone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import mx.com.elrorel.axphone.R;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.util.ViewHelper;

public class Keypad extends BaseControl {

    /**
     * Index order fixes the slot of each key in mKeys; every id must resolve to a Key, since the
     * listeners cast their view to Key.
     */
    private static final int[] KEYPAD_NUMERIC_KEYS_IDS = new int[]{
            R.id_keypad.key_0,
            R.id_keypad.key_1,
            R.id_keypad.key_2,
            R.id_keypad.key_3,
            R.id_keypad.key_4,
            R.id_keypad.key_5,
            R.id_keypad.key_6,
            R.id_keypad.key_7,
            R.id_keypad.key_8,
            R.id_keypad.key_9,
            R.id_keypad.asteriskButton,
            R.id_keypad.hashButton
    };

    private Mode mMode;
    /**
     * Filled in initializeControl; a slot stays null when the inflated layout lacks that key.
     */
    private final View[] mKeys;
    private View mDigit0Button;
    private View mDialButton;
    private View mBackspaceButton;

    private OnKeyClickListener mOnKeyClickListener;
    private OnActionButtonClickListener mOnActionButtonClickListener;

    public Keypad(Context context) {
        super(context);

        mKeys = new Key[KEYPAD_NUMERIC_KEYS_IDS.length];
    }

    public Keypad(Context context, AttributeSet attrs) {
        super(context, attrs);

        mKeys = new Key[KEYPAD_NUMERIC_KEYS_IDS.length];
    }

    public Keypad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mKeys = new Key[KEYPAD_NUMERIC_KEYS_IDS.length];
    }

    public void setOnKeyClickListener(final OnKeyClickListener listener) {
        logLifeCycle_v("Usage", "Registering OnKeyClickListener...");

        // A null listener also detaches the shared click handler from every key. Keys are reached
        // only through mKeys, so this has an effect only after initializeControl has filled the
        // array.
        final OnClickListener clickListener =
                listener == null ? null : mKeyClickListener;
        mOnKeyClickListener = listener;

        for (int i = 0; i < mKeys.length; i++) {
            final View key = mKeys[i];
            if (key != null) {
                key.setOnClickListener(clickListener);
            } else {
                logLifeCycle_w("Usage", "Couldn't register listener for Key");
            }
        }
    }

    public void setOnActionButtonClickListener(final OnActionButtonClickListener listener) {
        mOnActionButtonClickListener = listener;
    }

    /**
     * Gets the specific layout id.
     *
     * @return The layout id.
     */
    @Override
    protected int getControlLayoutId() {
        int layoutId = R.layout.control_keypad;
        // mMode must already be set by processAttributes, because switching on a null enum throws
        // NullPointerException. FULL keeps the default control_keypad layout.
        switch (mMode) {
            case KEYPAD_ONLY:
                layoutId = R.layout.control_keypad_dtmf;
                break;
            case COMPACT:
                layoutId = R.layout.control_keypad_pin;
        }

        return layoutId;
    }

    /**
     * Initializes custom attributes.
     *
     * @param attrs Attributes collection
     */
    @Override
    protected void processAttributes(AttributeSet attrs) {
        super.processAttributes(attrs);

        int modeCode = 0;
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.Keypad);
        if (styledAttrs != null) {
            // Defaults to 0, which Mode.valueOf maps to FULL; an out-of-range value makes valueOf
            // throw.
            modeCode = styledAttrs.getInt(R.styleable.Keypad_mode, 0); // mode
            styledAttrs.recycle();
        }

        mMode = Mode.valueOf(modeCode);
    }

    /**
     * Initializes Keypad control.
     *
     * @param context Context.
     */
    @Override
    protected void initializeControl(Context context) {
        mDigit0Button = findTypedViewById(R.id_keypad.key_0);
        mBackspaceButton = findTypedViewById(R.id_keypad.backspaceButton);
        mDialButton = findTypedViewById(R.id_keypad.dialButton);

        // In the layout editor the three buttons are still looked up, but no key is stored in
        // mKeys and no listener is attached.
        if (isInEditMode()) {
            return;
        }

        for (int i = 0; i < KEYPAD_NUMERIC_KEYS_IDS.length; i++) {
            final Key key = findTypedViewById(KEYPAD_NUMERIC_KEYS_IDS[i]);
            mKeys[i] = key;
            if (key != null) {
                key.setOnTouchListener(mOnKeyTouchListener);

                // Only FULL applies fixRoundButtonSize to the digit keys and to backspace; the
                // dial button gets it in every mode whenever it is present.
                if (mMode == Mode.FULL) {
                    ViewHelper.fixRoundButtonSize(key);
                }
            }
        }

        if (mMode == Mode.FULL) {
            // There is no null check here, so a FULL layout must contain key_0.
            mDigit0Button.setOnLongClickListener(digit0LongClickListener);
            ViewHelper.fixRoundButtonSize(mDigit0Button);
        }

        if (mDialButton != null) {
            mDialButton.setOnClickListener(dialButtonClickListener);
            ViewHelper.fixRoundButtonSize(mDialButton);
        }
        if (mBackspaceButton != null) {
            mBackspaceButton.setOnClickListener(backspaceButtonClickListener);
            mBackspaceButton.setOnLongClickListener(backspaceButtonLongClickListener);
            if (mMode == Mode.FULL) {
                ViewHelper.fixRoundButtonSize(mBackspaceButton);
            }
        }
    }

    private final OnClickListener mKeyClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Key key = (Key) v;
            dispatchKeyClick(key.getMainText());
        }
    };

    private final OnTouchListener mOnKeyTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            return onKeyTouch((Key) v, motionEvent);
        }
    };

    private final OnLongClickListener digit0LongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return onDigit0LongClick((Key) v);
        }
    };

    private final OnClickListener dialButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onDialButtonClick(v);
        }
    };

    private final OnClickListener backspaceButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackspaceButtonClick(v);
        }
    };

    private final OnLongClickListener backspaceButtonLongClickListener =
            new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onBackspaceButtonLongClick(v);
                    // Consumes the long press, so a plain BACKSPACE is not also dispatched on
                    // release.
                    return true;
                }
            };

    /**
     * Returns false so the key's own touch handling still runs and can raise click and long-click
     * events. On ACTION_DOWN the first character of the main text is sent as the tone, so "5|JKL"
     * plays '5' and every key needs a non-empty main text. The tone stops on lift or cancel.
     */
    private boolean onKeyTouch(Key key, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                final char number = key.getMainText().charAt(0);
                AxphoneManager.getInstance().playDTMF(number);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                AxphoneManager.getInstance().stopDTMF();
                break;
        }

        return false;
    }

    private void onDialButtonClick(View v) {
        dispatchActionClick(KeypadAction.DIAL);
    }

    private void onBackspaceButtonClick(View v) {
        dispatchActionClick(KeypadAction.BACKSPACE);
    }

    private void onBackspaceButtonLongClick(View v) {
        dispatchActionClick(KeypadAction.LONG_BACKSPACE);
    }

    /**
     * Stops the tone started on ACTION_DOWN, because the long press replaces the digit with the
     * alternate text. Returns true to consume the event, so no ordinary click carrying the main
     * text follows.
     */
    private boolean onDigit0LongClick(final Key key) {
        AxphoneManager.getInstance().stopDTMF();
        dispatchKeyClick(key.getAlternateText());
        return true;
    }

    /**
     * Listeners are optional; with none registered, presses are dropped silently, and
     * dispatchActionClick behaves the same way.
     */
    private void dispatchKeyClick(final String text) {
        if (mOnKeyClickListener != null) {
            mOnKeyClickListener.onClick(text);
        }
    }

    private void dispatchActionClick(final KeypadAction action) {
        if (mOnActionButtonClickListener != null) {
            mOnActionButtonClickListener.onClick(action);
        }
    }

    public interface OnKeyClickListener {
        void onClick(String value);
    }

    public enum KeypadAction {
        DIAL,
        DIAL_P2P,
        BACKSPACE,
        LONG_BACKSPACE
    }

    public interface OnActionButtonClickListener {
        void onClick(KeypadAction action);
    }

    private enum Mode {
        FULL,
        KEYPAD_ONLY,
        COMPACT;
        private static final Mode[] VALUES = new Mode[]{FULL, KEYPAD_ONLY, COMPACT};

        /**
         * Maps the integer attribute by position: 0 is FULL, 1 is KEYPAD_ONLY and 2 is COMPACT.
         * With three values, a code of 3 or -1 throws IllegalArgumentException, with a message
         * naming the bound 3.
         */
        public static Mode valueOf(int code) {
            if (code < 0 || code >= VALUES.length) {
                throw new IllegalArgumentException(String.format(
                        "Code argument must be greater than (or equal to) '0' and " +
                                "lower than '%d'", VALUES.length));
            }

            return VALUES[code];
        }
    }
}
