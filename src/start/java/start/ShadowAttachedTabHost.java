package start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Robolectric's ShadowTabHost keeps tabs in a list of its own and finds the TabWidget in the activity only; a fragment's TabHost needs the real one, with real tab specs. */
@Implements(TabHost.class)
public class ShadowAttachedTabHost extends ShadowViewGroup {
    /**
     * With no methods of its own, this shadow lets every TabSpec call run the framework's own
     * code.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
