/*
 * Shows one game from the side of a player who answers the owner's tasks: a header with the
 * owner's profile, up to three task cards and a stage bar with a countdown. onCreateView takes the
 * game from the user's cache or loads it, then prepareStuff wires the views and calls updateView,
 * which fills each card through fillTask and sets the win or lose panels through
 * showStageWaitInfo. Swipe, the refresh menu item, local broadcasts, the per-second timer and
 * finished answers all reload through updateGame, which redraws from the fresh game. A photo
 * answer passes through the chooser dialog, onActivityResult (scale, rotate, save to a private
 * file) and an upload before sendAnswer. The shared state is game, user, the single tmpAnswer and
 * the view fields, with questionTwo being non-null as the sign that prepareStuff has run.
 */
package com.evtevik.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevik.android.Constants;
import com.evtevik.android.ISimpleCallback;
import com.evtevik.android.Interfaces.SimpleCallback;
import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.api.GlobalPolling;
import com.evtevik.android.data.Att;
import com.evtevik.android.data.Game;
import com.evtevik.android.data.Task;
import com.evtevik.android.data.User;
import com.evtevik.android.gcm_classes.GcmIntentService;
import com.evtevik.android.utils.CoachMarksVisibilityManager;
import com.evtevik.android.utils.FileUtils;
import com.evtevik.android.utils.ImagePopulator;
import com.evtevik.android.utils.PictureDialog;
import com.evtevik.android.utils.PmTimer;
import com.evtevik.android.utils.ShareImageWithText;
import com.evtevik.android.utils.TimeFormatter;
import com.evtevik.android.utils.millis2period;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

/**
 * Player-side game screen built on GameFragment; the user's gender picks button selectors and the
 * two stage bar colours, and the fragment overrides shouldGoToStream for back navigation.
 */
public class GameViewPlayerFragment extends GameFragment {

	/**
	 * Host activity, cached in onCreate and again in onCreateView if still null; many callbacks
	 * cast it to MainActivity without checking, so the fragment expects that host.
	 */
	FragmentActivity mActivity;
	private User user;

	/**
	 * Set from the user's cached games or from a fresh load in onCreateView, and replaced by the
	 * reloaded instance in updateGame's gameReady.
	 */
	private Game game;
	/**
	 * Holds only the photo chooser dialog from showPhotoChooser, so onPause can dismiss it;
	 * showGameOptionsDialog uses its own local dialog instead.
	 */
	Dialog dialog;
    /**
     * Created anew on each updateTaskTime call from onResume and stopped in onPause, or in
     * onResume when the last task's deadline has already passed.
     */
    PmTimer pmt;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
	 * gallery pick from a camera shot.
	 */
	private final static int LOAD_IMAGE = 0;
	private final static int TAKE_PICTURE = 6;
	/**
	 * Length of the shorter side after scaling in onActivityResult; the longer side keeps the
	 * aspect ratio, so 1200x1600 becomes 400x533.
	 */
	private static int PHOTO_MAX_WIDTH_DIMENSION = 400;
	private MyApplication mApplication;
    /**
     * Game and waiting headers from the layout; onCreateView shows the game header and hides the
     * waiting one.
     */
    View headerGame;
    View headerWait;
	/**
	 * Starts GONE in onCreateView and is made visible only in prepareStuff, once the game data is
	 * ready to draw.
	 */
	View rootView = null;
	private Task lastTask;

	Button mFindNewGame;
	TextView mTextCounter;
	/**
	 * Reassigned by every fillTask call, so after updateView it points at the checkbox of the last
	 * card filled; sendAnswer reads it to decide whether the answer is shareable.
	 */
	CheckBox mShareCheckBox;
	/**
	 * Stage bar backgrounds: showStageWaitInfo uses the own-gender colour on the player's turn and
	 * the other one on the host's turn.
	 */
	ColorDrawable mMyGenderColor;
	ColorDrawable mPartyGenderColor;

	TextView mUserNameAndAge, mUserAbout, mUserLocation, mTimeLeft, mGameStageName, mGameStageTimerLabel;
	LinearLayout mLoseInfoLayout, mWinInfoLayout, lBackground;
	SwipeRefreshLayout mSwipeLayout;

	/**
	 * Image view of the photo card; onActivityResult shows the chosen picture here, so it must
	 * have been set by fillTask for a photo task first.
	 */
	ImageView imageViewAnswer;

	LinearLayout mButtonsLayoutFinal, mFinalBoyLayout;
	/**
	 * Task cards, one per task up to three; questionTwo being non-null is what updateView,
	 * updateGame and the timer check before touching views.
	 */
	View questionOne, questionTwo, questionThree;

    /**
     * Single answer object made in onCreate with the user's id; every send path (text, yes/no,
     * photo) fills this same instance and passes it to sendAnswer.
     */
    private Task.Answer tmpAnswer;

	/**
	 * Photo card buttons, hidden by fillTask and shown by onActivityResult once a picture is
	 * ready.
	 */
	Button retakeButton, sendAnswerButton;
	FrameLayout mTakeImageLayout;
	/**
	 * Full-screen viewer opened by tapping a photo answer; kept so onPause can close it.
	 */
	private PictureDialog fullscreenPhoto;
	MenuItem mOptionsMenuItem;
	RelativeLayout mGameStageLayout;

	/**
	 * Registered in onResume for push messages and polling game events and unregistered in
	 * onPause; any received intent triggers a full reload through updateGame, whatever its extras.
	 */
	private BroadcastReceiver onBroadcastReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateGame();
		}
	};

	/**
	 * Reads the current user from the application, builds tmpAnswer for that user and picks the
	 * two gender colours; user must be non-null here because isBoy is called on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = getActivity();
		mApplication = (MyApplication) mActivity.getApplicationContext();
		if (mApplication != null) {
			user = mApplication.getCurrentUser();
            tmpAnswer = new Task.Answer(user.getId());
		}
		// A boy gets the boy colour as his own and the girl colour for the other side; a girl gets
		// the reverse.
		if (user.isBoy()) {
			mMyGenderColor = new ColorDrawable(getResources().getColor(R.color.boy_base));
			mPartyGenderColor = new ColorDrawable(getResources().getColor(R.color.girl_base));
		} else {
			mMyGenderColor = new ColorDrawable(getResources().getColor(R.color.girl_base));
			mPartyGenderColor = new ColorDrawable(getResources().getColor(R.color.boy_base));
		}
		// Needed so onCreateOptionsMenu is called and the leave-game item can be shown.
		setHasOptionsMenu(true);
	}

    /**
     * Inflates the layout hidden, then finds the game from the arguments and draws it once it is
     * ready; without arguments the view stays hidden.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mActivity == null) {
			mActivity = getActivity();
		}

        rootView = inflater.inflate(R.layout.fragment_guy_game_feed, container, false);
        rootView.setVisibility(View.GONE);

        headerGame = rootView.findViewById(R.id.include_game_header);
        headerWait = rootView.findViewById(R.id.include_waiting_header);
        headerWait.setVisibility(View.GONE);
        headerGame.setVisibility(View.VISIBLE);
        mButtonsLayoutFinal = (LinearLayout) rootView.findViewById(R.id.layout_girl_buttons_final);

		Bundle b = getArguments();
		if (b != null) {
			mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
			mSwipeLayout.setColorSchemeResources(mApplication.getGenderColor());
			// A swipe starts a reload; updateView turns the spinner off again after the redraw.
			mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					mSwipeLayout.setRefreshing(true);
                    updateGame();
				}
			});

			String gameId = b.getString(Game.ID, null);

			// A server load happens only when an id was given, no game is held yet and the user's
			// cache lacks it; the assignment inside the condition also fills game from the cache,
			// which the else-if branch then uses.
			if (gameId != null && game == null && (game = user.getGame(gameId,false)) == null) {
                if (mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).showLoadingAnimation(true);
                }
                // The new Game loads itself and reports through these callbacks while the loading
                // animation shows.
                game = new Game(mActivity.getApplicationContext(), gameId, new Game.OnStateChange() {
                    @Override
                    public void gameReady(Game pGame) {
                        game = pGame;
                        // A closed game or one no longer active for this user is added to the
                        // user's games and drawn; a game the user does not play in is archived and
                        // the owner's profile shown; other cases are drawn from tasksStart.
                        if (game.getStatus().equals("closed") || !game.isActiveFor(user.getId())) {
                            user.addGame(game);
                            prepareStuff();
                        } else if (!game.hasPlayer(user.getId())) {
                            user.archiveGame(game);
                            ((MainActivity) mActivity).DisplayUserInfo(game.getOwnerId());
                        }
                    }

                    @Override
                    public void gameError(Game pGame, String pException) {
                        noGameErrorMessage();
                    }

                    @Override
                    public void tasksStart() {
                        prepareStuff();
                    }

                    @Override
                    public void tasksReady(ArrayList<Task> tasks) {

                    }
                });
			} else if (game != null) {
                // A closed cached game is drawn from its held data with no reload.
                if (game.IsClosed()) {
                    prepareStuff();
                } else {
                    if (mActivity instanceof MainActivity) {
                        ((MainActivity) mActivity).showLoadingAnimation(true);
                    }
                    Log.i("navi","GamePlayerView about to update game");
                    // An open cached game is reloaded before drawing; gameReady draws it and
                    // gameError either draws the held copy or leaves the screen.
                    game.update(new Game.OnStateChange() {
                        @Override
                        public void gameReady(Game game) {
                            Log.i("navi","GamePlayerView gameReady");
                            prepareStuff();
                        }

                        @Override
                        public void tasksStart() {
                            Log.i("navi","GamePlayerView tasksStart");
                        }

                        @Override
                        public void tasksReady(ArrayList<Task> tasks) {
                            Log.i("navi","GamePlayerView tasksReady");
                        }

                        @Override
                        public void gameError(Game pGame, String pException) {
                            Log.i("navi","GamePlayerView gameError");
                            if (pGame.isRefreshing()) {
                                prepareStuff(); // a refresh already under way: the held game is shown
                            } else {
                                noGameErrorMessage();
                            }
                        }
                    });
                }
			}
		}
		return rootView;
	}

    /**
     * Builds the screen once the game is known; if the user is not a player in it, the game is
     * archived and the owner's profile opened instead of drawing anything.
     */
    private void prepareStuff() {
        if (!game.hasPlayer(user.getId())) {
            user.archiveGame(game);
            ((MainActivity) mActivity).DisplayUserInfo(game.getOwnerId());
        } else {
            mGameStageName = (TextView) rootView.findViewById(R.id.textViewStageName);
            mGameStageTimerLabel = (TextView) rootView.findViewById(R.id.textViewTimeHeader);
            updateOwnerHeader();

            rootView.setVisibility(View.VISIBLE);
            if (mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).showLoadingAnimation(false);
            }
            // Stored for later use; fillTask itself reads the task list directly.
            lastTask = game.getLastTask(user.getId());

            questionOne = rootView.findViewById(R.id.include_answer_one);
            questionTwo = rootView.findViewById(R.id.include_answer_two);
            questionThree = rootView.findViewById(R.id.include_answer_three);

            mWinInfoLayout = (LinearLayout) rootView.findViewById(R.id.include_win_info);
            mLoseInfoLayout = (LinearLayout) rootView.findViewById(R.id.include_lose_info);
            mFinalBoyLayout = (LinearLayout) rootView.findViewById(R.id.layout_boy_buttons_final);

            mFindNewGame = (Button) rootView.findViewById(R.id.buttonFindNewGame);
            // Records an analytics event with the source and opens the search screen, only when
            // the host is MainActivity.
            mFindNewGame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                    if (getActivity() instanceof MainActivity) {
                        Map<String, String> props = new LinkedHashMap<>();
                        props.put("Source", "Game");
                        mApplication.addMixpanelEvent("View Game Proposition", props);

                        ((MainActivity) getActivity()).navigateToSearch();
                    }
                }
            });
            if (user.isGirl()) {
                mFindNewGame.setBackgroundResource(R.drawable.button_selector_girl);
            }

            // Views are now wired, so updateView can fill the task cards and stage bar.
            updateView();
        }
    }

	/**
	 * Asks for confirmation in a dialog that cannot be dismissed by back or outside taps, so only
	 * Yes or No closes it. Yes resigns the game; on success the game is archived before returning
	 * to the game list, while on error the list is shown without archiving.
	 */
	private void CancelGame() {
		mApplication.addMixpanelEvent("Leave Game", null);
		AlertDialog.Builder ad = new AlertDialog.Builder(mActivity).setCancelable(false)
				.setTitle(mActivity.getString(R.string.view_game_player_leave_game_pop_up_title)).setMessage(mActivity.getString(R.string.view_game_player_leave_game_pop_up_body))
				.setPositiveButton(R.string.general_button_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mApplication.addMixpanelEvent("Leave Game Confirmed", null);
						dialog.dismiss();
						game.resign(new Game.OnGameResigned() {
							@Override
							public void resignDone() {
								user.archiveGame(game);
								Map<String, String> props = new LinkedHashMap<>();
								props.put("Source", "Game");
								mApplication.addMixpanelEvent("View My Games", props);
								((MainActivity) mActivity).switchFragment(new AllGamesFragment(), AllGamesFragment.FRAG_TAG);
							}

							@Override
							public void gameError(Game pGame, String pException) {
								((MainActivity) mActivity).switchFragment(new AllGamesFragment(), AllGamesFragment.FRAG_TAG);
							}
						});
					}

				}).setNegativeButton(R.string.general_button_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						mApplication.addMixpanelEvent("Leave Game Canceled", null);
						dialog.dismiss(); // Just close the dialog
					}
				});
		ad.show();

	}

	/**
	 * Used when the game cannot be loaded: archives it, returns to the game list and shows a short
	 * toast.
	 */
	private void noGameErrorMessage() {
		user.archiveGame(game);
		((MainActivity) mActivity).switchFragment(new AllGamesFragment(), AllGamesFragment.FRAG_TAG);
		Toast.makeText(mActivity, mActivity.getString(R.string.view_game_player_player_resign), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Redraws task cards, final buttons and stage bar; skipped until prepareStuff has run and
	 * while the fragment is detached.
	 */
	void updateView() {
		if (questionTwo != null && isAdded()) {

			// Cards two and three start hidden and the loop shows one card per task, so a game
			// with two tasks shows cards one and two.
			questionTwo.setVisibility(View.GONE);
			questionThree.setVisibility(View.GONE);
            View questionView;

			// Tasks beyond the third fall to the default branch and get no card.
			for (int i = 0; i < game.getTasks(user.getId()).size(); i++) {

                switch(i)
                {
                    case 0: questionView = questionOne;
                        questionOne.setVisibility(View.VISIBLE);
                        fillTask(questionView, 0);
                        break;
					case 1: questionView = questionTwo;
                        questionTwo.setVisibility(View.VISIBLE);
                        fillTask(questionView, 1);
                        break;
					case 2: questionView = questionThree;
                        questionThree.setVisibility(View.VISIBLE);
                        fillTask(questionView, 2);
						break;
                    default: break;
                }
             }

			// Winner branch: hides the decision, next-task and eliminate buttons, shows a chat
			// button naming the owner, archives the game and shows the win panel.
			if (game != null && game.getWinnerId() != null && game.amIWinner()) { // there is a winner and it is me
				mButtonsLayoutFinal.setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.view_game_host_button_decide).setVisibility(View.GONE);
				rootView.findViewById(R.id.button_next_task).setVisibility(View.GONE);
				Button buttonEliminate = (Button) rootView.findViewById(R.id.buttonEliminate);
				buttonEliminate.setVisibility(View.GONE);
				Button buttonChat = (Button) rootView.findViewById(R.id.button_chat);
				String lChatButtonText = getString(R.string.view_game_closed_button_chat_android) + " " + game.getOwnerNick();
				buttonChat.setText(lChatButtonText);
				buttonChat.setVisibility(View.VISIBLE);
				if (user.isBoy()){
					buttonChat.setBackgroundResource(R.drawable.button_selector_boy);
				}
				buttonChat.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The chat screen receives the game's contact id under the key "_id".
						Bundle bundle = new Bundle();
						bundle.putString("_id", game.getContactId());
						Fragment lChatFragment = new ChatViewFragment();
						lChatFragment.setArguments(bundle);
						if (getActivity() instanceof MainActivity) {
							Map<String, String> props = new LinkedHashMap<>();
							props.put("Source", "Game");
							mApplication.addMixpanelEvent("View Chat", props);

							((MainActivity) getActivity()).switchFragment(lChatFragment);
						}

					}
				});
                user.archiveGame(game);
				mWinInfoLayout.setVisibility(View.VISIBLE);

				mFinalBoyLayout.setVisibility(View.GONE);
			} else if (game != null && (game.isPlayerElimidated(user.getId()) || (game.getStatus().equals("closed") && !game.getWinnerId().equals(user.getId())))) {
				// i am eliminated
                user.archiveGame(game);
				// Eliminated, or the game closed with someone else as winner: the game is archived
				// and the final button row shown.
				mFinalBoyLayout.setVisibility(View.VISIBLE);
			}
			// Stops the swipe spinner after every redraw, whichever path started it.
			mSwipeLayout.setRefreshing(false);
			showStageWaitInfo();
		}
	}

	/**
	 * Fills one card from task pTaskIndex; input controls are wired only when the card holds the
	 * newest task, and an answer already given by this user replaces them with its text or
	 * picture.
	 */
	private void fillTask(View questionView, int pTaskIndex) {
		if (isAdded()) {
			// The find-new-game button is enabled only while the user plays in fewer games than
			// the limit, e.g. with a limit of 3 and 2 games it is enabled, with 3 it is not.
			if (user.getGamesP().size() < user.getUserDTO().getGames_p_limit()) {
				mFindNewGame.setEnabled(true);
			} else {
				mFindNewGame.setEnabled(false);
			}
			Task task = game.getTasks(user.getId()).get(pTaskIndex);


			mShareCheckBox = (CheckBox) questionView.findViewById(R.id.checkBoxShare);

			// The private-answer label is formatted with the owner's nick.
			String cbText = String.format(mActivity.getString(R.string.view_game_player_private_answer_description), game.getOwnerNick());
			mShareCheckBox.setText(cbText);

			ImageButton mShareQuestionButton = (ImageButton) questionView.findViewById(R.id.button_share);
			// Builds a share image from the task question, type and owner colour.
			mShareQuestionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    mApplication.addMixpanelEvent("Share Task", null);
					new ShareImageWithText(mActivity).GenerateQuestionShare(task.getQuestion(), task.getType(), game.getOwnerColor());
				}
			});
			if (user.isGirl()) {
				mShareQuestionButton.setBackgroundResource(R.drawable.share_button_selector);
			}

			// The icon depends on task type and gender; input controls appear only for the last
			// task, since size equals index + 1 only there, e.g. with three tasks only index 2.
			switch (task.getType()) {
			case Task.TYPE_COMMENT:
				if (user.isGirl()) {
					((ImageView) questionView.findViewById(R.id.imageViewTaskIcon)).setImageResource(R.drawable.icon_girl_task_comment);
				} else {
					((ImageView) questionView.findViewById(R.id.imageViewTaskIcon)).setImageResource(R.drawable.icon_boy_task_comment);
				}
				if (game.getTasks(user.getId()).size() == pTaskIndex + 1) {
					questionView.findViewById(R.id.textViewAnswer).setVisibility(View.GONE);
					questionView.findViewById(R.id.layout_comment).setVisibility(View.VISIBLE);
					questionView.findViewById(R.id.layout_picture).setVisibility(View.GONE);
					mTextCounter = (TextView) questionView.findViewById(R.id.textViewTextCounter);
					final EditText answer = (EditText) questionView.findViewById(R.id.textComment);
					// Keeps a remaining-characters counter as Constants.textLength minus the text
					// length, enables send only for non-empty text, and strips newlines while
					// hiding the keyboard.
					answer.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {

							mTextCounter.setText(String.valueOf(Constants.textLength - s.length()));

							if (s.length() > 0) {
								questionView.findViewById(R.id.buttonSent).setEnabled(true);
							} else {
								questionView.findViewById(R.id.buttonSent).setEnabled(false);
							}

							// The scan runs from the end backwards so removing a character does
							// not shift positions still to be checked; each replace re-enters
							// afterTextChanged with the shorter text. With length 1 the loop does
							// not run, so a lone newline stays.
							if (s.length() > 1) {
								for (int i = s.length(); i >= 1; i--) {
									if (s.subSequence(i - 1, i).toString().equals("\n")) {
										InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
										s.replace(i - 1, i, "");
										imm.hideSoftInputFromWindow(answer.getWindowToken(), 0);
									}
								}
							}
						}
					});

					questionView.findViewById(R.id.buttonSent).setBackgroundResource(mApplication.getGenderSelector());
					// Copies the typed text into the shared tmpAnswer before sending.
					questionView.findViewById(R.id.buttonSent).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tmpAnswer.setAnswer(answer.getText().toString());
							sendAnswer(task, tmpAnswer);
						}
					});
				}
				break;
			case Task.TYPE_YESNO:
				if (user.isGirl()) {
					((ImageView) questionView.findViewById(R.id.imageViewTaskIcon)).setImageResource(R.drawable.icon_girl_task_yesno);
				} else {
					((ImageView) questionView.findViewById(R.id.imageViewTaskIcon)).setImageResource(R.drawable.icon_boy_task_yesno);
				}
				if (game.getTasks(user.getId()).size() == pTaskIndex + 1) {
					questionView.findViewById(R.id.textViewAnswer).setVisibility(View.GONE);
					questionView.findViewById(R.id.layout_yesno_buttons).setVisibility(View.VISIBLE);
					questionView.findViewById(R.id.layout_picture).setVisibility(View.GONE);

					final Button btnYes = (Button) questionView.findViewById(R.id.buttonYes);
					final Button btnNo = (Button) questionView.findViewById(R.id.buttonNo);

					if (user.isGirl()) {
						btnNo.setBackgroundResource(R.drawable.button_selector_girl);
						btnYes.setBackgroundResource(R.drawable.button_selector_girl);
					}

					// Both buttons are disabled before sending so a second tap cannot send another
					// answer for the same task.
					btnYes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							btnYes.setEnabled(false);
							btnNo.setEnabled(false);
							tmpAnswer.setAnswer("yes");
							sendAnswer(task, tmpAnswer);
						}
					});

					btnNo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setEnabled(false);
							btnYes.setEnabled(false);
							tmpAnswer.setAnswer("no");
							sendAnswer(task, tmpAnswer);
						}
					});
				}
				break;
			case Task.TYPE_PHOTO:
				if (user.isGirl()) {
					((ImageView) questionView.findViewById(R.id.imageViewTaskIcon)).setImageResource(R.drawable.icon_girl_task_photo);
				} else {
					((ImageView) questionView.findViewById(R.id.imageViewTaskIcon)).setImageResource(R.drawable.icon_boy_task_photo);
				}
				if (game.getTasks(user.getId()).size() == pTaskIndex + 1) {
					questionView.findViewById(R.id.textViewAnswer).setVisibility(View.GONE);
					questionView.findViewById(R.id.layout_yesno_buttons).setVisibility(View.GONE);
					questionView.findViewById(R.id.layout_picture).setVisibility(View.VISIBLE);

					// The send and retake buttons stay hidden until onActivityResult has a picture
					// to show.
					sendAnswerButton = (Button) questionView.findViewById(R.id.buttonSendPicture);
					sendAnswerButton.setVisibility(View.GONE);

					retakeButton = (Button) questionView.findViewById(R.id.buttonRetakePicture);
					if (user.isGirl()) {
						retakeButton.setBackgroundResource(R.drawable.button_selector_girl_frame);
						retakeButton.setTextColor(getResources().getColor(R.color.girl_base));
						sendAnswerButton.setBackgroundResource(R.drawable.button_selector_girl);
					}
					retakeButton.setVisibility(View.GONE);
					retakeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showPhotoChooser();
						}
					});

					imageViewAnswer = (ImageView) questionView.findViewById(R.id.imageView);
					mTakeImageLayout = (FrameLayout) questionView.findViewById(R.id.layout_take_photo);
					// Tapping the photo area and the retake button both open the same chooser
					// dialog.
					mTakeImageLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showPhotoChooser();
						}
					});

					if (user.isGirl()) {
						mTakeImageLayout.setBackgroundResource(R.drawable.button_selector_girl);
					}

					// Shows a sending state and uploads the private temp file written by
					// onActivityResult; the answer is sent only from the upload callback, and only
					// when the file exists.
					sendAnswerButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sendAnswerButton.setEnabled(false);
							sendAnswerButton.setText(mActivity.getString(R.string.general_sending));
							if (getPhotoFile().exists()) {
								// upload returns the attachment id at once, while the result
								// arrives later in the callback.
								String attId = new Att(mActivity, getPhotoFile()).upload(null, new FutureCallback<Response<String>>() {
									@Override
									public void onCompleted(Exception e, Response<String> result) {
										// No response at all (a broken connection) or a response
										// that has headers and a code other than 200 counts as a
										// failure and re-enables the button. Every other outcome
										// goes on to send the answer.
										if (result == null || result.getHeaders() != null && result.getHeaders().code() != 200) {
											Toast.makeText(mActivity, mActivity.getString(R.string.general_android_problem_sending_picture), Toast.LENGTH_SHORT).show();
											sendAnswerButton.setEnabled(true);
											sendAnswerButton.setText(mActivity.getString(R.string.view_game_player_button_send_photo));
										} else {
											Log.i("elimidate", "Ans Image uploaded");
											sendAnswer(task, tmpAnswer);
										}
									}
								});
                                // The same tmpAnswer instance is sent from the upload callback, so
                                // the attachment id set here travels with that answer, without the
                                // text of an earlier task's answer.
                                tmpAnswer.setAttId(attId);
                                tmpAnswer.setAnswer(null);
							}
						}
					});
				}
				break;
            default: break;
			}

			// The answer frame is reset to white on every fill.
			questionView.findViewById(R.id.answerFrame).setBackgroundColor(Color.WHITE);

			((TextView) questionView.findViewById(R.id.textViewTaskNr)).setText(mActivity.getString(R.string.general_task) + " " + (pTaskIndex + 1));
			((TextView) questionView.findViewById(R.id.textViewTaskDescription)).setText(task.getQuestion());
			((TextView) questionView.findViewById(R.id.textViewTime)).setText(TimeFormatter.StringOfMillis(mActivity, task.getStart_time()));


			// Looks for this user's answer among the task's answers; a match switches the card to
			// showing that answer.
			boolean isAnswered = false;
			for (Task.Answer ans : task.getAnswers()) {
				if (ans.getPlayerId().equals(user.getId())) {
					isAnswered = true;

					questionView.findViewById(R.id.layout_yesno_buttons).setVisibility(View.GONE);
					questionView.findViewById(R.id.layout_comment).setVisibility(View.GONE);

					TextView textAnswer = (TextView) questionView.findViewById(R.id.textViewAnswer);
					textAnswer.setCompoundDrawables(null,null,null,null);
					ImageView imageAnswer = (ImageView) questionView.findViewById(R.id.imageViewAnswer);
					imageAnswer.setOnClickListener(null);

					// Text and yes/no answers are shown as text in the user's colour, with the
					// alpha byte forced to fully opaque.
					if (task.getType() != Task.TYPE_PHOTO) {
						imageAnswer.setVisibility(View.GONE);
						textAnswer.setVisibility(View.VISIBLE);
						textAnswer.setTextColor(0xFF000000 + user.getColor());
						textAnswer.setText(ans.getAnswer());

						if (task.getType() == Task.TYPE_YESNO) {
							textAnswer.setAllCaps(true);

                            // mutate gives this drawable its own state, so the tint does not carry
                            // over to other uses of the same resource.
                            Drawable d = mActivity.getResources().getDrawable(ans.isAnswerYes() ? R.drawable.task_yes : R.drawable.task_no);
                            if (d != null) {
                                d.mutate().setColorFilter(0xFF000000 + user.getColor(), PorterDuff.Mode.MULTIPLY);
                                textAnswer.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                            }

                            String ans_prev;

							// Any answer other than "yes" is shown as the localized No label, in
							// capitals with a leading space.
							if (ans.getAnswer().equals("yes")) {
								ans_prev = " " + mActivity.getString(R.string.general_button_yes).toUpperCase();
							} else {
								ans_prev = " " + mActivity.getString(R.string.general_button_no).toUpperCase();
							}

							// Size 45 is given in raw pixels, so it does not scale with screen
							// density.
							textAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45.0F);
							textAnswer.setText(ans_prev);

						} else {
							textAnswer.setAllCaps(false);
						}
					} else {
						// Photo answers hide the send and retake buttons and show the uploaded
						// picture, which opens full screen on tap.
						questionView.findViewById(R.id.buttonSendPicture).setVisibility(View.GONE);
						questionView.findViewById(R.id.buttonRetakePicture).setVisibility(View.GONE);

						imageAnswer.setVisibility(View.VISIBLE);
						imageAnswer.setScaleType(ImageView.ScaleType.CENTER_CROP);
						textAnswer.setVisibility(View.GONE);

						final String picurl = ans.getAttUrl();
						imageAnswer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View pView) {
								Map<String, String> props = new LinkedHashMap<>();
								props.put("Source", "Game");
								mApplication.addMixpanelEvent("View Photo Full Screen", props);

								fullscreenPhoto = new PictureDialog(mActivity);
								fullscreenPhoto.showPicture(picurl);
							}
						});
                        // Ion loads the answer picture from its URL, showing the same placeholder
                        // while loading and on error.
                        Ion.with(imageAnswer).placeholder(R.drawable.ic_photo_big).error(R.drawable.ic_photo_big)
                                .load(picurl);


						questionView.findViewById(R.id.imageView).setVisibility(View.GONE);
						questionView.findViewById(R.id.layout_picture).setVisibility(View.GONE);
					}

				}
			}
			// Unanswered: sharing controls are shown and the final row hidden, unless the task has
			// closed.
			if (!isAnswered) {
				questionView.findViewById(R.id.textViewAnswer).setVisibility(View.GONE);

                mShareCheckBox.setVisibility(View.VISIBLE);
                mShareQuestionButton.setVisibility(View.VISIBLE);

				questionView.findViewById(R.id.textViewTime).setVisibility(View.GONE);

				mFinalBoyLayout.setVisibility(View.GONE);
				// A closed task with no answer shows a timeout message and icon instead of input
				// controls, and the final row while the game is not done.
				if (task.getStatus().equals("closed")) {
					questionView.findViewById(R.id.layout_yesno_buttons).setVisibility(View.GONE);
					questionView.findViewById(R.id.layout_comment).setVisibility(View.GONE);
					questionView.findViewById(R.id.layout_picture).setVisibility(View.GONE);

					TextView textAnswer = (TextView) questionView.findViewById(R.id.textViewAnswer);
					ImageView imageAnswer = (ImageView) questionView.findViewById(R.id.imageViewAnswer);

					imageAnswer.setVisibility(View.GONE);
					textAnswer.setVisibility(View.VISIBLE);

					Drawable dr = getResources().getDrawable(R.drawable.ic_timeout_guy);
					dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
					textAnswer.setCompoundDrawables(null, dr, null, null);
					textAnswer.setText(mActivity.getString(R.string.view_game_host_game_stream_no_answer));

					if (!game.getStage().equals(Game.STAGE_DONE)) {
						mFinalBoyLayout.setVisibility(View.VISIBLE);
					}
					mShareCheckBox.setVisibility(View.GONE);
					mShareQuestionButton.setVisibility(View.GONE);
				} else if (pTaskIndex == 0) {
					// Coach marks appear only on the first card of an open task; the
					// private-answer mark is chained to show after the share mark.
					CoachMarksVisibilityManager.getInstance(mActivity).showCoachMark(CoachMarksVisibilityManager.coach_mark_player_share_task, mShareQuestionButton, user, mActivity.getString(R.string.coach_mark_player_share_task), new SimpleCallback() {
						@Override
						public void onCallback() {
							CoachMarksVisibilityManager.getInstance(mActivity).showCoachMark(CoachMarksVisibilityManager.coach_mark_player_private_answer, mShareCheckBox, user, mActivity.getString(R.string.coach_mark_player_private_answer));
						}
					});
				}
				// While the game is still in its init status the final row stays hidden, even for
				// a closed task.
				if (game.getStatus().equals("init")) {
					mFinalBoyLayout.setVisibility(View.GONE);
				}
			} else {
				// An answered task hides sharing and shows the final row unless the game stage is
				// done.
				mShareCheckBox.setVisibility(View.GONE);
                mShareQuestionButton.setVisibility(View.GONE);

				if (!game.getStage().equals(Game.STAGE_DONE)) {
					mFinalBoyLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Sets the action bar title, stage label, timer label and stage bar colour; labels default to
	 * the player's turn and are changed only by the branches below.
	 */
	private void showStageWaitInfo() {
		if (isAdded()) {
			String lLabel = mActivity.getString(R.string.view_my_games_player_status_bar_player_turn);
			String lTimeLabel = mActivity.getString(R.string.view_game_player_status_bar_player_timer);
			// A closed game or an eliminated player hides the timer and shows the win or lose
			// panel with a tinted icon.
			if (game.getStatus().equals("closed") || game.amIEliminated()) {
				mActivity.setTitle(mActivity.getString(R.string.view_game_closed_title));
				mTimeLeft.setVisibility(View.GONE);
				mGameStageTimerLabel.setVisibility(View.GONE);
				mGameStageName.setVisibility(View.GONE);
				mGameStageLayout.setBackgroundDrawable(mMyGenderColor);
				TextView stageCenterLabel;
				if (game.amIWinner()) {
                    Drawable d = mActivity.getResources().getDrawable(R.drawable.game_winner);
                    if (d != null) {
                        d.mutate().setColorFilter(0xFF000000 + user.getColor(), PorterDuff.Mode.MULTIPLY);
                        ImageView mWinnerImageView = (ImageView) mWinInfoLayout.findViewById(R.id.imageViewWinner);
                        mWinnerImageView.setImageDrawable(d);

						TextView mPlayerWinnerScoreLabel = (TextView) mWinInfoLayout.findViewById(R.id.textViewSubtitle);
                        mPlayerWinnerScoreLabel.setText(mActivity.getString(R.string.view_game_closed_player_won_result_description));
					}
                    mWinInfoLayout.setVisibility(View.VISIBLE);

					stageCenterLabel = (TextView) rootView.findViewById(R.id.textViewWinner);
					stageCenterLabel.setText(mActivity.getString(R.string.view_game_closed_player_won_game_won_status_bar_description));
					stageCenterLabel.setVisibility(View.VISIBLE);
				} else {
                    Drawable d = mActivity.getResources().getDrawable(R.drawable.game_eliminated_big);
                    if (d != null) {
                        d.mutate().setColorFilter(0xFF000000 + user.getColor(), PorterDuff.Mode.MULTIPLY);
                        ImageView mLoseImageView = (ImageView) mLoseInfoLayout.findViewById(R.id.imageViewEliminated);
                        mLoseImageView.setImageDrawable(d);
					}
					mLoseInfoLayout.setVisibility(View.VISIBLE);
					TextView mPlayerLooseDescriptionLabel = (TextView) mLoseInfoLayout.findViewById(R.id.textViewEliminatedSubtitle);
					mPlayerLooseDescriptionLabel.setText(mActivity.getString(R.string.view_game_closed_player_lost_result_description));
					stageCenterLabel = (TextView) rootView.findViewById(R.id.textViewWinner);
					stageCenterLabel.setText(mActivity.getString(R.string.view_game_closed_player_lost_status_bar_description));
					stageCenterLabel.setVisibility(View.VISIBLE);
				}
			} else {
				// In the init status the host's turn is shown once the last task is answered,
				// otherwise the player's turn.
				if (game.getStatus().equals("init")) {
					mActivity.setTitle(mActivity.getString(R.string.view_game_title));
					if (game.getLastTask() != null && game.getLastTask().isAnswered()) {// player has answered, host's turn
						lLabel = mActivity.getString(R.string.view_game_player_status_bar_host_turn);
						lTimeLabel = mActivity.getString(R.string.view_game_player_status_bar_host_timer);
						mGameStageLayout.setBackgroundDrawable(mPartyGenderColor);
					} else {
						lLabel = mActivity.getString(R.string.view_my_games_player_status_bar_player_turn);
						lTimeLabel = mActivity.getString(R.string.view_game_player_status_bar_player_timer);
						mGameStageLayout.setBackgroundDrawable(mMyGenderColor);
					}
				} else if (game.getStage().equals(Game.STAGE_ANSWERS)) {
					// In the answers stage only an unanswered last task changes the bar; an
					// answered one keeps the default labels and the previous colour.
					mActivity.setTitle(mActivity.getString(R.string.view_game_title));
					if (!game.getLastTask().isAnswered()) {
						lLabel = mActivity.getString(R.string.view_my_games_player_status_bar_player_turn);
						lTimeLabel = mActivity.getString(R.string.view_game_player_status_bar_player_timer);
						mGameStageLayout.setBackgroundDrawable(mMyGenderColor);
					}
				} else if (game.getStage().equals(Game.STAGE_DECISION)) {
					// In the decision stage the host's turn is shown on the owner's opaque colour.
					mActivity.setTitle(mActivity.getString(R.string.view_game_title));
					lLabel = mActivity.getString(R.string.view_game_player_status_bar_host_turn);
					lTimeLabel = mActivity.getString(R.string.view_game_player_status_bar_host_timer);
					mGameStageLayout.setBackgroundColor(0xFF000000 + game.getOwnerColor());
				}
			}
			mGameStageName.setText(lLabel);
			mGameStageTimerLabel.setText(lTimeLabel);
			// Forces onCreateOptionsMenu to run again so the leave item matches the new state.
			mActivity.invalidateOptionsMenu();
		}
	}

	/**
	 * Shows the loading animation, records the task type, and sends tmpAnswer; the checkbox marks
	 * a private answer, so checked means not shareable.
	 */
	private void sendAnswer(Task task, Task.Answer tmpAnswer) {
		((MainActivity) mActivity).showLoadingAnimation(true);

		Map<String, String> props = new LinkedHashMap<>();
        props.put("Type", task.getTaskType());
		mApplication.addMixpanelEvent("Send Answer", props);

        tmpAnswer.setShareable(!mShareCheckBox.isChecked());
		task.answer(tmpAnswer, new Task.TaskCompleter() {
			@Override
			public void OnTaskAnswered(Task task) {
				((MainActivity) mActivity).showLoadingAnimation(false);
				updateGame();
                // After the first task's answer the host may offer the rate dialog.
                if (game.getTasks().size() == 1){
                    ((MainActivity)mActivity).automaticallyShowRateDialog();
                }
			}
		});
	}

	/**
	 * Fills the owner header: name and age, location, about text, tinted backgrounds, portrait and
	 * blurred backdrop; tapping the portrait opens the owner's profile.
	 */
	private void updateOwnerHeader() {
		mUserNameAndAge = (TextView) rootView.findViewById(R.id.textViewName);
		mTimeLeft = (TextView) rootView.findViewById(R.id.textViewTimeLeft);
		mUserLocation = (TextView) rootView.findViewById(R.id.textViewLocation);
		mUserAbout = (TextView) rootView.findViewById(R.id.textViewAbout);
		ImageView mPictureOfPlayer = (ImageView) rootView.findViewById(R.id.picture_of_player);
		FrameLayout mPictureFrame = (FrameLayout) rootView.findViewById(R.id.picture_frame);

		mGameStageLayout = (RelativeLayout) rootView.findViewById(R.id.game_stage_layout);

		mPictureOfPlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				if (mActivity instanceof MainActivity) {
					((MainActivity) mActivity).showLoadingAnimation(true);
				}

				Map<String, String> props = new LinkedHashMap<>();
				props.put("Source", "Game");
				mApplication.addMixpanelEvent("View User Profile", props);

                ((MainActivity) mActivity).DisplayUserInfo(game.getOwnerId());
			}
		});

		mUserNameAndAge.setText(game.getOwnerNick() + ", " + game.getOwnerAge());
		// Location is written only when it is non-null, not the literal text "null" and non-empty;
		// otherwise the layout's text stays.
		if (game.getOwnerLocation() != null && !game.getOwnerLocation().equals("null") && game.getOwnerLocation().length() > 0) {
			mUserLocation.setText(game.getOwnerLocation());
		}
		if (mUserAbout != null) {
			mUserAbout.setText(game.getOwnerAbout());
		}
		lBackground = (LinearLayout) rootView.findViewById(R.id.layout_to_be_colored);
		if (lBackground != null) {
			// The owner color is an RGB value with a zero top byte, so adding 0x88000000 gives a
			// partly transparent tint.
			lBackground.setBackgroundDrawable(new ColorDrawable(game.getOwnerColor() + 0x88000000));
		}
		// Alpha 0xCC is more opaque than the background above.
		mGameStageLayout.setBackgroundDrawable(new ColorDrawable(game.getOwnerColor() + 0xCC000000));
		// The frame background is cast to GradientDrawable, so the layout must give the frame that
		// kind of drawable.
		GradientDrawable background = (GradientDrawable) mPictureFrame.getBackground();
		if (background != null) {
			background.setColor(0xFF000000 + game.getOwnerColor());
		}
		
		// Both images are fetched by owner id with 80 as the size argument.
		ImagePopulator.insertPortraitToImageView(mActivity, mPictureOfPlayer, game.getOwnerId(), 80);

		ImageView blurredBackground = (ImageView) rootView.findViewById(R.id.imageViewBlurred);
		ImagePopulator.insertBlurredBitmapToImageViewWithLink(mActivity, blurredBackground, game.getOwnerId(), 80);

	}

	/**
	 * The leave item is visible only while the status is init, the last task is missing or
	 * unanswered and there is at least one task; in every other case it stays hidden and its coach
	 * mark is removed.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		menu.clear();
		if(game!= null) {
            inflater.inflate(R.menu.game_wait_boy, menu);

            mOptionsMenuItem = menu.findItem(R.id.action_cancel_menu);
            mOptionsMenuItem.setVisible(false);

            if (game != null && (!game.getStatus().equals("init") || (game.getLastTask() != null && game.getLastTask().isAnswered()))) {
                mOptionsMenuItem.setVisible(false);
                CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_player_leave_game);
            } else {
                if (game.getTasks().size() > 0) {
                    mOptionsMenuItem.setVisible(true);

                    // Posting the coach mark defers the view lookup until after the current menu
                    // setup has finished.
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            View menuItemView = mActivity.findViewById(R.id.action_cancel_menu); // SAME ID AS MENU ID
                            CoachMarksVisibilityManager.getInstance(mActivity).showCoachMark(CoachMarksVisibilityManager.coach_mark_player_leave_game, menuItemView, user, mActivity.getString(R.string.coach_mark_player_leave_game));
                        }
                    };
                    handler.post(runnable);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Home goes back when the game is closed and otherwise opens the game list on the join tab;
	 * refresh reloads; the leave item opens the options dialog.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		case android.R.id.home:
			if (mActivity instanceof MainActivity) {
				if (game.IsClosed()) {
					mActivity.getSupportFragmentManager().popBackStackImmediate();
				} else {
					Map<String, String> props = new LinkedHashMap<>();
					props.put("Source", "Game");
					mApplication.addMixpanelEvent("View My Games", props);

					AllGamesFragment agf = new AllGamesFragment();
					Bundle bdl = new Bundle();
					bdl.putInt(AllGamesFragment.TAB_INDEX, AllGamesFragment.JOIN_GAME_TAB);
					agf.setArguments(bdl);
					((MainActivity) mActivity).switchFragment(agf, AllGamesFragment.FRAG_TAG);
				}
                handled = true;
			}
			break;

		case R.id.action_refresh:
			updateGame();
			handled = true;
			break;

		case R.id.action_cancel_menu:
			showGameOptionsDialog();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Full-screen options dialog whose delete button starts the leave confirmation from CancelGame
	 * and whose cancel button only closes it.
	 */
	public void showGameOptionsDialog() {
		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_game_options_boy);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_background)));
		dialog.setCancelable(true);

		Button btnDelete = (Button) dialog.findViewById(R.id.button_delete_game);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				CancelGame();
				dialog.dismiss();
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel);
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
	 * Reloads the game, only after prepareStuff has run. A loss archives the game and shows the
	 * final row without redrawing; otherwise the fresh game replaces the held one and the screen
	 * is redrawn.
	 */
	private void updateGame() {
		if (questionTwo != null) {
            game.update(new Game.OnStateChange() {
                @Override
                public void gameReady(Game pGame) {
                    Log.i("elimidate","gameReady");
                    if (pGame.isPlayerElimidated(user.getId()) || (pGame.getStatus().equals("closed") && !pGame.getWinnerId().equals(user.getId()))) {
                        user.archiveGame(pGame);
                        mFinalBoyLayout.setVisibility(View.VISIBLE);
                    } else {
                        game = pGame;
                        // update account_data
                        final ListIterator<Game> listIterator = user.getGamesP().listIterator();
                        while (listIterator.hasNext()) {
                            Game g = listIterator.next();
                            if (g.getGameId().equals(game.getGameId())) {
                                listIterator.set(game);
                                break;
                            }
                        }
                        if (game != null) {
                            updateView();
                        }
                    }
                }

                // Load errors are ignored here, so the current view stays as it was.
                @Override
                public void gameError(Game pGame, String pException) {

                }

                @Override
                public void tasksStart() {
                    Log.i("elimidate","tasksStart");
                }

                // A finished task load also redraws the cards.
                @Override
                public void tasksReady(ArrayList<Task> tasks) {
                    if (game != null) {
                        updateView();
                    }
                    Log.i("elimidate","tasksReady");
                }
            });
		}
	}

	/**
	 * Starts the countdown timer with 1000 as its interval; each tick moves to the UI thread and
	 * updates the time left until the game deadline.
	 */
	void updateTaskTime() {
		pmt = new PmTimer();
		pmt.startTimer(1000, new ISimpleCallback() {
			@Override
			public void onComplete() {
				if (questionTwo != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mTimeLeft != null && !game.getStatus().equals("closed")) {
								// Time left is deadline minus now, e.g. a deadline 90000 ms ahead
								// gives 90000 ms for the formatter; a passed deadline shows zero
								// and reloads the game.
								long timeLeft = game.getDeadlineTimeStamp() - new Date().getTime();
								if (timeLeft < 0) {
									timeLeft = 0;
									updateGame();
								}
								String timeLeftString = millis2period.millis2durationString(timeLeft);
								mTimeLeft.setText(timeLeftString);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Asks the camera to write to getPhotoPath; for one manufacturer value the output extra is
	 * left out, so the image is found later through the returned data.
	 */
	private void takePicture() {
		// Determine Uri of camera image to  save.
		String photoPath = getPhotoPath();
		Uri photoUri = Uri.fromFile(new File(photoPath));
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		if (!Build.MANUFACTURER.equals("HTC")) {
			cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri);
		}
		startActivityForResult(Intent.createChooser(cameraIntent, "take photo"), TAKE_PICTURE);
	}

	/**
	 * Opens a chooser for any image content; the result arrives in onActivityResult under
	 * LOAD_IMAGE.
	 */
	private void chooseFromGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		if (isAdded()) {
			startActivityForResult(Intent.createChooser(intent, mActivity.getString(R.string.general_button_gallery)), LOAD_IMAGE);
		}
	}

	/**
	 * Only an OK result is handled: the picture is decoded, scaled, rotated by its EXIF tag, shown
	 * on the photo card and saved as the private temp file that the send button uploads.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			Bitmap selectedImage = null;
			Uri selectedImageUri;
			String selectedImagePath = null;

			switch (requestCode) {
			case LOAD_IMAGE:

				if (data != null) {
					InputStream input = null;
					BitmapFactory.Options lOptions = new BitmapFactory.Options();
					selectedImageUri = data.getData();

					selectedImagePath = FileUtils.getPath(mActivity, selectedImageUri);
					// First tries decoding from a file path sampled to the screen width; when that
					// yields nothing, the content stream is decoded in two passes instead.
					selectedImage = FileUtils.decodeSampledBitmapFromFile(selectedImagePath, mApplication.getSize().x, mApplication.getSize().x);

					if (selectedImage == null) {
						try {
							input = mActivity.getContentResolver().openInputStream(selectedImageUri);
							// The first pass reads only the bounds to pick a sample size; the
							// stream is opened again because the first decode consumed it.
							lOptions.inJustDecodeBounds = true;
							BitmapFactory.decodeStream(input, null, lOptions);
							lOptions.inSampleSize = FileUtils.calculateInSampleSize(lOptions, mApplication.getSize().x, mApplication.getSize().x);
							lOptions.inJustDecodeBounds = false;
							input = mActivity.getContentResolver().openInputStream(selectedImageUri);
							selectedImage = BitmapFactory.decodeStream(input, null, lOptions);
						} catch (FileNotFoundException e) {
							Log.e("elimidate", "GameViewBoy ->problem getting file");
						}
					}

				} else {
					// A gallery result without data ends handling with nothing changed.
					return;
				}
				break;

			case TAKE_PICTURE:

				BitmapFactory.Options lOptions = new BitmapFactory.Options();
				lOptions.inJustDecodeBounds = false;
				// A fixed sample size of 4 keeps a quarter of each side, e.g. 4000x3000 decodes to
				// 1000x750.
				lOptions.inSampleSize = 4;
				lOptions.inPurgeable = true;
				selectedImagePath = getPhotoPath();
				selectedImage = BitmapFactory.decodeFile(selectedImagePath, lOptions);

				// If nothing is at the requested output path, the path is taken from the returned
				// URI instead.
				if (selectedImage == null) {
					selectedImagePath = getPathFromUri(data.getData());
					selectedImage = BitmapFactory.decodeFile(selectedImagePath, lOptions);
				}

				break;

			default:
				break;
			}

			if (selectedImage != null) {
				int width, height;
				int targetWidth, targetHeight;

				try {
					width = selectedImage.getWidth();
					height = selectedImage.getHeight();
					// The shorter side becomes 400 and the longer is scaled by the ratio: 750x1000
					// gives ratio 1.333 and 400x533, 1000x750 gives 533x400, and a square picture
					// takes the else branch to 400x400.
					if (height > width) {
						float ratio = (float) height / width;
						targetHeight = (int) (PHOTO_MAX_WIDTH_DIMENSION * ratio);
						targetWidth = PHOTO_MAX_WIDTH_DIMENSION;
					} else {
						float ratio = (float) width / height;
						targetHeight = PHOTO_MAX_WIDTH_DIMENSION;
						targetWidth = (int) (PHOTO_MAX_WIDTH_DIMENSION * ratio);
					}
					selectedImage = Bitmap.createScaledBitmap(selectedImage, targetWidth, targetHeight, false);

					// Rotation is read from the source file's EXIF tag and applied after scaling;
					// only 90, 180 and 270 degree tags rotate.
					if (selectedImagePath != null) {
						ExifInterface exif = new ExifInterface(selectedImagePath);
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						int rotation = 0;
						switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotation = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotation = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotation = 270;
							break;
                        default: break;
						}
						if (rotation != 0) {
							Matrix matrix = new Matrix();
							matrix.postRotate(rotation);
							selectedImage = Bitmap.createBitmap(selectedImage, 0, 0, selectedImage.getWidth(), selectedImage.getHeight(), matrix, true);
						}
					}

					// Showing the picture also reveals the send and retake buttons.
					imageViewAnswer.setVisibility(View.VISIBLE);
					imageViewAnswer.setImageBitmap(selectedImage);
					imageViewAnswer.setScaleType(ImageView.ScaleType.CENTER_CROP);

					sendAnswerButton.setVisibility(View.VISIBLE);

					retakeButton.setVisibility(View.VISIBLE);

					// The scaled picture is written as PNG into app-private storage under the temp
					// name that getPhotoFile points to.
					FileOutputStream fileOutputStream = getActivity().openFileOutput(Constants.TEMP_PHOTO_FILE_NAME, Context.MODE_PRIVATE);
					selectedImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
					// After a camera shot the temporary full-size file at getPhotoPath is removed;
					// the private copy just written is kept.
					if (requestCode == TAKE_PICTURE)
						new File(getPhotoPath()).delete();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Uses the first non-null directory among external storage, external cache, internal cache,
	 * external app pictures and public pictures, and appends the temp file name.
	 */
	public String getPhotoPath() {
		File directory = Environment.getExternalStorageDirectory();

		if (directory == null)
			directory = getActivity().getExternalCacheDir();
		if (directory == null)
			directory = getActivity().getCacheDir();
		if (directory == null)
			directory = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (directory == null)
			directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		File photoFile = new File(directory + File.separator + Constants.TEMP_PHOTO_FILE_NAME);
		return photoFile.getAbsolutePath();
	}

	/**
	 * Looks up the media store's data column for the URI; without a cursor the URI's own path is
	 * used, and a null URI gives null.
	 */
	public String getPathFromUri(Uri uri) {
		String s = null;
		if (uri != null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				s = cursor.getString(column_index);
			} else
				s = uri.getPath();
		}
		return s;
	}

	/**
	 * Points at the private file written by onActivityResult, which the send button uploads.
	 */
	public File getPhotoFile() {
		return mActivity.getBaseContext().getFileStreamPath(Constants.TEMP_PHOTO_FILE_NAME);
	}

	/**
	 * Registers the receiver, starts the countdown and sets the action bar to show an up arrow.
	 */
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter(GcmIntentService.PUSH_MESSAGE);
		intentFilter.addAction(GlobalPolling.BROADCAST_EVENT_GAME);
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(onBroadcastReceive, intentFilter);
		updateTaskTime();
        if (game.getLastTask(user.getId()) != null) {
            // If the last task still reports time left but its deadline timestamp has passed, the
            // game is reloaded at once and the new timer is stopped.
            if (game.getLastTask(user.getId()).getTimeLeft() > 0 && game.getLastTask(user.getId()).getDeadlineTimestamp() - new Date().getTime() < 0) {
                updateGame();
                pmt.stopTimer();
            }
        }

        if (mActivity instanceof MainActivity) {
            mActivity.getActionBar().setHomeButtonEnabled(true);
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
            ((MainActivity) mActivity).setHamburgerToArrow(true);
        }


	}

	/**
	 * Undoes onResume's receiver and timer and hides coach marks, the full-screen photo and the
	 * chooser dialog.
	 */
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(onBroadcastReceive);
        if (pmt != null) {
            pmt.stopTimer();
        }
        CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_player_leave_game);
		CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_player_share_task);
		CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_player_private_answer);

		if (fullscreenPhoto != null) {
			fullscreenPhoto.closePicture();
		}
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public boolean shouldGoToStream() {
		// Back leads to the stream only while the game is not closed.
		return !game.IsClosed();
	}

	/**
	 * Builds the chooser in the dialog field so onPause can dismiss it; the camera and gallery
	 * buttons each launch their intent and then close the dialog.
	 */
	private void showPhotoChooser() {
		dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.photo_chooser);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_background)));
		dialog.setCancelable(true);

		// button camera
		Button btnCamera = (Button) dialog.findViewById(R.id.button_camera);
		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				takePicture();
				dialog.dismiss();
			}
		});

		Button btnGallery = (Button) dialog.findViewById(R.id.button_gallery);
		btnGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				chooseFromGallery();
				dialog.dismiss();
			}
		});

		if (user.isGirl()) {
			btnCamera.setBackgroundResource(R.drawable.button_selector_girl);
			btnGallery.setBackgroundResource(R.drawable.button_selector_girl);
		}

		// button cancel
		Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}
}
