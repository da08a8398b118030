/*
 * Static helpers for the API layer: an HMAC-SHA256 signature returned as lowercase hex, and
 * lenient readers that take typed fields from Gson JsonObjects and return a fallback when a field
 * is missing or null. It also builds a device description object, a random UUID and English
 * ordinals. calcHmac relies on byteArrayToHexString for its output format, and getId relies on
 * getString.
 */
package com.evtevik.android.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ApiUtils {

	private static final String CHARSET = "utf-8";
	private static final String API_SECRET = "API_SECRET_PLACEHOLDER";
	private static final String HASH_NAME = "HmacSHA256";

	/**
	 * Takes a byte array and converts it to a string
	 * 
	 * @param array
	 *            array to convert to a string
	 * @return String hex representation of data
	 */
	public static String byteArrayToHexString(byte[] array) {

		StringBuilder hexString = new StringBuilder();
		for (byte b : array) {
			// Masking maps the signed byte to 0 to 255, and values below 16 get a leading zero, so
			// each byte becomes two hex digits: byte -1 prints "ff" and 10 prints "0a".
			int intVal = b & 0xff;
			if (intVal < 0x10)
				hexString.append("0");
			hexString.append(Integer.toHexString(intVal));
		}

		return hexString.toString();
	}

	public static String calcHmac(String action, String args, String instanceKey) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
		
		String key;
		Mac mac;

		mac = Mac.getInstance(HASH_NAME);
		key = API_SECRET;
		// The key is the fixed secret followed by the instance key; a null instance key signs with
		// the secret alone.
		key += (instanceKey == null ? "" : instanceKey);
		SecretKey sk = new SecretKeySpec(key.getBytes(), HASH_NAME);
		mac.init(sk);
		// Action and args are fed in that order with no separator, so "ab" plus "c" and "a" plus
		// "bc" sign the same. The 32-byte result becomes 64 hex characters.
		mac.update(action.getBytes(CHARSET));
		mac.update(args.getBytes(CHARSET));
	
		byte[] result = mac.doFinal();
		return byteArrayToHexString(result);
	}

	public final static class Json {

		public static String getId(JsonObject json) {
			return getString(json, "_id");
		}
		/**
		 * Scratch element shared by every reader below except getDate; each call overwrites it.
		 */
		static JsonElement tmp = null;
		public static int getInt(JsonObject json, String name){
			tmp = null;
			try {
				tmp = json.get(name);
			} catch (Exception e) {
				Log.e("elimidate", "getInt: " + name + ": " + e.getLocalizedMessage());
			}
			// A missing key gives null from get, and a JSON null passes isJsonNull; both give -1,
			// as in getLong, so a stored -1 looks the same as a missing field.
			return (tmp == null || tmp.isJsonNull())? -1 : tmp.getAsInt();
		}
		public static boolean getBool(JsonObject json, String name){
			tmp = null;
			try {
				tmp = json.get(name);
			} catch (Exception e) {
				Log.e("elimidate", "getBool: " + name + ": " + e.getLocalizedMessage());
			}
			return (tmp == null || tmp.isJsonNull())? false : tmp.getAsBoolean();
		}
		public static long getLong(JsonObject o, String name) {
			tmp = null;
			try {
				tmp = o.get(name);
			} catch (Exception e) {
				Log.e("elimidate", "getLong: " + name + ": " + e.getLocalizedMessage());
			}
			return (tmp == null || tmp.isJsonNull())? -1 : tmp.getAsLong();

		}
		public static String getString(JsonObject o, String name) {
			return getString(o,name,null);
		}
		/**
		 * Every failure gives defaultValue. A missing key leaves tmp null, so getAsString throws a
		 * NullPointerException, and a JSON null or an object value throws from getAsString; both
		 * are caught.
		 */
		public static String getString(JsonObject o, String name,String defaultValue) {
			String result = defaultValue;
			try {
				tmp = o.get(name);
				result = tmp.getAsString();
			} catch (Exception e) {
				result = defaultValue;
			}
			return result;
		}
		public static JsonObject getObject(JsonObject o, String name){
			JsonObject result = null;
			try {
				tmp = o.get(name);
				// A missing key, a JSON null or a non-object value throws here, leaving result
				// null after a logged warning.
				result = tmp.getAsJsonObject();
			} catch (Exception e) {
				Log.w("elimidate", "getObject: " + name + ": " + e.getLocalizedMessage());
			}
			return result;
		}
		public static JsonArray getArray(JsonObject o, String name){
			JsonArray array = null;
			try {
				tmp = o.get(name);
			} catch (Exception e) {
				Log.w("elimidate", "getArray: " + name + ": " + e.getLocalizedMessage());
				return array;
			}
			return (tmp == null || tmp.isJsonNull())? array : tmp.getAsJsonArray();
		}

		public static List<String> getJsonArrayAsList(JsonObject o, String name){
			List<String> result = null;
			JsonArray array = null;
			tmp = null;
			try {
				tmp = o.get(name);
			} catch (Exception e) {
				Log.e("elimidate", "getJsonArrayAsList: " + name + ": "
						+ e.getLocalizedMessage());
			}
			// Only a missing key gives null. Otherwise every element is read with getAsString, and
			// an empty array gives an empty list.
			if(tmp != null){
				array = tmp.getAsJsonArray();
				result = new ArrayList<String>();
				for(JsonElement t: array)
					result.add(t.getAsString());
			}
			return result;
		}

		public static Date getDate(JsonObject o, String name){
			return getDate(o,name,0);
		}
		public static Date getDate(JsonObject o, String name, long defaultValue){
			JsonElement d = null;
			Date date = null;
			try {
				d = o.get(name);
				if(d != null)
					date = new Date(d.getAsLong());
			} catch (Exception e) {
				Log.e("elimidate", "getDate: " + name + ": " + e.getLocalizedMessage());
			}
			// A default of 0 means no fallback, so the two-argument getDate returns null for a
			// missing or unreadable field. A default of 1000 would give the Date 1000 ms after the
			// epoch.
			if(date == null && defaultValue != 0)
				date = new Date(defaultValue);
			return date;
		}
	}

	public static void printToLogCat(String message) {
	}

	public static String getUuid() {
		return UUID.randomUUID().toString();
	}

	public static JsonObject getDeviceInfo() {
		JsonObject json = new JsonObject();

		
		json.addProperty("android_os_Build_DEVICE", Build.DEVICE);
		json.addProperty("android_os_Build_MANUFACTURER", Build.MANUFACTURER);
		json.addProperty("android_os_Build_MODEL", Build.MODEL);
		json.addProperty("android_os_Build_PRODUCT", Build.PRODUCT);
		json.addProperty("android_os_Build_VERSION_CODENAME",
				Build.VERSION.CODENAME);
		json.addProperty("android_os_Build_VERSION_INCREMENTAL",
				Build.VERSION.INCREMENTAL);
		json.addProperty("android_os_Build_VERSION_RELEASE",
				Build.VERSION.RELEASE);
		json.addProperty("android_os_Build_VERSION_SDK_INT",
				Build.VERSION.SDK_INT);

		json.addProperty("android_os_Build_SERIAL", getAndroidBuildSerial());
		json.addProperty("Settings_Secure_ANDROID_ID","android_id");

		return json;
	}

	@SuppressLint("NewApi")
	private static String getAndroidBuildSerial() {
		
			// Build.SERIAL exists from Gingerbread on, hence the suppressed lint check; older
			// releases report an empty string.
			return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
					? android.os.Build.SERIAL
					: "";
	}
	public static String getOrdinalNumber(int i) {
	    String[] suffixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };

	    // The teens take "th" whatever their last digit: 112 hits case 12 and gives "112th", while
	    // 23 uses suffixes[3] for "23rd" and 101 uses suffixes[1] for "101st".
	    switch (i % 100)
	    {
	    case 11:
	    case 12:
	    case 13:
	        return i + "th";
	    default:
	        return i + suffixes[i % 10];
	    }
	}
}
