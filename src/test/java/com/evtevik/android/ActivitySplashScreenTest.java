/*
 * Starts ActivitySplashScreen against the API server in each saved-user and server state, and
 * checks which screen it opens next or what it shows instead. The saved user is written to
 * preferences by signIn before the activity is built, and server data is set up first through
 * server.call. Failures come from server.stop, from naming a route in server.down, or from raising
 * server.minAppVersion. Each case is restored in a finally block or by clearing the list, because
 * all tests share one server.
 */
package com.evtevik.android;

import static host.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.ApiServer;

public class ActivitySplashScreenTest extends AppTest {

    @Test
    public void withoutSavedUserOpensLogin() {
        // No user has been saved, since each test begins with empty app state, so the splash
        // screen must go to login.
        Robolectric.buildActivity(ActivitySplashScreen.class).setup();
        assertTrue(settle(10000, () -> nextStarted() != null));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void savedActiveUserLoadsGamesAndContactsThenOpensMain() {
        // Hana hosts and Pete plays. Only Pete is signed in on the device, so the expected lists
        // are seen from Pete's side.
        String host = activeUser("Hana", "female"), player = activeUser("Pete", "male");
        JsonObject tpl = new JsonObject();
        tpl.addProperty("_id", "tpl1");
        tpl.addProperty("task_type", "comment");
        tpl.addProperty("question", "Why?");
        tpl.addProperty("duration", 60000);
        server.call(host, "gametpl_add", tpl);
        JsonObject play = new JsonObject();
        play.addProperty("tpl_id", "tpl1");
        play.addProperty("owner_id", server.userId(host));
        JsonObject won = new JsonObject();
        won.add("game", new JsonObject());
        // The first key of game_play's reply is taken as the new game's id. This game is then
        // closed as won by Pete, which should make Hana his one contact.
        won.getAsJsonObject("game").addProperty("_id", server.call(player, "game_play", play).keySet().iterator().next());
        won.getAsJsonObject("game").addProperty("winner_id", server.userId(player));
        server.call(host, "game_close_won", won);
        // A second game from the same template stays open. It is the only game expected in
        // getGamesP below, which shows that the closed game is left out.
        String open = server.call(player, "game_play", play).keySet().iterator().next();
        signIn(player);

        Robolectric.buildActivity(ActivitySplashScreen.class).setup();
        assertTrue(settle(10000, () -> nextStarted() != null));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertEquals(open, app.getCurrentUser().getGamesP().get(0).getGameId());
        assertEquals(1, app.getCurrentUser().getGamesP().size());
        // The won game gives Pete exactly one contact.
        assertEquals(1, app.getContacts().size());
    }

    @Test
    public void savedUserNoLongerActiveOnServerOpensProfile() {
        String id = activeUser("Anna", "female");
        // The saved copy says the user is active, but the server now says "init". The splash
        // screen has to follow the server and send the user back to the profile.
        signIn(id);
        JsonObject update = new JsonObject();
        update.add("user", new JsonObject());
        update.getAsJsonObject("user").addProperty("status", "init");
        server.call(id, "user_update", update);
        Robolectric.buildActivity(ActivitySplashScreen.class).setup();
        assertTrue(settle(10000, () -> nextStarted() != null));
        assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void serverDownShowsConnectionProblem() throws Exception {
        server.stop();
        try {
            ActivitySplashScreen a = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
            View label = a.findViewById(R.id.textConnectionProblemLabel);
            assertTrue(settle(10000, () -> label.getVisibility() == View.VISIBLE));
            // With no server, the splash screen must stay where it is and start nothing.
            assertNull(nextStarted());
        } finally {
            // Puts the shared server back even when an assertion fails, so later tests still have
            // one.
            ApiServer.ensureStarted();
        }
    }

    @Test
    public void configFailureWhilePausedRetriesOnReturn() {
        // Only cfg_get fails, so the connection-problem label comes from the config request.
        server.down.add("cfg_get");
        ActivityController<ActivitySplashScreen> splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup();
        View label = splash.get().findViewById(R.id.textConnectionProblemLabel);
        assertTrue(settle(10000, () -> label.getVisibility() == View.VISIBLE));
        splash.pause();
        // Waits long enough for a retry to happen and fail while the activity is paused. Only the
        // resume below, once the route works again, should reach login.
        settle(6000); // the retry fails while paused
        server.down.clear();
        splash.resume();
        assertTrue(settle(10000, () -> nextStarted() != null));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void tooOldVersionDemandsUpdate() {
        // One above the app's own version code, so this build counts as too old.
        server.minAppVersion = BuildConfig.VERSION_CODE + 1;
        try {
            Robolectric.buildActivity(ActivitySplashScreen.class).setup();
            assertTrue(settle(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            // Even after 2000 ms, nothing may start while the update dialog is open.
            settle(2000);
            assertNull(nextStarted());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(settle(2000, () -> nextStarted() != null));
            // The positive button opens the app's store page, built from the application id.
            assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID, nextStarted().getDataString());
        } finally {
            // Brings the minimum back down even on failure, so later tests on the shared server
            // pass the version check.
            server.minAppVersion = 1;
        }
    }
}
