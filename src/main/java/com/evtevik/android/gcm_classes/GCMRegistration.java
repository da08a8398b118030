package com.evtevik.android.gcm_classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evtevik.android.BuildConfig;
import com.evtevik.android.Constants;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push messages once and keeps the registration id in shared
 * preferences. A new app version registers again, since GCM may then hand out a new id. The API
 * has no route that takes the id, so it is only kept on the device.
 */
public class GCMRegistration {

	/**
	 * The GCM sender id: the number of the Google project that sends the pushes.
	 */
	private static final String SENDER_ID = "000000000000";
	private static final String PREFERENCES = "GCM_REGISTRATION";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "app_version";

	private static GCMRegistration instance;

	/**
	 * True while a registration runs, so a second call doesn't start another.
	 */
	private boolean mRegistering;

	private GCMRegistration() {
	}

	public static synchronized GCMRegistration getInstance() {
		if (instance == null) {
			instance = new GCMRegistration();
		}
		return instance;
	}

	/**
	 * Does nothing if this app version already has an id or a registration is running.
	 * Otherwise it registers on a new thread and stores the id. A failure is only logged, and
	 * the next call tries again.
	 */
	public synchronized void registerGCMIfNotRegisteredYet(Context pContext) {
		final Context lContext = pContext.getApplicationContext();
		if (mRegistering || getRegistrationId(lContext) != null) {
			return;
		}
		mRegistering = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String lRegId = GoogleCloudMessaging.getInstance(lContext).register(SENDER_ID);
					if (lRegId != null && lRegId.length() > 0) {
						getPreferences(lContext).edit()
								.putString(PROPERTY_REG_ID, lRegId)
								.putInt(PROPERTY_APP_VERSION, BuildConfig.VERSION_CODE)
								.apply();
					}
				} catch (IOException e) {
					Log.e(Constants.LOG, "GCM registration failed: " + e.getMessage());
				} finally {
					synchronized (GCMRegistration.this) {
						mRegistering = false;
					}
				}
			}
		}).start();
	}

	/**
	 * The stored id, or null if there is none or it was stored by another app version.
	 */
	private String getRegistrationId(Context pContext) {
		SharedPreferences lPrefs = getPreferences(pContext);
		if (lPrefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != BuildConfig.VERSION_CODE) {
			return null;
		}
		return lPrefs.getString(PROPERTY_REG_ID, null);
	}

	private SharedPreferences getPreferences(Context pContext) {
		return pContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
