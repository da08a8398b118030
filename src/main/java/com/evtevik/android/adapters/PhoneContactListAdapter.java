/*
 * Shows phone contacts in a list with an alphabet index and a per-row invite control. The
 * constructor sorts the given list in place by trimmed, lower-cased name. It then builds the
 * letter-to-first-position map and the sorted section letters that the SectionIndexer methods
 * read. getView binds each row from that sorted list. A row shows either an invite button that
 * reports its position to the callback, or a tick when the contact matches a hashed referee or is
 * marked invited. getContacts hands back the same list the adapter displays.
 */
package com.evtevik.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evtevik.android.Interfaces.InviteCallback;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.data.PhoneContact;
import com.evtevik.android.utils.HashString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PhoneContactListAdapter extends BaseAdapter implements SectionIndexer {

    private Context mContext;
    /**
     * Hashed identifiers of already-referred people, each prefixed "tel:" or "em:"; when null, no
     * contact counts as referred.
     */
    HashSet<String> mReferees;
    InviteCallback mInviteCallback;
    /**
     * Maps the upper-cased first character of a name to the position of the first contact whose
     * name starts with it.
     */
    HashMap<String, Integer> azIndexer;
    private ArrayList<PhoneContact> contacts = new ArrayList<PhoneContact>();
    MyApplication mApplication;
    /**
     * Section letters in sorted order; entry i here is section index i for the indexer methods.
     */
    String[] sections;

    public PhoneContactListAdapter(Context context, List<PhoneContact> pContacts, HashSet<String> pReferees, InviteCallback pSimpleCallback) {
        this.mContext = context;
        // The adapter keeps the caller's list rather than a copy, so the sort below also reorders
        // the caller's list.
        this.contacts = (ArrayList<PhoneContact>) pContacts;
        this.mApplication = (MyApplication) context.getApplicationContext();
        this.mInviteCallback = pSimpleCallback;
        this.mReferees = pReferees;

        azIndexer = new HashMap<String, Integer>();

        // sort the contacts by name to display them in the SectionIndexer
        Collections.sort(contacts, new Comparator<PhoneContact>() {
                    @Override
                    public int compare(PhoneContact pContact, PhoneContact pContact2) {
                        // Names are compared after trimming and lower-casing, so " Bob" and "bob"
                        // compare equal.
                        return pContact == null || pContact2 == null ? -1 :
                                pContact.getName().trim().toLowerCase().compareTo(pContact2.getName().trim().toLowerCase());
                    }
            });

        // map each first letter to the index of its first contact

        int size = this.contacts.size();
        // Walking backwards lets each put overwrite with a smaller index, so the map ends with the
        // first position per letter; e.g. sorted alex(0), anna(1), Bob(2) gives A→0, B→2.
        for (int i = size - 1; i >= 0; i--) {
            String element = contacts.get(i).getName().toUpperCase().substring(0,1);
            azIndexer.put(element, i); // PUT ELEMENT AND ITS INDEX
        }

        Set<String> keys = azIndexer.keySet(); // set of letters

        Iterator<String> it = keys.iterator();
        ArrayList<String> keyList = new ArrayList<String>(); // list of the letters

        while (it.hasNext()) {
            String key =  it.next();
            if(!keyList.contains(key))
                keyList.add(key);
        }
        // The sorted letters become the sections, e.g. ["A","B"] for the example above.
        Collections.sort(keyList);

        sections = new String[keyList.size()]; // variable for the letters

        keyList.toArray(sections);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public PhoneContact getItem(int position) {
        // Positions at or past the end yield null rather than throwing.
        return position < getCount() ? contacts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell contacts apart.
        return 0;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent)
    {

        ViewHolder holder;
        PhoneContact lContact = getItem(position);
        View vi = v;

        // Rows are inflated once and then recycled; the ViewHolder stored as the tag saves
        // repeated findViewById calls on reused views.
        if(vi == null)
        {
            LayoutInflater lInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = lInflater.inflate(R.layout.cell_phone_contact, null);

            holder = new ViewHolder();
            holder.mName = (TextView) vi.findViewById(R.id.text_name);
            holder.mButton = (Button) vi.findViewById(R.id.button_invite);
            holder.mImageIcon = (ImageView) vi.findViewById(R.id.frame_image);
            holder.mImageTick = (ImageView) vi.findViewById(R.id.image_tick);

            vi.setTag(holder);
        }
        else
            holder = (ViewHolder)vi.getTag();

        holder.mName.setText(lContact.getName());

        if(lContact.getUserImage() != null)
            holder.mImageIcon.setImageBitmap(lContact.getUserImage());
        else
            holder.mImageIcon.setImageResource(R.drawable.invite_avatar);

        boolean invited = checkIfReferee(lContact);

        // The button appears only when the contact is neither among the referees nor flagged
        // invited on the PhoneContact itself.
        if(!invited && !lContact.isInvited())
        {
            holder.mButton.setVisibility(View.VISIBLE);
            holder.mButton.setBackgroundResource(mApplication.getGenderSelectorFrame());
            holder.mButton.setTextColor(mContext.getResources().getColor(mApplication.getGenderColor()));

            // The listener is replaced on every bind, so a recycled row's button reports the row's
            // current position, not the one it was created for.
            holder.mButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0)
                {
                    mInviteCallback.onCallback(position);
                }
            });

            holder.mImageTick.setVisibility(View.GONE);
        }
        else
        {
            holder.mButton.setVisibility(View.GONE);
            // The tick image variant follows the current user's isGirl flag.
            if(mApplication.getCurrentUser().isGirl())
            {
                holder.mImageTick.setImageResource(R.drawable.invite_contact_invited_girl);
            }
            else
            {
                holder.mImageTick.setImageResource(R.drawable.invite_contact_invited_boy);
            }
            holder.mImageTick.setVisibility(View.VISIBLE);
        }


        return vi;
    }

    // a contact counts as referred if any hashed phone number or e-mail is among the referees
    private boolean checkIfReferee(PhoneContact pContact)
    {
        // Each phone number and e-mail is hashed exactly as stored, so a contact matches only if
        // the same string was hashed under the same prefix.
        if(mReferees != null && pContact.getPhoneNumbers() != null)
        {
            for (String lPhoneNr : pContact.getPhoneNumbers())
            {
                if(mReferees.contains("tel:" + HashString.ToSHA256(lPhoneNr)))
                    return true;
            }
        }
        if(mReferees != null && pContact.getEmails() != null)
        {
            for (String lEmail : pContact.getEmails())
            {
                if(mReferees.contains("em:" + HashString.ToSHA256(lEmail)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Caches a row's child views on the row's tag.
     */
    public static class ViewHolder
    {
        public TextView mName;
        public Button mButton;
        public ImageView mImageIcon;
        public ImageView mImageTick;

    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // An index outside the sections array throws; the map lookup always finds the letter
        // because sections and the map keys come from the same set.
        String letter = sections[sectionIndex];

        return azIndexer.get(letter);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Derives the letter the same way as the constructor, then scans the sections linearly; a
        // letter that is not found falls back to section 0.
        String letter = contacts.get(position).getName().toUpperCase().substring(0,1);
        int i = 0;
        for(String s : sections)
        {
            if(s.equals(letter))
            {
                Log.v("getSectionForPosition", "called, return: " + i);
                return i;
            }
            i++;
        }

        return 0;
    }

    /**
     * Returns the live, sorted list rather than a copy.
     */
    public ArrayList<PhoneContact> getContacts()
    {
        return contacts;
    }


}
