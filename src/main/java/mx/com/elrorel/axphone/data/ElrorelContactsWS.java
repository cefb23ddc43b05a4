package mx.com.elrorel.axphone.data;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.com.elrorel.axphone.data.types.ContactPhoneData;
import mx.com.elrorel.axphone.data.types.SmartPhoneData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web service client that maps Elrorel phone numbers and usernames through JSON calls made by
 * BaseWS. Public lookups return null when the call or parsing fails, and a map, possibly empty,
 * otherwise.
 */
public class ElrorelContactsWS extends BaseWS {

	/** Divider used to differentiate phone and username in WS results. */
	private static final char DIVIDER_PHONE_NUMBER = '|';

	/** Webservice URL. */
	private static final String HOSTNAME = "www.carrier.example";
	private static final String URL = String.format("https://%s/LoginSimplificado/rest", HOSTNAME);

	/** Webservice parameters. */
	private static final String NAMESPACE = "http://webservices.carrierlabs.example/";
	private static final String SOAP_ACTION = "";

	/**
	 * Request and response keys share the same names: "lines" for the contact lookup and
	 * "sipUsers" for the user id lookup.
	 */
	private static final String METHOD_DEVICE_CONTACTS = "contact";
	private static final String PARAMETER_IN_LINES = "lines";
	private static final String PARAMETER_OUT_LINES = "lines";
	private static final String METHOD_SIPUSER = "sipuser";
	private static final String PARAMETER_IN_SIPUSER = "sipUsers";
	private static final String PARAMETER_OUT_SIPUSER = "sipUsers";

	public ElrorelContactsWS(Context context) {
		super(context);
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

	/**
	 * Retrieves telephone numbers and usernames of ElroRel network contacts.
	 * 
	 * Returns the Elrorel contacts contained in the device address book.
	 * 
	 * @return mapping between the Elrorel phone numbers and usernames, or null if
	 *         an error occurred (no network connection or WS exception)
	 */
	public Map<String, String> getElrorelContacts() {
		// Only numbers from the device address book that getPhones() keeps are sent.
		List<String> phones = getPhones();
		return getElrorelContacts(phones);
	}

	/**
	 * Retrieves username and phone numbers of provided ElroRel network contacts.
	 *
	 * Returns the ElroRel users, each one identified by their username, 
	 * mapped to the phone number associated with said user.
	 * 
	 * @param userIds
	 *            List containing the user ids whose phone numbers are wanted
	 * @return mapping between the ElroRel username and owned phone numbers, or null if
	 *         an error occurred (no network connection or WS exception)
	 */
	public Map<String, String> getElrorelPhonesByUserId(List<String> userIds) {
		Map<String, String> result = null;

		JSONObject wsResult = wsGetElrorelPhonesByUserId(userIds);
		JSONArray phonesArray = null;
		// isNull() is true when the key is absent or holds JSON null. In that case the result
		// stays null, so callers can tell a failed call from an empty match set.
		if (wsResult != null && !wsResult.isNull(PARAMETER_OUT_SIPUSER)) {
			try {
				phonesArray = wsResult.getJSONArray(PARAMETER_OUT_SIPUSER);
			} catch (JSONException ex) {
				Log.e("ElrorelContactsWS", "An error occurred while parsing WS result.", ex);
			}

			if (phonesArray != null) {
				// Entries without a divider are skipped, so the map can end up smaller than the
				// array.
				result = new HashMap<String, String>(phonesArray.length());
				for (int i = 0; i < phonesArray.length(); i++) {
					String phoneUsernamePair = null;
					try {
						phoneUsernamePair = phonesArray.getString(i);
					} catch (JSONException e) {
						continue;
					}

					// This response is "username|phone". "user1|5551234" maps key "user1" to
					// "5551234". A repeated username overwrites the earlier phone.
					int dividerIdx = phoneUsernamePair.indexOf(DIVIDER_PHONE_NUMBER);
					if (dividerIdx >= 0) {
						String username = phoneUsernamePair.substring(0, dividerIdx);
						String phone = phoneUsernamePair.substring(dividerIdx + 1);
						result.put(username, phone);
					}
				}
			}
		} else {
			Log.e("ElrorelContactsWS", "The web service didn't return a valid result.");
		}

		return result;
	}

	/**
	 * Retrieves telephone numbers and usernames of the provided ElroRel network phones.
	 * 
	 * Returns the Elrorel contacts contained in the provided list.
	 * 
	 * @param phones
	 *            List containing the phones whose username is wanted
	 * @return mapping between the Elrorel phone numbers and usernames, or null if
	 *         an error occurred (no network connection or WS exception)
	 */
	public Map<String, String> getElrorelContacts(List<String> phones) {
		Map<String, String> result = null;

		JSONObject wsResult = wsGetElrorelContacts(phones);
		JSONArray phonesArray = null;
		if (wsResult != null && !wsResult.isNull(PARAMETER_OUT_LINES)) {
			try {
				phonesArray = wsResult.getJSONArray(PARAMETER_OUT_LINES);
			} catch (JSONException ex) {
				Log.e("ElrorelContactsWS", "An error occurred while parsing WS result.", ex);
			}

			if (phonesArray != null) {
				result = new HashMap<String, String>(phonesArray.length());
				for (int i = 0; i < phonesArray.length(); i++) {
					String phoneUsernamePair = null;
					try {
						phoneUsernamePair = phonesArray.getString(i);
					} catch (JSONException e) {
						continue;
					}

					// This response is "phone|username", the reverse of the sipuser call.
					// "5551234|user1" maps key "5551234" to "user1". Only the first '|' splits, so
					// later ones stay in the username.
					int dividerIdx = phoneUsernamePair.indexOf(DIVIDER_PHONE_NUMBER);
					if (dividerIdx >= 0) {
						String phone = phoneUsernamePair.substring(0, dividerIdx);
						String username = phoneUsernamePair.substring(dividerIdx + 1);
						result.put(phone, username);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Retrieves telephone number and username of a provided ElroRel network phone.
	 * 
	 * @param phone
	 *            Phone whose username is wanted
	 * @return mapping between the Elrorel phone number and username, or null if
	 *         an error occurred (no network connection or WS exception)
	 */
	public Map<String, String> getElrorelUsername(String phone) {
		List<String> phoneList = new ArrayList<String>(1);
		phoneList.add(phone);
		return getElrorelContacts(phoneList);
	}

	/**
	 * Retrieves username and phone number of a provided ElroRel network user's id.
	 * 
	 * Returns the Elrorel phone associated to the user
	 * 
	 * @param userid
	 *            User id whose phone number is wanted
	 * @return mapping between the Elrorel username and phone numbers, or null if
	 *         an error occurred (no network connection or WS exception)
	 */
	public Map<String, String> getElrorelPhonesByUserId(String userid) {
		// The list carries the user id, not a phone.
		List<String> userIds = new ArrayList<String>(1);
		userIds.add(userid);
		return getElrorelPhonesByUserId(userIds);
	}

	/**
	 * Retrieves the phone numbers associated with the provided ElroRel user ids.
	 * 
	 * @param userIds
	 *            List containing the user ids whose phones are wanted
	 * @return Webservice result, or null if an error occurred.
	 */
	private JSONObject wsGetElrorelPhonesByUserId(List<String> userIds) {
		JSONObject request = new JSONObject();

		try {
			// If this fails, the call still goes out with whatever the request holds.
			JSONArray userIdsArray = new JSONArray(userIds);
			request.put(PARAMETER_IN_SIPUSER, userIdsArray);
		} catch (JSONException e) {
			Log.w("ElrorelContactsWS", String.format("An error occurred while adding userIds to the request.", e));
		}

		Log.d("ElrorelContactsPhoneWS", String.format("request: %s", request));

		JSONObject result = callJsonMethod(METHOD_SIPUSER, request);
		Log.d("ElrorelContactsPhoneWS", String.format("result: %s", result));
		return result;
	}

	/**
	 * Retrieves the username of the ElroRel contacts corresponding to the list of
	 * phones provided.
	 * 
	 * @param phones
	 *            List containing the phones whose username is wanted
	 * @return Webservice result, or null if an error occurred.
	 */
	private JSONObject wsGetElrorelContacts(List<String> phones) {
		JSONObject request = new JSONObject();

		try {
			JSONArray phonesArray = new JSONArray(phones);
			request.put(PARAMETER_IN_LINES, phonesArray);
		} catch (JSONException e) {
			Log.w("ElrorelContactsWS", String.format("An error occurred while adding phones to the request.", e));
		}

		Log.d("ElrorelContactsWS", String.format("request: %s", request));

		JSONObject result = callJsonMethod(METHOD_DEVICE_CONTACTS, request);
		Log.d("ElrorelContactsWS", String.format("result: %s", result));
		return result;
	}

	/**
	 * Collects normalized numbers for the contact lookup. Only LANDLINE and UNKNOWN types are
	 * kept; every other type is left out.
	 */
	private List<String> getPhones() {
		long start = System.currentTimeMillis();

		// Get the device contacts.
		ContactsDBHelper dbHelper = new ContactsDBHelper(getContext());
		SmartDialingDBHelper sdDbHelper = new SmartDialingDBHelper(getContext());
		List<ContactPhoneData> phonesData = dbHelper.getPhones();
		List<String> phones = new ArrayList<String>(phonesData.size());
		for (ContactPhoneData phoneData : phonesData) {
			SmartPhoneData smartPhoneData = new SmartPhoneData(phoneData.getPhoneNumber());
			SmartDialingDBHelper.PhoneNumberType type = sdDbHelper.getPhoneNumberType(smartPhoneData);
			if (type == SmartDialingDBHelper.PhoneNumberType.LANDLINE
					|| type == SmartDialingDBHelper.PhoneNumberType.UNKNOWN) {
				phones.add(smartPhoneData.getNormalizedPhoneNumber());
			}
		}
		// Closed after the loop because getPhoneNumberType() is queried once per contact.
		sdDbHelper.close();

		long end = System.currentTimeMillis();
		Log.d("ElrorelContactsWS", String.format("Contacts query: %d ms", end - start));

		return phones;
	}
}
