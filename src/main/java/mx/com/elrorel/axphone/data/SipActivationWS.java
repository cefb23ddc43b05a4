package mx.com.elrorel.axphone.data;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import mx.com.elrorel.axphone.data.types.ElrorelLineServerData;
import mx.com.elrorel.axphone.data.types.SipActivationData;

import org.ksoap2.serialization.SoapObject;

/**
 * SOAP client for the line activation service. Every request sends the phone number together with
 * the cached device id. Public calls return null or false rather than throwing when there is no
 * response or a field fails to parse.
 */
public class SipActivationWS extends BaseWS {

	/** Soap namespace. */
	private static final String NAMESPACE = "http://acs.telcolabs.example/";

	/** Soap hostname. */
	private static final String HOSTNAME = "www.telco.example";

	/** Soap url. */
	private static final String URL = String.format("https://%s/LoginSimplificado/Activation", HOSTNAME);

	/** Soap Action. */
	private static final String SOAP_ACTION = String.format("http://%s/LoginSimplificado/Activation/WSGetPinActivationRequest",
			HOSTNAME);

	/** Soap method GetPinActivation. */
	private static final String METHOD_GET_PIN_ACTIVATION = "WSGetPinActivation";

	/** Soap method StartActivation. */
	private static final String METHOD_START_ACTIVATION = "WSStartActivation";

	/** Soap method GetOSSStatus. */
	private static final String METHOD_GET_OSS_STATUS = "WSGetOSSStatus";

	/** Soap method GetLineSipData. */
	private static final String METHOD_GET_LINE_SIP_DATA = "WSGetLineSipData";

	/** Soap input parameter phone number. */
	private static final String PARAMETER_IN_PHONE_NUMBER = "number";

	/** Soap output parameter phone number. */
	private static final String PARAMETER_OUT_PHONE_NUMBER = "number";

	/** Soap input parameter device id. */
	private static final String PARAMETER_IN_DEVICE_ID = "device";

	/** Soap input parameter activation pin. */
	private static final String PARAMETER_IN_ACTIVATION_PIN = "pin";

	/** Soap input parameter update. */
	private static final String PARAMETER_IN_UPDATE = "update";

	/** Soap output parameter status. */
	private static final String PARAMETER_OUT_STATUS = "status";

	/** Soap output parameter status description. */
	private static final String PARAMETER_OUT_STATUS_DESCRIPTION = "statusDescription";

	/** Soap output parameter mail. */
	private static final String PARAMETER_OUT_MAIL = "mail";

	/** Soap output parameter SIP user. */
	private static final String PARAMETER_OUT_SIP_USER = "sipUser";

	/** Soap output parameter SIP password. */
	private static final String PARAMETER_OUT_SIP_PASSWORD = "sipPassword";

	/** Soap output parameter SIP domain. */
	private static final String PARAMETER_OUT_SIP_DOMAIN = "sipDomain";

	/** Soap output parameter key. */
	private static final String PARAMETER_OUT_ELROREL_KEY = "elrorelKey";

	/** Cached device id. */
	private static String DEVICE_ID = null;

	/**
	 * Constructor.
	 */
	public SipActivationWS(Context context) {
		super(context);
		// The device id is held in a static field, so it is read from the TelephonyManager only
		// once per process and is shared by all instances.
		if (DEVICE_ID == null) {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				DEVICE_ID = telephonyManager.getDeviceId();
			} catch (Exception ex) {
				Log.e("SipActivtionWS", "Unable to retrieve the device id", ex);
			}
		}
		// A null id, whether returned by the lookup or left by a thrown exception, is replaced by
		// "unknown", so requests never send a null device value.
		if (DEVICE_ID == null) {
			Log.w("SipActivtionWS", "Device id invalid, using \"unknown\"");
			DEVICE_ID = "unknown";
		}
	}

	/**
	 * Gets pin activation.
	 *
	 * @param phoneNumber
	 *            Phone number.
	 * @return Pin activation data.
	 */
	public SipActivationData getPinActivation(String phoneNumber) {
		SipActivationData activationData = null;
		SoapObject soapObject = wsGetPinActivation(phoneNumber);
		if (soapObject != null) {
			try {
				// The phone number passed in is overwritten by the number echoed back in the
				// response, so the returned data carries the server's form of it.
				phoneNumber = getString(soapObject, PARAMETER_OUT_PHONE_NUMBER);
				String mail = getString(soapObject, PARAMETER_OUT_MAIL);
				int status = getInt(soapObject, PARAMETER_OUT_STATUS);
				String statusDescription = getString(soapObject, PARAMETER_OUT_STATUS_DESCRIPTION);

				// Null is returned instead when there was no response or any field failed to
				// parse.
				activationData = new SipActivationData(phoneNumber, mail, status, statusDescription);

			} catch (Exception ex) {
				Log.e("SipActivtionWS", "An error occured while getting pin activation data.", ex);
			}
		}
		return activationData;
	}

	/**
	 * Activate the current sip number.
	 *
	 * @param phoneNumber
	 *            Phone number to activate.
	 * @param activationPin
	 *            Activation pin number.
	 * @return True if the pin number is valid.
	 */
	public boolean activateSipLine(String phoneNumber, String activationPin) {
		boolean result = false;
		SoapObject soapObject = wsStartActivation(phoneNumber, activationPin);
		if (soapObject != null) {
			try {
				int status = getInt(soapObject, PARAMETER_OUT_STATUS);
				// Both status 0 and status 1 count as a successful activation. Any other status,
				// no response or a parse failure gives false.
				result = status == 0 || status == 1;
			} catch (Exception ex) {
				Log.e("SipActivtionWS", "An error occured while validating pin number.", ex);
			}
		}
		return result;
	}

	/**
	 * Checks if the OSS is already activated.
	 *
	 * @param phoneNumber
	 *            Phone number to activate.
	 * @return True if the OSS is activated.
	 */
	public boolean isOssActivated(String phoneNumber) {
		boolean result = false;
		SoapObject soapObject = wsGetOssStatus(phoneNumber);
		if (soapObject != null) {
			try {
				int status = getInt(soapObject, PARAMETER_OUT_STATUS);
				// Any status other than 0 and 99 counts as activated. No response or a parse
				// failure gives false, the same as those two statuses.
				result = !(status == 0 || status == 99);
			} catch (Exception ex) {
				Log.e("SipActivtionWS", "An error occured while checking OSS.", ex);
			}
		}
		return result;
	}

	/**
	 * Gets the sip line data from the servers.
	 *
	 * @param phoneNumber
	 *            Phone number.
	 * @return Line sip data.
	 */
	public ElrorelLineServerData getLineSipData(String phoneNumber) {
		return getLineSipData(phoneNumber, false);
	}

	/**
	 * Gets the sip line data from the servers.
	 *
	 * @param phoneNumber
	 *            Phone number.
	 * @param force
	 *            Forces a data update.
	 * @return Line sip data.
	 */
	public ElrorelLineServerData getLineSipData(String phoneNumber, boolean force) {
		ElrorelLineServerData lineSipData = null;
		SoapObject soapObject = wsGetLineSipData(phoneNumber, force);
		if (soapObject != null) {
			try {
				int status = getInt(soapObject, PARAMETER_OUT_STATUS);
				// Credentials are read only when the status is 0. Any other status returns null
				// without reading the SIP fields.
				if (status == 0) {
					String username = getString(soapObject, PARAMETER_OUT_SIP_USER);
					String password = getString(soapObject, PARAMETER_OUT_SIP_PASSWORD);
					String domain = getString(soapObject, PARAMETER_OUT_SIP_DOMAIN);
					String elrorelKey = getString(soapObject, PARAMETER_OUT_ELROREL_KEY);

					// The last constructor argument is always null here.
					lineSipData = new ElrorelLineServerData(username, password, domain, elrorelKey, null);
				}
			} catch (Exception ex) {
				Log.e("SipActivtionWS", "An error occured while getting sip line data.", ex);
			}
		}
		return lineSipData;
	}

	/**
	 * Gets the pin activation from the services.
	 *
	 * @param phoneNumber
	 *            Phone number to get pin.
	 * @return SoapObject.
	 */
	private SoapObject wsGetPinActivation(String phoneNumber) {
		String methodName = METHOD_GET_PIN_ACTIVATION;
		// Names and values are paired by index, so both arrays must keep the same order and length
		// in every request builder.
		String[] parameters = new String[]
		{
				PARAMETER_IN_PHONE_NUMBER,
				PARAMETER_IN_DEVICE_ID
		};
		String[] parameterValues = new String[]
		{
				phoneNumber,
				DEVICE_ID
		};
		return callSoapMethod(methodName, parameters, parameterValues);
	}

	/**
	 * Validates the pin.
	 *
	 * @param phoneNumber
	 *            Phone number to validate.
	 * @param activationPin
	 *            Activation pin to validate.
	 * @return SoapObject.
	 */
	private SoapObject wsStartActivation(String phoneNumber, String activationPin) {
		String methodName = METHOD_START_ACTIVATION;
		String[] parameters = new String[]
		{
				PARAMETER_IN_PHONE_NUMBER,
				PARAMETER_IN_DEVICE_ID,
				PARAMETER_IN_ACTIVATION_PIN
		};
		String[] parameterValues = new String[]
		{
				phoneNumber,
				DEVICE_ID,
				activationPin
		};
		return callSoapMethod(methodName, parameters, parameterValues);
	}

	/**
	 * Gets the OSS status.
	 *
	 * @param phoneNumber
	 *            Phone number to get status.
	 * @return SoapObject.
	 */
	private SoapObject wsGetOssStatus(String phoneNumber) {
		String methodName = METHOD_GET_OSS_STATUS;
		String[] parameters = new String[]
		{
				PARAMETER_IN_PHONE_NUMBER,
				PARAMETER_IN_DEVICE_ID
		};
		String[] parameterValues = new String[]
		{
				phoneNumber,
				DEVICE_ID
		};
		return callSoapMethod(methodName, parameters, parameterValues);
	}

	/**
	 * Gets the sip line data from the service.
	 *
	 * @param phoneNumber
	 *            Phone number.
	 * @param force
	 *            Forces a data update.
	 * @return SoapObject.
	 */
	private SoapObject wsGetLineSipData(String phoneNumber, boolean force) {
		String methodName = METHOD_GET_LINE_SIP_DATA;
		String[] parameters = new String[]
		{
				PARAMETER_IN_PHONE_NUMBER,
				PARAMETER_IN_DEVICE_ID,
				PARAMETER_IN_UPDATE
		};
		// The update flag is sent as the string "1" when forced and "0" otherwise.
		String[] parameterValues = new String[]
		{
				phoneNumber,
				DEVICE_ID,
				force ? "1" : "0"
		};
		return callSoapMethod(methodName, parameters, parameterValues);
	}

	@Override
	String getHostname() {
		return HOSTNAME;
	}

	@Override
	String getNamespace() {
		return NAMESPACE;
	}

	@Override
	String getSoapAction() {
		return SOAP_ACTION;
	}

	@Override
	String getUrl() {
		return URL;
	}

}
