/*
 * Splash activity that loads the server config, enforces a minimum app version and then routes the
 * user onward. onCreate sets up crash reporting, the layout and view binding, logs an analytics
 * event and calls getConfig. A good config either shows a blocking update dialog or, after a
 * delay, runs startTheApp's chain of user refresh calls, which ends in the login, profile or main
 * screen. Failed requests retry every 5 seconds while the activity is resumed, and onResume
 * restarts a retry that was put off while paused.
 */
package com.evtevik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.data.Config;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import io.fabric.sdk.android.Fabric;

public class ActivitySplashScreen extends Activity {
	/**
	 * Delay in milliseconds before startTheApp checks the user, so the splash stays up at least
	 * one second after a good config.
	 */
	private static int SPLASH_TIME_OUT = 1000;
	private MyApplication mApplication;

	@InjectView(R.id.textConnectionProblemLabel) TextView mTextConnectionProblemLabel;
	/**
	 * Set in onResume, cleared in onPause. A config failure while paused schedules no retry, so
	 * polling stops once the splash is hidden; it sets retryOnResume, so polling starts again when
	 * the splash shows again.
	 */
	boolean onScreen = false;
	boolean retryOnResume = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.splash);
		ButterKnife.inject(this);

		this.mApplication = ((MyApplication)getApplication());
		mApplication.addMixpanelEvent("View Welcome Screen", null);

		mTextConnectionProblemLabel = (TextView)findViewById(R.id.textConnectionProblemLabel);

		getConfig();

	}

    /**
     * Sends the cfg/get request. On failure the callback gets e set; otherwise it parses the body
     * into Config and applies it. Each failure while shown schedules exactly one new call, so
     * retries never overlap.
     */
    private void getConfig(){
        new ApiRequest(mApplication,"cfg","get").setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject j) {

                if(e != null){
                    mTextConnectionProblemLabel.setVisibility(View.VISIBLE);
                    // retry while the splash screen is still shown
                    if(onScreen){
                        Handler handler = new Handler() ;
                        handler.postDelayed(new Runnable() {
                            public void  run () {
                                getConfig();
                            }
                        },5000) ;
                    } else {
                        retryOnResume = true;
                    }
                } else {
					mTextConnectionProblemLabel.setVisibility(View.GONE);

					Config lConfig = new Gson().fromJson(j,Config.class);
					// Each level is checked for null, so a config without a game section or owner
					// limit leaves the app's max slot number unchanged.
					if(lConfig != null && lConfig.getGame() != null && lConfig.getGame().getLimit_owner__max() != null){
						mApplication.setMaxPlayerSlotNumber(lConfig.getGame().getLimit_owner__max());
                    }

					// Stays 0 if the package lookup fails, which makes any positive minimum
					// version trigger the update dialog.
					int lCurrentVersion = 0;
					try {
						lCurrentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					} catch (PackageManager.NameNotFoundException e1) {
						e1.printStackTrace();
					}

					// Example: installed versionCode 42 with a minimum of 43 shows the update
					// dialog; a minimum of 42 or lower goes on to startTheApp.
					if(lConfig != null && lConfig.getMinAppVersion() != null && lCurrentVersion < lConfig.getMinAppVersion().getAndroid()) {
						showUpdateDemandPopup();
					} else {
						Log.i(Constants.LOG,"Current version:" + lCurrentVersion);
						// With no error but a null body, nothing further happens and the splash
						// stays up.
						if ( j!= null ) {
							startTheApp();
						}
					}
				}
            }
        }).send();
    }

	private void startTheApp(){
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				// A stored user counts as logged in only with both a DTO and a status; otherwise
				// the login screen opens.
				if(mApplication.getCurrentUser() != null && mApplication.getCurrentUser().getUserDTO() != null && mApplication.getCurrentUser().getStatus() != null ) {

					// Fresh data is fetched before the status test, so the server's current status
					// decides the route. A non-active status goes to the profile screen. An active
					// one refreshes games, then contacts, and only then opens main.
					mApplication.getCurrentUser().getFreshUserData(new ISimpleCallback() {
						@Override
						public void onComplete() {


							if(!mApplication.getCurrentUser().getStatus().equals(Constants.STATUS_ACTIVE)) {
								showProfile();
							} else {

								Log.i(Constants.LOG,"We got FRESH USR");
								mApplication.refreshUserGames(new ISimpleCallback() {
									@Override
									public void onComplete() {
										mApplication.populateContactList(new ISimpleCallback() {
											@Override
											public void onComplete() {
												showMain();
											}
										});
									}
								});
							}

						}
					});

					// Runs right after the fresh-data request is issued, not after it completes.
					mApplication.loadFavorites();

				} else {
					Log.d(Constants.LOG,"user = null, showing login screen");
					showLogin();
				}

			}
		}, SPLASH_TIME_OUT);
	};

	private void showUpdateDemandPopup(){
		// Non-cancelable dialog whose only button opens this app's store listing and finishes the
		// splash, so the user cannot go past an outdated version.
		AlertDialog.Builder ad = new AlertDialog.Builder(ActivitySplashScreen.this)
			.setCancelable(false)
			.setTitle(getString(R.string.update_required))
			.setMessage(getString(R.string.update_please_update))
			.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID));
					startActivity(intent);
					dialog.dismiss();
					ActivitySplashScreen.this.finish();
				}
			});
		ad.show();
	}

	private void showLogin(){
		startActivity(new Intent(this, LoginActivity.class));
		// Zero animations make the switch to login happen without a transition.
		overridePendingTransition(0,0);
		finish();
	}
	private void showMain(){
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
	private void showProfile(){
		startActivity(new Intent(this, ProfileActivity.class));
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getString(R.string.app_id));
		onScreen = true;
		// Picks up a retry deferred by a failure while paused.
		if (retryOnResume) {
			retryOnResume = false;
			getConfig();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		onScreen = false;
	}
}
