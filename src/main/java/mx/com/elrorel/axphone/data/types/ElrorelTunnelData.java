/*
 * Holds two IP address strings exactly as given.
 */
package mx.com.elrorel.axphone.data.types;

public class ElrorelTunnelData
{
	private final String mIpAddress1;
	private final String mIpAddress2;
	
	public ElrorelTunnelData(String ipAddress1, String ipAddress2)
	{
		mIpAddress1 = ipAddress1;
		mIpAddress2 = ipAddress2;
	}
	
	public String getIpAddress1()
	{
		return mIpAddress1;
	}
	
	public String getIpAddress2()
	{
		return mIpAddress2;
	}
}
