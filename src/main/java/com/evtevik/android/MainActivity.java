/*
 * Runs the main screen: a left navigation drawer plus one content frame whose fragment is swapped
 * as the user moves around. onCreate builds the drawer, starts a background service, and on a
 * fresh start only shows the stream and acts on notification extras; onNewIntent handles later
 * notifications the same way. Most screens replace the content frame and add a back-stack entry,
 * while navigateToStream first empties the whole back stack. Game and profile screens may need
 * data fetched first; the loading overlay covers that wait and is hidden when the reply comes.
 * Polling runs only between onResume and onPause, which also track whether the activity is in the
 * foreground.
 */
package com.evtevik.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtevik.android.Interfaces.GameNumberListener;
import com.evtevik.android.Interfaces.SimpleCallback;
import com.evtevik.android.adapters.DrawerAdapter;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.api.GlobalPolling;
import com.evtevik.android.data.Contact;
import com.evtevik.android.data.Game;
import com.evtevik.android.data.Gametpl;
import com.evtevik.android.data.Task;
import com.evtevik.android.data.User;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.fragments.AllGamesFragment;
import com.evtevik.android.fragments.ChatViewFragment;
import com.evtevik.android.fragments.EditPhotoFragment;
import com.evtevik.android.fragments.FindGameFragment;
import com.evtevik.android.fragments.GameFragment;
import com.evtevik.android.fragments.GamePropositionFragment;
import com.evtevik.android.fragments.GameViewOwnerFragment;
import com.evtevik.android.fragments.GameViewPlayerFragment;
import com.evtevik.android.fragments.InteractionsFragment;
import com.evtevik.android.fragments.OtherProfileFragment;
import com.evtevik.android.fragments.ProfileFragment;
import com.evtevik.android.fragments.StreamFragment;
import com.evtevik.android.gcm_classes.GcmIntentService;
import com.evtevik.android.utils.ApiUtils;
import com.evtevik.android.utils.FacebookRequest;
import com.evtevik.android.utils.ImagePopulator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main screen: a navigation drawer and the content fragments, starting with the home stream.
 */
public class MainActivity extends BaseActivity implements GameNumberListener {

    /**
     * Shared application object; the drawer, push handling and game navigation all read the
     * current user and contacts from it.
     */
    private MyApplication mApplication;
    private DrawerLayout mDrawerLayout;
    private DrawerAdapter mDrawerAdapter;
    /**
     * Full-screen overlay shown by showLoadingAnimation while a profile or game is fetched.
     */
    private View mLoading;
    /**
     * Started in onResume and stopped in onPause, so it only polls while this activity is visible.
     */
    private GlobalPolling mPolling;
    /**
     * True while the shown screen wants a back arrow; the home button then goes to the superclass
     * instead of toggling the drawer.
     */
    private boolean mArrow;
    private boolean mInForeground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = ACTIVITY_TYPE_MAIN;
        mApplication = (MyApplication) getApplication();
        // Kept so MyApplication.getSize can ask the real display for its size.
        mApplication.setDisplay(getWindowManager().getDefaultDisplay());
        setContentView(R.layout.activity_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLoading = findViewById(R.id.loading_overlay);

        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        // Inflated with the list as parent only for layout params; attachToRoot is false because
        // addHeaderView attaches it.
        View header = getLayoutInflater().inflate(R.layout.drawer_header, drawerList, false);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawers();
                navigateToProfilePreview();
            }
        });
        // The header is not selectable, so row clicks come only from adapter rows; tapping the
        // header uses its own listener above.
        drawerList.addHeaderView(header, null, false);
        mDrawerAdapter = new DrawerAdapter(this, mApplication.getCurrentUser());
        drawerList.setAdapter(mDrawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawers();
                // The switch uses the row id, which the header-wrapping adapter takes from
                // DrawerAdapter, so the header's extra position does not shift the cases; any
                // other id shows the stream.
                switch ((int) id) {
                    case DrawerAdapter.DRAWER_ITEM_SEARCH: navigateToSearch(); break;
                    case DrawerAdapter.DRAWER_ITEM_MY_GAMES: switchFragment(new AllGamesFragment(), AllGamesFragment.FRAG_TAG); break;
                    case DrawerAdapter.DRAWER_ITEM_MESSAGES: switchFragment(new InteractionsFragment()); break;
                    default: navigateToStream();
                }
            }
        });
        // Fills the header with the current user before the first frame.
        RefreshDrawer();

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        mPolling = new GlobalPolling(this);
        // The service is started by an explicit component built from this package name and the
        // service class name.
        startService(new Intent().setComponent(new ComponentName(getPackageName(), ElimiDateService.class.getName())));

        // On recreation the fragment manager restores the content fragment and back stack itself,
        // so the stream and the launch intent's notification are only handled on a fresh start;
        // otherwise a rotation would reopen the notification's target.
        if (savedInstanceState == null) {
            navigateToStream();
            handlePush(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Notifications tapped while this activity is alive arrive here instead of in onCreate.
        handlePush(intent);
    }

    /**
     * Opens what a tapped notification points at.
     */
    private void handlePush(Intent intent) {
        // Plain launches carry no destination extra and end here with nothing done.
        Bundle b = intent.getExtras();
        String destination = b == null ? null : b.getString(GcmIntentService.NAVIGATE_DESTINATION);
        if (destination == null) {
            return;
        }
        // What "_id" names depends on the destination: a friend id for chat, a game id, or a user
        // id for profile, winks and propositions.
        final String id = b.getString("_id");
        if (destination.equals(GcmIntentService.NAVIGATE_TO_CHAT)) {
            // The friend id is mapped to a contact; if the contact list doesn't hold it yet, the
            // notification opens nothing.
            Contact contact = mApplication.getContactByFriendId(id);
            if (contact != null) {
                Bundle args = new Bundle();
                args.putString("_id", contact.getId());
                Fragment chat = new ChatViewFragment();
                chat.setArguments(args);
                switchFragmentAndAddToBackstack(chat);
            }
        } else if (destination.equals(GcmIntentService.NAVIGATE_TO_GAME)) {
            // player_id may be absent, in which case the game screen gets a null player key.
            gotoGame(id, b.getString("player_id"));
        } else if (destination.equals(GcmIntentService.NAVIGATE_TO_PROFILE) || destination.equals(GcmIntentService.NAVIGATE_TO_PEOPLE_WINKS)) {
            DisplayUserInfo(id);
        } else if (destination.equals(GcmIntentService.NAVIGATE_TO_PEOPLE_INVITATIONS)) {
            Bundle args = new Bundle();
            // Tells InteractionsFragment to open on its invitations view.
            args.putInt("invites", 1);
            Fragment people = new InteractionsFragment();
            people.setArguments(args);
            switchFragment(people);
        } else if (destination.equals(GcmIntentService.NAVIGATE_TO_GAME_PROPOSITION)) {
            final String templateId = b.getString("template_id");
            // The template owner's profile is fetched first because the template is looked up in
            // that owner's template list.
            getProfile(id, new ProfileReady() {
                @Override
                public void onProfile(UserDTO owner) {
                    GamePropositionFragment proposition = new GamePropositionFragment();
                    proposition.setTemplateOwner(owner);
                    // If no template id matches, the fragment gets the owner but no template; if
                    // several match, the last one wins.
                    for (Gametpl tpl : owner.getGametpls()) {
                        if (tpl.getId().equals(templateId)) {
                            proposition.setTemplate(tpl);
                        }
                    }
                    switchFragmentAndAddToBackstack(proposition);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInForeground = true;
        // Paired with stop in onPause so polling never runs while the screen is hidden.
        mPolling.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mInForeground = false;
        mPolling.stop();
    }

    public boolean isInForeground() {
        return mInForeground;
    }

    @Override
    public void switchFragment(Fragment pFragment) {
        switchFragment(pFragment, null);
    }

    public void switchFragment(Fragment pFragment, String pTag) {
        // The tag is both the fragment tag, used by onGameNumberChanged to find the games list,
        // and the back-stack name. commitAllowingStateLoss lets this run from network callbacks
        // after state is saved, where commit would throw, at the cost of losing the change if the
        // activity is then recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, pFragment, pTag).addToBackStack(pTag).commitAllowingStateLoss();
    }

    public void switchFragmentAndAddToBackstack(Fragment pFragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, pFragment).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void setHamburgerToArrow(boolean pInNotMain) {
        mArrow = pInNotMain;
        // Locking closed also stops a swipe from opening the drawer on sub-screens; unlocking
        // restores it on top-level screens.
        mDrawerLayout.setDrawerLockMode(pInNotMain ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only top-level screens use the home button as a drawer toggle; with the arrow shown the
        // event goes to the superclass.
        if (item.getItemId() == android.R.id.home && !mArrow) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawers();
            } else {
                openDrawer();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    public void showLoadingAnimation(boolean show) {
        // GONE rather than INVISIBLE so the hidden overlay takes no layout space.
        mLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws the drawer's header and items for the current user.
     */
    public void RefreshDrawer() {
        // The adapter gets the user even when null; the header views are only filled for a real
        // user.
        User user = mApplication.getCurrentUser();
        mDrawerAdapter.setUser(user);
        mDrawerAdapter.notifyDataSetChanged();
        if (user != null) {
            // ORing in 0xFF000000 forces full alpha, so a stored 0x3366CC is drawn as opaque
            // 0xFF3366CC instead of fully transparent.
            findViewById(R.id.drawer_header).setBackgroundColor(0xFF000000 | user.getColor());
            ((TextView) findViewById(R.id.drawer_nick)).setText(user.getNick());
            ImagePopulator.insertBitmapToImageViewWithLink(this, (ImageView) findViewById(R.id.drawer_photo), user.getProfileImageLink(), 80, true);
        }
    }

    public void navigateToSearch() {
        switchFragment(new FindGameFragment(), FindGameFragment.nameForBackstack);
    }

    public void navigateToStream() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, making the stream the root;
        // it is not added to the back stack, so back from the stream reaches the activity's
        // default back handling.
        getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new StreamFragment()).commitAllowingStateLoss();
    }

    public void navigateToProfileEdit() {
        switchFragmentAndAddToBackstack(new ProfileFragment());
    }

    public void navigateToProfilePreview() {
        OtherProfileFragment preview = new OtherProfileFragment();
        Bundle args = new Bundle();
        // The mine flag makes the profile screen treat this as the user's own profile.
        args.putBoolean(OtherProfileFragment.PROP_PROFILE_IS_MINE, true);
        preview.setArguments(args);
        preview.setUser2Show(mApplication.getCurrentUser().getUserDTO());
        switchFragmentAndAddToBackstack(preview);
    }

    public void gotoGame(String gameId, String playerId) {
        gotoGame(gameId, playerId, null);
    }

    public void gotoGame(String gameId, SimpleCallback cb) {
        gotoGame(gameId, null, cb);
    }

    /**
     * Shows the host's or the player's game screen; a game the user doesn't hold is loaded first.
     */
    public void gotoGame(final String gameId, final String playerId, final SimpleCallback cb) {
        // A game the user already holds opens at once with no network wait.
        Game game = mApplication.getCurrentUser().getGame(gameId);
        if (game != null) {
            showGame(game, playerId, cb);
            return;
        }
        showLoadingAnimation(true);
        new Game(getApplicationContext(), gameId, new Game.OnStateChange() {
            @Override
            public void gameReady(Game newGame) {
                showLoadingAnimation(false);
                // The loaded game is added to the user, so the next gotoGame for this id takes the
                // fast path.
                mApplication.getCurrentUser().addGame(newGame);
                showGame(newGame, playerId, cb);
            }

            @Override
            public void gameError(Game g, String error) {
                showLoadingAnimation(false);
                // cb runs on failure too, so a caller waiting on it is released whether or not the
                // game opened.
                if (cb != null) {
                    cb.onCallback();
                }
            }

            @Override
            public void tasksStart() {
            }

            @Override
            public void tasksReady(ArrayList<Task> tasks) {
            }
        });
    }

    private void showGame(Game game, String playerId, SimpleCallback cb) {
        Bundle args = new Bundle();
        args.putString("gameId", game.getGameId());
        args.putString("currentPlayerKey", playerId);
        // The host gets the owner screen and anyone else the player screen; both receive only the
        // game id and the optional player key.
        Fragment f = game.isAmIOwner() ? new GameViewOwnerFragment() : new GameViewPlayerFragment();
        f.setArguments(args);
        switchFragmentAndAddToBackstack(f);
        if (cb != null) {
            cb.onCallback();
        }
    }

    private interface ProfileReady {
        void onProfile(UserDTO user);
    }

    private void getProfile(final String userId, final ProfileReady ready) {
        showLoadingAnimation(true);
        new ApiRequest(this, InteractionsFragment.MODEL_PROFILE, "get").setStringProperty("user_id", userId)
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject json) {
                        showLoadingAnimation(false);
                        // The reply is keyed by the requested user id; when that object is missing
                        // or the request failed, the overlay is hidden and ready is never called.
                        JsonObject user = json == null ? null : ApiUtils.Json.getObject(json, userId);
                        if (user != null) {
                            ready.onProfile(new Gson().fromJson(user, UserDTO.class));
                        }
                    }
                }).send();
    }

    public void DisplayUserInfo(String userId) {
        getProfile(userId, new ProfileReady() {
            @Override
            public void onProfile(UserDTO user) {
                OtherProfileFragment profile = new OtherProfileFragment();
                profile.setUser2Show(user);
                switchFragmentAndAddToBackstack(profile);
            }
        });
    }

    public void inviteFriends(String source) {
        HashMap<String, String> props = new HashMap<>();
        // Logs the screen view with where it was opened from, then sends the app invitations.
        props.put("Source", source);
        mApplication.addMixpanelEvent("View Invite Friends", props);
        FacebookRequest.sentAppInvitations(this);
    }

    /**
     * Asks once, after the first answered task, to rate the app.
     */
    public void automaticallyShowRateDialog() {
        final String shown = "rate_dialog_shown";
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(shown, false)) {
            return;
        }
        // The flag is saved before the dialog shows, so even a dismissed or "later" dialog counts
        // and the early return above stops every later call.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(shown, true).apply();
        new AlertDialog.Builder(this).setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's store listing through a market URI built from the
                        // application id.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)));
                    }
                })
                .setNegativeButton(R.string.rate_later, null).show();
    }

    public void updateLocation(final SimpleCallback cb) {
        // A one-element array lets the callback reach the client, which is only assigned after the
        // callback object is created.
        final LocationClient[] client = new LocationClient[1];
        client[0] = new LocationClient(this, new GooglePlayServicesClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // Sends the last known location with the current user, then disconnects, so each
                // call makes its own short-lived connection; cb is passed on and not called here
                // if the connection fails.
                ElimiDateService.sendLocation(MainActivity.this, client[0].getLastLocation(), mApplication.getCurrentUser(), cb);
                client[0].disconnect();
            }

            @Override
            public void onDisconnected() {
            }
        }, new GooglePlayServicesClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
            }
        });
        client[0].connect();
    }

    @Override
    public void onGameNumberChanged(boolean tutorial, int pGameNumber) {
        // instanceof is also false for null, so nothing happens when the games list is not shown.
        Fragment f = getSupportFragmentManager().findFragmentByTag(AllGamesFragment.FRAG_TAG);
        if (f instanceof AllGamesFragment) {
            ((AllGamesFragment) f).setTabTitle(tutorial, pGameNumber);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first and nothing else happens.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
            return;
        }
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A game screen can ask for the stream, which clears the back stack instead of popping one
        // screen; a photo editor whose shouldGoBack is false swallows the press.
        if (f instanceof GameFragment && ((GameFragment) f).shouldGoToStream()) {
            navigateToStream();
        } else if (!(f instanceof EditPhotoFragment) || ((EditPhotoFragment) f).shouldGoBack()) {
            super.onBackPressed();
        }
    }
}
