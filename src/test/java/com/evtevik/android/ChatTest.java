/*
 * Robolectric tests that drive MainActivity's contact list and chat screens against the test
 * server held in the inherited server field. Each test creates users and contacts through server
 * calls, signs one user in, builds the activity, taps through the drawer and lists, and uses
 * settle to wait for asynchronous loads before checking rendered rows, toasts, dialogs and the
 * messages stored on the server. Every contact comes from a host's template that another user
 * plays and wins, so each chat has a host and a winner. The fields main, anna and ben are filled
 * per test by the fixtures and read by the helpers, so openContacts or openChat must run before
 * content, row or choose are used.
 */
package com.evtevik.android;

import static host.StartApp.frame;
import static host.StartApp.pull;
import static host.StartApp.settle;
import static host.StartApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.evtevik.android.data.Contact;
import com.evtevik.android.fragments.ChatViewFragment;
import com.evtevik.android.fragments.ContactListFragment;
import com.evtevik.android.fragments.OtherProfileFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

public class ChatTest extends AppTest {
    /**
     * Toast text expected after a server call fails; tests compare the latest toast to it once a
     * method name has been added to server.down.
     */
    private static final String NO_SERVER = "There was a problem connecting to the server. Please try again.";
    /**
     * Rebuilt by every openContacts call, so openChat replaces any activity built earlier in the
     * same test.
     */
    private MainActivity main;
    /**
     * Instance keys returned by activeUser, passed to signIn and server.call to pick the acting
     * user.
     */
    private String anna, ben;

    /**
     * Ben starts with no contacts, so the empty-state label shows. After two contacts exist, a
     * pull must hide the label and show two rows, and the first row, with no message yet, says so.
     */
    @Test
    public void contactsShowNewestFirstWithLastMessageUnreadAndRefresh() throws Exception {
        anna = activeUser("Anna", "female");
        String carla = activeUser("Carla", "female");
        ben = activeUser("Ben", "male");
        signIn(ben);
        ListView list = openContacts();
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewNoContacts).getVisibility());

        avatar(anna, "Oslo");
        String withAnna = contact(anna, ben), withCarla = contact(ben, carla); // Ben won Anna's game and hosted Carla's
        pull(main.findViewById(R.id.swipe_layout));
        // settle is wrapped in assertTrue, so the row count must reach 2 within the 5000 ms given
        // to it.
        assertTrue(settle(5000, () -> list.getChildCount() == 2));
        assertEquals(View.GONE, main.findViewById(R.id.textViewNoContacts).getVisibility());
        assertTrue(texts(list.getChildAt(0)).contains("No messages yet"));

        say(anna, withAnna, "Hi Ben"); // the long poll's chat event reloads the list
        say(carla, withCarla, "Hello");
        // A message with only an att_id and no text, which the row previews as "Photo"; it makes
        // Carla's conversation the newest, so her row moves to the top with an unread count of 2.
        server.call(carla, "msg_add", json("msg", json("contact_id", withCarla, "att_id", "att-x")));
        assertTrue(settle(8000, () -> texts(list.getChildAt(0)).contains("Photo")));
        List<String> carlaRow = texts(list.getChildAt(0)), annaRow = texts(list.getChildAt(1));
        // Row texts in order: name with age, time (checked only for a colon because it varies),
        // last message preview, location only when a city is set, then unread count. Carla has no
        // city, so her row has four entries and Anna's has five.
        assertEquals(List.of("Carla, 24", carlaRow.get(1), "Photo", "2"), carlaRow);
        assertTrue(carlaRow.get(1).contains(":"));
        assertEquals(List.of("Anna, 24", annaRow.get(1), "Hi Ben", "Near Oslo", "1"), annaRow);
        ImageView photo = list.getChildAt(1).findViewById(R.id.frame_image);
        // centre returns 0 until a BitmapDrawable is set, so the wait ends only once the uploaded
        // avatar has loaded; 0xFFFF0000 is opaque red, the colour avatar() uploads.
        assertTrue(settle(5000, () -> centre(photo) == 0xFFFF0000));

        server.down.add("contact_get"); // a failed reload stops the spinner and says so
        pull(main.findViewById(R.id.swipe_layout));
        assertTrue(settle(5000, () -> NO_SERVER.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_layout)).isRefreshing());
        // The failed reload leaves the two rows that were already shown.
        assertEquals(2, list.getChildCount());
    }

    /**
     * Hosts with an odd index send one message each, so 16 contacts have a last message and 17
     * have none.
     */
    @Test
    public void manyContactsWithAndWithoutMessagesListThoseWithoutFirst() {
        ben = activeUser("Ben", "male");
        for (int i = 0; i < 33; i++) {
            String host = activeUser("Host" + i, "female"), c = contact(host, ben);
            if (i % 2 == 1) say(host, c, "m" + i);
        }
        signIn(ben);
        ListView list = openContacts();
        assertEquals(33, list.getCount());
        for (int i = 0; i < 33; i++) {
            // The 17 contacts without a message must fill positions 0 to 16: position 16 has a
            // null lastmsg, position 17 does not.
            assertEquals(i < 17, ((Contact) list.getItemAtPosition(i)).getInnerContact().getLastmsg() == null);
        }
    }

    /**
     * Odd-numbered messages are Anna's and even-numbered ones Ben's. Only the newest 20 load
     * first, m6 to m25. Scrolling to the top loads the remaining five.
     */
    @Test
    public void conversationShowsBubblesAndTimeHeadersMarksReadAndLoadsOlder() {
        String c = pair();
        for (int i = 1; i <= 25; i++) say(i % 2 == 0 ? ben : anna, c, "m" + i);
        ListView log = openChat(c);
        assertEquals(20, log.getAdapter().getCount());
        // row builds each view through the adapter with no view to reuse, so it also works for
        // rows that are off screen.
        View first = row(log, 0), second = row(log, 1);
        // m6 is the first loaded message and carries a time header, so its row has two texts.
        // Being Ben's own message, it shows no picture.
        assertEquals(List.of(texts(first).get(0), "m6"), texts(first));
        assertTrue(texts(first).get(0).contains(":"));
        assertTrue(first.findViewById(R.id.userPic) == null);
        assertEquals(List.of("m7"), texts(second));
        // m7 is Anna's, so her picture is shown beside it.
        assertTrue(second.findViewById(R.id.userPic) != null);
        log.setSelection(0);
        assertTrue(settle(5000, () -> log.getAdapter().getCount() == 25));
        // After the older page loads, position 0 is m1 with a time header; subList(1, 2) skips the
        // header's text.
        assertEquals(List.of("m1"), texts(row(log, 0)).subList(1, 2));
        assertEquals(List.of("m25"), texts(row(log, 24)));
        main.onBackPressed(); // the list again: read, so no badge
        assertTrue(settle(5000, () -> main.findViewById(R.id.listOfContacts) != null
                && ((ListView) main.findViewById(R.id.listOfContacts)).getChildCount() == 1));
        List<String> row = texts(((ListView) main.findViewById(R.id.listOfContacts)).getChildAt(0));
        // Only three texts: opening the chat marked the messages read, so no unread count is
        // shown.
        assertEquals(List.of("Anna, 24", row.get(1), "m25"), row);
    }

    /**
     * One text each way: button, Enter key and IME Done. The count of 4 is Anna's "Hi" plus the
     * three sent.
     */
    @Test
    public void sendsTextByButtonEnterAndDone() {
        String c = pair();
        say(anna, c, "Hi");
        ListView log = openChat(c);
        EditText field = main.findViewById(R.id.msgNew);
        field.setText("one");
        main.findViewById(R.id.button_sent_text).performClick();
        assertEquals(List.of("one"), texts(row(log, 1)));
        // The field is cleared after a send.
        assertEquals("", field.getText().toString());
        field.setText("two");
        // Both the down and the up event are sent, as a full key press.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        field.setText("three");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(4, log.getAdapter().getCount());
        assertTrue(settle(5000, () -> messages(anna, c).size() == 4));
        JsonArray seen = messages(anna, c);
        // msg_get returns newest first, so index 0 is "three", index 2 is "one" and index 3 is
        // Anna's "Hi".
        assertEquals("three", seen.get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("one", seen.get(2).getAsJsonObject().get("text").getAsString());
        // The sender is stored as the user id that server.userId gives for Ben.
        assertEquals(server.userId(ben), seen.get(0).getAsJsonObject().get("from").getAsString());
    }

    /**
     * With msg_get down, the chat opens but its first fetch never completes. A text typed and sent
     * in that state must still reach the server, and the screen must stay on the chat.
     */
    @Test
    public void aTextSentBeforeTheFirstFetchReturnsIsSent() {
        String c = pair();
        ListView list = openContacts();
        server.down.add("msg_get"); // the first fetch doesn't come back
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(settle(5000, () -> content() instanceof ChatViewFragment && content().getView() != null));
        ((EditText) main.findViewById(R.id.msgNew)).setText("early");
        main.findViewById(R.id.button_sent_text).performClick();
        assertTrue(settle(5000, () -> messages(anna, c).size() == 1));
        // settle with no condition just lets 500 ms of pending work run before the screen is
        // checked again.
        settle(500);
        assertTrue(content() instanceof ChatViewFragment);
    }

    /**
     * The camera path writes a 1600x1200 PNG to the EXTRA_OUTPUT path the chat supplied and
     * returns RESULT_OK with no data; the gallery path returns a 600x800 file by URI. The test
     * then checks the stored sizes, the thumbnail, the full-screen view, and a failed upload.
     */
    @Test
    public void sendsPhotosFromCameraAndGalleryAndShowsThemFullScreen() throws Exception {
        String c = pair();
        say(anna, c, "Show me");
        ListView log = openChat(c);
        Intent camera = choose(R.id.button_camera);
        File shot = new File(((Uri) inner(camera).getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        png(shot, 1600, 1200);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(settle(8000, () -> log.getAdapter().getCount() == 2));
        // Once sent, the camera's temporary shot has been deleted.
        assertFalse(shot.exists());
        Intent gallery = choose(R.id.button_gallery);
        assertEquals(Intent.ACTION_GET_CONTENT, inner(gallery).getAction());
        File picked = new File(main.getCacheDir(), "picked.png");
        png(picked, 600, 800);
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(settle(8000, () -> log.getAdapter().getCount() == 3));

        JsonObject seen = server.call(anna, "msg_get", json("msg", json("contact_id", c)));
        int[][] sizes = {{500, 666}, {666, 500}}; // shorter side 500: the gallery's upright, the camera's wide
        // msg_get is newest first, so index 0 is the gallery picture and index 1 the camera's.
        // Traced: 600x800 scales by 500/600 to 500x666, and 1600x1200 scales by 500/1200 to
        // 666x500, the fraction dropped.
        for (int i = 0; i < 2; i++) {
            String att = seen.getAsJsonArray("msgs").get(i).getAsJsonObject().get("att_id").getAsString();
            URL url = new URL(MyApplication.PIC_DOWNLOAD_PREFIX + seen.getAsJsonObject(att).get("url").getAsString());
            BufferedImage stored = ImageIO.read(url);
            assertEquals(sizes[i][0], stored.getWidth());
            assertEquals(sizes[i][1], stored.getHeight());
        }
        // Row 2 is the gallery photo; its thumbnail drawable must reach an intrinsic width of 300.
        assertTrue(settle(5000, () -> ((ImageView) log.getChildAt(2).findViewById(R.id.pic)).getDrawable().getIntrinsicWidth() == 300));
        // Tapping the photo row opens a dialog holding the full image.
        log.performItemClick(log.getChildAt(2), 2, 0);
        ImageView full = ShadowDialog.getLatestDialog().findViewById(R.id.imageView);
        settle(2000, () -> full.getWidth() > 0);
        frame(full); // Ion fetches an unsized image when it is first drawn
        assertTrue(settle(5000, () -> full.getDrawable().getIntrinsicWidth() > 0));

        server.down.add("upload"); // a camera that hands back its own picture; the upload fails
        File own = new File(main.getCacheDir(), "own.png");
        png(own, 600, 800);
        // This time the picture arrives as a data URI rather than at the EXTRA_OUTPUT path.
        shadowOf(main).receiveResult(choose(R.id.button_camera), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(own)));
        assertTrue(settle(8000, () -> "The picture could not be sent. Please try again.".equals(ShadowToast.getTextOfLatestToast())));
        // A file the camera returned itself is kept, unlike the chat's own temporary shot.
        assertTrue(own.exists());
        assertEquals(View.GONE, main.findViewById(R.id.loading_overlay).getVisibility());
        settle(500);
        // The failed upload adds no row; there are still the message and the two photos.
        assertEquals(3, log.getAdapter().getCount());
    }

    @Test
    public void aMessageArrivingWhileOpenIsAddedAtTheBottom() {
        String c = pair();
        say(anna, c, "Hi");
        ListView log = openChat(c);
        settle(1000); // the long poll's first batch only sets its baseline
        say(anna, c, "Are you there?");
        // The new message has to arrive through the long poll within 8000 ms.
        assertTrue(settle(8000, () -> log.getAdapter().getCount() == 2));
        View last = row(log, 1);
        assertEquals(List.of("Are you there?"), texts(last));
        // The message is Anna's, so it carries her picture.
        assertTrue(last.findViewById(R.id.userPic) != null);
    }

    /**
     * Anna blocks her contact with Ben on the server. Ben then opens Carla's chat and deletes it
     * from the menu, first while contact_block fails and then for real. Afterwards Anna's chat
     * must be read-only for him.
     */
    @Test
    public void blockingRemovesTheContactAndABlockedChatIsReadOnly() {
        String c = pair(), carla = activeUser("Carla", "female"), withCarla = contact(carla, ben);
        server.call(anna, "contact_block", json("contact", json("_id", c)));
        openChat(withCarla);
        server.down.add("contact_block"); // a failed block is told and changes nothing
        shadowOf(main).clickMenuItem(R.id.action_delete_contact);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(settle(5000, () -> NO_SERVER.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(content() instanceof ChatViewFragment);
        // The app still holds both contacts after the failed block.
        assertEquals(2, ((MyApplication) main.getApplication()).getContacts().size());
        server.down.clear();
        shadowOf(main).clickMenuItem(R.id.action_delete_contact);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(settle(5000, () -> content() instanceof ContactListFragment
                && ((ListView) main.findViewById(R.id.listOfContacts)).getChildCount() == 1));
        main.onBackPressed(); // the removed chat is not reopened
        assertTrue(settle(5000, () -> !(content() instanceof ChatViewFragment) && main.findViewById(R.id.listOfContacts) != null
                && ((ListView) main.findViewById(R.id.listOfContacts)).getChildCount() == 1));
        ListView list = main.findViewById(R.id.listOfContacts);
        assertEquals("Anna, 24", texts(list.getChildAt(0)).get(0));

        // Opening the chat Anna blocked: input, send button and attach button must all be disabled
        // or hidden.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(settle(5000, () -> content() instanceof ChatViewFragment && content().getView() != null));
        EditText field = main.findViewById(R.id.msgNew);
        assertFalse(field.isEnabled());
        assertEquals("Anna has blocked this chat", field.getHint().toString());
        assertEquals(View.GONE, main.findViewById(R.id.button_sent_text).getVisibility());
        assertFalse(main.findViewById(R.id.msgAtt).isEnabled());
    }

    @Test
    public void theContactsPhotoOpensTheirProfile() {
        String c = pair();
        say(anna, c, "Hi");
        ListView log = openChat(c);
        // Row 0 is Anna's "Hi", so it has a userPic to tap.
        log.getChildAt(0).findViewById(R.id.userPic).performClick();
        assertTrue(settle(5000, () -> content() instanceof OtherProfileFragment));
        // The profile screen sets the title to the name and age.
        assertEquals("Anna, 24", main.getTitle().toString());
    }

    // ---------------------------------------------------------------- fixtures

    /** Anna hosts, Ben wins: their contact; Ben is signed in. */
    private String pair() {
        anna = activeUser("Anna", "female");
        ben = activeUser("Ben", "male");
        signIn(ben);
        // Ben is signed in before any activity is built; the returned id is the contact between
        // Anna and Ben.
        return contact(anna, ben);
    }

    /** host's template played and won by winner: the contact between them; returns its id. */
    private String contact(String host, String winner) {
        // The template id comes from the host's key, so each host has one template; 3600000 ms is
        // a one-hour task.
        server.call(host, "gametpl_add", json("_id", "tpl-" + host, "task_type", "comment", "question", "Why?", "duration", 3600000));
        JsonObject play = server.call(winner, "game_play", json("tpl_id", "tpl-" + host, "owner_id", server.userId(host)));
        // The response is keyed by id, and its first key is taken as the new game's id.
        String game = play.keySet().iterator().next();
        JsonObject won = server.call(host, "game_close_won", json("game", json("_id", game, "winner_id", server.userId(winner))));
        // game_close_won's response is read the same way, and its first key is the contact id.
        return won.keySet().iterator().next();
    }

    private void say(String instance, String contactId, String text) {
        server.call(instance, "msg_add", json("msg", json("contact_id", contactId, "text", text)));
    }

    private JsonArray messages(String instance, String contactId) {
        // Messages come back newest first, as the send test's indexes show.
        return server.call(instance, "msg_get", json("msg", json("contact_id", contactId))).getAsJsonArray("msgs");
    }

    /** Uploads a red picture as the user's avatar and sets the city. */
    private void avatar(String instance, String city) throws Exception {
        // The attachment id comes from the instance key, one avatar per user.
        String id = "att-av-" + instance;
        upload(instance, id);
        server.call(instance, "user_update", json("user", json("avatar", id, "city", city)));
    }

    /** Opens Messages from the drawer; returns the contact list once loaded. */
    private ListView openContacts() {
        // A fresh activity each call, built after signIn so it starts as the signed-in user.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(500);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The Messages entry is the third item, counted after any header views.
        int position = 2 + drawer.getHeaderViewsCount();
        drawer.performItemClick(drawer.getChildAt(position), position, drawer.getItemIdAtPosition(position));
        // The wait is not asserted; the list is returned even if loading takes longer than 5000
        // ms.
        settle(5000, () -> main.findViewById(R.id.listOfContacts) != null
                && main.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        return main.findViewById(R.id.listOfContacts);
    }

    /** Taps the contact in the list; returns the chat's message list once loaded. */
    private ListView openChat(String contactId) {
        ListView list = openContacts();
        for (int i = 0; i < list.getCount(); i++) {
            // Matches by contact id and clicks each row whose id equals the one given.
            if (((Contact) list.getItemAtPosition(i)).getId().equals(contactId)) {
                list.performItemClick(list.getChildAt(i), i, 0);
            }
        }
        assertTrue(settle(5000, () -> content() instanceof ChatViewFragment && content().getView() != null
                && ((ListView) main.findViewById(R.id.msgLog)).getAdapter() != null));
        // A short extra pause so the message rows are laid out before the test reads them.
        settle(200);
        return main.findViewById(R.id.msgLog);
    }

    /** Taps the attach button, then the chooser's button; returns the intent the chat asked the host to answer. */
    private Intent choose(int button) {
        // The attach button opens a chooser dialog whose background must use dialog_background.
        // Clicking a chooser button starts an activity for result, and the intent returned is a
        // chooser whose EXTRA_INTENT holds the real request.
        main.findViewById(R.id.msgAtt).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertEquals(main.getResources().getColor(R.color.dialog_background),
                ((ColorDrawable) chooser.getWindow().getDecorView().getBackground()).getColor());
        chooser.findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static Intent inner(Intent chooser) {
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void png(File f, int w, int h) throws Exception {
        // Creates the parent directory so the stream can open the file.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Only the dimensions matter to the size checks, so the bitmap's pixels are left as
            // created.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private Fragment content() {
        // The fragment currently shown in content_frame, checked by tests to see which screen is
        // open.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static View row(ListView log, int position) {
        return log.getAdapter().getView(position, null, log);
    }

    private static int centre(ImageView v) {
        // Returns 0 while no bitmap is set, so waits comparing the colour keep failing until the
        // image loads.
        if (!(v.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
