/*
 * Pages through game templates, one page per template, each showing the template's user in a new
 * round-picture fragment.
 */
package com.evtevik.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.evtevik.android.data.GameTemplates;
import com.evtevik.android.fragments.PictureBigRoundedFragment;

public class GamesPropositionAdapter extends FragmentStatePagerAdapter{
	
	GameTemplates mTemplates;
	
	public GamesPropositionAdapter(FragmentManager fm, GameTemplates pTemplates) {   

    	super(fm);
    	mTemplates = pTemplates;

	}
	
    @Override
    public int getCount() {
        return  mTemplates.getGametpls().size();
    }
    
    @Override
    public Fragment getItem(int position) {
 
    	PictureBigRoundedFragment lProfileFragment;
		if(mTemplates == null)
			lProfileFragment = null;
		else {
			lProfileFragment = new PictureBigRoundedFragment();
			// The template's user id is the key into the templates' user map; a key that is not in
			// the map hands the fragment null.
			lProfileFragment.setUser2Show(mTemplates.getGametpls_users().get(mTemplates.getGametpls().get(position).getUser_id()));
		}

        return lProfileFragment;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

      	super.destroyItem(container, position, object);
      
    }
    
    /**
     * Returning POSITION_NONE makes the pager drop and rebuild every page after
     * notifyDataSetChanged, so replaced templates appear.
     */
    @Override
    public int getItemPosition(Object object){
    	return PagerAdapter.POSITION_NONE;
    }
    
}
