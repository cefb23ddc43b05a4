package mx.com.elrorel.axphone.data;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import mx.com.elrorel.axphone.core.AxphoneManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * This abstract class must be implemented by all subclases of this package, to
 * provide a much structured approach of all subclasses, in order to call any of
 * these web services.
 * 
 */
abstract class BaseWS {
	private static final String LOG_TAG = "BaseWS";

	private static final char[] PASSWORD = "<keystore-password>".toCharArray();

	private static final String PARAMETER_OUT_RETURN = "return";
	private static final String HEADER_OS_NAME = "X-OS-Name";
	private static final String HEADER_APP_VERSION = "X-App-Version";

	private final Context mContext;

    // Hostname verifier and trust manager used for the secure connections

    private final X509HostnameVerifier HOSTNAME_VERIFIER = new X509HostnameVerifier() {

        @Override
        public void verify(String host, SSLSocket ssl) throws IOException {
            SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, ssl);
        }

        @Override
        public void verify(String host, X509Certificate cert)
                throws SSLException {
            SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cert);
        }

        @Override
        public void verify(String host, String[] cns, String[] subjectAlts)
                throws SSLException {
            SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cns, subjectAlts);
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Only the session-based check limits connections to the two hosts named here; the
            // other overloads apply the browser-compatible rules to any host.
            return (hostname.equals("www.service-one.example")
                    || hostname.equals("acs.service-two.example"))
                    && SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostname, session);
        }
    };

    /**
     * Delegates every check to the platform's default trust manager, so server chains are judged
     * against the system CA store.
     */
    private final X509TrustManager TRUST_MANAGER = new X509TrustManager() {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            platformTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            platformTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                // getAcceptedIssuers cannot throw, so a setup failure reports no accepted issuers.
                return new X509Certificate[0];
            }
        }

    };

    /**
     * Builds a fresh factory on every call. Setup failures are wrapped in CertificateException
     * because that is the only checked exception the trust-manager methods may throw.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

	/**
	 * Main constructor, provides the application context
	 * 
	 * @param context
	 *            The application context
	 */
	public BaseWS(Context context) {
		this.mContext = context;
	}

	/**
	 * Gets the application context
	 * 
	 * @return The application context
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * Returns the url to be called by this class
	 * 
	 * @return The url of the web service
	 */
	abstract String getUrl();

	/**
	 * Returns the namespace of the web service to be called
	 * 
	 * @return The namespace of the web service
	 */
	abstract String getNamespace();

	/**
	 * Returns the string that represents the web service to be called
	 * 
	 * @return The SOAP action string
	 */
	abstract String getSoapAction();

	/**
	 * Gets the hostname of the server where this web service is going to run.
	 */
	abstract String getHostname();

	/**
	 * Calls a JSON method with the given parameters
	 * 
	 * @param method
	 *            The name of the method to be called
	 * @param jsonParams
	 *            The actual json parameters to be set in body
	 * @return The JSON object provided as a response
	 */
	synchronized JSONObject callJsonMethod(String method, JSONObject jsonParams) {

		JSONObject serverResp = null;
		// For example, getUrl() "base" and method "login" give "base/login".
		String url = String.format("%s/%s", getUrl(), method);
		// For example, "Android/4.4". getHeaders sends the same two headers on SOAP calls.
		String osName = String.format("Android/%s", Build.VERSION.RELEASE);
		String appVersion = AxphoneManager.getInstance().getAppVersionName();

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpost = new HttpPost(url);

		Log.d(LOG_TAG, String.format("Calling JSON WS [%s]. Params:[%s]", url,
				jsonParams.toString()));

		boolean doCall = true;
		if (url.startsWith("https")) {
			// If the SSL setup fails, no request is sent and null is returned.
			if (!prepareSecureHttpClient(httpClient)) {
                Log.e(LOG_TAG, "Could't prepare correctly the secure environment for the https call.");
				doCall = false;
			}
		}

		if (doCall) {
            try {
                StringEntity se = new StringEntity(jsonParams.toString(), "UTF-8");
                httpost.setEntity(se);
                httpost.setHeader("json", "application/json");
                httpost.setHeader("Content-Type", "application/json");
                httpost.setHeader(HEADER_OS_NAME, osName);
                httpost.setHeader(HEADER_APP_VERSION, appVersion);
                HttpResponse response = httpClient.execute(httpost);
                String responseString = EntityUtils.toString(response.getEntity());

                serverResp = new JSONObject(responseString);
            } catch (Throwable e) {
                String errorMessage = String.format("An error occurred while trying to call json web service: %s", e.getMessage());
                Log.e(LOG_TAG, errorMessage);
            }
        }

        httpClient.getConnectionManager().shutdown();
        return serverResp;
	}

	/**
	 * Calls the soap method with the given parameters
	 * 
	 * @param method
	 *            The actual method, relative to the getNamspace
	 * @param params
	 *            A group of parameters to be set into the web service. Null
	 *            value can be passed if no parametetrs are needed
	 * @param values
	 *            The actual values of the parameters
	 * @return The SOAP Object provided as a response
	 */
	synchronized SoapObject callSoapMethod(String method, String[] params,
			String[] values) {

		Log.i(LOG_TAG, String.format("Calling SOAP WS. \t[%s]", method));

		SoapObject callResp = null;
		boolean doCall = true;

		// The "https" prefix test is case-sensitive. Any other prefix skips the SSL setup and
		// calls the URL as given.
		if (getUrl().startsWith("https")) {
			// This replaces the process-wide SSLContext default and the HttpsURLConnection
			// defaults on every https call. Because the lock is per instance, other instances can
			// do this at the same time.
			if (!acceptKeystoreCertificates()) {
				doCall = false;
				Log.i(LOG_TAG, String.format("Certificate rejected, call aborted"));
			}
		}
		
		if (doCall) {
			SoapObject request = new SoapObject(getNamespace(), method);

			// values must have at least as many entries as params, or an
			// ArrayIndexOutOfBoundsException is thrown. values is ignored when params is null.
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					String param = params[i];
					String value = values[i];
					request.addProperty(param, value);
				}
			}

			Log.d(LOG_TAG, String.format("Request: \n[%s]", request.toString()));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(getUrl());
			List<HeaderProperty> headerList = getHeaders();

			try {
				androidHttpTransport.call(getSoapAction(), envelope, headerList);
			} catch (Exception e1) {
				Log.e(LOG_TAG,
						String.format("An error occurred during activation. WS [%s]",
								method), e1);
				// Transport failures return null, just as a rejected certificate does. Callers
				// must handle null.
				return null;
			}

			// This is outside the try, so it relies on bodyIn being a SoapObject that holds a
			// SoapObject under "return". Any other response shape throws to the caller.
			callResp = (SoapObject) ((SoapObject) envelope.bodyIn)
					.getProperty(PARAMETER_OUT_RETURN);

			Log.d(LOG_TAG, String.format("Response: \n[%s]", callResp.toString()));
		}

		return callResp;
	}

	/**
	 * Gets the list of desired headers
	 * @return A list of all the headers to be sent within the call
	 */
	private List<HeaderProperty> getHeaders() {
		List<HeaderProperty> headerList = new ArrayList<HeaderProperty>(2);

		String osName = String.format("Android/%s", Build.VERSION.RELEASE);
		String appVersion = AxphoneManager.getInstance().getAppVersionName();
		
		headerList.add(new HeaderProperty(HEADER_OS_NAME, osName));
		headerList.add(new HeaderProperty(HEADER_APP_VERSION, appVersion));
		
		Log.d(LOG_TAG, String.format("HTTP HEADER [%s]: %s", HEADER_OS_NAME, osName));
		Log.d(LOG_TAG, String.format("HTTP HEADER [%s]: %s", HEADER_APP_VERSION, appVersion));
		
		return headerList;
	}

	/**
	 * Gets the desired element from the SoapObject in an string format
	 * 
	 * @param object
	 *            The object to get the element from
	 * @param param
	 *            The actual parameter to be retrieved
	 * @return The actual value of the parameter
	 */
	String getString(SoapObject object, String param) {
		// Stays null when the property is missing or object is null, because the exception is
		// caught.
		String value = null;

		try {
			value = object.getProperty(param).toString();
		} catch (Exception e) {
            Log.e(LOG_TAG, String.format("An error occurred while trying to retreive parameter [%s]", param), e);
		}

		return value;
	}

	/**
	 * Gets the desired element from the SoapObject in an integer format
	 * 
	 * @param object
	 *            The object to get the element from
	 * @param param
	 *            The actual parameter to be retrieved
	 * @return The actual value of the parameter
	 */
	int getInt(SoapObject object, String param) {
		// Integer.MIN_VALUE is returned when the property is missing or is not a valid int, so it
		// cannot be told apart from a real value of that size.
		int value = Integer.MIN_VALUE;
		String strValue = getString(object, param);

		if (strValue != null) {
			try {
				value = Integer.parseInt(strValue);
			} catch (Exception e) {
				String message = "An error occurred while getting int value. Param: %s";
				message = String.format(message, param);
				Log.e("SipActivtionWS", message, e);
			}
		}

		return value;
	}

	/**
	 * Installs a default SSL context and hostname verifier for
	 * HttpsURLConnection, using an empty keystore and the trust manager of this
	 * class, to avoid communication errors due to the SSL communication
	 */
	private boolean acceptKeystoreCertificates() {
		Exception exChain = null;

		try {
			KeyStore keyStore = createKeyStore();
			String defaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();

			KeyManagerFactory keyManagerFact = KeyManagerFactory
					.getInstance(defaultAlgorithm);
			keyManagerFact.init(keyStore, PASSWORD);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			TrustManager[] trustManager = { TRUST_MANAGER };

			// Null key managers mean no client certificate is offered. The null SecureRandom
			// selects the default source.
			sslContext.init(null, trustManager, null);

			// These defaults apply to every HttpsURLConnection created later in the process, not
			// just this service.
			SSLContext.setDefault(sslContext);
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
					.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(HOSTNAME_VERIFIER);

		} catch (Exception e) {
			exChain = e;
		}

		if (exChain != null) {
			Log.e("AddLine",
					"An error occurred while encrypting the comminication with the server",
					exChain);
			return false;
		}

		return true;
	}

	private KeyStore createKeyStore() throws KeyStoreException, IOException,
			NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore;
		keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream creates an empty keystore.
		keyStore.load(null, null);
		return keyStore;
	}

	/**
	 * This method prepares the http client to use an SSL socket factory backed
	 * by the trust manager and hostname verifier of this class for https
	 * calls.
	 * 
	 * @param httpClient
	 *            The client to be prepared
	 */
	private boolean prepareSecureHttpClient(DefaultHttpClient httpClient) {
		boolean valid = true;

		try {
			KeyStore keyStore = createKeyStore();

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { TRUST_MANAGER }, null);

			// The keystore passed to the parent is empty. Both socket-creating methods are
			// overridden to use sslContext, so TRUST_MANAGER decides which servers are trusted.
			SSLSocketFactory sf = new SSLSocketFactory(keyStore) {

				@Override
				public Socket createSocket(Socket socket, String host,
						int port, boolean autoClose) throws IOException,
						UnknownHostException {
					Socket s = sslContext.getSocketFactory().createSocket(socket,
							host, port, autoClose);
					// Throws when the certificate does not match host, so a mismatched socket is
					// never returned.
					HOSTNAME_VERIFIER.verify(host, (SSLSocket) s);
					return s;
				}

				// Returns an unconnected socket. Its host check comes from the verifier set below.
				@Override
				public Socket createSocket() throws IOException {
					return sslContext.getSocketFactory().createSocket();
				}

			};

			sf.setHostnameVerifier(HOSTNAME_VERIFIER);

			// Replaces the https scheme for this client only. Other DefaultHttpClient instances
			// are not affected.
			Scheme sch = new Scheme("https", sf, 443);
			httpClient.getConnectionManager().getSchemeRegistry().register(sch);

		} catch (Exception e1) {
			valid = false;
		}

		return valid;
	}

	

}
