/*
 * Runs the app's background paths against the API server. It covers the location service sending a
 * city and country, GCM pushes turning into notifications whose taps open MainActivity on the
 * matching fragment, and the long poll turning server events into local broadcasts.
 * contactWithWinner fills the shared fields me, bob, tplId and gameId, which the push and poll
 * tests then use to build events that point at real server data. Services and activities are
 * driven by hand through Robolectric, and settle waits for the server or the UI to reach the
 * asserted state.
 */
package com.evtevik.android;

import static host.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.evtevik.android.api.GlobalPolling;
import com.evtevik.android.fragments.ChatViewFragment;
import com.evtevik.android.fragments.GamePropositionFragment;
import com.evtevik.android.fragments.GameViewOwnerFragment;
import com.evtevik.android.fragments.GameViewPlayerFragment;
import com.evtevik.android.fragments.OtherProfileFragment;
import com.evtevik.android.gcm_classes.GcmBroadcastReceiver;
import com.evtevik.android.gcm_classes.GcmIntentService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import host.GeocoderShadow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BackgroundTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Instance ids of the two users, plus the template and game created by contactWithWinner or
     * set by a test.
     */
    private String me, bob, tplId, gameId;
    /**
     * The MainActivity opened by the last tap. It is torn down before the next tap, so only one is
     * live at a time.
     */
    private ActivityController<MainActivity> shown;

    /** Anna hosts a game that Bob joins and wins, so the two share a contact. */
    private String contactWithWinner() {
        me = activeUser("Anna", "female");
        bob = activeUser("Bob", "male");
        tplId = "tpl-1";
        // The task lasts 3600000 ms, which is one hour.
        server.call(me, "gametpl_add", json("_id", tplId, "task_type", "comment", "question", "Why?", "duration", 3600000));
        // The first key of game_play's reply is taken as the id of the game Bob joins.
        gameId = server.call(bob, "game_play", json("tpl_id", tplId, "owner_id", server.userId(me))).keySet().iterator().next();
        JsonObject won = json("game", json("_id", gameId, "winner_id", server.userId(bob)));
        // The first key of game_close_won's reply is returned and used as the contact id. The chat
        // screen later has to show it as its "_id" argument.
        return server.call(me, "game_close_won", won).keySet().iterator().next();
    }

    @Test
    public void locationGoesToServerWithAddress() {
        signIn(me = activeUser("Anna", "female"));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        // A network fix in Paris. The geocoder replacement below turns it into one French address.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Address address = new Address(Locale.FRANCE);
        address.setLocality("Paris");
        address.setCountryName("France");
        GeocoderShadow.addresses = Collections.singletonList(address);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        // Building MainActivity starts ElimiDateService. The test then runs that service itself
        // with start id 1.
        assertEquals(ElimiDateService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ElimiDateService.class, service).create().startCommand(0, 1);
        assertTrue(settle(10000, () -> "Paris".equals(city())));

        // Rome is written on the server directly. The city can only read Paris again if
        // updateLocation sends the device's fix.
        server.call(me, "location_set", location("Rome"));
        boolean[] done = {false};
        main.updateLocation(() -> done[0] = true);
        assertTrue(settle(10000, () -> done[0]));
        assertEquals("Paris", city());

        // the host's geocoder has no address: the app's own geocoder asks the service for the nearest place
        GeocoderShadow.addresses = Collections.emptyList();
        // Rome and Milan become the server's known places. The next fix, 45.47/9.18, lies far
        // nearer Milan at 45.46/9.19 than Rome at 41.9/12.5.
        server.addPlace(41.9, 12.5, "Rome", null, "Lazio", null, "Italy", "IT");
        server.addPlace(45.46, 9.19, "Milan", "Centro", "Lombardy", "Milan", "Italy", "IT");
        fix.setLatitude(45.47);
        fix.setLongitude(9.18);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Robolectric.buildService(ElimiDateService.class, service).create().startCommand(0, 2);
        assertTrue(settle(10000, () -> "Milan".equals(city())));
        // The country also comes from the server's place, since the host geocoder returned
        // nothing.
        assertEquals("Italy", server.call(me, "user_get", new JsonObject()).getAsJsonObject("user").get("country").getAsString());

        ElimiDateService stopped = Robolectric.buildService(ElimiDateService.class, service).create().get();
        stopped.onStartCommand(service, 0, 3);
        // Destroys the service straight after its start command. The short settle lets any work it
        // had queued run inside this test.
        stopped.onDestroy(); // stopped before its location client connects
        settle(500);
    }

    private JsonObject location(String city) {
        // The coordinate pair is longitude first. 12.5, 41.9 matches Rome's latitude 41.9 and
        // longitude 12.5 given to addPlace.
        return json("location", json("loc", new double[]{12.5, 41.9}, "cityname", city));
    }

    private String city() {
        JsonObject user = server.call(me, "user_get", new JsonObject()).getAsJsonObject("user");
        // Null when the server has no city for the user yet.
        return user.has("city") ? user.get("city").getAsString() : null;
    }

    /** Delivers a push as GCM's broadcast carries it and returns the notification it makes. */
    private Notification push(JsonObject element) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears all notifications first, so the one read at index 0 is the one this push made.
        nm.cancelAll();
        element.addProperty("ts", System.currentTimeMillis());
        // Empties the queue of services started earlier. The next service read is then the one the
        // receiver starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // services that earlier screens started
        }
        // The event travels as JSON text in the "stream_element" extra, with the RECEIVE action.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("stream_element", element.toString());
        new GcmBroadcastReceiver().onReceive(app, gcm);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
        assertTrue(settle(10000, () -> !shadowOf(nm).getAllNotifications().isEmpty()));
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** Taps the notification: MainActivity starts with its extras; returns the screen it shows. */
    private Fragment tap(Notification n, Class<?> screen) {
        if (shown != null) {
            shown.pause().stop().destroy();
        }
        // Starts MainActivity with the intent saved in the notification's PendingIntent, as a tap
        // would.
        shown = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        MainActivity main = shown.get();
        // The assertion message names the expected screen when the wait fails.
        assertTrue(screen.getSimpleName(), settle(10000, () -> screen.isInstance(content(main))));
        return content(main);
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void pushesBecomeNotificationsThatOpenTheirScreens() {
        String contactId = contactWithWinner();
        signIn(me);
        JsonObject chat = new JsonObject();
        chat.addProperty("eventtype", "msg_add");
        chat.addProperty("from_id", server.userId(bob));
        chat.addProperty("contact_id", contactId);
        chat.addProperty("msg_text", "Hello Anna");
        chat.addProperty("nick", "Bob");
        Notification n = push(chat);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("Bob"));
        // The chat notification must carry the contact id through to ChatViewFragment's arguments.
        Fragment f = tap(n, ChatViewFragment.class);
        assertEquals(contactId, f.getArguments().getString("_id"));

        JsonObject game = new JsonObject();
        game.addProperty("eventtype", "task_add_answer");
        game.addProperty("tasktype", "comment");
        game.addProperty("game_id", gameId);
        game.addProperty("owner_id", server.userId(me));
        JsonArray players = new JsonArray();
        players.add(server.userId(bob));
        // player_id is sent as an array of user ids.
        game.add("player_id", players);
        f = tap(push(game), GameViewOwnerFragment.class);
        // An answer to Anna's own game opens the owner view of that game.
        assertEquals(gameId, f.getArguments().getString("gameId"));
        assertEquals(contactId, tap(n, ChatViewFragment.class).getArguments().getString("_id")); // the older one still opens its chat

        signIn(bob);
        ((MyApplication) app).getLocalUser();
        // From here Bob is the signed-in user. These pushes come from Anna's side and are worded
        // for the player.
        Notification out = push(json("eventtype", "task_eliminate", "game_id", gameId, "owner_id", server.userId(me), "nick", "Anna"));
        assertEquals("You were eliminated.", out.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification rated = push(json("eventtype", "task_rate_answer", "owner_id", server.userId(me), "nick", "Anna"));
        assertEquals("Anna rated your answer", rated.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your answer was rated.", rated.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        JsonObject invite = new JsonObject();
        invite.addProperty("eventtype", "game_favinvite");
        invite.addProperty("owner_id", server.userId(me));
        invite.addProperty("tpl_id", "tpl-gone"); // a template since deleted: its owner's profile opens
        tap(push(invite), OtherProfileFragment.class);
        invite.addProperty("tpl_id", tplId);
        // With a real template, the invite opens the game proposition.
        f = tap(push(invite), GamePropositionFragment.class);
        server.down.add("game_play"); // a broken connection: the user is told, the loading stops
        f.getView().findViewById(R.id.button_join_game).performClick();
        assertTrue(settle(5000, () -> app.getString(R.string.pop_up_problem_connecting_server_body).equals(ShadowToast.getTextOfLatestToast())));
        // The loading overlay must be hidden again after the failed join.
        assertEquals(View.GONE, f.getActivity().findViewById(R.id.loading_overlay).getVisibility());
        server.down.clear();
        f.getView().findViewById(R.id.button_join_game).performClick();
        MainActivity main = (MainActivity) f.getActivity();
        // Once game_play works, the same button opens the player view. The current fragment is
        // printed if the wait fails.
        assertTrue(String.valueOf(content(main)), settle(10000, () -> content(main) instanceof GameViewPlayerFragment));
    }

    @Test
    public void longPollTurnsServerEventsIntoBroadcasts() {
        String contactId = contactWithWinner();
        signIn(me);
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(GlobalPolling.BROADCAST_EVENT_CHAT);
        filter.addAction(GlobalPolling.BROADCAST_EVENT_STREAM);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast is recorded as "action:text" so it can be counted later. A
                // missing text shows as "null".
                received.add(intent.getAction() + ":" + intent.getStringExtra(GlobalPolling.BROADCAST_MESSAGE_TEXT));
            }
        }, filter);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the long poll time to start before Bob's message arrives.
        settle(1500);
        server.call(bob, "msg_add", json("msg", json("contact_id", contactId, "text", "Are you there?", "_id", "msg-1")));
        assertTrue(settle(10000, () -> received.contains(GlobalPolling.BROADCAST_EVENT_CHAT + ":Are you there?")));
        // The chat event also comes as a stream broadcast without message text.
        assertTrue(received.toString(), received.contains(GlobalPolling.BROADCAST_EVENT_STREAM + ":null"));

        // a broken connection, then a pause and a resume before its retry: still one poll at a time
        server.down.add("stream_get");
        // This message arrives while stream_get fails. Only msg-3 is checked later.
        server.call(bob, "msg_add", json("msg", json("contact_id", contactId, "text", "Still there?", "_id", "msg-2")));
        settle(1000);
        main.pause().resume();
        server.down.clear();
        settle(7000);
        server.call(bob, "msg_add", json("msg", json("contact_id", contactId, "text", "Hello?", "_id", "msg-3")));
        assertTrue(settle(10000, () -> received.contains(GlobalPolling.BROADCAST_EVENT_CHAT + ":Hello?")));
        settle(1000);
        // Exactly one broadcast for msg-3 is expected. A second poll left running after the pause
        // and resume would deliver it twice.
        assertEquals(1, Collections.frequency(received, GlobalPolling.BROADCAST_EVENT_CHAT + ":Hello?"));
    }
}
