/*
 * A support-library fragment that shows one profile from a UserDTO, either another person's or,
 * when the "is_mine" argument is true, a preview of the user's own. onCreate reads the current
 * User from the application and builds the shared button helper. onCreateView inflates the layout,
 * wires the buttons and calls fillViewWithData, which paints colours, location, last-seen text,
 * about text, tags, portrait, background and game templates. If no profile has been set, it
 * switches the activity back to a StreamFragment. onResume sets the title and the back arrow and
 * may show a coach mark, while onPause hides coach marks and dismisses the options dialog.
 */
package com.evtevik.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.adapters.TagAdapter;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.customs.RoundedTransformation;
import com.evtevik.android.data.Gametpl;
import com.evtevik.android.data.User;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.utils.ButtonListenersInteractions;
import com.evtevik.android.utils.CoachMarksVisibilityManager;
import com.evtevik.android.utils.DrawableUtils;
import com.evtevik.android.utils.ImagePopulator;
import com.evtevik.android.utils.TimeFormatter;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class OtherProfileFragment extends Fragment {
	FragmentActivity mActivity;
	/**
	 * Profile being displayed. It must be set through setUser2Show before onCreate, which passes
	 * it to ButtonListenersInteractions; onCreateView and fillViewWithData fall back to
	 * StreamFragment when it is null.
	 */
	UserDTO mUser2Show;
	/**
	 * Options dialog from showEditProfileAndChallengesDialog, kept in a field so onPause can
	 * dismiss it.
	 */
	Dialog dialog;

	/**
	 * Signed-in user from MyApplication. It is used to stamp the own-preview last-seen time and to
	 * skip templates that user already plays.
	 */
	User mUser;

	TextView mUserLocation;
	TextView mUserLastSeen;
	TextView mUserAbout;
	ImageView mPictureOfPlayer;
	ImageView mUserBg;
	FrameLayout mPictureFrame;
	FrameLayout mLayoutForImage;
	FrameLayout mInfoBarLayout;
	LinearLayout mUserColorLayout;
	LinearLayout mGamesLayout;
	GridView mTags;
	ScrollView mScrollView;

	LinearLayout mGalButtons;
	LinearLayout mEditButtons;
	ImageButton mGamesButton;
	ImageButton mWinkButton;
	ImageButton mFavoriteButton;
	Button mEditButton;

	ButtonListenersInteractions buttonsOnClicks;
	MyApplication mApplication;

	/**
	 * Read from PROP_PROFILE_IS_MINE. It hides the wink, favourite and games buttons, selects the
	 * profile_mine menu, and sends portrait and template clicks to the user's own editing screens.
	 */
	boolean isMyPreview;
	static public final String PROP_PROFILE_IS_MINE = "is_mine";
	static public final String PROP_SHOW_NO_GAMES = "show_no_games";

	/**
	 * When false, neither fillViewWithData nor onResume changes the activity title; it is set
	 * through setUpdateTitle.
	 */
	boolean mUpdateTitle = true;
	View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();

		mApplication = (MyApplication) mActivity.getApplicationContext();
		if (mApplication != null) {
			mUser = mApplication.getCurrentUser();
		}

		// The helper receives mUser2Show as it is at this moment, so the favourite state and
		// clicks refer to whatever was set before the fragment was created.
		buttonsOnClicks = new ButtonListenersInteractions(mActivity, mUser2Show);

		isMyPreview = false;
		Bundle props = getArguments();
		if (props != null) {
			// Missing arguments or a missing key leave the flag false, which selects the
			// other-user layout.
			isMyPreview = props.getBoolean(PROP_PROFILE_IS_MINE, false);
		}
		// Without this call the framework never calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (mActivity == null) {
			mActivity = getActivity();
		}

		rootView = inflater.inflate(R.layout.fragment_guy_info, container, false);

		// With no profile, the inflated but unfilled layout is still returned while the activity
		// switches to the stream.
		if (mUser2Show == null) {
			((MainActivity) mActivity).switchFragment(new StreamFragment());
		} else {
			mUserLocation = (TextView) rootView.findViewById(R.id.textViewLocation);
			mUserLastSeen = (TextView) rootView.findViewById(R.id.textViewLastSeen);
			mUserAbout = (TextView) rootView.findViewById(R.id.textViewAbout);
			mPictureOfPlayer = (ImageView) rootView.findViewById(R.id.picture_of_player);
			mUserBg = (ImageView) rootView.findViewById(R.id.player_background);
			mPictureFrame = (FrameLayout) rootView.findViewById(R.id.picture_frame);
			mUserColorLayout = (LinearLayout) rootView.findViewById(R.id.layout_with_user_color);
			mGamesLayout = (LinearLayout) rootView.findViewById(R.id.layout_games);
			mInfoBarLayout = (FrameLayout) rootView.findViewById(R.id.info_bar_layout);
			mTags = (GridView) rootView.findViewById(R.id.gridViewTags);
			mLayoutForImage = (FrameLayout) rootView.findViewById(R.id.layout_picture_and_name);

			mScrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

			mGamesButton = (ImageButton) rootView.findViewById(R.id.imageButtonGames);
			mWinkButton = (ImageButton) rootView.findViewById(R.id.imageButtonWink);
			mFavoriteButton = (ImageButton) rootView.findViewById(R.id.imageButtonFav);

			if (isMyPreview) {
				mWinkButton.setVisibility(View.GONE);
				mFavoriteButton.setVisibility(View.GONE);
				// Stamps the current user's DTO with the present time in epoch milliseconds.
				mUser.getUserDTO().setLastseents(new Date().getTime());
				mPictureOfPlayer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainActivity) mActivity).navigateToProfileEdit();
					}
				});
				// The games button stays hidden in the own preview; fillViewWithData re-shows it
				// only when isMyPreview is false.
				mGamesButton.setVisibility(View.GONE);
			} else {
				// Shows the filled icon for an existing favourite; otherwise the layout's default
				// icon remains.
				if (buttonsOnClicks.isUserFavorite())
					mFavoriteButton.setImageResource(R.drawable.profile_fav_filled);
				mFavoriteButton.setOnClickListener(buttonsOnClicks.favButtonClick);
			}

			mGamesButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Queued with post rather than run directly, so the scroll happens after the
					// current event, by which time layout has positioned the games section and
					// getTop is meaningful.
					mScrollView.post(new Runnable() {
						public void run() {
							mScrollView.scrollTo(0, mGamesLayout.getTop());
						}
					});
				}
			});

			fillViewWithData();
		}

		return rootView;
	}

	private void fillViewWithData() {
		if (mUser2Show == null) {
			((MainActivity) mActivity).switchFragment(new StreamFragment());
		} else {
			if (mActivity instanceof MainActivity)
				((MainActivity) mActivity).showLoadingAnimation(true);

			UserDTO userData = mUser2Show;

			DisplayMetrics displaymetrics = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int width = displaymetrics.widthPixels;

			ViewGroup.LayoutParams params = mLayoutForImage.getLayoutParams();
			// The picture header is the screen width plus one fifteenth. For example, a width of
			// 1080 px adds 72, giving a height of 1152.
			int add_number = width / 15;
			params.height = width + add_number;
			mLayoutForImage.setLayoutParams(params);

			// Adding the colour to an alpha-only constant assumes favcolor holds just RGB bits.
			// For example, 0x3366CC becomes 0x803366CC, about half opaque; the next line uses
			// alpha 0x88.
			mInfoBarLayout.setBackgroundDrawable(new ColorDrawable(0x80000000 + mUser2Show.getFavcolor()));
			mUserColorLayout.setBackgroundColor(0x88000000 + userData.getFavcolor());

			if (mUpdateTitle)
				mActivity.setTitle(userData.getNick() + ", " + User.getAge(userData.getBirth()));

			// A null city, the literal text "null" or an empty string all count as no city,
			// leaving the layout's text unchanged. The country is appended only when it passes the
			// same test.
			if (userData.getCity() != null && !userData.getCity().equals("null") && userData.getCity().length() > 0) {
				String lLocation = getString(R.string.general_location_near) + " " + userData.getCity();
				if (userData.getCountry() != null && !userData.getCountry().equals("null") && userData.getCountry().length() > 0)
					lLocation = lLocation + ", " + userData.getCountry();
				mUserLocation.setText(lLocation);
			}

			// Without a timestamp, a fixed "a week ago" phrase is shown instead of a computed one.
			if (userData.getLastseents() != null) {
				mUserLastSeen.setText(TimeFormatter.LastSeenOfMillis(mActivity, userData.getLastseents()));
			} else {
				mUserLastSeen.setText(getString(R.string.view_user_profile_last_activity) + " " + mActivity.getString(R.string.view_user_profile_last_activity_week_ago));
			}

			// The about text counts as present only if it is non-blank after trimming; the quote
			// mark is tinted with the opaque favourite colour.
			if (userData.getAbout() != null && userData.getAbout().trim().length() > 0) {
				((ImageView) rootView.findViewById(R.id.imageViewQuotationL)).setColorFilter(0xFF000000 + userData.getFavcolor());
				rootView.findViewById(R.id.layout_about_set).setVisibility(View.VISIBLE);
				mUserAbout.setText(userData.getAbout());
			} else {
				mUserAbout.setVisibility(View.GONE);
				rootView.findViewById(R.id.layout_about_set).setVisibility(View.GONE);
			}

			GradientDrawable backgroundF = (GradientDrawable) mPictureFrame.getBackground();
			backgroundF.setColor(0xFF000000 + userData.getFavcolor());

			// For the own preview with a stored profile_picture.jpg, the file is decoded first and
			// then reopened for writing. Opening with openFileOutput truncates the file, so
			// decoding must come before it. The bitmap is written back as PNG (quality is ignored
			// for PNG) and shown rounded. Other profiles load the portrait by user id.
			if (isMyPreview && mActivity.getBaseContext().getFileStreamPath("profile_picture.jpg").exists()) {
				FileOutputStream fileOutputStream = null;
				String FILENAME = "profile_picture.jpg";
				Bitmap myBitmap = BitmapFactory.decodeFile(mActivity.getBaseContext().getFileStreamPath(FILENAME).getPath());
				try {
					fileOutputStream = mActivity.openFileOutput(FILENAME, Context.MODE_PRIVATE);
				} catch (FileNotFoundException e) {
					Log.e("elimidate", "Problem openning file");
				}
				myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					Log.e("elimidate", "Problem closing file");
				}
				mPictureOfPlayer.setImageBitmap(RoundedTransformation.transform(myBitmap));
				mPictureOfPlayer.setScaleType(ScaleType.FIT_CENTER);
			} else {
				ImagePopulator.insertPortraitToImageView(mActivity, mPictureOfPlayer, userData.get_id(), 155);
			}

			// The blurred background is loaded by user id for every profile, including the own
			// preview.
			ImagePopulator.insertBlurredBitmapToImageViewWithLink(mActivity, mUserBg, userData.get_id(), 80);
			// The tag grid is shown only for a non-empty tag list.
			if (userData.getTags() != null && userData.getTags().size() > 0) {
				TagAdapter lTagAdapter = new TagAdapter(mActivity, R.layout.cell_tag_small, userData.getTags());
				mTags.setAdapter(lTagAdapter);
				mTags.setVisibility(View.VISIBLE);
			} else {
				mTags.setVisibility(View.GONE);
			}

			if (mActivity instanceof MainActivity)
				((MainActivity) mActivity).showLoadingAnimation(false);

			TextView txtAbout = (TextView) rootView.findViewById(R.id.textAboutsHeader);
			// Unlike the block above, this test does not trim, so an about text of only spaces
			// still shows the header when there are no tags.
			if ((userData.getAbout() != null && userData.getAbout().length() > 0) || (userData.getTags() != null && userData.getTags().size() > 0)) {
				txtAbout.setVisibility(View.VISIBLE);
				txtAbout.setTextColor(0xFF000000 + userData.getFavcolor());
				txtAbout.setText(String.format(mActivity.getString(R.string.view_user_profile_about), userData.getNick()));
			} else {
				txtAbout.setVisibility(View.GONE);
			}

			// The section needs at least one template and open game slots, measured as limit minus
			// count. For example, a limit of 5 with a count of 5 gives 0 and hides the section.
			if (userData.getGametpls() != null && userData.getGametpls().size() > 0 && (userData.getGames_o_limit() - userData.getGames_o_cnt()) > 0) {
				TextView lTextGames = (TextView) rootView.findViewById(R.id.textViewGamesHeader);
				lTextGames.setTextColor(0xFF000000 + userData.getFavcolor());

				LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				int visibleTemplates = 0;

				for (Gametpl lGametpl : userData.getGametpls()) {
					// Templates the viewing user already plays are skipped; visibleTemplates
					// counts only the rows actually added.
					if (!mUser.doIPlayTemplate(lGametpl.getId())) {
						View lRow = inflater.inflate(R.layout.cell_game_template, null);

						if (lRow != null && mGamesLayout != null) {
							View lFrameColor = lRow.findViewById(R.id.layout_frame_color);
							lFrameColor.setBackgroundDrawable(new ColorDrawable(0xFF000000 + userData.getFavcolor()));

							ImageView lImageTaskType = (ImageView) lRow.findViewById(R.id.imageViewTaskType);
							lImageTaskType.setImageDrawable((new DrawableUtils()).getTaskTypeDrawable(mActivity, lGametpl.getTaskType(), userData.getFavcolor()));

							// The row's tag holds the template id.
							lRow.setTag(lGametpl.getId());
							TextView lTextQuestion = (TextView) lRow.findViewById(R.id.textViewQuestion);
							lTextQuestion.setText(lGametpl.getQuestion());

							lRow.setOnClickListener(gameClicked(lGametpl));
							mGamesLayout.addView(lRow);
							visibleTemplates++;
						}
					}
				}
				// If every template was skipped, both the section and the jump button are hidden.
				// The button is shown only on other people's profiles.
				if (visibleTemplates > 0) {
					mGamesLayout.setVisibility(View.VISIBLE);
					if (!isMyPreview)
						mGamesButton.setVisibility(View.VISIBLE);
				} else {
					mGamesLayout.setVisibility(View.GONE);
					mGamesButton.setVisibility(View.GONE);
				}
			} else {
				mGamesLayout.setVisibility(View.GONE);
				mGamesButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Builds the click handler for one template row. On another person's profile it logs an
	 * analytics event and opens FindGameFragment with the template id under ARG_TEMPLATE_ID, then
	 * hands it the profile as template owner. In the own preview it logs a different event and
	 * opens MyChallengesFragment instead.
	 */
	private OnClickListener gameClicked(final Gametpl pGametpl) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isMyPreview) {
					Bundle bdl = new Bundle();
					bdl.putString(CreateOrEditGameTemplateFragment.ARG_TEMPLATE_ID, pGametpl.getId());

					Map<String, String> props = new LinkedHashMap<String, String>();
					props.put("Source", "User Profile");
					mApplication.addMixpanelEvent("View Game Proposition", props);

					FindGameFragment lPropositionFragment = new FindGameFragment();
					lPropositionFragment.setArguments(bdl);
					((MainActivity) mActivity).switchFragment(lPropositionFragment);
					lPropositionFragment.setTemplateOwner(mUser2Show);
				} else {
					Map<String, String> props = new LinkedHashMap<String, String>();
					props.put("Source", "My Profile");
					mApplication.addMixpanelEvent("View My Game Templates", props);
					((MainActivity) mActivity).switchFragment(new MyChallengesFragment());
				}
			}
		};

	}

	/**
	 * Must be called before the fragment is created, because onCreate and onCreateView read the
	 * value.
	 */
	public void setUser2Show(UserDTO pUser2Show) {
		mUser2Show = pUser2Show;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Does nothing when no profile is set, matching the fallback in onCreateView.
		if (mUser2Show != null) {

			if (mUpdateTitle)
				mActivity.setTitle(mUser2Show.getNick() + ", " + User.getAge(mUser2Show.getBirth()));
			if (mActivity instanceof MainActivity) {
				mActivity.getActionBar().setHomeButtonEnabled(true);
				mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
				((MainActivity) mActivity).setHamburgerToArrow(true);
			}

			String lFavCoachmark = String.format(mActivity.getString(R.string.coach_mark_people_add_fav), mUser2Show.getNick());
			// The favourite coach mark is offered only on other people's profiles, anchored to the
			// favourite button and passed the current user.
			if (!isMyPreview)
				CoachMarksVisibilityManager.getInstance(mActivity).showCoachMark(CoachMarksVisibilityManager.coach_mark_people_add_fav, mFavoriteButton, mUser, lFavCoachmark);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hides both coach marks whether or not they are showing, including the wink mark, which
		// this class never shows.
		CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.MARK_PLAYER_PROFILE_BUTTON_WINK);
		CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_people_add_fav);

		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears existing items first so only this fragment's menu is displayed, chosen by
		// isMyPreview.
		menu.clear();
		
		if (!isMyPreview) {
			inflater.inflate(R.menu.profile, menu);
		} else {
			inflater.inflate(R.menu.profile_mine, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home case, under MainActivity, consumes the event: it hides the coach marks and
		// pops the back stack immediately. The abuse and edit cases act and then return false; the
		// edit case falls into default, which just breaks.
		switch (item.getItemId()) {
		case android.R.id.home:
			if (mActivity instanceof MainActivity) {
				CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.MARK_PLAYER_PROFILE_BUTTON_WINK);
				CoachMarksVisibilityManager.getInstance(mActivity).hideCoachMark(CoachMarksVisibilityManager.coach_mark_people_add_fav);
				mActivity.getSupportFragmentManager().popBackStackImmediate();
				return true;
			}
			break;
		case R.id.action_abuse:
			sendAbuse();
			break;
		case R.id.action_edit:
			showEditProfileAndChallengesDialog();
		default:
			break;
		}

		return false;
	}

	/**
	 * Logs an analytics event, then sends an "abuse"/"add" request carrying the shown user's id
	 * and a fresh guid. A toast confirms success; on failure the callback does nothing.
	 */
	private void sendAbuse() {
		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put("Type", "User");
		mApplication.addMixpanelEvent("Report Abuse", props);

		ApiRequest req = new ApiRequest(getActivity(), "abuse", "add");
		req.setStringProperty("user_id", mUser2Show.get_id());
		req.setStringProperty("_id", ApiRequest.getGuid("abuse")).setCallback(new FutureCallback<JsonObject>() {

			@Override
			public void onCompleted(Exception e, JsonObject json) {
				if (e == null) {
					Toast.makeText(mActivity, "abuse reported", Toast.LENGTH_SHORT).show();
				}
			}
		}).send();
	}

	public void setUpdateTitle(boolean pUpdateTitle) {
		this.mUpdateTitle = pUpdateTitle;
	}

	/**
	 * Builds a full-screen, cancelable options dialog and stores it in the field so onPause can
	 * dismiss it. Each of its three buttons dismisses the dialog after doing its action.
	 */
	public void showEditProfileAndChallengesDialog() {
		dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.dialog_profile_options);

		// Window sizing is applied after setContentView so the dialog fills the screen with the
		// themed background colour.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(mActivity.getResources().getColor(R.color.dialog_background)));
		dialog.setCancelable(true);

		Button lBtnChallenges = (Button) dialog.findViewById(R.id.button_edit_challenges);
		lBtnChallenges.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View pView) {
				Map<String, String> props = new LinkedHashMap<String, String>();
				props.put("Source", "My Profile");
				mApplication.addMixpanelEvent("View My Game Templates", props);

				((MainActivity) mActivity).switchFragment(new MyChallengesFragment());
				dialog.dismiss();
			}
		});

		Button lBtnEditProfile = (Button) dialog.findViewById(R.id.button_edit_profile);
		lBtnEditProfile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View pView) {
				((MainActivity) mActivity).navigateToProfileEdit();
				dialog.dismiss();
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel);

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View pView) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}
}
