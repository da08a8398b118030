/*
 * Shows the signed-in user's event stream as a paged list, fetched from the server's "stream"
 * endpoint through ApiRequest. Every load goes through getStreamFromNowAndDisplayItOnList: a
 * timestamp of 0 asks for the newest page, and any other value asks for events up to that time.
 * Loads are started by onCreateView, pull-to-refresh, a local broadcast, the scroll listener, and
 * populateListOfStream itself when the list does not yet fill the screen. populateListOfStream
 * either replaces the adapter (first page) or appends to it, and shows a welcome panel when the
 * first page is empty. Tapping a row dispatches on the event type to a game, chat or profile
 * screen; profile screens need a second request for the user id that getStreamUserId picks.
 */
package com.evtevik.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.adapters.StreamListAdapter;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.customs.RoundedTransformation;
import com.evtevik.android.data.Stream;
import com.evtevik.android.data.Stream_element;
import com.evtevik.android.data.User;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.utils.ApiUtils;
import com.evtevik.android.utils.FileUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StreamFragment extends Fragment {

	public static final String nameForBackstack = "StreamFragment_";

	/**
	 * Of these types, task_add_answer_close, game_reminder, invite_add and task_reminder match no
	 * branch in streamClickListener, so tapping such a row only logs it and records the analytics
	 * event.
	 */
	public static final List<String> LIST_EVENTS_ON_STREAM = Arrays.asList("game_play",
			"task_add_answer", "task_add_answer_close", "msg_add", "fav_add", "game_close", "game_resign",
			"game_reminder", "game_timeout", "game_close_won", "invite_add", "task_add", "task_eliminate",
			"task_reminder", "wink_add", "game_autoinvite", "game_favinvite","profile_automatch" );

	/**
	 * Stays null until the first response arrives and is replaced on every fresh load; the scroll
	 * and click listeners read rows from it.
	 */
	StreamListAdapter adapter;

	ListView mStreamList;
	 FragmentActivity mActivity;
	 MyApplication mApplication;
	LinearLayout mNoNewsLayout;
	User mUser;

	TextView mWelcomeText;
	Button mFirstActionButton;
	FrameLayout mNoNewsFrame;
	ImageView mNoNewsPicture;
	 SwipeRefreshLayout mSwipeLayout;

	/**
	 * Row count at the last end-of-list trigger, so repeated onScroll calls at the bottom request
	 * a page only once per change in the total; reset to 0 when a fresh list is built.
	 */
	int mPrevTotalItemCount = 0;
	/**
	 * Copied from the server's stream_has_more flag in each response; gates every further page
	 * request.
	 */
	boolean streamHasMore = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = getActivity();
		mApplication = (MyApplication) mActivity.getApplicationContext();
		if (mApplication != null) {
			mUser = mApplication.getCurrentUser();
		}
		// Needed for onCreateOptionsMenu to be called, which empties the menu while this fragment
		// is shown.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if(mActivity == null){
			mActivity = getActivity();
		}
		// Hides any soft keyboard still open for the focused view before the stream is shown.
		InputMethodManager inputManager = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = mActivity.getCurrentFocus();
		if (v != null) {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		View lRootView = inflater.inflate(R.layout.fragment_stream, container,
				false);
		
		mSwipeLayout = (SwipeRefreshLayout)lRootView.findViewById(R.id.swipe_layout);
		 
		 mSwipeLayout.setColorSchemeResources(
				 mApplication.getGenderColor());
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			 
				@Override
				public void onRefresh() {
					mSwipeLayout.setRefreshing(true);
					// Passing 0 makes the response replace the whole list instead of appending to
					// it.
					getStreamFromNowAndDisplayItOnList(0);
				}
			});

		mStreamList = (ListView) lRootView.findViewById(R.id.listViewStream);


		mStreamList.setOnItemClickListener(streamClickListener);
		
		mStreamList.setOnScrollListener(new AbsListView.OnScrollListener() {

              @Override
              public void onScrollStateChanged(AbsListView pAbsListView, int scrollState) {}

              @Override
              public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                      int totalItemCount) {
                  // Example: firstVisibleItem 15 and visibleItemCount 5 with totalItemCount 20
                  // gives 20 >= 20; if mPrevTotalItemCount is not 20, a load fires and 20 is
                  // stored, so later scrolls at the same end are ignored until appended rows
                  // change the total.
                  if ((view.getAdapter() != null) && ((firstVisibleItem + visibleItemCount) >= totalItemCount) && !(totalItemCount==mPrevTotalItemCount))
                  {
                 	 Log.v("elimidate", "onListEnd, extending list");
                 	 // Stored even when streamHasMore is false, so a finished stream does not
                 	 // re-evaluate on every scroll.
                 	 mPrevTotalItemCount = totalItemCount;
                 	if(streamHasMore){
	                      	// The timestamp of the last row becomes the "to" bound, so the next
	                      	// page continues from the oldest shown event.
	                      	getStreamFromNowAndDisplayItOnList(adapter.getItem(totalItemCount - 1).getTs());
                 	}

                  }
              }
          }); 

		mNoNewsLayout = (LinearLayout) lRootView
				.findViewById(R.id.layout_no_news);
		mWelcomeText = (TextView) lRootView.findViewById(R.id.textViewWelcome);
		mFirstActionButton = (Button) lRootView
				.findViewById(R.id.button_first_action);
		
		mNoNewsFrame = (FrameLayout) lRootView.findViewById(R.id.layout_to_be_colored);
		mNoNewsPicture = (ImageView) lRootView.findViewById(R.id.picture);

        // The loading animation is turned off again in populateListOfStream once a response is
        // handled.
        if(mActivity instanceof MainActivity){
        	((MainActivity) mActivity).showLoadingAnimation(true);
        }
		getStreamFromNowAndDisplayItOnList(0);
		
		return lRootView;
	}

	/**
	 * Records an analytics event carrying the row's event type, then routes by that type;
	 * MainActivity provides gotoGame and the fragment switching.
	 */
	AdapterView.OnItemClickListener streamClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> pAdapterView, View pView,
				int position, long id) {

			final Stream_element element = adapter.getItem(position);

			Map<String, String> props = new LinkedHashMap<String, String>();
			props.put("Type", element.getEventtype());
			mApplication.addMixpanelEvent("Home Stream Notification tapped", props);

			Log.d("elimidate", "element clicked: " + element.getTasktype()
					+ " event type: " + element.getEventtype());

			// Only this branch tolerates a null player list; the other game branches read the
			// first player id directly.
			if (element.getEventtype().equals("game_close_won")) {
				((MainActivity) getActivity()).gotoGame(element.getGame_id(),
						element.getPlayer_id()!=null?element.getPlayer_id().get(0): null);

			} else if (element.getEventtype().equals("task_eliminate")
					|| (element.getEventtype().equals("game_close"))
					|| element.getEventtype().equals("game_play")
					|| element.getEventtype().equals("game_timeout")) {

				((MainActivity) getActivity()).gotoGame(element.getGame_id(),
						element.getPlayer_id().get(0));
			}
			else if (element.getEventtype().equals("msg_add")) {

				// Opens the chat with the contact matching the other user's id; if any step
				// throws, the contact list is opened instead.
				try{
				Bundle bundle = new Bundle();
				bundle.putString("_id", mApplication.getContactByFriendId(getStreamUserId(element)).getId());

				Fragment lChatFragment = new ChatViewFragment();
				lChatFragment.setArguments(bundle);

				if(getActivity() instanceof MainActivity){
					((MainActivity) getActivity())
							.switchFragmentAndAddToBackstack(lChatFragment);
					}
				}
				catch(Exception e){
					((MainActivity) getActivity())
					.switchFragmentAndAddToBackstack(new ContactListFragment());
				}

			}
			else if (element.getEventtype().equals("task_add_answer")) {

                ((MainActivity) getActivity()).gotoGame(element.getGame_id(),
                        element.getPlayer_id().get(0));
            }
			else if (element.getEventtype().equals("wink_add")) {
				
				if(mActivity instanceof MainActivity){
					((MainActivity)mActivity).showLoadingAnimation(true);
					}
                // Same profile fetch as ShowProfile, but it also records a "View User Profile"
                // event with source People.
                new ApiRequest(getActivity(), InteractionsFragment.MODEL_PROFILE, "get")
                .setStringProperty("user_id", getStreamUserId(element))

                .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e,
                                        JsonObject jsonObject) {

                // The profile response is keyed by the user id. The loading animation is hidden
                // whether or not a response object arrived.
                if (jsonObject != null) {

                    Gson gson = new Gson();
                    try {
                        JsonObject jUser = ApiUtils.Json.getObject(jsonObject, getStreamUserId(element));
                        UserDTO user = gson.fromJson(jUser, UserDTO.class);
                        Map<String,String> props = new LinkedHashMap<String, String>();
                        props.put("Source", "People");
                        mApplication.addMixpanelEvent("View User Profile",  props);
                        OtherProfileFragment targetFragment =new OtherProfileFragment();
                        targetFragment.setUser2Show(user);
                        ((MainActivity) mActivity).switchFragmentAndAddToBackstack(targetFragment);
                    }
                    catch(Exception ex){
                        Log.e("elimidate", "Problem getting profiles: " + ex.getMessage());
                    }
                    }
                    if(mActivity instanceof MainActivity){
                    ((MainActivity)mActivity).showLoadingAnimation(false);
                    }
                    }

                })
                .send();
				
				}
			else if (element.getEventtype().equals("task_add")) {

				((MainActivity) getActivity()).gotoGame(element.getGame_id(),
						element.getPlayer_id().get(0));
			}
			else if (element.getEventtype().equals("fav_add")) {
				// fav_add, both invite types, profile_automatch and game_resign all open the other
				// user's profile; getStreamUserId chooses which id field names that user.
				ShowProfile(element);
			}
			else if (element.getEventtype().equals("game_autoinvite") || element.getEventtype().equals("game_favinvite")) {
				ShowProfile(element);

			}
			else if (element.getEventtype().equals("profile_automatch") || 
					element.getEventtype().equals("game_resign")) {
				
				ShowProfile(element);
			}

		}
	};
	/**
	 * Fetches the other party's profile and opens it. Like the wink_add branch, it hides the
	 * loading animation whether or not the response is non-null.
	 */
	void ShowProfile(final Stream_element element){
		 if(mActivity instanceof MainActivity){
		((MainActivity)mActivity).showLoadingAnimation(true);
		 }
		 
         new ApiRequest(getActivity(), InteractionsFragment.MODEL_PROFILE, "get")
         .setStringProperty("user_id", getStreamUserId(element))

         .setCallback(new FutureCallback<JsonObject>() {
         @Override
         public void onCompleted(Exception e, JsonObject jsonObject) {

         if (jsonObject != null) {
             Gson gson = new Gson();
             try {
            // The id is recomputed rather than captured; it matches the request's user_id because
            // it comes from the same element and current user.
            JsonObject jUser = ApiUtils.Json.getObject(jsonObject,
            		getStreamUserId(element));

	                UserDTO user = gson.fromJson(jUser, UserDTO.class);
	                OtherProfileFragment targetFragment =new OtherProfileFragment();
	                targetFragment.setUser2Show(user);
	                ((MainActivity) mActivity).switchFragmentAndAddToBackstack(targetFragment);
             }
             catch(Exception ex){
                 Log.e("elimidate", "Problem getting profiles: " + ex.getMessage());
             }
             }

             if(mActivity instanceof MainActivity){
             ((MainActivity)mActivity).showLoadingAnimation(false);
             }
             }
         })
         .send();

	}

	/**
	 * Returns the other party of an event: from_id for msg_add and profile_automatch, user_id for
	 * fav_add, and otherwise the first player id when the current user owns the event, else the
	 * owner id. Example: current user "a", owner "a", players ["b","c"], type game_play gives "b";
	 * with owner "d" it gives "d".
	 */
	String getStreamUserId(Stream_element pStreamElement){
		// Stays empty when the current user owns a non-message, non-fav event whose player list is
		// null or empty.
		String id="";

		String myId = ((MyApplication)mActivity.getApplicationContext()).getCurrentUser().getId();

		if(myId.equals(pStreamElement.getOwner_id())){
			if(pStreamElement.getPlayer_id() != null && pStreamElement.getPlayer_id().size() > 0){
				id = pStreamElement.getPlayer_id().get(0);
			}
		}
		else{
			id= pStreamElement.getOwner_id();
		}
		
		if(pStreamElement.getEventtype().equals("msg_add") || pStreamElement.getEventtype().equals("profile_automatch")){
			id = pStreamElement.getFrom_id();
		}
		else if(pStreamElement.getEventtype().equals("fav_add")){
			id = pStreamElement.getUser_id();
		}
		else{
			if(myId.equals(pStreamElement.getOwner_id())){
			if(pStreamElement.getPlayer_id() != null && pStreamElement.getPlayer_id().size() > 0){
				id = pStreamElement.getPlayer_id().get(0);
			}
			}
			else{
				id= pStreamElement.getOwner_id();
			}
		}

		

		return id;
	}
	private BroadcastReceiver onBroadcastReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reload the stream from the newest events
			getStreamFromNowAndDisplayItOnList(0);

		}
	};
/**
 * Builds the request body {"ts":{"to":tsTo}}, or {"ts":{}} when tsTo is 0; the same value decides
 * whether the response replaces or extends the list.
 */
private void getStreamFromNowAndDisplayItOnList(long tsTo) {

			if(mActivity instanceof MainActivity){
		((MainActivity)mActivity).showLoadingAnimation(true);
			}
		JsonObject stream = new JsonObject();
		JsonObject ts = new JsonObject();
		// Leaving out "to" asks the server for the newest events.
		if(tsTo != 0)
		ts.addProperty("to", tsTo);
		stream.add("ts", ts);

		new ApiRequest(getActivity(), "stream", "get")
				.setParam("stream", stream)
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject jsonObject) {
						// A zero bound marks the response as a fresh first page.
						populateListOfStream(jsonObject, tsTo == 0);
					}
				}).send();
	}

/**
 * Turns one stream response into list rows, or into the welcome panel when the first page is
 * empty, then may chain the next page load and finally stops both progress indicators.
 */
void populateListOfStream(JsonObject jsonObject, boolean isNew) {
		// The response can arrive after the fragment is detached, when getString and getResources
		// would fail. Returning early then leaves the loading animation and the refresh spinner in
		// their current state; a failed request stops them and says so.
		if (jsonObject == null || !isAdded()) {
			if (isAdded()) {
				if(mActivity instanceof MainActivity){
					((MainActivity)mActivity).showLoadingAnimation(false);
				}
				mSwipeLayout.setRefreshing(false);
				Toast.makeText(mActivity, mActivity.getString(R.string.pop_up_problem_connecting_server_body), Toast.LENGTH_SHORT).show();
			}
			return;
		} else {
			Gson gson = new Gson();

			final Stream stream = gson.fromJson(jsonObject, Stream.class);

			// Updated before any paging check, so the scroll listener and the chained load below
			// see the latest flag.
			streamHasMore = stream.isStream_has_more();
			// Only an empty first page shows the welcome panel; an empty appended page falls to
			// the else branch and keeps the list visible.
			if (stream.getStream().size() < 1 && isNew) {

				mStreamList.setVisibility(View.GONE);

				mWelcomeText.setText(String.format(getString(R.string.view_homestream_new_player_description_remember), mUser
                        .getNick()));

				GradientDrawable background = (GradientDrawable) mNoNewsFrame
                        .getBackground();
				// Adding 0xFF000000 supplies an opaque alpha byte to an RGB value, e.g. 0x3366CC
				// becomes 0xFF3366CC.
				background.setColor(0xFF000000 + mUser.getColor());

				// Initialize profile picture
				File photoFile = mActivity.getBaseContext().getFileStreamPath("profile_picture.jpg");
                if (photoFile.exists()) {
                    Log.d("elimidate", "file size:" + photoFile.length());
                    // Converts 140dp to pixels for the current screen, e.g. 280 px at density 2.0.
                    int bmpSize = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 140, getResources()
                            .getDisplayMetrics());

                    Bitmap myBitmap = FileUtils.decodeSampledBitmapFromFile(
                            photoFile.getPath(), bmpSize,
                            bmpSize);

                    // Sampled decoding only approximates the requested size, so the bitmap is
                    // scaled to an exact square before the rounded version is shown.
                    myBitmap = Bitmap.createScaledBitmap(myBitmap, bmpSize, bmpSize, false);

                    mNoNewsPicture.setImageBitmap(RoundedTransformation.transform(myBitmap));
                    mNoNewsPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

				mNoNewsPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pView) {
                        if(mActivity instanceof MainActivity) {
                            ((MainActivity) mActivity).navigateToProfilePreview();
                        }
                    }
                });

				// Both genders show the panel only inside MainActivity, and only the girl case
				// changes the button background; any other user leaves the panel at its layout
				// visibility.
				if (this.mUser.isBoy()) {
					if (mActivity instanceof MainActivity) {
						mNoNewsLayout.setVisibility(View.VISIBLE);
					}

				} else if (this.mUser.isGirl()) {
					if (mActivity instanceof MainActivity) {
						mNoNewsLayout.setVisibility(View.VISIBLE);
						mFirstActionButton
								.setBackgroundResource(R.drawable.button_selector_girl);
					}
				}
				mFirstActionButton.setText(mActivity.getString(R.string.view_homestream_new_player_button_find_game));
				// The button's click handler casts mActivity to MainActivity without checking,
				// unlike the panel visibility above.
				mFirstActionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View pView) {
						Map<String,String> props = new LinkedHashMap<String,String>();
				    	 props.put("Source", "Home Stream");
				    	 mApplication.addMixpanelEvent("View Game Proposition",  props);
						((MainActivity) mActivity).navigateToSearch();

					}
				});

				// Replaces the stream title set in onResume until the next resume sets it back.
				mActivity.setTitle(mActivity.getString(R.string.view_homestream_new_player_title));

			} else {

				mNoNewsLayout.setVisibility(View.GONE);
				mStreamList.setVisibility(View.VISIBLE);

			}

			// A fresh page builds a new adapter from the response's events and users; later pages
			// are merged into the existing one.
			if(isNew){
				//Initialize
				mPrevTotalItemCount = 0; // the new list pages from its own end
			adapter = new StreamListAdapter(mActivity,
						R.layout.cell_stream, stream.getStream(),
						stream.getStream_users());
				mStreamList.setAdapter(adapter);
			}
			else{
				//Append
				adapter.addStreamEvents(stream.getStream());
				adapter.addStreamUsers(stream.getStream_users());
				adapter.notifyDataSetChanged();
			}

            // If the last item is already visible and there is more, load the next page
            if(mStreamList.getLastVisiblePosition() == mStreamList.getCount() - 1 && streamHasMore){
                // The last row's timestamp becomes the "to" bound, as in the scroll listener. This
                // chains loads until the list overflows the screen or the server reports no more.
                getStreamFromNowAndDisplayItOnList(adapter.getItem(adapter.getCount()-1).getTs());
            }
			// Reached only for a non-null response while attached; the early return above handles
			// the other cases.
			if(mActivity instanceof MainActivity){
				((MainActivity)mActivity).showLoadingAnimation(false);
				}
			mSwipeLayout.setRefreshing(false);
		}
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the activity or other fragments, so this screen shows an empty
        // menu.
        menu.clear();
      
        super.onCreateOptionsMenu(menu, inflater);

    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This item is consumed here with no action, so it is not passed to the activity.
		if (item.getItemId() == R.id.action_xjump) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Either action makes the receiver reload the stream from the newest events.
		IntentFilter intentFilter = new IntentFilter("push_ message");
		intentFilter.addAction("lp_event_stream");
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(
				onBroadcastReceive, intentFilter);
		
		mActivity.setTitle(mActivity.getString(R.string.view_homestream_title));
		if(mActivity instanceof MainActivity){
			mActivity.getActionBar().setHomeButtonEnabled(true);
			mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
			((MainActivity)mActivity).setHamburgerToArrow(false);
		}
		// Redraws existing rows when the fragment comes back into view; before the first response
		// there is no adapter yet.
		if(adapter != null){
		adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so broadcasts start no loads while the
		// fragment is paused.
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(
				onBroadcastReceive);
	}

	
}
