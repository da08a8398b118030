/*
 * Shows a list of users, each row with nick and age, an accent frame in the user's favorite color
 * and a portrait loaded by user id. Row views are inflated once and reused through a ViewHolder
 * kept in the view's tag. Each bind rewrites the name, the color and the image, so nothing from a
 * recycled row's previous user stays visible.
 */
package com.evtevik.android.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevik.android.R;
import com.evtevik.android.data.User;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.utils.ImagePopulator;

import java.util.List;

public class PeopleAdapter extends ArrayAdapter<UserDTO> {
	
	
	List<UserDTO> items;
	FragmentActivity mActivity;
	int layoutResourceId;    

	public PeopleAdapter(FragmentActivity pActivity, int resource, List<UserDTO> objects) {
		super(pActivity, resource, objects);
		
		items = objects;
		mActivity = pActivity;
		layoutResourceId = resource;    

	}
	  
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ViewHolder holder; 

		if (v == null) {

			LayoutInflater vi = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v = vi.inflate(layoutResourceId, null);
	    	
	    	holder = new ViewHolder();
		    holder.mName = (TextView)v.findViewById(R.id.textViewName);
		    holder.mImage = (ImageView)v.findViewById(R.id.imageViewPortrait);
		    holder.layoutColorAccent = (FrameLayout)v.findViewById(R.id.layout_frame_color);
		  
		    v.setTag(holder);
	    } else
	    	holder = (ViewHolder)v.getTag();

		UserDTO profile = items.get(position);
	    holder.mName.setText(profile.getNick() + ", " + User.getAge(profile.getBirth()));
		GradientDrawable backGround = (GradientDrawable) holder.layoutColorAccent.getBackground();
		// Adding 0xff000000 makes the stored RGB favorite color fully opaque before it tints the
		// frame's shape drawable.
		backGround.setColor(0xff000000 + profile.getFavcolor());
		// The portrait is requested by user id at size 80, larger than the 60 used for contact
		// cells.
		ImagePopulator.insertPortraitToImageView(mActivity, holder.mImage, profile.get_id(), 80);

		return v;

	}

	/**
	 * Holds the three child views found at inflation so that rebinding a recycled row skips the
	 * lookups.
	 */
	public static class ViewHolder
	{
		public TextView	mName;
		public ImageView	mImage;
		public FrameLayout  layoutColorAccent;
	}

}
