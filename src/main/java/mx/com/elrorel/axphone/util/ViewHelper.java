/*
 * Gives a round button a square size, taken from the shared static roundButtonSize.
 */
package mx.com.elrorel.axphone.util;

import android.view.View;
import android.view.ViewGroup;

public class ViewHelper {
	
	/**
	 * Must be set before fixRoundButtonSize runs.
	 */
	public static int roundButtonSize;

	public static void fixRoundButtonSize(View roundButton) {
		ViewGroup.LayoutParams params = roundButton.getLayoutParams();
		params.width = roundButtonSize;
		params.height = roundButtonSize;

		roundButton.setLayoutParams(params);
	}

}
