/*
 * Presents a settings row with a label and a checkbox, where tapping anywhere on the row toggles
 * the box. The label comes from attributes and the child views are found in initializeControl. The
 * checkbox itself is made unclickable there, so touches fall through to the row. The remaining
 * methods forward checked, enabled and checkable state to the inner checkbox, and all of them need
 * initializeControl to have run first.
 */
package mx.com.elrorel.axphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import mx.com.elrorel.axphone.R;

public class SettingsCheckBox extends BaseControl {

    private String mText;

    private ViewGroup mMainLayout;
    private CheckBox mCheckBox;
    private TextView mTextView;
    private OnClickListener mainLayoutClickListener;

    public SettingsCheckBox(Context context) {
        super(context);
    }

    public SettingsCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getControlLayoutId() {
        return R.layout.control_settings_checkbox;
    }

    /**
     * Initializes SettingsCheckBox control.
     *
     * @param context Context.
     */
    @Override
    protected void initializeControl(Context context) {
        mMainLayout = findTypedViewById(R.id_settings_checkbox.mainLayout);
        mCheckBox = findTypedViewById(R.id_settings_checkbox.checkBox);
        mTextView = findTypedViewById(R.id_settings_checkbox.textView);

        mTextView.setText(mText);

        if (isInEditMode()) {
            return;
        }

        mainLayoutClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A disabled row ignores taps; toggle also notifies any OnCheckedChangeListener
                // set on the checkbox.
                if (isEnabled()) {
                    mCheckBox.toggle();
                }
            }
        };
        mMainLayout.setOnClickListener(mainLayoutClickListener);

        // The box starts non-checkable, so isCheckable reports false until setCheckable(true) is
        // called.
        mCheckBox.setClickable(false);
    }

    @Override
    protected void processAttributes(AttributeSet attrs) {
        if (attrs != null) {
            mText = getTextAttribute(attrs);
        }
    }

    public void setCheckable(boolean isCheckable) {
        mCheckBox.setClickable(isCheckable);
        mCheckBox.setEnabled(isCheckable);
        mCheckBox.setFocusable(isCheckable);
        mCheckBox.setFocusableInTouchMode(isCheckable);
        mCheckBox.setDuplicateParentStateEnabled(isCheckable);
    }

    public boolean isCheckable() {
        // Reports only the clickable flag, which setCheckable keeps in step with the enabled and
        // focus flags.
        return mCheckBox.isClickable();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mCheckBox.setEnabled(enabled);
    }

    public void setChecked(boolean isChecked) {
        mCheckBox.setChecked(isChecked);
    }

    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    public void toggle() {
        mCheckBox.toggle();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mCheckBox.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Replaces the row's toggle listener, since a view holds one click listener; after this
        // call, row taps no longer toggle the box unless the new listener does so.
        mMainLayout.setOnClickListener(l);
    }
}
