/*
 * Tests the game template editor and the find-game flow on MainActivity. The editor is covered for
 * creating, editing and deleting templates, including a save that fails and is retried, and saves
 * that fail after the user leaves. Find-game is covered for its empty state, the filter dialog,
 * the cards it shows, joining a game or landing on the no-game screen, and skipping templates with
 * not-interested. Users and templates are set up through server.call before the activity starts.
 * Navigation goes through the drawer helpers, and results are checked both on screen and by
 * reading the user back from the server. server.down makes chosen API calls fail, and server.stop
 * takes the whole server offline.
 */
package com.evtevik.android;

import static host.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtevik.android.dialog_fragments.PeopleFilterFragmentDialog;
import com.evtevik.android.fragments.AllGamesFragment;
import com.evtevik.android.fragments.CreateOrEditGameTemplateFragment;
import com.evtevik.android.fragments.FindGameFragment;
import com.evtevik.android.fragments.GameViewPlayerFragment;
import com.evtevik.android.fragments.MyChallengesFragment;
import com.evtevik.android.fragments.NoGameFragment;
import com.evtevik.android.fragments.OtherProfileFragment;
import com.evtevik.android.fragments.PeopleFilterFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Each test sets up its own users; helpers at the bottom wrap the server calls and the drawer
 * navigation.
 */
public class TemplatesAndFindGameTest extends AppTest {

    @Test
    public void myChallengesShowsTemplatesAddCellAndFilters() {
        String anna = activeUser("Anna", "female");
        profile(anna, 0x3366CC, "Oslo", 25);
        addTemplate(anna, "tpl-a", "photo", "Show me your desk", 3600000);
        addTemplate(anna, "tpl-b", "yesno", "Do you ski?", 1800000);
        MainActivity main = start(anna);
        MyChallengesFragment f = openMyChallenges(main);
        ViewGroup rows = f.getView().findViewById(R.id.templatesLayout);
        // Two template rows followed by the add cell, which shows imageViewIcon.
        assertEquals(3, rows.getChildCount());
        int[] icons = {R.drawable.icon_task_photo_inverse, R.drawable.icon_task_yesno_inverse};
        String[] questions = {"Show me your desk", "Do you ski?"};
        for (int i = 0; i < 2; i++) {
            View row = rows.getChildAt(i);
            assertEquals(questions[i], ((TextView) row.findViewById(R.id.textViewQuestion)).getText().toString());
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.imageViewTaskType)).getDrawable()).getCreatedFromResId());
            // Each row's frame takes the owner's favcolor, read back with a full alpha byte.
            assertEquals(0xFF3366CC, ((ColorDrawable) row.findViewById(R.id.layout_frame_color).getBackground()).getColor());
        }
        assertNotNull(rows.getChildAt(2).findViewById(R.id.imageViewIcon));
        assertTrue(f.getChildFragmentManager().findFragmentById(R.id.filtersFrame) instanceof PeopleFilterFragment);
        assertTrue(f.getView().findViewById(R.id.filtersFrame).isShown());
    }

    @Test
    public void createTemplateStoresItAndRetriesAfterFailure() throws Exception {
        String anna = activeUser("Anna", "female");
        MainActivity main = start(anna);
        MyChallengesFragment list = openMyChallenges(main);
        ((ViewGroup) list.getView().findViewById(R.id.templatesLayout)).getChildAt(0).performClick();
        settle(300);
        CreateOrEditGameTemplateFragment f = (CreateOrEditGameTemplateFragment) content(main);
        View v = f.getView();
        EditText question = v.findViewById(R.id.questionValue);
        View create = v.findViewById(R.id.createThatGame);
        // Until a task type is picked, the question field and the create button stay disabled.
        assertFalse(question.isEnabled());
        assertFalse(create.isEnabled());

        v.findViewById(R.id.taskComment).performClick();
        // The auto question for the comment type is taken from the tasks_comment string array.
        // Switching to photo clears the question, which disables create again.
        v.findViewById(R.id.buttonAutoQuestion).performClick();
        assertTrue(Arrays.asList(main.getResources().getStringArray(R.array.tasks_comment)).contains(question.getText().toString()));
        v.findViewById(R.id.taskPhoto).performClick();
        assertEquals("", question.getText().toString());
        assertFalse(create.isEnabled());
        question.setText("Show me\nyour view");
        // Line breaks are dropped, leaving 16 characters, so the counter shows 140 − 16 = 124.
        assertEquals("Show meyour view", question.getText().toString());
        assertEquals(String.valueOf(140 - 16), ((TextView) v.findViewById(R.id.textViewTextCounter)).getText().toString());
        question.setText(new String(new char[150]).replace('\0', 'x'));
        // Text longer than 140 characters is cut to 140.
        assertEquals(140, question.getText().length());
        question.setText("Show me your view");
        ((SeekBar) v.findViewById(R.id.timeValue)).setProgress(5);
        assertEquals("2h", ((TextView) v.findViewById(R.id.timeLeftTxt)).getText().toString());
        assertTrue(create.isEnabled());

        // With the server stopped, the create fails with the connection toast and the editor stays
        // open.
        server.stop();
        try {
            create.performClick();
            String problem = main.getString(R.string.pop_up_problem_connecting_server_body);
            assertTrue(settle(5000, () -> problem.equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(f.isAdded());
            // The server is brought back on port 443 and the main looper is moved on 10 s, so the
            // pending create is retried and succeeds. After that the screen is back on the list.
            server.start(443);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
            assertTrue(settle(5000, () -> content(main) instanceof MyChallengesFragment));
            JsonArray stored = user(anna).getAsJsonArray("gametpls");
            assertEquals(1, stored.size());
            JsonObject t = stored.get(0).getAsJsonObject();
            assertEquals("photo", t.get("task_type").getAsString());
            assertEquals("Show me your view", t.get("question").getAsString());
            assertEquals(7200000, t.get("duration").getAsLong());
            // The id stored on the server must match the one in the app's own user copy, so both
            // sides agree on the same record.
            assertEquals(t.get("_id").getAsString(), app().getCurrentUser().getUserDTO().getGametpls().get(0).getId());
            ViewGroup rows = content(main).getView().findViewById(R.id.templatesLayout);
            assertEquals("Show me your view", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewQuestion)).getText().toString());

            // A create that fails and that the user then leaves is not retried behind their back.
            rows.getChildAt(1).performClick();
            settle(300);
            View w = content(main).getView();
            w.findViewById(R.id.taskComment).performClick();
            w.findViewById(R.id.buttonAutoQuestion).performClick();
            server.down.add("gametpl_add");
            int toasts = ShadowToast.shownToastCount();
            w.findViewById(R.id.createThatGame).performClick();
            assertTrue(settle(5000, () -> ShadowToast.shownToastCount() > toasts));
            // Leaving after the failure, and then bringing the server back and letting time pass,
            // must still leave a single stored template and no loading overlay.
            main.onBackPressed();
            server.down.clear();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
            settle(1000);
            assertEquals(1, user(anna).getAsJsonArray("gametpls").size());
            assertEquals(View.GONE, main.findViewById(R.id.loading_overlay).getVisibility());
        } finally {
            server.stop();
            apiserver.ApiServer.ensureStarted();
        }
    }

    @Test
    public void editAndDeleteTemplate() {
        String anna = activeUser("Anna", "female");
        addTemplate(anna, "tpl-a", "yesno", "Do you ski?", 2700000);
        addTemplate(anna, "tpl-b", "comment", "Your best joke?", 3600000);
        MainActivity main = start(anna);
        MyChallengesFragment list = openMyChallenges(main);
        ((ViewGroup) list.getView().findViewById(R.id.templatesLayout)).getChildAt(0).performClick();
        settle(300);
        View v = content(main).getView();
        EditText question = v.findViewById(R.id.questionValue);
        assertEquals("Do you ski?", question.getText().toString());
        // An existing template opens with its fields filled in: its task type shown in the
        // highlight colour, its duration on the time bar and the button labelled save.
        assertEquals(main.getResources().getColor(R.color.girl_base), ((TextView) v.findViewById(R.id.taskYesNo)).getCurrentTextColor());
        assertEquals(3, ((SeekBar) v.findViewById(R.id.timeValue)).getProgress());
        assertEquals("45m", ((TextView) v.findViewById(R.id.timeLeftTxt)).getText().toString());
        assertEquals(main.getString(R.string.view_template_edit_button_save), ((TextView) v.findViewById(R.id.createThatGame)).getText().toString());

        v.findViewById(R.id.taskComment).performClick();
        question.setText("Do you ski or skate?");
        v.findViewById(R.id.createThatGame).performClick();
        assertTrue(settle(5000, () -> content(main) instanceof MyChallengesFragment));
        // The edit changes the type and the question but keeps the duration of 2700000 ms.
        JsonObject stored = templates(anna).get("tpl-a");
        assertEquals("Do you ski or skate?", stored.get("question").getAsString());
        assertEquals("comment", stored.get("task_type").getAsString());
        assertEquals(2700000, stored.get("duration").getAsLong());
        ViewGroup rows = content(main).getView().findViewById(R.id.templatesLayout);
        assertEquals("Do you ski or skate?", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewQuestion)).getText().toString());

        rows.getChildAt(0).performClick();
        settle(300);
        // Delete goes through a menu dialog and then an alert to confirm. Afterwards only tpl-b
        // remains on the server and in the app's user copy, and the add cell moves up to row 1.
        shadowOf(main).clickMenuItem(R.id.action_delete_menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete_game_template).performClick();
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.view_template_pop_up_delete_template_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(settle(5000, () -> content(main) instanceof MyChallengesFragment));
        assertEquals(Arrays.asList("tpl-b"), new java.util.ArrayList<>(templates(anna).keySet()));
        assertEquals(1, app().getCurrentUser().getUserDTO().getGametpls().size());
        rows = content(main).getView().findViewById(R.id.templatesLayout);
        assertEquals("Your best joke?", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewQuestion)).getText().toString());
        assertNotNull(rows.getChildAt(1).findViewById(R.id.imageViewIcon));

        // A save that fails after the user went back leaves the list where it is.
        server.down.add("gametpl_update");
        rows.getChildAt(0).performClick();
        settle(300);
        content(main).getView().findViewById(R.id.createThatGame).performClick();
        main.onBackPressed();
        assertTrue(settle(5000, () -> "Problem updating challenge".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(content(main) instanceof MyChallengesFragment);
    }

    @Test
    public void findGameShowsEmptyStateThenFilterDialogThenMatchingTemplates() {
        String anna = activeUser("Anna", "female");
        String bob = activeUser("Bob", "male");
        profile(bob, 0x225588, "Paris", 30);
        MainActivity main = start(anna);
        // The first opening runs a failing match, so the connection toast is shown and the overlay
        // hidden.
        server.down.add("gametpl_match"); // the search fails: the user is told, the loading stops
        openFindGame(main);
        assertTrue(settle(5000, () -> main.getString(R.string.pop_up_problem_connecting_server_body).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, main.findViewById(R.id.loading_overlay).getVisibility());
        server.down.clear();
        FindGameFragment empty = openFindGame(main);
        // With no templates to match, the empty layout and button4 are shown, and no filter dialog
        // opens.
        assertTrue(settle(5000, () -> empty.getView().findViewById(R.id.no_games_layout).getVisibility() == View.VISIBLE));
        assertTrue(empty.getView().findViewById(R.id.button4).isShown());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("fragment_people_filter"));

        addTemplate(bob, "tpl-bob", "photo", "Show me your view", 3600000);
        addTemplate(activeUser("Carl", "male"), "tpl-carl", "comment", "Your best joke?", 3600000);
        addTemplate(activeUser("Dora", "female"), "tpl-dora", "comment", "Hi?", 3600000);
        // Marking the current user as not initialized makes find-game open the filter dialog on
        // top of the search.
        app().getCurrentUser().setInitialized(false);
        FindGameFragment f = openFindGame(main);
        View v = f.getView();
        PeopleFilterFragmentDialog filter = (PeopleFilterFragmentDialog) main.getSupportFragmentManager().findFragmentByTag("fragment_people_filter");
        assertTrue(filter.getDialog().isShowing());
        ViewPager pager = v.findViewById(R.id.view_pager);
        assertTrue(settle(5000, () -> pager.getAdapter() != null));
        Object firstSet = pager.getAdapter();
        filter.getDialog().findViewById(R.id.buttonClose).performClick();
        // Closing the dialog saves the filter. The search reloads, which puts a new adapter on the
        // pager, and the user counts as initialized again.
        assertTrue(settle(5000, () -> pager.getAdapter() != firstSet)); // the saved filter reloads the propositions
        assertTrue(app().getCurrentUser().isInitialized());
        // Three templates exist, yet only two cards are offered, and the first is Bob's.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Bob, 30", text(v, R.id.text_name_age));
        assertEquals(main.getString(R.string.general_location_near) + " Paris", text(v, R.id.text_location));
        assertEquals("Show me your view", text(v, R.id.text_view_question));
        assertEquals("1 hour", text(v, R.id.text_time));
        assertEquals(R.drawable.task_filled_photo, shadowOf(((ImageView) v.findViewById(R.id.image_task_type)).getDrawable()).getCreatedFromResId());
        // instantiateItem returns the page fragment for position 0; its picture frame takes Bob's
        // favcolor.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
        assertEquals(0xFF225588, ((GradientDrawable) page.findViewById(R.id.picture_frame).getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void playJoinsOwnersGameOrShowsNoGame() {
        String anna = activeUser("Anna", "female");
        String bob = activeUser("Bob", "male");
        String carl = activeUser("Carl", "male");
        profile(carl, 0x884422, "Rome", 28);
        addTemplate(bob, "tpl-bob", "yesno", "Do you ski?", 3600000);
        addTemplate(carl, "tpl-carl", "comment", "Your best joke?", 3600000);
        JsonObject noSlot = new JsonObject();
        noSlot.addProperty("games_o_limit", 0);
        // games_o_limit 0 leaves Carl's template no free game slot, so joining it ends on the
        // no-game screen.
        server.call(carl, "user_gamelimit", noSlot);
        MainActivity main = start(anna);
        FindGameFragment f = openFindGame(main);
        assertTrue(settle(5000, () -> "Do you ski?".equals(text(f.getView(), R.id.text_view_question))));
        f.getView().findViewById(R.id.button_play).performClick();
        // The first play asks for confirmation; after confirming, the join opens the player view
        // of a new game on Bob's template.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.button_action).performClick();
        assertTrue(settle(5000, () -> content(main) instanceof GameViewPlayerFragment));
        String gameId = content(main).getArguments().getString("gameId");
        JsonObject game = server.call(bob, "game_get", gameArg(gameId)).getAsJsonObject(gameId);
        assertEquals("tpl-bob", game.get("tpl_id").getAsString());
        assertTrue(game.getAsJsonObject("players").has(server.userId(anna)));
        assertEquals(gameId, app().getCurrentUser().getGamesP().get(0).getGameId());
        // Bob's stream must begin with a game_play event.
        assertEquals("game_play", server.call(bob, "stream_get", new JsonObject()).getAsJsonArray("stream").get(0).getAsJsonObject().get("eventtype").getAsString());

        FindGameFragment again = openFindGame(main);
        assertTrue(settle(5000, () -> "Your best joke?".equals(text(again.getView(), R.id.text_view_question))));
        // The failed join is triggered without any confirmation step.
        server.down.add("game_play"); // the join fails: the user is told, the loading stops
        again.getView().findViewById(R.id.button_play).performClick();
        assertTrue(settle(5000, () -> main.getString(R.string.pop_up_problem_connecting_server_body).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, main.findViewById(R.id.loading_overlay).getVisibility());
        server.down.clear();
        again.getView().findViewById(R.id.button_play).performClick();
        // When the owner has no free slot, the no-game card shows the owner, and from it the
        // owner's profile can be opened.
        assertTrue(settle(5000, () -> content(main) instanceof NoGameFragment));
        View card = content(main).getView();
        assertEquals("Carl", text(card, R.id.textGirlInfoName));
        assertEquals("Rome", text(card, R.id.textGirlInfoLocationInfo));
        card.findViewById(R.id.buttonProfile).performClick();
        assertTrue(settle(5000, () -> content(main) instanceof OtherProfileFragment));
        assertEquals("Carl, 28", main.getTitle().toString());
    }

    @Test
    public void notInterestedShowsNextAndExcludesTemplate() {
        String anna = activeUser("Anna", "female");
        addTemplate(activeUser("Bob", "male"), "tpl-bob", "yesno", "Do you ski?", 3600000);
        addTemplate(activeUser("Carl", "male"), "tpl-carl", "comment", "Your best joke?", 3600000);
        MainActivity main = start(anna);
        FindGameFragment f = openFindGame(main);
        View v = f.getView();
        assertTrue(settle(5000, () -> "Do you ski?".equals(text(v, R.id.text_view_question))));
        // The first reject asks for confirmation. The next card is then shown, and matching
        // excludes Bob's template from then on.
        v.findViewById(R.id.button_reject).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_action).performClick();
        assertTrue(settle(5000, () -> "Your best joke?".equals(text(v, R.id.text_view_question))));
        assertTrue(text(v, R.id.text_name_age).startsWith("Carl, "));
        assertTrue(settle(5000, () -> matched(anna).equals(Arrays.asList("tpl-carl"))));

        addTemplate(activeUser("Eric", "male"), "tpl-eric", "photo", "Your desk?", 3600000);
        // Opening find-game again loads a fresh set without Bob's template.
        View w = openFindGame(main).getView(); // a new set: Carl's, then Eric's
        assertTrue(settle(5000, () -> "Your best joke?".equals(text(w, R.id.text_view_question))));
        // From the second reject on, no confirmation dialog is shown, and Carl's template drops
        // out of the matches.
        w.findViewById(R.id.button_reject).performClick(); // no explanation this time
        assertTrue(settle(5000, () -> matched(anna).equals(Arrays.asList("tpl-eric"))));
    }

    // ---- helpers

    private MainActivity start(String instanceId) {
        // Unlike the stream tests, this builds MainActivity directly, without the splash screen,
        // and gives it 1 s to settle.
        signIn(instanceId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(1000);
        return main;
    }

    private MyChallengesFragment openMyChallenges(MainActivity main) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The challenges entry is the drawer's second item after its headers. It opens
        // AllGamesFragment, whose options dialog leads on to MyChallengesFragment.
        int position = 1 + drawer.getHeaderViewsCount();
        drawer.performItemClick(drawer.getChildAt(position), position, drawer.getItemIdAtPosition(position));
        settle(500);
        assertTrue(content(main) instanceof AllGamesFragment);
        shadowOf(main).clickMenuItem(R.id.action_options_menu);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.button_edit_challenges).performClick();
        settle(500);
        return (MyChallengesFragment) content(main);
    }

    private FindGameFragment openFindGame(MainActivity main) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Find-game is the first drawer item after the headers.
        int position = drawer.getHeaderViewsCount();
        drawer.performItemClick(drawer.getChildAt(position), position, drawer.getItemIdAtPosition(position));
        settle(300);
        return (FindGameFragment) content(main);
    }

    private void profile(String instanceId, int color, String city, int age) {
        JsonObject u = new JsonObject();
        u.addProperty("favcolor", color);
        u.addProperty("city", city);
        // Sets birth to the start of the day, UTC, that is age years and 10 more days ago, so the
        // computed age is exactly age. For example, age 30 gives "Bob, 30".
        u.addProperty("birth", java.time.LocalDate.now().minusYears(age).minusDays(10).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli());
        JsonObject a = new JsonObject();
        a.add("user", u);
        server.call(instanceId, "user_update", a);
    }

    /**
     * Templates keyed by _id; LinkedHashMap keeps the server's order, which the delete test
     * compares against.
     */
    private java.util.Map<String, JsonObject> templates(String instanceId) {
        java.util.Map<String, JsonObject> m = new java.util.LinkedHashMap<>();
        for (com.google.gson.JsonElement e : user(instanceId).getAsJsonArray("gametpls")) {
            m.put(e.getAsJsonObject().get("_id").getAsString(), e.getAsJsonObject());
        }
        return m;
    }

    /**
     * Ids of the templates the server currently matches for this user, in the server's order.
     */
    private java.util.List<String> matched(String instanceId) {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement e : server.call(instanceId, "gametpl_match", new JsonObject()).getAsJsonArray("gametpls")) {
            l.add(e.getAsJsonObject().get("_id").getAsString());
        }
        return l;
    }

    private static JsonObject gameArg(String gameId) {
        JsonObject g = new JsonObject();
        g.addProperty("_id", gameId);
        JsonObject a = new JsonObject();
        a.add("game", g);
        return a;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The caller gives the _id, so tests can refer to the template later by that id.
     */
    private void addTemplate(String instanceId, String id, String type, String question, long duration) {
        JsonObject t = new JsonObject();
        t.addProperty("_id", id);
        t.addProperty("task_type", type);
        t.addProperty("question", question);
        t.addProperty("duration", duration);
        server.call(instanceId, "gametpl_add", t);
    }

    private JsonObject user(String instanceId) {
        return server.call(instanceId, "user_get", new JsonObject()).getAsJsonObject("user");
    }

    private static MyApplication app() {
        return (MyApplication) org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
