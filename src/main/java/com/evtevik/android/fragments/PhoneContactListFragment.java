/*
 * Lists the device's contacts and lets the user invite them by SMS or email to earn one extra game
 * slot: as a player by default, or as a host when the "from_owner" argument is true. onCreateView
 * binds the views and sets the target count from the current slot limit. It then starts a worker
 * thread that reads the contacts, fetches the server's hashed referee ids into mReferees and fills
 * the list on the UI thread. Each invite whose app launches counts a contact once into
 * mPhoneContactsInvited, which drives the progress bar and the claim button. Claiming raises the
 * chosen limit, posts both limits to the server and, on success, reports the invited contacts as
 * hashed referees.
 */
package com.evtevik.android.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.evtevik.android.BuildConfig;
import com.evtevik.android.Interfaces.InviteCallback;
import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.adapters.PhoneContactListAdapter;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.customs.PhoneContactHelper;
import com.evtevik.android.data.PhoneContact;
import com.evtevik.android.utils.ApiUtils;
import com.evtevik.android.utils.HashString;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhoneContactListFragment extends Fragment {

    /**
     * Both are cast in onCreateView, and the casts fail unless the host activity is a MainActivity
     * whose application is a MyApplication.
     */
    MainActivity mActivity;
    MyApplication mApplication;

    /**
     * Filled by the generated injector when onCreateView calls ButterKnife.inject, and set to null
     * again by ButterKnife.reset in onDestroyView.
     */
    @InjectView(R.id.text_progres_title) TextView mTextProgresTitle;
    @InjectView(R.id.text_progress_numbers) TextView mTextProgressNumbers;
    @InjectView(R.id.seekBar) ProgressBar mProgressBar;
    @InjectView(R.id.image_gift) ImageView mImageGift;
    @InjectView(R.id.text_contact_list) TextView mTextContactList;
    @InjectView(R.id.listView) ListView mListView;
    @InjectView(R.id.button3) Button mButtonClaimReward;


    /**
     * Contacts counted toward the current reward, with no repeats. The list is created on the
     * first counted invite and emptied by markInvitedOnServer after a successful claim, so it is
     * null until the first count.
     */
    List<PhoneContact> mPhoneContactsInvited;
    /**
     * Number of invitations needed for the reward; it is also the progress bar's maximum.
     */
    int mRequeredInvitationNumber;
    /**
     * True selects the player limit games_p_limit and false the host limit games_o_limit. The
     * choice drives the target count, the slot increase, the screen title and the reward dialog.
     */
    boolean getSlotToJoin = true; //otherwise its for being a host
    /**
     * Referee ids already known to the server, each "tel:" or "em:" plus a SHA-256 hash. It stays
     * null when the response holds no referees array, and then no contact is treated as a referee.
     */
    HashSet<String> mReferees;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View lRootView = inflater.inflate(R.layout.fragment_phone_contact_list, container, false);
        mActivity = (MainActivity) getActivity();
        mApplication = (MyApplication) mActivity.getApplication();
        // Must run before any bound field below is used, or those fields are still null.
        ButterKnife.inject(this, lRootView);

        // With no arguments, or with "from_owner" false, the fragment stays in player mode.
        if (getArguments() != null) {
            if (getArguments().getBoolean("from_owner")) {
                getSlotToJoin = false;
            }
        }

        // Computed only after the mode is known, since it reads that mode's own limit.
        mRequeredInvitationNumber = calculateInvitationNumber();

        mTextProgresTitle.setTextColor(getResources().getColor(mApplication.getGenderColor()));
        mTextProgressNumbers.setTextColor(getResources().getColor(mApplication.getGenderColor()));
        mTextContactList.setTextColor(getResources().getColor(mApplication.getGenderColor()));
        mProgressBar.setMax(mRequeredInvitationNumber);
        // The label starts at zero of the target, for example 0 and 3; markContactAsInvited later
        // rewrites it with the counted size.
        mTextProgressNumbers.setText(String.format(mActivity.getString(R.string.view_invite_friends_progress_bar_body_label), 0, mRequeredInvitationNumber));
        mProgressBar.setProgress(0);
        mButtonClaimReward.setBackgroundResource(mApplication.getGenderSelector());
        // Stays disabled until markContactAsInvited sees the target reached; meanwhile its text
        // shows how many invites remain.
        mButtonClaimReward.setEnabled(false);
        mButtonClaimReward.setText(String.format(getString(R.string.view_invite_friends_claim_reward_button_inactive), mRequeredInvitationNumber));

        mListView.setFastScrollAlwaysVisible(true);

        // Started last because the list and the referee set arrive asynchronously; the loading
        // animation stays visible until populateListOfContacts hides it.
        getListOfContacts();

        return lRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume rather than once, so the title is restored whenever the user returns
        // to this screen.
        if (getSlotToJoin) {
            mActivity.setTitle(R.string.view_invite_friends_extra_slot_player_title);
        } else {
            mActivity.setTitle(R.string.view_invite_friends_extra_slot_host_title);
        }
    }

    /**
     * Both switch branches return the limit unchanged, so the target equals the mode's current
     * limit: a limit of 3 needs 3 invites and a limit of 5 needs 5. A limit of 0 gives a target of
     * 0, yet the claim button is only enabled after the first counted invite.
     */
    private int calculateInvitationNumber() {
        int lCurrentLimit;
        if (getSlotToJoin) {
            lCurrentLimit = mApplication.getCurrentUser().getUserDTO().getGames_p_limit();
        } else {
            lCurrentLimit = mApplication.getCurrentUser().getUserDTO().getGames_o_limit();
        }
        int lInvitationNumber;
        switch (lCurrentLimit) {
            case 3:
                lInvitationNumber = 3;
                break;
            default:
                lInvitationNumber = lCurrentLimit;
                break;
        }

        return lInvitationNumber;
    }


    /**
     * Does nothing once the fragment is detached. The list is shown only after the referee request
     * answers, so the adapter can mark contacts the server already knows.
     */
    private void getListOfContacts() {
        if (isAdded()) {
            mActivity.showLoadingAnimation(true);
            //do it in new thread
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Contacts are read on this worker thread. The referee request that
                        // follows fills the list in its callback even when the request fails; only
                        // mReferees depends on the response.
                        final List<PhoneContact> lContactList = new PhoneContactHelper().readContacts(getActivity());


                        // get info about who has been already invited
                        new ApiRequest(mActivity, "referee", "get").setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject jsonObject) {
                                JsonArray lReferees = ApiUtils.Json.getArray(jsonObject, "referees");
                                if (lReferees != null) {
                                    mReferees = new HashSet<>();
                                    for (JsonElement r : lReferees) {
                                        mReferees.add(r.getAsString());
                                    }
                                }

                                // The request callback is not assumed to run on the UI thread, so
                                // the list update is posted there.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        populateListOfContacts(lContactList);
                                    }
                                });
                            }
                        }).send();

                    } catch (Exception e) {
                        // A failure while reading contacts is only printed; the referee request is
                        // not sent and the list is not filled.
                        e.printStackTrace();
                    }

                }
            });

            thread.start();
        }
    }


    /**
     * Skipped if the fragment was detached while loading. The adapter's invite callback and a
     * plain row tap both open the same channel dialog for the contact at that position, taken from
     * the same list the adapter shows.
     */
    private void populateListOfContacts(final List<PhoneContact> pContactList) {
        if (isAdded()) {
            if (pContactList != null) {
                PhoneContactListAdapter lAdapter = new PhoneContactListAdapter(mActivity, pContactList, mReferees, new InviteCallback() {
                    @Override
                    public void onCallback(int position) {
                        DisplayInviteChannel(pContactList.get(position));
                    }
                });
                mListView.setAdapter(lAdapter);
                mActivity.showLoadingAnimation(false);

                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        showInviteWithWhatDialog(pContactList.get(position));
                    }
                });
            }
        }

    }

    private void DisplayInviteChannel(PhoneContact pPhoneContact) {
        showInviteWithWhatDialog(pPhoneContact);
    }

    // Called when the view hierarchy associated with the fragment is being removed.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view fields through the generated reset, so the fragment keeps no views after
        // its view is gone.
        ButterKnife.reset(this);
    }


    /**
     * Opens a full-screen, cancelable dialog for one contact. Each channel button appears only
     * when the contact has at least one phone number or email, and it always uses the first entry.
     * With neither, only Cancel is left.
     */
    public void showInviteWithWhatDialog(final PhoneContact pPhoneContact) {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_invite_channels);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_background)));
        dialog.setCancelable(true);

        TextView lTitle = (TextView) dialog.findViewById(R.id.text_title);
        lTitle.setText(String.format(getString(R.string.view_invite_friends_menu_select_method_description), pPhoneContact.getName()));

        Button btnSms = (Button) dialog.findViewById(R.id.button_sms);
        if (pPhoneContact.getPhoneNumbers() != null && pPhoneContact.getPhoneNumbers().size() >= 1) {

            btnSms.setText(String.format(getString(R.string.view_invite_friends_menu_select_method_sms), pPhoneContact.getPhoneNumbers().get(0)));
            btnSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                    // The dialog is dismissed once the SMS app has been launched, not once the
                    // message is sent.
                    sendSMS(pPhoneContact, getString(R.string.invite_friends_copy_cta));
                    dialog.dismiss();
                }
            });
        } else {
            btnSms.setVisibility(View.GONE);
        }
        Button btnEmail = (Button) dialog.findViewById(R.id.button_email);
        if (pPhoneContact.getEmails() != null && pPhoneContact.getEmails().size() >= 1) {
            btnEmail.setText(String.format(getString(R.string.view_invite_friends_menu_select_method_email), pPhoneContact.getEmails().get(0)));
            btnEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {

                    sendEmail(pPhoneContact);
                    dialog.dismiss();
                }
            });
        } else {
            btnEmail.setVisibility(View.GONE);
        }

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
     * Opens an SMS app addressed to the first number, with the invite text filled in. The contact
     * counts only if startActivity did not throw, which means an app opened, not that a message
     * went out. The analytics event is logged in both cases.
     */
    private void sendSMS(PhoneContact pPhoneContact, String message) {
        String phoneNumber = pPhoneContact.getPhoneNumbers().get(0);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        smsIntent.putExtra("sms_body", message);
        smsIntent.putExtra("exit_on_sent", true);
        try {
            startActivity(smsIntent);
            markContactAsInvited(pPhoneContact);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mActivity, "There are no SMS apps installed.", Toast.LENGTH_SHORT).show();
        }

        Map<String, String> props = new LinkedHashMap<String, String>();
        props.put("Type", "SMS");
        mApplication.addMixpanelEvent("Invite Friends Send Invitation", props);
    }

    /**
     * Follows the same pattern as sendSMS for email: a chooser of rfc822 mail apps addressed to
     * the first email, carrying the invite title and text. Counting and analytics follow the same
     * rules.
     */
    private void sendEmail(PhoneContact pPhoneContact) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{pPhoneContact.getEmails().get(0)});
        i.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.invite_friends_copy_title));
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_friends_copy_cta));
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
            markContactAsInvited(pPhoneContact);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }

        Map<String, String> props = new LinkedHashMap<String, String>();
        props.put("Type", "Email");
        mApplication.addMixpanelEvent("Invite Friends Send Invitation", props);
    }

    /**
     * Counts a contact once toward the reward and refreshes the progress display. A contact
     * already flagged as invited, or matching a server referee hash, never counts. With a target
     * of 3, the second counted contact gives a label of 2 of 3, progress 2 and a button showing 1
     * remaining. The third reaches 3, which swaps in the active text, enables the button and sets
     * the gift image.
     */
    private void markContactAsInvited(PhoneContact pPhoneContact) {
        //only do if not invited earlier
        if (!pPhoneContact.isInvited() && !checkIfReferee(pPhoneContact)) {

            if (mPhoneContactsInvited == null) {
                mPhoneContactsInvited = new ArrayList<PhoneContact>();
            }
            // contains relies on PhoneContact.equals to keep the same contact from being added
            // twice.
            if (!mPhoneContactsInvited.contains(pPhoneContact)) {
                mPhoneContactsInvited.add(pPhoneContact);
            }

            PhoneContactListAdapter lAdapter = (PhoneContactListAdapter) mListView.getAdapter();
            // The invited flag is set only for contacts held by the adapter currently shown;
            // redrawing the rows lets the adapter show the change.
            if (lAdapter.getContacts().contains(pPhoneContact)) {
                pPhoneContact.setInvited(true);
                mListView.invalidateViews();
            }

            //update progress bar
            mTextProgressNumbers.setText(String.format(mActivity.getString(R.string.view_invite_friends_progress_bar_body_label), mPhoneContactsInvited.size(), mRequeredInvitationNumber));
            mProgressBar.setProgress(mPhoneContactsInvited.size());
            mButtonClaimReward.setText(String.format(getString(R.string.view_invite_friends_claim_reward_button_inactive), mRequeredInvitationNumber - mPhoneContactsInvited.size()));

            // Greater-or-equal, so a target already passed also unlocks the claim. The listener is
            // set again each time this check passes, replacing the earlier one.
            if (mPhoneContactsInvited.size() >= mRequeredInvitationNumber) {
                //update claim button
                mButtonClaimReward.setText(R.string.view_invite_friends_claim_reward_button_active);
                mButtonClaimReward.setEnabled(true);

                mButtonClaimReward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, String> props = new LinkedHashMap<String, String>();
                        props.put("Quantity", String.valueOf(mPhoneContactsInvited.size()));
                        mApplication.addMixpanelEvent("Invite Friends Claim Reward", props);
                        mButtonClaimReward.setEnabled(false); // one reward for these invitations
                        // The button is disabled first, so a second tap cannot claim again; the
                        // popup opens at once without waiting for the server.
                        increaseSlotNumber();
                        showRewardPopup();
                    }
                });
                //update gift image
                if (mApplication.getCurrentUser().isGirl()) {
                    mImageGift.setImageResource(R.drawable.invite_reward_girl);
                } else {
                    mImageGift.setImageResource(R.drawable.invite_reward_boy);
                }
            }
        }

    }

    /**
     * Hashes each phone number and email with SHA-256 and adds the "tel:" or "em:" prefix, the
     * same form markInvitedOnServer sends, then looks the result up in mReferees. Returns false
     * when mReferees is null or the contact has neither list.
     */
    private boolean checkIfReferee(PhoneContact pContact) {
        if (mReferees != null && pContact.getPhoneNumbers() != null) {
            for (String phoneNr : pContact.getPhoneNumbers()) {
                if (mReferees.contains("tel:" + HashString.ToSHA256(phoneNr))) {
                    return true;
                }
            }
        }
        if (mReferees != null && pContact.getEmails() != null) {
            for (String lEmail : pContact.getEmails()) {
                if (mReferees.contains("em:" + HashString.ToSHA256(lEmail))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Raises only the mode's limit by one in the local user data first; for example, a player
     * limit of 3 becomes 4. Both limits are then sent with mode "value". The local change stays
     * even if the request fails, and only a success leads to markInvitedOnServer.
     */
    private void increaseSlotNumber() {
        if (getSlotToJoin) {
            int cpl = mApplication.getCurrentUser().getUserDTO().getGames_p_limit();
            cpl = cpl + 1;
            mApplication.getCurrentUser().getUserDTO().setGames_p_limit(cpl);
        } else {
            int cpl = mApplication.getCurrentUser().getUserDTO().getGames_o_limit();
            cpl = cpl + 1;
            mApplication.getCurrentUser().getUserDTO().setGames_o_limit(cpl);
        }
        int games_o_limit = mApplication.getCurrentUser().getUserDTO().getGames_o_limit();
        int games_p_limit = mApplication.getCurrentUser().getUserDTO().getGames_p_limit();

        //send update of limit to the server
        new ApiRequest(mActivity, "user", "gamelimit")
                .setStringProperty("mode", "value")
                .setIntProperty("games_o_limit", games_o_limit)
                .setIntProperty("games_p_limit", games_p_limit)
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject jsonObject) {
                        // on success mark the contacts as invited on the server
                        if (e == null) {
                            markInvitedOnServer();
                        }
                    }
                }).send();
    }

    /**
     * Builds the hashed "tel:" and "em:" ids for every number and email of the counted contacts,
     * skipping ids already in mReferees. The same id can appear twice when two contacts share it.
     */
    private void markInvitedOnServer() {
        List<String> contacts = new ArrayList<>();

        for (PhoneContact pc : mPhoneContactsInvited) {
            if (pc.getPhoneNumbers() != null) {
                for (String tel : pc.getPhoneNumbers()) {
                    String tmp = "tel:" + HashString.ToSHA256(tel);
                    if (mReferees == null || !mReferees.contains(tmp)) {
                        contacts.add(tmp);
                    }
                }
            }

            if (pc.getEmails() != null) {
                for (String em : pc.getEmails()) {
                    String tmp = "em:" + HashString.ToSHA256(em);
                    if (mReferees == null || !mReferees.contains(tmp)) {
                        contacts.add(tmp);
                    }
                }
            }
        }
        // Emptied whatever the build flavor, so the count restarts for the next reward even when
        // nothing is sent.
        mPhoneContactsInvited.clear(); // rewarded: the next reward needs new invitations
        // Only the "apiprod" flavor reports referees, and a failure there is only logged.
        if ("apiprod".equals(BuildConfig.FLAVOR)) {
            new ApiRequest(mActivity, "referee", "add").setArray("referees", contacts).setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject jsonObject) {
                    if (e != null) {
                        Log.e("ED", e.getMessage());
                    }
                }
            }).send();
        }
    }

    /**
     * Shows the reward dialog, and in host mode swaps in the host text. The first button opens
     * AllGamesFragment with tab_index 0 for host or 1 for player and logs an analytics event. The
     * second button starts another invite round through mActivity.inviteFriends.
     */
    private void showRewardPopup() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_reward);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_background)));
        dialog.setCancelable(true);
        if (!getSlotToJoin) {
            TextView lTitle = (TextView) dialog.findViewById(R.id.text_title);
            lTitle.setText(R.string.view_invite_friends_claim_reward_extra_slot_host_pop_up_body);
        }
        Button btnShow = (Button) dialog.findViewById(R.id.button_show_more);
        btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                // go to my games
                AllGamesFragment agf = new AllGamesFragment();
                Bundle bdl = new Bundle();
                if (!getSlotToJoin) {
                    bdl.putInt("tab_index", 0);
                } else {
                    bdl.putInt("tab_index", 1);
                }
                agf.setArguments(bdl);
                mActivity.switchFragment(agf, "AllGamesTag");

                Map<String, String> props = new LinkedHashMap<String, String>();
                props.put("Source", "Invite Friends");
                mApplication.addMixpanelEvent("View My Games", props);

                dialog.dismiss();
            }
        });
        Button btnGetMore = (Button) dialog.findViewById(R.id.button_get_more);
        btnGetMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                //redirect to invite friends
                mActivity.inviteFriends("Invite Friends");

                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
