/*
 * Shows the settings tab of the phone app and saves each change in ConfigurationManager as soon as
 * the user makes it. onActivityCreated finds the views, and onResume reads the stored values into
 * them, attaches the listeners and rebuilds the list of lines. Each listener field hands off to a
 * private handler, and the proxy and line handlers also push the change to the AxphoneManager
 * singleton. The proxy fields cache the last values read by updateProxyData so the edit dialogs
 * can prefill them. The registration listener is added in onResume and removed in onPause, so the
 * line list is redrawn only while the tab is resumed.
 */
package mx.com.elrorel.axphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Arrays;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneManagerListener;
import mx.com.elrorel.axphone.core.AxphoneService;
import mx.com.elrorel.axphone.core.ConfigurationManager;
import mx.com.elrorel.axphone.data.ElrorelLinesListAdapter;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.util.Log;
import mx.com.elrorel.axphone.widget.SettingsCheckBox;

public final class TabSettingsFragment extends SherlockFragment {

	private ElrorelLinesListAdapter mAdapter;
	private ImageButton mAddLineButton;
	private ImageButton mRefreshButton;
	private SettingsCheckBox mSecureCallCheckBox;
	private SettingsCheckBox mSoundsCheckBox;
	private View mAboutButton;
	private LinearLayout mMyLinesLayout;
	private Button mExitButton;
	private SettingsCheckBox mProxyCheckBox;
	private View mProxyItemsLayout;
	private Button mProxyHostButton;
	private Button mProxyPortButton;
	private Button mProxyUsernameButton;
	private Button mProxyPasswordButton;
	/**
	 * Proxy values cached by updateProxyData; the host, port and username dialogs use them to
	 * prefill their inputs, so they are valid only after updateProxyData has run.
	 */
	private String mProxyUsername;
	private String mProxyHostname;
	private TextView mProxyHostTextView;
	private TextView mProxyPortTextView;
	private TextView mProxyUsernameTextView;
	private TextView mProxyPasswordTextView;
	private SeekBar mSpeakerVolume;
	private SeekBar mMicVolume;
	private TextView mSpeakerVolumeTextView;
	private TextView mMicVolumeTextView;
	/**
	 * Current gains, not seek bar positions; getGain converts a position to a gain, and the labels
	 * show these values.
	 */
	private int mCurrentSpeakerVolume;
	private int mCurrentMicVolume;
	private int mProxyPort;
	/**
	 * Only the password length is kept, to draw the masked text; the password itself is passed
	 * straight to the manager and not stored in a field.
	 */
	private int mProxyPasswordLength;
	private SettingsCheckBox mAutoStartCheckBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_tab_settings, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		
		// Only views are looked up here; their values and listeners are set in onResume, which
		// runs after this method.
		mAddLineButton = (ImageButton) view.findViewById(R.id_settings.addLineButton);
		mRefreshButton = (ImageButton) view.findViewById(R.id_settings.refreshButton);
		mSecureCallCheckBox = (SettingsCheckBox) view.findViewById(R.id_settings.secureCallCheckBox);
		mSoundsCheckBox = (SettingsCheckBox) view.findViewById(R.id_settings.soundsCheckBox);
		mAboutButton = view.findViewById(R.id_settings.aboutButton);
		mMyLinesLayout = (LinearLayout) view.findViewById(R.id_settings.myLinesLayout);
		mExitButton = (Button) view.findViewById(R.id_settings.exitButton);
		mProxyCheckBox = (SettingsCheckBox) view.findViewById(R.id_settings.proxyCheckBox);
		mProxyItemsLayout = view.findViewById(R.id_settings.proxyItemsLayout);
		mProxyHostButton = (Button) view.findViewById(R.id_settings.proxyHostButton);
		mProxyHostTextView = (TextView) view.findViewById(R.id_settings.proxyHostTextView);
		mProxyPortButton = (Button) view.findViewById(R.id_settings.proxyPortButton);
		mProxyPortTextView = (TextView) view.findViewById(R.id_settings.proxyPortTextView);
		mProxyUsernameButton = (Button) view.findViewById(R.id_settings.proxyUsernameButton);
		mProxyUsernameTextView = (TextView) view.findViewById(R.id_settings.proxyUsernameTextView);
		mProxyPasswordButton = (Button) view.findViewById(R.id_settings.proxyPasswordButton);
		mProxyPasswordTextView = (TextView) view.findViewById(R.id_settings.proxyPasswordTextView);
		mSpeakerVolume = (SeekBar) view.findViewById(R.id_settings.speakerVolume);
		mMicVolume = (SeekBar) view.findViewById(R.id_settings.micVolume);
		mSpeakerVolumeTextView = (TextView) view.findViewById(R.id_settings.speakerVolumeTextView);
		mMicVolumeTextView = (TextView) view.findViewById(R.id_settings.micVolumeTextView);
		mAutoStartCheckBox = (SettingsCheckBox) view.findViewById(R.id_settings.autoStartCheckBox);
		
		// Without a tunnel, the secure call and proxy groups are hidden, but their views are still
		// bound and get listeners in onResume.
		if (!AxphoneManager.getInstance().isTunnelAvailable()) {
			view.findViewById(R.id_settings.secureCallConfigGroup).setVisibility(View.GONE);
			view.findViewById(R.id_settings.proxyConfigGroup).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AxphoneManager.getInstance().removeOnRegistrationStateChangedListener(mRegistrationStateChangedListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The check boxes are set before their listeners are attached, so loading stored values
		// does not call the handlers and write them back.
		mSecureCallCheckBox.setChecked(ConfigurationManager.isTunnelEnabled());
		mSoundsCheckBox.setChecked(ConfigurationManager.isSoundsPreferenceEnabled());
		mProxyCheckBox.setChecked(ConfigurationManager.isHttpProxyEnabled());
		mAutoStartCheckBox.setChecked(ConfigurationManager.isAutoStartEnabled());
		
		mAddLineButton.setOnClickListener(addLineClick);
		mRefreshButton.setOnClickListener(refreshClick);
		mSecureCallCheckBox.setOnCheckedChangeListener(secureCallCheckedChanged);
		mSoundsCheckBox.setOnCheckedChangeListener(soundsCheckedChanged);
		mAboutButton.setOnClickListener(aboutClick);
		mAutoStartCheckBox.setOnCheckedChangeListener(mAutoStartCheckedChangeListener);
		mProxyCheckBox.setOnCheckedChangeListener(proxyEnabledCheckedChanged);
		mProxyHostButton.setOnClickListener(proxyHostClickListener);
		mProxyPortButton.setOnClickListener(proxyPortClickListener);
		mProxyUsernameButton.setOnClickListener(proxyUsernameClickListener);
		mProxyPasswordButton.setOnClickListener(proxyPasswordClickListener);
		// The seek bar listeners are attached before setProgress, so a changed position calls
		// onSpeakerVolumeChanged or onMicVolumeChanged, which stores the gain again and fills the
		// label.
		mSpeakerVolume.setOnSeekBarChangeListener(mSpeakerVolumeChangeListener);
		mMicVolume.setOnSeekBarChangeListener(mMicVolumeChangeListener);
		mSpeakerVolume.setProgress(getProgress(ConfigurationManager.getSpeakerGain()));
		mMicVolume.setProgress(getProgress(ConfigurationManager.getMicGain()));
		
		mExitButton.setOnClickListener(mExitButtonClickListener);
		
		// The proxy listener is already attached, but setChecked here causes no write because
		// onProxyEnabledCheckedChanged returns when the value matches the stored one; false keeps
		// the manager from being reconfigured on every resume.
		updateProxyData(false);
		
		// A new adapter is built on each resume, before the rows are filled.
		mAdapter = new ElrorelLinesListAdapter(getActivity());
		
		fillElrorelLinesLayout();
		
		AxphoneManager.getInstance().addOnRegistrationStateChangedListener(mRegistrationStateChangedListener);
	}
	
	/**
	 * Rebuilds every row of the lines layout from the adapter. No ListView is used, so nothing is
	 * recycled. Each row and its details button are tagged with their adapter index, which the two
	 * click listeners read back. For example, with three lines the tags are 0, 1 and 2.
	 */
	private void fillElrorelLinesLayout() {
		mMyLinesLayout.removeAllViews();
		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = mAdapter.getView(i, null, mMyLinesLayout);
			View detailsImageButton = child.findViewById(R.id_elrorel_line_list_item.detailsImageButton);
			child.setTag(Integer.valueOf(i));
			detailsImageButton.setTag(Integer.valueOf(i));
			child.setOnClickListener(elrorelLineClickListener);
			detailsImageButton.setOnClickListener(elrorelLineDetailsClickListener);
			mMyLinesLayout.addView(child);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Like most listener fields below, this one only calls a private handler, so the behavior is
	 * in those methods.
	 */
	private final View.OnClickListener addLineClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onAddLineClick();
		}
	};
	
	private final View.OnClickListener refreshClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onRefreshClick();
		}
	};
	
	private final View.OnClickListener aboutClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onAboutClick();
		}
	};
	
	private final View.OnClickListener elrorelLineClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the adapter index set in fillElrorelLinesLayout.
			int index = (Integer) v.getTag();
			if (index >= 0) {
				ElrorelLineData elrorelLine = mAdapter.getItem(index);
				onElrorelLineClick(elrorelLine);
			}
		}
	};

	private final View.OnClickListener elrorelLineDetailsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			if (index >= 0) {
				ElrorelLineData elrorelLine = mAdapter.getItem(index);
				onElrorelLineDetailsClick(elrorelLine);
			}
		}
	};
	
	/**
	 * The rows are rebuilt on the UI thread through runOnUiThread, because the callback may arrive
	 * from another thread and views may only be changed on the UI thread.
	 */
	private final AxphoneManagerListener.OnRegistrationStateChangedListener mRegistrationStateChangedListener = new AxphoneManagerListener.OnRegistrationStateChangedListener() {
		@Override
		public void onRegistrationStateChanged(ElrorelLineData elrorelLine, ElrorelLineData.RegistrationState registrationState, String message) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fillElrorelLinesLayout();
				}
			});
		}
	};

	private final CompoundButton.OnCheckedChangeListener secureCallCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onSecureCallCheckedChanged(isChecked);
		}
	};

	private final CompoundButton.OnCheckedChangeListener soundsCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onSoundsCheckedChanged(isChecked);
		}
	};

	private final CompoundButton.OnCheckedChangeListener mAutoStartCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onAutoStartCheckedChanged(isChecked);
		}
	};

	private final CompoundButton.OnCheckedChangeListener proxyEnabledCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onProxyEnabledCheckedChanged(isChecked);
		}
	};
	
	private final View.OnClickListener proxyHostClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onProxyHostClick();
		}
	};
	
	private final View.OnClickListener proxyPortClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onProxyPortClick();
		}
	};
	
	private final View.OnClickListener proxyUsernameClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onProxyUsernameClick();
		}
	};
	
	private final View.OnClickListener proxyPasswordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onProxyPasswordClick();
		}
	};

	private final SeekBar.OnSeekBarChangeListener mSpeakerVolumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			onSpeakerVolumeChanged(progress);
		}
	};

	private final SeekBar.OnSeekBarChangeListener mMicVolumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			onMicVolumeChanged(progress);
		}
	};

	private final View.OnClickListener mExitButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onExitButtonClick();
		}
	};

	private void onAddLineClick() {
		Intent intent = new Intent(getActivity(), AddLineActivity.class);
		startActivity(intent);
	}
	
	private void onRefreshClick() {
		AxphoneManager.getInstance().reconnectElrorelLines();
	}
	
	private void onElrorelLineClick(ElrorelLineData elrorelLine) {
		// A line whose registration is still InProcess can't be chosen; the toast says so, and the
		// output line stays the same.
		if (elrorelLine.getRegistrationState() == ElrorelLineData.RegistrationState.InProcess) {
			Toast.makeText(getActivity(), "No se puede seleccionar la l\u00ednea, a\u00fan no se ha dado de alta completamente", Toast.LENGTH_LONG).show();
		} else {
			AxphoneManager.getInstance().setOutputElrorelLine(elrorelLine);
			// The rows are rebuilt so they show the newly chosen output line.
			fillElrorelLinesLayout();
		}
	}

	private void onElrorelLineDetailsClick(ElrorelLineData elrorelLine) {
		// The detail screen gets the line by its phone number under the "RemotePhoneNumber" extra.
		Intent intent = new Intent(getActivity(), ElrorelLineDetailActivity.class)
			.putExtra("RemotePhoneNumber", elrorelLine.getPhoneNumber());
		startActivity(intent);
	}

	private void onSecureCallCheckedChanged(boolean isChecked) {
		// The setting is saved first and then applied to the manager asynchronously; the check box
		// does not wait for the result.
		ConfigurationManager.setTunnelEnabled(isChecked);
		AxphoneManager.getInstance().setTunnelEnabledAsync(isChecked);
	}

	private void onSoundsCheckedChanged(boolean isChecked) {
		ConfigurationManager.setSoundsPreferenceEnabled(isChecked);
	}

	private void onProxyEnabledCheckedChanged(boolean isChecked) {
		// This guard makes the handler a no-op when updateProxyData calls setChecked with the
		// stored value, which stops a write and manager update loop.
		if (isChecked != ConfigurationManager.isHttpProxyEnabled()) {
			ConfigurationManager.setHttpProxyEnabled(isChecked);
			updateProxyData(true);
		}
	}
	
	/**
	 * Host, port, username and password all follow one pattern: an EditText in an AlertDialog,
	 * where Accept saves the value and calls updateProxyData(true) to refresh the labels and
	 * reconfigure the manager. Cancel changes nothing.
	 */
	private void onProxyHostClick() {
		final EditText input = new EditText(getActivity());
		input.setText(mProxyHostname);
		
		showKeyboard(input);
		
		new AlertDialog.Builder(getActivity())
			.setTitle("Servidor")
			.setView(input)
			.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            String hostname = input.getText().toString();
		            ConfigurationManager.setHttpProxyHostname(hostname);
		            updateProxyData(true);
		        }
		    })
		    .setNegativeButton("Cancelar", null).show();
	}

	private void onProxyPortClick() {
		final EditText input = new EditText(getActivity());
		// Prefilled with the cached port; when the proxy has not yet been read, this is the
		// field's default of 0.
		input.setText(String.valueOf(mProxyPort));
		input.setInputType(InputType.TYPE_CLASS_NUMBER);

		showKeyboard(input);

		new AlertDialog.Builder(getActivity())
			.setTitle("Puerto")
			.setView(input)
			.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	String portText = input.getText().toString();
		        	try {
		        		// The port is checked in two ways: text that is empty or not a number
		        		// throws in parseInt and shows the format toast; a number outside 1 to
		        		// 65535, such as 70000 or 0, shows the range toast. In both cases nothing
		        		// is saved.
		        		int port = Integer.parseInt(portText);
		        		if (port <= 0 || port > 65535) {
		        			Toast.makeText(getActivity(), "Solamente se permien valores entre 1 y 65535", Toast.LENGTH_SHORT).show();
		        		} else {
		        			ConfigurationManager.setHttpProxyPort(port);
		        			updateProxyData(true);
		        		}
		        	} catch (Exception e) {
		        		Toast.makeText(getActivity(), "Formato de puerto incorrecto, solamente se permiten n\u00fameros", Toast.LENGTH_SHORT).show();
		        	}
		        }
		    })
		    .setNegativeButton("Cancelar", null).show();
	}
	
	private void onProxyUsernameClick() {
		final EditText input = new EditText(getActivity());
		input.setText(mProxyUsername);

		showKeyboard(input);

		new AlertDialog.Builder(getActivity())
			.setTitle("Nombre de Usuario")
			.setView(input)
			.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			        String username = input.getText().toString();
			        ConfigurationManager.setHttpProxyUsername(username);
			        updateProxyData(true);
			    }
			})
			.setNegativeButton("Cancelar", null).show();
	}
	
	private void onProxyPasswordClick() {
		// The password input starts empty rather than showing the stored password, and the
		// password variation hides the typed characters.
		final EditText input = new EditText(getActivity());
		input.setInputType(
			InputType.TYPE_CLASS_TEXT |
			InputType.TYPE_TEXT_VARIATION_PASSWORD
		);

		showKeyboard(input);

		new AlertDialog.Builder(getActivity())
			.setTitle("Contrase\u00f1a")
			.setView(input)
			.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			        String password = input.getText().toString();
			        ConfigurationManager.setHttpProxyPassword(password);
			        updateProxyData(true);
			    }
			})
			.setNegativeButton("Cancelar", null).show();
	}
	
	/**
	 * The focus and keyboard request is delayed by 100 ms because callers show the dialog after
	 * this call, and the input must be in the shown dialog before it can take focus. selectAll
	 * makes typing replace the prefilled text.
	 */
	private void showKeyboard(final EditText input) {
		input.postDelayed(new Runnable() {
			@Override
			public void run() {
				input.selectAll();
				input.setFocusableInTouchMode(true);
				input.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100);
	}
	
	/**
	 * Reads the stored proxy settings, shows or hides the proxy items and fills their labels. When
	 * updateToManager is true, it also pushes the settings to the manager. When the proxy is off,
	 * empty strings and port 0 are pushed instead, which clears the manager's proxy.
	 */
	private void updateProxyData(boolean updateToManager) {
		boolean isProxyEnabled = ConfigurationManager.isHttpProxyEnabled();
		mProxyCheckBox.setChecked(isProxyEnabled);
		if (isProxyEnabled) {
			mProxyItemsLayout.setVisibility(View.VISIBLE);
			
			mProxyHostname = ConfigurationManager.getHttpProxyHostname();
			mProxyPort = ConfigurationManager.getHttpProxyPort();
			mProxyUsername = ConfigurationManager.getHttpProxyUsername();
			String proxyPassword = ConfigurationManager.getHttpProxyPassword();
			// The mask is one '*' per character; for example, an 8 character password is shown as
			// eight asterisks.
			mProxyPasswordLength = proxyPassword.length();
			
			mProxyHostTextView.setText(mProxyHostname);
			mProxyPortTextView.setText(String.valueOf(mProxyPort));
			mProxyUsernameTextView.setText(mProxyUsername);
			char[] chars = new char[mProxyPasswordLength];
			Arrays.fill(chars, '*');
			mProxyPasswordTextView.setText(new String(chars));
			
			if (updateToManager) {
				AxphoneManager.getInstance().setHttpProxy(
					mProxyHostname,
					mProxyPort,
					mProxyUsername,
					proxyPassword
				);
			}
		} else {
			mProxyItemsLayout.setVisibility(View.GONE);
			
			if (updateToManager) {
				AxphoneManager.getInstance().setHttpProxy(
					"",
					0,
					"",
					""
				);
			}
		}
	}

	private void onSpeakerVolumeChanged(int progress) {
		// The position is turned into a gain, saved, and shown in the label; the same steps are
		// used for the microphone below.
		mCurrentSpeakerVolume = getGain(progress);
		ConfigurationManager.setSpeakerGain(mCurrentSpeakerVolume);
		updateSpeakerVolumeText();
	}
	
	private void onMicVolumeChanged(int progress) {
		mCurrentMicVolume = getGain(progress);
		ConfigurationManager.setMicGain(mCurrentMicVolume);
		updateMicVolumeText();
	}

	private void onAutoStartCheckedChanged(boolean isChecked) {
		ConfigurationManager.setAutoStartEnabled(isChecked);
	}
	
	private void onAboutClick() {
		// The about popup has a license button that opens a second dialog; both dialogs catch
		// failures to show and log them as warnings instead of letting them escape.
		View view = View.inflate(
			getActivity(),
			R.layout.layout_about_popup,
			null
		);

		view.findViewById(R.id.licenseButton).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLicenseClick();
				}
			}
		);
		
		try {
			new AlertDialog.Builder(getActivity())
				.setView(view)
				.create().show();
		} catch (Exception e) {
			Log.w("TabSettingsFragment", null, e);
		}
		
	}
	
	private void onLicenseClick() {
		try {
			new AlertDialog.Builder(getActivity())
				.setView(View.inflate(getActivity(), R.layout.layout_apache_license, null))
				.setNeutralButton(R.string.dialog_button_close, null)
				.create().show();
		} catch (Exception e) {
			Log.w("TabSettingsFragment", null, e);
		}
	}

	private void onExitButtonClick() {
		// The background service is stopped before the activity is finished, so closing the tab
		// also stops the phone service.
		getActivity().stopService(new Intent(getActivity(), AxphoneService.class));
		getActivity().finish();
	}
	
	/**
	 * Maps a seek bar position to a gain in steps of 3 centered on position 4: 0 gives -12, 4
	 * gives 0 and 8 gives +12.
	 */
	private int getGain(int progress) {
		return (progress - 4) * 3;
	}
	
	/**
	 * Inverse of getGain using integer division, which rounds toward zero: -12 gives 0 and 12
	 * gives 8. A gain that is not a multiple of 3 shifts, so 5 gives 5, which maps back to gain 3.
	 */
	private int getProgress(int gain) {
		return (gain / 3) + 4;
	}
	
	/**
	 * Non-negative gains get a leading plus sign: 0 gives "+0", 6 gives "+6" and -6 stays "-6".
	 */
	private String getProgressText(int gain) {
		String text = String.valueOf(gain);
		if (gain >= 0) {
			text = "+" + text;
		}
		return text;
	}
	
	private void updateSpeakerVolumeText() {
		String text = getProgressText(mCurrentSpeakerVolume);
		mSpeakerVolumeTextView.setText(text);
	}

	private void updateMicVolumeText() {
		String text = getProgressText(mCurrentMicVolume);
		mMicVolumeTextView.setText(text);
	}

}
