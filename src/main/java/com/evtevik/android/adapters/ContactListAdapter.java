package com.evtevik.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.data.Contact;
import com.evtevik.android.data.ContactDTO;
import com.evtevik.android.data.User;
import com.evtevik.android.utils.HashString;
import com.evtevik.android.utils.ImagePopulator;
import com.evtevik.android.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Contact list adapter. The constructor sorts the caller's list in place, because contacts is the
 * same list object as the one passed in. Each cell is inflated fresh and convertView is not
 * reused.
 */
public class ContactListAdapter extends BaseAdapter{
	
	private ArrayList<Contact> contacts = new ArrayList<Contact> ();
	private Context mContext;
	PrettyTime mPrettyTime;

	
	public ContactListAdapter(Context context, ArrayList<Contact> pContacts){
		mContext = context;
		contacts = pContacts;
		// When both contacts have a last message, the larger timestamp sorts first. Contacts with
		// no last message sort before those with one; two such contacts, or equal timestamps,
		// give 0.
		Collections.sort(contacts, new Comparator<Contact>() {
			@Override
			public int compare(Contact pContact, Contact pContact2) {
				int res = 0;
				// we want to organize incoming messages the other way around
				if(pContact.getInnerContact().getLastmsg() != null &&
						pContact2.getInnerContact().getLastmsg() != null && 
						pContact.getInnerContact().getLastmsg().getTs() > pContact2.getInnerContact().getLastmsg().getTs())
					res = -1;
				else if (pContact.getInnerContact().getLastmsg() != null &&
						pContact2.getInnerContact().getLastmsg() != null &&
						pContact.getInnerContact().getLastmsg().getTs() < pContact2.getInnerContact().getLastmsg().getTs())
					res = 1;
					
				if(pContact.getInnerContact().getLastmsg() == null)
					res = pContact2.getInnerContact().getLastmsg() == null ? 0 : -1;
				else if(pContact2.getInnerContact().getLastmsg() == null)
					res = 1;

				
				return res;
			}
		});
		mPrettyTime = new PrettyTime();
	}

	@Override
	public int getCount() {return contacts.size();}

	@Override
	public Contact getItem(int position) {return  position < getCount() ? contacts.get(position) : null;}

	@Override
	public long getItemId(int position) {return 0;}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// getItem returns null past the end, so position must be below getCount().
		ContactDTO lContact = getItem(position).getInnerContact();
		
        // Inflate the layout
        LayoutInflater li = ((Activity) mContext).getLayoutInflater();
        View v = (li).inflate(R.layout.cell_contact_list, parent, false);
		
		if (lContact == null || v == null)
			return v;

		// Retrieve the background color
		int userColor = 0xff000000 + lContact.getContact_user_data().getFavcolor();
		String s = "";
		// Calculate smart human-readable timestamp
		if(lContact.getLastmsg() != null)
			s = TimeFormatter.StringOfMillis(mContext,lContact.getLastmsg().getTs());		
		
		((TextView)v.findViewById(R.id.textViewTimestamp)).setText(s);
		
				
		// Unread messages
		TextView unreadNr = (TextView)v.findViewById(R.id.textViewUnreadNr);
		// A count of zero or less hides the badge.
		if(getUnreadNumber(lContact) < 1)
			unreadNr.setVisibility(View.GONE);
		else
		{
			unreadNr.setText("" + getUnreadNumber(lContact));
			unreadNr.setVisibility(View.VISIBLE);
		}
		

		// Name
		TextView contactName = (TextView)v.findViewById(R.id.textViewName);
		contactName.setText(lContact.getContact_user_data().getNick() + ", " + User.getAge(lContact.getContact_user_data().getBirth()));
		

		// Last message
		TextView lastMsg = (TextView)v.findViewById(R.id.textViewLastMsg);
		if(lContact.getLastmsg()!= null)
		{
			if(lContact.getLastmsg().getAttId() != null)
				lastMsg.setText(mContext.getString(R.string.view_messages_last_msg_photo));
			else
				lastMsg.setText(lContact.getLastmsg().toString());
		}
		else
		{
			lastMsg.setText(mContext.getString(R.string.view_messages_no_messages));
		}
		
		
		// User city
		String city = lContact.getContact_user_data().getCity();
		// A missing, empty or literal "null" city leaves the location view with its layout text.
		if(!(city == null || city.equals("null") || city.length() <= 0) )
		{
			TextView detailedInfo = (TextView)v.findViewById(R.id.textViewLocation);
			detailedInfo.setText(mContext.getString(R.string.general_location_near) + " " + lContact.getContact_user_data().getCity());
		}
		
		// User profile picture
		ImageView lImageView = (ImageView) v.findViewById(R.id.frame_image);
		// The colour strip and badge are recoloured only when frame_image exists. Both backgrounds
		// must be GradientDrawables or the casts throw.
		if(lImageView != null)
		{
			// The color strip next to the picture has the user chosen color, needs to be modified
			FrameLayout frame = (FrameLayout)v.findViewById(R.id.layout_picture_frame_color);
			GradientDrawable background = (GradientDrawable) frame.getBackground();
			background.setColor(userColor);
			
			// The picture itself, it's a rounded image
			ImagePopulator.insertPortraitToImageView(mContext, 
					lImageView, 
					lContact.getContact_user_data().get_id(),
					60);
			
			// The unread message icon also needs to have the background color
			GradientDrawable backgroundNumber = (GradientDrawable) unreadNr.getBackground();
			backgroundNumber.setColor(userColor);
		}
		
		// The cell element with the NAME needs to have the background color - top
		v.findViewById(R.id.layout_frame_color).setBackgroundColor(userColor);
		
		// The body of the cell needs to have the background color
		v.findViewById(R.id.cell_layout).setBackgroundColor(userColor);
		


        return v;
	}
	
	/**
	 * Builds PIC_DOWNLOAD_PREFIX +
	 * "av_<pictureId>_<instanceId>_<sha256(pictureId+instanceId+instanceKey)>.png". If the
	 * application or its user is null, it logs and returns only the prefix plus "av_".
	 */
	String getImageLink(String pUserId)
	{
		String link = MyApplication.PIC_DOWNLOAD_PREFIX + "av_";
	
		User u;
		String person_on_the_picture_id = pUserId; // The ID of the person whom the profile pic represents
		MyApplication app = (MyApplication)mContext.getApplicationContext();
		if(app != null)
		{
			u = app.getCurrentUser();
			if(u != null)
			{						
				link += person_on_the_picture_id + "_";
				// add my ID
				link += u.getInstanceId() + "_";
				link += HashString.ToSHA256(person_on_the_picture_id + u.getInstanceId() + u.getInstanceKey());
				link +=  ".png";
			}
			else
				Log.e("elimidate", "Problem creating image link");
		}
		else
			Log.e("elimidate", "Problem creating image link");
					
		Log.i("elimidate", "contact image link: " + link);

		
		return link;
	}
	
	/**
	 * If winner_id equals user_id, the owner's count is used, otherwise the winner's. A null count
	 * reads as 0. getWinner_id() must be non-null.
	 */
	int getUnreadNumber(ContactDTO pContact)
	{
		int res = 0;
		// Now depending of my position in the game, we can retrieve the shown
		// number of unread messages

		if (pContact.getWinner_id().equals(pContact.getUser_id())) {
			// I'm game owner
			if(pContact.getOwner_unread() != null)
				res = pContact.getOwner_unread();
			
		} else {
			// I'm winner
			if(pContact.getWinner_unread() != null)
				res = pContact.getWinner_unread();
		}
		
		return res;
		
	}

}
