/*
 * Drives the app under Robolectric as the signed-in user Anna, while other users act through
 * direct API calls on a test server. Covers the home stream (welcome, pull to refresh, paging,
 * failed reloads), the screens opened by tapping events, other people's profiles, favourites, the
 * people filter and the favourite coach mark. Each test builds its users first and then calls
 * start, which stores the resulting MainActivity in main. The content, view and streamList helpers
 * all read from main's content frame, so they are only valid after start. Adding an API call name
 * to server.down makes that call fail until the set is cleared, which is how the error paths are
 * reached.
 */
package com.evtevik.android;

import static host.StartApp.follow;
import static host.StartApp.pull;
import static host.StartApp.settle;
import static host.StartApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.evtevik.android.dialog_fragments.PeopleFilterFragmentDialog;
import com.evtevik.android.fragments.ChatViewFragment;
import com.evtevik.android.fragments.FindGameFragment;
import com.evtevik.android.fragments.GameViewOwnerFragment;
import com.evtevik.android.fragments.InteractionsFragment;
import com.evtevik.android.fragments.MyChallengesFragment;
import com.evtevik.android.fragments.OtherProfileFragment;
import com.evtevik.android.fragments.ProfileFragment;
import com.evtevik.android.fragments.ProfileSlideFragment;
import com.evtevik.android.fragments.StreamFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;

/** Home stream, other people's profiles, favourites, filters and coach marks; a second user acts through the API replacement. */
public class StreamAndPeopleTest extends AppTest {

    /**
     * The screen set by start; every helper that reads the content frame goes through it.
     */
    private MainActivity main;

    /** Starts the app from its splash screen with that user signed in; returns the main screen. */
    private MainActivity start(String instance) {
        // The user is signed in before the splash activity is built, so the splash runs with that
        // user.
        signIn(instance);
        Robolectric.buildActivity(ActivitySplashScreen.class).setup();
        // The splash launches the next activity; follow(null) then brings that activity up, and it
        // is cast to MainActivity.
        assertTrue(settle(10000, () -> nextStarted() != null));
        main = (MainActivity) follow(null);
        return main;
    }

    /** host's template played by winner, who wins it: returns {game id, contact id}. */
    private String[] won(String host, String winner) {
        // The template id t1 is fixed, so this helper can run only once per host in a test.
        call(host, "gametpl_add", "{_id:'t1', task_type:'comment', question:'Why?', duration:600000}");
        // game_play answers with an object keyed by the new game's id, and the first key is taken
        // as that id.
        String game = call(winner, "game_play", "{tpl_id:'t1', owner_id:'" + server.userId(host) + "'}").keySet().iterator().next();
        // Closing the game with winner_id makes the host's answer keyed by the contact created
        // between the two users, which becomes the second element.
        return new String[]{game, call(host, "game_close_won", "{game:{_id:'" + game + "', winner_id:'" + server.userId(winner) + "'}}").keySet().iterator().next()};
    }

    /**
     * The fragment now in the main content frame, which navigation replaces.
     */
    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Looks the id up inside the current content fragment's view, so it fails with a
     * NullPointerException if that fragment has no view yet.
     */
    private <T extends View> T view(int id) {
        return content().getView().findViewById(id);
    }

    /**
     * Waits up to 5 s until the content is a StreamFragment whose list has an adapter and exactly
     * rows items, so a call also checks the row count. The short settle after that lets the rows
     * be laid out before callers read child views.
     */
    private ListView streamList(int rows) {
        assertTrue(settle(5000, () -> content() instanceof StreamFragment && content().getView() != null
                && ((ListView) view(R.id.listViewStream)).getAdapter() != null
                && ((ListView) view(R.id.listViewStream)).getCount() == rows));
        settle(200);
        return view(R.id.listViewStream);
    }

    /**
     * performItemClick needs the row's child view, and children are indexed from the first visible
     * row; for example, with row 5 shown first, position 7 is child 2.
     */
    private static void click(AbsListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void homeStreamWelcomesThenShowsRefreshesAndPagesEvents() throws Exception {
        // Bob's favcolor is the colour later expected on his name span and on his cell's
        // background.
        String anna = activeUser("Anna", "female"), bob = activeUser("Bob", "male");
        call(bob, "user_update", "{user:{favcolor:3355596}}");
        // A 300×300 JPEG saved as the local profile picture; the welcome header is expected to
        // show it 140 px wide.
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("profile_picture.jpg", 0)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        start(anna);
        // A new user has no events, so the stream is expected to be empty and the "no news" layout
        // shown.
        streamList(0);
        TextView welcome = view(R.id.textViewWelcome);
        assertEquals("Welcome, Anna! Join a game to get started.", welcome.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.layout_no_news).getVisibility());
        assertEquals(140, ((BitmapDrawable) ((ImageView) view(R.id.picture)).getDrawable()).getBitmap().getWidth());

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main); // no live updates: only the pull reloads
        // Each loop adds and then removes Anna as Bob's favourite, so Bob's actions pile up events
        // in Anna's stream.
        for (int i = 0; i < 25; i++) {
            call(bob, "fav_add", "{user_id:'" + server.userId(anna) + "'}");
            call(bob, "fav_rm", "{user_id:'" + server.userId(anna) + "'}");
        }
        pull(view(R.id.swipe_layout));
        // After the pull, the first page holds 20 rows and the empty-state layout is hidden.
        ListView list = streamList(20);
        assertEquals(View.GONE, view(R.id.layout_no_news).getVisibility());
        View row = list.getChildAt(0);
        TextView title = row.findViewById(R.id.textViewName);
        assertEquals("Bob likes you", title.getText().toString());
        Spanned spanned = (Spanned) title.getText();
        // The first three characters are "Bob", so this checks that the name alone is coloured.
        assertEquals(0xFF3333CC, spanned.getSpans(0, 3, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(0xFF3333CC, ((ColorDrawable) row.findViewById(R.id.cell_layout).getBackground()).getColor());
        // Walks from the title up to the list and fails if any ancestor paints the same solid
        // colour as the name, which would make the name unreadable.
        for (View v = title; v != list; v = (View) v.getParent()) { // the name doesn't sit on its own colour
            assertFalse(v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == 0xFF3333CC);
        }
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageView1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.imageView2).getVisibility());

        // Selecting the last loaded row, 19, makes the list fetch the next page, and the count
        // grows to 25.
        list.setSelection(19);
        streamList(25);

        server.down.add("stream_get"); // a failed reload stops the spinner and says so
        // The list is scrolled back to the top before pulling; the 200 ms settle gives it time to
        // get there.
        list.setSelection(0);
        settle(200);
        pull(view(R.id.swipe_layout));
        assertTrue(settle(5000, () -> "There was a problem connecting to the server. Please try again.".equals(ShadowToast.getTextOfLatestToast())));
        // Even though the reload failed, the refresh spinner and the loading overlay must both end
        // up hidden.
        assertFalse(((SwipeRefreshLayout) view(R.id.swipe_layout)).isRefreshing());
        assertEquals(View.GONE, main.findViewById(R.id.loading_overlay).getVisibility());
    }

    @Test
    public void aReloadAfterPagingStillPagesOlderEvents() {
        String anna = activeUser("Anna", "female"), bob = activeUser("Bob", "male");
        // 45 add/remove pairs give enough events for more than two pages.
        for (int i = 0; i < 45; i++) {
            call(bob, "fav_add", "{user_id:'" + server.userId(anna) + "'}");
            call(bob, "fav_rm", "{user_id:'" + server.userId(anna) + "'}");
        }
        start(anna);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // Pages 20 and then 40 rows. After the pull resets the list to its first page, selecting
        // row 19 must again fetch the next page, bringing the count back to 40.
        streamList(20).setSelection(19);
        streamList(40).setSelection(0);
        settle(200);
        pull(view(R.id.swipe_layout));
        streamList(20).setSelection(19);
        streamList(40);
    }

    @Test
    public void tappedEventsOpenGameChatAndProfile() {
        String anna = activeUser("Anna", "female"), bob = activeUser("Bob", "male");
        String[] won = won(anna, bob);
        call(bob, "msg_add", "{msg:{contact_id:'" + won[1] + "', text:'Hi', _id:'m1'}}");
        call(bob, "fav_add", "{user_id:'" + server.userId(anna) + "'}");
        start(anna);

        // Newest first: row 0 is Bob's favourite, row 1 his message and row 2 the won game; row 2
        // opens the game with its id.
        click(streamList(3), 2);
        assertTrue(settle(5000, () -> content() instanceof GameViewOwnerFragment));
        assertEquals(won[0], content().getArguments().getString("gameId"));
        main.navigateToStream();
        // The message row opens the chat, and the chat fragment's _id argument is the contact id
        // returned by won.
        click(streamList(3), 1);
        assertTrue(settle(5000, () -> content() instanceof ChatViewFragment));
        assertEquals(won[1], content().getArguments().getString("_id"));
        main.navigateToStream();
        server.down.add("profile_get"); // a profile that doesn't come stops the loading animation
        // While profile_get is failing, a tap must end with the loading overlay hidden and no
        // profile opened.
        click(streamList(3), 0);
        assertTrue(settle(5000, () -> main.findViewById(R.id.loading_overlay).getVisibility() == View.GONE));
        server.down.clear();
        click(streamList(3), 0);
        assertTrue(settle(5000, () -> content() instanceof OtherProfileFragment));
        // The title shows the other user's name and age.
        assertEquals("Bob, 24", main.getTitle().toString());

        call(anna, "gametpl_add", "{_id:'t3', task_type:'comment', question:'Where to?', duration:600000}");
        call(anna, "gametpl_add", "{_id:'t4', task_type:'comment', question:'When?', duration:600000}");
        // This game starts while the activity is resumed, so the running app picks it up by
        // itself.
        String live = call(bob, "game_play", "{tpl_id:'t3', owner_id:'" + server.userId(anna) + "'}").keySet().iterator().next();
        assertTrue(settle(5000, () -> ((MyApplication) main.getApplication()).getCurrentUser().getGame(live) != null)); // learned by the live poll
        // Once the activity is paused, the second game reaches the app only through the pull, so
        // it gets two more stream rows, five in all.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        String later = call(bob, "game_play", "{tpl_id:'t4', owner_id:'" + server.userId(anna) + "'}").keySet().iterator().next();
        main.navigateToStream();
        assertTrue(settle(5000, () -> content() instanceof StreamFragment && content().getView() != null));
        pull(view(R.id.swipe_layout));
        click(streamList(5), 0); // a game Anna doesn't hold yet
        assertTrue(settle(5000, () -> content() instanceof GameViewOwnerFragment));
        assertEquals(later, content().getArguments().getString("gameId"));
        // After finishing the activity, a new splash must still route to MainActivity.
        main.finish(); // the app closed and opened again routes on
        settle(500);
        Robolectric.buildActivity(ActivitySplashScreen.class).setup();
        assertTrue(settle(10000, () -> nextStarted() != null));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Creates Bob with a city, about text, two tags, a colour and one template t2, then starts
     * Anna and opens Bob's profile. Returns Bob's instance id once the profile fragment is
     * resumed.
     */
    private String profileOfBob(String anna) {
        String bob = activeUser("Bob", "male");
        call(bob, "user_update", "{user:{city:'Berlin', country:'Germany', about:'I like hiking', tags:['hiking','jazz'], favcolor:3355596}}");
        call(bob, "gametpl_add", "{_id:'t2', task_type:'comment', question:'What makes you laugh?', duration:600000}");
        start(anna);
        main.DisplayUserInfo(server.userId(bob));
        assertTrue(settle(5000, () -> content() instanceof OtherProfileFragment && content().isResumed()));
        return bob;
    }

    /**
     * texts collects the text of every view in the toast, so the result reads like "[Added to
     * favourites]".
     */
    private static String toastText() {
        return texts(ShadowToast.getLatestToast().getView()).toString();
    }

    @Test
    public void otherProfileShowsPersonAndTogglesFavouriteReportsAndPlays() {
        String anna = activeUser("Anna", "female"), bob = profileOfBob(anna);
        String annaId = server.userId(anna), bobId = server.userId(bob);
        assertEquals("Bob, 24", main.getTitle().toString());
        assertEquals("Near Berlin, Germany", ((TextView) view(R.id.textViewLocation)).getText().toString());
        assertEquals("Last seen just now", ((TextView) view(R.id.textViewLastSeen)).getText().toString());
        assertEquals("I like hiking", ((TextView) view(R.id.textViewAbout)).getText().toString());
        assertEquals(2, ((GridView) view(R.id.gridViewTags)).getAdapter().getCount());
        View games = view(R.id.layout_games);
        assertEquals(View.VISIBLE, games.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imageButtonGames).getVisibility());

        ImageView fav = view(R.id.imageButtonFav);
        fav.performClick();
        assertTrue(settle(5000, () -> ShadowToast.getLatestToast() != null));
        // The first click adds the favourite; the icon switches to the filled drawable and the
        // server lists Bob among Anna's favourites.
        assertEquals("[Added to favourites]", toastText());
        assertEquals(R.drawable.profile_fav_filled, shadowOf(fav.getDrawable()).getCreatedFromResId());
        assertEquals(bobId, call(anna, "fav_get", "{}").getAsJsonArray("fav").get(0).getAsJsonObject().get("user_id").getAsString());
        // Bob's own stream must begin with a fav_add event naming Anna.
        JsonObject seen = call(bob, "stream_get", "{stream:{ts:{}}}").getAsJsonArray("stream").get(0).getAsJsonObject();
        assertEquals("fav_add", seen.get("eventtype").getAsString());
        assertEquals(annaId, seen.get("user_id").getAsString());
        fav.performClick();
        // Waiting for a second toast is what shows that the second click's reply has arrived.
        assertTrue(settle(5000, () -> ShadowToast.shownToastCount() == 2));
        assertEquals("[Removed from favourites]", toastText());
        assertEquals(R.drawable.profile_fav, shadowOf(fav.getDrawable()).getCreatedFromResId());
        assertEquals(0, call(anna, "fav_get", "{}").getAsJsonArray("fav").size());
        // A favourite request that fails must still hide the overlay and enable the button again,
        // so it can be pressed again.
        server.down.add("fav_add");
        fav.performClick();
        assertTrue(settle(5000, () -> main.findViewById(R.id.loading_overlay).getVisibility() == View.GONE && fav.isEnabled()));
        server.down.clear();

        shadowOf(main).clickMenuItem(R.id.action_abuse);
        // The abuse report is the third toast of this test.
        assertTrue(settle(5000, () -> ShadowToast.shownToastCount() == 3));
        assertEquals("abuse reported", ShadowToast.getTextOfLatestToast());

        // The template rows come last inside the games layout; tapping Bob's template opens the
        // find-game screen on that template.
        View template = ((ViewGroup) games).getChildAt(((ViewGroup) games).getChildCount() - 1);
        assertEquals("[What makes you laugh?]", texts(template).toString());
        template.performClick();
        assertTrue(settle(5000, () -> content() instanceof FindGameFragment));
        assertEquals("t2", content().getArguments().getString("template_id"));
    }

    @Test
    public void drawerHeaderOpensOwnPreviewWithEventsShown() {
        String anna = activeUser("Anna", "female"), bob = activeUser("Bob", "male");
        call(bob, "fav_add", "{user_id:'" + server.userId(anna) + "'}");
        start(anna);
        streamList(1);
        // The drawer header opens the signed-in user's own profile preview, marked by the
        // PROP_PROFILE_IS_MINE argument.
        main.openDrawer();
        main.findViewById(R.id.drawer_header).performClick();
        assertTrue(settle(2000, () -> content() instanceof OtherProfileFragment && content().isResumed()));
        assertTrue(content().getArguments().getBoolean(OtherProfileFragment.PROP_PROFILE_IS_MINE));
        assertEquals("Anna, 24", main.getTitle().toString());
    }

    @Test
    public void ownPreviewFromWelcomePhotoLeadsToTemplatesAndEditor() {
        start(activeUser("Anna", "female"));
        streamList(0);
        // The welcome photo opens the same own-profile preview. In that preview the favourite and
        // wink buttons are hidden and an edit menu item is offered.
        view(R.id.picture).performClick();
        assertTrue(settle(2000, () -> content() instanceof OtherProfileFragment && content().isResumed()));
        assertTrue(content().getArguments().getBoolean(OtherProfileFragment.PROP_PROFILE_IS_MINE));
        assertEquals("Anna, 24", main.getTitle().toString());
        assertEquals(View.GONE, view(R.id.imageButtonFav).getVisibility());
        assertEquals(View.GONE, view(R.id.imageButtonWink).getVisibility());
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_edit) != null);

        // The edit menu item shows a dialog with two choices: edit challenges goes to
        // MyChallengesFragment and edit profile goes to ProfileFragment.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_edit_challenges).performClick();
        assertTrue(settle(2000, () -> content() instanceof MyChallengesFragment));
        main.navigateToProfilePreview();
        assertTrue(settle(2000, () -> content() instanceof OtherProfileFragment && content().isResumed()));
        shadowOf(main).clickMenuItem(R.id.action_edit);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_edit_profile).performClick();
        assertTrue(settle(2000, () -> content() instanceof ProfileFragment));
    }

    @Test
    public void interactionsShowContactsAndFavouritesThatOpenSlidesInviteAndFilter() {
        String anna = activeUser("Anna", "female"), bob = activeUser("Bob", "male"), carl = activeUser("Carl", "male");
        // Only the won game creates a contact, so the contacts list shows Bob alone, although Anna
        // has two favourites.
        won(anna, bob);
        call(anna, "fav_add", "{user_id:'" + server.userId(bob) + "'}");
        call(anna, "fav_add", "{user_id:'" + server.userId(carl) + "'}");
        start(anna);
        main.switchFragment(new InteractionsFragment());
        assertTrue(settle(5000, () -> content() instanceof InteractionsFragment && content().getView() != null
                && ((ListView) view(R.id.listOfContacts)).getChildCount() == 1));
        assertTrue(texts(((ListView) view(R.id.listOfContacts)).getChildAt(0)).contains("Bob, 24"));

        ((TabHost) view(R.id.tabHost)).setCurrentTab(1);
        GridView grid = view(R.id.gridview2);
        // The favourites tab fills its grid in the order the favourites were added, Bob then Carl.
        assertTrue(settle(5000, () -> grid.getChildCount() == 2));
        assertEquals("[Bob, 24]", texts(grid.getChildAt(0)).toString());
        assertEquals("[Carl, 24]", texts(grid.getChildAt(1)).toString());
        // Tapping Carl's cell opens a pager of profiles on Carl; moving the pager to item 0
        // changes the title to Bob's.
        click(grid, 1);
        assertTrue(settle(2000, () -> content() instanceof ProfileSlideFragment && content().isResumed()));
        assertEquals("Carl, 24", main.getTitle().toString());
        ((ViewPager) view(R.id.profile_pager)).setCurrentItem(0);
        assertEquals("Bob, 24", main.getTitle().toString());

        // Back returns to the interactions screen. Its invite item shows an alert dialog, and its
        // filter item shows the people filter dialog under the tag fragment_people_filter.
        main.onBackPressed();
        assertTrue(settle(2000, () -> content() instanceof InteractionsFragment && content().isResumed()));
        shadowOf(main).clickMenuItem(R.id.action_invite);
        assertEquals("NO TITLE", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.action_filter);
        settle(500);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("fragment_people_filter") instanceof PeopleFilterFragmentDialog);
    }

    @Test
    public void favouritesThatFailOrComeAfterLeavingStopTheLoadingAnimation() {
        start(activeUser("Anna", "female"));
        main.switchFragment(new InteractionsFragment());
        assertTrue(settle(5000, () -> main.findViewById(R.id.listOfContacts) != null
                && main.findViewById(R.id.loading_overlay).getVisibility() == View.GONE));
        TabHost tabs = view(R.id.tabHost);
        // Anna has no favourites. A failing fav_get on the favourites tab must still hide the
        // loading overlay.
        server.down.add("fav_get");
        tabs.setCurrentTab(1);
        assertTrue(settle(5000, () -> main.findViewById(R.id.loading_overlay).getVisibility() == View.GONE));
        server.down.clear();
        tabs.setCurrentTab(0);
        // Switching tabs again asks for the favourites once more. Leaving right away means the
        // reply arrives after the fragment is gone, and the app must stay on the stream.
        tabs.setCurrentTab(1); // no favourites, and Anna leaves before they come
        main.navigateToStream();
        streamList(0);
        settle(1000);
        assertTrue(content() instanceof StreamFragment);
    }

    @Test
    public void changedFilterIsSavedOnLeavingTheDialogAndUnchangedSendsNothing() {
        String anna = activeUser("Anna", "female");
        start(anna);
        main.switchFragment(new InteractionsFragment());
        assertTrue(settle(2000, () -> content() instanceof InteractionsFragment && content().isResumed()));
        shadowOf(main).clickMenuItem(R.id.action_filter);
        settle(500);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_people_filter");
        View filter = dialog.getView();
        TextView min = filter.findViewById(R.id.textViewMinAge), max = filter.findViewById(R.id.textViewMaxAge);
        // The age range starts at its full span of 15 to 60+.
        assertEquals("15 60+", min.getText() + " " + max.getText());
        View bar = ((ViewGroup) filter.findViewById(R.id.layout_age_range)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Touches down 12 dp in from the bar's right edge and drags to the middle of the bar; this
        // moves only the upper thumb, so the maximum becomes 38.
        float y = bar.getHeight() / 2f, end = bar.getWidth() - 12 * bar.getResources().getDisplayMetrics().density;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, end, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        assertEquals("15 38", min.getText() + " " + max.getText());
        ((Spinner) filter.findViewById(R.id.spinner)).setSelection(2);
        settle(200);
        filter.findViewById(R.id.radioButtonGirl).performClick();
        filter.findViewById(R.id.buttonClose).performClick();
        assertTrue(settle(5000, () -> "Filter saved".equals(ShadowToast.getTextOfLatestToast())));
        // The save is asynchronous, so the server is polled until the flag appears.
        assertTrue(settle(5000, () -> call(anna, "user_get", "{}").getAsJsonObject("user").get("homo").getAsBoolean()));
        JsonObject saved = call(anna, "user_get", "{}").getAsJsonObject("user").getAsJsonObject("default_filter");
        assertEquals("distmid", saved.get("location_mode").getAsString());
        assertEquals(38, saved.getAsJsonObject("age").get("max").getAsInt());

        // The filter embedded in MyChallengesFragment must show the values just saved.
        main.switchFragment(new MyChallengesFragment());
        assertTrue(settle(2000, () -> content() instanceof MyChallengesFragment && content().isResumed()));
        assertEquals(2, ((Spinner) view(R.id.spinner)).getSelectedItemPosition());
        assertTrue(((RadioButton) view(R.id.radioButtonGirl)).isChecked());
        assertEquals("38", ((TextView) view(R.id.textViewMaxAge)).getText().toString());
        // This filter is unchanged, so leaving the screen must send nothing, which shows up as no
        // new toast.
        int toasts = ShadowToast.shownToastCount();
        main.navigateToStream();
        settle(1000);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** 45 messages fill three pages that the list folds into one row as they load. */
    @Test
    public void messagesFromOneContactOverSeveralPagesCountEachOnce() {
        String anna = activeUser("Anna", "female"), bob = activeUser("Bob", "male");
        String contact = won(anna, bob)[1];
        // Every message goes to the same contact, so the stream folds them into a single row above
        // the game row.
        for (int i = 0; i < 45; i++) call(bob, "msg_add", "{msg:{contact_id:'" + contact + "', text:'Hi " + i + "'}}");
        start(anna);
        ListView list = streamList(2);
        TextView subtitle = list.getChildAt(0).findViewById(R.id.textViewAction);
        // This settle is not asserted; the assertion below reports the count the row reached.
        settle(3000, () -> "45 new messages".equals(subtitle.getText().toString())); // the later pages arrive one by one
        assertEquals("45 new messages", subtitle.getText().toString());
    }

    /**
     * Searches every window the shadow window manager holds for a text starting "Add ", because
     * the coach mark is added as its own window and not inside the activity's views.
     */
    private TextView tooltip() {
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
            TextView tip = find(window, "Add ");
            if (tip != null) return tip;
        }
        return null;
    }

    /**
     * Depth-first search that returns the first TextView whose text starts with start, or null.
     */
    private static TextView find(View v, String start) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), start);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void favouriteCoachMarkShowsByItsAnchorOnceAndStaysHidden() {
        String anna = activeUser("Anna", "female"), bob = profileOfBob(anna);
        // The tip opens on its own once Bob's profile is shown.
        assertTrue(settle(3000, () -> tooltip() != null));
        TextView tip = tooltip();
        assertEquals("Add Bob to your favourites to hear about new games.", tip.getText().toString());
        int[] at = new int[2], anchor = new int[2];
        tip.getLocationOnScreen(at);
        View fav = view(R.id.imageButtonFav);
        fav.getLocationOnScreen(anchor);
        // The tip must lie to the right of the favourite button, unless it is pushed against the
        // right edge of the window.
        assertTrue(at[0] >= anchor[0] + fav.getWidth() || at[0] + tip.getWidth() == main.getWindow().getDecorView().getWidth());
        tip.performClick();
        assertTrue(settle(1000, () -> tooltip() == null));
        // Tapping the tip hides it and stores false under cm0; later visits then show no tip.
        assertFalse(main.getSharedPreferences("COACH_MARKS_VISIBILITY", 0).getBoolean("cm0", true));

        main.navigateToStream();
        main.DisplayUserInfo(server.userId(bob));
        assertTrue(settle(5000, () -> content() instanceof OtherProfileFragment && content().isResumed()));
        // The extra 1.5 s gives the tip time to appear if it were going to, so the null check
        // means something.
        settle(1500);
        assertNull(tooltip());
    }
}

