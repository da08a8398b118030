/*
 * Shows a two-tab screen: the first tab holds a ContactListFragment, the second a grid of favorite
 * users fetched from the server. onCreate reads the starting tab from the "invites" argument, and
 * onCreateView builds the tabs. On a fresh start it also inserts the contacts and, if the second
 * tab is showing, loads favorites. Switching to the favorites tab logs an event and calls
 * populateFavorites, whose asynchronous callback parses the reply into favoritesPeople and hands
 * off to loadFavoritesView. Tapping a cell opens ProfileSlideFragment over the same list; the menu
 * leads to invite friends or a filter dialog.
 */
package com.evtevik.android.fragments;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.adapters.PeopleAdapter;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.data.Fav;
import com.evtevik.android.data.Favorites;
import com.evtevik.android.data.NearbyPeople;
import com.evtevik.android.data.User;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.data.Winks;
import com.evtevik.android.dialog_fragments.PeopleFilterFragmentDialog;
import com.evtevik.android.utils.ApiUtils;
import com.evtevik.android.utils.ButtonListenersInteractions;
import com.evtevik.android.utils.CoachMarksVisibilityManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InteractionsFragment extends Fragment {

	User mUser;
	MyApplication mApplication;
	/**
	 * Captured in onCreateView; onResume and onPause use it and rely on the lifecycle running
	 * onCreateView first.
	 */
	FragmentActivity mActivity;
	ButtonListenersInteractions onClicks;
	TabHost tabHost;
	public final static String nameForBackstack = "PeopleFragment_";
	/**
	 * Model names for ApiRequest; in this class only MODEL_FAV is sent, with the action "get".
	 */
	public static String MODEL_PROFILE = "profile";
	public static String MODEL_FAV = "fav";
	public static String MODEL_WINK = "wink";
	public static String MODEL_INVITE = "invite";
	NearbyPeople profilesWithLocationModes;
	/**
	 * Last parsed favorites. The request callback, loadFavoritesView and the item-click handler
	 * all share it; the click handler indexes its user list by grid position.
	 */
	Favorites favoritesPeople;
	Winks winksFromBoys;
	ActionBar mActionBar;
	Button mGotoInvites;
	View mRootView;
	SwipeRefreshLayout mSwipeLayout;
	TextView grid2NoData;
	ImageView mViewWarning;
	/**
	 * Looked up only when savedInstanceState is null.
	 */
	GridView mGrid2;

	/**
	 * 0 is the contacts tab and 1 the favorites tab. The tab listener keeps it in step with the
	 * TabHost, and the click handler reads it.
	 */
	int currentTabIdx = 0;

	public InteractionsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bdl = getArguments();
		if(bdl!=null) {
			// getInt yields 0 when the key is absent, so contacts is the default tab.
			currentTabIdx = bdl.getInt("invites");
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the title
		mActivity.setTitle(mActivity.getString(R.string.view_interactions_title_messages));
		// The action bar setup and the arrow toggle apply only when the host is MainActivity.
		if(mActivity instanceof MainActivity){
			mActivity.getActionBar().setHomeButtonEnabled(true);
			mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
			((MainActivity)mActivity).setHamburgerToArrow(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Girl users get both select-player coach marks hidden whenever the screen is left.
		if(mUser.isGirl()){
			CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.MARK_OWNER_PEOPLE_BUTTON_SELECT_PLAYER_INACTIVE);
			CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.MARK_OWNER_PEOPLE_BUTTON_SELECT_PLAYER_ACTIVE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mActivity = getActivity();
		// The cast requires the application context to be MyApplication.
		mApplication = (MyApplication) mActivity.getApplicationContext();
		if (mApplication != null)
			mUser = mApplication.getCurrentUser();
		mActionBar = mActivity.getActionBar();
		onClicks = new ButtonListenersInteractions(mActivity, null);
		mRootView = inflater.inflate(R.layout.fragment_people, container,
				false);
		tabHost = (TabHost) mRootView.findViewById(R.id.tabHost);
		grid2NoData = (TextView) mRootView.findViewById(R.id.textViewFavoritesNoData);
		
		// Tabs, the child fragment and the grid are set up only on a fresh creation, not on
		// restore.
		if (savedInstanceState == null) {

			prepareTabs();
			// Must follow prepareTabs, because the tabs must exist before an index can be
			// selected.
			tabHost.setCurrentTab(currentTabIdx);
			mGrid2 = (GridView) mRootView.findViewById(R.id.gridview2);

			insertContacts();
			// Only tab 1 needs a fetch; tab 0's content comes from insertContacts.
			switch(currentTabIdx){
				case 1:	populateFavorites();
					break;
			}
		}

		return mRootView;
	}

	private void prepareTabs() {
		// Required before addTab when the TabHost comes from a layout lookup rather than a
		// TabActivity.
		tabHost.setup();
		Drawable tab1img;
		if(mUser.isBoy()){
			tab1img = getResources().getDrawable(R.drawable.interactions_contacts_selector_boy);
		}else{
			tab1img = getResources().getDrawable(R.drawable.interactions_contacts_selector_girl);
		}
		// The tag is the localized title; the change listener receives it as tabId and shows it in
		// the action bar.
		TabHost.TabSpec spec1 = tabHost.newTabSpec(mActivity.getString(R.string.view_interactions_title_messages));
		// Empty label, so each indicator shows only the drawable.
		spec1.setIndicator("",tab1img);
		spec1.setContent(R.id.tab1Content);
		
		Drawable tab3img;
		if(mUser.isBoy()){
			tab3img = getResources().getDrawable(R.drawable.people_tab_fav_boy);
		}else{
			tab3img = getResources().getDrawable(R.drawable.people_tab_fav_girl);
		}
		TabHost.TabSpec spec3 = tabHost.newTabSpec(mActivity.getString(R.string.view_interactions_title_favorites));
		spec3.setIndicator("",tab3img);
		spec3.setContent(R.id.tab2Content);

		tabHost.addTab(spec1);
		tabHost.addTab(spec3);
		
		tabHost.setOnTabChangedListener(mTabChangeListener);
		if(mUser.isGirl()){
			TabWidget widget = tabHost.getTabWidget();
			// For girl users, each indicator that has a title TextView gets the girl selector
			// background; indicators without one are skipped.
			for (int i = 0; i < widget.getChildCount(); i++) {
				View v = widget.getChildAt(i);
				TextView tv = (TextView) v.findViewById(android.R.id.title);
				if (tv == null) {
					continue;
				}
				v.setBackgroundResource(R.drawable.tab_selector_girl);
			}
		}
	}
	
	private void insertContacts(){
		// Puts a new ContactListFragment into the first tab's container through the activity's
		// fragment manager.
		mActivity.getSupportFragmentManager().
		beginTransaction().replace(R.id.tab1Content, new ContactListFragment()).commit();
	}

	TabHost.OnTabChangeListener mTabChangeListener = new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tabId) {
			mActionBar.setTitle(tabId);
			// The index is taken from the TabHost, not parsed from tabId, because tabId is a
			// localized title.
			currentTabIdx = tabHost.getCurrentTab();
			switch(currentTabIdx){
				case 1:
					Map<String,String> props = new LinkedHashMap<String,String>();
					props.put("Tab", "Favs");
					mApplication.addMixpanelEvent("View Interactions", props);
					populateFavorites();
					break;
			}
		}
	};

	private void populateFavorites() {
		if (mActivity instanceof MainActivity) {
			((MainActivity) mActivity).showLoadingAnimation(true);
		}
		// return_profile is set so that profile objects can be read from the reply under each
		// favorite's user id, as the loop below does.
		new ApiRequest(getActivity(), MODEL_FAV, "get").setBoolProperty("return_profile", true)
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, final JsonObject jsonObject) {
						// Only a non-null response updates the grid; the loading animation is
						// hidden either way.
						if (jsonObject != null) {
							Gson gson = new Gson();
							try {
								// If parsing throws, the error is only logged, and the code
								// continues with whatever favoritesPeople holds.
								favoritesPeople = gson.fromJson(jsonObject, Favorites.class);
								Collections.reverse(favoritesPeople.getUsers());
							} catch (Exception ex) {
								Log.e("elimidate", "Problem getting favorites: " + ex.getMessage());
							}
							UserDTO favUser;
							if (favoritesPeople != null) {
								// Each Fav's user id names a top-level member of the reply. That
								// member is parsed into a UserDTO and appended to the list; a null
								// result is skipped.
								for (Fav fav : favoritesPeople.getFav()) {
									favUser = gson.fromJson(ApiUtils.Json.getObject(jsonObject, fav.getUser_id()), UserDTO.class);
									if (favUser != null) {
										favoritesPeople.getUsers().add(favUser);
									}
								}
							}
							// Runs even when favoritesPeople is null; loadFavoritesView then shows
							// the empty state.
							loadFavoritesView();
						}
						if (mActivity instanceof MainActivity)
							((MainActivity) mActivity).showLoadingAnimation(false);
					}
				}).send();
	}

	void loadFavoritesView() {
		// The grid is shown only when the list is non-null with at least one user; otherwise the
		// empty message appears.
		if (favoritesPeople != null
				&& favoritesPeople.getUsers().size() >= 1) {
			grid2NoData.setVisibility(View.GONE);
			mGrid2.setAdapter(populatePeopleAdapter(favoritesPeople
					.getUsers()));
			mGrid2.setOnItemClickListener(onClickProfile);
		} else {
			// Show a message that no favorites have been set yet.
			grid2NoData.setVisibility(View.VISIBLE);
			if(mUser.isGirl()){
				grid2NoData.setCompoundDrawablesWithIntrinsicBounds(null,mActivity.getResources().getDrawable(R.drawable.game_final_sad_girl),null,null);
			}
			// Clearing the adapter keeps stale cells from an earlier load from showing under the
			// empty message.
			mGrid2.setAdapter(null);
		}
	}

	void loadWinksView() {
		if (winksFromBoys != null
				&& winksFromBoys.getUsers().size() >= 1) {
			grid2NoData.setVisibility(View.GONE);
			mGrid2.setAdapter(populatePeopleAdapter(winksFromBoys.getUsers()));
			mGrid2.setOnItemClickListener(onClickProfile);
		} else {
			// Show a message that no winks have been set yet.
			grid2NoData.setText(R.string.view_people_winks_no_winks);
			grid2NoData.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Logs the profile view, then builds a ProfileSlideFragment over the whole favorites list,
	 * starting at the tapped position. It then pushes that fragment onto the back stack.
	 */
	AdapterView.OnItemClickListener onClickProfile = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
								long id) {
			Map<String,String> props = new LinkedHashMap<String,String>();
			props.put("Source", "Interactions");
			mApplication.addMixpanelEvent("View User Profile", props);

			ProfileSlideFragment lSlideFragment = null;
			switch(currentTabIdx){
				case 1: lSlideFragment = ProfileSlideFragment.newInstance(favoritesPeople.getUsers(), position,true);
					break;
			}
			((MainActivity) mActivity).switchFragmentAndAddToBackstack(lSlideFragment);
		}
	};

	/**
	 * Every grid in this screen uses the grid_cell_people cell layout.
	 */
	PeopleAdapter populatePeopleAdapter(List<UserDTO> list) {
		return new PeopleAdapter(mActivity, R.layout.grid_cell_people, list);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items added by other fragments so only the people menu shows.
		menu.clear();
		inflater.inflate(R.menu.people, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.action_invite:
				goToInviteFriends(true);
				break;
			case R.id.action_filter:
				showEditDialog();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void goToInviteFriends(boolean noPeople) {
		Map<String,String> props = new LinkedHashMap<String,String>();
		String lSource;
		// Selects the Source logged and passed to inviteFriends; the menu path always passes true,
		// so it reports "People Empty".
		if(noPeople){
			lSource = "People Empty";
		}else{
			lSource = "People";
		}
		props.put("Source", lSource);
		mApplication.addMixpanelEvent("View Invite Friends", props);

		((MainActivity) mActivity).inviteFriends(lSource);
	}

	private void showEditDialog() {
		FragmentManager fm = mActivity.getSupportFragmentManager();
		PeopleFilterFragmentDialog lFilterDialog = new PeopleFilterFragmentDialog();
		// The tag lets the fragment manager identify the dialog instance.
		lFilterDialog.show(fm, "fragment_people_filter");
	}

	/**
	 * Empties the grid and the location-mode data, then fetches favorites again.
	 */
	private void refreshRadar() {
		mGrid2.setAdapter(null);
		profilesWithLocationModes = null;
		populateFavorites();
	}

	int mPrevTotalItemCount = 0;

	boolean noLocation = false;
}
