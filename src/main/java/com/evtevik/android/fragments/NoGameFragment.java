/*
 * Shows the cached user's card with color, portrait, nick and city, or sends the app back to the
 * stream when no user is cached. onCreate stores the application and activity. onCreateView builds
 * the card from the cached user. onResume sets the action bar and title and hides MainActivity's
 * loading animation. The profile button and the portrait both call showProfile, which passes the
 * cached user's id to MainActivity.
 */
package com.evtevik.android.fragments;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.utils.ImagePopulator;

public class NoGameFragment extends Fragment {

    View rootView;
    private MyApplication app;
    FragmentActivity mActivity;
    FrameLayout lBackground; 
    Button mProfileButton;
    ImageView portrait;
    /**
     * Read once in onCreateView; showProfile uses it to open the profile of the user on screen.
     */
    UserDTO tmpUser;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        app = (MyApplication)getActivity().getApplication();
        mActivity = getActivity();
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_no_game, container, false);
        
        mProfileButton = (Button)rootView.findViewById(R.id.buttonProfile);
        mProfileButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                showProfile();
            }
        });
        
        lBackground = ((FrameLayout)rootView.findViewById(R.id.layout_to_be_colored));
        
        portrait = ((ImageView)rootView.findViewById(R.id.imageViewPhoto));
        
        tmpUser = app.getCachedUser();
        
        if (tmpUser != null){
        
            //set the background color
            GradientDrawable background=(GradientDrawable)lBackground.getBackground();
            background.setColor(0xff000000 + tmpUser.getFavcolor());
            
            LinearLayout lWhiteBack = (LinearLayout)rootView.findViewById(R.id.layoutGirlInfo);
            
            // The 0x77 alpha makes this panel partly see-through, so a favcolor of 0x3366CC gives
            // 0x773366CC over the opaque background.
            lWhiteBack.setBackgroundDrawable(new ColorDrawable(0x77000000 + tmpUser.getFavcolor()));
    
            ImagePopulator.insertPortraitToImageView(mActivity, portrait, tmpUser.get_id(), 100);
            
            
            TextView ownerNick = (TextView)rootView.findViewById(R.id.textGirlInfoName);
            ownerNick.setText(tmpUser.getNick());
            
            //show the city of the user
            TextView ownerLocation = (TextView)rootView.findViewById(R.id.textGirlInfoLocationInfo);
            ownerLocation.setText(tmpUser.getCity());
            
            // A null, empty or whitespace-only city hides the text with INVISIBLE, which keeps its
            // space in the layout.
            if(tmpUser.getCity() ==null || tmpUser.getCity().trim().length() < 1){
                ownerLocation.setVisibility(View.INVISIBLE);
            }
    
            portrait.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View pView) {
    
                    showProfile();
                    
                }
            });
        }else{
            //if there is no cached user, go back to stream
            ((MainActivity)mActivity).switchFragment(new StreamFragment());
        }
        
       
        return rootView;
    }

    
    @Override
    public void onResume() {
        super.onResume();
        
        // This passes false to setHamburgerToArrow while still enabling the home and up display,
        // unlike the template list, which passes true.
        if (mActivity instanceof MainActivity){
            mActivity.getActionBar().setHomeButtonEnabled(true);
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
            ((MainActivity)mActivity).setHamburgerToArrow(false);
        }
        mActivity.setTitle( mActivity.getString( R.string.view_game_proposition_title ));      
        
        if (mActivity instanceof MainActivity){
            ((MainActivity)mActivity).showLoadingAnimation(false);
        }
        
    }
    
    private void showProfile() {

        // Outside MainActivity, a click on the button or portrait does nothing.
        if (mActivity instanceof MainActivity){
            ((MainActivity)mActivity).DisplayUserInfo( tmpUser.get_id() );
        }
    }

}
