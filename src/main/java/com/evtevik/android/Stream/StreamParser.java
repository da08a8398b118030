/*
 * Builds a StreamCell for one stream event: an HTML title, a plain subtitle, a color, a player
 * list and a drawable id. getStreamCell first stores the optional StreamUser and the ownership
 * flag in fields, then calls the builders, which all read those fields rather than taking them as
 * parameters. Each builder branches on the element's event type string, on whether the current
 * user owns the event, and on whether a StreamUser was given. With a StreamUser present, its nick
 * and favorite color are used and mostly the "homestream" strings are picked; without one, the
 * element's nick and mostly the "push" strings are used. Images depend only on the event type, the
 * task type and the current user's gender flag.
 */
package com.evtevik.android.Stream;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.evtevik.android.R;
import com.evtevik.android.data.Player;
import com.evtevik.android.data.StreamUser;
import com.evtevik.android.data.Stream_element;
import com.evtevik.android.data.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-element results pass through instance fields, so one instance must finish one getStreamCell
 * call before the next, because each call overwrites streamUser and mIamOwner.
 */
public class StreamParser {

	/**
	 * Used only to look up string resources by id.
	 */
	Context mContext;
	/**
	 * The viewing user: supplies the id for the ownership check, the fallback color, the gender
	 * flags and the nick for task reminders.
	 */
	User mUser;
	/**
	 * True when the viewing user's id equals the element's owner id; recomputed on every
	 * getStreamCell call.
	 */
	boolean mIamOwner;
	/**
	 * May be null; null makes titles use the element's nick and the current user's color, and
	 * makes getPlayersForImage return null.
	 */
	StreamUser streamUser;
	public StreamParser(Context ctx, User pUser){
		mUser = pUser;
		mContext = ctx;
	}
	/**
	 * Both fields must be set before the builder calls below, since every builder reads them;
	 * calling a builder directly would use the previous element's values.
	 */
	public StreamCell getStreamCell(Stream_element pStream_element, StreamUser pStreamUser){

		streamUser = pStreamUser;
		
		if (mUser.getId().equals(pStream_element.getOwner_id())){
			mIamOwner = true;
		}
		else {
			mIamOwner = false;
		}
		
		StreamCell streamCell = new StreamCell();

		// Title and subtitle come from separate event-type chains that must be kept in step when a
		// new event type is added, along with getImageResource.
		streamCell.setTitle(getStreamTitle(pStream_element));
		streamCell.setSubtitle(getStreamAction(pStream_element));
		streamCell.setColor(getFavColor());
		streamCell.setPlayerList(getPlayersForImage());
		streamCell.setImageResource(getImageResource(pStream_element));

		return streamCell;
	}
	/**
	 * Uses the StreamUser's favorite color when one is set, else the viewing user's DTO color; the
	 * Integer from StreamUser is unboxed, so a null there would throw.
	 */
	private int getFavColor(){
		return (streamUser != null)?
				streamUser.getFavcolor().intValue():
				mUser.getUserDTO().getFavcolor();
		
	}
	
	/**
	 * Returns 0 when the event type matches none of the branches, and also for task events whose
	 * task type is not comment, yesno or photo. The gender test is on the viewing user, not on the
	 * other party. Several event types share one drawable, for example the three game invite kinds
	 * all map to the game image.
	 */
	int getImageResource(Stream_element pStream_element) {

		int res = 0;

		// These three task event types share one image choice based only on the task type.
		if (pStream_element.getEventtype().equals("task_add" ) ||
				pStream_element.getEventtype().equals("task_add_answer" ) ||
				pStream_element.getEventtype().equals("task_add_answer_close")) {
			if (pStream_element.getTasktype().equals("comment")){
				res = mUser.isBoy()?R.drawable.guy_message:R.drawable.girl_message;
			}
			else if (pStream_element.getTasktype().equals("yesno")){
				res = mUser.isBoy()?R.drawable.guy_yesno:R.drawable.girl_yesno;
			}
			else if (pStream_element.getTasktype().equals("photo")){
				res = mUser.isBoy()?R.drawable.guy_photo:R.drawable.girl_photo;
			}
		}
		else if (pStream_element.getEventtype().equals("game_close" ) ) {
			res = mUser.isBoy()? R.drawable.guy_eliminated : R.drawable.girl_all_eliminated;
		}
		else if (pStream_element.getEventtype().equals("game_timeout" ) ) {
			res = mUser.isBoy()? R.drawable.guy_eliminated : R.drawable.girl_timeout;
		}
		else if (pStream_element.getEventtype().equals("msg_add" ) ) {
			res = mUser.isBoy()? R.drawable.guy_chat : R.drawable.girl_chat;
		}
		else if (pStream_element.getEventtype().equals("profile_automatch" ) ) {
			res = mUser.isBoy()? R.drawable.guy_new_person : R.drawable.girl_new_person;
		}
		else if (pStream_element.getEventtype().equals("fav_add" ) ) {
			res = mUser.isBoy()?R.drawable.guy_fav:R.drawable.girl_fav;
		}
		else if (pStream_element.getEventtype().equals("wink_add" ) ) {
			res = mUser.isBoy()? R.drawable.guy_wink: R.drawable.girl_wink ;
		}
		else if (pStream_element.getEventtype().equals("invite_add" ) ) {
			res = mUser.isBoy()? R.drawable.guy_invite : R.drawable.girl_timeout;
		}
		else if (pStream_element.getEventtype().equals("game_new" ) ) {
			res = mUser.isBoy()? R.drawable.guy_game : R.drawable.girl_game;
		}
		else if (pStream_element.getEventtype().equals("game_autoinvite" ) ) {
			res = mUser.isBoy()? R.drawable.guy_game : R.drawable.girl_game;
		}
		else if (pStream_element.getEventtype().equals("game_favinvite" ) ) {
			res = mUser.isBoy()? R.drawable.guy_game : R.drawable.girl_game;
		}
		else if (pStream_element.getEventtype().equals("game_play" ) ) {
			res = mUser.isBoy()? R.drawable.guy_joined : R.drawable.girl_joined;
		}
		else if (pStream_element.getEventtype().equals("game_resign" ) ) {
			res = mUser.isBoy()? R.drawable.guy_left : R.drawable.girl_left;
		}
		else if (pStream_element.getEventtype().equals("task_rate_answer" ) ) {
			res = mUser.isBoy()? R.drawable.guy_feedback : R.drawable.girl_feedback;
		}
		else if (pStream_element.getEventtype().equals("task_eliminate" ) ) {
			res = mUser.isBoy()? R.drawable.guy_eliminated : R.drawable.girl_eliminated;
		}
		else if (pStream_element.getEventtype().equals("game_close_won" ) ) {
			res = mUser.isBoy()? R.drawable.guy_winner : R.drawable.girl_winner;
		}
		return res;

	}
	/**
	 * Returns null rather than an empty list when there is no StreamUser; otherwise one active
	 * Player with the StreamUser's id and color, since getFavColor picks the StreamUser color
	 * whenever one exists.
	 */
	List<Player> getPlayersForImage(){

		List<Player> resultList = new ArrayList<Player>(); 

		if (streamUser != null) {

			resultList.add(new Player(
					getFavColor(),
					streamUser.get_id(),
					"active"));

		} else {
			return null;
		}
		return resultList;
	}
	/**
	 * Starts from the other party's nick, then for most event types replaces it with a resource
	 * format that takes the nick as the first argument and the color int as the second. The result
	 * goes through Html.fromHtml, so the resource strings may carry markup such as a font color.
	 * Event types not matched keep the plain nick.
	 */
	Spanned getStreamTitle(Stream_element pStreamElement){

		String text = "";
		String title = "";
		// colors are stored as RGB only; the font color takes them with an opaque alpha byte
		Integer userColor = 0xFF000000 + mUser.getColor();
		
		// Any exception from reading the nick or unboxing the favorite color is only logged; the
		// title keeps whatever was assigned before the failure, and the color stays the viewing
		// user's.
		try
		{
			if (streamUser != null) {
				title = streamUser.getNick();
				// Same opaque-alpha step as above: a favorite color of 0x00FF00 becomes
				// 0xFF00FF00, which as a signed int is -16711936.
				userColor = 0xFF000000 + streamUser.getFavcolor().intValue();

			} else {
				title = pStreamElement.getNick();
			}
		} catch (Exception e) {
			Log.e("elimidate","problem getting stream user Nick: "+e.getLocalizedMessage());
		}

		// The new-game title is a fixed string and drops the nick.
		if (pStreamElement.getEventtype().equals("game_new")) {
			title = mContext.getString(R.string.homestream_notification_host_game_new_title);					
		}

		else if (pStreamElement.getEventtype().equals("game_play")) {
			// A non-owner without a StreamUser gets the push host format with the element's nick,
			// which is the same value title already holds in that case.
			if (!mIamOwner){
				text =
						streamUser != null ?
								String.format(
										mContext.getString(R.string.homestream_notification_player_game_play_title_android),
										title, userColor) :
											String.format(
													mContext.getString(R.string.push_host_game_play_title_android),
													pStreamElement.getNick(), userColor);
				title = text;
			} else {
				text =
						streamUser != null ?
								String.format(mContext.getString(R.string.homestream_notification_host_game_play_title_android),
										title,
										userColor)
										:
											String.format(
													mContext.getString(R.string.push_host_game_play_title_android),
													title,
													userColor);
				title = text;
			}
		}
		else if (pStreamElement.getEventtype().equals("game_resign")) {

			if (!mIamOwner){

				text = String.format(
						mContext.getString(R.string.homestream_notification_player_game_resign_title_android),
						title,
						userColor);
				title = text;
			}
			else {
				// An owner with no StreamUser gets the empty text, so the title becomes empty; the
				// "no nick" fallback at the end is not reached because it sits on the same else-if
				// chain.
				text = streamUser != null ? 
						String.format(
								mContext.getString(R.string.homestream_notification_host_game_resign_title_android),
								title,
								userColor) 
								: text;
				title = text;

			}
		}

		else if (pStreamElement.getEventtype().equals("task_add_answer")) {
			// A non-owner gets a fixed title without the nick; an owner gets the formatted answer
			// title whether or not a task status is present.
			if (!mIamOwner) {
				title = mContext.getString(R.string.homestream_notification_player_task_add_answer_title);
			}
			else if (pStreamElement.getTask_status()!=null && !pStreamElement.getTask_status().equals("closed")){
					text = 
							streamUser != null ?
									String.format(
											mContext.getString(R.string.homestream_notification_host_task_add_answer_title_android),
											title,
											userColor)
											:
												String.format(
														mContext.getString(R.string.push_host_task_add_answer_title_android),
														title,
														userColor);
					title = text;
				}
			else{
				text = 
						streamUser != null ?
								String.format(
										mContext.getString(R.string.homestream_notification_host_task_add_answer_title_android),
										title,
										userColor)
										:
											String.format(
													mContext.getString(R.string.push_host_task_add_answer_title_android),
													title,
													userColor);
				title = text;
			}

		}

		else if (pStreamElement.getEventtype().equals("msg_add")) {
							
			// A chat message title names the sender whether or not the viewer owns the event.
			text = streamUser != null ?
					String.format(
							mContext.getString(R.string.homestream_notification_msg_add_title_android),
							title,
							userColor)
							:
								String.format(
										mContext.getString(R.string.push_msg_add_title_android),
										title,
										userColor);
							
			title = text;

		}
		else if (pStreamElement.getEventtype().equals("game_close")) {
			if (!mIamOwner){
				text =
						streamUser != null ?
								String.format(
										mContext.getString(R.string.homestream_notification_player_game_close_title_android),
										title,
										userColor)
										:
											String.format(
													mContext.getString(R.string.push_player_game_close_title_android),
													title,
													userColor);
				title = text;

			} 
			else {
				// The owner always gets the homestream format, even without a StreamUser.
				text =
						String.format(
								mContext.getString(R.string.homestream_notification_host_game_close_title_android),
								title,
								userColor) ;
				title = text;

			}

		}

		else if (pStreamElement.getEventtype().equals("task_timeout")) {
			// No title is built here, so the nick is kept as is, with no "no nick" substitution.
			if (!mIamOwner){
			}
		}
		else if (pStreamElement.getEventtype().equals("game_timeout")) {
			if (!mIamOwner){
				text = 
						streamUser != null? 
								String.format(
										mContext.getString(R.string.homestream_notification_player_game_timeout_title_android),
										title,
										userColor)
										:
											String.format(
													mContext.getString(R.string.push_player_game_timeout_title_android),
													title,
													userColor);
				title = text;
			}
			else {
				// The owner sees a fixed timeout title with no nick.
				title = mContext.getString(R.string.homestream_notification_host_game_timeout_title);
			}
		}
		else if (pStreamElement.getEventtype().equals("task_eliminate")) {
			if (!mIamOwner){
				text = streamUser != null ?
						String.format(
								mContext.getString(R.string.homestream_notification_player_task_eliminate_title_android),
								title,
								userColor)
								:
									String.format(
											mContext.getString(R.string.push_player_task_eliminate_title_android),
											title,
											userColor);
				title = text;

			}
			else {
				// The owner always gets the homestream format, even without a StreamUser.
				text = String.format(
						mContext.getString(R.string.homestream_notification_host_task_eliminate_title_android),
						title,
						userColor);
				title = text;

			}

		}
		else if (pStreamElement.getEventtype().equals("game_close_won")) {
			if (!mIamOwner){
				text = streamUser != null ?
						String.format(
								mContext.getString(R.string.homestream_notification_player_game_close_won_title_android),
								title,
								userColor) 
								:
									String.format(
											mContext.getString(R.string.push_player_game_close_won_title_android),
											title,
											userColor);
				title = text;

			}
			else {
				text =
						streamUser != null ?
								String.format(
										mContext.getString(R.string.homestream_notification_host_game_close_won_title_android),
										title,
										userColor)
										:
											String.format(
													mContext.getString(R.string.push_player_game_close_won_title_android),
													title,
													userColor);
				title = text;

			}
		}
		else if (pStreamElement.getEventtype().equals("task_add")) {
			if (!mIamOwner){
				text = streamUser != null ?
						String.format(
								mContext.getString(R.string.homestream_notification_player_task_add_title_android),
								title,
								userColor) 
								:
									String.format(
											mContext.getString(R.string.push_player_task_add_title_android),
											title,
											userColor);
				title = text;
			} else {
				// The owner sees a fixed task title with no nick.
				title = mContext.getString(R.string.homestream_notification_host_task_add_title);					
			}
		}
		else if (pStreamElement.getEventtype().equals("fav_add")) {
			// Favorite additions use one format for owner and non-owner alike.
			text =
					String.format(
							mContext.getString(R.string.homestream_notification_fav_add_title_android),
							title,
							userColor);
			title = text;
		}
		else if (pStreamElement.getEventtype().equals("wink_add")) {
			if (!mIamOwner){
				// A non-owner always gets the homestream format, even without a StreamUser.
				text = String.format(
						mContext.getString(R.string.homestream_notification_player_wink_add_title_android),
						title,
						userColor);
				title = text;
			}
			else {
				text =
						streamUser != null ?
								String.format(
										mContext.getString(R.string.homestream_notification_host_wink_add_title_android),
										title,
										userColor)
										:
											String.format(
													mContext.getString(R.string.push_wink_add_title_android),
													title,
													userColor);
				title = text;
			}

		}
		else if (pStreamElement.getEventtype().equals("game_reminder")) {
			// when_idx picks the reminder stage: 1 and any unknown value use the first reminder
			// with the element's nick; 2 and 3 use fixed strings with no nick.
			switch (pStreamElement.getWhen_idx()) {
			case 1:
				title = String.format(
						mContext.getString(R.string.push_game_reminder1_title_android),
						pStreamElement.getNick(),
						userColor);
				break;
			case 2:
				title = mContext.getString(R.string.push_game_reminder2_title_android);
				break;
			case 3:
				title = mContext.getString(R.string.push_game_reminder3_title_android);
				break;
			default:
				title = String.format(
						mContext.getString(R.string.push_game_reminder1_title_android),
						pStreamElement.getNick(),
						userColor);
				break;
			} 

		}
		else if (pStreamElement.getEventtype().equals("task_reminder")) {
			// Only stages 1 and 2 differ; 3 and any other value fall back to the first reminder
			// text. The element's nick is used even when a StreamUser is present.
			switch (pStreamElement.getWhen_idx()) {
			case 1:
				text = String.format(
						mContext.getString(R.string.push_task_reminder1_title_android),
						pStreamElement.getNick(),
						userColor);
				title = text;

				break;
			case 2:
				text = String.format(
						mContext.getString(R.string.push_task_reminder2_title_android),
						pStreamElement.getNick(),
						userColor);
				title = text;

				break;
			default:
				text = String.format(
						mContext.getString(R.string.push_task_reminder1_title_android),
						pStreamElement.getNick(),
						userColor);
				title = text;

				break;
			} 

		}
		else if (pStreamElement.getEventtype().equals("game_autoinvite")) {
			text = streamUser != null ?
					String.format(
							mContext.getString(R.string.homestream_notification_player_game_autoinvite_title_android),
							title,
							userColor)
							:
								String.format(
										mContext.getString(R.string.push_game_autoinvite_title_android),
										title,
										userColor);
			title = text;

		}
		else if (pStreamElement.getEventtype().equals("game_favinvite")) {
			text = streamUser != null ?
					String.format(
							mContext.getString(R.string.homestream_notification_player_game_favinvite_title_android),
							title,
							userColor) 
							:
								String.format(
										mContext.getString(R.string.push_game_favinvite_title_android),
										title,
										userColor);
			title = text;

		}
		else if (pStreamElement.getEventtype().equals("profile_automatch")) {
			text = streamUser != null ?
					String.format(
							mContext.getString(R.string.homestream_notification_profile_automatch_title_android),
							title,
							userColor) 
							:
								String.format(
										mContext.getString(R.string.push_profile_automatch_title_android),
										title,
										userColor);
			title = text;

		}
		else if (pStreamElement.getEventtype().equals("task_rate_answer")) {
			// These formats take only the nick, no color. An owner who is not a girl gets no
			// replacement, so the title stays the plain nick.
			if (!mIamOwner){
				text = String.format(
						mContext.getString(R.string.homestream_notification_host_task_rate_answer_title),
						title);
				title = text;
			} else if (mUser.isGirl()){
				
				text = String.format(
						mContext.getString(R.string.homestream_notification_host_task_rate_answer_title),
						title);
				title = text;
			}
		}
		else if( title== null || title.length()<1) {
			title = "no nick";
		}

		// An empty title, as in the owner game_resign case without a StreamUser, yields an empty
		// Spanned.
		return Html.fromHtml(title);
		
	}
	/**
	 * Returns plain text rather than HTML. An unknown event type returns the raw type string,
	 * while a few matched cases can leave the empty string, for example an owner's game_resign
	 * without a StreamUser or an owner's task_rate_answer when the user is not a girl.
	 */
	private String getStreamAction(Stream_element pStreamElement){
		String action = "";

		if (pStreamElement.getEventtype().equals("game_new")) {
			action = mContext.getString(R.string.view_homestream_new_player_description_play);
		}

		else if (pStreamElement.getEventtype().equals("game_play")) {
			// The owner's body depends on whether a StreamUser is present; a non-owner always gets
			// the homestream body.
			if (mIamOwner){
				action = streamUser != null ?
						mContext.getString(R.string.homestream_notification_host_game_play_body):
							mContext.getString(R.string.push_host_game_play_body_android);

			} else {
				action = mContext.getString(R.string.homestream_notification_player_game_play_body);						}

		}
		else if (pStreamElement.getEventtype().equals("game_resign")) {
			if (mIamOwner){

				if (streamUser != null) {
					action = mContext.getString(R.string.homestream_notification_host_game_resign_body);
				}

			}
			else {

				action = mContext.getString(R.string.homestream_notification_player_game_resign_body);

			}

		}

		else if (pStreamElement.getEventtype().equals("task_add_answer")) {

			// The generic answer text is the default: it stays for owners, for unknown task types
			// and for a null yes/no value, and it is replaced only for a non-owner with a
			// StreamUser.
			String ans_prev = mContext.getString(R.string.homestream_notification_host_task_add_answer_body);
			if (streamUser != null) {
				if (!mIamOwner) {
					if (pStreamElement.getTasktype().equals("comment")) {
						// Shows the comment text itself, which may be null if the element carries
						// none.
						ans_prev = pStreamElement.getComment();
					}
					
					else if (pStreamElement.getTasktype().equals("yesno")) {
						if (pStreamElement.getYesno()!=null) {
							// Only the exact string "yes" shows YES; any other non-null value
							// shows NO, in upper case.
							ans_prev = 
									pStreamElement.getYesno().equals("yes") ?
									mContext.getString(R.string.general_button_yes).toUpperCase() :
									mContext.getString(R.string.general_button_no).toUpperCase(); }
					}
					
					else if (pStreamElement.getTasktype().equals("photo")) {
						ans_prev = 
								mIamOwner ? 
								mContext.getString(R.string.homestream_notification_player_task_add_answer_photo_body) :
									mContext.getString(R.string.homestream_notification_player_task_add_answer_photo_body);
						}

				} 
				action = ans_prev;
			}
			else {
				// Without a StreamUser, the push answer body is used regardless of ownership or
				// task type.
				action = mContext.getString(R.string.push_host_task_add_answer_body_android);
			}

		}

		else if (pStreamElement.getEventtype().equals("msg_add")) {
			// A non-null attachment id means the message carried a photo, so a fixed photo text
			// replaces the message preview.
			if (pStreamElement.getAtt_id() != null) {
				action = mContext.getString(R.string.homestream_notification_msg_add_body_photo);
			}
			else {
				action = pStreamElement.getMsg_prev();
			}
		}
		else if (pStreamElement.getEventtype().equals("game_close")) {
			// The owner always gets the homestream close body; a non-owner's body depends on the
			// StreamUser.
			if (mIamOwner){
				action = mContext.getString(R.string.homestream_notification_host_game_close_body);
			}
			else {
				action = 
						streamUser != null ?
								mContext.getString(R.string.homestream_notification_player_game_close_body) :
									mContext.getString(R.string.push_player_game_close_body_android);

			}

		}

		else if (pStreamElement.getEventtype().equals("game_timeout")) {
			// The non-owner sees the homestream body and the owner sees the push body, whether or
			// not a StreamUser is present.
			if (!mIamOwner){

				action = mContext.getString(R.string.homestream_notification_player_game_timeout_body);
			}
			else {
				action = mContext.getString(R.string.push_host_game_timeout_body_android);
			}
		}
		else if (pStreamElement.getEventtype().equals("task_eliminate")) {
			if (!mIamOwner){
				action =
						streamUser != null ?
								mContext.getString(R.string.homestream_notification_player_task_eliminate_body) :
									mContext.getString(R.string.push_player_task_eliminate_body_android);
			}
			else {
				action = mContext.getString(R.string.homestream_notification_host_task_eliminate_body);

			}

		}
		else if (pStreamElement.getEventtype().equals("game_close_won")) {
			if (!mIamOwner){
				action =
						streamUser != null ?
								mContext.getString(R.string.homestream_notification_player_game_close_won_body) :
									mContext.getString(R.string.push_player_game_close_won_body_android);

			}
			else {
				action = mContext.getString(R.string.homestream_notification_host_game_close_won_body);
			}

		}

		else if (pStreamElement.getEventtype().equals("task_add")) {
			if (streamUser != null) {
				// With a StreamUser, the subtitle is the task's question; without one, it is a
				// time-left message.
				action = pStreamElement.getQuestion();
			} 
			else{
				// Zero or negative durations leave the count at 0, so the text reads 0 plus the
				// minutes unit.
				int numberOfMinutesLeft=0;
				// duration is given in milliseconds
				if (pStreamElement.getDuration().intValue() > 0) {
					// Integer division truncates: 119,999 ms gives 1 minute and 59,999 ms gives 0.
					numberOfMinutesLeft = pStreamElement.getDuration().intValue()/(60*1000);
				}
				String duration = numberOfMinutesLeft + mContext.getString(R.string.general_min);
				// Above 60 minutes the text switches to whole hours, truncated.
				if (numberOfMinutesLeft > 60) {
					// For 5,400,000 ms: 90 minutes, which is over 60, so 90 / 60 = 1 and the text
					// is 1 plus the hours unit; exactly 60 minutes stays "60" plus the minutes
					// unit.
					numberOfMinutesLeft /=60;
					duration =  numberOfMinutesLeft + mContext.getString(R.string.general_h);
				}
				action = String.format(
						mContext.getString(R.string.push_player_task_add_body_android),
						duration
						);
			}
		}
		else if (pStreamElement.getEventtype().equals("wink_add")) {
			// A non-owner always gets the homestream body; only the owner's body depends on the
			// StreamUser.
			if (!mIamOwner){
				action = mContext.getString(R.string.homestream_notification_player_wink_add_body);
			} 
			else if (streamUser != null) {
				action = mContext.getString(R.string.homestream_notification_host_wink_add_body);
			}
			else {
				action = mContext.getString(R.string.push_wink_add_body_android);
			}

		}
		else if (pStreamElement.getEventtype().equals("fav_add")) {
			action = mContext.getString(R.string.homestream_notification_fav_add_body);
		}
		else if (pStreamElement.getEventtype().equals("game_reminder")) {
			// Same stage mapping as the game reminder title: 1 and unknown values share the first
			// body.
			switch (pStreamElement.getWhen_idx()) {
			case 1:
				action = mContext.getString(R.string.push_game_reminder1_body_android);

				break;
			case 2:
				action = mContext.getString(R.string.push_game_reminder2_body_android);

				break;
			case 3:
				action = mContext.getString(R.string.push_game_reminder3_body_android);

				break;
			default:
				action = mContext.getString(R.string.push_game_reminder1_body_android);

				break;
			} 

		}
		else if (pStreamElement.getEventtype().equals("task_reminder")) {
			// Task reminder bodies are formatted with the viewing user's own nick, while the
			// matching titles use the element's nick.
			switch (pStreamElement.getWhen_idx()) {
			case 1:
				action = String.format(
						mContext.getString(R.string.push_task_reminder1_body_android),
						mUser.getNick()
						);
				break;
			case 2:
				action = String.format(
						mContext.getString(R.string.push_task_reminder2_body_android),
						mUser.getNick()
						);
				break;
			default:
				action = String.format(
						mContext.getString(R.string.push_task_reminder1_body_android),
						mUser.getNick()
						);
				break;
			} 

		}
		else if (pStreamElement.getEventtype().equals("game_autoinvite")) {
			action = mContext.getString(R.string.homestream_notification_player_game_autoinvite_body);
		}
		else if (pStreamElement.getEventtype().equals("game_favinvite")) {
			action = mContext.getString(R.string.homestream_notification_player_game_favinvite_body);
		}
		else if (pStreamElement.getEventtype().equals("profile_automatch")) {
			action = mContext.getString(R.string.homestream_notification_profile_automatch_body);
		}
		else if (pStreamElement.getEventtype().equals("task_rate_answer")) {
			// An owner who is not a girl matches neither branch and gets an empty subtitle.
			if (!mIamOwner){
				action = mContext.getString(R.string.homestream_notification_player_task_rate_answer_body);
			} else if (mUser.isGirl()){
				action = mContext.getString(R.string.homestream_notification_host_task_rate_answer_body);
			}

		}
		else {
			// An event type with no branch here is shown as its raw identifier.
			action = pStreamElement.getEventtype();
		}
		return action;
	}
}
