package com.evtevik.android.gcm_classes;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evtevik.android.ISimpleCallback;
import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.Stream.StreamCell;
import com.evtevik.android.Stream.StreamParser;
import com.evtevik.android.data.Stream_element;
import com.evtevik.android.data.User;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
	public static final String PUSH_MESSAGE = "push_ message";
	public static final String NAVIGATE_DESTINATION = "destination";
	public static final String NAVIGATE_TO_GAME_PROPOSITION = "push_game_proposition";
	public static final String NAVIGATE_TO_PROFILE = "push_profile";
	public static final String NAVIGATE_TO_CHAT = "push_chat";
	public static final String NAVIGATE_TO_GAME = "push_game";
	public static final String NAVIGATE_TO_PEOPLE_INVITATIONS = "push_invs";
	public static final String NAVIGATE_TO_PEOPLE_WINKS = "push_winks";
	
	Stream_element mElement;
	User mUser;
	MyApplication mApplication;

	private NotificationManager mNotificationManager;

	/**
	 * Shared by every push: chat uses 1, the people, proposition and profile events use 2, and
	 * game events use digits from the game id. A new notification with an id already in use
	 * replaces the shown one. Event types that match no branch keep the last value.
	 */
	static int mNotificationId = 10;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		Log.d("elimidate", "GcmIntentService->onHandleIntent");
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; only regular messages
			 * are handled, the other message types are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				
				// Pushes that arrive while the application holds no user are only logged, never
				// shown.
				if(((MyApplication) getApplicationContext()).getCurrentUser() != null)
					sendNotification(extras);

				Log.i("elimidate", "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(Bundle msg) {

		// Only messages carrying a "stream_element" extra produce a notification.
		if (msg != null && msg.get("stream_element") != null) {

			mApplication = (MyApplication) getApplicationContext();
			mUser = mApplication.getCurrentUser();
			
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			String lDestination = "";
			Bundle bdl = new Bundle();

			Gson lGson = new Gson();
			// A payload that is not valid JSON drops the message with no notification.
			try {
				mElement = lGson.fromJson(msg.get("stream_element").toString(),
						Stream_element.class);
			} catch (JsonSyntaxException e) {
				return;
			}
			
			// Needs mElement and mUser set first, because the title and subtitle are built from
			// both.
			StreamCell cell = getNotificationText();
			String lEventType = mElement.getEventtype();
			int messagesNr = 1;

			/*----------------------------------------------
			 *----------------------------------------------
			 * Desice where to redirect when PUSH is tapped
			 * 
			 *----------------------------------------------
			 *----------------------------------------------*/
			
			if (lEventType.equals("msg_add")) {
				
				lDestination = NAVIGATE_TO_CHAT;
				bdl.putString("_id", mElement.getFrom_id()); // person who sends chat msg 
				mNotificationId = 1;
				// The counter lives on the application, so it grows with every chat push. It is
				// shown as the notification number only for id 1.
				messagesNr = ++((MyApplication) getApplication()).messagesNumberForNotification;

			} else if (lEventType.equals("task_reminder")
					|| lEventType.equals("game_reminder")
					|| lEventType.equals("game_play")
					|| lEventType.equals("game_close_won")
					|| lEventType.equals("task_add")
					|| lEventType.equals("task_add_answer")
					|| lEventType.equals("game_close")
					|| lEventType.equals("task_eliminate")
					|| lEventType.equals("game_timeout")
					|| lEventType.equals("task_timeout")) {
				
				lDestination = NAVIGATE_TO_GAME;
				bdl.putString("_id", mElement.getGame_id());
				// save player id
				if(mElement.getPlayer_id() != null && mElement.getPlayer_id().size() > 0)
					bdl.putString("player_id", mElement.getPlayer_id()
						.get(0));
				
				// Keep only digits and at most 8 of them, so the id fits an int. For example,
				// "5a3f9b21c7" gives 539217. An id with no digits fails to parse, and the previous
				// id plus one is used.
				String numberGameId = mElement.getGame_id().replaceAll("[\\D]", "");
				try {
					mNotificationId = Integer.parseInt(numberGameId.substring(0, Math.min(8, numberGameId.length())));
				} catch(NumberFormatException e) {
					mNotificationId += 1;
				}
				
			} else if (lEventType.equals("invite_add")) {
				
				lDestination = NAVIGATE_TO_PEOPLE_INVITATIONS;
				// Invitations, winks, propositions and profile matches all share id 2, so each
				// replaces the previous one.
				mNotificationId = 2;
				
			} else if (lEventType.equals("wink_add")) {
				
				lDestination = NAVIGATE_TO_PEOPLE_WINKS;
				bdl.putString("_id", mElement.getPlayer_id()
						.get(0));
				mNotificationId = 2;
				
			} else if (lEventType.equals("game_favinvite")
					|| lEventType.equals("game_autoinvite")) {
				
				lDestination = NAVIGATE_TO_GAME_PROPOSITION;
				bdl.putString("_id", mElement.getOwner_id());
				bdl.putString("template_id", mElement.getTpl_id());
				mNotificationId = 2;
				
			} else if (lEventType.equals("profile_automatch")) {
				
				lDestination = NAVIGATE_TO_PROFILE;
				bdl.putString("_id", mElement.getFrom_id()); 
				mNotificationId = 2;
			}
			
			// An unmatched event type still posts, with an empty destination.
			bdl.putString(NAVIGATE_DESTINATION, lDestination);
			
			Intent target = new Intent(this, MainActivity.class);
			target.putExtras(bdl);
			
			int color;
			if (mUser.isGirl())
				color = 0xDF2878; // pink
			else
				color = 0x11A5E3; // blue
			

			// The notification id is the request code, so each shown notification keeps its own
			// PendingIntent. FLAG_UPDATE_CURRENT gives a replacing push's extras to the one it
			// replaces.
			PendingIntent contentIntent = PendingIntent.getActivity(
					getApplicationContext(), mNotificationId, target,
				      PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this)
					.setSmallIcon(R.drawable.ico_notification_small)
					.setContentTitle(cell.getTitle())
					.setContentText(cell.getSubtitle())
					.setContentIntent(contentIntent)
					.setLights(color, 200, 800)
					.setSound(
							RingtoneManager
									.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			
			if (mNotificationId == 1) {
				mBuilder.setNumber(messagesNr);
			}

			final Notification lNotification = mBuilder.build();
			final int lNotificationId = mNotificationId;
			// The notification is dismissed when tapped.
			lNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			// With no contacts loaded, the list is fetched first and the notification is posted
			// only from the completion callback.
			if (mApplication.getContacts() != null && !mApplication.getContacts().isEmpty())
				mNotificationManager.notify(lNotificationId, lNotification);
			else {
				// populate contact list from server and after successful update notify
				mApplication.populateContactList(new ISimpleCallback() {
					
					@Override
					public void onComplete() {
						mNotificationManager.notify(lNotificationId, lNotification);
					}
				});
			}
		}
	}
	
	StreamCell getNotificationText() {
		
		StreamParser streamParser = new StreamParser(GcmIntentService.this, mUser);
		StreamCell cell = streamParser.getStreamCell(mElement, null);
		
		return cell;
	}
}
