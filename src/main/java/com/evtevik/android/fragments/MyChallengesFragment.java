/*
 * Shows the current user's game templates as up to three rows, and fills the remaining slots with
 * rows that open the template editor empty. onCreateView stores the activity and application,
 * inflates the layout, places a PeopleFilterFragment in the filters frame and then builds the
 * rows. PopulateTemplates and onResume depend on the fields that onCreateView sets. onResume
 * switches the action bar to an up arrow and sets the title, and onOptionsItemSelected treats that
 * up button as a pop of the back stack. Each row click records an analytics event and then hands a
 * new editor fragment to MainActivity.
 */
package com.evtevik.android.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.data.Gametpl;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.utils.DrawableUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class MyChallengesFragment extends Fragment {
    
    /**
     * These fields are set in onCreateView, which runs before onResume, so onResume and the row
     * listeners find them filled.
     */
    FragmentActivity mActivity;
    MyApplication mApplication;
    
    View mRootView;
    
    LinearLayout mTemplatesLayout;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without the options-menu flag set after this call, this fragment's onOptionsItemSelected
        // gets no callbacks, including the one for the home button.
        super.onCreate(savedInstanceState);
        
        //menu section is ready here:
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Only MainActivity offers setHamburgerToArrow, so the action bar changes apply only to
        // that host, while the title below is set for any host activity.
        if (mActivity instanceof MainActivity){
            mActivity.getActionBar().setHomeButtonEnabled(true);
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
            
            ((MainActivity)mActivity).setHamburgerToArrow(true);
        }
        mActivity.setTitle( mActivity.getString( R.string.view_template_title ));  
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // Starts as handled; only the home branch outside MainActivity and the default branch
        // change it.
        boolean lResult = true;
        
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button; go back one step in the back stack.
                if (mActivity instanceof MainActivity){
                    // The pop runs synchronously and returns to whichever fragment was shown
                    // before this one.
                    mActivity.getSupportFragmentManager().popBackStackImmediate();
                } else {
                    // Returning false marks the up press as not handled by this fragment.
                    lResult = false;
                }
                //TODO: look for a way to save text changes and return
                
                break;
            default:
                lResult = super.onOptionsItemSelected(item);
        }
        
        return lResult;
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        
        // The application is cast to MyApplication, so the host must use that Application class.
        mActivity = getActivity();
        mApplication = ((MyApplication)mActivity.getApplication());
        
        mRootView = inflater.inflate(R.layout.fragment_my_challenges, container, false);
       
        
        mTemplatesLayout = (LinearLayout)mRootView.findViewById(R.id.templatesLayout);
        
        
        //put the filters in
        PeopleFilterFragment lFilterDialog =  new PeopleFilterFragment();
        // The child fragment manager ties the filter fragment to this fragment's lifecycle, and
        // replace removes any fragment already held by filtersFrame before adding the new one.
        getChildFragmentManager().beginTransaction().replace(R.id.filtersFrame, lFilterDialog).commit();
        
        // Rows are built only after mTemplatesLayout has been looked up, because each row is
        // appended to it.
        PopulateTemplates();
        
        return mRootView;
    }
    
    
    
    private void PopulateTemplates(){
        // The templates come from the current user, and a user with no templates gets three create
        // rows.
        final UserDTO lUserDTO = mApplication.getCurrentUser().getUserDTO();

        
        LayoutInflater vi;
        View lRow;
        vi = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //fill the three template slots, existing templates first
        for (int i=0;i<3;i++){
            
            
            // Slot i shows the template at index i when one exists. With one template, slot 0
            // shows it and slots 1 and 2 show create rows; with five templates only the first
            // three appear.
            if (lUserDTO.getGametpls().size() > i){
                
                //render a template
                lRow = vi.inflate(R.layout.cell_game_template, null);
                // Declared final inside the loop so each click listener captures its own template.
                final Gametpl lGametpl = lUserDTO.getGametpls().get(i);
                
                // When the container is missing, the row is left unfilled, and the check before
                // addView also leaves it out.
                if (lRow != null && mTemplatesLayout != null){
                    //populate the view
                    View lFrameColor = lRow.findViewById(R.id.layout_frame_color);
                    //NB  place the color background with full opacity
                    lFrameColor.setBackgroundDrawable ( new ColorDrawable(0xFF000000 + lUserDTO.getFavcolor()) );
                
                    ImageView imageViewType = (ImageView)lRow.findViewById(R.id.imageViewTaskType);
                    // The icon gets the raw favorite color, while the frame above adds 0xFF000000
                    // to it, so a favcolor of 0x3366CC becomes the opaque 0xFF3366CC.
                    imageViewType.setImageDrawable( new DrawableUtils().getTaskTypeDrawable(mActivity, lGametpl.getTaskType(), lUserDTO.getFavcolor()));
                    
                    //TODO: show game type label
                
                    //insert template ID
                    lRow.setTag(lGametpl.getId());
                    
                    //insert question
                    TextView lTextQuestion = (TextView)lRow.findViewById(R.id.textViewQuestion);
                    lTextQuestion.setText( lGametpl.getQuestion());
                    
                    
                    //WARNING: I need to get the reference to the current template into the click listener.
                    lRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            
                            final Bundle bdl = new Bundle();
                            // The editor receives only the template id under ARG_TEMPLATE_ID; the
                            // create row below passes no arguments bundle at all.
                            bdl.putString(CreateOrEditGameTemplateFragment.ARG_TEMPLATE_ID, lGametpl.getId());
                            
                            CreateOrEditGameTemplateFragment lTemplateFragment = new CreateOrEditGameTemplateFragment();
                            lTemplateFragment.setArguments(bdl);
                            
                            //send mixpanel
                            Map<String, String> props = new LinkedHashMap<>();
                            props.put("Source", "My Game Templates");
                            props.put("Action", "Edit");
                            // Edit and Create share one event name and are told apart by the
                            // Action property; LinkedHashMap keeps the properties in insertion
                            // order.
                            mApplication.addMixpanelEvent("View Edit Game Template", props);
                            
                            ((MainActivity)mActivity).switchFragment(lTemplateFragment);
                            
                        }
                    });
                }
                
            } else {
                //render cell to add a template
                
                lRow = vi.inflate(R.layout.cell_add_template, null);
                
                //NB set icons or colors in the create cell
                if (mApplication.getCurrentUser().isBoy()){
                    ((ImageView)lRow.findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.boy_create_template);
                    // Only boy users get the alternate icon and color strip; for other users the
                    // layout's own defaults stay.
                    lRow.findViewById(R.id.view_player_color).setBackgroundColor(getResources().getColor(R.color.boy_base));
                }
                
                lRow.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View arg0) {
                        //WARNING: check for duplicates
                        
                        
                        Map<String, String> props = new LinkedHashMap<>();
                        props.put("Source", "My Game Templates");
                        props.put("Action", "Create");
                        mApplication.addMixpanelEvent("View Edit Game Template", props);

                        ((MainActivity)mActivity).switchFragment(new CreateOrEditGameTemplateFragment());
                        

                    }
                });
            }
            
            // Both branches end here, so each pass of the loop appends one row in slot order.
            if (lRow != null && mTemplatesLayout != null){
                //add to layout
                mTemplatesLayout.addView(lRow);
            }
        }
        
        
    }
    
    
}
