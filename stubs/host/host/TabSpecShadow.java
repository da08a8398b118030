// The host's part: see TabHostShadow; lets the platform's TabHost.TabSpec code run.
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class TabSpecShadow {
}
