/*
 * Shows one game to its host: the player who joined, that player's answers to up to three tasks, a
 * stage bar with a countdown, and the host's decision buttons (decide, next task, eliminate, chat,
 * new game). onCreate caches the application and current user, and onCreateView binds every view
 * before calling createAndAddGameAndPlayer. That method takes the game from the user's cache or
 * fetches it, then SetPlayerKeyAndObject picks the player and FillGameData and updateView draw the
 * screen. updateGame re-fetches the game after a swipe, the refresh menu item, a local game
 * broadcast or a passed deadline, and its gameReady redraws. onResume registers the receiver and
 * starts the one-second timer, and onPause undoes both.
 */
package com.evtevik.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtevik.android.ISimpleCallback;
import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.api.GlobalPolling;
import com.evtevik.android.data.Contact;
import com.evtevik.android.data.Game;
import com.evtevik.android.data.Player;
import com.evtevik.android.data.Task;
import com.evtevik.android.data.User;
import com.evtevik.android.utils.ApiUtils;
import com.evtevik.android.utils.CoachMarksVisibilityManager;
import com.evtevik.android.utils.ImagePopulator;
import com.evtevik.android.utils.PictureDialog;
import com.evtevik.android.utils.PmTimer;
import com.evtevik.android.utils.TimeFormatter;
import com.evtevik.android.utils.millis2period;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host-side game screen; its shouldGoToStream override returns true while the game is still open.
 */
public class GameViewOwnerFragment extends GameFragment {
	private Game game;
	private User user;
	/**
	 * The one player this screen shows, looked up by guyKey in SetPlayerKeyAndObject; it stays
	 * null until the game has players, and FillGameData, fillTask and switchCounterView read it.
	 */
	Player tmpPlayer;
	private PictureDialog fullscreenPhoto;
	/**
	 * Stored in mButtonsConstrains when the host presses decide; updateView then keeps decide and
	 * next task hidden, and switchCounterView treats it like game.shouldEliminate().
	 */
	public static final short STATE_ELIMINATE = 1;

	Button mInviteYourFriend;
	/**
	 * Records a "Final Decision" choice and swaps decide and next task for eliminate (plus chat
	 * when one player is active). Setting mButtonsConstrains first keeps the swap in place through
	 * later updateView calls.
	 */
	View.OnClickListener	decideButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			Map <String, String> props = new LinkedHashMap<>();
			props.put("Choice", "Final Decision");
			mApplication.addMixpanelEvent("Decision", props);
			mButtonsConstrains = STATE_ELIMINATE;
			showDecisionButtons(false);
			updateView();
		}
	};

	/**
	 * Opens the task template editor for this game id, so the host can add another task instead of
	 * deciding now.
	 */
	View.OnClickListener	nextTaskButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			Map <String, String> props = new LinkedHashMap<>();
			props.put("Choice", "Add Task");
			mApplication.addMixpanelEvent("Decision", props);
			CreateOrEditGameTemplateFragment lCreateOrEditGameTemplateFragment = new CreateOrEditGameTemplateFragment();
			Bundle args = new Bundle();
			args.putString(CreateOrEditGameTemplateFragment.ARG_GAME_ID, game.getGameId());
			lCreateOrEditGameTemplateFragment.setArguments(args);
			((MainActivity)mActivity).switchFragment(lCreateOrEditGameTemplateFragment, CreateOrEditGameTemplateFragment.nameForBackstack);
		}
	};

	/**
	 * Key of the shown player: it is first read from the "currentPlayerKey" argument (default
	 * "-1") and then replaced by the first key of the game's players once anyone has joined. Tasks
	 * and answers are filtered by it.
	 */
	String guyKey;
	/**
	 * With more than one active player this eliminates guyKey through the server; with one or none
	 * it closes the game and archives it locally.
	 */
	View.OnClickListener	eliminateButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Map <String, String> props = new LinkedHashMap<>();
			props.put("Choice", "Eliminate");
			mApplication.addMixpanelEvent("Final Decision", props);
			if(mActivity instanceof MainActivity)
				((MainActivity)mActivity).showLoadingAnimation(true);
			if(game != null) {
				if(game.getActivePlayersCount() > 1) {
					// The reply is a JSON object whose entries are models. The first entry whose
					// "modelName" is "game" refreshes the local game, and the loop then breaks, so
					// any later game entry is ignored.
					game.eliminate(guyKey, new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject json) {
							if(mActivity instanceof MainActivity)
								((MainActivity)mActivity).showLoadingAnimation(false);
							if(e == null) {
								for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
									JsonElement jobj = entry.getValue();
									if(jobj != null && jobj.isJsonObject()) {
										String mn = ApiUtils.Json.getString(jobj.getAsJsonObject(), "modelName") ;
										if(mn != null && mn.equals("game")) {
											game.fillGameWithData(jobj.getAsJsonObject());
											// After the refill there are three outcomes: a closed
											// game is refreshed (and archived once its stage is
											// done), a game with more than one active player goes
											// on to a new task, and anything else reopens the game
											// screen.
											if(game.getStatus().equals("closed")) {
												Log.d("elimidate", "game closed, create another");
												if(isSinglePlayer) {
													updateGame();
													// updateGame is asynchronous, so this stage check
													// reads the game as refilled from the eliminate
													// reply, not the refreshed copy.
													if(game != null && game.getStage().equals(Game.STAGE_DONE)) {
														user.archiveGame(game);
														updateGame();
													}
												}
											} else if(game.getActivePlayersCount() > 1) {
												Log.d("elimidate", "After eliminate form button");
												CreateOrEditGameTemplateFragment lCreateOrEditGameTemplateFragment = new CreateOrEditGameTemplateFragment();
												Bundle args = new Bundle();
												args.putString(CreateOrEditGameTemplateFragment.ARG_GAME_ID, game.getGameId());
												lCreateOrEditGameTemplateFragment.setArguments(args);
												((MainActivity)mActivity).switchFragment(lCreateOrEditGameTemplateFragment, CreateOrEditGameTemplateFragment.nameForBackstack);
											} else {
												Log.d("elimidate", "navigate to GameViewGirlFragment after eliminate");
												((MainActivity)mActivity).gotoGame(game.getGameId(), null, null);
											}
											// Asks the user's cached copy of the game to update
											// itself as well, so other screens see the
											// elimination.
											user.getGame(game.getGameId()).update();
											break;
										}
									}
								}
							}
						}
					});
				} else {
					// The callback hides the loading animation and archives the game even when e
					// is set, so a failed close still leaves the game archived locally.
					game.close(new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject result) {
							((MainActivity)mActivity).showLoadingAnimation(false);
							user.archiveGame(game);
							updateGame();
						}
					});
				}
			}
		}
	};

	/**
	 * Closes the game as won. The reply is scanned for the first entry with "modelName" "contact",
	 * which becomes a Contact in the application so the chat button in updateView can find it. The
	 * winner is then set from the game itself, and the game is redrawn and archived.
	 */
	View.OnClickListener	chatButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Map <String, String> props = new LinkedHashMap<>();
			props.put("Choice", "Chat");
			mApplication.addMixpanelEvent("Final Decision", props);
			if(mActivity instanceof MainActivity)
				((MainActivity)mActivity).showLoadingAnimation(true);
			game.closeWon(new FutureCallback<JsonObject>() {
				@Override
				public void onCompleted(Exception e, JsonObject jo) {
					if(jo != null) {
						for (Map.Entry<String, JsonElement> entry : jo.entrySet()) {
							JsonElement jobj = entry.getValue();
							if(jobj != null && jobj.isJsonObject()) {
								String mn = ApiUtils.Json.getString(jobj.getAsJsonObject(), "modelName") ;
								if(mn != null && mn.equals("contact")) {
									Contact c = new Contact(jobj.getAsJsonObject());
									mApplication.addContact(c);
									game.setWinnerId(game.findWinnerId());
									updateView();
									user.archiveGame(game);
									break;
								}
							}
						}
					}
					// Runs whether or not a contact was found or the reply was null, so the
					// loading animation never stays up after the request ends.
					if(mActivity instanceof MainActivity)
						((MainActivity)mActivity).showLoadingAnimation(false);
				}
			});
		}
	};

	/**
	 * Registered in onResume for GlobalPolling.BROADCAST_EVENT_GAME and removed in onPause, so
	 * background polls refresh the game only while the screen is in the foreground.
	 */
	private BroadcastReceiver onBroadcastReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			updateGame();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();

		mApplication = (MyApplication) mActivity.getApplicationContext();

		if (mApplication != null)
			user = mApplication.getCurrentUser();

		setHasOptionsMenu(true);
	}

	/**
	 * Resolves the game from the fragment arguments. A game already in the user's cache is used at
	 * once. Otherwise a new Game is fetched by id and the player is chosen only when all its tasks
	 * have arrived. With no arguments, or no game at the end, the screen is replaced by the
	 * stream.
	 */
	public void createAndAddGameAndPlayer() {
		Bundle b = getArguments();
		tmpPlayer = null;
		if (b != null) {
			String gameId = b.getString(Game.ID, null);
			guyKey = b.getString("currentPlayerKey", "-1");
			// The only place isSinglePlayer is set; updateView and the eliminate callback branch
			// on it.
			isSinglePlayer = true;
			Log.d("elimidate", "GuyInfoFragment->onCreateView->gameid received by bundle: " + gameId);
			// The assignment inside the condition stores the cached game in the field. Only when
			// the cache has no game with that id does the asynchronous fetch below start.
			if (gameId != null && (game = user.getGame(gameId)) == null) {
				((MainActivity)mActivity).showLoadingAnimation(true);
				game = new Game(this.getActivity().getApplicationContext(), gameId);
				game.onAllTasksFetched(new Game.OnStateChange() {
					@Override
					public void gameReady(Game pGame) {
						// A true return means SetPlayerKeyAndObject already left for the stream,
						// so the loading animation is hidden only on the false path or on
						// gameError.
						if (!SetPlayerKeyAndObject(pGame)){
							((MainActivity)mActivity).showLoadingAnimation(false);
						}
					}

					@Override
					public void tasksStart() {

					}

					@Override
					public void tasksReady(ArrayList<Task> pTasks) {

					}

					@Override
					public void gameError(Game pGame, String pException) {
						((MainActivity)mActivity).showLoadingAnimation(false);
					}
				});
			} else {

				// Uses whatever game now holds. A true return means the screen was already
				// switched to the stream, so the closed-game check below is skipped.
				if(SetPlayerKeyAndObject(game)){
					return;
				}
			}
		}

		// A closed game is moved into the user's archive as soon as the screen opens on it.
		if(game != null) {
			if(game.getStatus().equals("closed")) {
				user.archiveGame(game);
			}
		} else {
			((MainActivity)mActivity).switchFragment(new StreamFragment());
		}
	}

	/**
	 * Switches the header between waiting and in-game, based on whether the game has any players,
	 * and records that in isGameStarted. It returns true only when the chosen player cannot be
	 * found and the screen has been switched to the stream. Callers stop their own work on that
	 * value.
	 */
	private boolean SetPlayerKeyAndObject(Game pGame){
		isGameStarted = (pGame.getPlayers().size() > 0);

		if(isGameStarted) {
			headerWait.setVisibility(View.GONE);
			headerGame.setVisibility(View.VISIBLE);

			// Takes the first key in the players map's iteration order; this screen only ever
			// shows that one player.
			guyKey = (String) pGame.getPlayers().keySet().toArray()[0];
			tmpPlayer = pGame.getPlayer(guyKey);
			mInviteYourFriend.setVisibility(View.GONE);
			FillGameData();

			if(tmpPlayer == null) {
				((MainActivity)mActivity).switchFragment(new StreamFragment());
				return true;
			}else{
				updateView();
			}
		} else {

			// With nobody joined yet, only the first task's row is filled, showing the question
			// the host posted.
			fillTask(answerOne, 0);

			// A closed game with no players shows the "nobody joined" text and the final buttons
			// layout; an open one offers to invite friends instead.
			if(pGame.IsClosed()) {
				mInviteYourFriend.setVisibility(View.GONE);
				setTitle();
				TextView lNoBoyStageText = (TextView)rootView.findViewById(R.id.noPlayerStageText);
				lNoBoyStageText.setText(mActivity.getString(R.string.view_game_closed_host_lost_status_bar_nobody_join_description));
				mFinalBoyLayout.setVisibility(View.VISIBLE);
			} else {
				mInviteYourFriend.setVisibility(View.VISIBLE);
			}
		}

		return false;
	}

	/**
	 * headerGame and headerWait are alternatives: SetPlayerKeyAndObject shows the game header and
	 * hides the waiting one once a player has joined.
	 */
	View headerGame;
	View headerWait;

	/**
	 * One included row per task index 0, 1 and 2; updateView fills them with fillTask and hides
	 * rows the player should not see.
	 */
	View answerOne;
	View answerTwo;
	View answerThree;
	View winnerInfo;
	View loserInfo;
	View finalDecisionInfo;

	LinearLayout lBackground;
	FrameLayout mPictureFrame;
	RelativeLayout mGameStageLayout;
	FragmentActivity mActivity;
	private MyApplication mApplication;

	TextView mUserNameAndAge;
	TextView mUserLocation;
	TextView mUserAbout;
	TextView mDecisionCounterValueText;
	TextView mGameStageName;
	TextView mGameStageTimerLabel;
	TextView mGameStageWinnerLabel;
	TextView mGameStageLoserLabel;

	Button mEliminateButton;
	Button mChatButton;
	Button mDecideButton;
	Button mNextTaskButton;
	Button mCreateNewGameButton;
	LinearLayout mFinalBoyLayout;

	ImageView mPictureOfPlayer;

	View rootView = null;

	/**
	 * -1 until the decide button sets it to STATE_ELIMINATE; it is never reset within this
	 * fragment instance.
	 */
	short	mButtonsConstrains      = -1;
	public static String nameForBackstack = "GirlGameFragment";
	/**
	 * Created lazily in updateTaskTime and stopped in onPause.
	 */
	PmTimer														pmt;
	SwipeRefreshLayout											mSwipeLayout;
	Boolean isSinglePlayer;
	/**
	 * True once the game has at least one player. It gates FillGameData's styling, updateView, the
	 * timer ticks, and whether updateGame re-runs SetPlayerKeyAndObject.
	 */
	boolean														isGameStarted = false;

	/**
	 * Binds every view first, then calls createAndAddGameAndPlayer, because SetPlayerKeyAndObject
	 * and FillGameData write into these views synchronously when the game is already cached.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {


		rootView = inflater.inflate(R.layout.fragment_guy_game_feed,
				container, false);

		mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
		mSwipeLayout.setColorSchemeResources(mApplication.getGenderColor());
		// The spinner started here is stopped by updateGame's gameReady or gameError callbacks,
		// and at the end of updateView.
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mSwipeLayout.setRefreshing(true);
				updateGame();
			}
		});

		headerGame   = rootView.findViewById(R.id.include_game_header);
		headerWait   = rootView.findViewById(R.id.include_waiting_header);

		answerOne = rootView.findViewById(R.id.include_answer_one);
		answerTwo = rootView.findViewById(R.id.include_answer_two);
		answerThree = rootView.findViewById(R.id.include_answer_three);
		winnerInfo = rootView.findViewById(R.id.include_win_info);
		loserInfo = rootView.findViewById(R.id.include_lose_info);
		finalDecisionInfo = rootView.findViewById(R.id.include_final_decision_info);
		mPictureFrame = (FrameLayout) rootView.findViewById(R.id.picture_frame);
		mGameStageLayout = (RelativeLayout) rootView.findViewById(R.id.game_stage_layout);
		mUserNameAndAge = (TextView)rootView.findViewById(R.id.textViewName);
		mUserLocation = (TextView)rootView.findViewById(R.id.textViewLocation);
		mUserAbout = (TextView)rootView.findViewById(R.id.textViewAbout);
		mPictureOfPlayer = (ImageView)rootView.findViewById(R.id.picture_of_player);
		mGameStageName = (TextView)rootView.findViewById(R.id.textViewStageName);
		mGameStageTimerLabel = (TextView)rootView.findViewById(R.id.textViewTimeHeader);
		mGameStageWinnerLabel = (TextView)rootView.findViewById(R.id.textViewWinner);
		mGameStageLoserLabel = (TextView)rootView.findViewById(R.id.textViewLoser);

		mInviteYourFriend = (Button) rootView.findViewById(R.id.button_invite_friends);
		// Shares the invite text plus the share link as plain text through the system chooser.
		mInviteYourFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_friends_copy_cta) + mActivity.getString(R.string.share_elimi_url));
				intent.putExtra(Intent.EXTRA_STREAM, R.drawable.icon_girl_task_comment);
				startActivity(Intent.createChooser(intent, getString(R.string.general_invite_friends_caption)));
			}
		});

		mEliminateButton = (Button)rootView.findViewById(R.id.buttonEliminate);
		mChatButton = (Button)rootView.findViewById(R.id.button_chat);
		mDecideButton = (Button)rootView.findViewById(R.id.view_game_host_button_decide);
		mNextTaskButton = (Button)rootView.findViewById(R.id.button_next_task);
		// Only boy users get the boy-styled button backgrounds and the boy text colour on decide;
		// for other users the layout's styling stays.
		if(user.isBoy()){
			mEliminateButton.setBackgroundResource(R.drawable.button_selector_boy);
			mChatButton.setBackgroundResource(R.drawable.button_selector_boy);
			mDecideButton.setBackgroundResource(R.drawable.button_selector_boy_frame);
			mDecideButton.setTextColor(getResources().getColor(R.color.boy_base));
			mNextTaskButton.setBackgroundResource(R.drawable.button_selector_boy);
			mInviteYourFriend.setBackgroundResource(R.drawable.button_selector_boy);
		}
		mFinalBoyLayout = (LinearLayout)rootView.findViewById(R.id.layout_boy_buttons_final);
		mCreateNewGameButton = (Button)rootView.findViewById(R.id.buttonFindNewGame);
		// The new-game button takes the girl selector only for girl users; its caption is set for
		// everyone.
		if(user.isGirl())
			mCreateNewGameButton.setBackgroundResource(R.drawable.button_selector_girl);
		mCreateNewGameButton.setText(mActivity.getString(R.string.view_game_closed_host_lost_button_restart));
		// Starts a copy of this game's settings through CreateGameDuplicate, and only when hosted
		// in MainActivity.
		mCreateNewGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				if (getActivity() instanceof MainActivity) {
					CreateGameDuplicate(game);
				}
			}
		});

		createAndAddGameAndPlayer();

		mActivity.invalidateOptionsMenu();
		return rootView;
	}

	/**
	 * Requires tmpPlayer to be set. If the fragment is no longer attached it leaves for the stream
	 * instead of touching resources. Player details and images are filled in every case. The
	 * colouring, button listeners, counter and final updateView happen only once the game has
	 * started.
	 */
	private void FillGameData() {
		if(!isAdded()) {
			((MainActivity)mActivity).switchFragment(new StreamFragment());
			return;
		}

		mUserNameAndAge.setText(tmpPlayer.getNick() + ", " + User.getAge(tmpPlayer.getBirth()));

		// The city line is skipped when the city is null, the literal text "null" or empty,
		// leaving the view's existing text.
		if(tmpPlayer.getCity() != null && !tmpPlayer.getCity().equals("null") &&
		   tmpPlayer.getCity().length() > 0) {
			mUserLocation.setText(getString(R.string.general_location_near) +" "+tmpPlayer.getCity());
		}

		if(mUserAbout != null) {
			mUserAbout.setText(tmpPlayer.getAbout());
		}

		ImagePopulator.insertPortraitToImageView(mActivity, mPictureOfPlayer, tmpPlayer.getId(), 155);

		mPictureOfPlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				Map <String, String> props = new LinkedHashMap<>();
				props.put("Source", "Game");
				mApplication.addMixpanelEvent("View User Profile", props);
				((MainActivity)mActivity).DisplayUserInfo(tmpPlayer.getId());
			}
		});

		ImageView blurredBackground = (ImageView)rootView.findViewById(R.id.imageViewBlurred);
		ImagePopulator.insertBlurredBitmapToImageViewWithLink(mActivity, blurredBackground, tmpPlayer.getId(),80 );

		if(isGameStarted) {
			lBackground = (LinearLayout) rootView.findViewById(R.id.layout_to_be_colored);
			if (lBackground != null)
				lBackground.setBackgroundDrawable(new ColorDrawable(tmpPlayer.getFavColor() + 0x88000000));

			mEliminateButton.setText(getString(R.string.view_game_host_decision_button_eliminate) + " " + tmpPlayer.getNick());

			// The frame's background is cast to GradientDrawable, so the layout must give
			// picture_frame a shape drawable; 0xFF000000 + colour makes it fully opaque.
			GradientDrawable background = (GradientDrawable)mPictureFrame.getBackground();
			if(background != null) {
				background.setColor(0xFF000000 + tmpPlayer.getFavColor());
			}

			// When the game does not ask for a decision, all three decision buttons start hidden;
			// updateView may show them again later.
			if(!game.shouldDecide()) {
				mEliminateButton.setVisibility(View.GONE);
				mDecideButton.setVisibility(View.GONE);
				mNextTaskButton.setVisibility(View.GONE);
			}

			// The empty branch leaves chat as it is only when a non-empty winner id equals this
			// player's id; in every other case chat is hidden.
			if(!(game.getWinnerId() == null || game.getWinnerId().equals("")) &&
			   game.getWinnerId().equals(tmpPlayer.getId())) {
			} else {
				mChatButton.setVisibility(View.GONE);
			}

			mChatButton.setOnClickListener(chatButtonListener);
			mEliminateButton.setOnClickListener(eliminateButtonListener);
			mDecideButton.setOnClickListener(decideButtonListener);
			mNextTaskButton.setOnClickListener(nextTaskButtonListener);

			mDecisionCounterValueText = (TextView)rootView.findViewById(R.id.textViewTimeLeft);
			// The counter is drawn in the host's own-move style only during the decision stage.
			switchCounterView(game.getStage().equals(Game.STAGE_DECISION));

			Log.i("elimidate", "updating view from onCreateView, game stage: "+game.getStage());
			updateView();
		}
	}

	/**
	 * Fills one answer row for the task at pTaskIndex in game.getTasks(guyKey): an icon for the
	 * task type and user gender, a position label, the question, the time, and then the player's
	 * answer as text, yes/no or photo. An unanswered closed task shows a timeout message instead.
	 */
	private void fillTask(View answerView, final int pTaskIndex) {
		if(!isAdded())
			return;

		final Task task = game.getTasks(guyKey).get(pTaskIndex);
		ImageButton shareButton = (ImageButton) answerView.findViewById(R.id.share_button);
		if(user.isBoy())
			shareButton.setBackgroundResource(R.drawable.share_button_selector_boy);
		switch(task.getType()) {
			case Task.TYPE_COMMENT:
				if(user.isGirl())
					((ImageView)answerView.findViewById(R.id.imageViewTaskIcon)).setImageResource(R.drawable.icon_girl_task_comment);
				else
					((ImageView)answerView.findViewById(R.id.imageViewTaskIcon)).setImageResource(R.drawable.icon_boy_task_comment);
				break;
			case Task.TYPE_YESNO:
				if(user.isGirl())
					((ImageView)answerView.findViewById(R.id.imageViewTaskIcon)).setImageResource(R.drawable.icon_girl_task_yesno);
				else
					((ImageView)answerView.findViewById(R.id.imageViewTaskIcon)).setImageResource(R.drawable.icon_boy_task_yesno);
				break;
			case Task.TYPE_PHOTO:
				if(user.isGirl())
					((ImageView)answerView.findViewById(R.id.imageViewTaskIcon)).setImageResource(R.drawable.icon_girl_task_photo);
				else
					((ImageView)answerView.findViewById(R.id.imageViewTaskIcon)).setImageResource(R.drawable.icon_boy_task_photo);
				break;
		}

		String lTaskNumber = "";

		// The position label is compared against the unfiltered game.getTasks() list. With three
		// tasks in an open game, index 2 gets "current" and index 0 gets "1st". A closed game uses
		// the ordinal labels, and an index above 2 gets an empty label.
		if(pTaskIndex == game.getTasks().size()-1 && !game.IsClosed()) {
			lTaskNumber = mActivity.getString(R.string.general_task_current);
		} else {
			switch(pTaskIndex) {
				case  0:
					lTaskNumber = mActivity.getString(R.string.general_task_1st);
					break;
				case  1:
					lTaskNumber = mActivity.getString(R.string.general_task_2nd);
					break;
				case  2:
					lTaskNumber = mActivity.getString(R.string.general_task_3rd);
					break;
			}
		}

		((TextView)answerView.findViewById(R.id.textViewTaskNr)).setText(lTaskNumber);
		((TextView)answerView.findViewById(R.id.textViewTaskDescription)).setText(task.getQuestion());
		((TextView)answerView.findViewById(R.id.textViewTime)).setText(TimeFormatter.StringOfMillis(mActivity, task.getStart_time()));

		boolean isAnswered = false;

		// Only answers whose player id equals guyKey are drawn; other players' answers in the same
		// task are skipped.
		for(Task.Answer ans: task.getAnswers()) {
			if(ans.getPlayerId().equals(guyKey)) {
				if(ans.isShareable()) {
					shareButton.setVisibility(View.VISIBLE);
					shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((MainActivity)mActivity).showLoadingAnimation(true);
							shareAnswer(pTaskIndex, task.getGame_id(), guyKey);
						}
					});
					// The share coach mark is attached only to the first task's share button, so
					// it appears at most once per screen.
					if(pTaskIndex == 0) {
						CoachMarksVisibilityManager.getInstance(mActivity).showCoachMark(CoachMarksVisibilityManager.coach_mark_host_share_answer, shareButton, user, mActivity.getString(R.string.coach_mark_host_share_answer));
					}

				}
				isAnswered = true;

				TextView textAnswer = (TextView)answerView.findViewById(R.id.textViewAnswer);
				ImageView imageAnswer = (ImageView)answerView.findViewById(R.id.imageViewAnswer);

				// Text and yes/no answers end with continue, so the photo handling below runs only
				// for TYPE_PHOTO.
				if(task.getType() != Task.TYPE_PHOTO) {
					imageAnswer.setVisibility(View.GONE);
					textAnswer.setVisibility(View.VISIBLE);
					textAnswer.setTextColor(0xFF000000 + tmpPlayer.getFavColor());
					textAnswer.setCompoundDrawables(null, null, null, null);
					textAnswer.setText(ans.getAnswer().trim());

					if(task.getType() == Task.TYPE_YESNO) {
						textAnswer.setAllCaps(true);
						// mutate() gives this drawable its own state, so the colour filter does
						// not tint other users of the shared yes/no resources.
						Drawable d = mActivity.getResources().getDrawable((ans.isAnswerYes() ? R.drawable.task_yes : R.drawable.task_no));
						if(d != null) {
							d.mutate().setColorFilter(0xFF000000 + tmpPlayer.getFavColor(), PorterDuff.Mode.MULTIPLY);
							textAnswer.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
						}
						// The icon follows isAnswerYes(), while the word follows an exact match on
						// "yes". Either way the shown word is the localized yes or no, uppercased
						// and prefixed with a space, at 40 px.
						String ans_prev = ans.getAnswer().equals("yes") ? " "+mActivity.getString(R.string.general_button_yes).toUpperCase() : " "+mActivity.getString(R.string.general_button_no).toUpperCase();
						textAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
						textAnswer.setText(ans_prev);
					} else {
						textAnswer.setAllCaps(false);
					}

					continue;
				}

				imageAnswer.setVisibility(View.VISIBLE);
				textAnswer.setVisibility(View.GONE);

				final String picurl = ans.getAttUrl();
				Log.d("elimidate", "photo answer url: " + picurl);

				// The full-screen dialog is kept in fullscreenPhoto so onPause can close it when
				// the screen is left.
				imageAnswer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View pView) {
						Map <String, String> props = new LinkedHashMap<>();
						props.put("Source", "Game");
						mApplication.addMixpanelEvent("View Photo Full Screen", props);
						fullscreenPhoto = new PictureDialog(mActivity);
						fullscreenPhoto.showPicture(picurl);
					};
				});

				// Ion loads the photo only for a non-null URL, showing the profile icon while
				// loading and on failure.
				if(picurl != null) {
					Ion.with(imageAnswer)
					   .placeholder(R.drawable.ic_profile)
					   .error(R.drawable.ic_profile)
					   .load(picurl);
				}
			}
		}

		// An unanswered task still open is left as the layout draws it. Only a closed one gets the
		// white frame, the timeout icon and the "no answer" text.
		if(!isAnswered) {
			TextView textAnswer = (TextView)answerView.findViewById(R.id.textViewAnswer);

			if(task.getStatus().equals("closed")) {
				((ImageView)answerView.findViewById(R.id.imageViewAnswer)).setVisibility(View.GONE);
				textAnswer.setVisibility(View.VISIBLE);
				answerView.findViewById(R.id.answerFrame).setBackgroundColor(0xffffffff);
				Drawable dr = getResources().getDrawable(R.drawable.ic_timeout_girl);
				// setCompoundDrawables needs explicit bounds, so they are set to the drawable's
				// intrinsic size before it is placed above the text.
				dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
				textAnswer.setCompoundDrawables(null, dr, null, null);
				textAnswer.setText(mActivity.getString(R.string.view_game_host_game_stream_no_answer));
			}
		}
	}

	/**
	 * Asks the server for a share link for one task answer by task index, game id and player id.
	 * The reply's "url" goes to the system share chooser. The caller shows the loading animation;
	 * the callback hides it whatever the outcome, and opens the chooser only while the fragment is
	 * still attached.
	 */
	private void shareAnswer(final int pTaskIndex, String pGameId, String pGuyKey) {
		mApplication.addMixpanelEvent("Share Answer", null);
		new ApiRequest(mActivity, "task", "share_answer")
										 .setIntProperty("task_idx", pTaskIndex)
										 .setStringProperty("game_id", pGameId)
										 .setStringProperty("player_id", pGuyKey)
										 .setCallback(new FutureCallback<JsonObject>() {
											 @Override
											 public void onCompleted(Exception e,
																	 JsonObject json) {
												 ((MainActivity)mActivity).showLoadingAnimation(false);
												 Log.i("elimidate", "share answer: "+json);
												 String url = ApiUtils.Json.getString(json, "url");
												 if(isAdded()) {
													 mApplication.addMixpanelEvent("Share Answer Confirmation", null);
													 Intent intent = new Intent(Intent.ACTION_SEND);
													 intent.setType("text/plain");
													 intent.putExtra(Intent.EXTRA_TEXT, url);
													 intent.putExtra(Intent.EXTRA_STREAM, R.drawable.icon_girl_task_comment);
													 startActivity(Intent.createChooser(intent, mActivity.getString(R.string.share_dialog_title_android)));
												 }
											 }
										 })
										 .send();
	}

	/**
	 * Starts pmt with a 1000 ms step; a second call reuses the same timer object. Each callback
	 * does nothing until the game has started and while it is closed. The countdown text is
	 * updated through runOnUiThread because it touches views.
	 */
	void updateTaskTime() {
		if(pmt == null)
			pmt = new PmTimer();
		pmt.startTimer(1000, new ISimpleCallback() {
			@Override
			public void onComplete() {
				if(game == null || !isGameStarted || game.IsClosed())
					return;

				// Two countdowns: during answers, or create with players joined, it counts to the
				// last task's deadline while that task is unanswered; during the decision stage,
				// for the owner, it counts to the game's deadline.
				if (game.getStage().equals(Game.STAGE_ANSWERS) || (game.getStage().equals(Game.STAGE_CREATE)&& game.getPlayers().size() > 0)) {
					if (!game.getLastTask().isAnswered()) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Once the deadline has passed, only the first 2000 ms afterwards
								// trigger a refresh, so later ticks don't reload the game every
								// time. The display is then clamped to 0.
								long timeLeft = game.getLastTask().getDeadlineTimestamp()
												- (new Date()).getTime();

								if(game.getLastTask().getDeadlineTimestamp() > 0 && timeLeft < 0) {
									if(timeLeft > -2000){
										Log.d("elimidate", "boy single timeLeft before game update : "+timeLeft);
										updateGame();
									}
									timeLeft = 0;
								}

								String timeLeftString = millis2period.millis2durationString(timeLeft);
								mDecisionCounterValueText.setText(timeLeftString);
							}
						});
					}
				} else if (game.getStage().equals(Game.STAGE_DECISION) && game.isAmIOwner()) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							long timeLeft = game.getDeadlineTimeStamp()
											- (new Date()).getTime();

							// Same window as above. With a deadline at 10,000 ms, a tick at 11,500
							// gives -1,500, which refreshes and shows 0; a tick at 12,500 gives
							// -2,500, which shows 0 without refreshing. A deadline of 0 or less
							// skips the clamp.
							if(game.getDeadlineTimeStamp() > 0 && timeLeft < 0) {
								if(timeLeft > -2000) {
									Log.d("elimidate", "girl single timeLeft before game update : " + timeLeft);
									updateGame();
								}
								timeLeft = 0;
							}

							String timeLeftString = millis2period.millis2durationString(timeLeft);
							mDecisionCounterValueText.setText(timeLeftString);
						}
					});
				}
			}
		});
	}

	/**
	 * Redraws the answer rows and button states from the current game, but only once a player has
	 * joined, the views are bound and the fragment is attached. It is synchronized because timer
	 * ticks, broadcasts and server callbacks all call it.
	 */
	synchronized void updateView() {
		if(mActivity == null)
			mActivity = getActivity();

		if(isGameStarted && answerTwo != null && isAdded()) {
			// Rows two and three are hidden first so a row stays visible only if the loop below
			// re-shows it for an existing task.
			answerTwo.setVisibility(View.GONE);
			answerThree.setVisibility(View.GONE);

			for(int i = 0; i < game.getTasks(guyKey).size(); i++) {
				switch(i) {
					case 0:
						answerOne.setVisibility(View.VISIBLE);
						fillTask(answerOne, 0);
						break;
					case 1:
						// For an eliminated player, the second row shows only if they answered
						// task 1 in the unfiltered task list, and the third row never shows.
						if(tmpPlayer.getState().equals("eliminated")) {
							if(!isPlayersAnswerHere(game.getTasks().get(1).getAnswers()))
								break;
						}
						answerTwo.setVisibility(View.VISIBLE);
						fillTask(answerTwo, 1);
						break;
					case 2:
						if(tmpPlayer.getState().equals("eliminated"))
							break;
						answerThree.setVisibility(View.VISIBLE);
						fillTask(answerThree, 2);
						break;
				}
			}

			if(game.shouldDecide() && !game.IsClosed()) {
				switchCounterView(true);

				if(isSinglePlayer) {
					// With two tasks and no decide press, the decide and next task buttons show;
					// after the press, or once a third task exists, eliminate (and chat if one
					// player is active) shows instead.
					if(game.getTasks().size() < 3 && mButtonsConstrains != STATE_ELIMINATE) {
						showDecisionButtons(true);
					} else {
						showDecisionButtons(false);
					}
				}
			} else {
				hideAllGameButtons();
				switchCounterView(false);
			}

			// A closed game won by guyKey replaces the chat listener with one that opens the chat
			// with that player; a closed game won by anyone else shows the new-game buttons.
			if(game.IsClosed() && game.getWinnerId().equals(guyKey)) {
				mChatButton.setText(getString(R.string.view_game_closed_button_chat_android)+" "+tmpPlayer.getNick());
				mChatButton.setVisibility(View.VISIBLE);
				mChatButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View pView) {
						Bundle bundle = new Bundle();
						// Relies on a contact for guyKey already being known to the application,
						// as chatButtonListener adds one when the game is closed as won.
						bundle.putString("_id", mApplication.getContactByFriendId(guyKey).getId());
						Fragment lChatFragment = new ChatViewFragment();
						lChatFragment.setArguments(bundle);
						if (mActivity instanceof MainActivity){
							((MainActivity) mActivity).switchFragment(lChatFragment);
							Map <String, String> props = new LinkedHashMap<>();
							props.put("Source", "Game");
							mApplication.addMixpanelEvent("View Chat", props);
						}
					}
				});
			} else if(game.IsClosed() && !game.getWinnerId().equals(guyKey)){
				playerEliminated();
			}
			mActivity.invalidateOptionsMenu();

			// This stops the swipe-refresh spinner started in onRefresh; updateGame's answer stops
			// it too, also before anyone joined or when the update fails.
			mSwipeLayout.setRefreshing(false);
		}
	}

	/**
	 * Shows the final layout with the button that starts a copy of this game.
	 */
	private void playerEliminated(){
		mFinalBoyLayout.setVisibility(View.VISIBLE);
		mCreateNewGameButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides every decision and final button; updateView uses it whenever no decision is due or the
	 * game is closed.
	 */
	void hideAllGameButtons() {
		mEliminateButton.setVisibility(View.GONE);
		mChatButton.setVisibility(View.GONE);
		mDecideButton.setVisibility(View.GONE);
		mNextTaskButton.setVisibility(View.GONE);
		mFinalBoyLayout.setVisibility(View.GONE);
		mCreateNewGameButton.setVisibility(View.GONE);
	}

	/**
	 * true shows decide and next task and hides eliminate and chat; false does the reverse, with
	 * chat shown only when exactly one player is still active. With one active player the decide
	 * button's text is reset to the plain decide label.
	 */
	void showDecisionButtons(boolean inDecision ) {
		if (inDecision){
			if (game.getActivePlayersCount() == 1){
				mDecideButton.setText(mActivity.getString(R.string.view_game_host_button_decide));
			}
			mDecideButton.setVisibility(View.VISIBLE);
			mNextTaskButton.setVisibility(View.VISIBLE);
			mEliminateButton.setVisibility(View.GONE);
			mChatButton.setVisibility(View.GONE);
		}else{
			mDecideButton.setVisibility(View.GONE);
			mNextTaskButton.setVisibility(View.GONE);
			mEliminateButton.setVisibility(View.VISIBLE);
			if (game.getActivePlayersCount() == 1)
				mChatButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when any answer was given by tmpPlayer; an empty list gives false.
	 */
	Boolean isPlayersAnswerHere(ArrayList<Task.Answer> answers) {
		Boolean result = false;
		for(Task.Answer ans: answers) {
			if(ans.getPlayerId().equals(tmpPlayer.getId())) {
				result = true;
				break;
			}
		}
		return result;
	}

	MenuItem mOptionsMenuItem;

	/**
	 * Rebuilds the menu each time it is invalidated. The cancel item is hidden once anyone has
	 * joined or the game is closed, so deleting is offered only for an open game with no players.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.game_wait, menu);

		if(game != null && ((game.getPlayers() != null && game.getPlayers().size() > 0) || game.IsClosed())) {
			mOptionsMenuItem = menu.findItem(R.id.action_cancel_menu);
			mOptionsMenuItem.setVisible(false);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {
			// Up goes to the host's own-games tab when the game is open with exactly one player;
			// otherwise it pops the back stack. It returns false outside MainActivity so the
			// activity can handle it.
			case android.R.id.home:
				if (mActivity instanceof MainActivity) {
					if(game != null && game.getPlayers() != null &&
					   game.getPlayers().size() == 1 && !game.IsClosed()) {
						Map <String, String> props = new LinkedHashMap<>();
						props.put("Source", "Game");
						mApplication.addMixpanelEvent("View My Games", props);
						AllGamesFragment agf = new AllGamesFragment();
						Bundle bdl = new Bundle();
						bdl.putInt(AllGamesFragment.TAB_INDEX, AllGamesFragment.OWN_GAME_TAB);
						agf.setArguments(bdl);
						((MainActivity) mActivity).switchFragment(agf, AllGamesFragment.FRAG_TAG);
					} else {
						mActivity.getSupportFragmentManager().popBackStackImmediate();
					}
					return true;
				}
				return false;
			case R.id.action_refresh:
				updateGame();
				return true;
			case R.id.action_cancel_menu:
				showGameOptionsDialog();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Re-fetches the game and redraws, and does nothing while game is null. gameReady re-runs
	 * SetPlayerKeyAndObject only while no player was known; that is how the screen moves from
	 * waiting to in-game once someone joins.
	 */
	private void updateGame() {
		if(game != null) {
			game.update(new Game.OnStateChange() {
				@Override
				public void gameReady(Game pGame) {
					mSwipeLayout.setRefreshing(false);
					// A true return means the screen has already left for the stream, so no redraw
					// follows.
					if(!isGameStarted && SetPlayerKeyAndObject(pGame)) {
						return;
					}

					Log.i("elimidate", "updating view from gameReady, game stage: "+pGame.getStage());
					if(pGame.getStatus().equals("closed")) {
						user.archiveGame(pGame);
					}

					updateView();
					mActivity.invalidateOptionsMenu();
					setTitle();
				}

				@Override
				public void tasksStart() {
					Log.i("elimidate", "tasksStart");
				}

				@Override
				public void tasksReady(ArrayList<Task> pTasks) {
				}

				@Override
				public void gameError(Game pGame, String pException) {
					// A failed update only stops the spinner; the screen keeps its last state.
					mSwipeLayout.setRefreshing(false);
				}
			});
		}
	}

	/**
	 * Registers the game broadcast receiver and starts the countdown timer; both are undone in
	 * onPause. If a deadline passed while the screen was away, it refreshes at once. It also sets
	 * the counter style, the title and the up arrow for an open game.
	 */
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter(GlobalPolling.BROADCAST_EVENT_GAME);
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(onBroadcastReceive,
				intentFilter);

		updateTaskTime();
		if(game != null && game.getTasks().size() >= 1) {
			// && binds tighter than ||. A non-owner refreshes when the last task still reports
			// time left but its deadline is past; the owner refreshes when the game deadline is
			// set and past.
			if(game.getLastTask().getTimeLeft() > 0 && game.getLastTask().getDeadlineTimestamp() - (new Date()).getTime() < 0 && !game.isAmIOwner() ||
			   game.getDeadlineTimeStamp() > 0 && game.getDeadlineTimeStamp() - (new Date()).getTime() < 0 && game.isAmIOwner()) {
				updateGame();
			}

			if(game.isAmIOwner() && game.getStage().equals(Game.STAGE_DECISION))
				switchCounterView(true);
			else
				switchCounterView(false);

			try {
				setTitle();
			} catch(Exception e) {
				Log.e("elimidate", "problem setting title " + e.getMessage());
			}

			if(mActivity instanceof MainActivity && !game.IsClosed()) {
				mActivity.getActionBar().setHomeButtonEnabled(true);
				mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
				((MainActivity)mActivity).setHamburgerToArrow(true);
			}
		}
	}

	/**
	 * The final title follows status and player count: closed gives the closed title, no players
	 * gives the initial host title, and one or more players give the game title.
	 */
	private void setTitle() {
		if(game != null) {
			if(game.shouldEliminate() && game.getTasks().size() == 3) {
				mActivity.setTitle(mActivity.getString(R.string.view_game_title));
			}
			if(game.getStatus().equals("closed")) {
				mActivity.setTitle(mActivity.getString(R.string.view_game_closed_title));
			} else if(game.getPlayers().size() < 1) {
				mActivity.setTitle(mActivity.getString(R.string.view_game_host_title_game_init));
			} else if(game.getPlayers().size() > 1) {
				mActivity.setTitle(mActivity.getString(R.string.view_game_title));
			} else {
				mActivity.setTitle(mActivity.getString(R.string.view_game_title));
			}
		}
	}

	/**
	 * Unregisters the receiver and stops the timer started in onResume, so nothing refreshes or
	 * redraws while the screen is hidden. It also removes the share coach mark and any open
	 * full-screen photo.
	 */
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(mActivity)
							 .unregisterReceiver(onBroadcastReceive);
		if(pmt != null)
			pmt.stopTimer();
		CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_host_share_answer);

		if(fullscreenPhoto != null)
			fullscreenPhoto.closePicture();
	}

	/**
	 * Draws the stage bar. A closed game shows winner or loser info; an open game whose player was
	 * eliminated shows a disabled eliminate button with the lost result; otherwise it shows the
	 * host's turn or the player's turn. It does nothing until the layout is bound, the fragment is
	 * attached and a player is chosen.
	 */
	void switchCounterView(boolean isMyMove) {
		if(mGameStageLayout != null  && isAdded() && tmpPlayer != null) {
			if(game.IsClosed()) {
				finalDecisionInfo.setVisibility(View.GONE);
				// 0xCC000000 + colour gives about 80% opacity: 0x336699 becomes 0xCC336699.
				mGameStageLayout.setBackgroundColor(tmpPlayer.getFavColor() + 0xCC000000);
				mGameStageName.setVisibility(View.GONE);
				mGameStageTimerLabel.setVisibility(View.GONE);
				mDecisionCounterValueText.setVisibility(View.GONE);

				if(game.getWinnerId().equals(tmpPlayer.getId())) {
					winnerInfo.setVisibility(View.VISIBLE);
					mGameStageWinnerLabel.setVisibility(View.VISIBLE);

					String text = String.format(mActivity.getString(R.string.view_game_closed_host_won_status_bar_description), tmpPlayer.getNick());
					mGameStageWinnerLabel.setText(text);

					if(user.isBoy())
						((ImageView)winnerInfo.findViewById(R.id.imageViewWinner)).setImageResource(R.drawable.game_final_winner_boy);
				} else {
					loserInfo.setVisibility(View.VISIBLE);
					mGameStageLoserLabel.setVisibility(View.VISIBLE);

					String text = String.format(getString(R.string.view_game_closed_host_lost_status_bar_description), tmpPlayer.getNick());
					mGameStageLoserLabel.setText(text);

					if(user.isBoy())
						((ImageView)loserInfo.findViewById(R.id.imageViewEliminated)).setImageResource(R.drawable.game_final_eliminated_boy);
				}
			} else if(!game.IsClosed() && game.getPlayer(tmpPlayer.getId()) != null &&
					  game.getPlayer(tmpPlayer.getId()).getState().equals("eliminated")) {

				mGameStageTimerLabel.setVisibility(View.GONE);
				mDecisionCounterValueText.setVisibility(View.GONE);
				mEliminateButton.setText(getString(R.string.view_game_closed_host_lost_result));
				mEliminateButton.setEnabled(false);
				mEliminateButton.setVisibility(View.VISIBLE);

			} else if(isMyMove) {
				if(user.isGirl())
					mGameStageLayout.setBackgroundColor(getResources().getColor(R.color.girl_base));
				else
					mGameStageLayout.setBackgroundColor(getResources().getColor(R.color.boy_base));

				mGameStageTimerLabel.setText(mActivity.getString(R.string.view_game_host_status_bar_host_timer));
				// The final-decision panel shows only when a decision is due, or decide was
				// pressed, and exactly one player is still active. With more players only the
				// stage text changes.
				if(game.shouldEliminate() || mButtonsConstrains == STATE_ELIMINATE) {
					if(game.getActivePlayersCount() == 1) {
						mChatButton.setText(mActivity.getString(R.string.view_game_host_decision_button_chat));
						mEliminateButton.setText(mActivity.getString(R.string.view_game_host_decision_button_eliminate));
						finalDecisionInfo.setVisibility(View.VISIBLE);

						if(user.isBoy())
							((ImageView)finalDecisionInfo.findViewById(R.id.imageViewDecide)).setImageResource(R.drawable.game_final_decision_boy);

						mGameStageName.setText(mActivity.getString(R.string.view_game_host_decision_status_bar_decision));
					} else {
						finalDecisionInfo.setVisibility(View.GONE);
						if(game.shouldEliminate())
							mGameStageName.setText(mActivity.getString(R.string.view_game_host_decision_status_bar_decision));
						else
							mGameStageName.setText(mActivity.getString(R.string.view_game_host_status_bar_host_turn));
					}
				} else {
					finalDecisionInfo.setVisibility(View.GONE);
					mGameStageName.setText(mActivity.getString(R.string.view_game_host_status_bar_host_turn));
				}
			} else {
				finalDecisionInfo.setVisibility(View.GONE);
				mGameStageLayout.setBackgroundColor(0xFF000000 + tmpPlayer.getFavColor());
				mGameStageName.setText(mActivity.getString(R.string.view_game_host_status_bar_player_turn));
				mGameStageTimerLabel.setText(mActivity.getString(R.string.view_game_host_status_bar_player_timer));
			}
		}
	}

	/**
	 * Creates a new game copying this one's location mode, age range and first task (duration,
	 * question, type), open to "everybody", with the application's pending invites. Once the
	 * server returns an id, the hosted count goes up and the new game is loaded. Then it joins the
	 * user's own games and the games list opens. With a null id nothing follows.
	 */
	private void CreateGameDuplicate(Game pGame) {
		new Game.Builder(mActivity)
				.setFriendsMode("everybody")
				.setLocationMode(pGame.getFilter().getLocation_mode())
				.setMinAge(pGame.getFilter().getAge().getMin())
				.setMaxAge(pGame.getFilter().getAge().getMax())
				.setTaskDuration(pGame.getTasks().get(0).getDuration(true))
				.setTaskQuestion(pGame.getTasks().get(0).getQuestion())
				.setTaskType(pGame.getTasks().get(0).getTaskType())
				.setInvites(mApplication.getInvitationsToSend(), mApplication.isGameWithInvitations())
				.create(
						new Game.Builder.OnGameCreated() {
							@Override
							public void gameReady(String gameId) {
								Log.d("elimidate", "game Ready:" + gameId);
								if (gameId != null) {
									mApplication.incrementHosted();
									new Game(mApplication, gameId,
													new Game.OnStateChange() {
														@Override
														public void gameReady(Game pGame) {
															user.getGamesO().add(pGame);
															Map <String, String> props = new LinkedHashMap<>();
															props.put("Source", "Game");
															mApplication.addMixpanelEvent("View My Games", props);
															((MainActivity) getActivity()).switchFragment(new AllGamesFragment(), AllGamesFragment.FRAG_TAG);

														}

														@Override
														public void tasksStart() {

														}

														@Override
														public void tasksReady(ArrayList<Task> pTasks) {

														}

														@Override
														public void gameError(Game pGame, String pException) {

														}
													});
								}
							}

							@Override
							public void onGameNotCreated() {
								if (mActivity instanceof MainActivity){
									((MainActivity) mActivity).showLoadingAnimation(false);
								}
							}
						});
	}

	@Override
	public boolean shouldGoToStream(){
		return !game.IsClosed();
	}

	/**
	 * Shows a full-screen, untitled options dialog. Delete is refused with an alert once any
	 * player has joined; otherwise it asks for confirmation and then calls CancelGame. The options
	 * dialog itself closes right after either alert appears.
	 */
	public void showGameOptionsDialog() {
		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_game_options);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_background)));
		dialog.setCancelable(true);

		Button btnDelete = (Button)dialog.findViewById(R.id.button_delete_game);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				if (game.getPlayers().size() > 0){
					AlertDialog.Builder ad = new AlertDialog.Builder(mActivity)
									.setCancelable(false).setTitle(mApplication.getString(R.string.general_pop_up_title_oops))
									.setMessage(mApplication.getString(R.string.view_game_host_delete_game_unavailable))
									.setNegativeButton(R.string.general_button_ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int i) {
											dialog.dismiss();
										}
									});
					ad.show();
				}else{
					AlertDialog.Builder ad = new AlertDialog.Builder(mActivity)
									.setCancelable(false).setTitle(mActivity.getString(R.string.view_game_host_delete_game_pop_up_title))
									.setMessage(mActivity.getString(R.string.view_game_host_delete_game_pop_up_body))
									.setPositiveButton(R.string.general_button_yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											CancelGame();
										}
									})
									.setNegativeButton(R.string.general_button_no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int i) {
											dialog.dismiss();
										}
									});
					ad.show();
				}
				dialog.dismiss();
			}
		});
		Button btnCancel = (Button)dialog.findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				dialog.dismiss();
			}
		});
		dialog.show();

		mApplication.addMixpanelEvent("Options Menu", null);
	}

	/**
	 * Cancels only a game nobody has joined. A non-null reply removes it from the user's own games
	 * and opens the games list; a null reply leaves the screen as it is.
	 */
	public void CancelGame() {
		if (game != null && game.getPlayers().size() < 1) {
			game.cancel(
					new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject json) {
							if (json != null) {
								user.getGamesO().remove(game);
								if (getActivity() instanceof MainActivity) {
									mApplication.addMixpanelEvent("Leave Game Canceled", null);
									Map <String, String> props = new LinkedHashMap<>();
									props.put("Source", "Game");
									mApplication.addMixpanelEvent("View My Games", props);
									((MainActivity) getActivity()).switchFragment(new AllGamesFragment(), AllGamesFragment.FRAG_TAG);
								}
							}
						}
					}
			);
		}
	}

}
