/*
 * Lists the user's game history, either owned or played games as chosen by the "owner" argument,
 * with the related user profiles. The first page loads when the view is created, with timestamp 0.
 * Later pages load when the host's ScrollViewExt, which gets listInterface through
 * getListInterface, reaches the bottom. Each response is split into a games array and one profile
 * per other key. A first page builds a new adapter, and later pages are appended to it. Taps open
 * a game through MainActivity, and isClicked blocks repeat taps until mCallback clears it.
 */
package com.evtevik.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evtevik.android.Interfaces.ScrollViewListener;
import com.evtevik.android.Interfaces.SimpleCallback;
import com.evtevik.android.MainActivity;
import com.evtevik.android.R;
import com.evtevik.android.adapters.GamesListAdapter;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.customs.ScrollViewExt;
import com.evtevik.android.data.GameDTO;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.utils.UIUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GamesListFragment extends Fragment {

    GamesListAdapter adapter;
    ListView mListView;
    boolean mAmIGameOwner;
    boolean isClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to be set. A missing "owner" flag defaults to owned games.
        this.mAmIGameOwner = getArguments().getBoolean("owner", true);
    }

    ScrollViewListener listInterface = new ScrollViewListener() {
        @Override
        public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
            // diff is zero only when the last child's bottom equals the visible bottom. For
            // example, a child bottom of 2000, a view height of 800 and a scroll of 1200 give 0.
            View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
            int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

            // More games load only once the list holds at least two items.
            if (diff == 0 && adapter != null && adapter.getCount()>1) {
                // scrolled to the bottom, load games older than the last one
                GameDTO gdto = adapter.getItem(adapter.getCount() - 1);
                if (gdto != null) {
                    Long ts = gdto.getTs();
                    if (ts != null) {
                        // The request asks for games up to one below the last item's timestamp:
                        // for example, a timestamp of 1500 gives 1499.
                        getGameList(ts - 1);
                    }
                }
            }
        }
    };

    public ScrollViewListener getListInterface() {
        return listInterface;
    }

    /**
     * This callback is passed to gotoGame, and it re-enables item taps by clearing isClicked.
     */
    SimpleCallback mCallback = new SimpleCallback() {
        @Override
        public void onCallback() {
            isClicked = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View mRootView = inflater.inflate(R.layout.games_list_fragment, container, false);

        mListView = (ListView) mRootView.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The isClicked guard drops further taps while a game is opening.
                if (isAdded() && !isClicked) {
                    isClicked = true;
                    ((MainActivity) getActivity()).gotoGame(adapter.getItem(position).getId(), mCallback);
                }
            }
        });

        // A timestamp of 0 marks the first page: no "to" bound is sent and the adapter is rebuilt.
        getGameList(0);

        return mRootView;
    }

    private void getGameList(final long tsTo) {
        if (isAdded()) {

            ((MainActivity) getActivity()).showLoadingAnimation(true);

            ApiRequest req = new ApiRequest(getActivity(), "game", "hist");

            req.setBoolProperty("return_profiles", true);
            req.setBoolProperty("owned", mAmIGameOwner);
            req.setBoolProperty("played", !mAmIGameOwner);
            req.setCallback(new FutureCallback<JsonObject>() {

                @Override
                public void onCompleted(Exception e, JsonObject jsonObject) {
                    // Failed or empty responses are ignored. The loading animation is still hidden
                    // if the fragment is attached.
                    if (jsonObject != null && e == null) {
                        populateListOfGames(jsonObject, tsTo == 0);
                    }
                    if (isAdded()) {
                        ((MainActivity) getActivity()).showLoadingAnimation(false);
                    }
                }
            });


            // The "ts" param is always sent, as an empty object for the first page.
            JsonObject ts = new JsonObject();
            if (tsTo != 0)
                ts.addProperty("to", tsTo);
            req.setParam("ts", ts);

            req.send();

        }
    }

    private void populateListOfGames(JsonObject pJsonObject, boolean isNew) {
        if (isAdded()){
            Gson lGson = new Gson();


            List<UserDTO> users = new ArrayList<>();

            // Every top-level key except "games" is parsed as a UserDTO profile.
            for (Map.Entry<String, JsonElement> entry : pJsonObject.entrySet()) {
                if(!entry.getKey().equals("games")) {
                    UserDTO lUser = lGson.fromJson(entry.getValue(), UserDTO.class);
                    users.add(lUser);
                }
            }

            Type listType = new TypeToken<List<GameDTO>>(){}.getType();
            // A missing "games" key yields null, and then the list is left unchanged.
            List<GameDTO> lGamesList = lGson.fromJson(pJsonObject.get("games"), listType);

            if(lGamesList != null) {
                // A first page replaces the adapter. A later page appends both games and profiles,
                // which needs an adapter created by an earlier first page.
                if(isNew) {
                    adapter = new GamesListAdapter(getActivity(), R.layout.cell_game, lGamesList, users);
                    mListView.setAdapter(adapter);
                } else {
                    adapter.addGames(lGamesList);
                    adapter.addUsers(users);
                    adapter.notifyDataSetChanged();
                }


                // The list's height is recomputed from its rows after each change.
                UIUtils.setListViewHeightBasedOnChildren(mListView);
            }

            return;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on return to this screen, if a page has already loaded.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


}
