/*
 * Lets the user set speaker and microphone gain with two seek bars, switch auto start on or off
 * and enable an HTTP proxy, writing every change straight into ConfigurationManager. Each listener
 * field forwards its callback to a private handler, which turns seek bar progress into gain,
 * stores it and refreshes the matching label. onCreate wires the views and loads the gains and the
 * auto start flag. The proxy check box is loaded in onResume instead, so it is read again each
 * time the activity returns to the foreground, for example after ProxyConfigurationActivity
 * closes.
 */
package mx.com.elrorel.axphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import mx.com.elrorel.axphone.core.ConfigurationManager;
import mx.com.elrorel.axphone.widget.SettingsButton;
import mx.com.elrorel.axphone.widget.SettingsCheckBox;

public class AdvancedConfigurationActivity extends BaseActivity {

	private SeekBar mSpeakerVolume;
	private SeekBar mMicVolume;
	private TextView mSpeakerVolumeTextView;
	private TextView mMicVolumeTextView;
	private SettingsCheckBox mAutoStartCheckBox;
	private SettingsCheckBox mProxyCheckBox;
	private SettingsButton mProxyConfigButton;

	/**
	 * Last gains written to ConfigurationManager, kept so the labels are built from the same
	 * values that were stored.
	 */
	private int mCurrentSpeakerVolume;
	private int mCurrentMicVolume;

	public AdvancedConfigurationActivity() {
		super(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advanced_configuration);

		mSpeakerVolume = findTypedViewById(R.id_advanced_configuration.speakerVolume);
		mMicVolume = findTypedViewById(R.id_advanced_configuration.micVolume);
		mSpeakerVolumeTextView = findTypedViewById(R.id_advanced_configuration.speakerVolumeTextView);
		mMicVolumeTextView = findTypedViewById(R.id_advanced_configuration.micVolumeTextView);
		mAutoStartCheckBox = findTypedViewById(R.id_advanced_configuration.autoStartCheckBox);
		mProxyCheckBox = findTypedViewById(R.id_advanced_configuration.proxyCheckBox);
		mProxyConfigButton = findTypedViewById(R.id_advanced_configuration.proxyConfigButton);

		// Listeners are attached before the setProgress calls below, so a progress change made
		// while loading goes through the same handlers that store the gain and set the label.
		mSpeakerVolume.setOnSeekBarChangeListener(mSpeakerVolumeChangeListener);
		mMicVolume.setOnSeekBarChangeListener(mMicVolumeChangeListener);

		// Stored gains are mapped back to seek bar positions: a gain of 6 becomes progress 6, and
		// the callback then writes getGain(6) = 6 back.
		mSpeakerVolume.setProgress(getProgress(ConfigurationManager.getSpeakerGain()));
		mMicVolume.setProgress(getProgress(ConfigurationManager.getMicGain()));

		mAutoStartCheckBox.setChecked(ConfigurationManager.isAutoStartEnabled());
		mAutoStartCheckBox.setOnCheckedChangeListener(mAutoStartCheckedChangeListener);

		mProxyCheckBox.setOnCheckedChangeListener(proxyCheckedChangedListener);
		mProxyConfigButton.setOnClickListener(proxyConfigClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mProxyCheckBox.setChecked(ConfigurationManager.isHttpProxyEnabled());
	}

	/**
	 * Stores the flag and lets the user reach the proxy configuration button only while the proxy
	 * is enabled.
	 */
	private void onProxyCheckedChanged(boolean isChecked) {
		ConfigurationManager.setHttpProxyEnabled(isChecked);

		mProxyConfigButton.setEnabled(isChecked);
		mProxyConfigButton.setClickable(isChecked);
	}

	private void onConfigProxyClick() {
		Intent intent = new Intent(this, ProxyConfigurationActivity.class);
		startActivity(intent);
	}

	/**
	 * Runs for every progress change, whether from a drag or from code, because fromUser is
	 * ignored. Dragging across several steps therefore writes each intermediate gain.
	 */
	private void onSpeakerVolumeChanged(int progress) {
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
		ConfigurationManager.setAutoStartEnabled(mAutoStartCheckBox.isChecked());
	}

	// Each progress step is 3 units of gain, progress 4 being a gain of 0
	private int getGain(int progress) {
		// Progress 0 gives -12, progress 4 gives 0 and progress 7 gives +9, so the reachable gain
		// range depends on the seek bar's maximum.
		return (progress - 4) * 3;
	}

	/**
	 * Inverse of getGain using integer division, which truncates toward zero. Gain 7 gives
	 * progress 6, which reads back as 6, and gain -5 gives progress 3, which reads back as -3.
	 */
	private int getProgress(int gain) {
		return gain / 3 + 4;
	}

	private final CompoundButton.OnCheckedChangeListener proxyCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onProxyCheckedChanged(isChecked);
		}
	};

	private final View.OnClickListener proxyConfigClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onConfigProxyClick();
		}
	};

	private final SeekBar.OnSeekBarChangeListener mSpeakerVolumeChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			onSpeakerVolumeChanged(progress);
		}
	};

	private final SeekBar.OnSeekBarChangeListener mMicVolumeChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			onMicVolumeChanged(progress);
		}
	};

	private final CompoundButton.OnCheckedChangeListener mAutoStartCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onAutoStartCheckedChanged(isChecked);
		}
	};

	private String getProgressText(int gain) {
		String text = String.valueOf(gain);
		// Zero and positive gains get an explicit plus sign, so 0 shows as +0 and 6 as +6, while
		// -6 keeps its own minus sign.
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
