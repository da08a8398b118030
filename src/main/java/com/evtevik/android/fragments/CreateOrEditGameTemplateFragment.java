/*
 * Builds a screen where the user picks a task type, writes or auto-fills a question and picks a
 * duration. Depending on its arguments, it then creates a new game template, edits an existing
 * one, or adds the task to an existing game. onCreate resolves the template or game from the
 * current user, and onCreateView wires every view. Type taps highlight one type, load that type's
 * suggested questions and clear the text. Seek bar moves store the chosen duration in taskLength,
 * and the create button sends analytics, calls the server and leaves the screen. mTaskType,
 * taskLength, wandPressed and QuestionList are the state these paths share.
 */
package com.evtevik.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevik.android.Constants;
import com.evtevik.android.ISimpleCallback;
import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.data.Game;
import com.evtevik.android.data.Gametpl;
import com.evtevik.android.data.Player;
import com.evtevik.android.data.Task;
import com.evtevik.android.data.User;
import com.evtevik.android.utils.ImagePopulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class CreateOrEditGameTemplateFragment extends Fragment
{

    /**
     * Argument keys read in onCreate; a template id selects edit mode and a game id selects
     * add-task-to-game mode.
     */
    public static String ARG_TEMPLATE_ID         = "template_id";
    public static String ARG_GAME_ID         = "game_id";

    public static final String nameForBackstack = "FragmentEditTemplate";

    MainActivity            mActivity;
    View                    mRootView;
    ImageView               topImage;
    TextView                mPhotoType;
    TextView                mYesNoType;
    TextView                mCommentType;
    View                    mUserInfoView;
    SeekBar                 timeValue;
    /**
     * Selected task type, -1 while none is chosen; setCreateButtonEnabled keeps the button
     * disabled until this is above -1.
     */
    int                     mTaskType   = -1;
    Button                  lButtonWand;
    private EditText        questionValue;
    private TextView        timeLeft;
    TextView                mTextCounter;
	Button                  mCreateTemplateButton;
	Game mGame;
    /**
     * Remaining suggested questions for the current type, consumed one per wand tap; stays null
     * until a type is picked, so the wand does nothing before that.
     */
    List<String>            QuestionList;

    /**
     * Both dialogs are kept in fields so onPause can dismiss whichever is still open.
     */
    Dialog                  dialog;
    DialogInterface   iDialog;
	private MyApplication mApplication;
	private User mUser;
	/**
	 * Task length in milliseconds; the initial 15 never reaches the server because
	 * SetTimeSeekBarTasks overwrites it with one hour (3,600,000) during onCreateView.
	 */
	private int taskLength = 15;
    private String mTemplateId       = null;
    private Gametpl mGametpl2Edit;
    /**
     * True only while the question text is exactly what the wand inserted; reported as the task
     * source in every analytics event.
     */
    boolean wandPressed = false;
	String game2AddTaskId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// The user is needed by nearly every method (gender styling, template and game lookup), so
		// it is read once here.
		mApplication = (MyApplication) getActivity().getApplicationContext();
        if(mApplication != null)
        {
            mUser = mApplication.getCurrentUser();
        }
        Bundle b = getArguments();
        if (b != null)
        {
            mTemplateId = b.getString(ARG_TEMPLATE_ID, null);
			game2AddTaskId = b.getString(ARG_GAME_ID, null);
        }
        // Edit mode looks the template up in the user's local data; this dereferences mUser, so a
        // template id requires a current user.
        if (mTemplateId != null)
        {
            mGametpl2Edit = mUser.getGameTemplate(mTemplateId);
        }
		if(game2AddTaskId != null){
			mGame = mUser.getGame(game2AddTaskId);
		}
        // Without this call onCreateOptionsMenu is never invoked and the delete menu never
        // appears.
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mActivity = (MainActivity) getActivity();
        mRootView = inflater.inflate(R.layout.fragment_create_game_template, container, false);
        topImage = (ImageView) mRootView.findViewById(R.id.imageViewPeople);
		//if we are adding a task to a game
		if(game2AddTaskId != null){
			topImage.setVisibility(View.GONE);

			mUserInfoView = mRootView.findViewById(R.id.include_player_info);
			mUserInfoView.setVisibility(View.VISIBLE);
			this.fillOutOwnerData();
		}else{
			topImage.setImageResource(getRandomPeopleImage());
		}
        mPhotoType = (TextView) mRootView.findViewById(R.id.taskPhoto);
        mYesNoType = (TextView) mRootView.findViewById(R.id.taskYesNo);
		mCommentType = (TextView) mRootView.findViewById(R.id.taskComment);
		// Needs mActivity, set above, because it loads drawables through the activity's resources.
		resetTaskTypeIcons();
		mPhotoType.setOnClickListener(mTypeListener);
		mYesNoType.setOnClickListener(mTypeListener);
		mCommentType.setOnClickListener(mTypeListener);

		lButtonWand = (Button) mRootView.findViewById(R.id.buttonAutoQuestion);
        if (mUser.isBoy())
		{
			lButtonWand.setBackgroundResource(R.drawable.wand_button_selector_boy);
        }
        lButtonWand.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (QuestionList != null)
                {
                    // Once every suggestion has been shown, the list is reloaded from resources so
                    // the wand keeps working.
                    if (QuestionList.size() < 1)
                    {
                        prepareWandQuestion();
                    }
                    // pick a random question and drop it from the list
                    Collections.shuffle(QuestionList);
                    questionValue.setText(QuestionList.get(0));
                    // Set after the text, whose watcher clears the flag on every change.
                    wandPressed = true;
                    QuestionList.remove(0);
                }
            }
        });
        // timeLeft must be bound before SetTimeSeekBarTasks, because setTime writes the duration
        // label into it.
        timeLeft = (TextView) mRootView.findViewById(R.id.timeLeftTxt);
        timeLeft.setTextColor(getResources().getColor(mApplication.getGenderColor()));
        mTextCounter = (TextView) mRootView.findViewById(R.id.textViewTextCounter);
        questionValue = (EditText) mRootView.findViewById(R.id.questionValue);
		this.setQuestionValueHintAccordingToTaskType();
		this.questionValueTextChangeRules();
        timeValue = (SeekBar) mRootView.findViewById(R.id.timeValue);
        SetTimeSeekBarTasks();
        mCreateTemplateButton = (Button) mRootView.findViewById(R.id.createThatGame);
        // The button starts disabled while the field is empty; the text watcher and type taps
        // enable it later.
        if (questionValue.getText().length() < 1)
        {
            mCreateTemplateButton.setEnabled(false);
        }
        mCreateTemplateButton.setBackgroundResource(mApplication.getGenderSelector());
        if (mTemplateId != null)
        {
            mCreateTemplateButton.setText(mApplication.getString(R.string.view_template_edit_button_save));
        }
        if (isAdded())
        {
            mCreateTemplateButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
					// don't let double click service creation
					v.setEnabled(false);
                    // The template id is checked first, so edit mode wins if both arguments are
                    // present.
                    if (mTemplateId != null)
                    {
                        updateTemplateAndNavigateToMyChallenges();
                    }
					else if(game2AddTaskId != null){
						addAnotherTaskToTheGame();
					}
                    else
                    {
                        createNewTemplateAndNavigateToMyChallenges(false);
                    }
                }
            });
        }
        // This runs after the watcher and type listeners are attached, so the simulated type tap
        // inside fillDataIfProvided updates icons, hint, wand list and button just as a real tap
        // would.
        if (mTemplateId != null)
        {
            fillDataIfProvided();
            mActivity.setTitle(mApplication.getString(R.string.view_task_edit_template_title));
        }
		else if (game2AddTaskId != null){
			mActivity.setTitle(mApplication.getString(R.string.view_game_host_new_task_title));
		}
		else
        {
            mActivity.setTitle(mApplication.getString(R.string.view_task_new_template_title));
        }
        mActivity.showLoadingAnimation(false);
		View lLayout = mRootView.findViewById(R.id.layout_for_wand);
		// Grows the wand button's touch target by 10 dp on each side, delegated through its
		// surrounding layout.
		expandTouchArea(mActivity, lLayout, lButtonWand, 10);
        return mRootView;
    }

	/**
	 * Fills the included player card with the game's first player: location, nick with age, photo
	 * and favourite colour. Without both the card view and the game, it leaves for the stream
	 * instead.
	 */
	private void fillOutOwnerData()
	{
		if (mUserInfoView != null && mGame != null)
		{
			Player lPlayer = mGame.getFirstPlayer();
			if (lPlayer.getCity() != null)
			{
				TextView lDetailedInfo = (TextView) mUserInfoView.findViewById(R.id.detailedInfo);
				lDetailedInfo.setText(getString(R.string.general_location_near) + " " + lPlayer.getCity());
			}
			int lAge = User.getAge(lPlayer.getBirth());
			String lUserName = lPlayer.getNick();
			TextView lUserNameAndAge = (TextView) mUserInfoView.findViewById(R.id.userName);
			lUserNameAndAge.setText(lUserName + ", " + lAge);
			ImageView user_photo = (ImageView) mUserInfoView.findViewById(R.id.frame_image);
			// 155 is passed through to the image helper unchanged.
			ImagePopulator.insertBitmapToImageView(mApplication, user_photo, lPlayer.getId(), 155);

			FrameLayout user_photo_frame = (FrameLayout) mUserInfoView.findViewById(R.id.layout_to_be_colored);
			LinearLayout mUserColorLayout = (LinearLayout) mUserInfoView.findViewById(R.id.layout_with_user_color);
			if (mUserColorLayout != null)
			{
				// 0x88000000 puts a partly transparent alpha byte above the colour. This only holds
				// when getFavColor returns no alpha bits.
				mUserColorLayout.setBackgroundDrawable(new ColorDrawable(0x88000000 + lPlayer.getFavColor()));
			}
			GradientDrawable background = (GradientDrawable) user_photo_frame.getBackground();

			if (background != null)
			{
				// The same colour, fully opaque, for the photo frame.
				background.setColor(0xFF000000 + lPlayer.getFavColor());
			}
		}
		else
		{
			mActivity.navigateToStream();
		}
	}

	/**
	 * Builds a new Task with a fresh id from the current type, duration and text, logs it, and
	 * asks the game to add it. When the callback reports completion, it hides the loading
	 * animation and opens that game.
	 */
	private void addAnotherTaskToTheGame()
	{
		final Task newTask = new Task();
		newTask.setTaskId(ApiRequest.getGuid("task"));
		newTask.setDuration(taskLength);
		newTask.setType(mTaskType);
		newTask.setQuestion(questionValue.getText().toString());

		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put("Type", newTask.getTaskType());
		props.put("Task Source", (wandPressed ? "Wand" : "Manual"));
		// Reports the position the new task will take, e.g. a game with 2 tasks reports 3.
		props.put("No.", String.valueOf(mGame.getTasks().size() + 1));
		// Divides by 60,000 to report whole minutes, e.g. a 2-hour task gives 120.
		props.put("Duration", String.valueOf(newTask.getDuration(true) / 1000 / 60));
		mApplication.addMixpanelEvent("Send Task", props);

		mGame.addNewTaskToTheGame(newTask, new ISimpleCallback()
		{
			@Override
			public void onComplete()
			{
				Log.i("elimidate", "additional task added");
				if (mActivity instanceof MainActivity){
					mActivity.showLoadingAnimation(false);
				}
				// getActivity() returns null once the fragment is detached, so navigation is
				// skipped if the user has already left.
				if (getActivity() instanceof MainActivity)
				{
					mActivity.gotoGame(game2AddTaskId, null, null);
				}
			}
		});

	}

	/**
	 * Comment and yes/no tasks share one hint; with no type chosen (-1) the hint is left
	 * unchanged.
	 */
	private void setQuestionValueHintAccordingToTaskType()
	{
		if (mTaskType == Task.TYPE_COMMENT || mTaskType == Task.TYPE_YESNO){
			questionValue.setHint(R.string.view_task_details_comment_description);
		}
		else if (mTaskType == Task.TYPE_PHOTO){
			questionValue.setHint(R.string.view_task_details_photo_description);
		}
	}

	/**
	 * Loads the template into the form. The type is set first because the simulated tap clears the
	 * question field; setting the text afterwards keeps it.
	 */
	private void fillDataIfProvided()
    {
        setTaskType(mGametpl2Edit.getTaskType());
        questionValue.setText(mGametpl2Edit.getQuestion());
        questionValue.setEnabled(true);
        Long millis= mGametpl2Edit.getDuration();
        // Labels whole hours when the duration is at least one hour, otherwise minutes, e.g.
        // 2,700,000 ms shows "45m".
        timeLeft.setText((TimeUnit.MILLISECONDS.toHours(millis) > 0) ? (TimeUnit.MILLISECONDS.toHours(millis) +"h"): TimeUnit.MILLISECONDS.toMinutes(millis)+"m");
        // Reverses the slot mapping: a 2-hour template (7,200,000 ms) gives slot 5, 45 minutes
        // slot 3. If the slot changes, the seek bar listener runs and rewrites taskLength and the
        // label from that slot.
        timeValue.setProgress((TimeUnit.MILLISECONDS.toHours(millis) > 0) ? ((int)(TimeUnit.MILLISECONDS.toHours(millis) + 3)) : Arrays.asList(15L, 20L, 30L, 45L).indexOf(TimeUnit.MILLISECONDS.toMinutes(millis)));

    }

    /**
     * Handles a tap on one of the three type views. It resets all icons to their empty state,
     * highlights the tapped one in the user's gender colour and records its type. Then it reloads
     * the wand suggestions for that type, updates the hint and clears the question.
     */
    private void taskTypeOnClick(View pV)
	{
        resetTaskTypeIcons();
        if (pV.equals(mPhotoType))
        {
            mTaskType = Task.TYPE_PHOTO;
            if (mUser.isBoy()){
				mPhotoType.setCompoundDrawablesWithIntrinsicBounds(null,
					mActivity.getResources().getDrawable(R.drawable.icon_boy_task_photo), null, null);
            }else{
				mPhotoType.setCompoundDrawablesWithIntrinsicBounds(null,
					mActivity.getResources().getDrawable(R.drawable.icon_girl_task_photo), null, null);
            }
            mPhotoType.setTextColor(getResources().getColor(mApplication.getGenderColor()));
		}
		else if (pV.equals(mYesNoType))
		{
            mTaskType = Task.TYPE_YESNO;
            if (mUser.isBoy())
            {
				mYesNoType.setCompoundDrawablesWithIntrinsicBounds(null,
					mActivity.getResources().getDrawable(R.drawable.icon_boy_task_yesno), null, null);
            } else {
				mYesNoType.setCompoundDrawablesWithIntrinsicBounds(null,
					mActivity.getResources().getDrawable(R.drawable.icon_girl_task_yesno), null, null);
            }
            mYesNoType.setTextColor(getResources().getColor(mApplication.getGenderColor()));
        }
		else if (pV.equals(mCommentType)){

			mTaskType = Task.TYPE_COMMENT;
			if (mUser.isBoy())
			{
				mCommentType.setCompoundDrawablesWithIntrinsicBounds(null,
					mActivity.getResources().getDrawable(R.drawable.icon_boy_task_comment), null, null);
			} else {
				mCommentType.setCompoundDrawablesWithIntrinsicBounds(null,
					mActivity.getResources().getDrawable(R.drawable.icon_girl_task_comment), null, null);
			}
			mCommentType.setTextColor(getResources().getColor(mApplication.getGenderColor()));
		}
		prepareWandQuestion();
		lButtonWand.setEnabled(true);
        this.setQuestionValueHintAccordingToTaskType();
        // Checked against the old text, but the clear below fires the watcher, which re-evaluates
        // with empty text and disables the button again.
        setCreateButtonEnabled(questionValue.getText().toString());
        questionValue.setEnabled(true);
        // Clearing also resets wandPressed through the watcher, so a wand question never carries
        // over to a new type.
        questionValue.setText("");
    }

	/**
	 * Shared by all three type views; setTaskType reaches the same path through performClick.
	 */
	View.OnClickListener mTypeListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			taskTypeOnClick(v);
		}
	};

    /**
     * Puts all three type icons back to their unselected drawables for the user's gender and greys
     * their labels, so taskTypeOnClick can then highlight just one.
     */
    private void resetTaskTypeIcons()
    {
        if (mUser.isBoy()){
			mPhotoType.setCompoundDrawablesWithIntrinsicBounds(null,
				mActivity.getResources().getDrawable(R.drawable.task_photo_empty_boy), null, null);
			mYesNoType.setCompoundDrawablesWithIntrinsicBounds(null,
				mActivity.getResources().getDrawable(R.drawable.task_yesno_empty_boy), null, null);
			mCommentType.setCompoundDrawablesWithIntrinsicBounds(null,
				mActivity.getResources().getDrawable(R.drawable.task_message_empty_boy), null, null);
            
        } else {
			mPhotoType.setCompoundDrawablesWithIntrinsicBounds(null,
				mActivity.getResources().getDrawable(R.drawable.task_photo_empty_girl), null, null);
			mYesNoType.setCompoundDrawablesWithIntrinsicBounds(null,
				mActivity.getResources().getDrawable(R.drawable.task_yesno_empty_girl), null, null);
			mCommentType.setCompoundDrawablesWithIntrinsicBounds(null,
				mActivity.getResources().getDrawable(R.drawable.task_message_empty_girl), null, null);
        }
        mPhotoType.setTextColor(getResources().getColor(R.color.ui_secondary_text));
        mYesNoType.setTextColor(getResources().getColor(R.color.ui_secondary_text));
		mCommentType.setTextColor(getResources().getColor(R.color.ui_secondary_text));
    }

    /**
     * Configures the duration seek bar with 28 slots: slots 0 to 3 are 15, 20, 30 and 45 minutes,
     * and slots 4 to 27 are 1 to 24 hours. Girls get a tinted thumb and track.
     */
    private void SetTimeSeekBarTasks() {

        if (mUser.isGirl()){

            Drawable myThumb = getResources().getDrawable(R.drawable.seek_thumb_normal_girl);
            myThumb.setBounds(new Rect(0, 0, myThumb.getIntrinsicWidth(), myThumb.getIntrinsicHeight()));
            timeValue.setThumb(myThumb);
			timeValue.getProgressDrawable().setColorFilter(getResources().getColor(R.color.girl_base), PorterDuff.Mode.SRC_IN);
		}
		timeValue.setMax(27);
        // Slot 4 is one hour. The listener is attached only afterwards, so setTime is called
        // directly to make taskLength and the label match that slot.
        timeValue.setProgress(4);
        setTime(1, true);
        // mTaskType is still -1 here, so no branch matches and QuestionList is left as it is.
        this.prepareWandQuestion();

        timeValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {


					// Slots above 3 subtract 3 to get hours, e.g. progress 10 gives 7h, stored as
					// 25,200,000 ms.
					switch (progress)
					{
						case 0:
							setTime(15);
							break;
						case 1:
							setTime(20);
							break;
						case 2:
							setTime(30);
							break;
						case 3:
							setTime(45);
							break;
						default:
							setTime(progress - 3, true);
							break;
					}
				}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    // Hides the keyboard as soon as the user starts dragging the duration.
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(seekBar.getWindowToken(), 0);
                }

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{

				}
            }

        );

    }

    /**
     * Attaches the watcher that keeps the character counter, the create button and the wand flag
     * in step with the question text, and that strips typed line breaks.
     */
    private void questionValueTextChangeRules()
    {
        questionValue.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Shows how many characters remain under Constants.textLength, e.g. 20 typed of
                // 140 shows 120.
                mTextCounter.setText(String.valueOf(Constants.textLength - s.length()));
                setCreateButtonEnabled(s.toString());
                // Handle enter key.
                if (s.length() > 1 && isAdded())
                {
                    // Scans from the end so that deleting a newline does not shift characters not
                    // yet visited. Each replace re-enters this watcher recursively, which then
                    // finds no newline left.
                    for (int ii = s.length(); ii >= 1; ii--)
                    {
                        if (s.subSequence(ii - 1, ii).toString().equals("\n"))
                        {
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            s.replace(ii - 1, ii, "");
                            imm.hideSoftInputFromWindow(questionValue.getWindowToken(), 0);
                        }
                    }
                }
                // Any later edit, including the user retouching a wand question, marks the text as
                // manual.
                if (wandPressed)
                {
                    wandPressed = false;
                }
            }
        });
    }

    /**
     * Enables creation only when the text has non-whitespace content and a type is chosen; "   "
     * with a type still leaves it disabled.
     */
    private void setCreateButtonEnabled(String s)
    {
        if (s.trim().length() > 0 && mTaskType > -1)
        {
            mCreateTemplateButton.setEnabled(true);
        }
        else
        {
            mCreateTemplateButton.setEnabled(false);
        }
    }

    /**
     * Picks one of the four header photos with equal chance each time the view is created.
     */
    private int getRandomPeopleImage()
    {
        List<Integer> lPeopleImages = new ArrayList<Integer>();
        lPeopleImages.add(R.drawable.top_photo_1);
        lPeopleImages.add(R.drawable.top_photo_2);
        lPeopleImages.add(R.drawable.top_photo_3);
        lPeopleImages.add(R.drawable.top_photo_4);
        Random r = new Random();
        int number = r.nextInt(lPeopleImages.size());
        return lPeopleImages.get(number);
    }

    /**
     * Copies the chosen type's string array into a new ArrayList, because the list from
     * Arrays.asList is fixed-size and the wand removes from it. With no type selected,
     * QuestionList is not touched.
     */
    private void prepareWandQuestion()
    {
        switch (mTaskType)
        {
            case Task.TYPE_COMMENT:
                QuestionList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.tasks_comment)));
                break;
            case Task.TYPE_YESNO:
                QuestionList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.tasks_yesno)));
                break;
            case Task.TYPE_PHOTO:
                QuestionList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.tasks_photo)));
                break;

        }
    }

	private void setTime(int time)
	{
		setTime(time, false);
	}

	/**
	 * Converts minutes or hours to milliseconds, e.g. (45, false) gives 2,700,000 and (3, true)
	 * gives 10,800,000, and writes a label such as "45m" or "3h".
	 */
	private void setTime(int time, boolean hours)
	{
		// Stores the length in milliseconds.
		taskLength = (hours ? time * 60 : time) * 60000;
        timeLeft.setText("" + time + (hours ? "h" : "m"));
    }

    /**
     * Maps the local type constant to the server's type string; returns an empty string when no
     * type is chosen.
     */
    public String getStringTaskType()
    {

        String res = "";

        switch (mTaskType)
        {
            case Task.TYPE_COMMENT:
                res = Task.SERVER_TYPE_COMMENT;
                break;
            case Task.TYPE_YESNO:
                res = Task.SERVER_TYPE_YESNO;
                break;
            case Task.TYPE_PHOTO:
                res = Task.SERVER_TYPE_PHOTO;
                break;
            default:
                break;

        }
        return res;

    }

    /**
     * Selects a type from its server string by simulating a tap, so every side effect of
     * taskTypeOnClick applies; an unrecognised string changes nothing.
     */
    void setTaskType(String taskType)
    {
        if (taskType.equals(Task.SERVER_TYPE_COMMENT))
        {
            mCommentType.performClick();
        }
        else if (taskType.equals(Task.SERVER_TYPE_YESNO))
        {
            mYesNoType.performClick();
        }
        else if (taskType.equals(Task.SERVER_TYPE_PHOTO))
        {
            mPhotoType.performClick();
        }

    }

	/**
	 * Kept in a field so a retry after failure reuses the same template id instead of generating a
	 * new one.
	 */
	String templateId;
    /**
     * Shows the loading animation, builds a template from the current type, text and taskLength,
     * logs it and asks the server to create it. On success, the template is added to the user's
     * local list and the screen leaves. On failure, a retry is scheduled.
     */
    private void createNewTemplateAndNavigateToMyChallenges(boolean pRetry)
    {
        mActivity.showLoadingAnimation(true);
        if (!pRetry)
        {
            templateId = ApiRequest.getGuid("gametpl");
        }
        final Gametpl lGametpl = new Gametpl(templateId, getStringTaskType(), questionValue.getText().toString(), (long) taskLength);
        Map<String, String> props = new LinkedHashMap<String, String>();
        props.put("Type", lGametpl.getTaskType());
        props.put("Task Source", (wandPressed ? "Wand" : "Manual"));
        props.put("Duration", String.valueOf(lGametpl.getDuration() / 1000 / 60));
        mApplication.addMixpanelEvent("Create Game Template", props);
        lGametpl.createOnServer(mApplication, new Gametpl.OnTemplateCreated()
        {
            @Override
            public void templateReady(String templateId)
            {
                // The local list is updated even if the fragment has already been detached.
                mUser.getUserDTO().getGametpls().add(lGametpl);
                if (CreateOrEditGameTemplateFragment.this.isAdded())
                {
                    mActivity.showLoadingAnimation(false);
                    // Initialised users return to the previous screen; others are sent on to
                    // search.
                    if (mUser.isInitialized())
                    {
                        navigateToMyChallenges();
                    }
                    else
                    {
                        mActivity.navigateToSearch();
                    }
                }
            }

            @Override
            public void templateNotCreated()
            {
                mActivity.showLoadingAnimation(false);
                // Retries are scheduled only when the fragment is still attached and the activity
                // is in the foreground; otherwise the failure just ends the loading state.
                if (CreateOrEditGameTemplateFragment.this.isAdded() && mActivity != null && mActivity.isInForeground())
                {
                    Toast.makeText(mApplication, getString(R.string.pop_up_problem_connecting_server_body), Toast.LENGTH_SHORT).show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs again 10 seconds after a failure, and keeps looping as long as
                            // creation keeps failing and the user stays on this screen. Each pass
                            // also logs the analytics event again.
                            if (CreateOrEditGameTemplateFragment.this.isAdded())
                                createNewTemplateAndNavigateToMyChallenges(true);
                        }
                    }, 10 * 1000);
                }
            }
        });
    }

	/**
	 * Writes type, text and duration into the template object taken from the user's data before
	 * calling the server. These local changes therefore stay in place even when the update fails.
	 */
	private void updateTemplateAndNavigateToMyChallenges()
    {
        mActivity.showLoadingAnimation(true);
        mGametpl2Edit.setTaskType(getStringTaskType());
        mGametpl2Edit.setQuestion(questionValue.getText().toString());
        mGametpl2Edit.setDuration((long) taskLength);

        Map<String, String> props = new LinkedHashMap<String, String>();
        props.put("Type", mGametpl2Edit.getTaskType());
        props.put("Task Source", (wandPressed ? "Wand" : "Manual"));
        props.put("Duration", String.valueOf(mGametpl2Edit.getDuration() / 1000 / 60));
        mApplication.addMixpanelEvent("Edit Game Template", props);
        mGametpl2Edit.update(mApplication, new Gametpl.OnTemplateCreated()
        {
            @Override
            public void templateReady(String templateId)
            {
                if (CreateOrEditGameTemplateFragment.this.isAdded())
                {
                    mActivity.showLoadingAnimation(false);
                    navigateToMyChallenges();
                }
            }

            @Override
            public void templateNotCreated()
            {
                // On failure the screen is still left when attached, and the toast is shown in
                // every case.
                if (CreateOrEditGameTemplateFragment.this.isAdded())
                {
                    mActivity.showLoadingAnimation(false);
                    // navigate anyway to my challenges
                    navigateToMyChallenges();
                }
                Toast.makeText(mApplication, "Problem updating challenge", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens a full-screen options dialog for the edited template. Its delete button closes it and
     * asks for confirmation; a yes deletes on the server, and only on success removes the template
     * locally and goes back.
     */
    public void showTemplateOptionsDialog()
    {
        dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_template_list_options);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_background)));
        dialog.setCancelable(true);
        Button btnDelete = (Button) dialog.findViewById(R.id.button_delete_game_template);
        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View pView)
            {
                // The loading animation starts before confirmation, so the "no" button must turn
                // it off again.
                mActivity.showLoadingAnimation(true);
                dialog.dismiss();
                AlertDialog.Builder ad = new AlertDialog.Builder(mActivity).setCancelable(false)
                        .setTitle(mApplication.getString(R.string.view_template_pop_up_delete_template_title))
                        .setMessage(mApplication.getString(R.string.view_template_pop_up_delete_template_body))
                        .setPositiveButton(R.string.general_button_yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface pDialog, int which)
                            {
                                // Stored so onPause can dismiss the confirmation if the screen
                                // pauses while it is open.
                                iDialog = pDialog;
                                mApplication.addMixpanelEvent("Delete Game Template", null);
                                mGametpl2Edit.delete(mApplication, new Gametpl.OnTemplateCreated()
                                {
                                    @Override
                                    public void templateReady(String templateId)
                                    {
                                        mActivity.showLoadingAnimation(false);
                                        // The template is removed from the local list only after
                                        // the server confirms the delete.
                                        mUser.getUserDTO().getGametpls().remove(mGametpl2Edit);
                                        navigateToMyChallenges();
                                    }

                                    @Override
                                    public void templateNotCreated()
                                    {
                                        Toast.makeText(mApplication, "Problem deleting challenge", Toast.LENGTH_SHORT).show();
                                        mActivity.showLoadingAnimation(false);
                                    }
                                });
                                pDialog.dismiss();
                            }
                        }).setNegativeButton(R.string.general_button_no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int i)
                            {
                                dialog.dismiss();
                                mActivity.showLoadingAnimation(false);
                            }
                        });
                ad.show();
            }
        });
        Button btnCancel = (Button) dialog.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View pView)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Pops this fragment synchronously, returning to whatever screen opened it.
     */
    private void navigateToMyChallenges()
    {
        mActivity.getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * The delete menu is offered only in edit mode; other modes clear the menu entirely.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        if (mTemplateId != null)
        {
            inflater.inflate(R.menu.templates, menu);
        }
        else
        {
            menu.clear();
        }
    }

    /**
     * Home pops this fragment and returns true. Delete opens the options dialog, then falls
     * through to return false; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Back button
                if (mActivity instanceof MainActivity)
                {
                    mActivity.getSupportFragmentManager().popBackStackImmediate();
                    return true;
                }
                break;
            case R.id.action_delete_menu:
                showTemplateOptionsDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }

    /**
     * Dismisses any open dialog so it does not outlive the paused screen.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (dialog != null)
        {
            dialog.dismiss();
        }
        if (iDialog != null)
        {
            iDialog.dismiss();
        }
    }

	/**
	 * Widens smallView's touch area by extraPadding dp on each side, delegating from bigView. At
	 * density 2.0, 10 dp becomes 20 px per side. The work is posted so it runs after layout, when
	 * getHitRect gives real bounds in the parent's coordinates. This assumes bigView is
	 * smallView's parent, and it replaces any delegate bigView already had.
	 */
	public static void expandTouchArea(final Context ctx, final View bigView, final View smallView, int extraPadding)
	{
		Resources r = ctx.getResources();
		final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, extraPadding, r.getDisplayMetrics());
		bigView.post(new Runnable()
		{
			public void run()
			{
				Rect rect = new Rect();
				smallView.getHitRect(rect);
				rect.top -= px; // increase top hit area
				rect.left -= px; // increase left hit area
				rect.right += px; // increase right hit area
				rect.bottom += px; // increase bottom hit area

				// Give the delegate to the small view
				bigView.setTouchDelegate(new TouchDelegate(rect, smallView));
			}
		});

	}
}
