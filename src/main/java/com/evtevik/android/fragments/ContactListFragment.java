/*
 * Shows the user's chat contacts in a list that opens a chat on tap, with pull-to-refresh and an
 * empty-state message. getContactLst requests the contacts from the server and replaces the
 * application's shared contact list with the response entries whose modelName is "contact". It
 * then either builds a new adapter or shows the empty message. The fetch runs when the view is
 * created, on each swipe refresh, and whenever a local "lp_event_chat" broadcast arrives. The
 * receiver for that broadcast is registered in onAttach and removed in onDetach, so it stays live
 * while the fragment is attached even without a view.
 */
package com.evtevik.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.adapters.ContactListAdapter;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.data.Contact;
import com.evtevik.android.utils.ApiUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContactListFragment extends Fragment {
    private ListView chatList;
    FragmentActivity mActivity;
    View rootView;
    SwipeRefreshLayout mSwipeLayout;

    private ContactListAdapter mContactListAdapter;
    private MyApplication mApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume so the title and up arrow return after another screen has changed
        // them.
        mActivity.setTitle(mActivity.getString(R.string.view_interactions_title_messages));


        if (mActivity instanceof MainActivity) {
            mActivity.getActionBar().setHomeButtonEnabled(true);
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
            ((MainActivity) mActivity).setHamburgerToArrow(false);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (mActivity == null) {
            mActivity = getActivity();
        }
        mApplication = (MyApplication) mActivity.getApplication();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_chatlist, container, false);
        chatList = (ListView) rootView.findViewById(R.id.listOfContacts);
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                Map<String, String> props = new LinkedHashMap<String, String>();
                props.put("Source", "Messages");
                mApplication.addMixpanelEvent("View Chat", props);

                Bundle bundle = new Bundle();
                // The chat is opened by the tapped contact's id, passed under the "_id" argument
                // key.
                bundle.putString("_id", mContactListAdapter.getItem(position).getId());
                Fragment lChatFragment = new ChatViewFragment();
                lChatFragment.setArguments(bundle);

                // Uses getActivity rather than the cached mActivity. When MainActivity is not the
                // host, the tap only logs the event.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).switchFragmentAndAddToBackstack(lChatFragment);
                }
            }
        });


        if (chatList != null) {

            if (mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).showLoadingAnimation(true);
            }


            // This is the initial fetch; the callback clears the loading animation on success or
            // failure while the fragment is still added.
            getContactLst();

            mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
            // The refresh spinner colours follow the user's gender.
            mSwipeLayout.setColorSchemeResources(mApplication.getGenderColor());
            mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mSwipeLayout.setRefreshing(true);
                    getContactLst();
                }
            });

        }

        return rootView;
    }


    /**
     * Requests the contact list and refreshes the view
     */
    void getContactLst() {

        JsonObject contact = new JsonObject();
        // The request body is a contact object whose ts is always 0.
        contact.addProperty("ts", 0);

        new ApiRequest(getActivity(), "contact", "get")
                .setParam("contact", contact)
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject json) {
                        // A detached fragment is ignored entirely; a failed request stops the loading
                        // animation and refresh indicator and says so. isAdded also protects the
                        // getActivity and getResources calls below.
                        if (null != json && isAdded()) {

                            //rebuild the contact list from the response
                            mApplication.getContacts().clear();
                            // The list is cleared first so repeated fetches do not duplicate
                            // contacts. Each value of the response object is then scanned, and
                            // only JSON objects whose modelName is "contact" become Contact
                            // entries; all other keys are skipped.
                            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                                JsonElement value = entry.getValue();
                                if (value.isJsonObject()) {
                                    JsonObject contact = value.getAsJsonObject();
                                    String lContactModelName = ApiUtils.Json.getString(contact, "modelName");

                                    if ((lContactModelName != null) && lContactModelName.equals("contact")) {
                                        mApplication.addContact(new Contact(contact));
                                    }
                                }
                            }


                            // With at least one contact, the list gets a new adapter and the empty
                            // message is hidden. Otherwise the message is shown, with a different
                            // drawable for girls.
                            if (mApplication.getContacts().size() > 0) {
                                mContactListAdapter = new ContactListAdapter(getActivity(), mApplication.getContacts());
                                chatList.setAdapter(mContactListAdapter);
                                rootView.findViewById(R.id.textViewNoContacts).setVisibility(View.GONE);
                            } else {
                                TextView noContactInfo = (TextView) rootView.findViewById(R.id.textViewNoContacts);
                                if (mApplication.getCurrentUser().isGirl()) {
                                    noContactInfo.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.game_final_sad_girl), null, null);
                                }
                                noContactInfo.setVisibility(View.VISIBLE);
                            }

                            if (mActivity instanceof MainActivity) {
                                ((MainActivity) mActivity).showLoadingAnimation(false);
                            }
                            // Stops the swipe spinner whether or not the fetch came from a swipe.
                            mSwipeLayout.setRefreshing(false);
                        } else if (isAdded()) {
                            if (mActivity instanceof MainActivity) {
                                ((MainActivity) mActivity).showLoadingAnimation(false);
                            }
                            mSwipeLayout.setRefreshing(false);
                            // Failure is reported with a short toast; the existing list and
                            // adapter are left as they were.
                            Toast.makeText(mActivity, mActivity.getString(R.string.pop_up_problem_connecting_server_body), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).send();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i("elimidate", "ContactList->onDetach");
        // Removes the receiver added in onAttach, so broadcasts stop triggering fetches once the
        // fragment is detached.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A registration failure is logged and swallowed, leaving the fragment without live chat
        // updates.
        try {
            Log.i("elimidate", "ContactList->onAtach");

            IntentFilter iff = new IntentFilter("lp_event_chat");
            LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver,
                    iff);

        } catch (Exception e) {
            Log.e("elimidate", "problem with LocalBroadcast: " + e.getMessage());
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("elimidate", "onReceive called");

            // Any chat broadcast, whatever its extras, refetches the whole contact list.
            getContactLst();
        }

    };
}
