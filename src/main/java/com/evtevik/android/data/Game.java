/*
 * Models one game held on a server: it parses the game JSON into owner profile, players, filter,
 * task ids and a deadline, then builds Task objects from the same reply and answers queries about
 * elimination, winners and counts. Server actions each send an ApiRequest carrying the game id.
 * update() uses the state field so only one refresh is in flight, and reports through the shared
 * callback field: gameReady first, then tasksReady when at least one task exists. The nested
 * Builder assembles a new game with its filter and first task and posts it.
 */
package com.evtevik.android.data;

import android.content.Context;

import com.evtevik.android.ISimpleCallback;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.utils.ApiUtils.Json;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Equality and hash depend only on the server id, so two instances built for the same game count
 * as the same key in sets and maps.
 */
public class Game {

    ////// FIELDS

    private Context context;

    /**
     * Current user from the application, compared with owner, player and winner ids; captured at
     * construction and re-read only by setUser.
     */
    private User user;

    private String gameId;
    private String status = "init";
    /**
     * Replaced on every parse; start() also sets it locally to STAGE_ANSWERS without waiting for
     * the server.
     */
    private String stage = STAGE_CREATE;

    private String ownerId;
    private String ownerAbout;
    private String ownerName;
    private String ownerLocation;
    private String ownerWork;
    private String ownerEthnicity;
    private int ownerColor;
    private int ownerAge;
    private Date ownerBirth;

    private String templateId;
    /**
     * Stays null until fillGameWithData runs with a non-null payload; it decides how player
     * entries are parsed and whether getPlayer returns anything.
     */
    Boolean amIOwner=null;

    MyApplication mApplication ;

    Long createtime = 0L;
    Long timeleft = 0L;
    /**
     * Absolute time in milliseconds, copied into every task that passes through addTask.
     */
    Long deadlineTimeStamp = 0L;

    private JsonObject game;
    /**
     * Counts getTask calls; only the first one fires tasksStart on the callback.
     */
    private int tasksScheduled;

    /**
     * May be set to null by a parse; getWinnerId turns null back into an empty string.
     */
    private String winnerId = "";
    private String contactId = "";

    /**
     * One object reused for every game request; getGameParam rewrites its _id each time.
     */
    private JsonObject gameParam;

    /**
     * Shared by update, the JSON constructor and the task notifications; every update call
     * replaces it with the listener it is given, even null.
     */
    private OnStateChange callback;

    /**
     * Raw map from player id to Player, created lazily by getPlayers and cleared, not replaced, on
     * each parse.
     */
    private Map players;
    private Filter filter;

    /**
     * Built Task objects; entries survive later parses and are replaced by id in addTask.
     */
    private ArrayList<Task> tasks = new ArrayList<>();
    /**
     * Task ids in the order of the JSON "tasks" array, rebuilt on every parse.
     */
    private List<String> task_id = new ArrayList<>();

    public static final String MODEL_NAME = "game";
    public static final String ID = "gameId";

    // states
    private int state = 0;
    private boolean eliminated = false;


    // stages
    public static final String STAGE_CREATE = "create";
    public static final String STAGE_READY = "ready";
    public static final String STAGE_CREATE_TASK = "createtask";
    public static final String STAGE_ANSWERS = "answers";
    public static final String STAGE_DECISION = "decision";

    // actions
    public static final String ACTION_NEW = "new";
    public static final String ACTION_MATCH = "match";
    public static final String ACTION_START = "start";
    public static final String ACTION_PLAY = "play";
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_CANCEL = "cancel";
    public static final String ACTION_RESIGN = "resign";
    public static final String ACTION_CLOSE_WON = "close_won";

    public static final String STAGE_DONE = "general_button_done";


    ////// METHODS

    public Game(Context pCtx, String gameId) {
        // Starts a refresh at once with no listener, so getters return defaults until the server
        // replies.
        mApplication = (MyApplication) pCtx.getApplicationContext();

        context = pCtx;
        user = mApplication.getCurrentUser();

        this.gameId = gameId;
        update(null);
    }

    /**
     * Same as the two-argument constructor, but cb receives gameReady or gameError and tasksReady
     * from the first refresh.
     */
    public Game(Context pCtx, String gameId, OnStateChange cb) {
        mApplication = (MyApplication) pCtx.getApplicationContext();

        context = pCtx;
        user = mApplication.getCurrentUser();

        this.gameId = gameId;
        update(cb);
    }

    /**
     * Builds the game synchronously from JSON already fetched; the callback is stored before
     * parsing so allTasksReady can reach it, and here tasksReady fires before gameReady.
     */
    public Game(Context pCtx, JsonObject pJsonGame, JsonObject pJsonArrayTasks, OnStateChange pOnAllTasksFetched) {
        mApplication = (MyApplication) pCtx.getApplicationContext();
        callback = pOnAllTasksFetched;
        context = pCtx;

        user = ((MyApplication)pCtx).getCurrentUser();
        fillGameWithData(pJsonGame);

        // task_id is only filled by fillGameWithData, so this loop has to follow it; each task is
        // looked up by id in pJsonArrayTasks.
        for (String taskId : task_id) {
            Task lTask = new Task(pCtx, pJsonArrayTasks, taskId);
            lTask.setGame_id(getGameId());
            if (lTask!= null) {
                addTask(lTask);
            }
        }

        if (tasks.size()>0) {
            allTasksReady();
        }

        if (callback != null) { callback.gameReady(this); }

    }

    public String getGameId() {
        return gameId;
    }

    /**
     * Normalizing null to an empty string lets amIWinner call equals without a null check.
     */
    public String getWinnerId() {
        if (winnerId == null){
            winnerId = "";
        }
        return winnerId;
    }

    public String getContactId() {
        return contactId;
    }

    /**
     * Re-reads the application's current user so later ownership, elimination and win checks use
     * it.
     */
    public void setUser() {
        this.user = ((MyApplication) context.getApplicationContext()).getCurrentUser();
    }

    /**
     * A null payload is ignored and leaves earlier state as it was; the owner must be parsed
     * before the players, because amIOwner selects the player format.
     */
    public void fillGameWithData(JsonObject pGame) {
        if (pGame != null) {
            game = pGame;
            gameId = Json.getId(game);

            status = Json.getString(game, "status", status);
            stage = Json.getString(game, "stage");

            JsonObject lOwner = Json.getObject(game, "owner");
            if (lOwner != null) {
                fillGameWithOwner(lOwner);
            }
            else{
                ownerId = Json.getString(game, "owner_id");
            }
            // Needs ownerId from one of the two branches above and a user set at construction.
            amIOwner= ownerId.equals(user.getId());


            JsonObject lPlayers = Json.getObject(game, "players");
            Gson lGson = new Gson();

            // Clearing the existing map drops players absent from the new payload while keeping
            // the same map instance.
            if (players != null) {
                players.clear();
            }
            if (lPlayers != null) {
                for (Map.Entry<String,JsonElement> element : lPlayers.entrySet()){

                    JsonElement lP = element.getValue();
                    Player tmpPlayer = null;

                    // For a non-owner each value is a plain state string, so {"u1":"eliminated"}
                    // yields a stub Player with id u1 and that state; the owner gets full objects
                    // through Gson.
                    if (!amIOwner) {
                        //so user is not owner - he does not need private info of other players
                        tmpPlayer = new Player();
                        tmpPlayer.setId(element.getKey());
                        tmpPlayer.updateState(lP.getAsString());
                    }
                    Player lPlayer = amIOwner? lGson.fromJson(lP.getAsJsonObject(), Player.class) : tmpPlayer;
                    getPlayers().put(element.getKey(), lPlayer);
                }
            }

            JsonObject jFilter = Json.getObject(game, "filter");
            // Gson returns null for a null element, so filter is null when the payload has no
            // "filter".
            filter = lGson.fromJson(jFilter, Filter.class);

            // Cleared so the ids reflect only the latest payload; the tasks list itself is not
            // cleared here.
            task_id.clear();

            JsonArray tasks = Json.getArray(game, "tasks");
            if (tasks != null) {
                for (JsonElement t : tasks) {
                    task_id.add(t.getAsString());
                }
            }

            winnerId = Json.getString(game, "winner_id", null);
            contactId = Json.getString(game, "contact_id", null);
            createtime = Json.getLong(game, "createtime");

            timeleft = Json.getLong(game, "timeleft");
            Date lNow = new Date();
            // The deadline is an absolute time in milliseconds, fixed when the payload is parsed.
            // timeleft must therefore be in milliseconds.
            deadlineTimeStamp = lNow.getTime() + timeleft;

            templateId = Json.getString(game, "tpl_id");
        }

    }

    /**
     * Fills owner fields from the nested owner object; the age uses a fixed fallback birth date
     * when "birth" is absent.
     */
    private void fillGameWithOwner(JsonObject pOwner) {
        ownerId = Json.getString(pOwner, "_id");
        ownerName = Json.getString(pOwner, "nick");

        ownerBirth = Json.getDate(pOwner, "birth");
        // getYears counts whole years only, so a birth date one day short of 34 years ago gives
        // 33.
        ownerAge = new Period((ownerBirth != null ? new DateTime(ownerBirth) : new DateTime(1980, 1, 1, 0, 0)), new DateTime()).getYears();

        String lLocation = Json.getString(pOwner, "city");
        if (lLocation != null) {
            lLocation = lLocation.toUpperCase();
            // Known cities are uppercased and prefixed with the localized "near" label and spaces;
            // otherwise the localized unknown-location label is stored.
            ownerLocation = " " + context.getResources().getString(R.string.general_location_near) + " " + lLocation;
        }else{
            ownerLocation = context.getString(R.string.general_label_location_unknown);
        }

        ownerWork =  Json.getString(pOwner, "work");
        ownerEthnicity =  Json.getString(pOwner, "ethnicity");
        ownerAbout =  Json.getString(pOwner, "about");
        ownerColor = Json.getInt(pOwner, "favcolor");
    }

    /**
     * Scans the map for the id and returns whether its state is "eliminated"; an id missing from
     * an existing map returns true, while a map never created returns false.
     */
    public boolean isPlayerElimidated(String pPlayerId) {
        if (this.players != null) {
            for (Object player : this.players.entrySet()) {
                Map.Entry<String, Player> p = (Map.Entry) player;
                if (p.getKey().equals(pPlayerId)) {
                    return p.getValue().getState().equals("eliminated");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same lookup as isPlayerElimidated, for the current user's id.
     */
    public boolean amIEliminated() {
        if (this.players != null) {
            for (Object player : this.players.entrySet()) {
                Map.Entry<String, Player> p = (Map.Entry) player;
                if (p.getKey().equals(user.getId())) {
                    return p.getValue().getState().equals("eliminated");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Uses getWinnerId, so an unset winner never matches a user id.
     */
    public boolean amIWinner() {
        return getWinnerId().equals(this.user.getId());
    }

    /**
     * Fetches one task by id asynchronously; each fetched task is stamped with this game's id and
     * merged through addTask.
     */
    private void getTask(String pTaskId) {
        if (tasksScheduled++ == 0) {
            startFetchingTasks();
        }
        new Task(context, pTaskId, new Task.TaskHandler() {
            public void onTaskReady(Task task) {
                task.setGame_id(getGameId());
                addTask(task);
            }
        });
    }

    /**
     * Replaces a task with the same id in place, keeping list order, otherwise appends; either way
     * the task gets the current deadline, and this is returned for chaining.
     */
    public Game addTask(Task pTask) {

    boolean replaced = false;

    for (Task t : tasks) {
        if (t.getTaskId().equals(pTask.getTaskId())) {
            tasks.set(tasks.indexOf(t), pTask);
            replaced = true;
        }
    }

    if (!replaced) {
        tasks.add(pTask);
    }
    pTask.setDeadlineTimestamp(deadlineTimeStamp);

    return this;
}

    public String getServerId() {
        return gameId;
    }

    public String getOwnerId() { return ownerId;}

    public String getOwnerNick() {
        return ownerName;
    }

    public String getOwnerLocation() { return ownerLocation; }

    public String getOwnerWork() {
        return ownerWork;
    }

    public String getOwnerEthnicity() {
        return ownerEthnicity;
    }

    public String getOwnerAbout() {
        return ownerAbout;
    }

    public int getOwnerColor() { return this.ownerColor; }

    public int getOwnerAge() { return ownerAge; }

    public String getStatus() {
        return status;
    }

    public String getStage() {
        return stage;
    }

    public JsonObject getGameJson() {
        return game;
    }

    public Long getCreatetime() { return createtime; }

    public void setCreatetime(Long pCreatetime) {
        createtime = pCreatetime;
    }

    public Long getDeadlineTimeStamp() { return deadlineTimeStamp; }

    /**
     * True only while the server-reported stage is STAGE_DECISION.
     */
    public boolean shouldDecide() {
        return stage.equals(STAGE_DECISION);
    }

    /**
     * Active players are counted as at least two, and the result is true when active plus tasks
     * equals five: 3 active with 2 tasks gives 4 - 3 - 2 = -1, and 1 active (counted as 2) with 3
     * tasks also gives -1.
     */
    public boolean shouldEliminate() {
        final int min_players = 2;
        final int max_players = 4;

        final int active_nr = Math.max(getActivePlayersCount(), min_players);
        return max_players - active_nr - tasks.size() == -1;
    }

    /**
     * returns list of players in the Game
     */
    public Map getPlayers() {
        // Created on demand so callers never receive null; the map is untyped and holds Player
        // values.
        if (players == null) {
            players = new HashMap();
        }
        return players;
    }

    /**
     * Takes the first key in HashMap iteration order, not insertion order, and goes through
     * getPlayer, so non-owners get null; the map must hold at least one entry.
     */
    public Player getFirstPlayer() {
        String lFirstKey = (String) players.keySet().toArray()[0];
     return getPlayer(lFirstKey);
    }

    /*** returns a single player by its id. */
    public Player getPlayer(String playerId) {
        //in case of any access attempt just return null

        return !amIOwner? null :(Player) players.get(playerId);
    }

    /**
     * Works for owners and non-owners, since both kinds of entry are non-null Player objects.
     */
    public boolean hasPlayer(String pPlayerId) {
        return players != null && (players.get(pPlayerId) != null);
    }

    /**
     * Relies only on each player's state, so stub players count the same as full ones.
     */
    public int getActivePlayersCount() {
        int count = 0;
        for (Map.Entry<String, Player> entry : ((HashMap<String, Player>) this.getPlayers()).entrySet()) {
            if (!entry.getValue().getState().equals("eliminated")) {
                count++;
            }
        }
        return count;
    }

    public int getEliminatedPlayersCount() {
        int count = 0;
        for (Map.Entry<String, Player> entry : ((HashMap<String, Player>) this.getPlayers()).entrySet()) {
            if (entry.getValue().getState().equals("eliminated")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the last non-eliminated player in iteration order, or null when all are eliminated;
     * the result is only unambiguous when exactly one remains.
     */
    public String findWinnerId() {
        String Winner = null;
        for (Map.Entry<String, Player> entry : ((HashMap<String, Player>) this.getPlayers()).entrySet()) {
            if (!entry.getValue().getState().equals("eliminated")) {
                Winner = entry.getKey();
            }
        }
        return Winner;
    }


    /**
     * Returns null for an empty list.
     */
    public Task getLastTask() {
        if (tasks != null && tasks.size() > 0) {
            return tasks.get(tasks.size() - 1);
        }
        return null;
    }

    public Task getLastTask(String playerId) {
     // Last task of the per-player list; getTasks(playerId) is rebuilt on each of its calls here.
     return getTasks(playerId) != null && getTasks(playerId).size() > 0 ? getTasks(playerId).get(getTasks(playerId).size() - 1) : null;
 }

    public ArrayList<Task> getTasks() {
        return tasks;
    }

    /**
     * returns the tasks up to and including the one in which
     * the player was eliminated, or all tasks if there is none.
     */
    public ArrayList<Task> getTasks(String playerId) {
        if (tasks != null) {
            ArrayList<Task> taskForPlayer = new ArrayList<Task>();
            for (Task t : tasks) {
                taskForPlayer.add(t);
                if (t.getLooser_id() != null && (t.getLooser_id().equals(playerId))) {
                    break;
                }
            }
            return taskForPlayer;
        }
        return null;
    }

    /**
     * Fired by getTask on its first call only.
     */
    private void startFetchingTasks() {
        if (callback != null) { callback.tasksStart(); }
    }

    /**
     * Receives the live tasks list, not a copy.
     */
    private void allTasksReady() {
        if (callback != null) { callback.tasksReady(getTasks()); }
    }

    /**
     * Replaces the stored callback outright; passing null silences later notifications.
     */
    public void onAllTasksFetched(OnStateChange pOnAllTasksFetched) {
        callback = pOnAllTasksFetched;
    }

    /**
     * The reply goes only to pCallback; the local stage changes right after sending, whatever the
     * outcome.
     */
    public void start(final FutureCallback<JsonObject> pCallback) {
        new ApiRequest(context, MODEL_NAME, ACTION_START)
                .setParam(MODEL_NAME, getGameParam())
                .setCallback(pCallback)
                .send();

        stage = STAGE_ANSWERS;
    }

    public boolean isRefreshing() {
        return state == 1;
    }

    /**
     * synchronized makes the check and set of state atomic; a call made while busy reports
     * gameError to cb and leaves the stored callback unchanged.
     */
    public synchronized void update(final Game.OnStateChange cb) {
        if (state == 1) { if (cb != null) { cb.gameError(this, "Game is refreshing"); } }
        else {
            state = 1;
            mApplication.setRefreshingInProgress(true);
            onAllTasksFetched(cb);

            new ApiRequest(context, MODEL_NAME, "get", true)
                    .setParam(MODEL_NAME, getGameParam())
                    .setCallback(new FutureCallback<JsonObject>() {
                        public void onCompleted(Exception e, JsonObject json) {
                            mApplication.setRefreshingInProgress(false);
                            // A reply carrying an "error" object is a failure, reported to the
                            // stored callback.
                            if (json != null && Json.getObject(json, "error") != null) {
                                if (callback!=null) {
                                    callback.gameError(Game.this, "Problem update game");
                                }
                            } else if (json != null) {
                                // The reply keys objects by id: the game sits under gameId, and
                                // each task and the contact under their own ids.
                                fillGameWithData(Json.getObject(json, gameId));

                                for (String taskId : task_id) {
                                    Task lTask = new Task(context,json,taskId);
                                    if (lTask!= null) {
                                        lTask.setGame_id(getGameId());
                                        addTask(lTask);
                                    }
                                }

                                // A non-empty contactId registers that contact with the
                                // application.
                                if ((contactId != null) && (!contactId.equals(""))) {
                                    Contact lContact = new Contact(Json.getObject(json, contactId));
                                    if ((lContact != null) && (mApplication != null)) {
                                        mApplication.addContact(lContact);
                                    }
                                }


                                // gameReady comes before tasksReady, and tasksReady is skipped
                                // when the game has no tasks.
                                if (callback!=null) {callback.gameReady(Game.this); }

                                if (tasks.size()>0) {
                                    allTasksReady();
                                }
                            } else {
                                if (callback!=null) {callback.gameError(Game.this, e.getMessage());}
                            }
                            // Reset on each path through this handler so the next update call can
                            // start.
                            state = 0;
                        }

                    })
                    .send();
        }

    }

    /**
     * The result goes only to pOnGameCancelled; no local field changes on success.
     */
    public synchronized void resign(final OnGameResigned pOnGameCancelled) {
        new ApiRequest(context, MODEL_NAME, ACTION_RESIGN)
                .setParam(MODEL_NAME, getGameParam())
                .setCallback(new FutureCallback<JsonObject>() {
                    public void onCompleted(Exception e, JsonObject json) {
                        // No reply, or a reply with an "error" object, is a failure. The message
                        // comes from the exception when one is present, otherwise "unknown error".
                        if (json == null || Json.getObject(json, "error") != null) {
                            String error = "unknown error";
                            if (e != null && e.getMessage() != null) {
                                error = e.getMessage();
                            }
                            pOnGameCancelled.gameError(Game.this, error);

                        } else {
                            pOnGameCancelled.resignDone();
                        }
                    }
                })
                .send();
    }

    /**
     * Refreshes with no listener, which also clears the stored callback.
     */
    public void update() { update(null); }

    /**
     * Sends only; the local status is left for the next update to change.
     */
    public void close(final FutureCallback<JsonObject> pCallback) {
        new ApiRequest(context, MODEL_NAME, ACTION_CLOSE)
                .setParam(MODEL_NAME, getGameParam())
                .setCallback(pCallback)
                .send();
    }

    public void cancel(final FutureCallback<JsonObject> pCallback) {
        new ApiRequest(context, MODEL_NAME, ACTION_CANCEL)
                .setParam(MODEL_NAME, getGameParam())
                .setCallback(pCallback)
                .send();
    }

    /**
     * Sends the id with the winner from findWinnerId; status becomes "closed" locally right after
     * sending, so IsClosed is true before the reply.
     */
    public void closeWon(final FutureCallback<JsonObject> pCallback) {
        new ApiRequest(context, MODEL_NAME, ACTION_CLOSE_WON)
                .setParam(MODEL_NAME, getGameIdAndWinner())
                .setCallback(pCallback)
                .send();
        status = "closed";
    }

    /**
     * Targets the last task in the list, so at least one task must be present.
     */
    public void eliminate(String loser_id, final FutureCallback<JsonObject> pCallback) {

        JsonObject task = new JsonObject();
        task.addProperty("_id", getLastTask().getTaskId());
        task.addProperty("loser_id", loser_id);
        task.addProperty("game_id", gameId);

        new ApiRequest(context, "task", "eliminate")
                .setParam("task", task)
                .setCallback(pCallback)
                .send();
    }

    /**
     * The reused object always carries the gameId current at call time, including after a parse
     * changed it.
     */
    private JsonObject getGameParam() {
        if (gameParam == null) {
            gameParam = new JsonObject();
        }
        gameParam.addProperty("_id", gameId);
        return gameParam;
    }

    /**
     * Builds a new object on each call, unlike getGameParam.
     */
    private JsonObject getGameIdAndWinner() {
       JsonObject gameWon = new JsonObject();
       gameWon.addProperty("_id", gameId);
       gameWon.addProperty("winner_id", findWinnerId());
        return gameWon;
    }

    /**
     * Returns false once the player is the loser of any task; unknown ids and an empty list give
     * true.
     */
    public boolean isActiveFor(String playerId) {
        boolean res = true;

        for (Task t : tasks) {
            if(t.getLooser_id() != null && t.getLooser_id().equals(playerId)) {
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * Shows the owner's nick and age.
     */
    public String toString() {
        return this.ownerName + ", " + this.ownerAge;
    }

    public boolean equals(Object pOther) {
        if (!(pOther instanceof Game)) {
            return false;
        }

        Game otherGame = (Game) pOther;
        return this.getServerId().equals(otherGame.getServerId());
    }

    public int hashCode() {
        // HashCodeBuilder requires both numbers to be odd and non-zero; only the server id feeds
        // the hash, matching equals.
        return new HashCodeBuilder(17, 10619863).
                append(getServerId()).
                toHashCode();
    }

    /**
     * The task is added locally before the request, so it is visible at once; whatever the reply,
     * an update follows, and its listener replaces the stored callback and calls cb on gameReady.
     */
    public void addNewTaskToTheGame(Task pTask, final ISimpleCallback cb) {
        addTask(pTask);

        JsonObject taskJ = new JsonObject();
        taskJ.addProperty("_id", pTask.getTaskId());
        taskJ.addProperty("game_id", this.getServerId());
        taskJ.addProperty("duration", pTask.getDuration(true));
        taskJ.addProperty("task_type",  getServerTypeTask(pTask.getType()));
        taskJ.addProperty("question", pTask.getQuestion());


        new ApiRequest(context, "task", "add")
                .setParam("task", taskJ)
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject jsonObject) {
                        //here we need an update
                        Game.this.update(new Game.OnStateChange() {

                            @Override
                            public void gameReady(Game game) {
                                if (cb!=null) {
                                    cb.onComplete();
                                }
                            }

                            @Override
                            public void tasksStart() {

                            }

                            @Override
                            public void tasksReady(ArrayList<Task> tasks) {

                            }

                            @Override
                            public void gameError(Game pGame, String pException) {

                            }
                        });
                    }
                })
                .send();
    }

    /**
     * Maps the task type constants to the server's names; any other value yields "No Type".
     */
    String getServerTypeTask(int pTaskType) {
        String res = "No Type";
        switch (pTaskType) {
            case Task.TYPE_COMMENT:
                res = "comment";
                break;
            case Task.TYPE_YESNO:
                res = "yesno";
                break;
            case Task.TYPE_PHOTO:
                res = "photo";
                break;
        }
        return res;
    }

    /**
     * Matches the status string set by closeWon or delivered by the server.
     */
    public boolean IsClosed() {
        return getStatus().equals("closed");
    }

    public void setWinnerId(String pWinnerId) {
        winnerId = pWinnerId;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setOwnerName(String pOwnerName) {
        ownerName = pOwnerName;
    }

    public void setOwnerAge(int pOwnerAge) {
        ownerAge = pOwnerAge;
    }

    public void setOwnerLocation(String pOwnerLocation) {
        ownerLocation = pOwnerLocation;
    }

    public void setOwnerColor(int pOwnerColor) {
        ownerColor = pOwnerColor;
    }

    public void setOwnerId(String pOwnerId) {
        ownerId = pOwnerId;
    }

    /**
     * Unboxes the owner flag set during parsing.
     */
    public boolean isAmIOwner(){
        return amIOwner;
    }

    public String getTemplateId() {return templateId;}

    /**
     * Listener for resign: exactly one of its two methods is called per reply.
     */
    public interface OnGameResigned {
        void gameError(Game pGame, String pError);

        void resignDone();

    }

    /**
     * Listener for update and the JSON constructor; after update, gameReady or gameError comes
     * first, then tasksReady when tasks exist.
     */
    public interface  OnStateChange {
        public void gameReady(Game newGame);
        public void gameError(Game game, String error);
        public void tasksStart();
        public void tasksReady(ArrayList<Task> tasks);
    }


    /**
     * The game guid is generated at construction, so the id handed to gameReady is known before
     * the server answers.
     */
    static public class Builder {

        private ApiRequest req;
        private String gameId;

        private JsonObject game = new JsonObject();
        private JsonObject gameFilter = new JsonObject();
        private JsonObject gameFilterAge = new JsonObject();
        private JsonObject task = new JsonObject();

        public Builder(Context pCtx) {
            req = new ApiRequest(pCtx, Game.MODEL_NAME, ACTION_NEW);

            this.gameId = ApiRequest.getGuid(MODEL_NAME);
            game.addProperty("_id", this.gameId);
        }

        public Builder setInvites(List<String> pInvites, boolean pGameWithInvitations) {

            // Invites are added only when the list is non-empty and the flag is set; the list
            // itself must not be null.
            if (pInvites.size()>0 && pGameWithInvitations) {
                Gson gson = new GsonBuilder().create();
                JsonArray lJsonArray = gson.toJsonTree(pInvites).getAsJsonArray();
                game.add("invites", lJsonArray);
            }
            return this;
        }

        public Builder setFriendsMode(String friendsMode) {
            gameFilter.addProperty("friends_mode", friendsMode);
            return this;
        }

        public Builder setLocationMode(String locaionMode) {
            gameFilter.addProperty("location_mode", locaionMode);
            return this;
        }

        public Builder setEthnicities(String ethnicities) {
            gameFilter.addProperty("ethnicities", ethnicities);
            return this;
        }

        public Builder setMinAge(int minAge) {
            // Age bounds go into a separate object that create nests as filter.age.
            gameFilterAge.addProperty("min", minAge);
            return this;
        }

        public Builder setMaxAge(int maxAge) {
            gameFilterAge.addProperty("max", maxAge);
            return this;
        }

        /**
         * Sends the given string as is, with no mapping.
         */
        public Builder setTaskType(String type) {

            task.addProperty("task_type", type);
            return this;
        }

        public Builder setTaskType(int type) {

            // Same mapping as getServerTypeTask, but an unknown value leaves task_type unset
            // instead of writing a placeholder.
            switch (type) {
                case Task.TYPE_COMMENT:
                    task.addProperty("task_type", "comment");
                    break;
                case Task.TYPE_YESNO:
                    task.addProperty("task_type", "yesno");
                    break;
                case Task.TYPE_PHOTO:
                    task.addProperty("task_type", "photo");
                    break;
            }
            return this;
        }

        public Builder setTaskDuration(int duration) {
            task.addProperty("duration", duration);
            return this;
        }

        public Builder setTaskQuestion(String question) {
            task.addProperty("question", question);
            return this;
        }

        /**
         * Nests age into filter and filter into game, gives the task its own guid, then posts
         * both; a null reply or one with an "error" object calls onGameNotCreated, otherwise
         * gameReady receives the builder's gameId.
         */
        public void create(final OnGameCreated callback) {

            gameFilter.add("age", gameFilterAge);
            game.add("filter", gameFilter);

            task.addProperty("_id", ApiRequest.getGuid("task"));

            req.setParam(MODEL_NAME, game)
                    .setParam("task", task)
                    .setCallback(new FutureCallback<JsonObject>() {
                        public void onCompleted(Exception e, JsonObject json) {

                            if (json == null) {
                                callback.onGameNotCreated();
                            }
                            else {
                                JsonObject lError = json.getAsJsonObject("error");

                                if (lError != null) {
                                    callback.onGameNotCreated();
                                }
                                else if (json != null) {
                                    callback.gameReady(gameId);
                                }
                            }
                        }
                    })
                    .send();
        }

        /**
         * Exactly one of these is called per create reply.
         */
        static public interface OnGameCreated {
            void onGameNotCreated();
            void gameReady(String gameId);
        }
    }
}
