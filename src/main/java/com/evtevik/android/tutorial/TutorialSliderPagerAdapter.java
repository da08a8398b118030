/*
 * Supplies the tutorial pager with one page per entry of the tutorial_steps string array. Each
 * page is a new TutorialFragment that is told its position through the "object" argument, and the
 * same array gives the page titles.
 */
package com.evtevik.android.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.evtevik.android.R;
import com.evtevik.android.fragments.TutorialFragment;

public class TutorialSliderPagerAdapter extends FragmentStatePagerAdapter {

	public static final String ARG_OBJECT = "object";
	private FragmentActivity mActivity; 
	/**
	 * Loaded once in the constructor. Its length is the page count, so positions passed to getItem
	 * and getPageTitle run from 0 to length minus one.
	 */
	String[] TUTORIAL_SECTION_NAMES;
	
	public String[] getTUTORIAL_SECTION_NAMES() {
		return TUTORIAL_SECTION_NAMES;
	}

	public TutorialSliderPagerAdapter(FragmentActivity pActivity) {
		super(pActivity.getSupportFragmentManager());
		
		mActivity = pActivity;
		TUTORIAL_SECTION_NAMES = mActivity.getResources().getStringArray(R.array.tutorial_steps);
	}

	@Override
	public Fragment getItem(int i) {
		// A new fragment is built on every call and carries only its index, so the fragment must
		// build its content from ARG_OBJECT.
		Fragment lFragment = new TutorialFragment();
		Bundle b = new Bundle();
		
		b.putInt(ARG_OBJECT, i);
		lFragment.setArguments(b);
		return lFragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);

	}

	
	@Override
	public int getCount() {
		return TUTORIAL_SECTION_NAMES.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TUTORIAL_SECTION_NAMES[position];
	}
	
	

}
