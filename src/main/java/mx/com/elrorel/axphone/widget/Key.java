/*
 * Builds a dial-pad key from an inflated layout, showing a main label, an optional smaller
 * alternate label and an optional round background. processAttributes reads the text attribute as
 * "main|alternate" and the isRound flag. initializeControl depends on those values already being
 * read: it looks up the child views, splits the text and applies it. While touched, the key pushes
 * a pressed flag to its child views before the normal click handling runs.
 */
package mx.com.elrorel.axphone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import mx.com.elrorel.axphone.R;

public class Key extends BaseControl {

    private TextView mMainTextView;
    private TextView mAlternateTextView;
    private View mRoundBackground;

    /**
     * Raw text attribute, never null once processAttributes has run, because an absent or empty
     * attribute becomes the empty string.
     */
    private String mText;
    private String mMainText;
    private String mAlternateText;
    private boolean mIsRound;

    public Key(Context context) {
        super(context);
    }

    public Key(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Key(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public String getMainText() {
        return mMainText;
    }

    /**
     * Requires initializeControl to have run, since the label view is looked up there and is null
     * before.
     */
    public void setMainText(String text) {
        mMainText = text;

        mMainTextView.setText(text);
    }

    public String getAlternateText() {
        return mAlternateText;
    }

    public void setAlternateText(String alternateText) {
        mAlternateText = alternateText;

        mAlternateTextView.setText(alternateText);

        // Null or empty alternate text removes the label from layout (GONE), so a key without
        // alternate text reserves no space for it.
        if (alternateText == null || alternateText.isEmpty()) {
            mAlternateTextView.setVisibility(View.GONE);
        } else {
            mAlternateTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gets the specific layout id.
     *
     * @return The layout id.
     */
    @Override
    protected int getControlLayoutId() {
        return R.layout.control_key;
    }

    /**
     * Initializes control attrs.
     *
     * @param attrs Attributes collection.
     */
    @Override
    protected void processAttributes(AttributeSet attrs) {
        super.processAttributes(attrs);

        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, new int[]{
                android.R.attr.text
        });
        if (styledAttrs != null) {
            mText = styledAttrs.getString(0); // android.R.attr.text
            styledAttrs.recycle();
        }
        if (mText == null || mText.isEmpty()) {
            mText = "";
        }

        styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.Key);
        if (styledAttrs != null) {
            // Keys are round unless isRound is set to false.
            mIsRound = styledAttrs.getBoolean(R.styleable.Key_isRound, true);
            styledAttrs.recycle();
        }
    }

    /**
     * Initializes Key control.
     *
     * @param context Context.
     */
    @Override
    protected void initializeControl(Context context) {
        setClickable(true);

        mMainTextView = findTypedViewById(R.id_keypad_button.mainTextView);
        mAlternateTextView = findTypedViewById(R.id_keypad_button.alternateTextView);
        mRoundBackground = findTypedViewById(R.id_keypad_button.roundBackground);

        // Text is given as "main|alternate"
        int idx = mText.indexOf('|');
        String mainText;
        String smallText;
        // Only the first '|' splits the text: "2|ABC" gives main "2" and alternate "ABC", and
        // "a|b|c" gives "a" and "b|c". Text without '|' becomes the main label, with an empty,
        // hidden alternate.
        if (idx < 0) {
            mainText = mText;
            smallText = "";
        } else {
            mainText = mText.substring(0, idx);
            smallText = mText.substring(idx + 1);
        }

        setMainText(mainText);
        setAlternateText(smallText);

        if (!mIsRound) {
            // The lookup can yield null when the layout has no round background, so the background
            // is only hidden when it is present.
            if (mRoundBackground != null) {
                mRoundBackground.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Process touch events.
     *
     * @param event Event
     * @return The result of the default touch handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Children are marked pressed only for ACTION_DOWN; every other action, including
        // ACTION_MOVE, clears the flag, so the highlight lasts until the finger first moves or
        // lifts.
        dispatchSetPressed(action == MotionEvent.ACTION_DOWN);

        return super.onTouchEvent(event);
    }
}
