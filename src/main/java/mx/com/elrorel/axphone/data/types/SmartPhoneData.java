/*
 * Parses a phone number string into its parts. It strips separators and a leading dialling prefix
 * to get the normalized number. It splits a 10-digit normalized number into area code, series and
 * last four digits and builds a formatted form. The static helper applies the same prefix rules to
 * any string and also removes leftover plus signs. The raw input is kept for toString and
 * hashCode.
 */
package mx.com.elrorel.axphone.data.types;

import java.util.regex.Pattern;

public class SmartPhoneData 
{
	/**
	 * Matches hyphens, whitespace and both parentheses, which are removed before any prefix check.
	 */
	private final static Pattern mSpecialCharsPattern = Pattern.compile("[-\\s)(]");	
	/**
	 * Matches only strings made wholly of one or more digits.
	 */
	private final static Pattern mNumericPattern      = Pattern.compile("^\\d+$");
	
	/**
	 * A Boolean, not a boolean, so null can mean "not worked out yet"; isPhoneNumber fills it on
	 * first use.
	 */
	private Boolean mIsPhoneNumber;
	private final String mFullPhoneNumber;
	private final String mFormattedPhoneNumber;	
	private final String mNormalizedPhoneNumber;
	private final String mNumber;
	private final String mSerie;
	private final String mAreaCode;	
	private final String mPrefix;	
	
	/**
	 * Applies the same prefix rules as the constructor, then drops any plus sign left; null or
	 * blank input comes back unchanged.
	 */
	public static final synchronized String getNormalizedPhoneNumber(String phoneNumber)
	{
		String normalizedPhone;
		
		if(phoneNumber == null || phoneNumber.trim().isEmpty())
	    	normalizedPhone = phoneNumber;
		else
		{				
			normalizedPhone = mSpecialCharsPattern.matcher(phoneNumber).replaceAll("");
			
			// "+521" is tested before "+52" so the longer prefix wins: "+5215512345678" becomes
			// "5512345678".
			if(normalizedPhone.startsWith("+521"))
				normalizedPhone = normalizedPhone.substring(4);
			else if(normalizedPhone.startsWith("044") || normalizedPhone.startsWith("045") || normalizedPhone.startsWith("+52"))
				normalizedPhone = normalizedPhone.substring(3);
			else if(normalizedPhone.startsWith("01") && !normalizedPhone.startsWith("01800"))
				normalizedPhone = normalizedPhone.substring(2);
			
			// Removes any plus sign still present after prefix handling, e.g. "+15551234567"
			// becomes "15551234567".
			normalizedPhone = normalizedPhone.replaceAll("\\+", "");
		}
		
		return normalizedPhone;
	}		
	
	public SmartPhoneData(String phoneNumber)
	{
		// The raw input is stored unchanged, including null, and is what toString and hashCode
		// use.
		mFullPhoneNumber = phoneNumber;
		
		if(phoneNumber == null || phoneNumber.trim().isEmpty())
	    {
			mFormattedPhoneNumber   = "";
			mNormalizedPhoneNumber  = "";
	    	mNumber 				= ""; 
	    	mSerie 					= ""; 
	    	mAreaCode				= ""; 
	    	mPrefix					= "";
		}
		else 
		{
			String prefix;
			String number;
			String normalizedPhone;
			
			// Separators are removed first, so "(55) 1234-5678" becomes "5512345678" before the
			// prefix checks.
			number          = mSpecialCharsPattern.matcher(phoneNumber).replaceAll("");
			normalizedPhone = number;
			prefix          = "";
			
			if(normalizedPhone.startsWith("+521"))
			{
				normalizedPhone = normalizedPhone.substring(4);
				// number still holds the text before stripping, so its first characters are
				// exactly the prefix that was removed.
				prefix = number.substring(0, 4);
			}
			else if(normalizedPhone.startsWith("044") || normalizedPhone.startsWith("045") || normalizedPhone.startsWith("+52"))
			{
				normalizedPhone = normalizedPhone.substring(3);
				prefix = number.substring(0, 3);
			}
			else if(normalizedPhone.startsWith("01") && !normalizedPhone.startsWith("01800"))
			{
				normalizedPhone = normalizedPhone.substring(2);
				prefix = number.substring(0, 2);
			}				
			
			// Unlike the static method, plus signs left after prefix handling stay in the
			// normalized number here.
			mPrefix                = prefix;
			mNormalizedPhoneNumber = normalizedPhone;				
		
			int length = normalizedPhone.length();
			// Only a 10-digit normalized number is split. "8112345678" gives area "81", series
			// "1234" and number "5678", formatted as "81-1234-5678". With a "+521" prefix the
			// prefix is glued straight on: "+52181-1234-5678". "2221234567" gives "222", "123" and
			// "4567".
			if(length == 10)
			{
				String areaCode;				
				
				if(normalizedPhone.startsWith("81") || normalizedPhone.startsWith("55") || normalizedPhone.startsWith("33"))
			    	areaCode = normalizedPhone.substring(0,2);
				else
			    	areaCode = normalizedPhone.substring(0,3);
				
				mAreaCode = areaCode;
				mSerie    = normalizedPhone.substring(areaCode.length(), length - 4);
				mNumber   = normalizedPhone.substring(length - 4, length);						
				mFormattedPhoneNumber  = String.format("%s%s-%s-%s", mPrefix, mAreaCode, mSerie, mNumber);
			}
			else
			{
				// Any other length leaves the parts and the formatted form empty, but the
				// normalized number and prefix are kept.
				mFormattedPhoneNumber = "";
				mNumber 	  		  = ""; 
				mSerie 		  		  = "";
				mAreaCode 	  		  = "";
			}
		}
	}
	
	public String getAreaCode()
	{
		return mAreaCode;
	}
	
	public String getSerie()
	{
		return mSerie;
	}
	
	public String getNumber()
	{
		return mNumber;
	}
	
	public String getFullPhoneNumber()
	{	
		return mFullPhoneNumber;
	}
	
	public String getNormalizedPhoneNumber()
	{	
		return mNormalizedPhoneNumber;
	}
	
	public String getFormattedPhoneNumber()
	{	
		return mFormattedPhoneNumber;
	}
	
	/**
	 * An empty normalized number gives false because the pattern needs at least one digit. A
	 * leftover plus, as in "+15551234567", also gives false.
	 */
	public boolean isPhoneNumber()
	{
		if(mIsPhoneNumber == null)
			mIsPhoneNumber = mNumericPattern.matcher(mNormalizedPhoneNumber).matches();
						
		return mIsPhoneNumber;
	}
	
	
	@Override
	public String toString()
	{
		// A null raw number gives the text "null".
		return String.valueOf(mFullPhoneNumber);
	}
	
	@Override
	public int hashCode()
	{
		// Hashes only the raw input, so "(55) 1234-5678" and "5512345678" give different hashes.
		return mFullPhoneNumber == null ? 0 : mFullPhoneNumber.hashCode();
	}
}
