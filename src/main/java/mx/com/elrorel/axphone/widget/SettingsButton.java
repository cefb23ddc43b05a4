/*
 * Wraps an inflated settings row holding a single text label, reading the label from attributes
 * and showing it once the child views are found.
 */
package mx.com.elrorel.axphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mx.com.elrorel.axphone.R;

public class SettingsButton extends BaseControl {

    private String mText;

    private ViewGroup mMainLayout;
    private TextView mTextView;

    public SettingsButton(Context context) {
        super(context);
    }

    public SettingsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Clicks go to the inner layout rather than to this control, so the listener must be set
        // after initializeControl has found mMainLayout.
        mMainLayout.setOnClickListener(listener);
    }

    @Override
    protected int getControlLayoutId() {
        return R.layout.control_settings_button;
    }

    /**
     * Initializes SettingsButton control.
     *
     * @param context Context.
     */
    @Override
    protected void initializeControl(Context context) {
        mMainLayout = findTypedViewById(R.id_settings_button.mainLayout);
        mTextView = findTypedViewById(R.id_settings_button.textView);

        mTextView.setText(mText);
    }

    @Override
    protected void processAttributes(AttributeSet attrs) {
        // Without attributes mText stays null, and the label then shows no text.
        if (attrs != null) {
            mText = getTextAttribute(attrs);
        }
    }
}
