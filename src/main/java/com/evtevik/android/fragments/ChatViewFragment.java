/*
 * Shows one conversation with a contact, lets the user send text and photo messages, and keeps the
 * list in step with the server. onCreateView looks up the contact from the "_id" argument, wires
 * the input widgets and issues the first fetch. Every fetch reply lands in msgHandler, which
 * creates the ChatViewAdapter on the first reply and then appends or prepends messages depending
 * on mAppendFetched. Outgoing text is shown at once as a temporary message and loses that state
 * when the server accepts it. Photos from the camera or gallery are scaled, rotated, written to a
 * private file, uploaded and then fetched back as a message. Messages pushed by a local broadcast
 * for this contact are added directly.
 */
package com.evtevik.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.data.Att;
import com.evtevik.android.data.ChatList;
import com.evtevik.android.data.Contact;
import com.evtevik.android.data.Message;
import com.evtevik.android.data.User;
import com.evtevik.android.utils.ApiUtils;
import com.evtevik.android.utils.FileUtils;
import com.evtevik.android.utils.HashString;
import com.evtevik.android.utils.ImagePopulator;
import com.evtevik.android.utils.PictureDialog;
import com.evtevik.android.utils.TimeFormatter;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeoutException;

public class ChatViewFragment extends Fragment {
	
	// ---------------------------------------------------- //
	//                    MEMBERS                           //
	// ---------------------------------------------------- //
    FragmentActivity mActivity;
    private MyApplication mApplication;
    /**
     * Item count at the last scroll-triggered fetch. A new older-message request fires only when
     * the list size differs from this value, so one page load causes at most one further request.
     */
    int mPrevTotalItemCount = 0;
    /**
     * Photo chooser dialog built by showPhotoChooser and dismissed in onPause.
     */
    Dialog dialog;
    User mUser;
    private Contact currentContact;  
    private EditText msgNew;
    private ImageButton mSendImageButton;
    private Button sentMessageButton;
    private ListView msgLog;
    private TransitionDrawable drawable;
    /**
     * Full-screen viewer for a tapped attachment, closed in onPause.
     */
    private PictureDialog fullscreenPhoto;

    // Messages vars:
    private ChatViewAdapter mChatViewAdapter; 

    /**
     * Draft text saved in onPause and put back in onResume.
     */
    String mTypedText;
    boolean firstGet = true;
    /**
     * Chooses how msgHandler merges the next reply: true adds messages at the end, false inserts
     * them at the front. It starts true so the first fetch fills the list in order, and msgHandler
     * sets it back to false after each reply.
     */
    boolean mAppendFetched = true;
    /**
     * Id returned by Att.upload for the picture being sent; sendAttachment reads it once the
     * upload callback fires.
     */
    String attId = null;
    Att mAtt = null;
    
	// ---------------------------------------------------- //
	//                     Broadcast Receiver               //
	// ---------------------------------------------------- //
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Builds a Message from the broadcast extras and adds it only when the sender id matches
        // the open contact. Until the first fetch has created the adapter, addMsg drops the
        // message and nothing is refreshed. An attachment URL longer than one character is
        // registered in the adapter's map under the att id, so getView can load it.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("elimidate", "onReceive called");
            String from_msg = intent.getStringExtra("extra_from_id");
            
            if (currentContact.getId().equals(from_msg)) {
            	Bundle lBundle = intent.getExtras();
                    Message newMessage = new Message(lBundle.getString("msg_text"),lBundle.getLong("msg_ts"));
                    newMessage.set_id(lBundle.getString("msg_id"));
                    newMessage.setFrom(lBundle.getString("msg_from"));
                    newMessage.setAtt_url(lBundle.getString("msg_att_url"));
                    newMessage.setAtt_id(lBundle.getString("msg_att_id"));
                    addMsg(newMessage);
                    if (mChatViewAdapter != null && newMessage.getAtt_url() != null && newMessage.getAtt_url().length() > 1) {
                        mChatViewAdapter.addAtt( newMessage.getAttId(), newMessage.getAtt_url());
                    }
                    if (mChatViewAdapter != null) {
                        mChatViewAdapter.notifyDataSetChanged();
                    	// Scrolls to the newest row, which is the one just appended.
                    	msgLog.setSelection(msgLog.getCount()-1);                    	
                    }
            }
        }
    };

	// ---------------------------------------------------- //
	//                     ANDROID FUNCTIONS                //
	// ---------------------------------------------------- //
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Keeps the host activity and the current user for later use. Enabling the options menu
    	// lets the chat menu be inflated.
    	mActivity = getActivity();
    	mApplication = (MyApplication) mActivity.getApplicationContext();
    	if (mApplication != null) {
    		mUser = mApplication.getCurrentUser();	    	
    	}
    	setHasOptionsMenu(true);
    } 	
    
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
	}
		
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private final static int LOAD_IMAGE = 7;
    private final static int TAKE_PICTURE = 6;
    /**
     * Target length, in pixels, of the shorter side of a sent photo.
     */
    private static int PHOTO_MAX_WIDTH_DIMENSION = 500;

    /**
     * Inflates the chat layout. If a contact is found for the "_id" argument, it wires the list,
     * input and buttons and starts the first fetch. Without arguments the id becomes an empty
     * string. When no contact is found, the bare view is returned with no listeners set.
     */
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
    	if (mActivity==null) {
    		mActivity = getActivity();
    	}
		mApplication = (MyApplication) getActivity().getApplication();
        View rootView = inflater.inflate(R.layout.activity_chatview, container, false);

        // Read the bundle that was sent here
        Bundle arguments = getArguments();
        String contactId;
        if (arguments!= null) {
            contactId = arguments.getString("_id");
        } else {
        	contactId = "";
        }

        // contactId is null only when the arguments lack "_id".
        if (contactId != null) {
            currentContact = mApplication.getContact(contactId);
        }

        if (currentContact != null) {	// there is an argument
    		Log.d("elimidate","current contact:" + currentContact.getNick());
    		
    		msgLog = (ListView) rootView.findViewById(R.id.msgLog);
    		msgLog.setOnItemClickListener(new OnItemClickListener() {
    			  public void onItemClick(AdapterView<?> pAdapterView, View pView, int position, long id) {
    				  // getView tags each row with its Message, so the tapped row's message is
    				  // read back here. Only rows with a non-empty att id open the full-screen
    				  // picture, using the download URL stored in the adapter's att map.
    				  Message lMessage = (Message) pView.getTag(); // the message received from tag !!     			 
    				  if (lMessage.getAttId() != null && lMessage.getAttId().length() > 0) {    					  
    			    		Map<String, String> props = new LinkedHashMap<String, String>();
    			    		props.put("Source", "Chat");
    			    		mApplication.addMixpanelEvent("View Photo Full Screen",props);
    			    		try {
    			    			Map<String, Att> atts = ( (ChatViewAdapter) msgLog.getAdapter()).getAtts();
    			    			fullscreenPhoto = new PictureDialog(mActivity);
    			    			fullscreenPhoto.showPicture(atts.get(lMessage.getAttId()).getDownloadUrl());
    			    		} catch (Exception e) {
								Log.e("elimidate", "Chat - problem displaying full secreen picture: " + e.getMessage());
							}
    				  }
    			   }
    		});
    		
    		// Extend the msg list so it populates with all the contact message history as user reaches list end
    		msgLog.setOnScrollListener(
    				new OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView pAbsListView,
							int scrollState) {
						
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						
						// No adapter exists until the first fetch reply arrives, so scrolling
						// before that fetches nothing.
						if ( view.getAdapter() != null) {
							// Older messages are requested when the first visible row is below 7
							// and the item count has changed. Example: a list grown from 0 to 20
							// rows with row 3 on top triggers one request. If that request adds
							// nothing, the count stays 20 and no further request fires.
							if ( firstVisibleItem < 7) {
								if (totalItemCount != mPrevTotalItemCount) {
									Log.v("elimidate", "onListEnd, extending list");
									mPrevTotalItemCount = totalItemCount;
									
								    // true asks for messages older than the first row. An adapter
								    // only exists after a reply that set mAppendFetched to false,
								    // so msgHandler prepends them.
								    getNewMessages(true);
								}													
						    }
						}
						
					}
				});
    				
			msgNew = (EditText) rootView.findViewById(R.id.msgNew);
			msgNew.setFocusableInTouchMode(true);
			msgNew.requestFocus();
			mSendImageButton = (ImageButton) rootView.findViewById(R.id.msgAtt);
			sentMessageButton = (Button) rootView.findViewById(R.id.button_sent_text);
			// Female users get the alternate button background; the photo chooser applies the same
			// rule.
			if (mUser.isGirl()) {
				sentMessageButton.setBackgroundResource(R.drawable.button_selector_girl);
			}
			drawable = (TransitionDrawable)mSendImageButton.getDrawable();
			if(drawable!=null) drawable.setCrossFadeEnabled(true);
			
			msgNew.addTextChangedListener(new TextWatcher() {

			    public void afterTextChanged(Editable s) {}

			    public void  beforeTextChanged(CharSequence s, int start, int count, int after){}

			    // The send button is enabled only while the field holds at least one character.
			    public void onTextChanged(CharSequence s, int start, int before, int count) {

			      // Here you know that the text has changed
			    if (s.length()>0) {
			    	sentMessageButton.setEnabled(true);		    	  
			    } else {
			    	sentMessageButton.setEnabled(false);

			    	}

			    }
			  });
			
			msgNew.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = false;
					// Enter sends non-empty text and clears the field. The key is consumed even
					// when the field is empty, so a hardware Enter never reaches the field itself.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						Editable msgRaw = msgNew.getText();
						if (msgRaw != null && msgRaw.length()>0) {							
							sendMessage(msgRaw.toString());
							msgNew.setText("");
						}
						handled = true;
					}
					return handled;
				}
			});
			
			sentMessageButton.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View pView) {
							// The button is enabled only while text exists, so a click normally
							// sends a non-empty message.
							Editable msgRaw = msgNew.getText();
							if (msgRaw != null) { // there is an input
								// Send to server!
				                sendMessage(msgRaw.toString());
								msgNew.setText("");
							}							
						}
					});			
			mSendImageButton.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					showPhotoChooser();
				}
			});			
			msgNew.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
			        // The keyboard's Done action sends the current text the same way the button
			        // does.
			        if (actionId == EditorInfo.IME_ACTION_DONE) {
						Editable msgRaw = msgNew.getText();
						if (msgRaw != null) { // there is an input
							// Send to server!
			                sendMessage(msgRaw.toString());
							msgNew.setText("");
						}
			            handled = true;
			        }
					return handled;
				}
			});
	
			// get messages - server ....
			mChatViewAdapter = null;
			// request messages from server!
		    getNewMessages(false);
		    
		   // check contact status - if it is blocked !!!
		   if (!currentContact.getInnerContact().getStatus().equals("active")) {
			   sentMessageButton.setVisibility(View.GONE);
			   msgNew.setEnabled(false);
			   msgNew.setHint(String.format( getString(R.string.view_chat_blocked_description), currentContact.getNick()));
			   // Icon padding of 5dp, converted to pixels for this screen.
			   msgNew.setCompoundDrawablePadding( (int) TypedValue.applyDimension
				      (TypedValue.COMPLEX_UNIT_DIP, 5, mActivity.getResources().getDisplayMetrics()));
			   msgNew.setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable(R.drawable.icon_general_warning_small),null,null,null);
			   mSendImageButton.setEnabled(false);
		   }
		}
        return rootView;
    }

    public void onResume() {
    	super.onResume();
    	// The title shows the nick and the age computed from the contact's birth value.
    	mActivity.setTitle(currentContact.getNick() + ", " + User.getAge(currentContact.getBirth()));
    	// When hosted in MainActivity, the home button is shown as a back arrow;
    	// onOptionsItemSelected handles its press.
    	if(mActivity instanceof MainActivity) {
    	    mActivity.getActionBar().setHomeButtonEnabled(true);
    	    mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
            ((MainActivity) mActivity).setHamburgerToArrow(true);    	    
    	}
    	// Pan instead of resize while the chat is open; onPause puts back ADJUST_RESIZE for other
    	// screens.
    	mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    	// Restores the draft saved by onPause.
    	msgNew.setText(mTypedText);
    	
    }
    
	/**
	 * Saves the draft text and closes the full-screen picture and the photo chooser if they were
	 * opened, so neither outlives the paused screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mTypedText = msgNew.getText().toString();

        if (fullscreenPhoto!=null) { // close photo view
        	fullscreenPhoto.closePicture();
        }
        if (dialog!=null) {
        	dialog.dismiss();
        }
	}
	
	/**
	 * Adds the chat menu; its delete-contact item is handled in onOptionsItemSelected.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chat, menu);
		super.onCreateOptionsMenu(menu, inflater);		
	}
	
	/**
	 * Home returns to the interactions screen and reports the event handled, but only when the
	 * host is MainActivity. The delete item opens the confirmation popup and still returns false,
	 * as does any other item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	 // Handle item selection
	    switch (item.getItemId()) {
	        case android.R.id.home: {
	            if (mActivity instanceof MainActivity) {
	            	((MainActivity) mActivity).switchFragment(new InteractionsFragment());
	            	return true;
	        }
	    }
	    break;
	    case R.id.action_delete_contact:
	    	showDeleteConfirmationPopup();
	    	break;
	    }
	    return false;
	}		

	/**
	 * Builds a non-cancelable yes/no dialog. Yes calls the "contact"/"block" API with the contact
	 * id while the loading animation runs; no only closes the dialog.
	 */
	private void showDeleteConfirmationPopup() {
		AlertDialog lConfDialog = new AlertDialog.Builder(
				mActivity).create();
		lConfDialog.setTitle(getString(R.string.view_chat_options_block_pop_up_title));
		lConfDialog.setMessage(String.format(getString(R.string.view_chat_options_block_pop_up_body), currentContact.getNick()));
		lConfDialog.setCancelable(false);
		
		lConfDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.general_button_yes),
		new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface thedialog,
						int buttonId) {
							thedialog.dismiss();
							((MainActivity) mActivity).showLoadingAnimation(true);
							JsonObject contact = new JsonObject();
							contact.addProperty("_id",currentContact.getId());
							new ApiRequest(mActivity, "contact", "block")
							.setParam("contact", contact)
							.setCallback(new FutureCallback<JsonObject>() {
								
								@Override
								public void onCompleted(Exception e,
										JsonObject result) {
									((MainActivity) mActivity).showLoadingAnimation(false);
									if (e != null) { // not blocked: the chat stays
										Toast.makeText(mActivity, mActivity.getString(R.string.pop_up_problem_connecting_server_body), Toast.LENGTH_SHORT).show();
										return;
									}
									// The contact is removed locally and the screen moves to the
									// contact list from this callback, leaving the removed chat off the back stack.
									mApplication.getContacts().remove(currentContact);
									mActivity.getSupportFragmentManager().popBackStackImmediate();
					    			((MainActivity) mActivity).switchFragment( new ContactListFragment());	
								}
							})
							.send();
						}
					});
					lConfDialog.setButton(Dialog.BUTTON_NEGATIVE,
					getString(R.string.general_button_no),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface thedialog,
								int buttonId) {
								thedialog.dismiss();
							}
						});
				lConfDialog.setIcon(android.R.drawable.ic_dialog_alert);
				lConfDialog.show();	
		}

	/**
	 * Shows the text at once as a temporary message and sends it. The message gets an id from
	 * ApiRequest.getGuid, the current time and temp=true. The same object is sent and added to the
	 * list, so the success callback can find it by that id and clear the temp flag.
	 */
	private void sendMessage(String message) {
		
		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put("Type", "Text");
		mApplication.addMixpanelEvent("Send Message",props);
				
		// send message to server!
		JsonObject msg = new JsonObject();
		msg.addProperty("contact_id", currentContact.getId());
		msg.addProperty("text", message);
		msg.addProperty("_id", ApiRequest.getGuid("msg"));
		final Message temp = new Message( msg);
		temp.setTs(new Date().getTime());
		temp.setTemp(true);
		
		SendMessageToServer(temp);
	
		// add message - as local message
		addMsg(temp);
		if (mChatViewAdapter != null && msgLog != null) {
			mChatViewAdapter.notifyDataSetChanged();
	        // Posting the selection lets it run on a later pass of the UI loop, after the data
	        // change has been applied to the list.
	        msgLog.post(new Runnable() {
	            @Override
	            public void run() {
	            	msgLog.setSelection(msgLog.getCount()-1);
	            }
	        });     
			
			
		}						
	}
	
	/**
	 * Posts the message through the "msg"/"add" API. On success the local copy, looked up by id,
	 * loses its temp state and is redrawn in the user's color. On failure it tries again after
	 * 10000 ms, but only while MainActivity reports being in the foreground. Otherwise the message
	 * stays marked temporary.
	 */
	private void SendMessageToServer(final Message pTemp) {
		ApiRequest req = new ApiRequest(getActivity(), "msg", "add");
		req.setParam("msg",pTemp.getJsonObject())
		.setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject json) {
				if (e == null) { // operation was succesful
					
					// Change the "_temp" state in the message! A text sent before the first
					// fetch returned has no local copy to change.
					Message sent = mChatViewAdapter == null ? null : mChatViewAdapter.getPositionById(pTemp.get_id());
					if (sent != null) {
						sent.setTemp(false);
						mChatViewAdapter.notifyDataSetChanged();
					}
				} else { // something went wrong!
					if (((MainActivity) mActivity).isInForeground()) { // Check if activity is in foreground !!
						// try again in 10 seconds...
						Handler handler = new Handler(); 
						handler.postDelayed(new Runnable() { 
							public void run() { 
								SendMessageToServer(pTemp);
							} },10000);    							
						
					}
				}				

			}
		}).send();				
	}	

	//---------------------------------------------------- //
	//                     Send photo                       //
	// ---------------------------------------------------- //
	void sendPhotoMessage() {
		((MainActivity) mActivity).showLoadingAnimation(true);
		
		// Turns on the loading animation and wraps the private file written by onActivityResult in
		// an Att, then uploads it. Only an upload reply with HTTP code 200 goes on to
		// sendAttachment; anything else shows a toast and stops the animation.
		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put("Type", "Photo");
		mApplication.addMixpanelEvent("Send Message",props);
		
		// getPhotoFile points at the app-private copy written through openFileOutput, not at the
		// camera path from getPhotoPath.
		if (getPhotoFile().exists()) {
			mAtt = new Att(mActivity, getPhotoFile());        
			// get URL - and upload
			attId = mAtt.upload(null,new FutureCallback() {
				public void onCompleted(Exception e,Object json) {
						if (json == null || ((Response) json).getHeaders().code() != 200) { // not sent: no message for it
							Toast.makeText(mActivity, mActivity.getString(R.string.general_android_problem_sending_picture), Toast.LENGTH_SHORT).show();
							((MainActivity) mActivity).showLoadingAnimation(false);
							return;
						}
						Log.i("elimidate","Ans Image uploaded");
		                sendAttachment();
					}
				});	
			}								
	   }
	   
	/**
	 * Posts a message that carries only the attachment id. Its callback does not look at the
	 * error. It sets mAppendFetched and fetches from the newest known timestamp, so the photo
	 * message comes back from the server and is appended; then the loading animation is turned
	 * off.
	 */
	void sendAttachment() {

		if (attId == null) {
			Log.e("elimidate","Chat, sending photo problem: attachment = null");			
		} else {
			ApiRequest req = new ApiRequest(getActivity(), "msg", "add");
	
			JsonObject msg = new JsonObject();
			msg.addProperty("contact_id", currentContact.getId());
			msg.addProperty("att_id", attId);
			msg.addProperty("_id", ApiRequest.getGuid("msg"));
			req.setParam("msg",msg)
			.setCallback(new FutureCallback<JsonObject>() {
				@Override
				public void onCompleted(Exception e, JsonObject json) {
					Log.d("elimidate","adding picture to message list");
					mAppendFetched = true;
					getNewMessages(false);
					
					((MainActivity) mActivity).showLoadingAnimation(false);
				}
			}).send();
		}
	}
	
    /**
     * Marks whether the message is the user's own, using the contact's friend id, and appends it.
     * Does nothing while the adapter is null, that is, before the first fetch reply.
     */
    private void addMsg(Message msg) {
    	if (msg != null && mChatViewAdapter!=null) {
    		msg.setMine(currentContact.getFriendId());
    		mChatViewAdapter.add(msg);
    	}
    }
    
    /**
     * Inserts a message at the front for older pages. Unlike addMsg it needs a non-null adapter,
     * and through put it doesn't record the message on the contact.
     */
    private void putMsg(Message msg) { // put msg at beginning

    	msg.setMine(currentContact.getFriendId());
		mChatViewAdapter.put(msg);
    }
    
	/**
	 * Sends the newest message's timestamp as the contact's read time. It is skipped when the list
	 * is empty, and the reply is ignored.
	 */
	private void setMessagesRead() {
   		if (mChatViewAdapter.getCount() >= 1) {
   			JsonObject contact = new JsonObject();
   			contact.addProperty("_id",currentContact.getId());
   			contact.addProperty("readts", mChatViewAdapter.getItem(mChatViewAdapter.getCount()-1).getTs());
   			new ApiRequest(mActivity, "contact", "readts")
   			.setParam("contact", contact)
   			.setCallback(new FutureCallback<JsonObject>() {
				@Override
				public void onCompleted(Exception e, JsonObject result) {						
				}
			})
   			.send();
   		}			
		
	}
	
	/**
	 * Requests one batch for the contact and routes the reply to msgHandler. A scroll request
	 * sends "to" as the first timestamp minus 1, so only older messages come; e.g. a first item at
	 * 5000 gives to 4999. Otherwise "from" is the newest timestamp. With no adapter or no items,
	 * either bound is 0. The loading animation is turned on here and off in msgHandler.
	 */
	private void getNewMessages( final boolean isOfScrolling) {
         
		firstGet  = false;

		((MainActivity) mActivity).showLoadingAnimation(true);
		
        JsonObject msg = new JsonObject();
        msg.addProperty("contact_id",currentContact.getId());
        JsonObject ts = new JsonObject();
    	
        if (isOfScrolling) { // only gets messages before first
        	long to = 0;
        	if (mChatViewAdapter != null && mChatViewAdapter.getCount() >= 1) {
        		to = mChatViewAdapter.getItem(0).getTs()-1;
        	}
        	ts.addProperty("to",to);
        } else {
        	long from = 0;
    		if (mChatViewAdapter != null && mChatViewAdapter.getCount() >= 1) {
    			from = mChatViewAdapter.getItem(mChatViewAdapter.getCount()-1).getTs();
    		}
        	ts.addProperty("from",from);
        }
        msg.add("ts", ts);
		new ApiRequest(mActivity, "msg","get")
			.setParam("msg",msg)
			.setTimeout(100000)
			.setCallback(msgHandler)
			.send();
    			
	}
    
    /**
     * Shared callback for every fetch. A timeout re-issues a forward fetch with append mode on,
     * and a non-timeout error with no reply only stops the animation. A non-null reply is parsed
     * into a ChatList; the first one creates the adapter and attaches it to the list.
     */
    private FutureCallback<JsonObject> msgHandler = new FutureCallback<JsonObject>() {
    	@Override
    	public void onCompleted(Exception e, JsonObject json) {
			((MainActivity) mActivity).showLoadingAnimation(false);
			
			if (e != null && e instanceof TimeoutException) { // timeout on server wait, re-run this function
				mAppendFetched = true; // what it brings is newer: appended
				getNewMessages(false);
			}
    		
    		if (json != null) { // we received messages from the server succesfuly
    			int added = 0;
				ChatList lChatList = new Gson().fromJson( json, ChatList.class);
    			if (mChatViewAdapter == null) {	// if adapter is null, initiate instance and sel it as msgLog

    				// Cleared because the new adapter is rebuilt from server data, and add records
    				// each message on the contact again.
    				currentContact.clearMessages(); // clean all messages from the contact
    	    		
    	    		mChatViewAdapter = new ChatViewAdapter(mActivity.getApplicationContext(), R.layout.msg_in_item,new ArrayList<Message>());
    	    		msgLog.setAdapter(mChatViewAdapter);
    	        }
    			
    			// Append mode reverses the batch and adds each message at the end. Prepend mode
    			// inserts each message at index 0 without reversing. Both give the same order: a
    			// batch [C, B, A] becomes A, B, C either way, placed after or before the current
    			// rows.
    			if ( mAppendFetched) {
    				Collections.reverse(lChatList.getMsgs());
    			}
    			
         		for ( Message msg : lChatList.getMsgs() ) {
         			added++;
    				if ( mAppendFetched ) {
    					addMsg(msg);
    				} else {
    					putMsg(msg);
    				}
	    		}
         		
        		// attaches
        		for( Entry entry : json.entrySet() ){
        			JsonElement element = (JsonElement) entry.getValue(); /* The element can be a JsonObject or JsonArray or JsonPrimotive */
        			if (element.isJsonObject()) {
        				JsonObject  object = element.getAsJsonObject();
            			if (object != null) {
            				String modelName = ApiUtils.Json.getString(object, "modelName");
            				if (modelName==null || modelName.equals("att")) {
            					mChatViewAdapter.addAtt( (String)entry.getKey(),	object);
            				}
            			}
        			}
        		}         				
			
				if (added>0) {
		    		mChatViewAdapter.notifyDataSetChanged();	
		    		// After appending, the list jumps to the newest row. After prepending it
		    		// selects index added, which is the row that was first before, so the view
		    		// stays put; e.g. 5 older messages put the old first row at index 5.
		    		if (mAppendFetched) { // skip to the end of list!
		    			msgLog.setSelection(msgLog.getCount()-1);
		    		} else {
		    			msgLog.setSelection(added);
		    		}
				}

				// update on server!
				setMessagesRead();
				
				// Cleared after every response. Later responses are prepended unless a caller sets
				// this back to true first, as sendAttachment and the timeout re-issue do.
				mAppendFetched =false;
				    			
    		}
    	 }				
	};
	
	/**
	 * Unregisters the receiver registered in onAttach, so pushed events stop once the fragment
	 * leaves the activity.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		Log.i("elimidate","Chat->onDetach");
	    LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);		
	}
	
	 /**
	  * Listens for "lp_event_chat" local broadcasts for as long as the fragment is attached. A
	  * registration failure is only logged.
	  */
	 @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
        	Log.i("elimidate","Chat->onAtach");
        	IntentFilter iff= new IntentFilter("lp_event_chat");
	        LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, iff );
        } catch (Exception e) {
        	Log.w("elimidate","Problem creating LocalBroadcast: " + e.getMessage());
        }
	}

	// -------------------------------------------------------------------------//
	// 						CHAT ADAPTER										//
	// -------------------------------------------------------------------------//
    private class ChatViewAdapter extends ArrayAdapter<Message>  {
    	/**
    	 * Backing list for the adapter. The constructor gives ArrayAdapter no list, and getItem,
    	 * getCount and add are overridden to use this one. ArrayAdapter's own storage therefore
    	 * stays empty and changes are not notified automatically, so callers call
    	 * notifyDataSetChanged.
    	 */
    	private  List<Message> msgs;
    	/**
    	 * Last message passed to add.
    	 */
    	Message mLastAddedMessage;
    	/**
    	 * Attachments keyed by att id. msgHandler and the broadcast receiver fill it; getView and
    	 * the row click handler read it.
    	 */
    	private Map<String,Att> atts = new HashMap<String, Att>();
    	Context mContext;
    	
        public ChatViewAdapter (Context context, int resource, List<Message> messages) {
    		super (context, resource);
    		mContext = context;
            msgs = messages;
        }
        
        public Map<String, Att> getAtts() {
        	return atts;
        }
        
        /**
         * Inflates a new row for every position: the outgoing layout for own messages, the
         * incoming one otherwise. Attachment rows load the picture by att id, resized to 300x300
         * and center cropped, and hide the text. Text rows hide the picture and linkify the text.
         */
        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            Message lMessage = getItem (position);

            View v = getActivity().getLayoutInflater().inflate ((lMessage.isMine() ? R.layout.msg_out_item : R.layout.msg_in_item), parent, false);

			TextView tv = (TextView) v.findViewById (R.id.text);
			ImageView pic = (ImageView)v.findViewById (R.id.pic);
            						
				if (v != null) {

					String attId = lMessage.getAttId();
	                if (attId != null) {
	                	((Builders.IV.F) Ion.with(pic).resize(300,300).centerCrop()).load(atts.get(attId).getDownloadUrl());
	                	tv.setVisibility(View.GONE);
	                } else {
	                	pic.setVisibility(View.GONE);
	                	tv.setText(lMessage.toString());
	                	Linkify.addLinks(tv, Linkify.ALL);
	                }
	                
					GradientDrawable tvBackground = (GradientDrawable) tv.getBackground();
					if (!lMessage.isMine()) { // message from contact	
				        ImageView UserPic = (ImageView) v.findViewById(R.id.userPic);
				 		FrameLayout frame = (FrameLayout) v.findViewById(R.id.layout_picture_frame_color);
				 		GradientDrawable background = (GradientDrawable) frame.getBackground();
				 		// Colors are stored without alpha, and adding 0xff000000 makes them
				 		// opaque; e.g. 0x3366CC becomes 0xFF3366CC.
				 		background.setColor((0xff000000) + currentContact.getColor());
						
				 		tvBackground.setColor((0xff000000) + currentContact.getColor());

				        // The contact avatar is loaded from getImageLink at size 60; tapping it
				        // opens the contact's profile.
				        ImagePopulator.insertBitmapToImageViewWithLink(mActivity, UserPic, getImageLink(currentContact), 60);
						UserPic.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) { // i want to see your profile, open fragment with profile ?
					    		Map<String, String> props = new LinkedHashMap<String, String>();
					    		props.put("Source", "Chat");
					    		mApplication.addMixpanelEvent("View User Profile",props);							
								((MainActivity) mActivity).DisplayUserInfo(currentContact.getFriendId());								
							}
						});
		                
					} else { // message from my
						    // A 2dp stroke in pixels. Temporary messages use the fixed my-text
						    // color and confirmed ones the user's own color, so the border changes
						    // once SendMessageToServer succeeds.
						    int width= (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
							if ( lMessage.isTemp() ){ // TEMP: the user's message is not yet synched on server side yet 
								tvBackground.setStroke( width,
										getResources().getColor( R.color.ui_chat_my_text));
						        tv.setTextColor( getResources().getColor( R.color.ui_chat_my_text));									
							} else {
								tvBackground.setStroke( width,
										(0xff000000) + mUser.getColor() );
						        tv.setTextColor( (0xff000000) + mUser.getColor() );
							}						
						}
		        }
		
		        // TimeStamp:
		        if (position == 0 || lMessage.getTs() - getItem((position-1)).getTs() > 1000*60*10) {
		            TextView ts = (TextView) v.findViewById(R.id.textViewTimeStamp);
		            ts.setVisibility(View.VISIBLE);
		            ts.setText(TimeFormatter.ChatStringOfMillis(mContext, lMessage.getTs()));
		        }
			// The row click handler reads the message back from this tag.
			v.setTag(lMessage);
            return v;
        }
       
	    /**
	     * Builds the avatar URL from PIC_DOWNLOAD_PREFIX and "av_", followed by the friend id, the
	     * user's instance id and a SHA-256 of friend id + instance id + instance key, joined by
	     * underscores. It then adds ".jpg" and a width query from getSmallSize. With no user or
	     * contact, only the prefix and "av_" are returned, after an error log.
	     */
	    String getImageLink(Contact pContact) {    
	        //  Create correct picture URL!	    	
			String link = MyApplication.PIC_DOWNLOAD_PREFIX + "av_";

	    	if (mUser != null) {
	    		if (pContact!=null) { // person on the picture !!!
		    		String person_on_the_picture_id = pContact.getFriendId();
		    		link += person_on_the_picture_id+"_";
		    		link += mUser.getInstanceId()+"_";
		    		link += HashString.ToSHA256(person_on_the_picture_id + mUser.getInstanceId() + mUser.getInstanceKey());
		    		link += ".jpg";	
		    		link += "?w="+ mApplication.getSmallSize();
	    		} else {
					Log.e("elimidate", "Problem creating image link");
	    		}
	    	} else {
				Log.e("elimidate", "Problem creating image link");
	    	}
	    	
	        Log.i("elimidate","stream image link: " + link );
	        return link;
	    }
 
        @Override
        public Message getItem (int position) {
            return msgs.get (position);
        }
 
        @Override
        public int getCount () {
            return msgs.size ();
        }
       
	    @Override
	    public void add(Message m) {
    		// Also records the message on the contact, unlike put.
    		msgs.add(m);
    		currentContact.addMsg(m); // add message reference to contact	    		
    		mLastAddedMessage = m;
	    }
	    
	    /**
	     * Inserts at the front for older pages; the contact is not updated.
	     */
	    public void put(Message m) {
	   		msgs.add(0,m);
	    }
	    
		public List<Message> getList() {
			return msgs;
		}
		
		/**
		 * Three ways to register an attachment: from a URL, from its JSON object, or as a ready
		 * Att. A repeated id replaces the earlier entry.
		 */
		public void addAtt(String attId, String att_url) {
			atts.put( attId, new Att(getActivity(), att_url));
		}
		
		public void addAtt(String attId, JsonObject att) {
			atts.put( attId, new Att(getActivity(), att));
		}
		
		public void addAtt(String attId, Att att) {
			atts.put( attId, att);
		}
		
		/**
		 * Linear search for the first message with the given id; returns null when none matches.
		 */
		public Message getPositionById(String pId) {
			Message res = null;
			for (Message m : msgs){
				if (m.get_id().equals(pId)) {
					res = m;
					break;
				}
			}
			return res;
		}
    }
    
	// -------------------------------------------------------------------------//
	// 						      PHOTO UPLOAD									//
	// -------------------------------------------------------------------------//

    private void showPhotoChooser(){
    	// Opens a full-screen, untitled, cancelable dialog with camera, gallery and cancel
    	// buttons. Each button dismisses it after starting its action. It is kept in the dialog
    	// field so onPause can dismiss it.
    	dialog = new Dialog(mActivity);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.photo_chooser);
    	dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_background))); 
    	dialog.setCancelable(true);

    	Button btnCamera = (Button) dialog.findViewById(R.id.button_camera);
    	btnCamera.setOnClickListener(new OnClickListener() {

    		@Override
    		public void onClick(View pView) {
    			takePicture();
    			dialog.dismiss();
    		}
    	});
    	
    	Button btnGallery= (Button) dialog.findViewById(R.id.button_gallery);
    	btnGallery.setOnClickListener(new OnClickListener() {

    		@Override
    		public void onClick(View pView) {
    			chooseFromGallery();
    			dialog.dismiss();
    		}
    	});
    	
    	Button btnCancel= (Button) dialog.findViewById(R.id.button_cancel);
    	btnCancel.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View pView) {
    			dialog.dismiss();
    		}
    	});
    	
    	if(mUser.isGirl()){
			btnCamera.setBackgroundResource(R.drawable.button_selector_girl);
			btnGallery.setBackgroundResource(R.drawable.button_selector_girl);
		}
    	
    	dialog.show();
    	
    }

    /**
     * Starts the camera through a chooser with request TAKE_PICTURE. It asks the camera to write
     * to getPhotoPath, which is where onActivityResult looks first.
     */
    private void takePicture() {
        String photoPath = getPhotoPath();
        Uri photoUri = Uri.fromFile(new File(photoPath));
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // HTC devices change the output, so no output path is given to them
        if (!Build.MANUFACTURER.equals("HTC")) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }
        startActivityForResult(Intent.createChooser(cameraIntent,"take photo"), TAKE_PICTURE);
    }

    /**
     * Opens a chooser for any image type. It does so only while the fragment is added, since
     * startActivityForResult needs an attached fragment.
     */
    @SuppressLint("NewApi")
	private void chooseFromGallery() {
	        Intent intent = new Intent();
	        intent.setType("image/*");
	        intent.setAction(Intent.ACTION_GET_CONTENT);
	        if(isAdded())
	            startActivityForResult(Intent.createChooser(intent, mActivity.getString(R.string.general_button_gallery)), LOAD_IMAGE);
	    }
    
	/**
	 * Turns a camera or gallery result into a scaled, upright image file and sends it. Cancelled
	 * results and unknown request codes leave selectedImage null, so nothing is sent.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
        	String selectedImagePath = null;
        	Bitmap selectedImage = null;
        	switch (requestCode){ 
        	case TAKE_PICTURE: {

	            BitmapFactory.Options lOptions = new BitmapFactory.Options();
	            lOptions.inJustDecodeBounds = false;
	            // Camera images are decoded at one quarter of each side; e.g. 4000x3000 becomes
	            // 1000x750.
	            lOptions.inSampleSize = 4;
	            lOptions.inPurgeable=true;
	        	selectedImagePath = getPhotoPath();
	        	selectedImage = BitmapFactory.decodeFile(selectedImagePath, lOptions);
	        	// If nothing can be decoded at the requested path, the path behind the returned
	        	// URI is tried. With no URI either, the result is dropped.
	        	if (selectedImage == null) {
		        	if (data != null && data.getData() != null) {
		        		selectedImagePath = getPathFromUri(data.getData());
		        		selectedImage = BitmapFactory.decodeFile(selectedImagePath, lOptions);
		        	} else {
		        		return;
		        	}
	        	}

	        	break;
        	}
        	case LOAD_IMAGE:
	            if (data != null) {
	                // Handle selected image from gallery
	                BitmapFactory.Options lOptions = new BitmapFactory.Options();
	                // The first pass reads only the size, with no bitmap, so calculateInSampleSize
	                // can pick a sample factor for the screen width. The second pass decodes for
	                // real.
	                lOptions.inJustDecodeBounds = true;
	                Uri selectedImageUri = data.getData();


	                // MEDIA GALLERY PART
	                selectedImagePath = FileUtils.getPath(mActivity, selectedImageUri);
	                selectedImage = BitmapFactory.decodeFile(selectedImagePath, lOptions);
	                lOptions.inSampleSize = FileUtils.calculateInSampleSize(lOptions, mApplication.getSize().x, mApplication.getSize().x);
	                lOptions.inJustDecodeBounds = false;

	                selectedImage = BitmapFactory.decodeFile(selectedImagePath, lOptions);

	                // When the path can't be decoded, the same two passes run on streams opened
	                // from the content URI. Each pass opens its own stream because the first one
	                // is consumed.
	                if (selectedImage == null) {
	                    try {
	                    	InputStream input = null;
	                        input = mActivity.getContentResolver().openInputStream(selectedImageUri);
	                        lOptions.inJustDecodeBounds = true;
	                        BitmapFactory.decodeStream(input, null, lOptions);
	                        input.close();
	                        lOptions.inSampleSize = FileUtils.calculateInSampleSize(lOptions, mApplication.getSize().x, mApplication.getSize().x);
	                        lOptions.inJustDecodeBounds = false;
	                        input = mActivity.getContentResolver().openInputStream(selectedImageUri);
	                        selectedImage = BitmapFactory.decodeStream(input, null, lOptions);
	                        input.close();
	                    } catch (IOException e) {
	                        Log.e("elimidate","ChatViewFragment->problem getting image");
	                    }
	                }	                
	            } else {
	            	return; // if there is no image from gallery - done !!
	            }	        	
	        	break;
        	}
        	
            if (selectedImage != null) {
		    	try {
		    		
		    		// Resize the picture - if needed
		    		int initialWidth = selectedImage.getWidth();
		    		int initialHeight = selectedImage.getHeight();
		    		int targetHeight, targetWidth;
		            // Scales the image so its shorter side becomes PHOTO_MAX_WIDTH_DIMENSION, up
		            // or down, keeping the aspect ratio. E.g. 1000x750 gives a ratio of 1.333,
		            // height 500 and width 666; 750x1000 gives width 500 and height 666.
		            if (initialHeight > initialWidth) {
		                float ratio;
		                ratio = (float)initialHeight/(float)initialWidth;
		                targetHeight = (int) (PHOTO_MAX_WIDTH_DIMENSION * ratio);
		                targetWidth = PHOTO_MAX_WIDTH_DIMENSION;
		            } else {
		                float ratio;
		                ratio = (float)initialWidth/(float)initialHeight;
		                targetHeight = PHOTO_MAX_WIDTH_DIMENSION;
		                targetWidth = (int) (PHOTO_MAX_WIDTH_DIMENSION * ratio);
		            }
		    		selectedImage = Bitmap.createScaledBitmap(selectedImage, targetWidth, targetHeight, false);
		    		
		    		// The EXIF orientation of the source file is applied by rotating the bitmap
		    		// 90, 180 or 270 degrees. Other values, including mirrored ones, leave it as
		    		// is.
		    		if (selectedImagePath!=null) { // image direction fix !!
            	        ExifInterface exif = new ExifInterface(selectedImagePath);
            	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                        int rotate = 0; 

                        switch (orientation) { 
                            case ExifInterface.ORIENTATION_ROTATE_270: 
                                rotate = 270; 
                                break; 
                            case ExifInterface.ORIENTATION_ROTATE_180: 
                                rotate = 180; 
                                break; 
                            case ExifInterface.ORIENTATION_ROTATE_90: 
                                rotate = 90; 
                                break; 
                        } 

                        if (rotate!=0) { // image was rotated
	                        Matrix matrix = new Matrix(); 
	                        matrix.postRotate(rotate); 

	                        selectedImage = Bitmap.createBitmap(selectedImage, 0, 0, selectedImage.getWidth(), selectedImage.getHeight(), matrix, true); 
                        }
		    		}
		    		
					// Written as the app-private "photo_answer.jpg", the file sendPhotoMessage
					// reads through getPhotoFile; PNG ignores the quality value.
					final FileOutputStream fileOutputStream = getActivity().openFileOutput( "photo_answer.jpg", Context.MODE_PRIVATE);
					selectedImage.compress(CompressFormat.PNG, 100, fileOutputStream);
					fileOutputStream.close();
					if (requestCode == TAKE_PICTURE) {
						// For camera results, the camera's temp file is deleted once the private
						// copy is written; a picture the camera gave by URI is its own and stays.
						new File(getPhotoPath()).delete();
					}
					sendPhotoMessage();
		    	} catch (FileNotFoundException e) {
		            e.printStackTrace();
		        } catch (IOException e) {
		        	e.printStackTrace();
				}

		    }
        }
	}

	/**
	 * Path of the camera output file "photo_answer.jpg" in the first available directory: external
	 * storage, then the external cache, then the internal cache, then the public pictures folder.
	 */
	public String getPhotoPath(){
		File directory = Environment.getExternalStorageDirectory();
		if (directory == null) {
			directory = getActivity().getExternalCacheDir();
		}
		if (directory == null) {
			directory = getActivity().getCacheDir();
		}
		if (directory == null) {
			getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		}
		if (directory == null) {
			directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}
		File photoFile = new File("" + directory +  File.separatorChar + "photo_answer.jpg");
		return photoFile.getAbsolutePath();
	}

	/**
	 * Reads the file path from the MediaStore DATA column of the first row. When the query gives
	 * no cursor, the URI's own path is used; a null URI gives null.
	 */
	public String getPathFromUri(Uri uri){
	    String path = null;
	    if (uri != null){
		    String[] projection = { MediaStore.Images.Media.DATA };
		    Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
		    if(cursor != null){
		        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        cursor.moveToFirst();
		        path = cursor.getString(column_index);
		        cursor.close();
		    }else{
		        path = uri.getPath();
		    }
	    }
	    return path;
	}	
	
	/**
	 * The same file that openFileOutput("photo_answer.jpg") writes in onActivityResult, in the
	 * app's private files directory.
	 */
	public File getPhotoFile() {
		File photoFile = mActivity.getBaseContext().getFileStreamPath("photo_answer.jpg");
		return photoFile;
	}
}
