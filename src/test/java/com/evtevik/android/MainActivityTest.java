/*
 * Signs a user in, starts MainActivity and checks that it opens on the stream screen, then taps
 * each drawer item in turn and checks the content frame's fragment type after each tap.
 */
package com.evtevik.android;

import static host.StartApp.settle;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.evtevik.android.fragments.AllGamesFragment;
import com.evtevik.android.fragments.FindGameFragment;
import com.evtevik.android.fragments.InteractionsFragment;
import com.evtevik.android.fragments.StreamFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithStreamAndDrawerOpensEachScreen() {
        signIn(activeUser("Anna", "female"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(1000);
        assertTrue(content(main) instanceof StreamFragment);
        ListView drawer = main.findViewById(R.id.left_drawer);
        Class<?>[] screens = {FindGameFragment.class, AllGamesFragment.class, InteractionsFragment.class, StreamFragment.class};
        for (int i = 0; i < screens.length; i++) {
            // ListView positions count header views, so item i sits after the headers; the items
            // are taken to follow the order of the screens array.
            int position = i + drawer.getHeaderViewsCount();
            drawer.performItemClick(drawer.getChildAt(position), position, drawer.getItemIdAtPosition(position));
            settle(500);
            // The failure message names the expected fragment class.
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(content(main)));
        }
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
