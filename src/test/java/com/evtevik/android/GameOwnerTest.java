/*
 * Robolectric tests of the host's game screen. Each test makes host Hank and player Pia, gives
 * Hank a comment template with a chosen task duration, signs Hank in, builds MainActivity, has
 * players join and answer through direct server calls, then opens the game with gotoGame and
 * checks GameViewOwnerFragment as answers, tasks, deadlines and decisions reach it. Host actions
 * go through taps and menu items, and settle waits for the screen to catch up. Helpers share host,
 * player, gameId and main: join sets gameId and start sets main, so both (or game_new plus setting
 * gameId) come before open.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevik.android.data.Game;
import com.evtevik.android.fragments.AllGamesFragment;
import com.evtevik.android.fragments.ChatViewFragment;
import com.evtevik.android.fragments.GameViewOwnerFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;


public class GameOwnerTest extends AppTest {
    /**
     * gameId holds the last game found by join and is overwritten on each join.
     */
    private String host, player, gameId;
    private MainActivity main;

    /**
     * Pia's profile shows her name with age, city, about text and the red avatar. Then a comment
     * answer, a yes/no answer and a photo answer each reach the host's screen, and the status bar
     * follows whose turn it is.
     */
    @Test
    public void hostViewsTheGameAndItsAnswers() throws Exception {
        // Gson's parser is lenient, so unquoted keys and single quotes are accepted; the avatar id
        // av1 matches the picture hostAndPlayer uploads.
        JsonObject about = JsonParser.parseString("{user:{city:'Oslo',about:'I sail',avatar:'av1'}}").getAsJsonObject();
        // 600000 ms is ten minutes, so no deadline passes while the test runs.
        hostAndPlayer(about, 600000);
        start();
        join();
        GameViewOwnerFragment f = open();
        View v = f.getView();
        assertEquals("Pia, 24", text(v, R.id.textViewName));
        assertTrue(text(v, R.id.textViewLocation).endsWith("Oslo"));
        assertEquals("I sail", text(v, R.id.textViewAbout));
        // red draws the view into a bitmap, so the wait ends only once the avatar has been drawn
        // at full size.
        assertTrue(settle(3000, () -> red(v.findViewById(R.id.picture_of_player))));
        View one = v.findViewById(R.id.include_answer_one);
        assertEquals("Why me?", text(one, R.id.textViewTaskDescription));
        assertEquals(main.getString(R.string.view_game_host_status_bar_player_turn), text(v, R.id.textViewStageName));
        assertEquals(main.getString(R.string.view_game_title), main.getTitle().toString());

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main); // no live updates: only the pull reloads
        answer(0, "comment", "Because");
        pull(f.getView().findViewById(R.id.swipe_layout));
        assertTrue(settle(5000, () -> "Because".equals(text(one, R.id.textViewAnswer))));
        assertEquals(main.getString(R.string.view_game_host_status_bar_host_turn), text(v, R.id.textViewStageName));
        // Once it is the host's turn, a time-left text is shown.
        assertTrue(text(v, R.id.textViewTimeLeft).length() > 0);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        call(host, "task_add", "{task:{_id:'t2',game_id:'" + gameId + "',duration:600000,task_type:'yesno',question:'Dogs?'}}");
        answer(1, "yesno", "yes");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        View two = v.findViewById(R.id.include_answer_two);
        // The yes/no answer appears in upper case as YES in the second answer block after the menu
        // refresh.
        assertTrue(settle(5000, () -> two.getVisibility() == View.VISIBLE && text(two, R.id.textViewAnswer).contains("YES")));

        // The photo answer reaches the screen by itself, through the host's stream (the deadline refresh is in hostDecides...).
        call(host, "task_add", "{task:{_id:'t3',game_id:'" + gameId + "',duration:600000,task_type:'photo',question:'Smile?'}}");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        View three = v.findViewById(R.id.include_answer_three);
        assertTrue(settle(5000, () -> "Smile?".equals(text(three, R.id.textViewTaskDescription))));
        // With a new task open, the turn goes back to the player.
        assertEquals(main.getString(R.string.view_game_host_status_bar_player_turn), text(v, R.id.textViewStageName));
        upload(player, "att2");
        answer(2, "att_id", "att2");
        ImageView photo = three.findViewById(R.id.imageViewAnswer);
        assertTrue(settle(8000, () -> photo.getVisibility() == View.VISIBLE && red(photo)));
        // After the photo answer arrives, the status bar asks for the host's decision.
        assertEquals(main.getString(R.string.view_game_host_decision_status_bar_decision), text(v, R.id.textViewStageName));
        photo.performClick();
        ImageView full = ShadowDialog.getLatestDialog().findViewById(R.id.imageView);
        assertTrue(settle(3000, () -> red(full)));
    }

    /**
     * The host creates game g1 directly with game_new, invites friends through a share chooser,
     * then deletes the game from the cancel menu. After confirming, the screen returns to
     * AllGamesFragment and the server no longer finds the game.
     */
    @Test
    public void hostInvitesFriendsThenDeletesTheGame() throws Exception {
        hostAndPlayer(null, 600000);
        call(host, "game_new", "{game:{_id:'g1',filter:{age:{min:18,max:40}}},task:{_id:'t1',task_type:'comment',question:'Hi?',duration:60000}}");
        // game_new bypasses join, so gameId is set by hand.
        gameId = "g1";
        start();
        View v = open().getView();
        Button invite = v.findViewById(R.id.button_invite_friends);
        assertEquals(View.VISIBLE, invite.getVisibility());
        invite.performClick();
        // The started intent is a chooser; EXTRA_INTENT holds the ACTION_SEND whose text ends with
        // the share_elimi_url string.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(main.getString(R.string.share_elimi_url)));

        shadowOf(main).clickMenuItem(R.id.action_cancel_menu);
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals(main.getResources().getColor(R.color.dialog_background),
                ((ColorDrawable) options.getWindow().getDecorView().getBackground()).getColor());
        options.findViewById(R.id.button_delete_game).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(settle(5000, () -> content() instanceof AllGamesFragment));
        // After deletion, game_get answers with an error field.
        assertTrue(call(host, "game_get", "{game:{_id:'g1'}}").has("error"));
    }

    @Test
    public void hostDecidesThenAddsTheNextTask() throws Exception {
        // A 4000 ms task, so its deadline passes inside the 10000 ms wait below.
        hostAndPlayer(null, 4000);
        start();
        join();
        View v = open().getView();
        Button decide = v.findViewById(R.id.view_game_host_button_decide), next = v.findViewById(R.id.button_next_task);
        // Nobody answers: the screen sees the task's deadline pass and refreshes into the host's decision.
        assertTrue(settle(10000, () -> decide.getVisibility() == View.VISIBLE && next.getVisibility() == View.VISIBLE));
        assertEquals(main.getString(R.string.view_game_host_game_stream_no_answer), text(v.findViewById(R.id.include_answer_one), R.id.textViewAnswer));
        // Deciding hides the decide button and shows both eliminate and chat.
        decide.performClick();
        assertEquals(View.GONE, decide.getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.buttonEliminate).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.button_chat).getVisibility());

        // Reopening gives a fresh owner view in which the next-task button is pressed.
        v = open().getView();
        v.findViewById(R.id.button_next_task).performClick();
        settle(500);
        View editor = content().getView();
        editor.findViewById(R.id.taskYesNo).performClick();
        ((TextView) editor.findViewById(R.id.questionValue)).setText("Dogs?");
        // A yes/no task "Dogs?" is created, and the screen goes back to the owner view with it as
        // the current second task.
        editor.findViewById(R.id.createThatGame).performClick();
        assertTrue(settle(5000, () -> owner() != null && owner().getView() != null
                && "Dogs?".equals(text(owner().getView().findViewById(R.id.include_answer_two), R.id.textViewTaskDescription))));
        assertEquals(main.getString(R.string.general_task_current), text(owner().getView().findViewById(R.id.include_answer_two), R.id.textViewTaskNr));
        JsonObject g = call(host, "game_get", "{game:{_id:'" + gameId + "'}}");
        assertEquals("answers", g.getAsJsonObject(gameId).get("stage").getAsString());
        // The game's tasks array holds task ids; the second id is looked up in the same response
        // to read its type.
        assertEquals("yesno", g.getAsJsonObject(g.getAsJsonObject(gameId).getAsJsonArray("tasks").get(1).getAsString()).get("task_type").getAsString());
    }

    @Test
    public void hostEliminatesAPlayerThenClosesWithTheLastOne() throws Exception {
        hostAndPlayer(null, 600000);
        String zoe = activeUser("Zoe", "female");
        start();
        join();
        join(zoe);
        answer(0, "comment", "Me");
        answer(zoe, 0, "comment", "Me!");
        View v = open().getView();
        // Which player's answer shows first is not fixed, so the name on screen tells the test
        // whom it eliminates.
        String shown = text(v, R.id.textViewName).startsWith("Pia") ? player : zoe;
        v.findViewById(R.id.view_game_host_button_decide).performClick();
        v.findViewById(R.id.buttonEliminate).performClick();
        // The game goes on with the other player; the host's screen comes back showing the eliminated one.
        assertTrue(settle(5000, () -> owner() != null && owner().getView() != v));
        Button result = owner().getView().findViewById(R.id.buttonEliminate);
        // The result button shows the lost-result text and is disabled.
        assertTrue(settle(3000, () -> main.getString(R.string.view_game_closed_host_lost_result).equals(result.getText().toString())));
        assertFalse(result.isEnabled());
        JsonObject players = call(host, "game_get", "{game:{_id:'" + gameId + "'}}").getAsJsonObject(gameId).getAsJsonObject("players");
        assertEquals("eliminated", players.getAsJsonObject(server.userId(shown)).get("state").getAsString());
        // Exactly one player is still active.
        assertEquals(1, players.entrySet().stream().filter(p -> "active".equals(p.getValue().getAsJsonObject().get("state").getAsString())).count());

        // A game with its one player: eliminating closes it, and it leaves the host's open games.
        join();
        answer(0, "comment", "Again");
        View w = open().getView();
        w.findViewById(R.id.view_game_host_button_decide).performClick();
        w.findViewById(R.id.buttonEliminate).performClick();
        assertTrue(settle(5000, () -> w.findViewById(R.id.layout_boy_buttons_final).getVisibility() == View.VISIBLE));
        assertEquals(String.format(main.getString(R.string.view_game_closed_host_lost_status_bar_description), "Pia"), text(w, R.id.textViewLoser));
        assertEquals("closed", call(host, "game_get", "{game:{_id:'" + gameId + "'}}").getAsJsonObject(gameId).get("status").getAsString());
        // getGame with gameId and true returns null once the game is closed.
        assertEquals(null, ((MyApplication) main.getApplication()).getCurrentUser().getGame(gameId, true));
    }

    @Test
    public void hostPicksTheWinnerAndChats() throws Exception {
        hostAndPlayer(null, 600000);
        start();
        join();
        answer(0, "comment", "Pick me");
        View v = open().getView();
        v.findViewById(R.id.view_game_host_button_decide).performClick();
        Button chat = v.findViewById(R.id.button_chat);
        chat.performClick();
        assertTrue(settle(5000, () -> chat.getText().toString().endsWith(" Pia")));
        assertEquals(String.format(main.getString(R.string.view_game_closed_host_won_status_bar_description), "Pia"), text(v, R.id.textViewWinner));
        JsonObject g = call(host, "game_get", "{game:{_id:'" + gameId + "'}}").getAsJsonObject(gameId);
        assertEquals(server.userId(player), g.get("winner_id").getAsString());
        chat.performClick();
        settle(500);
        assertTrue(content() instanceof ChatViewFragment);
        // The chat fragment is opened with the game's contact_id as its _id argument.
        assertEquals(g.get("contact_id").getAsString(), content().getArguments().getString("_id"));
    }

    @Test
    public void hostSharesAnAnswer() throws Exception {
        hostAndPlayer(null, 600000);
        start();
        join();
        answer(0, "comment", "Sunsets");
        View share = open().getView().findViewById(R.id.include_answer_one).findViewById(R.id.share_button);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // Waits up to 5000 ms for the share chooser to be started before reading its intent.
        assertTrue(settle(5000, () -> nextStarted() != null));
        Intent send = shadowOf(main.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String url = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(call(host, "task_share_answer", "{task_idx:0,game_id:'" + gameId + "',player_id:'" + server.userId(player) + "'}").get("url").getAsString(), url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals("Why me?\nSunsets", new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    @Test
    public void hostRestartsALostGame() throws Exception {
        hostAndPlayer(null, 600000);
        call(host, "user_update", "{user:{default_filter:{location_mode:'country',age:{min:20,max:30}}}}");
        start();
        join();
        answer(0, "comment", "No");
        View v = open().getView();
        v.findViewById(R.id.view_game_host_button_decide).performClick();
        v.findViewById(R.id.buttonEliminate).performClick();
        Button restart = v.findViewById(R.id.buttonFindNewGame);
        assertTrue(settle(5000, () -> restart.isShown()));
        restart.performClick();
        assertTrue(settle(5000, () -> content() instanceof AllGamesFragment));
        assertTrue(settle(5000, () -> main.findViewById(R.id.tab1Content) != null && texts(main.findViewById(R.id.tab1Content)).contains("Why me?")));
        // The new game is expected at index 0 of the user's games.
        Game again = ((MyApplication) main.getApplication()).getCurrentUser().getGamesO().get(0);
        JsonObject g = call(host, "game_get", "{game:{_id:'" + again.getGameId() + "'}}");
        assertEquals("init", g.getAsJsonObject(again.getGameId()).get("status").getAsString());
        assertEquals("{\"friends_mode\":\"everybody\",\"location_mode\":\"country\",\"age\":{\"min\":20,\"max\":30}}",
                g.getAsJsonObject(again.getGameId()).get("filter").toString());
        JsonObject task = g.getAsJsonObject(g.getAsJsonObject(again.getGameId()).getAsJsonArray("tasks").get(0).getAsString());
        assertEquals("Why me? comment 600000", task.get("question").getAsString() + " " + task.get("task_type").getAsString() + " " + task.get("duration"));
    }

    // ---- fixture: host Hank with a comment template, player Pia (profile extra); the host's app opens the game

    private void hostAndPlayer(JsonObject playerProfile, long duration) throws Exception {
        host = activeUser("Hank", "male");
        player = activeUser("Pia", "female");
        // The profile is optional; when given, the av1 avatar it names is uploaded too.
        if (playerProfile != null) {
            server.call(player, "user_update", playerProfile);
            upload(player, "av1");
        }
        // The single template tpl1 that every join plays.
        call(host, "gametpl_add", "{_id:'tpl1',task_type:'comment',question:'Why me?',duration:" + duration + "}");
    }

    /** The player joins the host's template. */
    private void join() {
        join(player);
    }

    private void join(String player) {
        // The game_play response holds several objects keyed by id, each with a modelName. The key
        // of the one named "game" becomes gameId; if there is none, gameId keeps its previous
        // value.
        JsonObject g = call(player, "game_play", "{tpl_id:'tpl1',owner_id:'" + server.userId(host) + "'}");
        for (Map.Entry<String, JsonElement> e : g.entrySet()) {
            if ("game".equals(e.getValue().getAsJsonObject().get("modelName").getAsString())) gameId = e.getKey();
        }
    }

    /** The host's app starts. */
    private void start() {
        // The host is signed in before the activity is built, so the app starts as Hank.
        signIn(host);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(500);
    }

    /** The host's app opens the game. */
    private GameViewOwnerFragment open() {
        main.gotoGame(gameId, (String) null);
        // Waits until the owner fragment has a view; the following pause lets its first load
        // finish.
        assertTrue(settle(5000, () -> owner() != null && owner().getView() != null));
        settle(300);
        return owner();
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private GameViewOwnerFragment owner() {
        // Returns null when another screen is shown, so a wait can test it without a cast failing.
        return content() instanceof GameViewOwnerFragment ? (GameViewOwnerFragment) content() : null;
    }

    /** The player answers task i (key comment / yesno / att_id). */
    private void answer(int i, String key, String value) {
        answer(player, i, key, value);
    }

    private void answer(String player, int i, String key, String value) {
        // The game is read as the answering player, and the task id is taken from index i of its
        // tasks array.
        JsonObject g = call(player, "game_get", "{game:{_id:'" + gameId + "'}}").getAsJsonObject(gameId);
        String task = g.getAsJsonArray("tasks").get(i).getAsString();
        // shareable true is what makes the share button appear in hostSharesAnAnswer.
        JsonObject a = JsonParser.parseString("{answer:{task_id:'" + task + "',game_id:'" + gameId + "',shareable:true}}").getAsJsonObject();
        // The value is added after parsing, so answer text never has to be escaped inside the JSON
        // string.
        a.getAsJsonObject("answer").addProperty(key, value);
        server.call(player, "task_add_answer", a);
    }

    /** Whether the image view shows the uploaded (red) picture, drawn as the screen would. */
    private static boolean red(View v) {
        // Views not yet laid out give false, since a zero-sized bitmap cannot be created.
        if (v.getWidth() == 0 || v.getHeight() == 0) return false;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // Only an exact Color.RED at the centre pixel counts.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == Color.RED;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
