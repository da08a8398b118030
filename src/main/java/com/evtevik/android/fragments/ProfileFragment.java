/*
 * Lets the signed-in user edit their profile (nick, birth date, tags, about text, gender and
 * photo) and then save it locally and to the server. onCreate takes the current user from
 * MyApplication and copies its tags into the static mUserTagList, which setTags shows and saveUser
 * writes back. onCreateView binds the views, loads the photo from a private file or downloads it,
 * and wires the listeners. The save button checks the name, gender and birth date, optionally
 * uploads the photo, and then calls saveUser, which moves on to MainActivity or back. The options
 * menu offers account removal behind two confirmation dialogs and a "user close" request.
 */
package com.evtevik.android.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtevik.android.BaseActivity;
import com.evtevik.android.Constants;
import com.evtevik.android.Interfaces.SimpleCallback;
import com.evtevik.android.LoginActivity;
import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.ProfileActivity;
import com.evtevik.android.R;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.customs.RoundedTransformation;
import com.evtevik.android.data.Att;
import com.evtevik.android.data.Contact;
import com.evtevik.android.data.User;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.gcm_classes.GCMRegistration;
import com.evtevik.android.utils.ApiUtils;
import com.evtevik.android.utils.FileUtils;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.location.LocationClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProfileFragment extends Fragment
{
	/**
	 * Set to the most recently created fragment in onCreate and never cleared here.
	 */
	static public ProfileFragment instance;
	private BaseActivity mActivity;
	Location mLocation;
	LocationClient mLocationClient;
	EditText mTextEditUsername;
	/**
	 * When true and the photo file exists, saving uploads the photo first and saves the user from
	 * the upload callback instead of directly.
	 */
	boolean attachPicture = false;
	RelativeLayout mBirthLayout;
	RelativeLayout mTagsLayout;
	RadioButton mBoyRadio;
	RadioButton mGirlRadio;
	LinearLayout mUserColorLayout;
	ImageView user_photo;
	FrameLayout user_photo_frame;
	FrameLayout maskLayout;
	TextView mUserBirthDate;
	TextView mUserTags;
	TextView mTextCounter;
	TextView mUserFact;
	/**
	 * Static, so it is shared by every instance; filled from the user's tags in onCreate and
	 * onDetach, shown by setTags and stored by saveUser.
	 */
	public static List<String> mUserTagList;
	Button mSaveButton;
	/**
	 * Null means no birth date is known yet, and saving is refused while it stays null;
	 * onCreateView only fills it when null, so a date picked earlier survives view recreation.
	 */
	Long mUserBirthDateMillis = null;
	/**
	 * Section title views, tinted with the girl colour for female users.
	 */
	List<TextView> mTitles;
	/**
	 * Holds only the first delete-account confirmation so onPause can dismiss it.
	 */
	AlertDialog iDialog;
	/**
	 * The one-character default never reaches the server, because saveUser sets the avatar only
	 * for ids longer than two characters.
	 */
	String avatarId = "n";

	private TextView userNameHeader;
	View rootView;
	private User user;

	private MyApplication app;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        this.mActivity = (BaseActivity) getActivity();
        this.user = ((MyApplication) mActivity.getApplication()).getCurrentUser();

		instance = this;
        // The tags are copied into a new list, so tag edits do not touch the user's own list until
        // saveUser stores them.
        if (user != null && user.getTags() != null)
            mUserTagList = new ArrayList<String>(user.getTags());
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		mActivity.setTitle(mActivity.getString(R.string.view_my_profile_edit_title));
        // Any failure while setting up the action bar is only logged; the title set above stays.
        try {
            mActivity.getActionBar().setHomeButtonEnabled(true);
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
            mActivity.setHamburgerToArrow(false);
        }
        catch (Exception ex) {
            Log.e("elimidate", "problem set ActionBar");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (mActivity == null) {
			mActivity = (BaseActivity) getActivity();
		}

		// Re-read on every view creation so the form shows the current state of the app's user.
		this.user = ((MyApplication) mActivity.getApplication()).getCurrentUser();

		// && binds tighter than ||, so this reads as: status "active", or (a Facebook token exists
		// and a birth date is stored).
		if(mUserBirthDateMillis == null && (user.getStatus().equals("active") || AccessToken.getCurrentAccessToken() != null && user.getBirth() != null))
			mUserBirthDateMillis = user.getBirth().getTime();

		app = ((MyApplication) mActivity.getApplication());
		app.addMixpanelEvent("View My Profile Edit", null);
		this.rootView = inflater.inflate(R.layout.preference_with_header, container, false);
        
		mTextEditUsername = (EditText) rootView.findViewById(R.id.editTextUserName);
		userNameHeader = (TextView) rootView.findViewById(R.id.userName);
		mUserColorLayout = (LinearLayout) rootView.findViewById(R.id.layout_with_user_color);
		mUserBirthDate = (TextView) rootView.findViewById(R.id.textViewUserBirthDay);
		mUserTags = (TextView) rootView.findViewById(R.id.textViewUserTags);
		mTextCounter = (TextView) rootView.findViewById(R.id.textViewTextCounter);
		mUserFact = (TextView) rootView.findViewById(R.id.EditTextUserFact);

		mUserFact.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,  int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s)
			{
				// Shows how many characters remain: Constants.textLength minus the current length,
				// which goes negative once the text is over the limit.
				mTextCounter.setText(String.valueOf(Constants.textLength-s.length()));

				// line breaks are replaced with spaces and the keyboard is closed
				if (s.length() > 1)
				{
					// Scans from the end and swaps each newline for a space of the same length, so
					// the indices still to visit stay valid; text of one character is not scanned.
					for(int i =s.length(); i >= 1; i--)
					{
						if (i > 0 && s.subSequence(i-1, i).toString().equals("\n"))
						{
							InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
							s.replace(i-1, i, " ");
							imm.hideSoftInputFromWindow(mUserFact.getWindowToken(), 0);
						}
					}
				}

			}
		});

		mTextEditUsername.setText(user.getNick());
		// Puts the cursor after the prefilled nick.
		mTextEditUsername.setSelection(mTextEditUsername.getText().length());
		// Typing a name refreshes the "name, age" header through setAgeAndGenderInTitle.
		mTextEditUsername.addTextChangedListener(mTextWatcher);

		if (mUserBirthDateMillis != null)
			mUserBirthDate.setText(DateFormat.format("yyyy-MM-dd", new Date(mUserBirthDateMillis)));
		else
			mUserBirthDate.setText(mActivity.getString(R.string.view_my_profile_edit_birthday_default));

		mBirthLayout = (RelativeLayout) rootView.findViewById(R.id.layoutBirth);
		mBirthLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View pView)
			{
				// The picker opens on the chosen date or, with none, on today minus 15 years.
				Calendar c = Calendar.getInstance();
				if (mUserBirthDateMillis != null)
					c.setTimeInMillis(mUserBirthDateMillis);
				else
				{
					c.setTime(new Date());
					c.add(Calendar.YEAR, -15);
				}
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog lDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker pDatePicker, int year, int month, int day)
					{
						Calendar c = Calendar.getInstance();
						// The picker's month is zero-based like Calendar's, so it is passed on
						// unchanged; the time of day stays the current one.
						c.set(year, month, day);
						mUserBirthDateMillis = c.getTimeInMillis();
						mUserBirthDate.setText(DateFormat.format("yyyy-MM-dd", new Date(mUserBirthDateMillis)));
						setAgeAndGenderInTitle();
					}
				}, year, month, day);
				// The latest date the picker allows is 15 years before today, so a picked date
				// always gives an age of at least 15.
				Calendar maxDate = Calendar.getInstance();
				maxDate.add(Calendar.YEAR, -15);
				lDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
				lDialog.show();
			}
		});

		mTagsLayout = (RelativeLayout) rootView.findViewById(R.id.layoutTags);
		mTagsLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View pView)
			{
				// Tags are edited on a separate screen; setTags renders the shared list when it is
				// called.
				Fragment fragment = new TagListFragment();
				mActivity.switchFragment(fragment);				
			}
		});
        setTags();
		
		mUserFact.setText(user.getAbout());

		// Users who are not yet active, i.e. still onboarding, do not see the tags or fact
		// sections.
		if(!user.getStatus().equals("active"))
		{
			mTagsLayout.setVisibility(View.GONE);
			rootView.findViewById(R.id.factLayout).setVisibility(View.GONE);
			app.setOnboardingSuperProperty(true);

		}

		mSaveButton = (Button) rootView.findViewById(R.id.button);

		if (user.isGirl())
			mSaveButton.setBackgroundResource(R.drawable.button_selector_girl);

		mSaveButton.setOnClickListener(SaveButtonClickListener());

		user_photo = (ImageView) rootView.findViewById(R.id.frame_image);

		user_photo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View pView)
			{
				mActivity.switchFragment(new EditPhotoFragment());				
			}
		});

		user_photo_frame = (FrameLayout) rootView.findViewById(R.id.layout_to_be_colored);

		// Adding 0x88000000 gives the stored colour alpha 0x88 when its top byte is zero, for
		// example 0x00FF8800 becomes 0x88FF8800.
		if (mUserColorLayout != null)
			mUserColorLayout.setBackgroundDrawable(new ColorDrawable(0x88000000+this.app.getCurrentUser().getColor()));

		GradientDrawable background = (GradientDrawable) user_photo_frame.getBackground();
		// The same colour is filled into the photo frame fully opaque (alpha 0xff).
		if (background != null)
			background.setColor(app.getCurrentUser().getColor()+0xff000000);

		// With no private photo file, the image link is downloaded to getPhotoPath(), decoded,
		// written as PNG into the private file, then decoded again at small size and shown
		// rounded.
		if (!getPhotoFile().exists())
		{
			Builders.Any.B any = Ion.with(mActivity)
			.load(user.getProfileImageLink());

			any.write(new File(getPhotoPath())).setCallback(new FutureCallback<File>()
			{
				@Override
				public void onCompleted(Exception e, File file)
				{
					Bitmap myBitmap;
					// A null file means the download failed; this is only logged and the photo
					// view stays empty.
					if (file == null)
					{
						Log.e("elimidate", "Cannot get picture: " + user.getProfileImageLink());
					}
					else
					{
						myBitmap = BitmapFactory.decodeFile(file.getPath());
						if (myBitmap == null)
						{
							Log.e("elimidate", "Cannot get picture: " + user.getProfileImageLink());
							return;
						}

						FileOutputStream fileOutputStream = null;
						try
						{
							// openFileOutput and getFileStreamPath both use the app's private
							// files directory, so this writes the file that getPhotoFile returns.
							fileOutputStream = mActivity.openFileOutput("profile_picture.jpg", Context.MODE_PRIVATE);
						}
						catch (FileNotFoundException e1)
						{
							Log.e("elimidate", "Problem openning file");
						}

						myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
						try
						{
							fileOutputStream.close();
						}
						catch (IOException e1)
						{
							Log.e("elimidate", "Problem closing file");
						}

						myBitmap = FileUtils.decodeSampledBitmapFromFile(getPhotoFile().getPath(),app.getSmallSize(), app.getSmallSize());
						// Sampling only gets close to the target size, so the bitmap is then
						// scaled to exactly app.getSmallSize() on both sides.
						myBitmap = Bitmap.createScaledBitmap( myBitmap, app.getSmallSize(), app.getSmallSize(), false );

						if (getPhotoFile().exists())
						{
							Log.d("elimidate", "file size:"+getPhotoFile().length());

							user_photo.setImageBitmap(RoundedTransformation.transform(myBitmap));
						}
					}
				}
			});
		}

		// This runs right after the download starts, so it shows the photo only when the file was
		// already there; the callback above handles the downloaded case.
		if (getPhotoFile().exists())
		{
			Log.d("elimidate", "file size:" + getPhotoFile().length());
			Bitmap myBitmap = FileUtils.decodeSampledBitmapFromFile(getPhotoFile().getPath(), app.getSmallSize(), app.getSmallSize());

			user_photo.setImageBitmap(RoundedTransformation.transform(myBitmap));
		}

        maskLayout = (FrameLayout) rootView.findViewById(R.id.layout_mask);

        if (getMaskFile().exists())
        {
        	Bitmap myBitmap = BitmapFactory.decodeFile(getMaskFile().getPath());

            Bitmap bg = RoundedTransformation.getCroppedBitmap(myBitmap);
			BitmapDrawable ob = new BitmapDrawable(bg);
            // SRC_ATOP tints only the non-transparent pixels of the round-cropped mask with the
            // user's opaque colour.
            ob.setColorFilter(this.app.getCurrentUser().getColor()+0xff000000, PorterDuff.Mode.SRC_ATOP);

				maskLayout.setBackgroundDrawable(ob);
        }
		
		mBoyRadio = (RadioButton) rootView.findViewById(R.id.radioButtonBoy);
		mGirlRadio = (RadioButton) rootView.findViewById(R.id.radioButtonGirl);

		setAgeAndGenderInTitle();
		
		// The gender choice is hidden once a gender is stored; the radios are still bound because
		// saving reads them only when no gender is known.
		if (app.getCurrentUser().isGirl() || app.getCurrentUser().isBoy())
		{
			rootView.findViewById(R.id.layout_gender).setVisibility(View.GONE);		
		}
		
		mTitles = new ArrayList<TextView>();
		mTitles.add((TextView) rootView.findViewById(R.id.textViewName));
		mTitles.add((TextView) rootView.findViewById(R.id.textViewBirthday));
		mTitles.add((TextView) rootView.findViewById(R.id.textViewFact));
		mTitles.add((TextView) rootView.findViewById(R.id.textViewTag));
		mTitles.add((TextView) rootView.findViewById(R.id.textViewGender));

		for (TextView tv : mTitles)
		{
			if (app.getCurrentUser().isGirl())
				tv.setTextColor(getResources().getColor(R.color.girl_base));
		}
		
		// Only MainActivity provides a location update; its callback refreshes the header, which
		// can then show the city.
		if (mActivity instanceof MainActivity)
		{
			((MainActivity) mActivity).updateLocation(new SimpleCallback() {
				
				@Override
				public void onCallback()
				{
					setAgeAndGenderInTitle();					
				}
			});
			
				
		}
		
		return rootView;
	}

	/**
	 * The button is disabled and shows "saving" first; each failed check shows a dialog and
	 * restores the button. The checks run in order: trimmed name of at least 2 characters (" a "
	 * fails), a known or chosen gender, then a birth date.
	 */
	private android.view.View.OnClickListener SaveButtonClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mSaveButton.setEnabled(false);
				mSaveButton.setText(R.string.general_saving);
				if (mTextEditUsername.getText().toString().trim().length() < 2)
				{
					AlertDialog.Builder ad = new AlertDialog.Builder(getActivity())
					.setCancelable(false)
					.setIcon(R.drawable.popup_comment)
					.setTitle(mActivity.getString(R.string.general_pop_up_title_oops))
					.setMessage(mActivity.getString(R.string.view_my_profile_edit_pop_up_no_name_body))
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					ad.show();	
					mSaveButton.setEnabled(true);
					mSaveButton.setText(R.string.view_my_profile_edit_button_save_profile);
				}

				else if (!app.getCurrentUser().isGirl() && !app.getCurrentUser().isBoy() && !mBoyRadio.isChecked() && !mGirlRadio.isChecked())
				{
					AlertDialog.Builder ad = new AlertDialog.Builder(getActivity())
					.setCancelable(false)
					.setIcon(R.drawable.popup_comment)
					.setTitle(mActivity.getString(R.string.general_pop_up_title_oops))
					.setMessage(mActivity.getString(R.string.view_my_profile_edit_pop_up_no_gender_body))
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					ad.show();	
					mSaveButton.setEnabled(true);
					mSaveButton.setText(R.string.view_my_profile_edit_button_save_profile);
				}
				else if (mUserBirthDateMillis == null)
				{
					AlertDialog.Builder ad = new AlertDialog.Builder(getActivity())
					.setCancelable(false)
					.setIcon(R.drawable.popup_comment)
					.setTitle(mActivity.getString(R.string.general_pop_up_title_oops))
					.setMessage(mActivity.getString(R.string.view_my_profile_edit_pop_up_invalid_age_body))
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					ad.show();	
					mSaveButton.setEnabled(true);
					mSaveButton.setText(R.string.view_my_profile_edit_button_save_profile);
				}
				else
				{
					// In the upload path, saveUser runs from the completion callback, passing the
					// avatar id kept from upload's return value.
					if (attachPicture && getPhotoFile().exists())
                    {
                        Att att = new Att(mActivity, getPhotoFile());

                        avatarId = att.upload(null, new FutureCallback() {
                            @Override
                            public void onCompleted(Exception pE, Object pO) {
                                Log.i("elimidate", "User Image uploaded");
                                saveUser(avatarId);
                            }
                        });
                    }
					else
                    {
                        // Without an upload, ShowNoPhotoAlert returns true and prompts for a photo
                        // when none is present; saveUser repeats the same check itself.
                        if(!ShowNoPhotoAlert())
                            saveUser(avatarId);
					}
					
					// The header is refreshed at once, while the save may still be waiting on the
					// upload.
					setAgeAndGenderInTitle();
				}
			}
		};
	}

    /**
     * The optional mask image is read from the app's private files directory.
     */
    private File getMaskFile()
    {
    	return mActivity.getBaseContext().getFileStreamPath("mask_file.png");
    }
	
	void setAgeAndGenderInTitle()
	{
		// Returns while detached because getString needs an attached fragment.
		if (isAdded() != true)
			return;

		// The city line is set only for a non-null, non-empty city that is not the literal text
		// "null".
		if (user.getUserDTO().getCity() != null
				&& !user.getUserDTO().getCity().equals("null")
				&& user.getUserDTO().getCity().length() > 0
				&& rootView != null)
		{
			TextView lDetailedInfo = (TextView) rootView.findViewById(R.id.detailedInfo);
			lDetailedInfo.setText(getString(R.string.general_location_near) + " " + user.getUserDTO().getCity());
		}	

		// With a birth date the header shows the age from User.getAge, for example "nick, 23";
		// without one it shows the default birthday text.
		String birthDate = mActivity.getString(R.string.view_my_profile_edit_birthday_default);
		if (mUserBirthDateMillis != null)
		{
			birthDate = String.valueOf(User.getAge(mUserBirthDateMillis));
		}

		String lUserName = mActivity.getString(R.string.view_my_profile_edit_name_default);
		// Names shorter than 2 characters show the default, matching the rule the save button
		// checks.
		if (mTextEditUsername.getText().length() >= 2)
			lUserName = mTextEditUsername.getText().toString();

		userNameHeader.setText(lUserName + ", " + birthDate);
	}

    /**
     * Joins the tags as "tag, " each, so a list a, b gives "a, b, "; an empty or missing list
     * gives "" and shows the default text. The isAdded and null checks let it be called before the
     * view exists.
     */
    public  void setTags()
	{
		String tags = "";
		if(mUserTagList != null)
			for(String tag : mUserTagList)
				tags += tag+", ";

		if (isAdded() && mUserTags != null)
		{
			if (tags.length() > 1)
				mUserTags.setText(tags);
			else
				mUserTags.setText(getString(R.string.view_my_profile_edit_tags_input_default));

		}
	}

	/**
	 * Watches the name field and refreshes the header after each edit.
	 */
	TextWatcher mTextWatcher = new TextWatcher()
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before,  int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s)
		{
			setAgeAndGenderInTitle();
		}
	};

	/**
	 * Returns without saving while no photo is present, and otherwise copies the form into the
	 * user's UserDTO.
	 */
	private void saveUser(String avatarId)
	{
        if(ShowNoPhotoAlert() == true)
            return;

		UserDTO innerUser = user.getUserDTO();

		if (mTextEditUsername.getText() != null)
			innerUser.setNick(mTextEditUsername.getText().toString().trim());

		innerUser.setBirth(mUserBirthDateMillis);

		innerUser.setTags(mUserTagList);

		if (mUserFact.getText() != null)
			innerUser.setAbout(mUserFact.getText().toString().trim());

		// Gender is written only when none is stored: the boy radio gives "male", anything else
		// gives "female".
		if(!app.getCurrentUser().isGirl() && !app.getCurrentUser().isBoy())
		{
			if (mBoyRadio.isChecked())
				innerUser.setGender("male");
			else
				innerUser.setGender("female");
		}

		if(avatarId.length()>2)
			innerUser.setAvatar(avatarId);

		// The user is saved locally and set on the app before the status check below.
		user.setUserDTO(innerUser);

		user.save();
		app.setUser(user);

		// On a first save from a non-active user, initialized becomes false and the DTO status
		// becomes "active" after the local save but before saveUserOnServer sends it; an active
		// user is marked initialized and onboarding ends.
		if(!app.getCurrentUser().getStatus().equals("active"))
		{
			app.getCurrentUser().setInitialized(false);
			user.getUserDTO().setStatus("active");
		}

		else
		{
			app.getCurrentUser().setInitialized(true);
			app.setOnboardingSuperProperty(false);
		}

		Log.d("elimidate", "birth date:" + mUserBirthDateMillis);

		user.saveUserOnServer(app);

		Map<String, String> props = new LinkedHashMap<String, String>();

        // The analytics "Source" is "Edit" from the main activity type and "Registration" from any
        // other.
        if (mActivity.mType.equals(BaseActivity.ACTIVITY_TYPE_MAIN))
            props.put("Source", "Edit");
        else
            props.put("Source", "Registration");

		app.addMixpanelEvent("Profile Saved", props);

		GCMRegistration.getInstance().registerGCMIfNotRegisteredYet(app);

		// From ProfileActivity, MainActivity starts with CLEAR_TOP and the profile activity
		// finishes; any other host is cast to MainActivity, its drawer is refreshed and this
		// fragment is popped.
		if (mActivity instanceof ProfileActivity)
		{
            Intent i = new Intent(this.app, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            mActivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            mActivity.finish();
		}
		else
		{
			((MainActivity)mActivity).RefreshDrawer();
			mActivity.getSupportFragmentManager().popBackStackImmediate();
		}

		// Contacts and favorites are reloaded after the navigation has been started.
		getContacts();

		app.loadFavorites();
	}
	
	/**
	 * Sends a "contact"/"get" request with ts 0. On a reply the app's contacts are cleared and
	 * refilled with each object entry whose modelName is "contact"; other entries are skipped, and
	 * with no reply the list is kept.
	 */
	private void getContacts()
	{
		JsonObject contact = new JsonObject();
		contact.addProperty("ts", 0);
		new ApiRequest(app, "contact", "get")
				.setParam("contact", contact)
				.setCallback(new FutureCallback<JsonObject>()
		 {
			 @Override
			 public void onCompleted(Exception e, JsonObject json)
			 {
				 if (json != null)
				 {
					 app.getContacts().clear();

					 for (Map.Entry<String, JsonElement> entry : json.entrySet())
					 {
						 JsonElement element = entry.getValue();

						 if (element.isJsonObject())
						 {
								 String modelName = ApiUtils.Json.getString(element.getAsJsonObject(), "modelName");
								 if (modelName != null && modelName.equals("contact")) {
									 app.addContact(new Contact(element.getAsJsonObject()));
								 }
						 }
					 }
				 }
				 Log.i("elimidate", "We got CONTACT LIST");
			 }
		 })
		.send();
	}

    /**
     * Returns true and shows the photo prompt when the private photo file is missing or the DTO
     * has no avatar; OK opens EditPhotoFragment, and the save button is restored either way.
     */
    private boolean ShowNoPhotoAlert() {
        if (!getPhotoFile().exists() || user.getUserDTO().getAvatar() == null) {
            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setIcon(R.drawable.popup_photo)
                    .setTitle(mActivity.getString(R.string.general_pop_up_title_oops))
                    .setMessage(mActivity.getString(R.string.view_my_profile_edit_pop_up_no_photo_body))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.switchFragment(new EditPhotoFragment());
                            dialog.dismiss();
                        }
                    });
            ad.show();
            mSaveButton.setEnabled(true);
            mSaveButton.setText(R.string.view_my_profile_edit_button_save_profile);

            return true;
        }

        return false;
    }

    /**
     * The private copy in the app files directory; getPhotoPath instead names the download target,
     * which is a different location.
     */
    public File getPhotoFile()
    {
        return this.app.getBaseContext().getFileStreamPath("profile_picture.jpg");
    }

	/**
	 * Uses the first non-null directory from the chain: external storage, external cache, internal
	 * cache, app pictures, then public pictures.
	 */
	public String getPhotoPath()
	{

		File directory = Environment.getExternalStorageDirectory();
		if (directory == null)
		{
			directory = mActivity.getExternalCacheDir();
		}
		if (directory == null)
		{
			directory = this.mActivity.getCacheDir();
		}
		if (directory == null)
		{
			directory = this.mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		}
		if (directory == null)
		{
			directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}

		File photoFile = new File("" + directory + File.separatorChar + "profile_picture.jpg");
		return photoFile.getAbsolutePath();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Resets the shared tag list to the user's stored tags, so tag edits that were not saved
		// are dropped when the fragment leaves.
		if (this.user.getTags() != null)
			ProfileFragment.mUserTagList = new ArrayList<String>(this.user.getTags());
		if (mLocationClient != null && mLocationClient.isConnected())
			mLocationClient.disconnect();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The menu is cleared first, and the profile menu, including account removal, is added
		// only for active users.
		menu.clear();
		if(user.getStatus().equals("active"))
			inflater.inflate(R.menu.my_profile, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Deleting needs two confirmations: this dialog, then the one in removeAccount.
			// Returns false after showing it.
			case R.id.action_remove_account:
				AlertDialog.Builder ad = new AlertDialog.Builder(mActivity)
						.setCancelable(false)
						.setTitle(mActivity.getString(R.string.view_my_profile_edit_pop_up_delete_account1_title))
						.setMessage(mActivity.getString(R.string.view_my_profile_edit_pop_up_delete_account1_body))
						.setPositiveButton(R.string.general_button_yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{

								app.addMixpanelEvent("Delete Account", null);
								removeAccount();

								dialog.dismiss();
							}
						}).setNegativeButton(R.string.general_button_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								dialog.dismiss();
							}
						});
				iDialog = ad.create();
				iDialog.show();

				return false;
			case android.R.id.home:
				// Outside MainActivity there is no break, so this case falls through to default
				// and returns false.
				if (mActivity instanceof MainActivity)
				{
					mActivity.getSupportFragmentManager().popBackStackImmediate();
					return true;
				}
			default:
				return false;
		}
	}

	/**
	 * The second confirmation; only its yes button sends the close request, and this dialog is not
	 * stored in iDialog.
	 */
	private void removeAccount()
	{

		AlertDialog.Builder ad = new AlertDialog.Builder(mActivity)
				.setCancelable(false)
				.setTitle(mActivity.getString(R.string.view_my_profile_edit_pop_up_delete_account1_title))
				.setMessage(mActivity.getString(R.string.view_my_profile_edit_pop_up_delete_account2_body))
				.setPositiveButton(R.string.general_button_yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Logout happens when the request completes without an error; on one the
						// account stays and the user is told.
						new ApiRequest(mActivity, "user", "close")
								.setCallback(new FutureCallback<JsonObject>()
						{
							@Override
							public void onCompleted(Exception e, JsonObject jsonObject)
							{
								if (e != null)
								{
									Toast.makeText(mActivity, mActivity.getString(R.string.pop_up_problem_connecting_server_body), Toast.LENGTH_SHORT).show();
									return;
								}
								((MyApplication) mActivity.getApplication()).logoutUser(mActivity);

								// The Facebook session is logged out only if a token exists, and
								// the login screen then opens with CLEAR_TASK so no earlier screen
								// stays behind it.
								if (AccessToken.getCurrentAccessToken() != null)
								LoginManager.getInstance().logOut();
								Intent intent = new Intent(mActivity, LoginActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							}
						}).send();
					}
				}).setNegativeButton(R.string.general_button_no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
		ad.show();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Dismisses the first delete dialog when the fragment pauses.
		if (iDialog != null)
			iDialog.dismiss();
	}
}
