/*
 * Runs the sign-in screen: a ViewFlipper switches between a tutorial pager (child 1) and child 2,
 * and sign-in starts either from the Facebook SDK or from email dialogs. A Facebook success goes
 * through loginFB, which registers a user-ready callback on the application before starting the
 * login. Email sign-in goes from showOherLoginOptionsDialog to showRegisterOrLoginDialog and then
 * to signupOrLoginEM, which gets its outcome through a completion callback. Both paths open
 * ProfileActivity with the "init" extra and finish this activity, and both share the single
 * progress-dialog field. The password reset request and the tutorial hint animation are also
 * handled here.
 */
package com.evtevik.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.data.ResetPasswordResponse;
import com.evtevik.android.data.User;
import com.evtevik.android.gcm_classes.GcmIntentService;
import com.evtevik.android.tutorial.TutorialSliderPagerAdapter;
import com.evtevik.android.utils.ApiUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.FutureCallback;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields below are shared across callbacks: dialog is written by whichever login path runs
 * last, and animator and animFactor are shared by every call to animateViewPager.
 */
public class LoginActivity extends FragmentActivity {

    /**
     * Multiplier applied to each animated value: it is set to 1 when a run starts and to -1 on the
     * repeat, so the second run drags the page back the way it came.
     */
    private int animFactor; // for viewpager animation

    /**
     * Progress dialog of the current login attempt; it is replaced on each attempt and dismissed
     * in the user-ready callback or the email completion callback.
     */
    private ProgressDialog dialog;
    /**
     * Application object cast in onCreate; it performs the logins, holds the user callback and
     * records the analytics events.
     */
    private MyApplication app;

    /**
     * Must be handed every activity result, see onActivityResult, or the Facebook callback
     * registered in onCreate never fires.
     */
    CallbackManager callbackManager;
    /**
     * Child 1 holds the tutorial pager; child 2 is shown for returning users and on either
     * broadcast the receiver listens for.
     */
    ViewFlipper mViewFlipper;

    TutorialSliderPagerAdapter mPagerAdapter;
    CirclePageIndicator mCirclePageIndicator;
    ViewPager mViewPager;
    TextView mTextViewTutorial;
    Button mButtonStartTutorial;

    /**
     * Local broadcast action; onResume registers the receiver for this action and for
     * GcmIntentService.PUSH_MESSAGE.
     */
    public static final String BROADCAST_EVENT_SWITCH_TO_LOGIN = "switchToLogin";

    /**
     * Any matching local broadcast flips to child 2 regardless of its extras, but only while the
     * activity is between onResume and onPause.
     */
    private BroadcastReceiver onBroadcastReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mViewFlipper.setDisplayedChild(2);
        }
    };

    /**
     * A single animator is reused for every hint animation, so animateViewPager reconfigures it
     * and the page listener can end it.
     */
    private android.animation.ValueAnimator animator = new android.animation.ValueAnimator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created and registered before the layout is inflated, so it exists before any activity
        // result can arrive.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult pLoginResult) {
                        // The token is read back from the SDK's current token rather than taken
                        // from pLoginResult; cancel and error leave the screen unchanged.
                        loginFB(AccessToken.getCurrentAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        // do nothing
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // do nothing
                    }
                });

        // The layout must be set before any findViewById call below, or those calls would find no
        // views.
        setContentView(R.layout.activity_login);

        app = (MyApplication) this.getApplication();

        mViewFlipper = (ViewFlipper) findViewById(R.id.viewAnimator);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mPagerAdapter = new TutorialSliderPagerAdapter(this);

        mViewPager.setAdapter(mPagerAdapter);

        mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The indicator is attached to the pager here, and page events reach the listener set on
        // the indicator just below.
        mCirclePageIndicator.setViewPager(mViewPager);
        mCirclePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // It is required to stop animation, if
                // user swipe screen to the next page
                if (position > 0 && animator.isStarted()) {
                    animator.end();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mTextViewTutorial = (TextView) findViewById(R.id.textViewTutorial);
        // The bitwise OR keeps the existing paint flags and only adds underlining.
        mTextViewTutorial.setPaintFlags(mTextViewTutorial.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        mTextViewTutorial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewFlipper.setDisplayedChild(1);
                // Jumps to page 0 without a smooth scroll so the hint drag starts from the first
                // slide; the tutorial button below does not reset the page.
                mViewPager.setCurrentItem(0, false);
                animateViewPager(mViewPager, 7, 200);
            }
        });

        mButtonStartTutorial = (Button) findViewById(R.id.buttonGoToTutorial);
        mButtonStartTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewFlipper.setDisplayedChild(1);
                animateViewPager(mViewPager, 7, 200);
            }
        });

        // A missing key reads as 0, so only a stored count above zero
        // skips straight to child 2.
        int lUseCount = getSharedPreferences("USE_COUNT", MODE_PRIVATE).getInt("sUseCount", 0);
        if (lUseCount > 0)
            mViewFlipper.setDisplayedChild(2);
    }

    /**
     * Every result, not only a Facebook one, hides the tutorial button before the result is
     * forwarded to the Facebook callback manager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mButtonStartTutorial.setVisibility(View.INVISIBLE);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // Login with Facebook
    private void loginFB(AccessToken pToken) {
        // A null token skips everything: no progress dialog, no login and no event.
        if (pToken != null) {
            Log.d("elimidate","loginFB");
            // The final true makes the dialog cancelable, so the back key can hide it while the
            // login keeps running.
            dialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.general_logging), true, true);
            // The callback is set before loginWithFacebook is called, so it is in place when loading starts.
            app.setUserCallback(new User.OnUserStateChange() {
                // wait until user is ready
                @Override
                public void userReady() {
                    Log.d("elimidate","user ready");
                    Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
                    // CLEAR_TOP together with NEW_TASK plus finish() below leaves the profile
                    // screen in place of this one; "init" tells ProfileActivity it was opened
                    // right after login.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("init", true);
                    startActivity(i);
                    dialog.dismiss();
                    finish();
                }
            });
            // Started only after the callback above is set; this method does not wait for it to
            // finish.
            app.loginWithFacebook(getApplicationContext(), pToken);

            // Add Mixpanel event
            Map<String, String> props = new LinkedHashMap<String, String>();
            props.put("Type", "Facebook");
            // The event is recorded as soon as the login starts, whatever its outcome.
            app.addMixpanelEvent("Login", props);
        }
    }

    /**
     * isSignup selects sign-up over login. The "Login" event is logged before the request, so
     * failed attempts are counted too.
     */
    void signupOrLoginEM(String pEmail, String pPassword, boolean isSignup) {
        Log.d("elimidate","loginEM");

        Map<String, String> props = new LinkedHashMap<String, String>();
        props.put("Type", isSignup?"Email Sign Up":"Email");
        app.addMixpanelEvent("Login", props);

        // reset user data
        app.deleteUser();

        // The progress dialog is dismissed first thing in the callback, on success and on failure
        // alike.
        dialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.general_logging), true, true);

        app.signupOrLoginWithEmail(getApplicationContext(),pEmail,pPassword, isSignup, new ISimpleCallbackWithMessage() {
            @Override
            public void onComplete(Exception pException, JsonObject pMessage) {
                dialog.dismiss();
                JsonObject lError = null;
                // A null message leaves lError null, so only pException decides the outcome.
                if (pMessage!=null)  {
                    lError = pMessage.getAsJsonObject("error");
                }

                // Success needs both no "error" object and no exception; for example a message
                // {"error":{"text":"x"}} with a null exception fails and shows "x".
                if(lError==null && pException==null) {
                    Log.d("elimidate","email user ready");
                    Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("init", true);
                    startActivity(i);
                    finish();
                }
                else  {
                    // The server's error text is preferred. The exception message is used only
                    // when that text is missing or empty, and a generic text when there is none.
                    String errorMessage = ApiUtils.Json.getString(lError, "text");
                    if(errorMessage==null || errorMessage.length()<1) {
                        // Example: error text "" and a null exception fall through to the generic
                        // server-problem string.
                        errorMessage = pException != null ? pException.getMessage() : getString(R.string.pop_up_problem_connecting_server_body);
                    }
                    Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    app.deleteUser();
                }

            }
        });
    }

    /**
     * Shows the other login options (Register / Log in)
     *
     * @param v
     */
    public void showOherLoginOptionsDialog(View v) {

        // A local final dialog, separate from the progress-dialog field, so the button handlers
        // below dismiss this one.
        final Dialog dialog = new Dialog(this);
        // The platform requires window features to be requested before setContentView adds
        // content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.setContentView(R.layout.dialog_other_login_options);

        // Set after the content view so the dialog fills the screen instead of wrapping its
        // layout.
        dialog.getWindow().setLayout(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT);

        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.dialog_background)));

        dialog.setCancelable(true);

        // button1: Login with email
        Button btnLogin = (Button) dialog.findViewById(R.id.button_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                app.addMixpanelEvent("View Email Sign in", null);
                dialog.dismiss();
                // The options dialog is dismissed before the form opens; false opens the form in
                // login mode.
                showRegisterOrLoginDialog(null, false);
            }
        });

        // button2: Register with email
        Button btnRegister = (Button) dialog.findViewById(R.id.button_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                app.addMixpanelEvent("View Email Sign up", null);
                dialog.dismiss();
                // true opens the same form in register mode, with the second email field shown.
                showRegisterOrLoginDialog(null,true);
            }
        });

        // button3: Cancel
        Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows register or login form
     * @param v null
     * @param isRegister - true if this is register form
     */
    public void showRegisterOrLoginDialog(final View v, final boolean isRegister) {

        // Built the same way as the options dialog: features first, then content, then a
        // full-screen layout and background.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.setContentView(R.layout.dialog_register);

        dialog.getWindow().setLayout(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT);

        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.dialog_background)));

        dialog.setCancelable(true);

        final Button btnRegister = (Button) dialog
                .findViewById(R.id.button_register);
        final Button btnReminder = (Button) dialog
                .findViewById(R.id.buttonReminder);

        final EditText tvEmail = (EditText) dialog.findViewById(R.id.editTextEmail);
        final EditText tvEmail2 = (EditText) dialog.findViewById(R.id.editTextEmail2);

        final EditText tvPassword = (EditText) dialog
                .findViewById(R.id.editTextPassword);

        // Register mode hides the reminder button and shows the confirmation email field; login
        // mode hides that field and gives the reminder button its handler.
        if (isRegister) {
            btnReminder.setVisibility(View.GONE);
            tvEmail2.setVisibility(View.VISIBLE);
        } else {
            tvEmail2.setVisibility(View.GONE);
            // Forgot password button
            btnReminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {

                    // Track forgot password request event
                    Map<String, String> props = new LinkedHashMap<String, String>();
                    props.put("Step","Request");
                    // The request event is logged before the email is validated, so invalid
                    // attempts are counted too.
                    app.addMixpanelEvent("Password Reset", props);


                    // The reset goes ahead only when the first email field matches the platform's
                    // email pattern; otherwise the toast below is shown.
                    if (android.util.Patterns.EMAIL_ADDRESS.matcher( tvEmail.getText()).matches()) {
                        AlertDialog lConfDialog = new AlertDialog.Builder(
                                LoginActivity.this).create();
                        lConfDialog
                                .setTitle(getString(R.string.view_sign_in_pop_up_reset_password_title));
                        lConfDialog
                                .setMessage(getString(R.string.view_sign_in_pop_up_reset_password_body) + " " + tvEmail.getText());

                        // Not cancelable, so the user must choose reset or cancel.
                        lConfDialog.setCancelable(false);

                        lConfDialog.setButton(
                                AlertDialog.BUTTON_POSITIVE,
                                getString(R.string.view_sign_in_pop_up_reset_password_button_reset),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface thedialog,
                                            int buttonId) {

                                        // Track forgot password confirm event
                                        Map<String, String> props = new LinkedHashMap<String, String>();
                                        props.put("Step","Confirm");
                                        app.addMixpanelEvent("Password Reset", props);

                                        // Targets "user" / "pswd_reset" with the typed email, and
                                        // "resend" is sent as the string "1".
                                        ApiRequest req = new ApiRequest(LoginActivity.this, "user", "pswd_reset");
                                        req.setStringProperty("email", tvEmail.getText().toString());
                                        req.setStringProperty("resend", "1");
                                        req.setCallback(new FutureCallback<JsonObject>() {

                                            @Override
                                            public void onCompleted(Exception e, JsonObject result) {
                                                // A null result shows nothing; the exception e is
                                                // not read.
                                                if (result != null) {
                                                    // Default text, kept when Gson yields no object.
                                                    String lDialogMessage = getString(R.string.view_sign_in_pop_up_reset_password_next_step_body);

                                                    JsonObject lError = result.getAsJsonObject("error");

                                                    if(lError!=null) {

                                                        JsonPrimitive lStatus = lError.getAsJsonPrimitive("status");
                                                        // A 404 status means the no-account message; any
                                                        // other status shows the generic failure text.
                                                        if(lStatus.getAsInt()==404) {
                                                            lDialogMessage = getString(R.string.view_sign_in_pop_up_reset_password_no_account_body);
                                                        }
                                                        else {
                                                            lDialogMessage = getString(R.string.view_sign_in_reset_failed_body);
                                                        }
                                                    }
                                                    else {
                                                        // Parse response
                                                        Gson lGson = new Gson();
                                                        // The whole response is parsed again into
                                                        // ResetPasswordResponse to read its sentts field.
                                                        ResetPasswordResponse lPasswordResponse = lGson
                                                                .fromJson(result.toString(), ResetPasswordResponse.class);

                                                        if( lPasswordResponse!=null ) {
                                                            long sentTs = lPasswordResponse.getSentts();
                                                            //check if response has sentts = time when password was already sent. sentts = server timestamp in milliseconds
                                                            if (sentTs > 0) {
                                                                Calendar cal = Calendar.getInstance();
                                                                cal.setTimeInMillis(sentTs);
                                                                SimpleDateFormat df = new SimpleDateFormat(
                                                                        "yyyy-MM-dd HH:mm:ss");
                                                                String dateFormatted = df.format(cal.getTime());
                                                                lDialogMessage = String.format(getString(R.string.view_sign_in_reset_already_sent_body), dateFormatted);
                                                            }
                                                            else {
                                                                lDialogMessage = getString(R.string.view_sign_in_pop_up_reset_password_next_step_body);
                                                            }
                                                        }
                                                    }

                                                    Log.i("elimidate",
                                                            "password reset, response:"
                                                                    + result);

                                                    // Show the result of the password reset request
                                                    AlertDialog lDialog = new AlertDialog.Builder(LoginActivity.this)
                                                            .create();

                                                    lDialog.setTitle(getString(R.string.view_sign_in_pop_up_reset_password_title));
                                                    lDialog.setMessage(lDialogMessage);
                                                    lDialog.setCancelable(true);
                                                    lDialog.setIcon(android.R.drawable.ic_dialog_info);
                                                    lDialog.setButton(
                                                            DialogInterface.BUTTON_NEUTRAL, "ok",
                                                            new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface pDialogInterface,
                                                                        int i) {
                                                                    // dismiss this dialog
                                                                    pDialogInterface.dismiss();
                                                                }

                                                            });

                                                    // The result dialog is cancelable and has a single
                                                    // neutral button that only dismisses it.
                                                    lDialog.show();

                                                } // Result OK
                                            }
                                        });
                                        req.send();

                                    }
                                });
                        lConfDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                                getString(R.string.general_button_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface thedialog,
                                            int buttonId) {

                                        thedialog.dismiss();
                                    }
                                });
                        lConfDialog.setIcon(android.R.drawable.ic_dialog_alert);
                        // Nothing is sent until the user confirms with the positive button.
                        lConfDialog.show();
                    } else {
                        Toast.makeText(LoginActivity.this,
                                getString(R.string.view_sign_in_pop_up_invalid_email_body), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
        }


        // The continue button is enabled only when the email is non-empty and matches the pattern,
        // the password is non-empty and, in register mode, the second email is non-empty and
        // matches too; equality is checked on click.
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if ((tvEmail.getText().length() > 0) && (tvPassword.getText().length() > 0) && (android.util.Patterns.EMAIL_ADDRESS.matcher(
                        tvEmail.getText()).matches()) &&
                        (!isRegister || ((tvEmail2.getText().length() > 0) && (android.util.Patterns.EMAIL_ADDRESS.matcher(
                                tvEmail2.getText()).matches())))) {
                    btnRegister.setEnabled(true);
                    btnRegister.setText(getString(R.string.view_sign_in_button_continue_active));
                } else {
                    btnRegister.setEnabled(false);
                    btnRegister.setText(getString(R.string.view_sign_in_button_continue_inactive));
                }
            }

        };

        // All three fields share one watcher; in login mode the second email is ignored because
        // !isRegister short-circuits the check.
        tvEmail.addTextChangedListener(watcher);
        tvEmail2.addTextChangedListener(watcher);
        tvPassword.addTextChangedListener(watcher);


        // Register button pressed
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                if (!isRegister || EmailsMatch(tvEmail.getText().toString(), tvEmail2.getText().toString())) {
                    signupOrLoginEM(tvEmail.getText().toString(), tvPassword.getText().toString(), isRegister);
                } else {
                    AlertDialog lConfDialog = new AlertDialog.Builder(LoginActivity.this).create();
                    lConfDialog.setTitle(getString(R.string.view_register_pop_up_email_mismatch_title));
                    lConfDialog.setMessage(getString(R.string.view_register_pop_up_email_mismatch_body));
                    // Must be closed with its OK button, after which the form stays open for
                    // correction.
                    lConfDialog.setCancelable(false);
                    lConfDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_button_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface thedialog, int buttonId) {
                                    thedialog.dismiss();
                                }
                            });

                    lConfDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    lConfDialog.show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Checks if two emails match, case-sensitive
     * @param pEmail1
     * @param pEmail2
     * @return true if emails match otherwise - false
     */
    private boolean EmailsMatch(String pEmail1, String pEmail2) {
            // Both arguments come from getText().toString() and so are not null; equals compares
            // exactly, with no trimming or case folding.
            return pEmail1.equals(pEmail2);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register a receiver to switch screens
        IntentFilter intentFilter = new IntentFilter(GcmIntentService.PUSH_MESSAGE);
        intentFilter.addAction(BROADCAST_EVENT_SWITCH_TO_LOGIN);
        // Paired with the unregister in onPause, so the receiver is active only while the activity
        // is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                onBroadcastReceive, intentFilter);

        // Reports an app activation to the Facebook SDK under the app id string resource.
        AppEventsLogger.activateApp(this, getString(R.string.app_id));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remove the broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                onBroadcastReceive);
    }

    /**
     * Animate first slide on first opening of the app
     *
     * @param pager
     *            first ViewPager
     * @param offset
     *            number of pixel that pager will be swiped
     * @param duration
     *            duration of one swipe
     */
    private void animateViewPager(final ViewPager pager, int offset, int duration) {

        // A call made while the animation is running does nothing, so repeated taps do not restart
        // it.
        if (!animator.isRunning()) {
            // The animator is shared, so listeners from earlier calls are removed first; otherwise
            // each call would add another set and drag the pager several times per frame.
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.setStartDelay(2000);
            // With the callers' arguments (7, 200) the values go from 0 to -7 over 200 ms, after a
            // 2000 ms delay.
            animator.setIntValues(0, -offset);
            animator.setDuration(duration);
            // One repeat in RESTART mode gives two runs in all, 400 ms with the callers'
            // arguments, the second with the sign flipped.
            animator.setRepeatCount(1);
            animator.setRepeatMode(android.animation.ValueAnimator.RESTART);

            animator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(
                        android.animation.ValueAnimator animation) {
                    // Each frame passes the current animated value, times animFactor, to
                    // fakeDragBy; for example -3 in the first run drags by -3 and the matching
                    // frame of the repeat drags by +3.
                    Integer value = animFactor
                            * ((Integer) animation.getAnimatedValue())
                            .intValue();
                    // beginFakeDrag returns false while the user is dragging, and fakeDragBy
                    // throws outside a fake drag, hence the second check.
                    if (!pager.isFakeDragging())
                        pager.beginFakeDrag();
                    if (pager.isFakeDragging())
                        pager.fakeDragBy(value);
                }
            });

            animator.addListener(new android.animation.AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(android.animation.Animator animation) {
                    // Resetting to 1 on each start keeps a -1 left over from an earlier repeat
                    // from reversing the first run.
                    animFactor = 1;
                }

                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    // Runs on normal completion and on end() from the page listener, letting the
                    // pager settle on a page.
                    if (pager.isFakeDragging())
                        pager.endFakeDrag();
                }

                @Override
                public void onAnimationRepeat(
                        android.animation.Animator animation) {
                    animFactor = -1;
                }
            });

            animator.start();
        }
    }

}
