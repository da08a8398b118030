/*
 * Runs a long-polling loop against the stream endpoint and turns incoming events into local
 * broadcasts. start sends a waiting stream request from the last seen timestamp. The callback
 * parses each reply into a Stream, dispatches chat, game and stream broadcasts through
 * processStream, and immediately sends the next request; transport errors retry after five
 * seconds. The shouldStop and processing flags and last_event_ts are shared between start, stop,
 * the callback and the retry runnable, so one chain keeps going and resumes from the newest event.
 */
package com.evtevik.android.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.data.Game;
import com.evtevik.android.data.Stream;
import com.evtevik.android.data.Stream_element;
import com.evtevik.android.data.Task;
import com.evtevik.android.data.User;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

public class GlobalPolling
{
	// data
	User mUser;
	Activity mActivity;
	/**
	 * Replaced in the constructor by the address from resources.
	 */
	String stream_get_url = "https://polling.example/api/stream_get";
				
	// settings
	final int pooling_timeout = 1000*60;
	/**
	 * Timestamp of the newest event seen; 0 means no batch processed yet, so the first batch only
	 * sets the cursor and broadcasts nothing.
	 */
	long last_event_ts = 0;
	/**
	 * Checked before each send and on each reply; stop does not cancel a request already in
	 * flight, it only keeps the next one from going out.
	 */
	boolean shouldStop = false;
	/**
	 * Set while a poll is in flight or a retry is pending, so start() does not launch a second
	 * chain.
	 */
	boolean processing = false;
	
	public static final String BROADCAST_EVENT_CHAT = "lp_event_chat";
	public static final String BROADCAST_EVENT_GAME = "lp_event_game";
	public static final String BROADCAST_EVENT_STREAM = "lp_event_stream";
	
	public static final String BROADCAST_MESSAGE_ID = "msg_id";
	public static final String BROADCAST_MESSAGE_TEXT = "msg_text";
	public static final String BROADCAST_MESSAGE_FROM_ID = "msg_from";
	public static final String BROADCAST_MESSAGE_ATTACHEMENT_URL = "msg_att_url";
	public static final String BROADCAST_MESSAGE_ATTACHEMENT_ID = "msg_att_id";
	public static final String BROADCAST_MESSAGE_TS = "msg_ts";
	public static final String EXTRA_CHAT_FROM_ID = "extra_from_id";
	
	/**
	 * Constructor
	 */
	public GlobalPolling (Activity pActivity)
	{
		mActivity = pActivity;
		mUser = ((MyApplication)mActivity.getApplication()).getCurrentUser();
		stream_get_url = pActivity.getResources().getString(R.string.ws_long_polling_address);
	}
	
	/*
	 * Start message listener
	 */
	public void start () {
		// If a poll or retry is already pending, that one continues the loop because shouldStop is
		// false again.
		shouldStop = false;
		if (!processing) waitForNewMessage ();
	}
	
	/*
	 * Stop message listener
	 */
	public void stop () {
		shouldStop = true;
	}
	
	/**
	 * Asks the server to hold the request until events newer than last_event_ts exist, sent as
	 * stream {"wait":true,"ts":{"from":last_event_ts}}.
	 */
	private void waitForNewMessage () {                        
		if (!shouldStop) {
			
			JsonObject stream = new JsonObject();
			stream.addProperty("wait", true);
			
			JsonObject ts = new JsonObject();
			ts.addProperty("from", last_event_ts);
			stream.add("ts", ts);
			// Marked before sending so a start call meanwhile does not launch a parallel chain.
			processing = true;  
			
			
			new ApiRequest(mActivity, stream_get_url)
					.setParam("stream", stream)
					.setTimeout(pooling_timeout)
					.setCallback(msgHandler)
					.send();
		}
	}
	
	/*
	 * Handler, which detects the new message and does all the work
	 */
	private FutureCallback<JsonObject> msgHandler = new FutureCallback<JsonObject>() {
		@Override
		public void onCompleted (Exception e, JsonObject json) { 
		
			// Cleared first; each branch below either restarts the chain or leaves it idle,
			// letting a later start relaunch it.
			processing = false;
			
			if (shouldStop == false) {
				if (e != null) {    
					// A transport failure retries after 5 seconds, unless the listener is stopped
					// by then. The pending retry counts as processing, so a start() meanwhile
					// leaves the loop to the retry.
					processing = true;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						   public void run() {
						     processing = false;
						     waitForNewMessage();
						   }
					}, 5000);					
				} else if (json != null && json.get("error")!=null) {
					// An error reply ends the loop: nothing is re-sent until start is called
					// again.
					Log.e("elimidate", "Error received from WS: "+json);
				} else {    						
					
					// A null reply without an exception also ends the loop without a log.
					if (json != null) {    					
						
						Gson gson = new Gson ();
						Stream stream = gson.fromJson(json, Stream.class);
						
						processStream(stream);
						// The next poll is sent only after processing, so it carries the updated
						// last_event_ts.
						waitForNewMessage ();
					}
				}
			}
		}
	};
	
	/**
	 * Process the stream
	 */
	private void processStream (Stream pStream)
	{
		// An empty batch changes nothing, not even the timestamp.
		if (pStream != null && pStream.getStream().size() >= 1)
		{
			boolean chatRefreshed = false;
			boolean gameRefreshed = false;
			
			try {
				boolean streamRefreshed = false;
				// send out to broadcast messages
				if (last_event_ts > 0) {
					// Only runs once a cursor exists; on the first reply every event is treated as
					// history and only the timestamp advances.
					for (final Stream_element se : pStream.getStream())
					{
						if (se.getEventtype().equals("msg_add"))
						{
							// Only the first msg_add in a batch is broadcast with its details;
							// later chat events in the same batch send nothing.
							if (chatRefreshed == false) {
								Intent intent = new Intent (BROADCAST_EVENT_CHAT);
								intent.putExtra(EXTRA_CHAT_FROM_ID, se.getContact_id());
								
								Bundle bundle = new Bundle();
								bundle.putString(BROADCAST_MESSAGE_ID, se.getMsg_id());
								bundle.putString(BROADCAST_MESSAGE_TEXT, se.getMsg_prev());
								bundle.putString(BROADCAST_MESSAGE_FROM_ID, se.getFrom_id());
								bundle.putLong(BROADCAST_MESSAGE_TS, se.getTs());
								bundle.putString(BROADCAST_MESSAGE_ATTACHEMENT_URL, se.getAtt_url());
								bundle.putString(BROADCAST_MESSAGE_ATTACHEMENT_ID, se.getAtt_id());							
								intent.putExtras(bundle);
									
								LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
							}
							chatRefreshed = true;
						} else if (se.getEventtype().equals("game_close_won")  ||
								se.getEventtype().equals("game_close") ||
								se.getEventtype().equals("task_eliminate")  ||
								se.getEventtype().equals("game_timeout")  ||
								se.getEventtype().equals("game_play") ||
								se.getEventtype().equals("game_resign")  ||
								se.getEventtype().equals("game_start") ||
								se.getEventtype().equals("task_rate_answer") ||
								se.getEventtype().equals("task_add") ||
								se.getEventtype().equals("task_add_answer")) {
							// Likewise only the first game-related event per batch triggers a game
							// load or update and its broadcast.
							if (gameRefreshed == false) {
								
								// find game or create it
								Game lGame = mUser.getGame(se.getGame_id());
								// An unknown game is created and added to the user when it reports
								// ready; its broadcast is sent only then.
								if (lGame == null) 	new Game (
										mActivity.getApplicationContext(),
										se.getGame_id(), 
										new Game.OnStateChange() {
											@Override
											public void gameReady(Game game) {
												mUser.addGame(game);
												sendGameBroadcast(se);
											}
											@Override
											public void tasksStart() {}
											@Override
											public void tasksReady(ArrayList<Task> tasks) {}
											@Override
											public void gameError(Game pGame,
													String pException) {}
									});
								else lGame.update(new Game.OnStateChange() {
								
									@Override
									public void gameReady(Game game) {
										sendGameBroadcast(se);
									}
									@Override
									public void tasksStart() {
									}
									@Override
									public void tasksReady(ArrayList<Task> tasks) {
									}
									@Override
									public void gameError(Game pGame,
											String pException) {}
								});
								
								// if game is closed, then archive
								if (se.getEventtype().equals("game_close_won")  ||
										se.getEventtype().equals("game_close")) 
								{
									// Looks the game up again on the current user, so a game not
									// yet in the user's list is not archived.
									Game closedGame = ((MyApplication)mActivity.getApplication()).getCurrentUser().getGame(se.getGame_id());
									if (closedGame!=null) ((MyApplication)mActivity.getApplication()).getCurrentUser().archiveGame(closedGame);
								}
							}
							gameRefreshed = true;
						}
						
						// One generic stream broadcast per batch, triggered by the first element
						// whatever its type.
						if (streamRefreshed == false) {
							Intent intent = new Intent (BROADCAST_EVENT_STREAM);
							LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
						}
						
						streamRefreshed = true;
					} // for
				} // if
			
				// last_element
				Stream_element last_element = pStream.getStream().get(0);
					
				// set new time    	
				last_event_ts = last_element.getTs();
			} catch (Exception e) {
				// Any exception, e.g. a null event type, aborts the rest of the batch and may
				// leave last_event_ts unchanged, so the next poll asks again from the old
				// timestamp.
				Log.e("elimidate", "GlobalPolling->processStream error: "+e.getMessage());
			}
			
		}
	}
	
	/**
	 * Carries only the game id, so receivers look the game up themselves.
	 */
	private void sendGameBroadcast (Stream_element se) 
	{
		Intent intent = new Intent (BROADCAST_EVENT_GAME);
		Bundle lBundle = new Bundle();
		lBundle.putString("game_id", se.getGame_id());
		intent.putExtras(lBundle);
			
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
	}
}
