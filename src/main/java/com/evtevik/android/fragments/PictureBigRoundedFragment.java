/*
 * Shows one user's profile header. The picture-and-name area is sized to half the screen height,
 * with a blurred background, a portrait inside a frame tinted with the user's favourite colour,
 * and a semi-transparent colour overlay. onCreate keeps the activity and the application, then
 * onCreateView inflates the layout, binds views with ButterKnife and fills them from mUser2Show.
 * setUser2Show must therefore be called before the view is created, or nothing is filled. Tapping
 * the portrait opens OtherProfileFragment for the same user on MainActivity's back stack.
 */
package com.evtevik.android.fragments;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.customs.FixedAspectLayout;
import com.evtevik.android.data.User;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.utils.ImagePopulator;

public class PictureBigRoundedFragment extends Fragment {

	FragmentActivity mActivity;
	MyApplication mApplication;
	User mUser;
    /**
     * The profile to display. It is set from outside through setUser2Show and read only when the
     * view is built and when the portrait is tapped.
     */
    UserDTO mUser2Show;
	@InjectView(R.id.player_background)
	ImageView mPlayerBackground;
	@InjectView(R.id.picture_of_player)
	ImageView mPictureOfPlayer;
	@InjectView(R.id.picture_frame)
	FixedAspectLayout mPictureFrame;
	@InjectView(R.id.layout_with_user_color)
	LinearLayout mLayoutWithUserColor;
	@InjectView(R.id.layout_picture_and_name)
	FrameLayout mLayoutPictureAndName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mActivity = getActivity();
		// The cast requires the app's application class to be MyApplication.
		mApplication = (MyApplication) mActivity.getApplicationContext();
		if (mApplication != null) {
			mUser = mApplication.getCurrentUser();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_profile_and_game, container, false);
		ButterKnife.inject(this, view);
		// Must run after inject, because it reads the bound view fields.
		fillViewWithData();
		return view;
	}

	private void fillViewWithData() {
        // With no user set, the views keep their layout defaults and the portrait gets no click
        // listener.
        if (mUser2Show !=null) {
            UserDTO userData = mUser2Show;

            DisplayMetrics displaymetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // On a display 1920 pixels high, the picture-and-name area becomes 960 pixels tall.
            int lHeightPixels = displaymetrics.heightPixels;

            ViewGroup.LayoutParams params = mLayoutPictureAndName.getLayoutParams();
            // Changes the height to the specified *pixels*
            params.height = lHeightPixels / 2;
            mLayoutPictureAndName.setLayoutParams(params);

            // Adds an alpha of 0x88 to the favourite colour. For example, favcolor 0x3366CC gives
            // 0x883366CC, a half-transparent tint.
            mLayoutWithUserColor.setBackgroundColor(0x88000000+userData.getFavcolor());
            ImagePopulator.insertPortraitToImageView(mActivity, mPictureOfPlayer, userData.get_id(),155);
            ImagePopulator.insertBlurredBitmapToImageViewWithLink(mActivity, mPlayerBackground, userData.get_id(),80);
            // mutate() gives this view its own drawable state, so recolouring does not change
            // other views that share the same background resource. The cast requires the frame's
            // background to be a GradientDrawable.
            GradientDrawable backgroundF = (GradientDrawable) mPictureFrame.getBackground().mutate();
            // Same colour as the overlay but fully opaque, for example 0xFF3366CC.
            backgroundF.setColor(0xFF000000 + userData.getFavcolor());

            mPictureOfPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a full profile for the same user. The cast requires the host activity
                    // to be MainActivity, and the back stack entry lets Back return here.
                    OtherProfileFragment targetFragment = new OtherProfileFragment();
                    targetFragment.setUser2Show(mUser2Show);
                    ((MainActivity)mActivity).switchFragmentAndAddToBackstack(targetFragment);
                }
            });
        }
	}

    public void setUser2Show(UserDTO pUser2Show) {
        this.mUser2Show = pUser2Show;
    }


    @Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulls the bound fields after the view hierarchy is torn down, so the fragment does not
		// keep it alive.
		ButterKnife.reset(this);
	}

}
