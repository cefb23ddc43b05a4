/*
 * Holds a line's server account values: username, password, domain, key and proxy. Each value is
 * stored trimmed, and null becomes an empty string, so the getters never return null. updateData
 * replaces all five values at once from another instance.
 */
package mx.com.elrorel.axphone.data.types;

public class ElrorelLineServerData
{
	private String mUsername;
	private String mPassword;
	private String mDomain;	
	private String mElrorelKey;
	private String mProxy;
	
	/**
	 * Every value is empty. ElrorelLineData reads an empty domain as the InProcess state.
	 */
	public ElrorelLineServerData()
	{
		this("", "", "", "", "");
	}
	
	public ElrorelLineServerData(String username, String password, String domain, String elrorelKey, String proxy)
	{
		mUsername = (username == null) ? "" : username.trim();
		mPassword = (password == null) ? "" : password.trim();
		mDomain   = (domain == null) ? "" : domain.trim();
		mElrorelKey = (elrorelKey == null) ? "" : elrorelKey.trim();
		mProxy    = (proxy == null) ? "" : proxy.trim();
	}
	
	public String getUsername()
	{
		return mUsername;
	}
	
	public String getPassword()
	{
		return mPassword;
	}

	public String getDomain()
	{
		return mDomain;
	}

	public String getElrorelKey()
	{
		return mElrorelKey;
	}

	public String getProxy()
	{
		return mProxy;
	}
	
	/**
	 * Copies values that newData's constructor has already trimmed and made non-null. A null
	 * argument throws NullPointerException.
	 */
	public void updateData(ElrorelLineServerData newData)
	{
		mUsername = newData.getUsername();
		mPassword = newData.getPassword();
		mDomain   = newData.getDomain();
		mElrorelKey = newData.getElrorelKey();
		mProxy    = newData.getProxy();
	}
}
