package com.evtevik.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.fragments.ProfileFragment;
import com.evtevik.android.utils.CoachMarksVisibilityManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import apiserver.ApiServer;

/** Runs each test against a fresh API replacement; one graphics mode, so all tests share one sandbox and server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.ensureStarted();
        server.reset();
    }

    /** Each test is a new process: the app's static state starts empty, as after a restart. */
    @Before
    public void freshProcess() throws Exception {
        ProfileFragment.instance = null;
        ProfileFragment.mUserTagList = null;
        ApiRequest.clearInstance();
        Field coachMarks = CoachMarksVisibilityManager.class.getDeclaredField("_instance");
        coachMarks.setAccessible(true);
        coachMarks.set(null, null);
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** A JSON object of keys and values. */
    protected static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], new Gson().toJsonTree(kv[i + 1]));
        }
        return o;
    }

    /** Runs a route on the server as that instance's user; args is JSON text (single quotes allowed). */
    protected JsonObject call(String instance, String code, String args) {
        return server.call(instance, code, JsonParser.parseString(args).getAsJsonObject());
    }

    /** Signs a user up on the server with an active profile; returns its instance id. */
    protected String activeUser(String nick, String gender) {
        JsonObject signup = new JsonObject();
        signup.addProperty("email", nick.toLowerCase() + "@example.com");
        signup.addProperty("pswd", "secret1");
        String instanceId = server.call(null, "signup_email", signup).getAsJsonObject("instance").get("_id").getAsString();
        JsonObject user = new JsonObject();
        user.addProperty("nick", nick);
        user.addProperty("gender", gender);
        user.addProperty("birth", System.currentTimeMillis() - 25L * 365 * 24 * 3600 * 1000);
        user.addProperty("status", "active");
        JsonObject update = new JsonObject();
        update.add("user", user);
        server.call(instanceId, "user_update", update);
        return instanceId;
    }

    /** Uploads a red 40 px picture to the server as attachment id of that instance's user. */
    protected void upload(String instance, String id) throws Exception {
        server.call(instance, "att_upload", json("att", json("_id", id, "filename", "p.png", "size", 1)));
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        HttpURLConnection up = (HttpURLConnection) new URL(MyApplication.PIC_UPLOAD_PREFIX + id).openConnection();
        up.setDoOutput(true);
        try (OutputStream out = up.getOutputStream()) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(200, up.getResponseCode());
    }

    /** Saves the server's user of that instance as the app's signed-in user. */
    protected void signIn(String instanceId) {
        JsonObject reply = server.call(instanceId, "user_get", new JsonObject());
        JsonObject user = reply.getAsJsonObject("user");
        user.addProperty("instanceId", instanceId);
        user.add("instanceKey", reply.getAsJsonObject("instance").get("key"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CURRENT_USER", user.toString()).commit();
    }
}
