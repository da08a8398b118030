/*
 * Keeps process-wide state for the activities: the current user, loaded lazily, plus contacts,
 * favorites, pending invitations, the player-slot limit and the display. Contacts and favorites
 * are filled from server replies in ApiRequest callbacks. refreshUserGames fetches fresh user
 * data, loads every hosted and played game, then sends a local "refresh_game_list" broadcast and
 * calls back. Event tracking methods only write to the debug log. Logging out drops the user,
 * contacts and favorites and clears the ApiRequest instance.
 */
package com.evtevik.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;

import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.data.Contact;
import com.evtevik.android.data.Fav;
import com.evtevik.android.data.Favorites;
import com.evtevik.android.data.Game;
import com.evtevik.android.data.Task;
import com.evtevik.android.data.User;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.utils.ApiUtils;
import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Global state: the current user, contacts, favorites, game limits and screen size.
 */
public class MyApplication extends Application {

    /**
     * These addresses are static and not final, so other code may replace them at run time;
     * MyGeocoder reads GEOCODE_URL on each lookup.
     */
    public static String API_HOST = "localhost";
    public static String PIC_DOWNLOAD_PREFIX = "https://localhost/pic/";
    public static String PIC_UPLOAD_PREFIX = "https://localhost/upload/";
    public static String GEOCODE_URL = "https://localhost/maps/api/geocode/json";

    public int messagesNumberForNotification = 0;

    private User user;
    private User.OnUserStateChange userCallback;
    private UserDTO cachedUser;
    /**
     * Final and handed out by getContacts itself, so callers see later clears and additions.
     */
    private final ArrayList<Contact> contacts = new ArrayList<>();
    /**
     * Replaced by a new list when favorites load, so a list fetched earlier from getFavs keeps the
     * old entries.
     */
    private List<Fav> favs = new ArrayList<>();
    private final List<String> invitationsToSend = new ArrayList<>();
    private boolean refreshingInProgress;
    /**
     * Used until setMaxPlayerSlotNumber gives another limit.
     */
    private int maxPlayerSlotNumber = 3;
    private Display display;

    public User getCurrentUser() {
        // If User.getUser returns null, each call tries storage again.
        if (user == null) {
            user = User.getUser(this);
        }
        return user;
    }

    public void loginWithFacebook(Context c, AccessToken token) {
        user = new User(token, c);
        // Without a callback registered through setUserCallback, no user update is started.
        if (userCallback != null) {
            user.updateUser(userCallback);
        }
    }

    public void signupOrLoginWithEmail(Context c, String email, String pswd, boolean isSignup, ISimpleCallbackWithMessage cb) {
        user = new User(c, email, pswd, isSignup, cb);
    }

    public void setUserCallback(User.OnUserStateChange cb) {
        userCallback = cb;
    }

    public void setUser(User u) {
        user = u;
    }

    public void deleteUser() {
        if (user != null) {
            user.deleteUser(this);
        }
        user = null;
    }

    public User getLocalUser() {
        // Always reloads from storage, dropping the in-memory user.
        user = User.getUser(this);
        return user;
    }

    public void logoutUser(Activity a) {
        // Order matters only in that the user is deleted from storage first; the shared lists are
        // then emptied in place.
        deleteUser();
        contacts.clear();
        favs.clear();
        ApiRequest.clearInstance();
    }

    public void cacheUser(UserDTO u) {
        cachedUser = u;
    }

    public UserDTO getCachedUser() {
        return cachedUser;
    }

    public void addMixpanelEvent(String event, Map<String, String> props) {
        // Events only go to the debug log, with properties when given.
        Log.d(Constants.LOG, "event: " + event + (props != null ? " " + props : ""));
    }

    public void addMixPanelUser() {
        addMixpanelEvent("User saved", null);
    }

    public void setOnboardingSuperProperty(boolean onboarding) {
        Log.d(Constants.LOG, "onboarding: " + onboarding);
    }

    public void incrementHosted() {
        addMixpanelEvent("Game hosted", null);
    }

    public void incrementJoined() {
        addMixpanelEvent("Game joined", null);
    }

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    public Contact getContact(String contactId) {
        for (Contact c : contacts) {
            if (c.getId().equals(contactId)) {
                return c;
            }
        }
        return null;
    }

    public Contact getContactByFriendId(String friendId) {
        for (Contact c : contacts) {
            // A null friendId never matches, and contacts with a null friend id are skipped.
            if (friendId != null && friendId.equals(c.getFriendId())) {
                return c;
            }
        }
        return null;
    }

    public void addContact(Contact c) {
        // Keeps one contact per id; a replaced contact moves to the end, so adding a new A to [A,
        // B] gives [B, A].
        Contact old = getContact(c.getId());
        if (old != null) {
            contacts.remove(old);
        }
        contacts.add(c);
    }

    public void populateContactList(final ISimpleCallback cb) {
        JsonObject contact = new JsonObject();
        contact.addProperty("ts", 0);
        new ApiRequest(this, Contact.MODEL_NAME, "get").setParam("contact", contact).setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (json != null) {
                    // The list is cleared only when a reply arrived, so a failed request keeps the
                    // old contacts; cb runs either way.
                    contacts.clear();
                    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                        // Only object entries whose modelName equals Contact.MODEL_NAME become
                        // contacts; other reply fields are ignored.
                        if (entry.getValue().isJsonObject() && Contact.MODEL_NAME.equals(ApiUtils.Json.getString(entry.getValue().getAsJsonObject(), "modelName"))) {
                            addContact(new Contact(entry.getValue().getAsJsonObject()));
                        }
                    }
                }
                cb.onComplete();
            }
        }).send();
    }

    public void loadFavorites() {
        new ApiRequest(this, "fav", "get").setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (json != null) {
                    favs = new Gson().fromJson(json, Favorites.class).getFav();
                }
            }
        }).send();
    }

    public List<Fav> getFavs() {
        return favs;
    }

    /**
     * Fetches the user's fresh data, so that games the server made since are known, then loads them.
     */
    public void refreshUserGames(final ISimpleCallback cb) {
        // Without a user there is no fresh data to fetch, so the load runs at once and finds no
        // games.
        if (getCurrentUser() == null) {
            loadUserGames(cb);
            return;
        }
        getCurrentUser().getFreshUserData(new ISimpleCallback() {
            @Override
            public void onComplete() {
                loadUserGames(cb);
            }
        });
    }

    /**
     * Loads every hosted and played game the user keeps, then tells the game lists.
     */
    private void loadUserGames(final ISimpleCallback cb) {
        final User u = getCurrentUser();
        // A LinkedHashSet merges ids listed both by the server data and by held games, so each
        // game loads once.
        final Set<String> ids = new LinkedHashSet<>();
        if (u != null) {
            ids.addAll(u.getUserDTO().getGamesO());
            ids.addAll(u.getUserDTO().getGamesP());
            // Held games are refreshed too: one that the server closed since is no longer listed.
            for (Game held : u.getGamesO()) {
                ids.add(held.getGameId());
            }
            for (Game held : u.getGamesP()) {
                ids.add(held.getGameId());
            }
        }
        if (ids.isEmpty()) {
            // Posted like a loaded reply, so the game lists opening along with this call hear it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onGamesRefreshed(cb);
                }
            });
            return;
        }
        // Counts replies still pending; both success and error decrement it, so with three ids the
        // sort and broadcast run only after the third reply.
        final int[] left = {ids.size()};
        for (String id : ids) {
            Game.OnStateChange loaded = new Game.OnStateChange() {
                @Override
                public void gameReady(Game newGame) {
                    u.addGame(newGame);
                    done();
                }

                @Override
                public void gameError(Game game, String error) {
                    done();
                }

                @Override
                public void tasksStart() {
                }

                @Override
                public void tasksReady(ArrayList<Task> tasks) {
                }

                private void done() {
                    if (--left[0] == 0) {
                        u.sortGamesO();
                        u.sortGamesP();
                        onGamesRefreshed(cb);
                    }
                }
            };
            // A game the user already holds is refreshed in place; the lists keep that object.
            Game held = u.getGame(id);
            if (held != null) {
                held.update(loaded);
            } else {
                new Game(this, id, loaded);
            }
        }
    }

    private void onGamesRefreshed(ISimpleCallback cb) {
        // Both the owned and the joined lists are flagged to refresh.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("refresh_game_list").putExtra("owned", true).putExtra("joined", true));
        if (cb != null) {
            cb.onComplete();
        }
    }

    public void setRefreshingInProgress(boolean b) {
        refreshingInProgress = b;
    }

    public void setMaxPlayerSlotNumber(int n) {
        maxPlayerSlotNumber = n;
    }

    public int getMaxPlayerSlotNumber() {
        return maxPlayerSlotNumber;
    }

    public List<String> getInvitationsToSend() {
        return invitationsToSend;
    }

    public boolean isGameWithInvitations() {
        return !invitationsToSend.isEmpty();
    }

    private boolean isGirl() {
        // Without a user the boy colors and selectors are used.
        return getCurrentUser() != null && getCurrentUser().isGirl();
    }

    public int getGenderColor() {
        return isGirl() ? R.color.girl_base : R.color.boy_base;
    }

    public int getGenderSelector() {
        return isGirl() ? R.drawable.button_selector_girl : R.drawable.button_selector_boy;
    }

    public int getGenderSelectorFrame() {
        return isGirl() ? R.drawable.button_selector_girl_frame : R.drawable.button_selector_boy_frame;
    }

    public void setDisplay(Display d) {
        display = d;
    }

    public Point getSize() {
        // Display metrics give the starting size; when a display was set, its getSize overwrites
        // both values.
        Point size = new Point(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        if (display != null) {
            display.getSize(size);
        }
        return size;
    }

    public int getSmallSize() {
        // 100 dp in pixels; at density 2.0 this is 200.
        return (int) (100 * getResources().getDisplayMetrics().density);
    }
}
