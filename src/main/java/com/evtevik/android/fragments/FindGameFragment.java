/*
 * Shows game-template propositions from the server one at a time and lets the user join or reject
 * each one. A "match" request fills a GameTemplates set, which holds a list of templates and a map
 * from user id to owner. showProposition then displays the entry at index profileCnt in a
 * half-screen ViewPager and advances the index, and fetches a new set once the index passes the
 * end. Play sends a play request, builds a Game and switches to the player screen. Reject sends an
 * "exclude" request and moves to the next entry. onResume decides whether to show a single preset
 * template, refetch, or redisplay, and a local broadcast triggers a refetch.
 */
package com.evtevik.android.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.adapters.GamesPropositionAdapter;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.customs.FindGameDialogs;
import com.evtevik.android.customs.NonSwipeableViewPager;
import com.evtevik.android.data.Game;
import com.evtevik.android.data.GameTemplates;
import com.evtevik.android.data.Gametpl;
import com.evtevik.android.data.Task;
import com.evtevik.android.data.User;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.dialog_fragments.PeopleFilterFragmentDialog;
import com.evtevik.android.utils.ApiUtils;
import com.evtevik.android.utils.DrawableUtils;
import com.evtevik.android.utils.millis2period;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FindGameFragment extends Fragment {
    /**
     * Action of the local broadcast that triggers a refetch. The receiver is registered only
     * between onResume and onPause, so a broadcast sent while the fragment is paused has no
     * effect.
     */
    public static final String BROADCAST_RELOAD_GAME_PROPS = "reload_game_props";
    public static final String nameForBackstack = "FindGameFragment_";
    /**
     * Model name passed to ApiRequest for both the "exclude" and the "match" request.
     */
    public static String MODEL_GAME_TEMPLATE = "gametpl";
    FragmentActivity mActivity;
    MyApplication mApplication;

    /**
     * Set by setTemplateOwner when a template has been preselected. onResume consumes it once: it
     * shows only that template and then clears the flag.
     */
    boolean mParticularTemplate = false;
    /**
     * The current proposition set. It is replaced by each successful "match" response or by
     * setTemplateOwner, and it is null until one of those runs.
     */
    GameTemplates mGameTemplates;
    /**
     * The template and owner currently on screen, both set by showProposition. The play, reject
     * and pager-click handlers all act on these two fields.
     */
    Gametpl mCurrentGametpl;
    UserDTO mCurrentUserDTO;
    /**
     * in, out and justout are 100 ms fades created in onCreateView. Only out carries the listener
     * that refills the texts, so the refill runs once per change even though several views fade
     * out at the same time.
     */
    Animation in;
    Animation out;
    Animation justout;
    ActionBar mActionBar;
    Dialog dialog;
    @InjectView(R.id.button_reject)
    Button mButtonReject;
    @InjectView(R.id.button_play)
    Button mButtonPlay;
    @InjectView(R.id.layout_all_data)
    LinearLayout mLayoutAllData;
    @InjectView(R.id.text_name_age)
    TextView mTextNameAge;
    @InjectView(R.id.text_location)
    TextView mTextLocation;
    @InjectView(R.id.info_bar_layout)
    RelativeLayout mInfoBarLayout;
    @InjectView(R.id.text_view_question)
    TextView mTextViewQuestion;
    @InjectView(R.id.layout_buttons)
    LinearLayout mLayoutButtons;
    @InjectView(R.id.view_pager)
    NonSwipeableViewPager mViewPager;
    @InjectView(R.id.textView12)
    TextView mTextTitle;
    @InjectView(R.id.action_bar_custom)
    RelativeLayout mActionBarCustom;
    @InjectView(R.id.button_drawer)
    ImageButton mButtonDrawer;
    @InjectView(R.id.button_menu)
    ImageButton mButtonMenu;
    @InjectView(R.id.button4)
    Button mButtonInviteFriends;
    @InjectView(R.id.no_games_layout)
    FrameLayout mLayoutNoGames;
    @InjectView(R.id.text_time)
    TextView mTextTime;
    @InjectView(R.id.image_task_type)
    ImageView mImageTaskType;
    @InjectView(R.id.layout_fade_out)
    FrameLayout mLayoutFadeOut;
    /**
     * Rejections made directly since the last onResume. The count is reported with the "No Game
     * Propositions Available" event.
     */
    int mRejectCount;

    /**
     * Local broadcast receiver that reloads the current game propositions
     */
    private BroadcastReceiver onBroadcastReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getGamePropositions();
        }
    };


    public static FindGameFragment newInstance() {
        FindGameFragment fragment = new FindGameFragment();
        return fragment;
    }

    public FindGameFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mApplication = (MyApplication) mActivity.getApplicationContext();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items the activity or other fragments added before this fragment inflates its
        // own menu.
        menu.clear();
        inflater.inflate(R.menu.my_games, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            // Home pops the back stack only when the host is MainActivity; the break inside the if
            // skips the consumed = false line. Any other host gets false, so the activity handles
            // the item itself.
            case android.R.id.home:
                if (mActivity instanceof MainActivity) {
                    FragmentManager fm = mActivity.getSupportFragmentManager();
                    fm.popBackStackImmediate();
                    break;
                }
                consumed = false;
                break;
            case R.id.action_options_menu:
                new FindGameDialogs().showMenuDialog(mActivity);
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_game, container, false);
        mActivity.setTitle(getString(R.string.view_game_proposition_title));
        mActionBar = mActivity.getActionBar();
        mActionBar.hide();
        in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(100);
        out = new AlphaAnimation(1.0f, 0.0f);
        out.setDuration(100);
        justout = new AlphaAnimation(1.0f, 0.0f);
        justout.setDuration(100);

        ButterKnife.inject(this, view);
        mLayoutAllData.setVisibility(View.INVISIBLE);
        mLayoutNoGames.setVisibility(View.INVISIBLE);

        mButtonDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mActivity).openDrawer();
            }
        });
        mButtonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FindGameDialogs().showMenuDialog(mActivity);
            }
        });

        mButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored count goes up on every click and only a result below 2 opens the
                // dialog. With a stored value of 0 the first click returns 1 and shows the
                // confirmation; from the next click on (2, 3, …) the action runs directly. A
                // cancelled dialog still counts as a use.
                if (getAndSaveUseCount(true) < 2) {
                    ShowDecisionConfirmation(true);
                } else {
                    // showProposition has already moved profileCnt past the shown template, and
                    // this increment moves it one more. onResume later subtracts one. Trace:
                    // template 0 shown, so profileCnt is 1; play makes it 2; on return onResume
                    // lowers it to 1 and shows template 1 rather than the game just joined.
                    profileCnt++;
                    joinGame();
                    ExcludeThisGame(mCurrentGametpl.getId(), mCurrentUserDTO.get_id());
                }
            }
        });
        mButtonReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getAndSaveUseCount(false) < 2) {
                    ShowDecisionConfirmation(false);
                } else {
                    // The exclude request is not awaited. showProposition then shows the entry
                    // that profileCnt already points at, or refetches when the set is used up.
                    ExcludeThisGame(mCurrentGametpl.getId(), mCurrentUserDTO.get_id());
                    showProposition(mGameTemplates);
                    mApplication.addMixpanelEvent("Decline Game", null);
                    mRejectCount++;
                }
            }
        });
        mButtonInviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mActivity).inviteFriends("Find Game");
            }
        });
        return view;
    }

    /**
     * Tells the server to exclude the given template and user from the propositions
     */
    private void ExcludeThisGame(String pTplId, String pUserId) {
        new ApiRequest(mActivity, MODEL_GAME_TEMPLATE, "exclude")
                .setStringProperty("tpl_id", pTplId)
                .setStringProperty("user_id", pUserId)
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                    }
                })
                .send();
    }

    private void showEditDialog() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        PeopleFilterFragmentDialog editNameDialogFragment = new PeopleFilterFragmentDialog();
        // The tag identifies the filter dialog in the fragment manager.
        editNameDialogFragment.show(fm, "fragment_people_filter");
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(BROADCAST_RELOAD_GAME_PROPS);
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(onBroadcastReceive, intentFilter);

        if (!mApplication.getCurrentUser().isInitialized()) { // New user without filter set up
            showEditDialog();
        }
        if (mParticularTemplate) {
            profileCnt = 0;
            PrepareOwnerBigPictureAndDisplayProposition();
            mParticularTemplate = false;
        } else {
            // A null set means nothing has been fetched yet, and profileCnt at or past the size
            // means every template was shown. Either case needs a fresh "match" request.
            if (mGameTemplates == null || profileCnt >= mGameTemplates.getGametpls().size()) {
                getGamePropositions();
            } else {
                // The decrement undoes the advance made by showProposition. Example: template 2
                // was shown and profileCnt is 3; it becomes 2, and template 2 is displayed again.
                if (profileCnt > 0) profileCnt--;// Show the same profile again
                PrepareOwnerBigPictureAndDisplayProposition();
            }
        }
        mRejectCount = 0;

        if (mActivity instanceof MainActivity) {
            mActivity.getActionBar().setHomeButtonEnabled(true);
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
            ((MainActivity) mActivity).setHamburgerToArrow(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(onBroadcastReceive);
    }

    /**
     * A null response, as on a failed request, shows a toast. A parse or display exception is
     * logged and swallowed. In every case the loading animation is hidden at the end. An empty
     * list swaps in the no-games layout and the system action bar; a non-empty one shows the
     * custom bar and the propositions.
     */
    private void getGamePropositions() {
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).showLoadingAnimation(true);
        }
        new ApiRequest(getActivity(), MODEL_GAME_TEMPLATE, "match")
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject jsonObject) {

                        if (jsonObject != null) {
                            Gson gson = new Gson();
                            try {
                                mGameTemplates = gson.fromJson(jsonObject, GameTemplates.class);
                                if (mGameTemplates.getGametpls().size() < 1) {
                                    mLayoutNoGames.setVisibility(View.VISIBLE);
                                    mActionBar.show();
                                    mActionBarCustom.setVisibility(View.GONE);
                                    mLayoutAllData.setVisibility(View.GONE);
                                    Map<String, String> props = new LinkedHashMap<>();
                                    props.put("Declines", String.valueOf(mRejectCount));
                                    mApplication.addMixpanelEvent("No Game Propositions Available", props);
                                } else {
                                    profileCnt = 0; // a new set starts at its first template
                                    PrepareOwnerBigPictureAndDisplayProposition();
                                    mLayoutNoGames.setVisibility(View.GONE);
                                    mActionBarCustom.setVisibility(View.VISIBLE);
                                    mActionBar.hide();
                                }
                            } catch (Exception ex) {
                                Log.e("elimidate", "Problem getting templates: " + ex.getMessage());
                            }
                        } else {
                            Toast.makeText(mActivity, R.string.pop_up_problem_connecting_server_body, Toast.LENGTH_SHORT).show();
                        }
                        if (mActivity instanceof MainActivity) {
                            ((MainActivity) mActivity).showLoadingAnimation(false);
                        }
                    }
                }).send();
    }

    private void PrepareOwnerBigPictureAndDisplayProposition() {
        // Builds a new adapter from the current set on every call. mGameTemplates must be non-null
        // here, whether it came from a response or from setTemplateOwner.
        final GamesPropositionAdapter mAdapter = new GamesPropositionAdapter(getChildFragmentManager(), mGameTemplates);

        // It removes adapter because I need to recreate it for multiple owners of game propositions
        mViewPager.setAdapter(null);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOffscreenPageLimit(2);
        // Setting viewpager to height/2
        DisplayMetrics displaymetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int lHeightPixels = displaymetrics.heightPixels;
        ViewGroup.LayoutParams params = mViewPager.getLayoutParams();
        // The pager gets half the display height; on a display 1920 px high the pager is set to
        // 960 px.
        params.height = lHeightPixels / 2;
        mViewPager.setLayoutParams(params);

        // Tapping the pager opens the profile of the current owner. mCurrentUserDTO is read at
        // click time, so the tap always follows the proposition on screen.
        mViewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Map<String, String> props = new LinkedHashMap<>();
                props.put("Source", "Game Proposition");
                mApplication.addMixpanelEvent("View User Profile", props);
                OtherProfileFragment targetFragment = new OtherProfileFragment();
                targetFragment.setUser2Show(mCurrentUserDTO);
                ((MainActivity)mActivity).switchFragmentAndAddToBackstack(targetFragment);
            }
        });

        mAdapter.notifyDataSetChanged();
        showProposition(mGameTemplates);
    }

    int profileCnt = 0;
    int oldColor = -1;

    /**
     * profileCnt indexes the next template to show. getGamePropositions is asynchronous, so the
     * reset to 0 here happens at once, and the response sets it to 0 again before it displays.
     */
    private void showProposition(GameTemplates pTemplates) {
        if (profileCnt >= pTemplates.getGametpls().size()) { // All templates shown, run the search again
            getGamePropositions();
            profileCnt = 0;
        } else {
            mCurrentGametpl = pTemplates.getGametpls().get(profileCnt);
            // The owner is found through the template's user_id in the users map. setTemplateOwner
            // fills in that id so this lookup works for a preset template.
            mCurrentUserDTO = pTemplates.getGametpls_users().get(mCurrentGametpl.getUser_id());
            mViewPager.setCurrentItem(profileCnt, true); // scroll to selected
            String lLocation = getString(R.string.general_label_location_unknown);
            // The city text is used only when it is non-null, not the literal "null" and not
            // empty. Otherwise the "location unknown" label stays.
            if (mCurrentUserDTO.getCity() != null &&
                    !mCurrentUserDTO.getCity().equals("null") && // City may come as the literal string "null"
                    mCurrentUserDTO.getCity().length() > 0) {
                lLocation = getString(R.string.general_location_near) + " " + mCurrentUserDTO.getCity();
            }
            final String finalLLocation = lLocation;

            // The texts are refilled only when the question has finished fading out, so the old
            // text disappears before the new one fades in. The fade-out layout is made visible
            // again at the same time.
            out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    FillOutTexts(mCurrentUserDTO, finalLLocation, mCurrentGametpl);
                    mImageTaskType.setImageDrawable(new DrawableUtils().getFingGameTaskTypeDrawable(mActivity, mCurrentGametpl.getTaskType()));

                    mTextNameAge.startAnimation(in);
                    mTextLocation.startAnimation(in);
                    mTextViewQuestion.startAnimation(in);
                    mTextTime.startAnimation(in);
                    mImageTaskType.startAnimation(in);
                    mLayoutFadeOut.setVisibility(View.VISIBLE);
                    mLayoutFadeOut.startAnimation(in);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // A positive profileCnt means an earlier proposition is already on screen and should
            // fade out. For the first one of a set the views are filled at once, without
            // animation.
            if (profileCnt > 0) {
                mTextViewQuestion.startAnimation(out);
                mTextLocation.startAnimation(justout);
                mTextNameAge.startAnimation(justout);
                mTextTime.startAnimation(justout);
                mImageTaskType.startAnimation(justout);
                mLayoutFadeOut.setVisibility(View.GONE);
            } else {
                FillOutTexts(mCurrentUserDTO, finalLLocation, mCurrentGametpl);
                mImageTaskType.setImageDrawable(new DrawableUtils().getFingGameTaskTypeDrawable(mActivity, mCurrentGametpl.getTaskType()));
            }
            // The task-type image's background must be a GradientDrawable for this cast to work.
            // Its color follows the info bar's color.
            final GradientDrawable bgShape = (GradientDrawable) mImageTaskType.getBackground();
            mLayoutAllData.setVisibility(View.VISIBLE);

            // Animate from the previous profile's color to the new one
            if (oldColor != -1) {
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), 0xff000000 + oldColor, 0xff000000 + mCurrentUserDTO.getFavcolor());
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        mInfoBarLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
                        bgShape.setColor((Integer) animator.getAnimatedValue());
                    }
                });
                colorAnimation.setDuration(200);
                colorAnimation.start();
            } else {
                mInfoBarLayout.setBackgroundColor(0xff000000 + mCurrentUserDTO.getFavcolor());
                bgShape.setColor(0xff000000 + mCurrentUserDTO.getFavcolor());
            }


            // The gradient runs across the fade layout's current width, from favcolor without
            // added alpha on the left to the opaque color on the right. getWidth returns 0 before
            // the layout has been measured.
            int w = mLayoutFadeOut.getWidth();
            ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());
            mDrawable.getPaint().setShader(new LinearGradient(0, 0, w, 0,
                    0x00000000 + mCurrentUserDTO.getFavcolor(),
                    0xff000000 + mCurrentUserDTO.getFavcolor(),
                    Shader.TileMode.CLAMP));
            mLayoutFadeOut.setBackgroundDrawable(mDrawable);

            // Advancing after display leaves profileCnt pointing at the next template, which the
            // reject, play and onResume paths rely on. oldColor is kept as the starting point of
            // the next color blend.
            profileCnt++;
            oldColor = mCurrentUserDTO.getFavcolor();
            // Once the user's pending games reach the limit from the user's profile, both buttons
            // are disabled and the no-slots dialog is shown.
            if (mApplication.getCurrentUser().getGamesP().size() >= mApplication.getCurrentUser().getUserDTO().getGames_p_limit()) {
                mButtonPlay.setEnabled(false);
                mButtonReject.setEnabled(false);
                mApplication.addMixpanelEvent("No Free Slots", null);
                new FindGameDialogs().ShowNoSlotsDialog(mActivity);
            }
        }
    }

    private void FillOutTexts(UserDTO pUserDTO, String pFinalLLocation, Gametpl pGametpl) {
        // Shows "nick, age", with the age computed from the birth value, and the template's
        // duration in short form.
        mTextNameAge.setText(pUserDTO.getNick() + ", " + User.getAge(pUserDTO.getBirth()));
        mTextLocation.setText(pFinalLLocation);
        mTextViewQuestion.setText(pGametpl.getQuestion());
        mTextTime.setText(millis2period.millisPeriodShort(mActivity, pGametpl.getDuration()));
    }

    /**
     * Must run before onResume so the flag is seen there. The flag is set first and cleared only
     * when a template id is given but no template in the owner's list matches. With several
     * matches the last one wins. On a match the set holds just that one template plus its owner,
     * so showProposition displays it alone.
     */
    public void setTemplateOwner(UserDTO pOwner) {
        mParticularTemplate = true;
        Gametpl lGametpl = null;
        UserDTO lUserDTO = pOwner;

        if (getArguments() != null) {
            String templateId = getArguments().getString(CreateOrEditGameTemplateFragment.ARG_TEMPLATE_ID, null);
            if (templateId != null && lUserDTO.getGametpls() != null) {
                for (Gametpl tpl : lUserDTO.getGametpls()) {
                    if (tpl.getId().equals(templateId)) {
                        lGametpl = tpl;
                    }
                }
                if (lGametpl == null) { // No templates were selected
                    mParticularTemplate = false;
                } else {
                    mGameTemplates = new GameTemplates();
                    HashMap<String, UserDTO> users = new HashMap<>();
                    users.put(lUserDTO.get_id(), lUserDTO);
                    mGameTemplates.setGametpls_users(users);
                    List<Gametpl> propositions = new ArrayList<>();
                    lGametpl.setUser_id(lUserDTO.get_id()); // Need to fix user id in proposition
                    propositions.add(lGametpl);
                    mGameTemplates.setGametpls(propositions);
                }
            }
        }
    }

    public void joinGame() {
        ((MainActivity) mActivity).showLoadingAnimation(true);
        new ApiRequest(mActivity, Game.MODEL_NAME, Game.ACTION_PLAY)
                .setStringProperty("tpl_id", mCurrentGametpl.getId())
                .setStringProperty("owner_id", mCurrentUserDTO.get_id())
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject json) {
                        if (json != null) {
                            // An "error" object means the server refused the join. The owner is
                            // then cached in the application and NoGameFragment replaces this
                            // screen.
                            JsonObject lError = json.getAsJsonObject("error");
                            if (lError == null) {
                                mApplication.addMixpanelEvent("Join Game", null);
                                JsonObject game = null;
                                String gameId = null;
                                // Entries are scanned in response order, and the first JSON-object
                                // entry whose modelName is missing or equal to "game" is taken.
                                // Its key is used as the game id.
                                for (Map.Entry entry : json.entrySet()) {
                                    // skip non-json objects
                                    JsonElement element = (JsonElement) entry.getValue();
                                    if (!element.isJsonObject()) {
                                        continue;
                                    }

                                    // accept only entries without a modelName or with modelName "game"
                                    JsonObject item = element.getAsJsonObject();
                                    if (ApiUtils.Json.getString(item, "modelName") == null ||
                                            ApiUtils.Json.getString(item, "modelName").equals("game")) {
                                        game = item;
                                        gameId = (String) entry.getKey();
                                        break;
                                    }
                                }

                                // check for null and create the game

                                if (game == null || gameId == null) {
                                    // If no entry qualifies, no Game is built and no screen switch
                                    // happens; the loader is hidden and the problem shown.
                                    Toast.makeText(mActivity, R.string.pop_up_problem_connecting_server_body, Toast.LENGTH_SHORT).show();
                                    ((MainActivity) mActivity).showLoadingAnimation(false);
                                    return;
                                }
                                final String finalGameId = gameId;
                                // gameReady adds the game to the current user and counts the join.
                                // tasksReady opens the player screen for the saved id and hides
                                // the loader. gameError only hides the loader.
                                new Game(FindGameFragment.this.mActivity.getApplication(), game, json, new Game.OnStateChange() {
                                    @Override
                                    public void gameReady(Game pGame) {
                                        mApplication.getCurrentUser().addGame(pGame);
                                        mApplication.incrementJoined();
                                    }

                                    @Override
                                    public void tasksStart() {

                                    }

                                    @Override
                                    public void tasksReady(ArrayList<Task> pTasks) {
                                        GameViewPlayerFragment lFragment = new GameViewPlayerFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putString(Game.ID, finalGameId);
                                        lFragment.setArguments(bundle);
                                        if (getActivity() instanceof MainActivity)
                                            ((MainActivity) getActivity()).switchFragment(lFragment);
                                        mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                        ((MainActivity) mActivity).showLoadingAnimation(false);
                                    }

                                    @Override
                                    public void gameError(Game pGame, String pException) {
                                        ((MainActivity) mActivity).showLoadingAnimation(false);
                                    }
                                });
                            } else { // Server returned an error
                                mApplication.cacheUser(mCurrentUserDTO);
                                ((MainActivity) mActivity).switchFragment(new NoGameFragment());
                            }
                        } else {
                            Toast.makeText(mActivity, R.string.pop_up_problem_connecting_server_body, Toast.LENGTH_SHORT).show();
                            ((MainActivity) mActivity).showLoadingAnimation(false);
                        }
                    }
                })
                .send();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
        mActionBar.show();
    }

    /**
     * Increments and stores the join count (if isJoinCount) or the reject count
     *
     * @return the incremented count
     */
    private int getAndSaveUseCount(boolean isJoinCount) {
        int mUseCnt;
        SharedPreferences preferences = mActivity.getSharedPreferences("USE_COUNT", Context.MODE_PRIVATE);
        if (!isJoinCount) {
            mUseCnt = preferences.getInt("sRejectUseCount", 0);
            mUseCnt++;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("sRejectUseCount", mUseCnt);
            editor.commit();
        } else {
            mUseCnt = preferences.getInt("sJoinUseCount", 0);
            mUseCnt++;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("sJoinUseCount", mUseCnt);
            editor.commit();
        }
        return mUseCnt;
    }

    private void ShowDecisionConfirmation(final boolean isJoin) { // true if this button is for "join", false if "reject"
        // The dialog is kept in a field so that both button listeners can dismiss it. It fills the
        // screen over the dialog background color.
        dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_game_prop_tutorial);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_background)));
        dialog.setCancelable(true);

        Button btnCancel = ((Button) dialog.findViewById(R.id.button_cancel));
        // The cancel button's colors and frame follow the current user's isBoy flag.
        if (mApplication.getCurrentUser().isBoy()) {
            btnCancel.setTextColor(getResources().getColor(R.color.boy_base));
            btnCancel.setBackgroundResource(R.drawable.button_selector_boy_frame);
        } else {
            btnCancel.setTextColor(getResources().getColor(R.color.girl_base));
            btnCancel.setBackgroundResource(R.drawable.button_selector_girl_frame);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                dialog.dismiss();
            }
        });
        Button btnAction = ((Button) dialog.findViewById(R.id.button_action));
        ImageView imageIcon = ((ImageView) dialog.findViewById(R.id.image_icon));
        if (isJoin) {
            btnAction.setBackgroundResource(R.drawable.button_selector_join_green);
            btnAction.setText(R.string.view_game_proposition_pop_up_button_play);
            imageIcon.setImageResource(R.drawable.proposition_play);
        } else {
            btnAction.setBackgroundResource(R.drawable.button_selector_reject_red);
            btnAction.setText(R.string.view_game_proposition_pop_up_button_not_interested);
            imageIcon.setImageResource(R.drawable.proposition_skip);
        }
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmed action sends the same requests as the direct path of the button:
                // join and exclude for play, or exclude and then the next proposition for reject.
                if (isJoin) {
                    joinGame();
                    ExcludeThisGame(mCurrentGametpl.getId(), mCurrentUserDTO.get_id());
                    dialog.dismiss();
                } else {
                    ExcludeThisGame(mCurrentGametpl.getId(), mCurrentUserDTO.get_id());
                    showProposition(mGameTemplates);
                    dialog.dismiss();
                }
            }
        });
        TextView lTextQuestion = ((TextView) dialog.findViewById(R.id.text_question));
        TextView lTextDecription = ((TextView) dialog.findViewById(R.id.text_description));
        if (isJoin) {
            lTextQuestion.setText(R.string.view_game_proposition_pop_up_play_title);
            // The body text is a format string filled with the owner's nick.
            lTextDecription.setText(String.format(getString(R.string.view_game_proposition_pop_up_play_body),
                    mCurrentUserDTO.getNick()));
        } else {
            lTextQuestion.setText(R.string.view_game_proposition_pop_up_not_interested_title);
            lTextDecription.setText(String.format(getString(R.string.view_game_proposition_pop_up_not_interested_body),
                    mCurrentUserDTO.getNick()));
        }
        dialog.show();
    }
}
