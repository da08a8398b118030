/*
 * Shows the user's games in two tabs, hosted and joined, each backed by its own
 * ActiveGamesFragment child. onCreate builds both child fragments and keeps their YesNoCallback
 * handles. onCreateView needs those handles when it sets up the TabHost, calling onYes on the
 * selected tab's list and onNo on the other; each tab switch repeats that and logs an analytics
 * event. While the fragment is resumed, a local broadcast receiver pushes changed games into both
 * lists, and onPause stores the current tab so a rebuilt view reopens it. An options menu item
 * opens a full-screen dialog for moving to challenge templates or game search.
 */
package com.evtevik.android.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evtevik.android.Interfaces.YesNoCallback;
import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.api.GlobalPolling;
import com.evtevik.android.data.Game;
import com.evtevik.android.data.User;

import java.util.LinkedHashMap;
import java.util.Map;

public class AllGamesFragment extends Fragment {
    public static final String FRAG_TAG = "AllGamesTag";

    /**
     * This is the argument key for the first tab to show. Its values are JOIN_GAME_TAB or
     * OWN_GAME_TAB, which match the order in which prepareTabs adds the tabs.
     */
    public static final String TAB_INDEX = "tab_index";
    public static final int JOIN_GAME_TAB = 1;
    static final int OWN_GAME_TAB = 0;

    FragmentActivity mActivity;

    TabHost tabHost;

    ActiveGamesFragment activeGamesOwned;
    ActiveGamesFragment activeGamesJoined;
    User mUser;
    MyApplication mApplication;
    View mRootView;
    /**
     * These come from the child fragments in createListFragments. The selected tab's list gets
     * onYes and the other list gets onNo.
     */
    YesNoCallback lSimpleJoinedCallback;
    YesNoCallback lSimpleOwnedCallback;

    /**
     * Starts from the arguments, then onPause updates it from the live TabHost, so coming back to
     * this fragment restores the same tab.
     */
    int currentTabIdx = OWN_GAME_TAB;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        mApplication = (MyApplication) mActivity.getApplicationContext();
        mUser = mApplication.getCurrentUser();
        Bundle lParams = getArguments();
        if(lParams != null){
            // A missing key falls back to the hosted-games tab.
            currentTabIdx = lParams.getInt(TAB_INDEX,OWN_GAME_TAB);
        }

        setHasOptionsMenu(true);
        // This must run here, before onCreateView, because prepareTabs commits these fragments and
        // onCreateView calls their callbacks straight away.
        createListFragments();

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        if (mActivity == null) {
            mActivity = getActivity();
        }
        // The user is re-read so the view reflects whoever is current when it is rebuilt.
        mApplication = (MyApplication) mActivity.getApplicationContext();
        if(mApplication != null){
            mUser = mApplication.getCurrentUser();
        }

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_all_games, container, false);
        tabHost = (TabHost) mRootView.findViewById(R.id.tabHost);

        // prepareTabs must come before setCurrentTab, since the index refers to the tabs it adds.
        prepareTabs();

        tabHost.setCurrentTab(currentTabIdx);

        // The lists are synced to the first tab by hand because the change listener is only
        // attached afterwards, so setCurrentTab does not reach onTabChanged.
        if(currentTabIdx == OWN_GAME_TAB){
            lSimpleOwnedCallback.onYes();
            lSimpleJoinedCallback.onNo();
        }else{
            lSimpleOwnedCallback.onNo();
            lSimpleJoinedCallback.onYes();
        }

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                // The tab ids are the tags passed to newTabSpec in prepareTabs.
                if (tabId.equals("own")) {

                    Map<String, String> props = new LinkedHashMap<String, String>();
                    props.put("Tab", "Hosted");
                    mApplication.addMixpanelEvent("View My Games", props);

                    if (lSimpleOwnedCallback != null) {
                        lSimpleOwnedCallback.onYes();
                        lSimpleJoinedCallback.onNo();

                    }
                } else if (tabId.equals("joined")) {

                    Map<String, String> props = new LinkedHashMap<String, String>();
                    props.put("Tab", "Joined");
                    mApplication.addMixpanelEvent("View My Games", props);

                    lSimpleJoinedCallback.onYes();
                    lSimpleOwnedCallback.onNo();
                }

            }
        });

        ((MainActivity) mActivity).showLoadingAnimation(true);
        // Reloads the user's games each time the view is built, with the loading animation shown
        // first.
        mApplication.refreshUserGames( null);


        return mRootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Up-arrow setup only applies when the host is MainActivity, which also owns the hamburger
        // toggle.
        if (mActivity instanceof MainActivity) {
            mActivity.getActionBar().setHomeButtonEnabled(true);
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
            ((MainActivity) mActivity).setHamburgerToArrow(false);
        }
        IntentFilter intentFilter = new IntentFilter(GlobalPolling.BROADCAST_EVENT_GAME);
        // The receiver is registered only while resumed and removed in onPause, so game updates
        // that arrive while paused are not applied to the lists.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(onBroadcastReceive, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved before the view can be destroyed, so onCreateView can restore the same tab.
        currentTabIdx = tabHost.getCurrentTab();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(onBroadcastReceive);
    }

    /**
     * Builds the hosted and joined list fragments, tells each its type through the GAME_TYPE
     * argument, and keeps each one's callback for tab switching.
     */
    private void createListFragments() {
        activeGamesOwned = new ActiveGamesFragment();
        Bundle lOwnedBundle = new Bundle();
        lOwnedBundle.putInt(ActiveGamesFragment.GAME_TYPE, ActiveGamesFragment.OWN_GAME_TYPE);
        activeGamesOwned.setArguments(lOwnedBundle);
        lSimpleOwnedCallback = activeGamesOwned.createCallback();

        Bundle lJoinedBundle = new Bundle();
        activeGamesJoined = new ActiveGamesFragment();
        lJoinedBundle.putInt(ActiveGamesFragment.GAME_TYPE, ActiveGamesFragment.JOIN_GAME_TYPE);
        lSimpleJoinedCallback = activeGamesJoined.createCallback();
        activeGamesJoined.setArguments(lJoinedBundle);

    }


    private void prepareTabs() {
        // setup is required before adding tabs to a TabHost taken from a layout by id.
        tabHost.setup();

        String tabTitle = mActivity.getString(R.string.view_my_games_tab_own);
        TabHost.TabSpec spec1 = tabHost.newTabSpec("own");
        spec1.setIndicator(tabTitle, null);
        spec1.setContent(R.id.tab1Content);
        // Each list goes into its tab's content container through the child fragment manager. The
        // transaction is committed asynchronously, while addTab takes effect at once.
        getChildFragmentManager().beginTransaction().replace(R.id.tab1Content, activeGamesOwned).addToBackStack(null).commit();
        tabHost.addTab(spec1);

        tabTitle = mApplication.getString(R.string.view_my_games_tab_joined);
        TabHost.TabSpec spec2 = tabHost.newTabSpec("joined");
        spec2.setIndicator(tabTitle, null);
        spec2.setContent(R.id.tab2Content);
        getChildFragmentManager().beginTransaction().replace(R.id.tab2Content, activeGamesJoined).addToBackStack(null).commit();
        tabHost.addTab(spec2);

        // now style
        TabWidget tabWidget = tabHost.getTabWidget();
        // Loops over both tab indicators just added. Every indicator gets the main text colour,
        // and for girls the tab background changes too.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View v = tabWidget.getChildAt(i);

            TextView tv = (TextView) v.findViewById(android.R.id.title);

            tv.setTextColor(getResources().getColor(R.color.ui_main_text));

            if (mUser.isGirl()) {
                v.setBackgroundResource(R.drawable.tab_selector_girl);
            }
        }

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes items added by the activity or other fragments, so only this screen's
        // menu shows.
        menu.clear();
        inflater.inflate(R.menu.my_games, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_options_menu: // options menu

                showGamesOptionsDialog();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Rewrites one tab's label with its game count and the user's limit for that kind of game:
     * hosted games use the games_o limit and joined games the games_p limit. For example, 3 joined
     * games with a limit of 5 give the joined title followed by " (3/5)"; with 0 games the plain
     * title is restored.
     */
    public void setTabTitle(boolean isMyGame, int pGamesNumber) {
        String tabTitle = mActivity.getString(R.string.view_my_games_tab_own);
        int tabIdx = OWN_GAME_TAB;
        String gameLimit = String.valueOf(mUser.getUserDTO().getGames_o_limit());

        if (!isMyGame) {
            tabIdx = JOIN_GAME_TAB;
            tabTitle = mActivity.getString(R.string.view_my_games_tab_joined);
            gameLimit = String.valueOf(mUser.getUserDTO().getGames_p_limit());
        }

        // set the title only if there are any games of that type
        if(pGamesNumber > 0){
            tabTitle += " (" + pGamesNumber + "/" + gameLimit + ")";
        }
        ((TextView) tabHost.getTabWidget().getChildAt(tabIdx).findViewById(android.R.id.title)).setText(tabTitle);
    }


    /**
     * Opens a full-screen, cancelable dialog with buttons for the challenge templates screen, game
     * search, or cancel. Each button dismisses the dialog after acting.
     */
    public void showGamesOptionsDialog() {

        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_games_options);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_background)));
        dialog.setCancelable(true);

        Button lBtnChallenges = (Button) dialog.findViewById(R.id.button_edit_challenges);
        // The button background follows the user's gender through the application.
        lBtnChallenges.setBackgroundResource(mApplication.getGenderSelector());
        lBtnChallenges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {

                Map<String, String> props = new LinkedHashMap<String, String>();
                props.put("Source", "My Games");
                mApplication.addMixpanelEvent("View My Game Templates", props);

                ((MainActivity) mActivity).switchFragment(new MyChallengesFragment());
                dialog.dismiss();

            }
        });

        Button lBtnFindGames = (Button) dialog.findViewById(R.id.button_find_games);
        lBtnFindGames.setBackgroundResource(mApplication.getGenderSelector());
        lBtnFindGames.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {

                Map<String, String> props = new LinkedHashMap<String, String>();
                props.put("Source", "My Games");
                mApplication.addMixpanelEvent("View Game Proposition", props);

                ((MainActivity) mActivity).navigateToSearch();
                dialog.dismiss();

            }
        });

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
     * Listener for game change
     */
    private BroadcastReceiver onBroadcastReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without extras, gameId stays null and is still passed to getGame. When getGame
            // returns null, neither list is updated.
            String gameId = null;

            if (intent.getExtras() != null) {
                gameId = intent.getExtras().getString("game_id");
            }
            Game lGame = mUser.getGame(gameId);

            if (lGame != null) {

                // Both lists receive the same game, whichever tab it belongs to.
                if (activeGamesOwned != null)
                    activeGamesOwned.updateGame(lGame);


                if (activeGamesJoined != null) {
                    activeGamesJoined.updateGame(lGame);
                }

            }
        }
    };

}
