/*
 * Activity that shows a ProfileFragment filling android.R.id.content and swaps in further
 * fragments on the back stack. The boolean "init" extra decides whether the action bar offers an
 * up arrow. Each onStart starts ElimiDateService, and each onResume checks Google Play services,
 * which may show an error dialog or finish the activity. saveUserData pushes the user's queued
 * changes and then moves to MainActivity. Back presses go through EditPhotoFragment.shouldGoBack
 * when that fragment is visible.
 */
package com.evtevik.android;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.evtevik.android.data.User;
import com.evtevik.android.fragments.EditPhotoFragment;
import com.evtevik.android.fragments.ProfileFragment;
import com.evtevik.android.gcm_classes.GCMRegistration;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.util.List;

public class ProfileActivity extends BaseActivity {

    /**
     * Set from the "init" extra and false when there are no extras; when true, the up arrow is
     * hidden.
     */
    private boolean init = false;
    /**
     * Taken from the application in onCreate and may be null, which the action bar code allows
     * for.
     */
    private User user;

    /**
     * Request code passed to the Play services error dialog so its result can be told apart in
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        user = ((MyApplication) getApplication()).getCurrentUser();

        mType = ACTIVITY_TYPE_PROFILE;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            init = extras.getBoolean("init", false);
        }

        ActionBar ab = getActionBar();
        if (ab != null) {

            // The null test short-circuits, so isBoy() is only called on a non-null user.
            if (user == null || !user.isBoy()) {
                ab.setBackgroundDrawable(null);
            }

            ab.setDisplayHomeAsUpEnabled(!init);
        }

        ((MyApplication) getApplication()).setDisplay(getWindowManager().getDefaultDisplay());

        // After a restore, the fragment manager has already put back the fragments shown.
        if (savedInstanceState == null) {
            ProfileFragment profileFragment = new ProfileFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, profileFragment).commit();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the service is started again each time the activity becomes
        // visible; startService on a running service only delivers another start command.
        StartLocationService();
    }

    @Override
    public void setHamburgerToArrow(boolean enable) {
        getActionBar().setDisplayHomeAsUpEnabled(enable);
    }

    private void saveUserData() {

        // The update is asynchronous and getOut runs whatever the outcome, even when e is
        // non-null, so leaving the screen never waits on a successful save.
        user.updateFromQueue(getApplication(), new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject jsonObject) {
                getOut();
            }
        });

        // Runs straight away rather than after the update finishes; checkPlayServices may show a
        // dialog or finish the activity.
        if (checkPlayServices()) {
            GCMRegistration.getInstance().registerGCMIfNotRegisteredYet(getApplicationContext());
        }
    }

    private void getOut() {
        // now finish up
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        // Finishing removes this activity, so back from MainActivity does not return to the
        // profile.
        finish();
    }


    @Override
    public void onBackPressed() {

        Fragment visibleFragment = getVisibleFragment();
        if (visibleFragment instanceof EditPhotoFragment) {
            // While EditPhotoFragment is visible, the back press is consumed unless shouldGoBack()
            // returns true.
            if (((EditPhotoFragment) visibleFragment).shouldGoBack()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    public File getPhotoFile() {
        // Resolves to a file in the app's private files directory; the file may not exist yet.
        File photoFile = this.getBaseContext().getFileStreamPath("profile_picture.jpg");
        return photoFile;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The result is ignored here; only the side effects matter, the dialog or finish().
        checkPlayServices();
        AppEventsLogger.activateApp(this, getString(R.string.app_id));
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("elimidate", "This device is not supported.");
                // A non-recoverable error closes the activity, and the method still returns false.
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void switchFragment(Fragment pFragment) {
        // Each switch adds a back stack entry, so back pops to the fragment shown before.
        getSupportFragmentManager()
                .beginTransaction().replace(android.R.id.content, pFragment)
                .addToBackStack("")
                .commit();
    }

    public void StartLocationService() {

        Log.d("elimidate", "starting service!");
        ComponentName comp = new ComponentName(getPackageName(), ElimiDateService.class.getName());
        startService(new Intent().setComponent(comp));

    }

    public Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The list can hold null slots for removed fragments, hence the null test; the first
        // visible fragment in list order wins, and null is returned if none is visible.
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }
}
