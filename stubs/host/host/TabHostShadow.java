// The host's part: Robolectric's own TabHost shadow finds the tab widget only through an activity, which a
// fragment's TabHost isn't attached to while its view is made; this one finds it in the TabHost itself.
package host;

import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {
    @RealObject
    private TabHost tabHost;

    @Implementation
    @Override
    protected TabWidget getTabWidget() {
        return tabHost.findViewById(android.R.id.tabs);
    }
}
