package com.evtevik.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashString {

	/**
	 * SHA-256 of the UTF-8 bytes of s, as 64 lowercase hex digits. A null s is hashed as the text
	 * "null", the way string concatenation writes it.
	 */
	public static String ToSHA256(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return ApiUtils.byteArrayToHexString(digest.digest(String.valueOf(s).getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
