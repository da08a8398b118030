/*
 * Lets the user pick one of two rewards, extra slots for games they host or for games they join,
 * and passes that choice on to a contact picker. onCreateView injects the views and picks the
 * starting option from the PROPERTY_FROM_OWNER_LIST argument. It wires both option layouts to one
 * listener, which logs the choice and calls chooseMoreCreate or chooseMoreJoin. Those methods
 * recolour texts and icons and set getSlotToJoin, which the button reads when it opens
 * PhoneContactListFragment. onCreate must run first so mApplication exists when the views read
 * gender colors and the current user.
 */
package com.evtevik.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class GetSlot extends Fragment {

    /**
     * The same key is read from this fragment's arguments to preselect the create option and
     * written into the contact list's arguments.
     */
    public static final String PROPERTY_FROM_OWNER_LIST = "from_owner";

    MyApplication mApplication;

    @InjectView(R.id.image_top)
    ImageView mImageTop;
    @InjectView(R.id.image_games_create)
    ImageView mImageGamesCreate;
    @InjectView(R.id.layout_create_games)
    LinearLayout mLayoutCreatedGames;
    @InjectView(R.id.image_games_join)
    ImageView mImageGamesJoin;
    @InjectView(R.id.layout_join)
    LinearLayout mLayoutJoinedGames;
    @InjectView(R.id.button2)
    Button mButtonChooseFriends;

    @InjectView(R.id.text_create)
    TextView mTextCreate;

    @InjectView(R.id.text_join)
    TextView mTextJoin;

    public static GetSlot newInstance(String param1, String param2) {
        GetSlot fragment = new GetSlot();
        return fragment;
    }

    /**
     * True means the join option is selected; the button sends its negation as
     * PROPERTY_FROM_OWNER_LIST.
     */
    boolean getSlotToJoin = true;

    public GetSlot() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host's Application to be MyApplication; onCreateView depends on
        // this field being set here.
        mApplication = (MyApplication) getActivity().getApplication();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_get_slot, container, false);
        // Must come before every line below, since they all dereference injected fields.
        ButterKnife.inject(this,view);
        mLayoutCreatedGames.setOnClickListener(layoutClickListener);
        mLayoutJoinedGames.setOnClickListener(layoutClickListener);

        mButtonChooseFriends.setBackgroundResource(mApplication.getGenderSelector());

        // A missing bundle or missing key counts as false, so join is the default selection.
        if(getArguments()!= null && getArguments().getBoolean(PROPERTY_FROM_OWNER_LIST)){
            chooseMoreCreate();
            getSlotToJoin = false;
        }else{
            chooseMoreJoin();
        }
        mButtonChooseFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that arrives after the fragment is detached does nothing, since
                // getActivity would then be null.
                if (isAdded()) {
                    PhoneContactListFragment lFragment = new PhoneContactListFragment();
                    Bundle bdl = new Bundle();
                    // Example: with create selected getSlotToJoin is false, so the contact list
                    // receives from_owner = true.
                    bdl.putBoolean(PROPERTY_FROM_OWNER_LIST,!getSlotToJoin);
                    lFragment.setArguments(bdl);
                    ((MainActivity) getActivity()).switchFragment( lFragment);
                }
            }
        });
        // Only the boy case swaps the header image; otherwise the layout's own image stays.
        if(mApplication.getCurrentUser().isBoy()){
            mImageTop.setImageResource(R.drawable.invite_reward_big_boy);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the title comes back after returning from a fragment pushed over
        // this one.
        getActivity().setTitle(R.string.view_invite_friends_select_reward_title);
    }

    private void chooseMoreJoin(){
        // Dims the create option and highlights join with the user's gender color and icon;
        // chooseMoreCreate does the mirror image.
        mTextCreate.setTextColor(getResources().getColor(R.color.ui_secondary_text));
        mTextJoin.setTextColor(getResources().getColor(mApplication.getGenderColor()));
        if(mApplication.getCurrentUser().isBoy()){
            mImageGamesJoin.setImageResource(R.drawable.invite_join_more_boy);
        }else{
            mImageGamesJoin.setImageResource(R.drawable.invite_join_more_girl);
        }
        mImageGamesCreate.setImageResource(R.drawable.invite_create_more_off);
        getSlotToJoin = true;
    }

    private void chooseMoreCreate(){
        mTextJoin.setTextColor(getResources().getColor(R.color.ui_secondary_text));
        mTextCreate.setTextColor(getResources().getColor(mApplication.getGenderColor()));
        if(mApplication.getCurrentUser().isBoy()){
            mImageGamesCreate.setImageResource(R.drawable.invite_create_more_boy);
        }else{
            mImageGamesCreate.setImageResource(R.drawable.invite_create_more_girl);
        }
        mImageGamesJoin.setImageResource(R.drawable.invite_join_more_off);
        getSlotToJoin = false;
    }

    /**
     * Shared by both layouts: the clicked view's identity decides which Type is logged and which
     * option is chosen. A click from any other view changes nothing.
     */
    View.OnClickListener layoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Map<String,String> props = new LinkedHashMap<String,String>();
            if(v.equals(mLayoutCreatedGames)){
                props.put("Type", "Extra Slot Host");
                mApplication.addMixpanelEvent("Invite Friends Select Reward", props);
                chooseMoreCreate();
            }else if(v.equals(mLayoutJoinedGames)){
                props.put("Type", "Extra Slot Player");
                mApplication.addMixpanelEvent("Invite Friends Select Reward", props);
                chooseMoreJoin();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the injected fields once the view is destroyed, so a later callback must not touch
        // them until onCreateView runs again.
        ButterKnife.reset(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home pops the back stack synchronously and reports the item as handled; every
                // other item goes to the superclass.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
