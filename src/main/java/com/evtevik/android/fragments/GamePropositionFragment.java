/*
 * Shows one game template proposed by another user and lets the current user join it. A caller
 * must supply the owner through setTemplateOwner (which resolves the template from the fragment
 * arguments) or the template through setTemplate before the view is created. onCreateView then
 * fills the screen in two steps: processOwner paints the owner's profile and colours, and
 * processProposition picks the task header. The join button either sends a play request or, once
 * the user's slot limit is reached, opens GetSlot instead. A successful play response becomes a
 * Game, and the fragment switches to GameViewPlayerFragment once that game's tasks are ready.
 */
package com.evtevik.android.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.data.Game;
import com.evtevik.android.data.Gametpl;
import com.evtevik.android.data.Task;
import com.evtevik.android.data.User;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.utils.ApiUtils;
import com.evtevik.android.utils.ImagePopulator;
import com.evtevik.android.utils.millis2period;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class GamePropositionFragment extends Fragment {

    /**
     * The template on display. onCreateView needs it: when it is null, the fragment opens the
     * owner's profile and returns no view.
     */
    Gametpl mGametpl;
    /**
     * The template's owner. processOwner reads it and joinGame sends its id; when it is null at
     * view creation, the screen is replaced by StreamFragment.
     */
    UserDTO mOwner;
    View rootView;
    /**
     * A JSON copy of the current user's default filter, built in onCreateView. onResume only
     * checks whether it is null, to choose between the arrow and the hamburger icon.
     */
    JsonObject filter;
    Button searchAgainButton;

    FragmentActivity mActivity;

    ImageView portrait;
    TextView timeForTaskLabel;
    Button joinGameButton;
    FrameLayout lBackground;

    private MyApplication mApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casting the application here requires the fragment to be attached to an activity, so
        // this field is ready before onCreateView runs.
        mApplication = ((MyApplication) getActivity().getApplication());
        mActivity = getActivity();
        setHasOptionsMenu(true);

    }

    public void setTemplateOwner(UserDTO pOwner) {
        mOwner = pOwner;
        // The template id comes from the arguments under CreateOrEditGameTemplateFragment's key.
        // Without arguments the id is null and no lookup is done.
        String templateId = this.getArguments() != null ? this.getArguments().getString(CreateOrEditGameTemplateFragment.ARG_TEMPLATE_ID, null) : null;
        // This is a linear scan in which a later match overwrites an earlier one. If nothing
        // matches, mGametpl keeps whatever value it had. pOwner must be non-null whenever a
        // template id is present.
        if(templateId != null && mOwner.getGametpls() != null) {
            for(Gametpl tpl : mOwner.getGametpls()) {
                if(tpl.getId().equals(templateId)) {
                    mGametpl = tpl;
                }
            }
        }

    }

    public void setTemplate(Gametpl pGametpl) {
        mGametpl = pGametpl;

    }

    @Override
    public void onResume(){
        super.onResume();
        mActivity.setTitle(mActivity.getString(R.string.view_game_proposition_title));
        if (mActivity instanceof MainActivity){
            mActivity.getActionBar().setHomeButtonEnabled(true);
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
            // The up arrow is shown only when a default filter was parsed.
            if(filter != null) {
                ((MainActivity)mActivity).setHamburgerToArrow(true);
            } else {
                ((MainActivity)mActivity).setHamburgerToArrow(false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu first removes every item added before this fragment, so the screen
        // shows no options.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean lReturn = false;

        switch (item.getItemId()) {

            // Up navigation pops the back stack only under MainActivity. Otherwise the method
            // returns false and the event is left for the activity.
            case android.R.id.home:
                if (mActivity instanceof MainActivity){
                    mActivity.getSupportFragmentManager().popBackStackImmediate();
                    lReturn = true;
                }
                break;

            default:
                break;
        }

        return lReturn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This is a fallback for the case where onCreate has not yet stored the activity.
        if(mActivity == null) {
            mActivity = getActivity();
        }
        if(mGametpl == null) {
            NavigateToViewOwnerProfile();
            return null;
        }

        JsonParser parser = new JsonParser();

        // The filter is serialised with Gson and parsed back, so that it can be held as a
        // JsonObject.
        if(mApplication.getCurrentUser().getUserDTO().getDefault_filter() != null) {
            String lFilter = new Gson().toJson(mApplication.getCurrentUser().getUserDTO().getDefault_filter());
            filter = (JsonObject) parser.parse(lFilter);
        }
        this.rootView = inflater.inflate(R.layout.activity_game_proposition, container, false);

        lBackground = (FrameLayout) this.rootView.findViewById(R.id.layout_to_be_colored);
        portrait = (ImageView) this.rootView.findViewById(R.id.imageViewPhoto);
        joinGameButton = (Button) this.rootView.findViewById(R.id.button_join_game);
        joinGameButton.setBackgroundResource(this.mApplication.getGenderSelector());
        joinGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinGame(null);
            }
        });

        // The slot limit is reached when the count of played games is at least games_p_limit: for
        // example, 3 games against a limit of 3. The time row is then hidden and the limit note is
        // shown. The new listener replaces the join listener, so the button opens GetSlot instead
        // of joining.
        if(mApplication.getCurrentUser().getGamesP().size() >= mApplication.getCurrentUser().getUserDTO().getGames_p_limit()) {
            this.rootView.findViewById(R.id.layout_time).setVisibility(View.GONE);
            this.rootView.findViewById(R.id.text_my_slot_limit).setVisibility(View.VISIBLE);
            joinGameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> props = new LinkedHashMap<String, String>();
                    props.put("Source", "Game Proposition");
                    mApplication.addMixpanelEvent("View Invite Friends", props);
                    ((MainActivity) mActivity).switchFragment(new GetSlot());
                }
            });
            joinGameButton.setText(mActivity.getString(R.string.view_game_proposition_button_join_unavailable));
        }

        portrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                NavigateToViewOwnerProfile();
            }
        });

        // The fragment switches to StreamFragment but still returns the inflated, unfilled view.
        if(mOwner == null) {
            ((MainActivity) mActivity).switchFragment(new StreamFragment());
        } else {
            processOwner();
            processProposition();
        }

        return rootView;
    }

    /**
     * Shows the loading animation, logs a "View User Profile" event, and pushes an
     * OtherProfileFragment for mOwner onto the back stack, so going back returns here.
     */
    private void NavigateToViewOwnerProfile() {
        if(mActivity instanceof MainActivity) {
            ((MainActivity)mActivity).showLoadingAnimation(true);
        }
        Map<String, String> props = new LinkedHashMap<String, String>();
        props.put("Source", "Game Proposition");
        mApplication.addMixpanelEvent("View User Profile", props);
        OtherProfileFragment targetFragment = new OtherProfileFragment();
        targetFragment.setUser2Show(mOwner);
        ((MainActivity) mActivity).switchFragmentAndAddToBackstack(targetFragment);
    }

    private void processOwner() {

        // The layout's background must be a GradientDrawable, because the cast fails otherwise.
        GradientDrawable background = (GradientDrawable) lBackground.getBackground();
        // Adding 0xFF000000 sets full alpha on an RGB value: for example, a favcolor of 0x3366CC
        // becomes the opaque colour 0xFF3366CC.
        background.setColor(0xFF000000 + mOwner.getFavcolor());

        ImageView blurredBackground = (ImageView) rootView.findViewById(R.id.imageViewBlurred);
        ImagePopulator.insertPortraitToImageView(mActivity, portrait, mOwner.get_id(), 100);
        ImagePopulator.insertBlurredBitmapToImageViewWithLink(mActivity, blurredBackground, mOwner.get_id(), 80);
        TextView ownerNick = (TextView) rootView.findViewById(R.id.textGirlInfoName);
        // The text reads as the nickname and age joined by a comma, with the age computed from the
        // birth value.
        ownerNick.setText(mOwner.getNick()+", "+User.getAge(mOwner.getBirth()));
        LinearLayout ownerBackground = (LinearLayout) rootView.findViewById(R.id.layoutGirlInfo);
        // Adding 0x77000000 gives the same colour at alpha 0x77 (119 out of 255), so the info
        // strip is partly transparent.
        ownerBackground.setBackgroundDrawable(new ColorDrawable(0x77000000 + mOwner.getFavcolor()));
        TextView ownerLocation = (TextView) rootView.findViewById(R.id.textGirlInfoLocationInfo);
        String lLocation;
        // The city is shown only when it is non-null, non-empty and not the literal text "null".
        // The country is appended only when a city is shown. Otherwise the label is left as the
        // layout sets it.
        if(mOwner.getCity() != null && !mOwner.getCity().equals("null") && mOwner.getCity().length() > 0) {
            lLocation = getString(R.string.general_location_near)+" "+mOwner.getCity();
            if(mOwner.getCountry() != null && !mOwner.getCountry().equals("null") && mOwner.getCountry().length() > 0) {
                lLocation += ", "+ mOwner.getCountry();
            }
            ownerLocation.setText(lLocation);
        }

        timeForTaskLabel = (TextView) rootView.findViewById(R.id.textViewTimeForTask);
        // Only users flagged as girls get the girl_base colour on the duration label.
        if (this.mApplication.getCurrentUser().isGirl()){
            timeForTaskLabel.setTextColor(getResources().getColor(R.color.girl_base));
        }

        // The template's duration, in milliseconds, is formatted in the short period style for the
        // label.
        Long millis = mGametpl.getDuration();
        String duration = millis2period.millisPeriodShort(
                this.mActivity,
                millis
        );

        timeForTaskLabel.setText(duration);

        TextView fact = (TextView) rootView.findViewById(R.id.textInterestingFactInfo);
        // A null about-text clears the field.
        if(this.mOwner.getAbout() == null) {
            fact.setText("");

        } else {
            fact.setText(this.mOwner.getAbout());
        }

    }

    /**
     * Chooses a header layout from the template's task type (comment, photo or yes/no) and the
     * current user's gender. It then fills the header's task-number label and the task question.
     * The task type is expected to match one of the three checks, since the header is added
     * unconditionally.
     */
    private void processProposition()
    {

        FrameLayout lFrameHeader;
        View inflated = null;
        // The headers are inflated with no parent and then added to the header frame by hand.
        LayoutInflater inflater = (LayoutInflater) this.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lFrameHeader = (FrameLayout) rootView.findViewById(R.id.headerLayout);

        // comment headers
        if (this.mGametpl.getTaskType().equals(Task.SERVER_TYPE_COMMENT))
        {
            if (this.mApplication.getCurrentUser().isGirl())
                inflated = inflater.inflate(R.layout.include_task_comment_header_girl, null);
            else
                inflated = inflater.inflate(R.layout.include_task_comment_header, null);
        }

        // photo headers
        if (this.mGametpl.getTaskType().equals(Task.SERVER_TYPE_PHOTO))
        {
            if (this.mApplication.getCurrentUser().isGirl())
                inflated = inflater.inflate(R.layout.include_task_photo_header_girl, null);
            else
                inflated = inflater.inflate(R.layout.include_task_photo_header, null);
        }

        // question headers
        if (this.mGametpl.getTaskType().equals(Task.SERVER_TYPE_YESNO))
        {
            if (this.mApplication.getCurrentUser().isGirl())
                inflated = inflater.inflate(R.layout.include_task_question_header_girl, null);
            else
                inflated = inflater.inflate(R.layout.include_task_question_header, null);
        }

        lFrameHeader.addView(inflated);

        ((TextView) inflated.findViewById(R.id.TextViewIncludeTaskNumber)).setText(getString(R.string.general_game_proposition_task_number));
        // The question view lives in the root layout, not in the inflated header.
        TextView taskQuestion = ((TextView) rootView.findViewById(R.id.taskQuestion));
        taskQuestion.setText(this.mGametpl.getQuestion());

    }

    /**
     * Sends the play request for this template and owner. The view argument is unused, so the
     * click listener passes null.
     */
    public void joinGame(View v) {
        // join button click, join the game and switch screen to the game view
        ((MainActivity)mActivity).showLoadingAnimation(true);

        new ApiRequest(this.mActivity, Game.MODEL_NAME, Game.ACTION_PLAY)
                .setStringProperty("tpl_id", this.mGametpl.getId())
                .setStringProperty("owner_id", this.mOwner.get_id())
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject json) {

                        // A null response is treated as a connection problem: a toast is shown and
                        // the loading animation is hidden.
                        if (json != null)
                        {
                            // An error object means the join did not happen. The owner is cached,
                            // NoGameFragment is shown, and the rest of the response is skipped.
                            JsonObject lError = json.getAsJsonObject("error");
                            if(lError != null) {
                                mApplication.cacheUser(mOwner);
                                ((MainActivity)mActivity).switchFragment(
                                        new NoGameFragment());
                                return;
                            }


                            mApplication.addMixpanelEvent("Join Game", null);


                            String id = null;    // id of the game
                            JsonObject game = null;

                            // The response is keyed by ids. The first JSON-object entry whose
                            // modelName is missing or equal to "game" is taken as the game, and
                            // its key is taken as the game id. Resetting game to null after a
                            // rejected object keeps that object from being used.
                            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                                JsonElement element = entry.getValue();
                                if (element.isJsonObject()) {
                                    game = element.getAsJsonObject();
                                    if (ApiUtils.Json.getString(game, "modelName") == null || ApiUtils.Json.getString(game, "modelName").equals("game")) {
                                        id = entry.getKey();
                                        break;
                                    }
                                    game = null;
                                }
                            }

                            // The Game gets both its own object and the whole response. Its
                            // callbacks drive the rest of the flow.
                            if (game != null && id != null) {
                                final String finalId = id;
                                new Game(
                                        mActivity.getApplication(),
                                        game,
                                        json,
                                        new Game.OnStateChange() {
                                            // Runs when the game has loaded: the game is added to
                                            // the current user and the joined counter goes up.
                                            @Override
                                            public void gameReady(Game game) {
                                                // game loaded
                                                mApplication.getCurrentUser().addGame(game);
                                                mApplication.incrementJoined();
                                            }

                                            @Override
                                            public void tasksStart() {

                                            }

                                            // Opens the player view for the new game id, passed in
                                            // the arguments under Game.ID. The copy into finalId
                                            // is needed because the anonymous class can only
                                            // capture an effectively final variable.
                                            @Override
                                            public void tasksReady(ArrayList<Task> tasks) {
                                                // tasks are ready, open the game and hide the loading bar
                                                GameViewPlayerFragment lFragment = new GameViewPlayerFragment();

                                                Bundle bundle = new Bundle();
                                                bundle.putString(Game.ID, finalId);
                                                lFragment.setArguments(bundle);
                                                // If the fragment has been detached, getActivity()
                                                // is null and the switch is skipped. The transition
                                                // and the loading reset still use the stored
                                                // mActivity.
                                                if (getActivity() instanceof MainActivity) {
                                                    ((MainActivity) getActivity()).switchFragment(lFragment);
                                                }
                                                mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                                ((MainActivity) mActivity).showLoadingAnimation(false);
                                            }

                                            // A game error only hides the loading animation, so
                                            // the user stays on this screen.
                                            @Override
                                            public void gameError(Game pGame, String pException) {
                                                ((MainActivity) mActivity).showLoadingAnimation(false);
                                            }
                                        }
                                );
                            } else {
                                Toast.makeText(mActivity, R.string.pop_up_problem_connecting_server_body, Toast.LENGTH_SHORT).show();
                                ((MainActivity) mActivity).showLoadingAnimation(false);
                            }
                        } else {
                            Toast.makeText(mActivity, R.string.pop_up_problem_connecting_server_body, Toast.LENGTH_SHORT).show();
                            ((MainActivity) mActivity).showLoadingAnimation(false);
                        }
                    }
                }).send();
    }
}
