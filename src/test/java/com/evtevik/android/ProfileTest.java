/*
 * Robolectric tests drive the profile screen: first-time setup (name, birth date no later than
 * fifteen years ago, gender, photo), the save that stores the user on the test server and starts
 * MainActivity, tag editing with swipe and undo, the photo editor (crop, mask, colour, upload,
 * reload), refused uploads, a screen turn, and account deletion. Each test makes a user through
 * the inherited server fixture, signs in, and calls open(), which sets the profile and shown
 * fields the other helpers read. Checks look at both the views and the stored user fetched with
 * user(). tap() drains the main looper, so a click's posted work is done before the next
 * assertion.
 */
package com.evtevik.android;

import static host.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.evtevik.android.fragments.EditPhotoFragment;
import com.evtevik.android.fragments.ProfileFragment;
import com.evtevik.android.fragments.StreamFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.Period;
import java.util.Calendar;
import java.util.List;

public class ProfileTest extends AppTest {
    /**
     * The activity under test, set by open() and replaced when a test recreates it.
     */
    private ProfileActivity profile;
    /**
     * The controller is kept so a test can recreate the activity as on a turn.
     */
    private ActivityController<ProfileActivity> shown;

    @Test
    public void newUserEditsNameBirthDateAndGenderWithTheAgeInTheTitle() {
        signIn(server.signup("nora@example.com", "secret1"));
        open();
        assertEquals("Your name, Birthday", text(R.id.userName));
        // The home-as-up bit is masked out of the display options; zero means the first-time
        // screen offers no up navigation.
        assertEquals(0, profile.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(View.GONE, profile.findViewById(R.id.layoutTags).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.factLayout).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layout_gender).getVisibility());
        // A new user gets no remove-account menu item.
        assertNull(shadowOf(profile).getOptionsMenu().findItem(R.id.action_remove_account));

        ((EditText) profile.findViewById(R.id.editTextUserName)).setText("Nora");
        // The title follows the name as it is typed, before any save.
        assertEquals("Nora, Birthday", text(R.id.userName));
        profile.findViewById(R.id.layoutBirth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar fifteen = Calendar.getInstance();
        fifteen.add(Calendar.YEAR, -15);
        // The picker's latest date should be fifteen years before now; the 60000 ms tolerance
        // covers the time between building the Calendar here and in the app.
        assertEquals(fifteen.getTimeInMillis(), picker.getDatePicker().getMaxDate(), 60000);
        // Months are zero-based as in Calendar, so 1 is February and this picks the leap day
        // 2004-02-29.
        pickBirth(2004, 1, 29);
        assertEquals("2004-02-29", text(R.id.textViewUserBirthDay));
        // The title age is whole years from the birth date to today, e.g. 2004-02-29 to 2024-03-01
        // gives 20.
        assertEquals("Nora, " + Period.between(LocalDate.of(2004, 2, 29), LocalDate.now()).getYears(), text(R.id.userName));
    }

    @Test
    public void saveChecksNameGenderBirthAndPhotoThenSavesAndStartsMain() throws Exception {
        String nora = server.signup("nora@example.com", "secret1"), anna = activeUser("Anna", "female");
        // Anna's template, a game Nora plays and Anna closes as won by Nora, and a favourite make
        // one favourite and one contact that must be loaded after saving.
        server.call(anna, "gametpl_add", json("_id", "tpl-a", "task_type", "comment", "question", "Why?", "duration", 3600000));
        // The game id is the first key of the game_play response.
        String game = server.call(nora, "game_play", json("tpl_id", "tpl-a", "owner_id", server.userId(anna))).keySet().iterator().next();
        server.call(anna, "game_close_won", json("game", json("_id", game, "winner_id", server.userId(nora))));
        server.call(nora, "fav_add", json("user_id", server.userId(anna)));
        signIn(nora);
        open();
        View save = profile.findViewById(R.id.button);
        ((EditText) profile.findViewById(R.id.editTextUserName)).setText(" N ");
        assertEquals("Please enter your name.", alertAfter(save));
        assertTrue(save.isEnabled());
        ((EditText) profile.findViewById(R.id.editTextUserName)).setText("Nora");
        // The checks run in order (name, gender, birth, photo), and each prompt shows only once
        // the earlier fields pass.
        assertEquals("Please choose your gender.", alertAfter(save));
        ((RadioButton) profile.findViewById(R.id.radioButtonGirl)).setChecked(true);
        assertEquals("Please enter your birth date: you must be 15 or older.", alertAfter(save));
        profile.findViewById(R.id.layoutBirth).performClick();
        pickBirth(2000, 0, 1);
        assertEquals("Please add a profile photo.", alertAfter(save));
        // Confirming the photo prompt opens the photo editor.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(visible() instanceof EditPhotoFragment);
        pick(R.id.button_gallery, picture(800, 600, 0xFF00FF00));
        shadowOf(profile).clickMenuItem(R.id.action_save_photo);
        assertTrue(settle(8000, () -> visible() instanceof ProfileFragment));
        settle(300);

        tap(profile.findViewById(R.id.button));
        // The save must both start the next activity and load Anna as the only favourite and
        // contact.
        assertTrue(settle(5000, () -> nextStarted() != null && app().getFavs().size() == 1 && app().getContacts().size() == 1));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(profile.isFinishing());
        assertTrue(settle(5000, () -> user(nora).has("gender")));
        JsonObject stored = user(nora);
        assertEquals(List.of("active", "Nora", "female"), List.of(s(stored, "status"), s(stored, "nick"), s(stored, "gender")));
        // Birth is stored in epoch milliseconds; dividing by 86400000 gives the epoch day, e.g.
        // 946684800000 / 86400000 = 10957, which is 2000-01-01.
        assertEquals(2000, LocalDate.ofEpochDay(stored.get("birth").getAsLong() / 86400000).getYear());
        assertTrue(stored.has("avatar"));
        // The save also leads to a push registration id in the GCM_REGISTRATION preferences.
        assertTrue(settle(3000, () -> profile.getSharedPreferences("GCM_REGISTRATION", 0).contains("registration_id")));
        assertEquals(server.userId(anna), app().getFavs().get(0).getUser_id());
        assertEquals(server.userId(anna), app().getContacts().get(0).getFriendId());

        // The main screen is built from the exact intent the profile started.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        settle(500);
        home.navigateToProfileEdit();
        settle(500);
        // Gender cannot be changed once the profile is saved.
        assertEquals(View.GONE, home.findViewById(R.id.layout_gender).getVisibility());
        ((EditText) home.findViewById(R.id.editTextUserName)).setText("Nora B");
        EditText about = home.findViewById(R.id.EditTextUserFact);
        about.setText("Likes\nhiking " + "x".repeat(150));
        // The newline becomes a space and the text is cut to 140 characters: "Likes hiking " is 13
        // plus 150 x's, 163 in all.
        assertEquals(("Likes hiking " + "x".repeat(150)).substring(0, 140), about.getText().toString());
        // The counter shows characters left, 0 at the limit.
        assertEquals("0", ((TextView) home.findViewById(R.id.textViewTextCounter)).getText().toString());
        tap(home.findViewById(R.id.button));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StreamFragment);
        assertEquals("Nora B", ((TextView) home.findViewById(R.id.drawer_nick)).getText().toString());
        assertTrue(settle(3000, () -> s(user(nora), "nick").equals("Nora B")));
        // The about text is stored exactly as the field shows it after cutting.
        assertEquals(about.getText().toString(), s(user(nora), "about"));
    }

    @Test
    public void tagsAreAddedEditedAndSwipedAwayWithUndoThenSavedWithTheProfile() throws Exception {
        String anna = activeUser("Anna", "female");
        avatar(anna);
        signIn(anna);
        open();
        // Waits for Anna's server avatar to be written to the local picture file.
        settle(5000, () -> profile.getFileStreamPath("profile_picture.jpg").exists());
        tap(profile.findViewById(R.id.layoutTags));
        EditText field = profile.findViewById(R.id.editTextEnterTag);
        ListView list = profile.findViewById(R.id.list);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.textViewNoTags).getVisibility());
        field.setText("hiking");
        // Six letters leave 14, so tags hold at most 20 characters.
        assertEquals("14", text(R.id.textViewCounter));
        tap(profile.findViewById(R.id.button)); // the first tap focuses the field
        tap(profile.findViewById(R.id.button));
        field.setText("abcdefghijklmnopqrstuvwxyz");
        // Twenty-six letters leave 0, and only the first 20 are kept as the tag.
        assertEquals("0", text(R.id.textViewCounter));
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // mUserTagList is static, so it is read directly rather than through the screen.
        assertEquals(List.of("hiking", "abcdefghijklmnopqrst"), ProfileFragment.mUserTagList);
        settle(200);
        // Clicking a row loads that tag into the field, and the next Done replaces it instead of
        // adding.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("hiking", field.getText().toString());
        field.setText("climbing");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("climbing", "abcdefghijklmnopqrst"), ProfileFragment.mUserTagList);

        // A swipe removes the row at once and shows an undo popup whose first child is the message
        // and second the undo button.
        swipe(list, 0);
        assertEquals(List.of("abcdefghijklmnopqrst"), ProfileFragment.mUserTagList);
        ViewGroup undo = (ViewGroup) popup().getContentView();
        assertEquals("climbing deleted", ((TextView) undo.getChildAt(0)).getText().toString());
        tap(undo.getChildAt(1));
        // Undo puts the tag back at its old position.
        assertEquals(List.of("climbing", "abcdefghijklmnopqrst"), ProfileFragment.mUserTagList);
        list.performItemClick(list.getChildAt(1), 1, 0); // the tag being edited moves up when one above it goes
        // With row 1 chosen for editing, deleting row 0 moves it to index 0, so the Done below
        // replaces that tag rather than a wrong one.
        swipe(list, 0);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("abcdefghijklmnopqrst"), ProfileFragment.mUserTagList);
        tap(((ViewGroup) popup().getContentView()).getChildAt(1));
        assertEquals(List.of("climbing", "abcdefghijklmnopqrst"), ProfileFragment.mUserTagList);
        swipe(list, 1);
        // Without undo the popup goes away on its own and the deletion stays.
        assertTrue(settle(5000, () -> !popup().isShowing()));
        assertEquals(List.of("climbing"), ProfileFragment.mUserTagList);

        profile.onBackPressed();
        settle(300);
        // Back from the tag editor lists the tags, each followed by ", ".
        assertEquals("climbing, ", text(R.id.textViewUserTags));
        tap(profile.findViewById(R.id.button));
        assertTrue(settle(5000, () -> user(anna).getAsJsonArray("tags").toString().equals("[\"climbing\"]")));
    }

    @Test
    public void photoFromTheCameraIsCroppedMaskedColouredSavedAndLoadedAgain() throws Exception {
        String anna = photoEditor();
        // The photo chooser dims the screen with the colour 0xCC000000.
        assertEquals(0xCC000000, ((ColorDrawable) ShadowDialog.getLatestDialog().getWindow().getDecorView().getBackground()).getColor());
        // The camera path: pick() copies the file to the output path the app asked for.
        pick(R.id.button_camera, picture(800, 600, 0xFFFF0000));
        Bitmap round = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.picture_frame)).getDrawable()).getBitmap();
        // An 800 x 600 picture comes back as a 500 x 500 square.
        assertEquals(List.of(500, 500), List.of(round.getWidth(), round.getHeight()));
        assertEquals(0xFFFF0000, round.getPixel(10, 250)); // the blue left edge was cropped off
        // A corner pixel is fully transparent, so the square is cut round.
        assertEquals(0, round.getPixel(2, 2));

        settle(300);
        ViewGroup host = profile.findViewById(R.id.layout_to_get_bitmap_from);
        touch(host);
        // In draw mode a touch paints the mask under the dot.
        assertTrue(alpha(host) > 0);
        tap(profile.findViewById(R.id.buttonErase));
        touch(host);
        // In erase mode a touch clears it back to zero alpha.
        assertEquals(0, alpha(host));
        tap(profile.findViewById(R.id.buttonDraw));
        touch(host);
        tap(profile.findViewById(R.id.buttonClear));
        // Clear drops the mask background altogether, so alpha() cannot be used until a new touch
        // draws one.
        assertNull(host.getBackground());
        settle(200);
        touch(host);
        assertTrue(alpha(host) > 0);

        tap(profile.findViewById(R.id.buttonColor));
        // The second child of the picker's second row is tapped; the editor stays shown
        // afterwards.
        tap(((ViewGroup) ((ViewGroup) profile.findViewById(R.id.host_layout)).getChildAt(1)).getChildAt(1));
        assertTrue(visible() instanceof EditPhotoFragment);
        // The user's colour is kept without alpha, while the drawable below carries it with alpha
        // 0xFF.
        assertEquals(0xB44D03, app().getCurrentUser().getColor());
        settle(300);
        assertEquals(0xFFB44D03, ((GradientDrawable) profile.findViewById(R.id.layout_to_be_colored).getBackground()).getColor().getDefaultColor());
        // Choosing a colour keeps the drawn mask.
        assertTrue(alpha(profile.findViewById(R.id.layout_to_get_bitmap_from)) > 0);

        shadowOf(profile).clickMenuItem(R.id.action_save_photo);
        // While the save runs, the editor reports it should not go back.
        assertFalse(((EditPhotoFragment) visible()).shouldGoBack());
        assertTrue(settle(8000, () -> visible() instanceof ProfileFragment && user(anna).has("favcolor") && user(anna).has("mask")));
        assertEquals(0xB44D03, user(anna).get("favcolor").getAsInt());
        // The uploaded avatar is the red centre of the cropped picture.
        assertEquals(0xFFFF0000, download(anna, "avatar").getPixel(250, 250));
        assertTrue(Color.alpha(download(anna, "mask").getPixel(250, 250)) > 0);
        settle(300);
        assertEquals(0xFFFF0000, centre(profile.findViewById(R.id.frame_image)));
        assertTrue(profile.findViewById(R.id.layout_mask).getBackground() instanceof BitmapDrawable);

        profile.getFileStreamPath("profile_picture.jpg").delete(); // as on another device
        profile.getFileStreamPath("mask_file.png").delete();
        // Reopening the editor with both local files gone must fetch picture and mask from the
        // server and write the mask file again.
        tap(profile.findViewById(R.id.frame_image));
        View host3 = profile.findViewById(R.id.layout_to_get_bitmap_from);
        assertTrue(settle(5000, () -> host3.getBackground() instanceof BitmapDrawable && centre(profile.findViewById(R.id.picture_frame)) == 0xFFFF0000));
        assertTrue(profile.getFileStreamPath("mask_file.png").exists());
    }

    @Test
    public void aRefusedPhotoUploadIsToldAndBackStillLeaves() throws Exception {
        String anna = photoEditor();
        pick(R.id.button_gallery, picture(600, 600, 0xFFFF0000));
        // Taking att_upload down makes the picture upload fail.
        server.down.add("att_upload"); // a broken connection
        shadowOf(profile).clickMenuItem(R.id.action_save_photo);
        assertTrue(settle(5000, () -> ShadowToast.getLatestToast() != null));
        assertEquals("The picture could not be sent. Please try again.", ShadowToast.getTextOfLatestToast());
        // The toast is reset so the next wait sees only a new toast.
        ShadowToast.reset();
        server.down.clear();
        server.call(anna, "user_close", new JsonObject()); // closed on another device: the upload is refused
        shadowOf(profile).clickMenuItem(R.id.action_save_photo);
        assertTrue(settle(5000, () -> ShadowToast.getLatestToast() != null));
        assertEquals("The picture could not be sent. Please try again.", ShadowToast.getTextOfLatestToast());
        settle(200);
        profile.onBackPressed();
        settle(200);
        // After failures, back still leaves the editor for the profile.
        assertTrue(visible() instanceof ProfileFragment);
    }

    @Test
    public void aTurnKeepsThePhotoEditorShown() throws Exception {
        photoEditor();
        pick(R.id.button_gallery, picture(600, 600, 0xFFFF0000));
        assertTrue(visible() instanceof EditPhotoFragment);
        // recreate() gives a new activity instance, so profile is reassigned.
        profile = shown.recreate().get();
        settle(300);
        assertTrue(visible() instanceof EditPhotoFragment);
    }

    @Test
    public void aCameraPictureGivenByUriStaysAndARefusedMaskUploadIsTold() throws Exception {
        photoEditor();
        File own = picture(600, 600, 0xFFFF0000);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.button_camera));
        // The camera here answers with a data Uri instead of writing to the output path; the file
        // must still exist afterwards.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(own)));
        assertTrue(own.exists());
        shadowOf(profile).clickMenuItem(R.id.action_save_photo);
        assertTrue(settle(8000, () -> profile.getFileStreamPath("mask_file.png").exists())); // the photo is up, the mask goes next
        // Once the mask file exists the picture is up, and taking upload down makes the mask
        // upload fail.
        server.down.add("upload");
        assertTrue(settle(5000, () -> ShadowToast.getLatestToast() != null));
        assertEquals("The picture could not be sent. Please try again.", ShadowToast.getTextOfLatestToast());
        settle(200);
        profile.onBackPressed();
        settle(200);
        assertTrue(visible() instanceof ProfileFragment);
    }

    @Test
    public void deletingTheAccountAsksTwiceClosesItAndLogsOut() {
        String nora = activeUser("Nora", "female");
        signIn(nora);
        open();
        server.down.add("user_close"); // a close that fails keeps the account and the user signed in
        shadowOf(profile).clickMenuItem(R.id.action_remove_account);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Deletion takes two confirmations.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(settle(5000, () -> ShadowToast.getLatestToast() != null));
        assertEquals("There was a problem connecting to the server. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        // After a failed close nothing is started and CURRENT_USER stays in the preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(profile).contains("CURRENT_USER"));
        server.down.clear();
        shadowOf(profile).clickMenuItem(R.id.action_remove_account);
        assertEquals("Do you want to delete your account?", message());
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("All your games and messages will be lost. Delete anyway?", message());
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(settle(5000, () -> nextStarted() != null));
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen starts in a new, cleared task, with exactly these two flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // The closed account can no longer be read from the server.
        assertTrue(server.call(nora, "user_get", new JsonObject()).has("error"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(profile).contains("CURRENT_USER"));
        assertNull(app().getCurrentUser());
    }

    /** Anna, active, on her profile with the photo choice open; returns her instance id. */
    private String photoEditor() {
        String anna = activeUser("Anna", "female");
        signIn(anna);
        open();
        tap(profile.findViewById(R.id.frame_image));
        return anna;
    }

    private void open() {
        // Every test opens the screen with init set to true.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("init", true);
        // setup() takes the activity through create, start and resume.
        profile = (shown = Robolectric.buildActivity(ProfileActivity.class, start).setup()).get();
        settle(300);
    }

    private static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    private Fragment visible() {
        return profile.getVisibleFragment();
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private JsonObject user(String instance) {
        // The user object sits under "user" in the user_get response.
        return server.call(instance, "user_get", new JsonObject()).getAsJsonObject("user");
    }

    private static String s(JsonObject o, String key) {
        // Gson's get gives null for a missing key, so an absent key fails here with a
        // NullPointerException.
        return o.get(key).getAsString();
    }

    private static PopupWindow popup() {
        // Reads the newest popup window recorded for the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void tap(View v) {
        v.performClick();
        // Draining the main looper runs the work the click posted before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String alertAfter(View v) {
        tap(v);
        return message();
    }

    private static void pickBirth(int year, int month, int day) {
        // month is zero-based, as with Calendar.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        tap(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
    }

    /** A PNG file of w x h filled with colour, its left tenth blue. */
    private File picture(int w, int h, int colour) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        Paint blue = new Paint();
        blue.setColor(0xFF0000FF);
        // The blue band is w / 10 wide, e.g. 80 px of an 800 px picture.
        new Canvas(b).drawRect(0, 0, w / 10f, h, blue);
        // The file goes in the activity's cache directory, so open() must have run first.
        File f = File.createTempFile("picked", ".png", profile.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** In the photo chooser shown, taps button; the host answers with file (gallery) or writes it where asked (camera). */
    private void pick(int button, File file) throws Exception {
        tap(ShadowDialog.getLatestDialog().findViewById(button));
        Intent asked = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The started intent is a chooser wrapping the real request under EXTRA_INTENT; answer
        // stays empty for the camera.
        Intent inner = asked.getParcelableExtra(Intent.EXTRA_INTENT), answer = new Intent();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(inner.getAction())) {
            File out = new File(((Uri) inner.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            // The output directory may not exist yet.
            out.getParentFile().mkdirs();
            Files.copy(file.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            answer.setData(Uri.fromFile(file));
        }
        shadowOf(profile).receiveResult(asked, Activity.RESULT_OK, answer);
    }

    /** Stores a red picture on the server as the user's avatar. */
    private void avatar(String instance) throws Exception {
        // Building the attachment id from the instance keeps one id per user.
        String id = "att-av-" + instance;
        upload(instance, id);
        server.call(instance, "user_update", json("user", json("avatar", id)));
    }

    /** The stored picture whose attachment id the user keeps under key, as the server serves it. */
    private Bitmap download(String instance, String key) throws Exception {
        // Two lookups: the user's key gives the attachment id, and att_geturl returns an object
        // keyed by that id holding the url.
        String id = s(user(instance), key), url = s(server.call(instance, "att_geturl", json("att", json("_id", id))).getAsJsonObject(id), "url");
        try (InputStream in = new URL(MyApplication.PIC_DOWNLOAD_PREFIX + url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static int centre(ImageView v) {
        // Returns 0, the same as a transparent pixel, when no bitmap is shown.
        if (!(v.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        // E.g. a 500 x 500 bitmap is read at (250, 250).
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** The middle dot of the mask grid: its centre on the screen, then in the grid. */
    private static int[] middle(View host) {
        // Child 5 of child 5 of the grid is used as the middle dot.
        View dot = ((ViewGroup) ((ViewGroup) host).getChildAt(5)).getChildAt(5);
        int[] h = new int[2], d = new int[2];
        host.getLocationOnScreen(h);
        dot.getLocationOnScreen(d);
        // Returns screen x, screen y, then grid x, grid y, e.g. host at (100, 200) and a 20 px dot
        // at (350, 450) give 360, 460, 260, 260.
        return new int[]{d[0] + dot.getWidth() / 2, d[1] + dot.getHeight() / 2, d[0] - h[0] + dot.getWidth() / 2, d[1] - h[1] + dot.getHeight() / 2};
    }

    /** Touches the mask grid at its middle dot (the app reads screen coordinates). */
    private static void touch(View host) {
        int[] at = middle(host);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent; a single press is enough to draw or erase.
        host.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
    }

    /** Alpha of the mask drawn under the middle dot. */
    private static int alpha(View host) {
        int[] at = middle(host);
        // The mask background must be a BitmapDrawable, or the cast fails.
        return Color.alpha(((BitmapDrawable) host.getBackground()).getBitmap().getPixel(at[2], at[3]));
    }

    /** Drags row position of list sideways past its middle. */
    private static void swipe(ListView list, int position) {
        // Lets the list lay out its rows before they are read.
        settle(300);
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart, each 8% of the width further, e.g. 38.4 px steps on a 480 px
            // list.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() * 0.08f, y, 0));
        }
        // The release lands at 80% of the width, past the middle, 220 ms after the press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 10 + list.getWidth() * 0.8f, y, 0));
        // Leaves time for the swipe animation and removal to finish.
        settle(1500);
    }
}
