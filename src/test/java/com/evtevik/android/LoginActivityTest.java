/*
 * Exercises LoginActivity's entry paths: the tutorial pager, email registration and sign-in in
 * dialogs, password reset answers, and the Facebook button. firstScreen builds a fresh activity
 * each time and returns the flipper's first child, whose child views are used by position: 1 is
 * the Facebook button and 2 opens the other options. form goes through that options dialog to the
 * register or login form. A success is checked by profileStarted and by matching the stored user's
 * instance against the server's records.
 */
package com.evtevik.android;

import static host.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evtevik.android.data.User;
import com.facebook.AccessToken;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginActivityTest extends AppTest {

    /**
     * Set by every firstScreen call; the tests and page() read the current activity from here.
     */
    private LoginActivity login;

    private ViewGroup firstScreen() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return (ViewGroup) ((ViewFlipper) login.findViewById(R.id.viewAnimator)).getChildAt(0);
    }

    /** Other options, then the register (true) or login (false) form. */
    private Dialog form(boolean register) {
        // Child 2 opens the options dialog; after the register or login click, the latest dialog
        // is the form.
        firstScreen().getChildAt(2).performClick();
        ShadowDialog.getLatestDialog().findViewById(register ? R.id.button_register : R.id.button_login).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void fill(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private Intent profileStarted() {
        // Gives the app up to 10 s to start an activity, then requires ProfileActivity with the
        // init extra set to true.
        assertTrue(settle(10000, () -> nextStarted() != null));
        Intent i = nextStarted();
        assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("init", false));
        return i;
    }

    private static String latestMessage() {
        // The alert's message is compared with string resources in the register and reset checks.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void tutorialShowsFourPagesAndLastContinuesToLogin() {
        firstScreen();
        ViewFlipper flipper = login.findViewById(R.id.viewAnimator);
        login.findViewById(R.id.textViewTutorial).performClick();
        // The tutorial link moves the flipper to child 1; the go-to-login button moves it to child
        // 2.
        assertEquals(1, flipper.getDisplayedChild());
        ViewPager pager = login.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        int[] titles = {R.string.view_tutorial_step1_title, R.string.view_tutorial_step2_title,
                R.string.view_tutorial_step3_title, R.string.view_tutorial_step4_title};
        View page = null;
        for (int i = 0; i < 4; i++) {
            // Pages are set without animation and the main looper is idled, so each page's
            // fragment and view exist before page() looks for them.
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            page = page(i);
            assertEquals(login.getString(titles[i]), ((TextView) page.findViewById(R.id.textViewTitle)).getText().toString());
            // Only page index 3, the last, shows the button that leaves the tutorial.
            assertEquals(i == 3, page.findViewById(R.id.buttonGotToLogin).getVisibility() == View.VISIBLE);
        }
        page.findViewById(R.id.buttonGotToLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, flipper.getDisplayedChild());
    }

    private View page(int index) {
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            // Pager fragments are matched by their "object" argument rather than by list order; if
            // none matches, the test fails with an AssertionError.
            if (f.getArguments().getInt("object") == index) return f.getView();
        }
        throw new AssertionError("no page " + index);
    }

    @Test
    public void emailSignUpCreatesAccountAndOpensProfile() {
        Dialog d = form(true);
        for (Dialog shown : ShadowDialog.getShownDialogs()) { // the options and the form: dimmed, not a resource id's colour
            // Both shown dialogs, the options and the form, must have a decor background of
            // exactly 0xCC000000.
            assertEquals(0xCC000000, ((ColorDrawable) shown.getWindow().getDecorView().getBackground()).getColor());
        }
        Button go = d.findViewById(R.id.button_register);
        fill(d, R.id.editTextEmail, "new@example.com");
        fill(d, R.id.editTextEmail2, "new@example");
        fill(d, R.id.editTextPassword, "secret1");
        // With the second email set to the first value, the button stays disabled; changing it to
        // the second value enables it, so the mismatch is caught only on click.
        assertFalse(go.isEnabled());
        fill(d, R.id.editTextEmail2, "other@example.com");
        assertTrue(go.isEnabled());
        go.performClick();
        assertEquals(login.getString(R.string.view_register_pop_up_email_mismatch_body), latestMessage());
        assertNull(nextStarted());

        fill(d, R.id.editTextEmail2, "new@example.com");
        go.performClick();
        profileStarted();
        User user = User.getUser(login);
        String instanceId = user.getInstanceId();
        // The instance id saved by the app is one the server knows.
        assertNotNull(server.userId(instanceId));
        // The key the app stores must equal the instance key user_get returns for that instance.
        assertEquals(server.call(instanceId, "user_get", new JsonObject()).getAsJsonObject("instance").get("key").getAsString(),
                user.getInstanceKey());
        // The email is now taken, so a second signup through the server helper yields null.
        assertNull(server.signup("new@example.com", "other"));
    }

    @Test
    public void emailSignInWrongPasswordToastsThenRightOneOpensProfile() {
        String instanceId = server.signup("ann@example.com", "secret1");
        Dialog d = form(false);
        fill(d, R.id.editTextEmail, "ann@example.com");
        fill(d, R.id.editTextPassword, "wrong");
        // The login form's submit button also carries the id button_register.
        d.findViewById(R.id.button_register).performClick();
        assertTrue(settle(10000, () -> ShadowToast.getLatestToast() != null));
        // The toast shows exactly the error text the server returns for the same email and
        // password.
        assertEquals(server.call(null, "signin_email", obj("ann@example.com", "wrong")).getAsJsonObject("error").get("text").getAsString(),
                ShadowToast.getTextOfLatestToast());
        assertNull(((MyApplication) login.getApplication()).getCurrentUser());
        assertNull(nextStarted());

        fill(d, R.id.editTextPassword, "secret1");
        d.findViewById(R.id.button_register).performClick();
        profileStarted();
        assertEquals(server.userId(instanceId), server.userId(User.getUser(login).getInstanceId()));
    }

    private static JsonObject obj(String email, String pswd) {
        // Builds a request body; the password is left out when null, as reset requests send only
        // the email.
        JsonObject o = new JsonObject();
        o.addProperty("email", email);
        if (pswd != null) o.addProperty("pswd", pswd);
        return o;
    }

    @Test
    public void passwordResetAnswersUnknownSentAndInvalid() {
        server.signup("bea@example.com", "secret1");
        server.call(null, "user_pswd_reset", obj("bea@example.com", null));
        // The first reset sends an email; the second returns sentts, the time of that earlier
        // send, which the app's message must show.
        long sentts = server.call(null, "user_pswd_reset", obj("bea@example.com", null)).get("sentts").getAsLong();
        Dialog d = form(false);
        fill(d, R.id.editTextEmail, "nobody@example.com");
        reset(d);
        assertEquals(login.getString(R.string.view_sign_in_pop_up_reset_password_no_account_body), latestMessage());

        fill(d, R.id.editTextEmail, "bea@example.com");
        reset(d);
        // The timestamp is formatted as yyyy-MM-dd HH:mm:ss in the default time zone, and the
        // result fills the message's format argument.
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(sentts));
        assertEquals(login.getString(R.string.view_sign_in_reset_already_sent_body, when), latestMessage());

        fill(d, R.id.editTextEmail, "bea@");
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        d.findViewById(R.id.buttonReminder).performClick();
        assertEquals(login.getString(R.string.view_sign_in_pop_up_invalid_email_body), ShadowToast.getTextOfLatestToast());
        // A malformed email gets only a toast; the latest alert is still the one from before, so
        // no confirm dialog opened.
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Forgot, confirm, and wait for the answer's dialog. */
    private static void reset(Dialog form) {
        // The confirm alert's positive button sends the request; the wait ends as soon as another
        // alert replaces it.
        form.findViewById(R.id.buttonReminder).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(settle(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != confirm));
    }

    @Test
    public void facebookButtonSignsUpAndOpensProfile() {
        // Child 1 of the first screen signs up with Facebook and opens the profile.
        firstScreen().getChildAt(1).performClick();
        profileStarted();
        String instanceId = User.getUser(login).getInstanceId();
        JsonObject fb = new JsonObject();
        fb.add("fb", new JsonObject());
        fb.getAsJsonObject("fb").addProperty("token", AccessToken.getCurrentAccessToken().getToken());
        // Signing up again with the token the app holds yields the same user as the instance the
        // app saved.
        assertEquals(server.userId(instanceId), server.call(null, "signup_fb", fb).getAsJsonObject("user").get("_id").getAsString());
        assertTrue(login.isFinishing());
    }
}
