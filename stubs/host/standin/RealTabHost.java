/*
 * Part of the Robolectric host set-up: lets TabHost run its real code. Robolectric's own
 * TabHost shadow never puts the tab indicators in the tab bar.
 */
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Lets TabHost.TabSpec run its real code too. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
