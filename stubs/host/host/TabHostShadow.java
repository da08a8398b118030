// The host's part: Robolectric's own TabHost shadow keeps the tabs in a list of its own, puts no indicator
// into the TabWidget (the tab titles are not there) and never shows or hides a tab's content. This shadow
// and TabSpecShadow replace it and its TabSpec shadow with none, so the platform's TabHost code runs as on a
// device.
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {
}
