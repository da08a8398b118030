/*
 * Keeps the signed-in account as a UserDTO that Gson builds from server or stored JSON, plus
 * in-memory lists of games where games_o takes games whose isAmIOwner is true and games_p takes
 * the rest. The sign-up/sign-in constructors send an ApiRequest; on a reply they absorb the "user"
 * and "instance" sections, write the DTO as JSON to default SharedPreferences, then mark the
 * object ready and notify any callback left by updateUser. getUser rebuilds an instance from that
 * stored JSON. Edits go either through the queue and updateFromQueue or as a full DTO upload in
 * saveUserOnServer.
 */
package com.evtevik.android.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.evtevik.android.ISimpleCallback;
import com.evtevik.android.ISimpleCallbackWithMessage;
import com.evtevik.android.MyApplication;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.utils.ApiUtils;
import com.evtevik.android.utils.HashString;
import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class User {

    public static final String GENDER = "gender";
    public static final String MALE = "male";
    public static final String FEMALE = "female";
    public static final String NICK = "nick";
    public static final String MODEL_NAME = "user";

    public static final String CITY = "city";

    public static final String STATE = "state";
    public static final String WORK = "work";
    public static final String GAMES = "games";
    public static final String GAMES_F = "games_f";
    public static final String GAMES_S = "games_s";
    public static final String BIRTH = "birth";
    public static final String FAVCOLOR = "favcolor";
    public static final String TAGS = "tags";
    public static final String ETHNICITY = "ethnicity";
    public static final String STATUS = "status";
    public static final String ABOUT = "about";
    public static final String STATUS_INIT = "init";
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_ELIMINATED = "eliminated";

    public static final String AVATAR = "avatar";


    /**
     * Reads both numbers from the DTO with no clamping: limit 3 and count 1 give 2 free slots.
     */
    public int getFreeOSlotsNumber() {
        return getUserDTO().getGames_o_limit() - getUserDTO().getGames_o_cnt();
    }


    public int getFreePSlotsNumber() {
        return getUserDTO().getGames_p_limit() - getUserDTO().getGames_p_cnt();
    }

    private ArrayList<Game> games_o = new ArrayList<>();
    private ArrayList<Game> games_p = new ArrayList<>();
    /**
     * Pending field edits keyed by field name; updateFromQueue sends them, and only flushQueue
     * empties them.
     */
    private JsonObject changes = new JsonObject();
    private SharedPreferences sp;
    private Context context;


    /**
     * Starts true; when false, saveUserOnServer first resets the default age filter around the
     * user's age.
     */
    private boolean isInitialized = true;

    /**
     * Set to SIGNUP_PROCESSING by the two network constructors and to SIGNUP_FRESH in
     * onPostSignup; the stored-JSON constructor leaves it at SIGNUP_UNKNOWN.
     */
    private int tokenStatus = SIGNUP_UNKNOWN;
    /**
     * Decides whether updateUser calls back at once or keeps the callback for onPostSignup.
     */
    private boolean isReady = false;


    /**
     * Preference key for the serialized user; the catch branches below also handle it when it is
     * held as a string set.
     */
    private static final String USER_SAVE_INDEX = "CURRENT_USER";

    public static final String SECTION_USER = "user";
    private static final String SECTION_GAMES = "games";
    private static final String SECTION_INSTANCE = "instance";
    private static final String SECTION_GAME = "game";

    private static final String DEFAULT_ETHNICITY = "White";


    /**
     * Created lazily by save and reused for every later save.
     */
    private SharedPreferences.Editor spe;
    private static final int SIGNUP_UNKNOWN = 0;
    private static final int SIGNUP_PROCESSING = 1;
    private static final int SIGNUP_FRESH = 2;
    /**
     * The server sends instance credentials as "_id"/"key", while the stored JSON is the Gson form
     * of UserDTO and uses "instanceId"/"instanceKey".
     */
    private static final String INSTANCE_ID_SERVER = "_id";
    private static final String INSTANCE_KEY_SERVER = "key";
    private static final String INSTANCE_ID_LOCAL = "instanceId";
    private static final String INSTANCE_KEY_LOCAL = "instanceKey";

    /**
     * Null until a reply or stored JSON has been absorbed; most getters dereference it directly,
     * so they need an absorbed user first.
     */
    UserDTO userDTO;


    private OnUserStateChange mCallback;
    private String fb_token;

    int selectedDistanceRadioId;


    public UserDTO getUserDTO() {
        return userDTO;
    }

    public void setUserDTO(UserDTO pUserDTO) {
        this.userDTO = pUserDTO;
    }

    /**
     * isNew chooses the "signup" or "signin" method. On an "error" object nothing is absorbed and
     * the user never becomes ready.
     */
    public User(Context c, String pEmail, String pPassword, boolean isNew, final ISimpleCallbackWithMessage cb) {
        this.context = c;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        tokenStatus = SIGNUP_PROCESSING;
        String method = "signup";
        if (!isNew) {
            method = "signin";
        }
        ApiRequest req = new ApiRequest(context, method, "email");
        req.setStringProperty("email", pEmail);
        req.setStringProperty("pswd", pPassword);
        req.setParam("platformInfo", ApiUtils.getDeviceInfo());
        req.setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (json != null) {
                    JsonObject lError = json.getAsJsonObject("error");
                    if (lError != null) {
                        String lMessage = ApiUtils.Json.getString(lError, "text");
                    } else {
                        absorbUserFromServer(json);
                        onPostSignup();
                    }
                }
                // Called on every completion, including failures where json is null, so the caller
                // must inspect e and json itself.
                cb.onComplete(e, json);


            }

        });
        req.send();
    }

    /**
     * The request data come from getFacebookData, which reads the current AccessToken. There is no
     * caller callback, so success is reported only through a callback registered with updateUser.
     */
    public User(final AccessToken pToken, Context c) {
        this.context = c;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        tokenStatus = SIGNUP_PROCESSING;

        ApiRequest req = new ApiRequest(context, "signup", "fb");
        req.setParam("fb", getFacebookData(pToken));
        req.setParam("platformInfo", ApiUtils.getDeviceInfo());
        req.setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (json != null) {
                    absorbUserFromServer(json);
                    onPostSignup();
                }
            }
        });
        req.send();
    }

    /**
     * Rebuilds a user from stored JSON with no network call and is ready at once.
     */
    public User(JsonObject user, Context c) {
        this.context = c;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        absorbUserFromMemory(user);
        setReady(true);

    }
    public void getFreshUserData() {
        getFreshUserData(null);
    }
    /**
     * Uses the stored instance credentials. The timezone check runs even when the request fails,
     * using whatever DTO is already held.
     */
    public void getFreshUserData(final ISimpleCallback cb) {
        new ApiRequest(context, SECTION_USER, "get").setInstance(getInstanceId(), getInstanceKey()).setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                if (json != null) {
                    absorbUserFromServer(json);
                }
                updateTimezone();

                if (cb != null) {
                    cb.onComplete();
                }

            }
        }).send();
    }

    private void updateTimezone() {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // Whole hours, truncated toward zero.
        int offsetFromUtc = tz.getOffset(now.getTime()) / (1000 * 60 * 60);
        // An offset of +5:30 stores 5 and -3:30 stores -3. Only a change triggers the full
        // saveUserOnServer upload, so refreshes in the same zone send nothing.
        if (userDTO.getTimezone() != offsetFromUtc) {
            userDTO.setTimezone(offsetFromUtc);
            saveUserOnServer(context);
        }
    }

    /**
     * mCallback is set only if updateUser was called before readiness, so this is the one point
     * that delivers that deferred notification.
     */
    private void onPostSignup() {
        tokenStatus = SIGNUP_FRESH;
        setReady(true);
        if (mCallback != null) {
            mCallback.userReady();
        }
    }

    /**
     * Replaces the DTO from the "user" section, then sets the instance credentials from the reply
     * or, when the reply has none, from the previously stored JSON, and persists the result.
     */
    private void absorbUserFromServer(JsonObject json) {
        JsonObject user = ApiUtils.Json.getObject(json, SECTION_USER);
        absorbUserFromMemory(user);
        JsonObject instance = ApiUtils.Json.getObject(json, SECTION_INSTANCE);
        if (instance != null) {
            userDTO.setInstanceId(ApiUtils.Json.getString(instance, INSTANCE_ID_SERVER));
            userDTO.setInstanceKey(ApiUtils.Json.getString(instance, INSTANCE_KEY_SERVER));
            // A reply with an id but no key keeps the last known key, so request credentials and
            // getProfileImageLink keep working.
            if (userDTO.getInstanceKey() == null) {
                userDTO.setInstanceKey(getLastAvailableInstanceKey());
            }
        } else {
            // no instance in the response: reuse the one from the locally saved user
            String user_string = "";
            // SharedPreferences.getString throws ClassCastException when the value is a string
            // set; the first element of the set is used then.
            try {
                user_string = sp.getString(USER_SAVE_INDEX, null);
            } catch (Exception e) {
                Set<String> users = sp.getStringSet(USER_SAVE_INDEX, new HashSet<String>());
                if (users.size() > 0) {
                    user_string = users.iterator().next();
                }
            }

            JsonObject tuser = new JsonParser().parse(user_string).getAsJsonObject();

            userDTO.setInstanceId(ApiUtils.Json.getString(tuser, INSTANCE_ID_LOCAL));
            userDTO.setInstanceKey(ApiUtils.Json.getString(tuser, INSTANCE_KEY_LOCAL));

        }
        save();
    }

    /**
     * A null section leaves the current DTO. Otherwise the whole DTO is replaced, so fields
     * missing from the JSON take Gson defaults.
     */
    private void absorbUserFromMemory(JsonObject user) {
        if (user != null) {
              userDTO = new Gson().fromJson(user, UserDTO.class);
        }


    }

    private void absorbUserGame(JsonObject game) {
    }

    /**
     * Serializes only the DTO, so game objects are not stored, only the id lists the DTO holds.
     * apply writes asynchronously, and the method returns true in every case.
     */
    public boolean save() {
        if (spe == null) {
            spe = sp.edit();
        }
        String lUserAsString = toJson();
        spe.putString(USER_SAVE_INDEX, lUserAsString).apply();
        return true;
    }

    /**
     * Sends the token string and its expiry as epoch milliseconds, and keeps the token in
     * fb_token.
     */
    private JsonObject getFacebookData(final AccessToken pToken) {
        JsonObject fb = new JsonObject();
        fb_token = AccessToken.getCurrentAccessToken().getToken();
        fb.addProperty("token", fb_token);
        fb.addProperty("expires", AccessToken.getCurrentAccessToken().getExpires().getTime());
        return fb;
    }

    private String toJson() {
       String user = new Gson().toJson(userDTO);
        return user;
    }

    private void setReady(boolean ready) {
        this.isReady = ready;
    }

    //basic API
    public String getId() {
        return userDTO.get_id();
    }


    public String getNick() {
        return userDTO.getNick();
    }


    /**
     * The DTO holds birth as epoch milliseconds, which getAge(long) also relies on.
     */
    public Date getBirth() {
        return new Date(userDTO.getBirth());

    }


    public String getAbout() {
        return userDTO.getAbout();
    }


    public String getGender() {
        return userDTO.getGender();
    }



    public String getStatus() {
        return userDTO.getStatus();
    }

    public int getColor() {
        return userDTO.getFavcolor();
    }

    public List<String> getTags() {
        return userDTO.getTags();
    }

    public String[] getFilterEthnicity() {
        return null;

    }


    /**
     * A null gender or any value other than "female" gives false, so isGirl and isBoy can both be
     * false.
     */
    public boolean isGirl() {
        Boolean res = false;
        if (getGender() != null) {
            res = getGender().equals(User.FEMALE);
        }
        return res;
    }


    public boolean isBoy() {
        Boolean res = false;
        if (getGender() != null) {
            res = getGender().equals(User.MALE);

        }
        return res;
    }

    /**
     * JsonObject.addProperty replaces an earlier value under the same name, so only the last
     * queued value per field is sent; returns this for chaining.
     */
    public User queueChange(String name, String value) {
        changes.addProperty(name, value);
        return this;
    }


    public User queueChange(String name, Long value) {
        changes.addProperty(name, value);
        return this;
    }


    /**
     * With an empty queue no request is made and fc is never called. The queue is not cleared
     * here, so callers must call flushQueue or the same edits go out again.
     */
    public void updateFromQueue(Context context, final FutureCallback<JsonObject> fc) {
        if (changes.entrySet().size() > 0) {
            new ApiRequest(context, SECTION_USER, "update")
                    .setParam(SECTION_USER, changes)
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject json) {
                            if (json != null) {
                                absorbUserFromServer(json);
                            }
                            if (fc != null) {
                                fc.onCompleted(e, json);
                            }
                        }
                    })
                    .send();
        }
    }

    /**
     * Uploads the entire DTO rather than queued edits. For an uninitialized user the age filter is
     * centred on the current age before serialization, so age 30 sends a range of 20 to 40.
     */
    public void saveUserOnServer(final Context ctx) {
        if (!isInitialized()) {
            userDTO.getDefault_filter().getAge().setMax(getAge() + 10);
            userDTO.getDefault_filter().getAge().setMin(getAge() - 10);
        }

        new ApiRequest(ctx, SECTION_USER, "update")
                .setParam(SECTION_USER, new JsonParser().parse(toJson()))
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject json) {
                        // The result is not checked; the application context must be a
                        // MyApplication for this cast, and the analytics registration and the
                        // local "reload_game_props" broadcast happen even on failure.
                        MyApplication application = (MyApplication) context.getApplicationContext();
                        application.addMixPanelUser();

                        Intent intent = new Intent("reload_game_props");
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                    }
                })
                .send();
    }

    public void flushQueue() {
        changes = new JsonObject();
    }

    public boolean hasGamesO() {
        return games_o.size() > 0;
    }

    public boolean hasGamesP() {
        return games_p.size() > 0;
    }

    public boolean hasGameP(String gameId) {
        return getGameP(gameId) != null;
    }


    /**
     * An index past the end returns null, but a negative index throws from ArrayList.get.
     */
    public Game getGameO(int position) {
        return position < games_o.size() ? games_o.get(position) : null;
    }

    public Game getGameP(int position) {
        return position < games_p.size() ? games_p.get(position) : null;
    }

    /**
     * Matches on getServerId, while the DTO id lists are built from getGameId.
     */
    public Game getGameO(String gameId) {
        for (Game game : games_o) {
            if (game.getServerId().equals(gameId)) {
                return game;
            }
        }
        return null;
    }

    public Game getGameP(String gameId) {
        for (Game game : games_p) {
            if (game.getServerId().equals(gameId)) {
                return game;
            }
        }
        return null;
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by callers change this user's
     * games.
     */
    public synchronized List<Game> getGamesO() {
        return games_o;
    }

    public synchronized List<Game> getGamesP() {
        return games_p;
    }

    /**
     * Closed games are ignored. Duplicates are detected with List.contains, that is Game.equals,
     * and save runs only when a game was actually added.
     */
    public synchronized void addGame(Game game) {
        if (!game.IsClosed()) {
            if (game.isAmIOwner()) {
                if (!games_o.contains(game)) {
                    games_o.add(game);
                    if (!userDTO.getGamesO().contains(game.getGameId())) {
                        userDTO.getGamesO().add(game.getGameId());
                    }
                    save();
                }
            } else {
                if (!games_p.contains(game)) {
                    games_p.add(game);
                    if (!userDTO.getGamesP().contains(game.getGameId())) {
                        userDTO.getGamesP().add(game.getGameId());
                    }
                    save();
                }
            }
        }
    }

    /**
     * Adds to games_p without checking ownership. Returns the game's index, or -1 when it was
     * closed and not already present.
     */
    public synchronized int addGameP(Game game) {
        if (!games_p.contains(game)) {
            if (!game.IsClosed()) {
                games_p.add(game);
                if (!userDTO.getGamesP().contains(game.getGameId())) {
                    userDTO.getGamesP().add(game.getGameId());
                }
                save();

            }
        }
        return games_p.indexOf(game);
    }

    /**
     * Removes both the game object and its id from the DTO list, so the stored state drops it as
     * well.
     */
    public void archiveGame(Game g) {
        if (g.isAmIOwner()) {
            if (games_o.contains(g)) {
                games_o.remove(g);
                userDTO.getGamesO().remove(g.getGameId());
                save();

            }
        } else {
            if (games_p.contains(g)) {
                games_p.remove(g);
                userDTO.getGamesP().remove(g.getGameId());
                save();
            }
        }
    }

    /**
     * Replaces the list without touching the DTO id list, so the save persists only the unchanged
     * ids.
     */
    public void setGamesO(ArrayList<Game> pGames) {
        games_o = pGames;
        save();
    }

    public void setGamesP(ArrayList<Game> pGames) {
        games_p = pGames;
        save();
    }
    public int getAge() {
        return getAge(userDTO.getBirth());
    }
    /**
     * Only one pending callback is kept, so a second call before readiness replaces the first.
     */
    public void updateUser(OnUserStateChange callback) {
        if (!isReady) {
            mCallback = callback;
        } else {
            callback.userReady();
        }
    }

    public interface OnUserStateChange {
        void userReady();
    }

    public String getInstanceId() {
        return userDTO != null ? userDTO.getInstanceId() : null;
    }

    public String getInstanceKey() {
        return userDTO != null ? userDTO.getInstanceKey() : null;
    }

    /**
     * Prefers the key currently in the DTO, then the "instanceKey" of the stored JSON; otherwise
     * returns null.
     */
    private String getLastAvailableInstanceKey() {
        if (getInstanceKey() != null) {
            return getInstanceKey();
        } else {
            String res = null;
            try {
                String user = sp.getString(USER_SAVE_INDEX, null);
                res = ApiUtils.Json.getString(new JsonParser().parse(user).getAsJsonObject(), INSTANCE_KEY_LOCAL);
                if (res != null) {
                    return res;
                }
            } catch (Exception e) {
                Set<String> users = sp.getStringSet(USER_SAVE_INDEX, new HashSet<String>());
                if (users.size() > 0) {
                    String user = users.iterator().next();
                }
            }
        }

        return null;
    }

    /**
     * Sorts in place, oldest creation time first.
     */
    public void sortGamesO() {
        Collections.sort(games_o, new Comparator<Game>() {
            @Override
            public int compare(Game lhs, Game rhs) {
                return lhs.getCreatetime().compareTo(rhs.getCreatetime());
            }
        });
    }

    public void sortGamesP() {
        Collections.sort(games_p, new Comparator<Game>() {
            @Override
            public int compare(Game lhs, Game rhs) {
                return lhs.getCreatetime().compareTo(rhs.getCreatetime());
            }
        });
    }

    public Game getGame(String pGameId, boolean isOwned) {
        return isOwned ? getGameO(pGameId) : getGameP(pGameId);
    }

    /**
     * The owned list is searched first, so an id present in both lists returns the owned game.
     */
    public Game getGame(String pGameId) {
        Game res = getGameO(pGameId);
        if (res == null) {
            res = getGameP(pGameId);
        }
        return res;
    }

    /**
     * Linear search over the DTO templates; null when no id matches.
     */
    public Gametpl getGameTemplate(String pTemplateId) {
        for (Gametpl gametpl : userDTO.getGametpls()) {
            if (gametpl.getId().equals(pTemplateId)) {
                return gametpl;
            }
        }
        return null;
    }

    /**
     * Checks games_p only, so templates used only by owned games count as not played.
     */
    public boolean doIPlayTemplate(String pId) {
        for (Game game : getGamesP()) {
            if (game.getTemplateId().equals(pId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one template has no matching game in games_p; an empty list gives false.
     * Templates A and B with only A played gives true.
     */
    public boolean areFreeTemplates(List<Gametpl> pTemplatesList) {
        for (Gametpl gtpl : pTemplatesList) {
            if (!doIPlayTemplate(gtpl.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when nothing is stored or the stored text cannot be parsed as a JSON object,
     * since every exception is caught.
     */
    public static User getUser(Context c) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String user = "";
        try {
            user = sp.getString(USER_SAVE_INDEX, null);
        } catch (Exception e) {
            // stored as a string set: read it and rewrite it as a plain string
            Set<String> users = sp.getStringSet(USER_SAVE_INDEX, new HashSet<String>());
            if (users.size() > 0) {
                user = users.iterator().next();
            }

            // Rewriting the value as a plain string lets later getString reads succeed without
            // this fallback.
            sp.edit().putString(USER_SAVE_INDEX, user).apply();
        }

        try {
            JsonObject u = new JsonParser().parse(user).getAsJsonObject();
            if (u != null) {
                return new User(u, c);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clears every key in the default preferences, not only the user entry.
     */
    public void deleteUser(Context c) {
        sp = PreferenceManager.getDefaultSharedPreferences(c);
        sp.edit().clear().commit();
    }

    /**
     * A null birth falls back to 1 January 1980. Period.getYears counts whole years only, so a
     * birth one day short of 30 years ago gives 29.
     */
    public static int getAge(Date birth) {
        DateTime time;
        if (birth != null) {
            time = new DateTime(birth);
        } else {
            time = new DateTime(1980, 1, 1, 0, 0);
        }
        Period period = new Period(time, new DateTime());
        return period.getYears();
    }

    /**
     * Treats the value as epoch milliseconds.
     */
    public static int getAge(long birthEpoch) {
        return getAge(new Date(birthEpoch));
    }

    /**
     * ("Sam", 30, "Oslo", "NO") gives "Sam, 30, Oslo (NO)".
     */
    public static String getUserString(String name, int age, String city, String countryCode) {
        return name + ", " + age + ", " + city + " (" + countryCode + ")";
    }

    /**
     * The file name is "av_", the user id, the instance id, then a SHA-256 of id + instanceId +
     * instanceKey, each part joined by "_", so changing any of the three gives a different link.
     */
    public String getProfileImageLink() {
        String link = MyApplication.PIC_DOWNLOAD_PREFIX + "av_";
        String person_on_the_picture_id = getId();
        link = link + person_on_the_picture_id + "_";
        link = link + getInstanceId() + "_";
        link = link + HashString.ToSHA256(person_on_the_picture_id + getInstanceId() + getInstanceKey());
        return link + ".png";
    }


    public boolean isInitialized() {
        return isInitialized;
    }

    public void setInitialized(boolean pIsInitialized) {
        this.isInitialized = pIsInitialized;
    }
}
