/*
 * Turns a call's state into display values: a drawable resource for its quality level and its
 * duration as clock text.
 */
package mx.com.elrorel.axphone.util;

import java.util.Locale;

import mx.com.elrorel.axphone.R;
import mx.com.elrorel.axphone.core.AxphoneCall;

public class DataHelper
{
	public static int getCallQualityDrawableResource(AxphoneCall call)
	{
		int resId;
		AxphoneCall.CallQuality quality = call.getQuality();
		
		switch(quality)
		{
			case EXCELLENT:
			{
				resId = R.drawable.icon_call_quality_excellent;
				break;
			}
			
			case GOOD:
			{
				resId = R.drawable.icon_call_quality_good;
				break;
			}
			
			case AVERAGE:
			{
				resId = R.drawable.icon_call_quality_average;
				break;
			}
			
			case POOR:
			{
				resId = R.drawable.icon_call_quality_poor;
				break;
			}
			
			// Any quality other than the four listed maps to the worst icon.
			default:
			{
				resId = R.drawable.icon_call_quality_worst;
			}
		}
		
		return resId;
	}
	
	public static String getCallElapsedTime(AxphoneCall call)
	{
		int duration = call.getDuration();
		// The duration is split as seconds: 3725 gives 1 hour, 2 minutes and 5 seconds, shown as
		// 01:02:05; under an hour the hours are dropped, so 125 shows as 02:05.
		int hours = duration / 3600;
		int minutes = (duration % 3600) / 60;
		int seconds = duration % 60;
		
		String text;
		
		if (hours > 0)
		{
			text = String.format(Locale.US, "%02d:%02d:%02d",
				hours, minutes, seconds);
		}
		else
		{
			text = String.format(Locale.US, "%02d:%02d",
				minutes, seconds);
		}
		
		return text;
	}
}
