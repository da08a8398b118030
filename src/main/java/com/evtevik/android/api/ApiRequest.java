/*
 * Builds one signed POST call to the server API and hands its reply to a caller-supplied Ion
 * callback. A caller constructs the request, adds JSON parameters through the chainable setters,
 * sets a callback, then calls send once. When given a context, the constructor reads instance
 * credentials from the current user. send serialises the collected parameters, signs them with an
 * HMAC keyed by the instance key, and posts them as the "args" form field. The target is either
 * the fixed API path for the action code or a supplied polling URL. The instance id is static, so
 * every request and getGuid share the last one set.
 */
package com.evtevik.android.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evtevik.android.MyApplication;
import com.evtevik.android.data.User;
import com.evtevik.android.utils.ApiUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Random;

public class ApiRequest {

	/**
	 * Rebuilt on each getUrl call and holds the last URL computed.
	 */
	private URL url;
	private final String protocol="https";
	private final String path="/api2";
	private final int port=-1; // default
	/**
	 * -1 means no timeout is applied, so Ion's own default holds.
	 */
	private int timeout = -1;
	private final String action;
	/**
	 * Always stored as action + "_" + code, e.g. action "stream" and code "get" give "stream_get".
	 * It also names the URL path and is part of the signed HMAC input.
	 */
	private String actionCode;
	/**
	 * Static and therefore shared across all requests: setInstance overwrites it for everyone and
	 * clearInstance resets it.
	 */
	private static String instanceId;
	private String instanceKey;
	/**
	 * Accumulates the request arguments, which are serialised as one JSON string into the "args"
	 * body field.
	 */
	private JsonObject mParametr = new JsonObject ();
	
	/**
	 * Raw type so it can hold either a JsonObject or a Response<String> callback; withResponse
	 * tells send which one it holds.
	 */
	private FutureCallback fc;
	private boolean withResponse = false;
	/**
	 * Makes send one-shot: once true, every further send call returns false.
	 */
	private boolean isSent = false;
	private Context context;
	/**
	 * When set, replaces the computed API URL entirely.
	 */
	String mLongPoolingUrl = null;
	
	/**
	 * Long-polling request with action "stream" and action code "stream_get", posted to the given
	 * URL rather than the API path.
	 */
	public ApiRequest (Context pActivity, String pStream_get_url)
	{
		context = pActivity;
		mLongPoolingUrl = pStream_get_url;
		action = "stream";
		setActionCode("get");
		
		// Without a context no credentials are read, and send still dereferences the context for
		// the package lookup and Ion.
		if (pActivity != null) includeInstance();
	}
	
	public ApiRequest (Context ctx, String action, String actionCode)
	{
		this.context = ctx;
		this.action = action;
		setActionCode (actionCode);
		
		if (ctx != null) includeInstance();
	}
	
	/**
	 * Like the three-argument constructor, but it also writes the combined action code and
	 * return_tasks "all" into the body; the boolean itself is not read.
	 */
	public ApiRequest (Context ctx, String action, String actionCode, boolean getAllTasks)
	{
		this.context = ctx;
		this.action = action;
		setActionCode (actionCode);
		mParametr.addProperty("action_code", this.actionCode);
		mParametr.addProperty("return_tasks", "all");
		
		if (ctx != null) includeInstance();
	}
	
	public ApiRequest setParam (String name, Object value) {
		// value must already be a JsonElement, since it is cast before being added.
		mParametr.add(name, (JsonElement)value);
		return this;
	}
	
	public ApiRequest setArray (String name, List<String> value) {
		JsonArray jarray = new JsonArray();
		for (String s : value) {
			JsonPrimitive element = new JsonPrimitive(s);
			jarray.add(element);
		}
		
		mParametr.add(name, jarray);
		return this;
	}
	
	public ApiRequest setStringProperty (String name, String value) {
		// A null value is skipped, leaving any earlier value under that name in place.
		if (value != null) mParametr.addProperty(name, value);
		return this;
	}
	
	public ApiRequest setIntProperty (String name, int value) {
		mParametr.addProperty(name, value);
		return this;
	}
	
	public ApiRequest setLongProperty (String name, Long value) {
		mParametr.addProperty(name, value);
		return this;
	}
	
	public ApiRequest setBoolProperty (String name, Boolean value) {
		mParametr.addProperty(name, value);
		return this;
	}
	
	public ApiRequest setActionCode (String ac) {
		// Uses the action field, so constructors assign action before calling this.
		actionCode = action + "_" + ac;
		return this;
	}
	
	public ApiRequest setTimeout (int timeout) {
		this.timeout = timeout;
		return this;
	}
	
	public ApiRequest setInstance (String instanceId, String instanceKey) {
		ApiRequest.instanceId = instanceId;
		this.instanceKey = instanceKey;
		
		return this;
	}
	
	/**
	 * Copies the current user's instance id and key; with no current user, the previous static id
	 * stays and instanceKey stays null.
	 */
	private ApiRequest includeInstance ()  {
		MyApplication app = (MyApplication) context.getApplicationContext();
		
		if (app != null) {
			User u = app.getCurrentUser();
			
			if (u != null)
				setInstance (u.getInstanceId(), u.getInstanceKey());
		}
		
		return this;
	}
	
	public String getAction ()
	{
		return action != null ? action : "";   		
	}
	
	public String getActionCode ()
	{
		return actionCode != null ? actionCode : ""; 
	}
	
	private URL getUrl () throws MalformedURLException
	{
		if (mLongPoolingUrl == null) {
			url = new URL(protocol, MyApplication.API_HOST, port,path+"/"+actionCode);
		}else {
			url = new URL (mLongPoolingUrl);
		}
		
		return url;
	}
	
	private String getRequestBody () 
	{
		return mParametr.toString();
	}
	
	/**
	 * Call setCallback(FutureCallback) to include the callback in the request.
	 * @return ApiRequest
	 */
	public ApiRequest setCallback (FutureCallback<JsonObject> fc)
	{
		this.fc = fc;
		return this;
	}
	
	public ApiRequest setCallbackResponse (final FutureCallback<Response<String>> fc)
	{
		this.fc = fc;
		withResponse = true;
		return this;
	}
	
	/**
	 * Joins with dashes the current millis in base 36, the shared instance id, a random
	 * non-negative int in base 36, and the action; with no instance set, the second part is the
	 * text "null".
	 */
	public static String getGuid (String action)
	{
		Random r = new Random();
		return Long.toString(System.currentTimeMillis(), 36)+ "-" +
	        	instanceId + "-" +
	        	Integer.toString(r.nextInt(Integer.MAX_VALUE), 36) + "-" +
	        	action;
	}
	
	/**
	 * Send a request to the server.
	 * Must call ApiRequest.setCallback(FutureCallback) before, otherwise the request won't be sent.
	 * @return true if the request was sent, otherwise false
	 */
	public synchronized boolean send ()
	{
		boolean success = false;
		
		// fc (FutureCallback) must be set with setCallback(FutureCallback) 
		if (fc != null && !isSent)
		{
			success = true;
			
			// getting URL in String-type
			String url = null;
			// A malformed URL leaves url null: nothing is posted, yet the request is still marked
			// sent and true is returned.
			try { url = getUrl().toString(); } catch (MalformedURLException e) { Log.w("elimidate", "malformed url"); }
			
			String request = getRequestBody();
			
			// hmac header
			String hmac = "";
			// The HMAC covers the combined action code and the exact body string; if any of the
			// caught exceptions occurs, the header goes out empty.
			try { hmac = ApiUtils.calcHmac(getActionCode(), request, instanceKey);
			} catch (UnsupportedEncodingException e) { 					e.printStackTrace(); 
			} catch (NoSuchAlgorithmException e) { 						e.printStackTrace(); 
			} catch (InvalidKeyException e) { 							e.printStackTrace(); 
			}
			
			Log.d("elimidate","REQUEST body: " + request);
			
			// getting version name
			String version = "unknown";
			try {
				PackageInfo pInfo;
				// This app's version name is sent as a header and stays "unknown" if the lookup
				// fails.
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("elimidate", "ION problem: "+e.getMessage());
			}
			
			// sending request through ion
			String lUuid = ApiUtils.getUuid();
			if (url != null) {
				Builders.Any.B req = Ion.with(context)
						.load(url)
						.setHeader("X-Goal4today-Uuid",lUuid)
						.setHeader("X-Goal4today-Hmac", hmac)
						.setHeader("X-Goal4today-VersionCode", version);
				// The header is omitted when no instance has been set, e.g. before a user is
				// loaded or after clearInstance.
				if (instanceId != null) {
					req.setHeader("X-Goal4today-InstanceId", instanceId);
				}
				if (timeout != -1) {
					req.setTimeout(timeout);
				}
				FutureCallback callback =  fc;
				// The reply type must match the setter used: setCallbackResponse gets the raw
				// String with response metadata, while setCallback gets the body parsed as a
				// JsonObject.
				if (withResponse) {
					req.setBodyParameter("args", request)
						.asString().withResponse()
						.setCallback(callback);
				} else {
					req.setBodyParameter("args", request)
						.asJsonObject()
						.setCallback(callback);
				}
			}
			
			// isSent is true anyway
			isSent = true;
		}
		else 
			success = false;
		
		return success;
	}
	
	/**
	 * Clears the shared id for all later requests and getGuid calls; instanceKey on existing
	 * requests is untouched.
	 */
	public static void clearInstance () {
		instanceId = null;
	}
}
