/*
 * Drives the player's side of a game through Robolectric, with the host acting only through server
 * calls. join creates the host and player users once per test, adds a host template and has the
 * player join it, returning the game id. open signs the player in, builds MainActivity once and
 * navigates to that game, returning the player fragment's root view. The fields host, player, me,
 * gameId and main are shared by the helpers, so join must run before open, and open before
 * hostAddsTask, which needs main. Assertions compare what the views show with server state that
 * game and answer read as the host.
 */
package com.evtevik.android;

import static host.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evtevik.android.data.Game;
import com.evtevik.android.fragments.AllGamesFragment;
import com.evtevik.android.fragments.ChatViewFragment;
import com.evtevik.android.fragments.FindGameFragment;
import com.evtevik.android.fragments.GameViewOwnerFragment;
import com.evtevik.android.fragments.GameViewPlayerFragment;
import com.evtevik.android.fragments.OtherProfileFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The player's game screen; the host (Hank) acts through the API replacement. */
public class GamePlayerTest extends AppTest {
    /**
     * host and player hold the ids activeUser returns, used as the caller of server.call and for
     * signIn; me is the player's user id, the key of the player's entries in answers and players;
     * gameId is the game that game() and answer() read, set by both join and open.
     */
    private String host, player, me, gameId;
    /**
     * Built lazily by open and then reused, so a second open navigates inside the same activity;
     * the host-screen test replaces it with an activity signed in as the host.
     */
    private MainActivity main;

    /** Hank's template tplId, joined by the app's user (Anna) through game_play; returns the game id. */
    private String join(String tplId, String type, String question) {
        // JUnit makes a fresh instance per test, so the users are created once per test; a second
        // join in the same test reuses them, and both games then share one host and one player.
        if (host == null) {
            host = activeUser("Hank", "male");
            // The about text and favourite colour set here are what the screen later shows in
            // textViewAbout and what the share picture paints, with full alpha: 0xFF3366CC.
            server.call(host, "user_update", json("user", json("about", "Loves hiking", "favcolor", 0x3366CC)));
            player = activeUser("Anna", "female");
            me = server.userId(player);
        }
        // Every template lasts 3600000 ms, one hour, which is why the countdown checks expect
        // 00:59 followed by seconds.
        server.call(host, "gametpl_add", json("_id", tplId, "task_type", type, "question", question, "duration", 3600000));
        // game_play answers with an object whose first key is taken as the new game's id; storing
        // it in gameId lets game() and answer() work without open.
        return gameId = server.call(player, "game_play", json("tpl_id", tplId, "owner_id", server.userId(host))).keySet().iterator().next();
    }

    /** Anna's game screen for that game, opened as MainActivity opens a game. */
    private View open(String id) {
        // Only the first open signs in and builds the activity; settle(500) gives startup time
        // before the first navigation.
        if (main == null) {
            signIn(player);
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle(500);
        }
        gameId = id;
        // Casting null to String picks the gotoGame overload with a String second parameter.
        main.gotoGame(id, (String) null);
        // The condition also checks the fragment's gameId argument, so a player fragment left from
        // an earlier game does not pass, and it requires a visible view before the caller reads
        // it.
        assertTrue(settle(5000, () -> screen() instanceof GameViewPlayerFragment && screen().getArguments().getString("gameId").equals(id)
                && screen().getView() != null && screen().getView().getVisibility() == View.VISIBLE));
        return screen().getView();
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * game_get as the host answers with a map keyed by id: the game under gameId and, under their
     * own ids, its tasks and attachments, as answer() and the photo check read it.
     */
    private JsonObject game() {
        return server.call(host, "game_get", json("game", json("_id", gameId)));
    }

    /**
     * Looks up the task id at position task in the game's tasks array, then the player's entry in
     * that task's answers; it is null until the player has answered, which the tests poll for.
     */
    private JsonObject answer(int task) {
        JsonObject g = game();
        String id = g.getAsJsonObject(gameId).getAsJsonArray("tasks").get(task).getAsString();
        return g.getAsJsonObject(id).getAsJsonObject("answers").getAsJsonObject(me);
    }

    /** The host adds the next task; the player refreshes the screen from its menu. */
    private View hostAddsTask(int card, String type, String question) {
        // The card's view id doubles as the task id suffix, "t" plus the id, so each card gets its
        // own task id.
        server.call(host, "task_add", json("task", json("_id", "t" + card, "game_id", gameId, "duration", 3600000, "task_type", type, "question", question)));
        // The refresh menu item is how the player screen picks up the new task; the wait then
        // requires that card to be visible with the new question.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        View v = screen().getView().findViewById(card);
        assertTrue(settle(5000, () -> v.getVisibility() == View.VISIBLE && question.equals(text(v, R.id.textViewTaskDescription))));
        return v;
    }

    private static int background(View v) {
        // Works only while the view's background is a ColorDrawable; any other drawable fails the
        // cast.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void playerSeesOwnerTasksTurnAndCountdown() {
        View v = open(join("tpl1", "comment", "What makes you laugh?"));
        // The name row reads as the name, a comma and a two-digit age starting with 2; the row's
        // text is the failure message.
        assertTrue(text(v, R.id.textViewName), text(v, R.id.textViewName).matches("Hank, 2\\d"));
        assertEquals("Loves hiking", text(v, R.id.textViewAbout));
        assertEquals("What makes you laugh?", text(v.findViewById(R.id.include_answer_one), R.id.textViewTaskDescription));
        assertEquals(main.getString(R.string.view_my_games_player_status_bar_player_turn), text(v, R.id.textViewStageName));
        assertEquals(main.getResources().getColor(R.color.girl_base), background(v.findViewById(R.id.game_stage_layout)));
        // One hour minus the few seconds the test has taken leaves 00:59 followed by seconds from
        // 00 to 59.
        assertTrue(settle(2000, () -> text(v, R.id.textViewTimeLeft).matches("00:59:[0-5]\\d")));
    }

    @Test
    public void playerAnswersTextYesNoAndPhotoTasks() throws Exception {
        View v = open(join("tpl1", "comment", "Your perfect day?"));
        View one = v.findViewById(R.id.include_answer_one);
        EditText comment = one.findViewById(R.id.textComment);
        comment.setText("Sun and\n sea"); // Enter adds no line
        assertEquals("Sun and sea", comment.getText().toString());
        // "Sun and sea" has 11 characters, and 140 minus 11 leaves 129.
        assertEquals("129", text(one, R.id.textViewTextCounter)); // of 140
        ((CheckBox) one.findViewById(R.id.checkBoxShare)).setChecked(true); // private
        server.down.add("task_add_answer"); // a broken connection: the screen stops loading, the answer can be sent again
        one.findViewById(R.id.buttonSent).performClick();
        // A failed send must still hide the loading overlay, or the card could not be used again.
        assertTrue(settle(5000, () -> main.findViewById(R.id.loading_overlay).getVisibility() == View.GONE));
        server.down.clear();
        // The reload after the failure must finish before the retry, or the retry would act on
        // views that are about to be replaced.
        settle(1000); // the screen reloads the game
        one.findViewById(R.id.buttonSent).performClick();
        // Both sides must agree: the server holds the answer and the card shows the sent text.
        assertTrue(settle(5000, () -> answer(0) != null && text(one, R.id.textViewAnswer).equals("Sun and sea")));
        assertEquals("Sun and sea", answer(0).get("comment").getAsString());
        assertFalse(answer(0).get("shareable").getAsBoolean());
        // Once answered, the stage bar switches to the host's turn, which is what lets
        // hostAddsTask add the next card.
        assertEquals(main.getString(R.string.view_game_player_status_bar_host_turn), text(v, R.id.textViewStageName));

        View two = hostAddsTask(R.id.include_answer_two, "yesno", "Dancing?");
        two.findViewById(R.id.buttonYes).performClick();
        assertTrue(settle(5000, () -> answer(1) != null && text(two, R.id.textViewAnswer).trim().equalsIgnoreCase("yes")));
        assertEquals("yes", answer(1).get("yesno").getAsString());
        // The share box on this card was never touched, so the answer is stored as shareable,
        // unlike the first one.
        assertTrue(answer(1).get("shareable").getAsBoolean());

        View three = hostAddsTask(R.id.include_answer_three, "photo", "Your pet?");
        three.findViewById(R.id.layout_take_photo).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser dialog's window must use the dialog_background colour resource.
        assertEquals(main.getResources().getColor(R.color.dialog_background), background(chooser.getWindow().getDecorView()));
        chooser.findViewById(R.id.button_gallery).performClick();
        // The 800x600 PNG is written before any result reaches the activity, so the file exists
        // when the app reads the returned Uri.
        File photo = new File(main.getCacheDir(), "pet.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = shadowOf(main).getNextStartedActivity();
        // The picker's result is delivered against the intent the gallery button started, with the
        // file's Uri as data.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        three.findViewById(R.id.buttonRetakePicture).performClick(); // a camera that keeps its photo and returns it
        ShadowDialog.getLatestDialog().findViewById(R.id.button_camera).performClick();
        // The retake goes through the camera button, and the result carries the same file.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(photo.exists());
        server.down.add("att_upload"); // a broken connection: no answer, the picture can be sent again
        three.findViewById(R.id.buttonSendPicture).performClick();
        // The failed upload must surface as the picture-sending toast, with no answer on the
        // server.
        assertTrue(settle(5000, () -> main.getString(R.string.general_android_problem_sending_picture).equals(ShadowToast.getTextOfLatestToast())));
        assertNull(answer(2));
        server.down.clear();
        three.findViewById(R.id.buttonSendPicture).performClick();
        assertTrue(settle(8000, () -> answer(2) != null));
        // The answer points to an attachment id that the game map now holds as an entry.
        assertTrue(game().has(answer(2).get("att_id").getAsString()));
        assertFalse(answer(2).toString(), answer(2).has("comment")); // not the yes/no answer sent before
        // the photo, scaled to 533x400 and uploaded, comes back from the download
        ImageView shown = three.findViewById(R.id.imageViewAnswer);
        assertTrue(settle(3000, () -> shown.getVisibility() == View.VISIBLE));
        ((ScrollView) three.getParent().getParent()).scrollTo(0, three.getTop()); // the user scrolls to it
        View window = main.getWindow().getDecorView(); // the host draws the window: Ion starts loading on draw
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        // 800x600 and 533x400 have the same shape: 100 times 533 over 400 is 133.25 and rounds to
        // 133, so the check holds for any size the download has as long as the ratio is kept.
        assertTrue(settle(5000, () -> Math.round(100f * shown.getDrawable().getIntrinsicWidth() / shown.getDrawable().getIntrinsicHeight()) == 133));
    }

    @Test
    public void playerSharesTheQuestionAsAPicture() {
        View v = open(join("tpl1", "yesno", "Do you like cats?"));
        v.findViewById(R.id.include_answer_one).findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Bitmap png = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(640, png.getWidth());
        assertEquals(0xFF3366CC, png.getPixel(2, 2)); // the host's colour
    }

    @Test
    public void playerLeavesTheGameAfterConfirming() {
        open(join("tpl1", "comment", "Favourite film?"));
        server.down.addAll(List.of("game_resign", "user_get")); // a broken connection: back to the games, the game still held
        shadowOf(main).clickMenuItem(R.id.action_cancel_menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete_game).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(settle(5000, () -> screen() instanceof AllGamesFragment));
        assertTrue(((MyApplication) main.getApplication()).getCurrentUser().getGame(gameId) != null);
        server.down.clear();
        Game held = ((MyApplication) main.getApplication()).getCurrentUser().getGame(gameId);
        // The wait lets the list's own refresh finish before update(null) starts a new one, so
        // that refresh is the one in progress while the game opens.
        assertTrue(settle(5000, () -> !held.isRefreshing())); // the games list's refresh is done
        held.update(null); // opened while a refresh is under way
        open(gameId);
        // The cancel item must stay visible on a game that is still refreshing, or the second
        // resign could not start.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_cancel_menu).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_cancel_menu);
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals(main.getResources().getColor(R.color.dialog_background), background(options.getWindow().getDecorView()));
        options.findViewById(R.id.button_delete_game).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(settle(5000, () -> screen() instanceof AllGamesFragment));
        // The server records the resigned player's state in the game's players map.
        assertEquals("eliminated", game().getAsJsonObject(gameId).getAsJsonObject("players").getAsJsonObject(me).get("state").getAsString());
        assertNull(((MyApplication) main.getApplication()).getCurrentUser().getGame(gameId));
    }

    @Test
    public void winnerChatsWithTheHostAndLoserFindsANewGame() {
        // Both joins reuse the same two users; the host then eliminates the player in one game and
        // names the player winner in the other.
        String lost = join("tpl1", "comment", "Best joke?"), won = join("tpl2", "yesno", "Coffee?");
        server.call(host, "task_eliminate", json("task", json("loser_id", me, "game_id", lost)));
        server.call(host, "game_close_won", json("game", json("_id", won, "winner_id", me)));

        View v = open(lost);
        // The lost game shows the lose panel and its final buttons, and one of them leads to
        // finding a new game.
        assertEquals(View.VISIBLE, v.findViewById(R.id.include_lose_info).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.layout_boy_buttons_final).getVisibility());
        v.findViewById(R.id.buttonFindNewGame).performClick();
        assertTrue(settle(2000, () -> screen() instanceof FindGameFragment));

        View w = open(won);
        assertEquals(View.VISIBLE, w.findViewById(R.id.include_win_info).getVisibility());
        View chat = w.findViewById(R.id.button_chat);
        assertEquals(View.VISIBLE, chat.getVisibility());
        // The chat button's label is the chat string followed by a space and the host's first
        // name.
        assertEquals(main.getString(R.string.view_game_closed_button_chat_android) + " Hank", text(w, R.id.button_chat));
        chat.performClick();
        assertTrue(settle(3000, () -> screen() instanceof ChatViewFragment));
        // The contact id is the first key contact_get returns to the host from timestamp 0; the
        // chat fragment must be opened with that id as its "_id" argument.
        String contact = server.call(host, "contact_get", json("contact", json("ts", 0))).keySet().iterator().next();
        assertEquals(contact, screen().getArguments().getString("_id"));
    }

    @Test
    public void ownersPhotoOpensTheOwnersProfile() {
        // On the player's screen the photo belongs to the host, so the profile title is the host's
        // name and age.
        View v = open(join("tpl1", "comment", "Where to travel?"));
        v.findViewById(R.id.picture_of_player).performClick();
        assertTrue(settle(5000, () -> screen() instanceof OtherProfileFragment && screen().getView() != null));
        assertTrue(main.getTitle().toString(), main.getTitle().toString().matches("Hank, 2\\d"));
    }

    @Test
    public void playersPhotoOpensThePlayersProfileOnTheHostsScreen() {
        // The host signs in and a new activity replaces main, so screen() now reads the host's
        // content frame and gotoGame opens the owner fragment.
        String id = join("tpl1", "comment", "Where to travel?");
        signIn(host);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.gotoGame(id, (String) null);
        assertTrue(settle(5000, () -> screen() instanceof GameViewOwnerFragment && screen().getView() != null));
        screen().getView().findViewById(R.id.picture_of_player).performClick();
        assertTrue(settle(5000, () -> screen() instanceof OtherProfileFragment && screen().getView() != null));
        assertTrue(main.getTitle().toString(), main.getTitle().toString().matches("Anna, 2\\d"));
    }
}
