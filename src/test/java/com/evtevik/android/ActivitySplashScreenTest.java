package com.evtevik.android;

import static host.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.ApiServer;

public class ActivitySplashScreenTest extends AppTest {

    @Test
    public void withoutSavedUserOpensLogin() {
        Robolectric.buildActivity(ActivitySplashScreen.class).setup();
        assertTrue(settle(10000, () -> nextStarted() != null));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void serverDownShowsConnectionProblem() throws Exception {
        server.stop();
        try {
            ActivitySplashScreen a = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
            View label = a.findViewById(R.id.textConnectionProblemLabel);
            assertTrue(settle(10000, () -> label.getVisibility() == View.VISIBLE));
            assertNull(nextStarted());
        } finally {
            ApiServer.ensureStarted();
        }
    }

    @Test
    public void tooOldVersionDemandsUpdate() {
        server.minAppVersion = BuildConfig.VERSION_CODE + 1;
        try {
            Robolectric.buildActivity(ActivitySplashScreen.class).setup();
            assertTrue(settle(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            settle(2000);
            assertNull(nextStarted());
        } finally {
            server.minAppVersion = 1;
        }
    }
}
