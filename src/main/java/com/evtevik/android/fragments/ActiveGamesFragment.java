/*
 * Shows the current user's active games as a scrollable list of rows: either the games the user
 * hosts or the ones the user joined, chosen once in onCreate from the GAME_TYPE argument.
 * populateGridWithGames rebuilds the list from the user's game list for that role: a create or
 * join row first, then one row per open game filled by updateGameRowOwned or updateGameRowJoined,
 * then an optional row for getting more slots. Each game row is tagged with its Game, so the timer
 * started in onResume can find the row and redraw its countdown on each tick. When a deadline has
 * just passed, the tick requests a fresh state through updateGame. Swipe-to-refresh, a local
 * broadcast and finished game updates all end in the same rebuild, and the hosting activity must
 * implement GameNumberListener to receive the resulting game count.
 */
package com.evtevik.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtevik.android.ISimpleCallback;
import com.evtevik.android.Interfaces.GameNumberListener;
import com.evtevik.android.Interfaces.YesNoCallback;
import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.customs.MultiAvatarImage;
import com.evtevik.android.customs.ScrollViewExt;
import com.evtevik.android.data.Game;
import com.evtevik.android.data.Player;
import com.evtevik.android.data.Task;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.utils.CoachMarksVisibilityManager;
import com.evtevik.android.utils.ImagePopulator;
import com.evtevik.android.utils.PmTimer;
import com.evtevik.android.utils.millis2period;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActiveGamesFragment extends Fragment {
    /**
     * Vertical container that populateGridWithGames empties and refills; the timer finds game rows
     * in it by their Game tag.
     */
    LinearLayout hostLayout;
    /**
     * Argument key read in onCreate; no arguments, or any value other than JOIN_GAME_TYPE, leaves
     * the fragment in host mode.
     */
    static final String GAME_TYPE = "game_type";
    static final int OWN_GAME_TYPE = 0;
    static final int JOIN_GAME_TYPE = 1;
    ScrollViewExt mScrollView;
    YesNoCallback mSimpleCallback;
    FragmentActivity mActivity;
    MyApplication mApplication;
    SwipeRefreshLayout mSwipeLayout;
    View mRootView;
    PmTimer pmt;
    /**
     * Chooses the role for the whole fragment: it picks the game list, slot limit, row layouts,
     * game view and broadcast extra. It is set only in onCreate.
     */
    private boolean mAmIGameOwner = true;
    /**
     * Row of the first joined game when it is the user's turn; onYes uses it as the anchor for the
     * answer coach mark.
     */
    View mFirstJoinedRow;
    boolean showJoinedCoachMarks = false;
    /**
     * Set by the callback from createCallback; while true, populateGridWithGames turns the
     * activity's loading animation on during the rebuild and off at its end.
     */
    boolean mFragmentSelected = false;
    /**
     * Slot limit for this role: games_o_limit for hosts, games_p_limit for players. It is compared
     * with the game count to pick the create row icon and to decide on the get-slots row.
     */
    private int mNumberOfGameSlots;
    GamesListFragment mHistoryGamesFragment;
    /**
     * Resolved gender base color, used to highlight rows that are waiting on this user.
     */
    int lMyGenderColor;
    /**
     * The hosting activity, cast in onAttach; it is told the game count after each rebuild.
     */
    GameNumberListener mGameNumberListener;

    /**
     * Local broadcast action; its boolean extras owned and joined decide which of the two roles
     * rebuild.
     */
    public static String BROADCAST_REFRESH_GAME_LIST = "refresh_game_list";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        Bundle lParams = getArguments();
        if (lParams != null) {
            if (lParams.getInt(GAME_TYPE, OWN_GAME_TYPE) == JOIN_GAME_TYPE) {
                mAmIGameOwner = false;
            }
        }
        // onCreate runs before onCreateView in the fragment lifecycle, which matters because
        // onCreateView reads mApplication for the header and swipe colors.
        mApplication = (MyApplication)mActivity.getApplication();
        if (mAmIGameOwner) {
            mNumberOfGameSlots = mApplication.getCurrentUser().getUserDTO().getGames_o_limit();
        } else {
            mNumberOfGameSlots  = mApplication.getCurrentUser().getUserDTO().getGames_p_limit();
        }
        if (mApplication.getCurrentUser().isBoy()) {
            lMyGenderColor = getResources().getColor(R.color.boy_base);
        }
        else
            lMyGenderColor = getResources().getColor(R.color.girl_base);
    }

    /**
     * Builds the selection callback and keeps it in mSimpleCallback. onYes hides the host coach
     * marks for an attached host fragment, or otherwise shows the answer coach mark on the first
     * joined row when one was requested; it then marks the fragment selected. onNo only clears
     * that mark.
     */
    public YesNoCallback createCallback() {
        mSimpleCallback = new YesNoCallback() {
            @Override
            public void onYes() {
                //If user is owner and I am fragment specific
                if (mAmIGameOwner && isAdded()) {
                    CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_host_my_games_game_init);
                    CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_host_my_games_game_stage_decision);
                    CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_player_my_games_game_stage_answer);
                }
                //Show coach for only first Joined game
                else if (showJoinedCoachMarks) {
                    // showJoinedCoachMarks and mFirstJoinedRow are written by updateGameRowJoined,
                    // so this only has an effect after the list has been built at least once.
                    CoachMarksVisibilityManager.getInstance(mActivity).showCoachMark(CoachMarksVisibilityManager.coach_mark_player_my_games_game_stage_answer, mFirstJoinedRow, mApplication.getCurrentUser(), mActivity.getString(R.string.coach_mark_player_my_games_game_stage_answer));
                }
                mFragmentSelected = true;
            }

            @Override
            public void onNo() {
                mFragmentSelected = false;
            }
        };
        return mSimpleCallback;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mActivity==null)
            mActivity = getActivity();
        // Starts the countdown ticker; onPause stops it, so rows only tick between resume and
        // pause.
        updateTaskTime();
        // When a history list was opened earlier, its label is hidden again and scroll events are
        // routed to it again, so the list keeps getting them after a resume.
        if (mHistoryGamesFragment!=null) {
            mRootView.findViewById(R.id.textViewHistoricalGames).setVisibility(View.GONE);
            mScrollView.setScrollViewListener(mHistoryGamesFragment.getListInterface());
        }
        setTitle();
        //Register game list refresh
        IntentFilter intentFilter = new IntentFilter(BROADCAST_REFRESH_GAME_LIST);
        // Registered here and unregistered in onPause, so refresh broadcasts sent while the
        // fragment is paused are not received.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(onBroadcastReceive, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // pmt exists only once updateTaskTime has run at least once.
        if (pmt != null) {
            pmt.stopTimer();
        }
        // Coach marks are anchored to rows of this fragment, so all three are hidden before it
        // leaves the foreground.
        CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_host_my_games_game_init);
        CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_host_my_games_game_stage_decision);
        CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_player_my_games_game_stage_answer);
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(onBroadcastReceive);
    }

    /**
     * Refreshes one game and rebuilds the list when its new state arrives. A game whose isAmIOwner
     * value differs from this fragment's role is ignored, so a host list never redraws for a
     * joined game. A null game skips the refresh and rebuilds at once.
     */
    public void updateGame(Game pGame) {
        if (pGame != null) {
            if (pGame.isAmIOwner() == mAmIGameOwner)
                pGame.update(new Game.OnStateChange() {
                    @Override
                    public void gameReady(Game game) {
                        // A game that the refresh reports as closed is archived before it is added
                        // back; the rebuild that follows also archives any closed game before
                        // drawing.
                        if (game.IsClosed()) {
                            mApplication.getCurrentUser().archiveGame(game);
                        }
                        setTitle();
                        mApplication.getCurrentUser().addGame(game);
                        populateGridWithGames();

                    }

                    @Override
                    public void tasksStart() {

                    }

                    @Override
                    public void tasksReady(ArrayList<Task> tasks) {

                    }

                    @Override
                    public void gameError(Game pGame, String pException) {
                        // On failure only the title is reset; the rows and the timer stay as they
                        // were.
                        setTitle();
                    }
                });
        }
        else {
            populateGridWithGames();
        }
    }

    private void setTitle() {
        mActivity.setTitle(mActivity.getString(R.string.view_my_games_title));
    }


    /**
     * Inflates the list and wires its controls; the game rows themselves are added later by
     * populateGridWithGames.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(mActivity==null)
            mActivity = getActivity();
        mRootView = inflater.inflate(R.layout.fragment_yourgames, container, false);
        //Set the scrollview
        hostLayout = (LinearLayout)mRootView.findViewById(R.id.layout_game_list);
        mScrollView = (ScrollViewExt) mRootView.findViewById(R.id.scrollView);

        //Set history header color
        if (mApplication.getCurrentUser().isBoy())
            ((TextView) mRootView.findViewById(R.id.textViewHistoryHeader)).setTextColor(getResources().getColor(R.color.boy_base));
        //Set the refreshing action to swipe action
        mSwipeLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_layout);
        mSwipeLayout.setColorSchemeResources(mApplication.getGenderColor());
        // Pulling down shows the spinner and the activity's loading animation and asks the
        // application for fresh games; populateGridWithGames clears the spinner at its end.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeLayout.setRefreshing(true);
                ((MainActivity) (mActivity)).showLoadingAnimation(true);
                mApplication.refreshUserGames(null);

            }
        });
        //Set the history button listener
        FrameLayout lHistoryGames = (FrameLayout)mRootView.findViewById(R.id.historyGames);
        // Opens the history list inside the historyGames frame. The child fragment is made once,
        // with an owner flag matching this fragment's role, and is reused on later taps; its list
        // interface then receives this scroll view's events.
        lHistoryGames.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHistoryGamesFragment == null) {
                    Bundle lBundle = new Bundle();
                    lBundle.putBoolean("owner",mAmIGameOwner);
                    mHistoryGamesFragment = new GamesListFragment();
                    mHistoryGamesFragment.setArguments(lBundle);
                }
                // Added to the child back stack, so Back pops the history list first.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.historyGames, mHistoryGamesFragment).addToBackStack(null)
                        .commit();
                mScrollView.setScrollViewListener(mHistoryGamesFragment.getListInterface());
                mRootView.findViewById(R.id.textViewHistoricalGames).setVisibility(View.GONE);
            }
            });
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Rebuilds every row from the current user's game list for this role. Order: archive closed
     * games, clear the layout, add the create or join row, add one 105 dp row per open game, add
     * the get-slots row when needed, then report the count and stop the refresh spinner. Only the
     * first game (i == 0) may show a coach mark.
     */
    public void populateGridWithGames() {
        archiveFinishedGamesIfNeeded();
        List<Game> lGameList;
        if (mAmIGameOwner) {
            lGameList = mApplication.getCurrentUser().getGamesO();
        } else {
            lGameList = mApplication.getCurrentUser().getGamesP();
        }
        int mGamesNumber = lGameList.size();
        Log.d("elimidate", "Games count: "+mGamesNumber);

        // Clearing first means repeated calls never stack duplicate rows.
        hostLayout.removeAllViews();
        // Converts the row height of 105 dp to pixels for this screen; at density 2.0 it becomes
        // 210 px.
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105, mActivity.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //First of all let's populate a create/join game
        View lRow;
        if (mAmIGameOwner) {
            lRow = inflater.inflate(R.layout.game_create_game, null);
        } else {
            // The player's join row shows the player slot limit, formatted into its description
            // text.
            lRow = inflater.inflate(R.layout.game_join_game, null);
            ((TextView)lRow.findViewById(R.id.text_description)).setText(String.format(getString(R.string.view_my_games_button_join_description), mApplication.getCurrentUser().getUserDTO().getGames_p_limit()));
        }

        // A tap sends hosts to their game templates and players to search, logging an analytics
        // event with source My Games either way.
        lRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAmIGameOwner) {
                    Map<String, String> props = new LinkedHashMap<String, String>();
                    props.put("Source", "My Games");
                    mApplication.addMixpanelEvent("View My Game Templates", props);
                    ((MainActivity)mActivity).switchFragment(new MyChallengesFragment());
                } else {
                    //In case the user is a player, let's navigate to the search mode
                    Map<String, String> props = new LinkedHashMap<String, String>();
                    props.put("Source", "My Games");
                    mApplication.addMixpanelEvent("View Game Proposition", props);
                    ((MainActivity)mActivity).navigateToSearch();

                }
            }
        });

        //Customize the template
        if (mApplication.getCurrentUser().isBoy()){
            ImageView icon = (ImageView)lRow.findViewById(R.id.imageViewIcon);
            View accent = lRow.findViewById(R.id.view_player_color);
            accent.setBackgroundColor(getResources().getColor(R.color.boy_base));
            // The icon depends on the count. Above the slot limit the create icon is used for both
            // roles; otherwise hosts get the create icon and players the join icon. For example, a
            // limit of 3 with 4 joined games gives the create icon.
            if (mGamesNumber > mNumberOfGameSlots) {
                icon.setImageResource(R.drawable.boy_slot_create_game);
            } else if (mAmIGameOwner) {
                icon.setImageResource(R.drawable.boy_slot_create_game);
            } else {
                icon.setImageResource(R.drawable.boy_slot_join_game);
            }
        }
        lRow.setBackgroundResource(R.drawable.row_selector_boy);
        //Add the view
        hostLayout.addView(lRow);

        //Add each game to the screen
        for (int i = 0; i  < mGamesNumber; i++){
            // Runs on each pass, so the loading animation is switched on only when there is at
            // least one game and the fragment is selected.
            if (mFragmentSelected) {
                ((MainActivity)mActivity).showLoadingAnimation(true);
            }
            //Check if we have that many tiles
            if (mGamesNumber > i){
                // A null or closed entry gets no new row.
                if (lGameList.get(i)!= null && lGameList.get(i).IsClosed()==false) {
                    //Set different views if boolean checks
                    Game lGame = lGameList.get(i);
                    if (mAmIGameOwner) {
                        lRow = inflater.inflate(R.layout.include_mygame_row_own, null);
                        updateGameRowOwned(lRow, lGame, i == 0);
                    } else {
                        lRow = inflater.inflate(R.layout.include_mygame_row_join, null);
                        updateGameRowJoined(lRow, lGame, i == 0);
                    }
                }
            }

            //Check and add the row
            if (lRow != null && lRow.getParent() == null) {
                // For a skipped entry, lRow still holds the previous row, which already has a
                // parent, so the check above keeps it from being added a second time. The header
                // row also has a parent, so nothing is appended for it.
                lRow.setLayoutParams(params);
                hostLayout.addView(lRow);
            }
        }
        //Check if we need to add additional row for slots reward
        if ((mGamesNumber >= mNumberOfGameSlots) && (mNumberOfGameSlots < mApplication.getMaxPlayerSlotNumber())) {
            //We need to add a filler row with get slot
            if (mAmIGameOwner) {
                // Reached when the game count has reached the slot limit and the limit is below
                // the application's maximum. For example, a limit of 3 with 3 games and a maximum
                // of 5 adds this row, while a limit already at the maximum never does.
                lRow = inflater.inflate(R.layout.game_get_slots_own, null);
            } else {
                lRow = inflater.inflate(R.layout.game_get_slots_joined, null);
            }
            // Opens GetSlot. From the host list it passes PROPERTY_FROM_OWNER_LIST as true; from
            // the player list it passes no arguments.
            lRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GetSlot lGetSlot = new GetSlot();
                    if (mAmIGameOwner) {
                        Bundle bdl = new Bundle();
                        bdl.putBoolean(GetSlot.PROPERTY_FROM_OWNER_LIST, true);
                        lGetSlot.setArguments(bdl);
                    }
                    Map<String, String> props = new LinkedHashMap<String, String>();
                    props.put("Source", "My Games");
                    mApplication.addMixpanelEvent("View Invite Friends", props);
                    ((MainActivity)mActivity).switchFragment(lGetSlot);
                }
            });
            if (mApplication.getCurrentUser().isBoy()){
                ImageView  icon = (ImageView)lRow.findViewById(R.id.imageViewIcon);
                View accent = lRow.findViewById(R.id.view_player_color);
                accent.setBackgroundColor(getResources().getColor(R.color.boy_base));
                icon.setImageResource(R.drawable.invite_reward_popup_boy);
            }
            lRow.setBackgroundResource(R.drawable.row_selector_boy);
            hostLayout.addView(lRow);
        }
        // Needs the listener cast in onAttach. The reported count is the list size, including any
        // null or closed entries that got no row.
        mGameNumberListener.onGameNumberChanged(mAmIGameOwner, mGamesNumber);
        if (mFragmentSelected) {
            ((MainActivity)mActivity).showLoadingAnimation(false);
        }
        // Ends the pull-to-refresh spinner started in onRefresh, whichever trigger caused this
        // rebuild.
        mSwipeLayout.setRefreshing(false);

    }

    //Finished games are archived before the list is walked, so they are neither shown nor counted
    private void archiveFinishedGamesIfNeeded() {
        // Iterates over a copy, so the loop stays valid even if archiveGame changes the live list
        // while it is walked.
        for (Game lGame : new ArrayList<>(mAmIGameOwner ? mApplication.getCurrentUser().getGamesO() : mApplication.getCurrentUser().getGamesP())) {
            if (lGame.IsClosed()) {
                mApplication.getCurrentUser().archiveGame(lGame);
            }
        }
    }

    /**
     * Fills a host row. It sets the tag, takes the accent color from a player, shows the last
     * task's question and the task count, sets stage text, icon and timer state from the game
     * stage, and passes the players still in the game to the avatar view. showMark is true only
     * for the first row.
     */
    private void updateGameRowOwned(View pRow, Game pGame, boolean showMark) {
        pRow.setTag(pGame);
        // No players yet means the game is still waiting for someone to join; the avatar view is
        // told so and the default border color is kept.
        boolean isGameInit = pGame.getPlayers().size() < 1;
        int color = getResources().getColor(R.color.girl_ui_borders);
        MultiAvatarImage portrait = (MultiAvatarImage)pRow.findViewById(R.id.imageView_player_image);
        if (!isGameInit) {
            //let's take the color from the first player
            Player lPlayer = ((HashMap<String, Player>)pGame.getPlayers()).entrySet().iterator().next().getValue();
            color = lPlayer.getFavColor();
            View accent = pRow.findViewById(R.id.view_player_color);
            accent.setBackgroundColor(0xFF000000 + color);
        }
        pRow.setOnClickListener(prepareRowListener(pGame));
        TextView lTaskQuestion = (TextView)pRow.findViewById(R.id.textView_task_question);
        lTaskQuestion.setText(pGame.getLastTask().getQuestion());
        TextView lTaskNumber = (TextView)pRow.findViewById(R.id.textView_task_number);
        // The task number shown is the size of the task list; a game with three tasks shows the
        // general_task text followed by 3.
        lTaskNumber.setText(mActivity.getString(R.string.general_task) + " " + pGame.getTasks().size());
        lTaskNumber.setTextColor(getResources().getColor(R.color.ui_secondary_text));
        TextView lTextStage = (TextView)pRow.findViewById(R.id.textViewStage);
        ImageView lImageStage = (ImageView)pRow.findViewById(R.id.imageViewStage);
        FrameLayout lStageFrame = (FrameLayout)pRow.findViewById(R.id.imageStageFrame);
        TextView timerLabel = (TextView)pRow.findViewById(R.id.textViewTimeHeader);
        TextView timerValue = (TextView)pRow.findViewById(R.id.textViewTimeLeft);
        // Create stage: with no players, the init text is shown and the timer hidden; with
        // players, the host is waiting for answers and the timer is shown.
        if (pGame.getStage().equals(Game.STAGE_CREATE)) {
            if (pGame.getPlayers().size() < 1) {
                lTextStage.setText(mActivity.getString(R.string.view_game_host_title_game_init));
                timerLabel.setVisibility(View.INVISIBLE);
                timerValue.setVisibility(View.INVISIBLE);
            }
            else {
                lTextStage.setText(mActivity.getString(R.string.view_game_host_game_stream_waiting_for_answer));
                timerLabel.setVisibility(View.VISIBLE);
                timerValue.setVisibility(View.VISIBLE);
            }
            lImageStage.setImageResource(R.drawable.icon_wait_nobg);
            GradientDrawable background = (GradientDrawable) lStageFrame.getBackground();
            background.setColor(0xFF000000 + color);
            timerLabel.setText(R.string.view_game_host_status_bar_host_timer);
            if (showMark) CoachMarksVisibilityManager.getInstance(mActivity).showCoachMark(CoachMarksVisibilityManager.coach_mark_host_my_games_game_init,pRow,mApplication.getCurrentUser(),mActivity.getString(R.string.coach_mark_host_my_games_game_init));
        } else if (pGame.getStage().equals(Game.STAGE_ANSWERS)) {
                // Answers stage: the players owe answers, so the row uses main text colors and the
                // player timer label, and the host's init and decision coach marks are hidden.
                lImageStage.setImageResource(R.drawable.icon_wait_nobg);
                GradientDrawable background = (GradientDrawable) lStageFrame.getBackground();
                background.setColor(0xFF000000 + color);
                lTextStage.setText(mActivity.getString(R.string.view_game_host_game_stream_waiting_for_answer));
                timerLabel.setVisibility(View.VISIBLE);
                timerLabel.setTextColor(getResources().getColor(R.color.ui_main_text));
                lTextStage.setTextColor(getResources().getColor(R.color.ui_main_text));
                timerValue.setTextColor(getResources().getColor(R.color.ui_main_text));
                timerValue.setVisibility(View.VISIBLE);
                timerLabel.setText(R.string.view_game_host_status_bar_player_timer);
            CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_host_my_games_game_init);
            CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_host_my_games_game_stage_decision);
        } else if (pGame.getStage().equals(Game.STAGE_DECISION)) {
                // Decision stage: the host must act, so text, timer and stage frame take the
                // user's gender color and the decide icon follows the user's gender. The decision
                // coach mark is offered only on the first row.
                GradientDrawable background = (GradientDrawable) lStageFrame.getBackground();
                background.setColor(0xFF000000 + lMyGenderColor);
                lTextStage.setText(mActivity.getString(R.string.view_my_games_host_status_bar_host_turn));
                if(mApplication.getCurrentUser().isGirl()){
                    lImageStage.setImageResource(R.drawable.icon_girl_decide);
                } else{
                    lImageStage.setImageResource(R.drawable.icon_boy_decide);
                }
                timerLabel.setVisibility(View.VISIBLE);
                timerValue.setVisibility(View.VISIBLE);
                lTextStage.setTextColor(0xFF000000 + lMyGenderColor);
                timerLabel.setTextColor(0xFF000000 + lMyGenderColor);
                timerValue.setTextColor(0xFF000000 + lMyGenderColor);
                timerLabel.setText(R.string.view_game_host_status_bar_host_timer);
            CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_host_my_games_game_init);
            if (showMark && mAmIGameOwner)
                CoachMarksVisibilityManager.getInstance(mActivity).showCoachMark(CoachMarksVisibilityManager.coach_mark_host_my_games_game_stage_decision,pRow,mApplication.getCurrentUser(),mActivity.getString(R.string.coach_mark_host_my_games_game_stage_decision));
        }

        //Prepare the list of players that are still in the game
        List<UserDTO> lPlayers = new ArrayList<>();
        for(Map.Entry<String, Player> entry : ((HashMap<String, Player>)pGame.getPlayers()).entrySet()) {
            // Players whose state is eliminated are left out of the avatar group.
            if (!entry.getValue().getState().equals("eliminated")) {
                lPlayers.add(new UserDTO(entry.getValue()));
            }
        }
        portrait.populateMultiView(lPlayers,color,isGameInit);

    }
    /**
     * Fills a player row from the owner's nick, age, location, color and portrait, then from the
     * last task: an unanswered and open task means it is the user's turn, anything else means the
     * host's turn. It does nothing when the fragment is detached, because it reads resources and
     * strings.
     */
    void updateGameRowJoined(View pRow, Game pGame, boolean showMark) {
        if (isAdded()) {
            pRow.setTag(pGame);
            int color = pGame.getOwnerColor();
            pRow.findViewById(R.id.view_player_color).setBackgroundColor(0xFF000000 + color);
            ((TextView) pRow.findViewById(R.id.textView_player_name)).setText(pGame.getOwnerNick() + ", " + pGame.getOwnerAge());
            ((TextView) pRow.findViewById(R.id.textView_player_location)).setText(" " + pGame.getOwnerLocation());
            ImageView portrait = (ImageView) pRow.findViewById(R.id.imageView_player_image);
            //Try to color the custom background
            try {
                // A background that is not a GradientDrawable, or a missing view, is logged here
                // and the rest of the row is still filled.
                FrameLayout lBackground = (FrameLayout) pRow.findViewById(R.id.layout_to_be_colored);
                GradientDrawable background = (GradientDrawable) lBackground.getBackground();
                background.setColor(0xFF000000 + pGame.getOwnerColor());
            } catch (Exception e) {
                e.printStackTrace();
            }
            //Populate the avatar if it's available
            ImagePopulator.insertPortraitToImageView(mApplication, portrait, pGame.getOwnerId(), 80);

            final TextView lTaskQuestion = (TextView) pRow.findViewById(R.id.textView_task_question);
            final TextView lTaskCTA = (TextView) pRow.findViewById(R.id.textView_task_number);


            //Only rows with a task are shown as active
            if (pGame.getLastTask() != null) {
                    // A game without a last task keeps its inflated visibility and gets no click
                    // listener or stage state.
                    pRow.setVisibility(View.VISIBLE);
                    pRow.setOnClickListener(prepareRowListener(pGame));
                    ImageView lImageStage = (ImageView) pRow.findViewById(R.id.imageViewStage);
                    FrameLayout lStageFrame = (FrameLayout) pRow.findViewById(R.id.imageStageFrame);
                    final TextView timerLabel = (TextView) pRow.findViewById(R.id.textViewTimeHeader);
                    final TextView timerValue = (TextView) pRow.findViewById(R.id.textViewTimeLeft);
                    //If it's my turn
                    if (!pGame.getLastTask().isAnswered() && !pGame.getLastTask().isClosed()) {
                        // User's turn: the question, call to action and timer use the gender
                        // color, and the stage icon matches the task type.
                        lTaskQuestion.setTextColor(0xFF000000 + lMyGenderColor);
                        lImageStage.setImageResource(getTaskIcon(pGame.getLastTask()));
                        GradientDrawable background = (GradientDrawable) lStageFrame.getBackground();
                        background.setColor(0xFF000000 + lMyGenderColor);
                        lTaskQuestion.setText(pGame.getLastTask().getQuestion());
                        lTaskCTA.setVisibility(View.VISIBLE);
                        lTaskCTA.setText(mActivity.getString(R.string.view_my_games_player_status_bar_player_turn));
                        lTaskCTA.setTextColor(0xFF000000 + lMyGenderColor);
                        timerLabel.setTextColor(0xFF000000 + lMyGenderColor);
                        timerValue.setTextColor(0xFF000000 + lMyGenderColor);
                        timerLabel.setText(mActivity.getString(R.string.view_my_games_status_bar_timer_your_turn));
                        // Each user-turn row writes its showMark here; onYes reads the flag to
                        // decide whether to show the answer coach mark at mFirstJoinedRow.
                        showJoinedCoachMarks = showMark;
                        //Also let's notify the fragment that we are expecting to show the coach mark for this row
                        if (showMark)
                            mFirstJoinedRow = pRow;

                    }
                    //Other side's turn
                    else {
                        // Host's turn: the call to action is hidden, the question is replaced by
                        // the host-turn label, and the stage frame takes the owner's color.
                        lTaskCTA.setVisibility(View.GONE);
                        timerLabel.setTextColor(getResources().getColor(R.color.ui_secondary_text));
                        timerValue.setTextColor(Color.BLACK);
                        timerLabel.setText(mActivity.getString(R.string.view_my_games_status_bar_timer_otherside_turn));
                        lImageStage.setImageResource(getTaskIcon(pGame.getLastTask()));
                        GradientDrawable background = (GradientDrawable) lStageFrame.getBackground();
                        background.setColor(0xFF000000 + pGame.getOwnerColor());
                        lTaskQuestion.setTextColor(getResources().getColor(R.color.ui_main_text));
                        timerLabel.setTextColor(getResources().getColor(R.color.ui_main_text));
                        timerValue.setTextColor(getResources().getColor(R.color.ui_main_text));
                        pRow.findViewById(R.id.view_player_color).setBackgroundColor(0xFF000000 + color);
                        String lLabel = getString(R.string.view_my_games_player_status_bar_host_turn);
                        lTaskQuestion.setText(lLabel);

                    }



                }


            }
        }

    /**
     * Builds a row click listener that opens the player or owner game view for this game. It
     * passes the game's server id under Game.ID and logs the stage and role for analytics.
     */
    View.OnClickListener prepareRowListener(final Game pGame) {
        View.OnClickListener rowListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open the game view matching the user's role
                Map<String, String> props = new LinkedHashMap<String, String>();
                props.put("Source", "My Games");
                props.put("Game Stage", pGame.getStage());
                Fragment lFragment;
                if (!mAmIGameOwner) {
                    props.put("Role", "Player");
                    lFragment = new GameViewPlayerFragment();
                }
                else {
                    props.put("Role", "Host");
                    lFragment = new GameViewOwnerFragment();
                }
                Bundle bundle = new Bundle();
                bundle.putString(Game.ID, pGame.getServerId());
                lFragment.setArguments(bundle);
                mApplication.addMixpanelEvent("View Game", props);
                // The fragment switch happens only when the activity is a MainActivity; the
                // transition override is applied in either case.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).switchFragment(lFragment);
                }
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }
        };
        return rowListener;
    }

    /**
     * Maps a task type to its stage icon; any type outside the three known ones leaves iconId at
     * 0.
     */
    int getTaskIcon(Task pTask) {
        int iconId = 0;
        // task types: 1 comment, 2 yes/no, 3 photo
        switch (pTask.getType()) {
            case Task.TYPE_COMMENT:
                iconId = R.drawable.icon_task_comment_no_bg;
                break;
            case Task.TYPE_YESNO:
                iconId = R.drawable.icon_task_yesno_no_bg;
                break;
            case Task.TYPE_PHOTO:
                iconId = R.drawable.icon_task_photo_no_bg;
                break;

        }
        return iconId;
    }


    /**
     * Creates the timer on first use and reuses it after that. It starts the timer with 1000 and a
     * callback that finds each game's row through its tag and updates that row's time-left text.
     */
    void updateTaskTime() {
        if (pmt == null) {
            pmt = new PmTimer();
        }
        pmt.startTimer(1000, new ISimpleCallback() {
            @Override
            public void onComplete() {
                // With no signed-in user there are no lists to read, so the tick does nothing.
                if (mApplication.getCurrentUser() == null) return;
                List<Game> lGameList;
                if (mAmIGameOwner) {
                    lGameList = mApplication.getCurrentUser().getGamesO();
                } else {
                    lGameList = mApplication.getCurrentUser().getGamesP();
                }
                if (mApplication.getCurrentUser() != null) {
                    for (Game game : lGameList) {
                        // findViewWithTag matches by equals against the Game set with setTag; a
                        // game without a row gives null and is skipped.
                        View gameView = hostLayout.findViewWithTag(game);
                        if (gameView != null) {
                            TextView mDecisionCounterValueText = (TextView)gameView.findViewById(R.id.textViewTimeLeft);
                            tickGame(game,mDecisionCounterValueText);
                        }
                    }
                }
            }
        });
    }
    /**
     * Works only on open games. runOnUiThread runs the work on the UI thread whatever thread the
     * timer calls from, so the text view is only touched there.
     */
    private void tickGame(final Game pGame, final TextView pMDecisionCounterValueText) {
        if (pGame != null && !pGame.IsClosed()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long timeLeft = pGame.getDeadlineTimeStamp() - new Date().getTime();
                    // A positive deadline that has passed is shown as zero. If the deadline passed
                    // 500 ms ago, timeLeft is -500, which is above -2000, so updateGame runs for a
                    // fresh state; at 5000 ms past, zero is only displayed. The 2000 ms window
                    // keeps later ticks from requesting the refresh again.
                    if ((pGame.getDeadlineTimeStamp() > 0) && (timeLeft < 0)) {
                        // refresh the game only right after the deadline passed
                        if (timeLeft > -2000L) {
                            Log.d("elimidate", "girl single timeLeft before game update : " + timeLeft);
                            updateGame(pGame);
                        }
                        timeLeft = 0;
                    }
                    String t = millis2period.millis2durationString(timeLeft);
                    if (pMDecisionCounterValueText != null) {
                        pMDecisionCounterValueText.setText(t);
                    }

                }
            });
        }
    }

    /**
     * Rebuilds only when the broadcast targets this role: owned for the host list, joined for the
     * player list. Both extras default to false, so a broadcast with neither extra changes
     * nothing.
     */
    private BroadcastReceiver onBroadcastReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getBooleanExtra("owned", false) && mAmIGameOwner) || (intent.getBooleanExtra("joined", false) && !mAmIGameOwner)){
                populateGridWithGames();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement GameNumberListener; otherwise attaching fails with
            // a ClassCastException that names the activity.
            mGameNumberListener = (GameNumberListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GameNumberListener");
        }
    }

}
