/*
 * Feeds a navigation drawer whose labels come from a string array resource and whose icons come
 * from a fixed list of four drawables, paired by position. The list stays empty until a user is
 * set, because the count depends on it. Once a user is set, their gender picks the icon tint, and
 * rows that isEnabled rejects get a darker tint.
 */
package com.evtevik.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevik.android.R;
import com.evtevik.android.data.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawerAdapter extends BaseAdapter{
	private Context context; 
	private LayoutInflater li;
	private final List<String>	items;
	private final List<Integer> icons;
	private User user;
	
	public static final int DRAWER_ITEM_SETTINGS = 0;
	public static final int DRAWER_ITEM_SEARCH = 1;
	public static final int DRAWER_ITEM_MY_GAMES = 2;
	public static final int DRAWER_ITEM_MESSAGES = 3;
	public static final int DRAWER_ITEM_HOME = 4;
	
	public DrawerAdapter(Context c, User user){
		context = c;
		this.user = user;
		items = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.drawer_items)));
		icons = new ArrayList<Integer>();
		icons.add(R.drawable.drawer_find);
		icons.add(R.drawable.drawer_games);
		icons.add(R.drawable.drawer_messages);
		icons.add(R.drawable.drawer_home);
		
		if (user != null)
			setUser(user);
	}
	
	/**
	 * Only stores the user; a drawer already on screen shows the change only after the adapter is
	 * told its data changed.
	 */
	public void setUser(User user) {
		this.user = user;
	}
	
	/**
	 * Returns 0 while no user is set, which hides every drawer row.
	 */
	@Override
	public int getCount() {return user == null ? 0 : items.size();}

	@Override
	public String getItem(int position) {return  position < getCount() ? items.get(position) : null;}

	/**
	 * Ids start at 1, the same one-based numbering that isEnabled switches on.
	 */
	@Override
	public long getItemId(int position) {return position + 1;}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(li == null)
			li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View itemView = li.inflate(R.layout.drawer_list_item, parent, false);
		TextView tv = (TextView)itemView.findViewById(R.id.textViewDrawerItem);
		ImageView imgIcon = (ImageView) itemView.findViewById(R.id.icon);

		int iconColor;
		
		if (user.isGirl()) 
			iconColor = context.getResources().getColor(R.color.girl_base);
		else
			iconColor = context.getResources().getColor(R.color.boy_base);

		if(itemView != null && position < this.getCount()){
			tv.setText(getItem(position));
			imgIcon.setImageResource(icons.get(position));

			// Halving the HSV value darkens the tint but keeps its hue, e.g. a value of 0.8
			// becomes 0.4.
			if (!isEnabled(position)) {
				float[] hsv = new float[3];
				Color.colorToHSV(iconColor, hsv);
				hsv[2] *= 0.5f; // value component
				iconColor = Color.HSVToColor(hsv);
			}
			
			imgIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

		}
		return itemView;
	}
	
	/**
	 * Without a user no row is enabled. Otherwise the position is shifted to one-based, and only
	 * position 6 (case 7) returns false; every other case returns true.
	 */
	@Override
	public boolean isEnabled(int position) {
		
		if (user == null)
			return false;
		else 
			switch (position + 1) {
				case DRAWER_ITEM_SETTINGS:
					return true;
				case DRAWER_ITEM_SEARCH:
					return true;
				case DRAWER_ITEM_MY_GAMES:
					return true;
				case 7:
					return false;
				default:
					return true;
			}
  }

}
