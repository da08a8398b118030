/*
 * Builds rows for finished games, seen from the current user taken from the application at
 * construction. People are looked up by id in a user list that can grow through addUsers, and a
 * game's owner must resolve before its row is drawn. The branch taken depends on whether the
 * current user owns the game. A player sees the owner, and an owner sees the winner or, when there
 * is none, the first player found. That choice sets the name, the location, the accent color and
 * the avatars, and row views are reused through a ViewHolder kept in each view's tag.
 */
package com.evtevik.android.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.Stream.StreamParser;
import com.evtevik.android.customs.MultiAvatarImage;
import com.evtevik.android.data.GameDTO;
import com.evtevik.android.data.User;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class GamesListAdapter extends ArrayAdapter<GameDTO>{
	
	MyApplication app;
	int layoutResourceId;    
	Context mContext;
	List<UserDTO> mUsers;
	PrettyTime mPrettyTime;
	
	/**
	 * Same list object that is handed to the superclass, so appending to it also changes what the
	 * adapter's count sees.
	 */
	private List<GameDTO>  mEntries; 
	User	mUser;
	
	public GamesListAdapter(Context context, int resource, List<GameDTO> objects,  List<UserDTO> pUsers) {
		super(context, resource, objects);
		
		mUsers = pUsers;
		layoutResourceId = resource;    
		mContext = context;
		mEntries = objects;
		app = (MyApplication)mContext.getApplicationContext();
		mPrettyTime = new PrettyTime();
	    if(app != null)
	    	mUser = app.getCurrentUser();


	}
		
	  /**
	   * Appends to the shared entry list and ignores null or empty input; the list on screen
	   * refreshes only after notifyDataSetChanged.
	   */
	  public void addGames(List<GameDTO> pEntries)
	  {
	    
	    // Add on the new entries
	    if(pEntries != null  && pEntries.size() > 0)
	    	mEntries.addAll(pEntries);	    
	  }
	  
	  public void addUsers(List<UserDTO> pUsers)
	  {
		  if(pUsers != null  && pUsers.size() > 0)
			  mUsers.addAll(pUsers);	    
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {

	    View v = convertView;
	    ViewHolder holder;

	    // Only a fresh inflation does the view lookups and creates a StreamParser; recycled views
	    // reuse what their tag holds.
	    if (v == null) {

	      LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      v = vi.inflate(layoutResourceId, null);
	    	
	      holder = new ViewHolder();
	      holder.mName = (TextView)v.findViewById(R.id.textViewName);	   
	      holder.mLocation = (TextView)v.findViewById(R.id.textViewLocation);
	      holder.mTimestamp = (TextView)v.findViewById(R.id.textViewTimestamp);
	      holder.mImage = (MultiAvatarImage)v.findViewById(R.id.frame_image);
	      holder.mImageWinNoWinner = (ImageView)v.findViewById(R.id.imageViewWinLoose);
	      holder.layoutColorAccent = (FrameLayout)v.findViewById(R.id.layout_frame_color);
	      holder.mLayoutWinNoWiner = (FrameLayout)v.findViewById(R.id.layout_info_icon);

	      holder.lStreamParser = new StreamParser(mContext, mUser);
	      
	      v.setTag(holder);
	    }
	    else
	      holder = (ViewHolder)v.getTag();

	    GameDTO lGameDTO = mEntries.get(position);
	    List<UserDTO> lPlayers = new ArrayList<UserDTO>();
	    // Starts as the game owner; the owner branch below replaces it with the winner or the
	    // first player when they resolve.
	    UserDTO lOtherGuy = getUserById(lGameDTO.getOwnerId());
	    UserDTO lTmpUser = null;
		int cellColor ;
		boolean IamWinner = false;
		String lLocation = " " + mContext.getString(R.string.general_label_location_unknown); 

		if(!lGameDTO.amIOwner(mUser.getId()))
		{
			// I'm player
			holder.mName.setText(lOtherGuy.getNick() + ", " + User.getAge(lOtherGuy.getBirth()));
			holder.mLocation.setVisibility(View.VISIBLE);
			lPlayers.add(lOtherGuy);
			IamWinner = false;
			
			// The current user won only when the winner id equals their id; the cell then takes
			// the owner's favorite color, and otherwise a neutral theme color.
			if(lGameDTO.getWinnerId() != null && lGameDTO.getWinnerId().equals(mUser.getId()))
			{
				cellColor = lOtherGuy.getFavcolor();
				holder.mImageWinNoWinner.setImageResource(R.drawable.game_winner_small);
				IamWinner = true;
			}
			else
			{
				cellColor = mContext.getResources().getColor(R.color.ui_secondary_text);
				holder.mImageWinNoWinner.setImageResource(R.drawable.game_noresult);
			}
			
			if ( holder.mImage != null && lPlayers != null)
				holder.mImage.populateMultiView(lPlayers, cellColor, !IamWinner, false);

		} else {
			// I'm game owner
			
			// I have to check that there's really a winner
			if(lGameDTO.getWinnerId() == null){
				holder.mName.setText(mContext.getString(R.string.view_my_games_history_no_winner));
				if(lGameDTO.getPlayers().size() > 0)
					lTmpUser = getUserById(lGameDTO.getPlayers().keySet().toArray()[0].toString());
				if(lTmpUser != null)
					lOtherGuy = lTmpUser;
				cellColor = mContext.getResources().getColor(R.color.ui_secondary_text);
				holder.mImageWinNoWinner.setImageResource(R.drawable.game_noresult);
				holder.mLocation.setVisibility(View.GONE);
			}
			else
			{
				lTmpUser = getUserById(lGameDTO.getWinnerId());
				if(lTmpUser != null)
					lOtherGuy = lTmpUser;
				holder.mName.setText(lOtherGuy.getNick() + ", " + User.getAge(lOtherGuy.getBirth()));
				cellColor = lOtherGuy.getFavcolor();
				holder.mImageWinNoWinner.setImageResource(R.drawable.game_winner_small);
				holder.mLocation.setVisibility(View.VISIBLE);
				
			}

			// Avatars include every player whose id resolves in the user list; unknown ids are
			// skipped.
			for (String playerId : lGameDTO.getPlayers().keySet())
			{
				lTmpUser = getUserById(playerId);

				if (lTmpUser != null) 
					lPlayers.add(lTmpUser);
			}

			GradientDrawable background = (GradientDrawable) holder.mLayoutWinNoWiner.getBackground();
			background.setColor(0xff000000 + cellColor);

			if (holder.mImage != null && lPlayers != null)
				holder.mImage.populateMultiView(lPlayers, cellColor, lGameDTO.getWinnerId(), true, false);
		}

		// Now we set the background color for the win/no-winner icon
		GradientDrawable background = (GradientDrawable) holder.mLayoutWinNoWiner.getBackground();
		// Adding 0xff000000 gives full opacity to a favorite color stored as plain RGB, e.g.
		// 0x3366CC becomes 0xFF3366CC.
		background.setColor(0xff000000 + cellColor);
		
		// With city Lyon and country France the text is " Lyon, France". With no city the
		// unknown-location label stays, and a country is still appended after a comma.
		if(lOtherGuy.getCity() != null) lLocation = " " + lOtherGuy.getCity();
		if(lOtherGuy.getCountry() != null) lLocation += ", " + lOtherGuy.getCountry();
		holder.mLocation.setText(lLocation);
		
		String s = TimeFormatter.StringOfMillis(mContext, lGameDTO.getTs());
		holder.mTimestamp.setText(mContext.getString(R.string.view_my_games_history_finished_android) + " " + s);

		holder.layoutColorAccent.setBackgroundColor(0xff000000 + cellColor);

	    return v;
	    
	  }

	  /**
	   * Scans the user list in order and returns the first user whose id equals the given one, or
	   * null when none matches.
	   */
	  private UserDTO getUserById(String pOwnerId) {
		for ( UserDTO dto : mUsers) {
			if (dto.get_id().equals(pOwnerId))
				return dto;
		}

		return null;
	}

		  /**
		   * Caches a row's child views so recycled rows skip findViewById; one instance is stored
		   * in each inflated view's tag.
		   */
		  public static class ViewHolder
	  {
	 
		public TextView		mName;
	    public TextView		mLocation;
	    public TextView		mTimestamp;
	    public MultiAvatarImage	mImage;
	    public ImageView	mImageWinNoWinner;
	    public FrameLayout  layoutColorAccent;
	    public FrameLayout  mLayoutWinNoWiner;
	    
	    StreamParser		lStreamParser;
	  }

}
