package com.evtevik.android.data;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact from the phone book. phoneNumbers and emails are null until the first add or set call,
 * so their getters may return null.
 */
public class PhoneContact {
	String name;
	boolean isInvited;
	List<String> phoneNumbers;
	List<String> emails;
	Bitmap userImage;

	/**
	 * @return the phoneNumbers
	 */
	public List<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	/**
	 * @param pPhoneNumbers
	 *            the phoneNumbers to set
	 */
	public void setPhoneNumbers(List<String> pPhoneNumbers) {
		phoneNumbers = pPhoneNumbers;
	}

	/**
	 * @param pNumber
	 *            the phoneNumber to add
	 */
	public void addPhoneNumber(String pNumber) {
		// The list is created even when pNumber is null, so after addPhoneNumber(null) the getter
		// returns an empty list rather than null. Null numbers are never stored.
		if (phoneNumbers == null) {
			phoneNumbers = new ArrayList<String>();
		}
		if (pNumber != null)
			phoneNumbers.add(pNumber);
	}

	/**
	 * @param pEmail
	 *            the email to add
	 */
	public void addEmail(String pEmail) {
		// Same rule as phone numbers: the list is created first, then null emails are dropped.
		if (emails == null) {
			emails = new ArrayList<String>();
		}
		if (pEmail != null)
			emails.add(pEmail);
	}

	/**
	 * @return the emails
	 */
	public List<String> getEmails() {
		return emails;
	}

	/**
	 * @param pEmails the emails to set
	 */
	public void setEmails(List<String> pEmails) {
		emails = pEmails;
	}

	/**
	 * @param pUserImage
	 *            the userImage to set
	 */
	public void setUserImage(Bitmap pUserImage) {
		userImage = pUserImage;
	}

	/**
	 * @return the userImage
	 */
	public Bitmap getUserImage() {
		return userImage;
	}

	/**
	 * @return the isInvited
	 */
	public boolean isInvited() {
		return isInvited;
	}

	/**
	 * @param pIsInvited
	 *            the isInvited to set
	 */
	public void setInvited(boolean pIsInvited) {
		isInvited = pIsInvited;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param pName
	 *            the name to set
	 */
	public void setName(String pName) {
		name = pName;
	}
}
