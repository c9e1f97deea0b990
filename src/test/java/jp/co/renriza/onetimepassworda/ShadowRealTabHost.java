package jp.co.renriza.onetimepassworda;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

/**
 * Lets android.widget.TabHost run its own code on the Robolectric host, as on a device: Robolectric's default
 * ShadowTabHost keeps the tabs in a list of its own and puts no tab views in the TabWidget, where the app's TabActivity
 * colours, hides and taps them; likewise its TabSpec. Applied to every test through robolectric.properties.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	/**
	 * An empty shadow, so TabSpec's own methods run instead of those of Robolectric's
	 * ShadowTabSpec.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
