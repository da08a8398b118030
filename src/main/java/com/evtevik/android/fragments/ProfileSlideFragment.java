/*
 * Pages through a list of user profiles in a ViewPager, one OtherProfileFragment per page, and
 * titles the activity with the current user's nick and age. newInstance stores the list, the
 * starting page and whether only favourites are shown. onCreateView builds an adapter that reads
 * that same list. If favourites mode is off and a page within five of the end is selected,
 * AddNextProfiles requests more "match" profiles, skipping those already held, appends them to the
 * list and notifies the adapter. The isDownloading flag keeps this to one request at a time. When
 * no list was given, the fragment switches to StreamFragment instead.
 */
package com.evtevik.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.data.NearbyPeople;
import com.evtevik.android.data.User;
import com.evtevik.android.data.UserDTO;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProfileSlideFragment extends Fragment {
	
    /**
     * Kept by reference from newInstance and appended in place, so the caller's list grows too.
     */
    List<UserDTO> mProfilesList;
    boolean mFavsOnly;
	int mCurrentItem;
    MyAdapter mAdapter;
    /**
     * True while a fetch is in flight. The callback resets it whether the request succeeded or
     * failed.
     */
    boolean isDownloading=false;
	
	public static ProfileSlideFragment newInstance(List<UserDTO> pProfilesList, int pCurrentItem) {
		return newInstance(pProfilesList, pCurrentItem, false);
	}

    /**
     * pCurrentItem must be a valid index into the list, because setBarTitle reads that element
     * directly when the view is created.
     */
    public static ProfileSlideFragment newInstance(List<UserDTO> pProfilesList, int pCurrentItem, boolean pFavsOnly) {
        ProfileSlideFragment newFragment = new ProfileSlideFragment();
        newFragment.mProfilesList = pProfilesList;
        newFragment.mCurrentItem = pCurrentItem;
        newFragment.mFavsOnly = pFavsOnly;
        return newFragment;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true); // I want onCreateOptionsMenu
									// to be called
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// save a reference to the view so we can do findViewById() on it later
		View lRootView = inflater.inflate(R.layout.fragment_profile_slide,
				container, false);
        // Without a list there is nothing to page, so the fragment replaces itself with
        // StreamFragment and returns an empty inflated view.
        if (mProfilesList == null) {
            ((MainActivity)getActivity()).switchFragment(new StreamFragment());
        } else {
            ViewPager lPager = (ViewPager) lRootView.findViewById(R.id.profile_pager);
            // Uses the child fragment manager because the page fragments are nested inside this
            // fragment.
            mAdapter = new MyAdapter(getChildFragmentManager());
            lPager.setAdapter(null);
            lPager.setAdapter(mAdapter);
            lPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Title updates and fetching both need getActivity(), so nothing happens once
                    // the fragment is detached.
                    if (isAdded()) {
                        setBarTitle(position);
                        // With 20 profiles, selecting position 16 gives 20 − 16 = 4, which is
                        // below 5, so a fetch starts. Position 15 gives exactly 5, so it does not.
                        if ((!mFavsOnly) && (mProfilesList.size() - position < 5))
                            AddNextProfiles();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            lPager.setCurrentItem(mCurrentItem);
            // The title for the starting page is set directly instead of waiting for the listener.
            setBarTitle(mCurrentItem);
        }
		return lRootView;
	}

    private void AddNextProfiles() {
        if (!isDownloading) {
            isDownloading=true;
            // skip equals the number already held, so the server returns the profiles that follow.
            // With 20 held, skip is 20.
            new ApiRequest(getActivity(), InteractionsFragment.MODEL_PROFILE, "match")
                    .setIntProperty("skip", mProfilesList.size())
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject jsonObject) {
                            // Cleared before checking the result, so after a failure the next
                            // qualifying page selection can try again.
                            isDownloading=false;
                            if (jsonObject != null) {
                                Gson gson = new Gson();
                                // Any exception while parsing or appending, including a null
                                // profile list, is logged and the pager keeps its current pages.
                                try {
                                    NearbyPeople newPeople = gson.fromJson(jsonObject, NearbyPeople.class);
                                    mProfilesList.addAll(newPeople.getProfiles());
                                    // Makes getCount pick up the longer list, so the new profiles
                                    // become reachable by swiping.
                                    mAdapter.notifyDataSetChanged();
                                } catch (Exception ex) {
                                    Log.e("elimidate","Problem getting profiles: " + ex.getMessage() );
                                }
                            }

                        }
                    })
                    .send();
        }
    }

    /**
     * Builds a title such as the nick, a comma, then whatever User.getAge returns for that
     * profile's birth value. The position must be inside the list.
     */
    private void setBarTitle(int position) {
        // Set title of action bar
        getActivity()
                .setTitle(
                        mProfilesList.get(position).getNick() + ", "
                                + User.getAge((mProfilesList.get(position).getBirth())));
    }

    /**
     * Reads mProfilesList directly each time, so appended profiles appear after
     * notifyDataSetChanged. As a FragmentStatePagerAdapter, it saves and removes the state of
     * off-screen pages.
     */
    public class MyAdapter extends FragmentStatePagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
 
        @Override
        public int getCount() {
            return mProfilesList.size();
        }
 
        @Override
        public Fragment getItem(int position) {
        	if (mProfilesList == null)
        		return null;
        	// Logs a "View User Profile" analytics event each time a page fragment is created.
        	// This only happens while the fragment is attached, because it needs the activity's
        	// application.
        	if (isAdded()) {
	    		Map<String, String> props = new LinkedHashMap<String,String>();
	    		props.put("Source", "People");
	    		((MyApplication) (getActivity().getApplication())).addMixpanelEvent("View User Profile", props);
        	}
            OtherProfileFragment fragment = new OtherProfileFragment();
            fragment.setUser2Show(mProfilesList.get(position));
            // This fragment sets the activity title itself on page selection, so the page fragment
            // is told not to.
            fragment.setUpdateTitle(false);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }


	@Override
	public void onPause() {
		super.onPause();
	}
}
