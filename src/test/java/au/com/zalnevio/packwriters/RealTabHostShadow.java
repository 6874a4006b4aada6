package au.com.zalnevio.packwriters;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's TabHost and TabSpec shadows, which add no tab indicators, with ones that
 * have no methods of their own, so the real TabHost runs (StoriesLibraryTabActivity reads its tab
 * widget).
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpecShadow {
	}
}
