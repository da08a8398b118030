/*
 * Abstract base for fragment-hosting activities. Subclasses must supply fragment switching and the
 * hamburger/arrow toggle, and mType holds one of the two type strings declared here.
 */
package com.evtevik.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {

	public String mType;
	public static String ACTIVITY_TYPE_MAIN = "main";
	public static String ACTIVITY_TYPE_PROFILE = "profile";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public abstract void switchFragment(Fragment pFragment);
	public abstract void setHamburgerToArrow(boolean pInNotMain);
}
