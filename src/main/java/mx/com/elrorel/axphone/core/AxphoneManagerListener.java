package mx.com.elrorel.axphone.core;

import mx.com.elrorel.axphone.data.types.ElrorelLineData;

/**
 * Listener interface for the events that AxphoneManager raises
 */
public interface AxphoneManagerListener {
	
	/**
	 * Event handler that is called when the state of an AxphoneCall changes.
	 */
	public interface OnCallStateChangedListener {
		/**
		 * Called when a state of an AxphoneCall changes
		 * @param call The call that has changed its state
		 * @param newState The new state of the call
		 * @param oldState The old state of the call
		 * @param message The optional error/info message.
		 */
		void onCallStateChanged(
				AxphoneCall call,
				AxphoneCall.AxphoneCallState newState,
				AxphoneCall.AxphoneCallState oldState,
				String message);
	}

	/**
	 * Event handler that is called when the registration state of a line changes.
	 */
	public interface OnRegistrationStateChangedListener {
		/**
		 * Called when the registration state of a line changes
		 * @param line The line that has changed its registration state
		 * @param newState The new state of the registration
		 * @param message The optional error/info message.
		 */
		void onRegistrationStateChanged(
				ElrorelLineData line,
				ElrorelLineData.RegistrationState newState,
				String message);
	}

	/**
	 * Event handler that is called when the output ElrorelLine changes
	 */
	public interface OnOutputElrorelLineChangedListener {
		/**
		 * Called when the output ElrorelLine changes.
		 * @param oldLine The old line. Can be null.
		 * @param newLine The new line.
		 */
		void onOutputElrorelLineChanged(
				ElrorelLineData oldLine,
				ElrorelLineData newLine);
	}
	
	/**
	 * Receives the whole changed AxphoneCall rather than old and new values, so listeners read the
	 * current data from that object.
	 */
	public interface OnCallDataChangedListener {
		void onCallDataChanged(AxphoneCall newData);
	}
}
