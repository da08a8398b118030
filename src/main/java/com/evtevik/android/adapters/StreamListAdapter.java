/*
 * Feeds stream events into a list view, merging consecutive chat messages from one contact into a
 * single row. The constructor and addStreamEvents both run CollapseChatMessages over the newly
 * covered part of the shared entry list. The run-tracking fields let a run that ended the earlier
 * batch continue into the next one. getView asks a per-row StreamParser to turn each event, and
 * the StreamUser that getStreamUser resolves for it, into a StreamCell, then applies its title,
 * subtitle, colour, avatars and icon. addStreamUsers merges more users into the map that
 * getStreamUser reads.
 */
package com.evtevik.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtevik.android.BuildConfig;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.Stream.StreamCell;
import com.evtevik.android.Stream.StreamParser;
import com.evtevik.android.customs.MultiAvatarImage;
import com.evtevik.android.data.Player;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.data.StreamUser;
import com.evtevik.android.data.Stream_element;
import com.evtevik.android.data.User;
import com.evtevik.android.fragments.StreamFragment;
import com.evtevik.android.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.ocpsoft.prettytime.PrettyTime;

public class StreamListAdapter extends ArrayAdapter<Stream_element>
{
    Context mContext;
    int layoutResourceId;
    private List<Stream_element> mEntries;
    User mUser;
    /**
     * Number of messages in the current run; 1 means the previous message stands alone.
     */
    int messageCount = 1;
    PrettyTime mPrettyTime;
    /**
     * Whether the last kept element was a msg_add, with messageUserId holding its contact id;
     * together they decide whether the next msg_add joins the run.
     */
    boolean isPrevElementMessage = false;
    String messageUserId = "";

    public StreamListAdapter(Context context, int resource, List<Stream_element> objects, Map<String, StreamUser> pStream_users)
    {
        // The super constructor receives the same list as mEntries, so removals done by the
        // collapse also change what the ArrayAdapter serves.
        super(context, resource, objects);
        layoutResourceId = resource;
        mContext = context;
        mEntries = objects;
        mStream_users = pStream_users;
        app = (MyApplication) mContext.getApplicationContext();
        mPrettyTime = new PrettyTime();
        // Collapsing runs before mUser is set; it reads only mEntries, mContext and the run
        // fields.
        CollapseChatMessages(0);
        if(app != null)
            mUser = app.getCurrentUser();
    }

    /**
     * Appends the events, then collapses them, continuing the run of messages the list ended
     * with. Observers are not notified here.
     */
    public void addStreamEvents(List<Stream_element> pEntries)
    {
        if(pEntries != null && pEntries.size() > 0)
        {
           // Collapsing starts at the old size, so processed entries are not scanned again, yet
           // the first new message can still merge into the last old one.
           int from = mEntries.size();
           for(Stream_element se : pEntries)
                mEntries.add(se);

            CollapseChatMessages(from);
        }
    }
    public void addStreamUsers(Map<String, StreamUser> pStream_userss)
    {
        if(pStream_userss != null && pStream_userss.size() > 0)
        {
            // putAll replaces any existing user that has the same id.
            mStream_users.putAll(pStream_userss);
        }
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        ViewHolder holder;
        View vi = v;

        if (vi == null) {
            LayoutInflater lInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = lInflater.inflate(layoutResourceId, null);

            holder = new ViewHolder();
            holder.mName = (TextView) vi.findViewById(R.id.textViewName);
            holder.mAction = (TextView) vi.findViewById(R.id.textViewAction);
            holder.mTimestamp = (TextView) vi.findViewById(R.id.textViewTimestamp);
            holder.mImage = (MultiAvatarImage) vi.findViewById(R.id.frame_image);
            holder.mImageIcon = (ImageView) vi.findViewById(R.id.imageViewIcon);
            holder.layoutColorAccent = (FrameLayout) vi.findViewById(R.id.layout_frame_color);
            holder.cellLayout = (RelativeLayout) vi.findViewById(R.id.cell_layout);

            // Each recycled row keeps its own StreamParser, built once with the user known at that
            // moment.
            holder.lStreamParser = new StreamParser(mContext, mUser);

            vi.setTag(holder);

        }
        else
        {
            holder = (ViewHolder)vi.getTag();
        }

        Stream_element lElement = mEntries.get(position);

        StreamCell cell = holder.lStreamParser.getStreamCell(lElement, getStreamUser(lElement));

        holder.mName.setText(cell.getTitle());
        holder.mAction.setText(cell.getSubtitle());

        String s = TimeFormatter.StringOfMillis(mContext, lElement.getTs());

        holder.mTimestamp.setText(s);

        // Adding 0xFF000000 puts full alpha over a 24-bit RGB colour, e.g. 0x3366CC becomes
        // 0xFF3366CC.
        holder.layoutColorAccent.setBackgroundColor(0xFF000000 + cell.getColor());
        holder.cellLayout.setBackgroundColor(0xFF000000 + cell.getColor());

        // For events other than game_new, a cell without a player list falls back to a single
        // active player built from the current user's colour and id.
        if(holder.mImage != null && !lElement.getEventtype().equals("game_new"))
        {
            if(cell.getPlayerList() == null)
            {
                List<Player> lPlayers = new ArrayList<Player>(1);
                lPlayers.add(new Player(mUser.getColor(), mUser.getId(), "active"));
                cell.setPlayerList(lPlayers);
            }
            holder.mImage.populateMultiView(cell.getPlayerList(), cell.getColor());
        }
        else if(lElement.getEventtype().equals("game_new"))
        {
            // game_new events show the avatar with an empty user list and the extra false flag.
            holder.mImage.populateMultiView(new ArrayList<UserDTO>(), cell.getColor(), false);
        }

        holder.mImageIcon.setImageResource(cell.getImageResource());

        return vi;
    }

    private void setBackgroundColor(ViewHolder pHolder, StreamCell pCell)
    {
    }

    public static class ViewHolder
    {
        public TextView mName;
        public TextView mAction;
        public TextView mTimestamp;
        public MultiAvatarImage mImage;
        public ImageView mImageIcon;
        StreamParser lStreamParser;
        public FrameLayout layoutColorAccent;
        public RelativeLayout cellLayout;

    }

    Map<String, StreamUser> mStream_users;
    MyApplication app;

    public StreamUser getStreamUser(Stream_element pStreamElement)
    {
        StreamUser streamUser = null;
        // The event type decides which id selects the user: from_id for msg_add and
        // profile_automatch, and user_id for fav_add. For other events it is the first player when
        // the current user owns the event, otherwise the owner.
        String myId = app.getCurrentUser().getId();

        if(pStreamElement.getEventtype().equals("msg_add") || pStreamElement.getEventtype().equals("profile_automatch"))
            streamUser = mStream_users.get(pStreamElement.getFrom_id());

        else if(pStreamElement.getEventtype().equals("fav_add"))
            streamUser = mStream_users.get(pStreamElement.getUser_id());

        else
        {
            if(myId.equals(pStreamElement.getOwner_id()))
            {
                // A null or empty player list leaves the result null, as does any id missing from
                // the map.
                if(pStreamElement.getPlayer_id() != null && pStreamElement.getPlayer_id().size() > 0)
                    streamUser = mStream_users.get(pStreamElement.getPlayer_id().get(0));
            }
            else
                streamUser = mStream_users.get(pStreamElement.getOwner_id());
        }
        return streamUser;
    }


    /**
     *  Collapse chat messages from one person on stream
     */
    private void CollapseChatMessages(int from)
    {
        // idx tracks the list position of the element the iterator just returned; each removal
        // decrements it, so the shared increment at the end leaves it on the element that slid
        // into that slot.
        Iterator<Stream_element> itr = mEntries.listIterator(from);
        int idx = from;

        while (itr.hasNext())
        {
            Stream_element strElement =  itr.next();
            // Events outside LIST_EVENTS_ON_STREAM are dropped only in the apiprod flavor; in
            // other builds they stay and leave the run state untouched.
            if(!StreamFragment.LIST_EVENTS_ON_STREAM.contains(strElement.getEventtype()))
            {
                /** Only filter in production!!!*/
                if("apiprod".equals(BuildConfig.FLAVOR))
                {
                    itr.remove();
                    idx--;
                }
            }
            else if(strElement.getEventtype().equals("msg_add"))
            {
                // isPrevElementMessage, messageUserId and messageCount are fields, so they carry
                // over from the end of the previous pass.
                if(isPrevElementMessage && strElement.getContact_id().equals(messageUserId))
                {
                    // Trace: msg_add from X sits at 4, 5 and 6. At 5 the count becomes 2, entry 4
                    // takes the formatted text and entry 5's timestamp, and 5 is removed. The
                    // former 6 now sits at 5, the count becomes 3, and entry 4 is updated again.
                    // One row remains, carrying the latest timestamp.
                    messageCount++;
                    String text = String.format(mContext.getString(R.string.homestream_notification_msgs_add_body), messageCount);
                    // When no earlier element exists the update is skipped, but the current
                    // element is still removed.
                    if(idx < mEntries.size() && idx -1 >=0)
                    {
                        mEntries.get(idx - 1).setMsg_prev(text);
                        mEntries.get(idx - 1).setTs(mEntries.get(idx ).getTs());
                    }

                    itr.remove();
                    idx--;
                }
                else
                {
                    messageCount = 1;
                }
                messageUserId = strElement.getContact_id();
                isPrevElementMessage = true;
            }
            else
            {
                // Any other kept event ends the run.
                messageCount = 1;
                isPrevElementMessage = false;
            }

            idx++;
        }

    }
}
