/*
 * A dialer tab where the keypad builds a number in a text display and the dial action starts an
 * outgoing call with it. Each key appends its text, backspace drops the last character, and a long
 * backspace clears the display. The keypad's action buttons and the separate backspace button
 * share the same handlers. On each resume, a banner is chosen from the tunnel setting and the
 * number of configured lines.
 */
package mx.com.elrorel.axphone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import mx.com.elrorel.axphone.core.AxphoneCall;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.ConfigurationManager;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.widget.Keypad;

public final class TabDialerFragment extends SherlockFragment {
	private View mSecureCallIndicatorView;
	private TextView mSecureCallTextView;
	private TextView mOutputLineDescriptionTextView;
	
	private ImageButton mBackspaceButton;
	private Keypad mKeypad;
	
	private TextView mDisplay;	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_tab_dialer, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View view = getView();
		
		mDisplay = (TextView) view.findViewById(R.id_dialer.dialNumber);
		mKeypad = (Keypad) view.findViewById(R.id_dialer.keypad);
		mSecureCallIndicatorView = view.findViewById(R.id_dialer.secureCallIndicatorView);
		mSecureCallTextView = (TextView) view.findViewById(R.id_dialer.secureCallTextView);
		mOutputLineDescriptionTextView = (TextView) view.findViewById(R.id_dialer.outputLineDescriptionTextView);
		mBackspaceButton = (ImageButton) view.findViewById(R.id_dialer.backspaceButton);
		
		mKeypad.setOnKeyClickListener(mNumericKeyClickListener);
		mKeypad.setOnActionButtonClickListener(mActionButtonClickListener);
		
		mBackspaceButton.setOnClickListener(mBackspaceClickListener);
		mBackspaceButton.setOnLongClickListener(mBackspaceLongClickListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		String secureCallDesription;
		ElrorelLineData outputLine;
		// The line count decides whether naming the output line tells the user anything; with a
		// single line, no line is named.
		int lineCount = AxphoneManager.getInstance().getElrorelLines().length;
		
		// Both banners are hidden first, so at most the one chosen below is visible.
		mSecureCallIndicatorView.setVisibility(View.GONE);
		mOutputLineDescriptionTextView.setVisibility(View.GONE);
		
		// The tunnel case takes priority over the multi-line case. For example, with two lines and
		// an output line described as "Oficina", the text is "Llamada encriptada desde Oficina";
		// with one line it stays "Llamada encriptada".
		if (ConfigurationManager.isTunnelEnabled()) {
			outputLine = AxphoneManager.getInstance().getOutputElrorelLine();
			secureCallDesription = "Llamada encriptada";
			
			if (outputLine != null && lineCount > 1)
				secureCallDesription += " desde " + outputLine.getDescription();
			
			mSecureCallTextView.setText(secureCallDesription);
			mSecureCallIndicatorView.setVisibility(View.VISIBLE);
		} else if (lineCount > 1) {
			outputLine = AxphoneManager.getInstance().getOutputElrorelLine();
			
			if (outputLine != null) {
				String outputLineDesription = "Llamando desde " + outputLine.getDescription();
				
				mOutputLineDescriptionTextView.setText(outputLineDesription);
				mOutputLineDescriptionTextView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setDisplayText(String text) {
		mDisplay.setText(text);
	}
	
	private final Keypad.OnKeyClickListener mNumericKeyClickListener = new Keypad.OnKeyClickListener() {		
		@Override
		public void onClick(String text) {
			onKeyClick(text);
		}
	};
	
	private final Keypad.OnActionButtonClickListener mActionButtonClickListener = new Keypad.OnActionButtonClickListener() {		
		@Override
		public void onClick(Keypad.KeypadAction actionType) {
			// Any action value not listed here is ignored.
			switch (actionType) {
			case BACKSPACE:
				onBackspaceClick();
				break;
			case DIAL:
				onDialClick();
				break;
			case LONG_BACKSPACE:
				onBackspaceLongClick();
				break;
			}
		}
	};
	
	private final View.OnClickListener mBackspaceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackspaceClick();
		}
	};
	
	private final View.OnLongClickListener mBackspaceLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			onBackspaceLongClick();
			
			// Consuming the long press keeps the plain click from also deleting one character
			// after the display is cleared.
			return true;
		}
	};
	
	private void onKeyClick(String mainText) {
		// The guard skips input that arrives before onActivityCreated has bound the display.
		if (mDisplay != null) {
			String text = mDisplay.getText().toString();
			
			text = text.concat(mainText);
			setDisplayText(text);
		}
	}
	
	private void onBackspaceClick() {
		if (mDisplay != null) {
			String text = mDisplay.getText().toString();
			
			// Empty text is left unchanged, so substring never receives an end index of -1.
			if (text.length() != 0) {
				// For example, "5512" becomes "551".
				text = text.substring(0, text.length() - 1);
				setDisplayText(text);
			}
		}
	}
	
	private void onBackspaceLongClick() {
		if (mDisplay != null) {
			setDisplayText("");
		}
	}
	
	private void onDialClick() {
		// The display text is passed unchanged, and the display is not cleared after dialing.
		AxphoneCall.OutgoingCallParameters parameters = new AxphoneCall.OutgoingCallParameters(mDisplay.getText().toString());
		AxphoneManager.getInstance().startCall(parameters);
	}
}
