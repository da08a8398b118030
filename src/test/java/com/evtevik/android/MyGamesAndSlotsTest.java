/*
 * Tests the My Games tabs and player slots: hosted games on tab 0 and joined games on tab 1, the
 * no-slots path, pull to refresh, paged history, and the extra slot earned by inviting contacts.
 * tpl and play set up templates and games through call with JSON text written with single quotes,
 * and myGames opens AllGamesFragment on a tab and waits until that tab has rows. Each tab's first
 * row is a top row apart from the games. PhoneBook is registered under the contacts authority to
 * supply the contacts that the invite screen lists.
 */
package com.evtevik.android;

import static host.StartApp.pull;
import static host.StartApp.settle;
import static host.StartApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evtevik.android.fragments.AllGamesFragment;
import com.evtevik.android.fragments.FindGameFragment;
import com.evtevik.android.fragments.GameViewOwnerFragment;
import com.evtevik.android.fragments.GameViewPlayerFragment;
import com.evtevik.android.fragments.MyChallengesFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

public class MyGamesAndSlotsTest extends AppTest {

    private void tpl(String inst, String id, String question) {
        // The question is pasted inside single quotes of the request text.
        call(inst, "gametpl_add", "{_id:'" + id + "',task_type:'comment',question:'" + question + "',duration:3600000}");
    }

    private void play(String inst, String tplId, String ownerInst) {
        // The owner is passed as the user id of ownerInst, not as the instance id.
        call(inst, "game_play", "{tpl_id:'" + tplId + "',owner_id:'" + server.userId(ownerInst) + "'}");
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens My Games on a tab as the app does and waits for that tab's rows; returns the row list. */
    private static ViewGroup myGames(MainActivity main, int tab) {
        AllGamesFragment games = new AllGamesFragment();
        Bundle args = new Bundle();
        args.putInt(AllGamesFragment.TAB_INDEX, tab);
        games.setArguments(args);
        main.switchFragment(games, AllGamesFragment.FRAG_TAG);
        // Tab 0 renders into tab1Content and tab 1 into tab2Content; the wait needs that tab's
        // list to have at least one row.
        int id = tab == 0 ? R.id.tab1Content : R.id.tab2Content;
        assertTrue(settle(10000, () -> main.findViewById(id) != null && ((ViewGroup) main.findViewById(id).findViewById(R.id.layout_game_list)).getChildCount() > 0));
        return main.findViewById(id).findViewById(R.id.layout_game_list);
    }

    private static int avatars(View row) {
        int n = 0;
        // A row has four avatar slots; the count is how many of them are visible.
        for (int id : new int[]{R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4}) {
            n += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    /** Job 7: with every player slot taken, Play and Reject are off and the no-slots dialog leads to My Games. */
    @Test
    public void noFreePlayerSlotLeadsToMyGames() {
        // With games_p_limit 1 and one game already joined, no player slot is free when the joined
        // tab's top row is tapped.
        String anna = activeUser("Anna", "female"), bob = activeUser("Bob", "male");
        tpl(bob, "tplB", "Do you like cats?");
        tpl(bob, "tplC", "Tea or coffee?");
        call(anna, "user_gamelimit", "{mode:'value',games_o_limit:3,games_p_limit:1}");
        play(anna, "tplB", bob);
        signIn(anna);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        myGames(main, 1).getChildAt(0).performClick();
        assertTrue(settle(10000, () -> ShadowDialog.getLatestDialog() != null));
        assertTrue(content(main) instanceof FindGameFragment);
        // The find-game screen shows the host's other template, the one not yet played.
        assertEquals("Tea or coffee?", ((TextView) main.findViewById(R.id.text_view_question)).getText().toString());
        assertFalse(main.findViewById(R.id.button_play).isEnabled());
        assertFalse(main.findViewById(R.id.button_reject).isEnabled());
        Dialog noSlots = ShadowDialog.getLatestDialog();
        assertEquals("No free slots", ((TextView) noSlots.findViewById(R.id.text_question)).getText().toString());
        noSlots.findViewById(R.id.button_action).performClick();
        settle(500);
        assertFalse(noSlots.isShowing());
        assertTrue(content(main) instanceof AllGamesFragment);
        // The dialog's action returns to My Games on the joined tab, index 1.
        assertEquals(1, ((TabHost) main.findViewById(R.id.tabHost)).getCurrentTab());

        ((ViewGroup) main.findViewById(R.id.tab2Content).findViewById(R.id.layout_game_list)).getChildAt(0).performClick();
        // Tapping the top row again must raise a new dialog, not the one already dismissed.
        assertTrue(settle(10000, () -> ShadowDialog.getLatestDialog() != noSlots));
        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.button_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_filter).performClick();
        settle(300);
        // The filter opens as a DialogFragment under the tag fragment_people_filter.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("fragment_people_filter") instanceof DialogFragment);
        main.findViewById(R.id.button_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.button_invite_friends).performClick();
        // Inviting friends closes the menu dialog first and then shows an alert.
        assertFalse(menu.isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Job 8: hosted and joined games as rows, pull to refresh, the rows and the top rows open their screens. */
    @Test
    public void myGamesShowsHostedAndJoinedGames() throws Exception {
        String anna = activeUser("Anna", "female"), bob = activeUser("Bob", "male");
        // g0 is created directly with a task and no players, so its row waits for players.
        call(anna, "game_new", "{game:{_id:'g0'},task:{_id:'t0',task_type:'yesno',question:'Dance?',duration:3600000}}");
        Thread.sleep(10); // the rows go by creation time: g0 first
        tpl(anna, "tplA", "Your best joke?");
        tpl(bob, "tplB", "Do you like cats?");
        play(bob, "tplA", anna);
        play(anna, "tplB", bob);
        signIn(anna);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup hosted = myGames(main, 0);
        TabHost tabs = main.findViewById(R.id.tabHost);
        // Each tab label counts games against the limit of 3: two hosted, g0 and the game from
        // tplA, and one joined.
        assertEquals(Arrays.asList("Hosted (2/3)", "Joined (1/3)"), texts(tabs.getTabWidget()));
        // Hosted row 0 is the top row, so g0 is row 1 and the game from tplA row 2.
        assertEquals(Arrays.asList("Waiting for players", "Dance?", "Task 1"), texts(hosted.getChildAt(1)));
        View row = hosted.getChildAt(2);
        assertEquals(Arrays.asList("Waiting for answers", "Your best joke?", "Task 1", "Time left for players"), texts(row).subList(0, 4));
        // Only one player has joined, so one avatar slot is visible.
        assertEquals(1, avatars(row));
        TextView countdown = row.findViewById(R.id.textViewTimeLeft);
        assertTrue(settle(3000, () -> countdown.getText().toString().matches("00:59:\\d\\d")));
        String before = countdown.getText().toString();
        // The countdown must change within 3 s, showing it ticks rather than being drawn once.
        assertTrue(settle(3000, () -> !countdown.getText().toString().equals(before)));

        // Anna closes the first game on her other phone; a pull reloads the list without it
        String other = call(null, "signin_email", "{email:'anna@example.com',pswd:'secret1'}").getAsJsonObject("instance").get("_id").getAsString();
        call(other, "game_close", "{game:{_id:'g0'}}");
        pull(main.findViewById(R.id.tab1Content).findViewById(R.id.swipe_layout));
        assertTrue(settle(5000, () -> !texts(hosted).contains("Dance?")));
        // After the pull, only the game from tplA is left: 1 of 3.
        assertEquals("Hosted (1/3)", texts(tabs.getTabWidget()).get(0));
        hosted.getChildAt(1).performClick();
        settle(500);
        assertTrue(content(main) instanceof GameViewOwnerFragment);

        ViewGroup joined = myGames(main, 1);
        // The joined tab's top row shows only the limit text.
        assertEquals(Arrays.asList("You can play up to 3 games at once"), texts(joined.getChildAt(0)));
        assertEquals(Arrays.asList("Bob, 24", " Location unknown", "Do you like cats?", "Your turn to answer"), texts(joined.getChildAt(1)).subList(0, 4));
        joined.getChildAt(1).performClick();
        settle(500);
        assertTrue(content(main) instanceof GameViewPlayerFragment);

        myGames(main, 0).getChildAt(0).performClick();
        settle(500);
        // The hosted top row opens MyChallengesFragment and the joined top row FindGameFragment.
        assertTrue(content(main) instanceof MyChallengesFragment);
        myGames(main, 1).getChildAt(0).performClick();
        settle(500);
        assertTrue(content(main) instanceof FindGameFragment);
    }

    /** Job 8: a game that another user starts by playing my template shows on a pull, though the live updates miss it. */
    @Test
    public void aPullShowsAGameThatAnotherUserStarted() {
        String anna = activeUser("Anna", "female"), bob = activeUser("Bob", "male");
        tpl(anna, "tplA", "Your best joke?");
        signIn(anna);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup hosted = myGames(main, 0);
        play(bob, "tplA", anna); // Anna's first event: the long poll takes its first batch as the baseline only
        settle(1000);
        pull(main.findViewById(R.id.tab1Content).findViewById(R.id.swipe_layout));
        // Only the pull, not the live updates, brings the new hosted game into the list.
        assertTrue(settle(5000, () -> texts(hosted).contains("Your best joke?")));
        assertEquals("Hosted (1/3)", texts(((TabHost) main.findViewById(R.id.tabHost)).getTabWidget()).get(0));
    }

    /** Job 9: past games with winner or no result, the next page when scrolled to the end, a tap opens one. */
    @Test
    public void gameHistoryPagesAndOpens() {
        // The history holds 22 closed games: the game the other user won, closed first, and 21
        // closed with no winner; the first page shows 20, and reaching the end loads the other 2.
        String anna = activeUser("Anna", "female"), bob = activeUser("Bob", "male");
        tpl(anna, "tplA", "Your best joke?");
        play(bob, "tplA", anna);
        // The won game's id is the first entry in the host's games_o once the other user has
        // joined tplA.
        String won = server.call(anna, "user_get", new JsonObject()).getAsJsonObject("user").getAsJsonArray("games_o").get(0).getAsString();
        call(anna, "game_close_won", "{game:{_id:'" + won + "',winner_id:'" + server.userId(bob) + "'}}");
        for (int i = 0; i < 21; i++) {
            call(anna, "game_new", "{game:{_id:'h" + i + "'},task:{_id:'t" + i + "',task_type:'comment',question:'Q" + i + "',duration:3600000}}");
            call(anna, "game_close", "{game:{_id:'h" + i + "'}}");
        }
        signIn(anna);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = myGames(main, 0).getRootView().findViewById(R.id.tab1Content);
        tab.findViewById(R.id.historyGames).performClick();
        assertTrue(settle(2000, () -> tab.findViewById(R.id.listView) != null));
        ListView history = tab.findViewById(R.id.listView);
        assertTrue(settle(10000, () -> history.getAdapter() != null && history.getAdapter().getCount() == 20));
        // Row 0 of the first page is a game closed with no winner, marked as such with its finish
        // time.
        View first = history.getAdapter().getView(0, null, history);
        assertEquals("No winner", texts(first).get(0));
        assertTrue(texts(first).get(1).startsWith("Finished "));

        ScrollView scroll = tab.findViewById(R.id.scrollView);
        settle(300);
        // Scrolling to the bottom, the child's height minus the ScrollView's, is what loads the
        // next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight() - scroll.getHeight());
        assertTrue(settle(10000, () -> history.getAdapter().getCount() == 22));
        View last = history.getAdapter().getView(21, null, history);
        // The last row, index 21, is the won game, showing the winner's name and age and one
        // avatar.
        assertEquals("Bob, 24", texts(last).get(0));
        assertEquals(1, avatars(last));
        history.performItemClick(last, 21, 0);
        assertTrue(settle(10000, () -> content(main) instanceof GameViewOwnerFragment));
        // The owner screen opens on the tapped game's id.
        assertEquals(won, content(main).getArguments().getString("gameId"));
    }

    /** The phone book the host gives: contacts with a phone number or an e-mail. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Each entry holds a name, a kind (phone or email) and the value.
         */
        static final String[][] PEOPLE = {{"Carla", "phone", "+4911"}, {"Dora", "email", "dora@example.com"}, {"Eve", "phone", "+4933"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor rejects rows whose length differs from the projection, so the caller
            // must ask for three columns on /contacts and two on the data paths.
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 0; i < PEOPLE.length; i++) {
                // /contacts returns every person with id i+1 and a null third column; /data/phones
                // or /data/emails returns id and value only for people of that kind, for example
                // /data/phones gives (1, +4911) and (3, +4933).
                if (uri.getPath().equals("/contacts")) c.addRow(new Object[]{i + 1, PEOPLE[i][0], null});
                else if (uri.getPath().equals("/data/" + PEOPLE[i][1] + "s")) c.addRow(new Object[]{i + 1, PEOPLE[i][2]});
            }
            return c;
        }

        /**
         * The provider only answers queries; its other operations return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static String progress(MainActivity main) {
        return ((TextView) main.findViewById(R.id.text_progress_numbers)).getText().toString();
    }

    private static void invite(ListView contacts, int position, int channel) {
        // Taps the contact row and then the chosen channel in its dialog, whose decor background
        // must be 0xCC000000.
        contacts.performItemClick(contacts.getChildAt(position), position, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(0xCC000000, ((ColorDrawable) d.getWindow().getDecorView().getBackground()).getColor());
        d.findViewById(channel).performClick();
    }

    /** Job 10: an extra player slot for inviting phone contacts; those already invited are marked and don't count. */
    @Test
    public void invitingContactsEarnsAnExtraSlot() throws Exception {
        // With games_p_limit 2 and two games joined, every player slot is full; the first
        // contact's phone number is registered beforehand as a referee in the form tel: followed
        // by its SHA-256 hex digest.
        String anna = activeUser("Anna", "female"), bob = activeUser("Bob", "male");
        tpl(bob, "tplB", "Do you like cats?");
        tpl(bob, "tplC", "Tea or coffee?");
        call(anna, "user_gamelimit", "{mode:'value',games_o_limit:3,games_p_limit:2}");
        play(anna, "tplB", bob);
        play(anna, "tplC", bob);
        String carla = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("+4911".getBytes(StandardCharsets.UTF_8)));
        call(anna, "referee_add", "{referees:['tel:" + carla + "']}");
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        signIn(anna);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup joined = myGames(main, 1);
        // The joined tab's last row leads to the slots screen; the two choices there each take the
        // girl_base colour when tapped.
        joined.getChildAt(joined.getChildCount() - 1).performClick();
        settle(300);
        int chosen = main.getResources().getColor(R.color.girl_base);
        main.findViewById(R.id.layout_create_games).performClick();
        assertEquals(chosen, ((TextView) main.findViewById(R.id.text_create)).getCurrentTextColor());
        main.findViewById(R.id.layout_join).performClick();
        assertEquals(chosen, ((TextView) main.findViewById(R.id.text_join)).getCurrentTextColor());
        main.findViewById(R.id.button2).performClick();
        // The invite list must show all three PhoneBook contacts.
        assertTrue(settle(10000, () -> main.findViewById(R.id.listView) instanceof ListView && ((ListView) main.findViewById(R.id.listView)).getChildCount() == 3));
        assertEquals("Get an extra player slot", main.getTitle().toString());
        ListView contacts = main.findViewById(R.id.listView);
        // The contact already registered shows no Invite label and does not count toward the two
        // needed.
        assertEquals(Arrays.asList("Carla"), texts(contacts.getChildAt(0)));
        assertEquals(Arrays.asList("Dora", "Invite"), texts(contacts.getChildAt(1)));
        assertEquals("0 of 2 friends invited", progress(main));
        assertFalse(main.findViewById(R.id.button3).isEnabled());

        // With checkActivities on, starting an activity nothing handles fails, so the SMS choice
        // reports that no app exists and counts nothing.
        shadowOf(main.getApplication()).checkActivities(true); // no app sends SMS: told, and not counted
        invite(contacts, 2, R.id.button_sms);
        assertEquals("There are no SMS apps installed.", ShadowToast.getTextOfLatestToast());
        assertEquals("0 of 2 friends invited", progress(main));
        shadowOf(main.getApplication()).checkActivities(false);
        invite(contacts, 0, R.id.button_sms);
        // The SMS goes to the contact's number, but that contact was already invited, so the count
        // stays at 0.
        assertEquals("smsto:+4911", shadowOf(main).getNextStartedActivity().getData().toString());
        assertEquals("0 of 2 friends invited", progress(main));
        invite(contacts, 1, R.id.button_email);
        // The email choice starts a chooser; the wrapped intent is addressed to the contact's
        // email.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("dora@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        invite(contacts, 2, R.id.button_sms);
        // The email invite and the third contact's SMS bring the count to 2 of 2.
        assertEquals("2 of 2 friends invited", progress(main));
        settle(100);
        // Once invited, the third contact's row loses its Invite label.
        assertEquals(Arrays.asList("Eve"), texts(contacts.getChildAt(2)));

        main.findViewById(R.id.button3).performClick();
        Dialog reward = ShadowDialog.getLatestDialog();
        assertEquals(0xCC000000, ((ColorDrawable) reward.getWindow().getDecorView().getBackground()).getColor());
        // Claiming the reward raises games_p_limit from 2 to 3 on the server.
        assertTrue(settle(5000, () -> server.call(anna, "user_get", new JsonObject()).getAsJsonObject("user").get("games_p_limit").getAsInt() == 3));
        assertFalse(main.findViewById(R.id.button3).isEnabled()); // one reward for these invitations
        // The referees now number three: the one registered at the start and the two just invited.
        assertTrue(settle(5000, () -> call(anna, "referee_get", "{}").getAsJsonArray("referees").size() == 3)); // Dora and Eve are now referred
        reward.findViewById(R.id.button_show_more).performClick();
        myGames(main, 1);
        // The raised limit shows in the joined tab's label: 2 of 3.
        assertEquals("Joined (2/3)", texts(((TabHost) main.findViewById(R.id.tabHost)).getTabWidget()).get(1));
    }
}
