package com.evtevik.android.customs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.evtevik.android.Constants;
import com.evtevik.android.data.PhoneContact;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the phone book through the contacts provider. Run it off the UI thread: it makes three
 * queries, plus one photo read for each contact that has a photo.
 */
public class PhoneContactHelper {

	/**
	 * The contacts that can be invited, in display-name order. Each has a non-blank name and at
	 * least one phone number or e-mail, each kept as stored. The photo is the contact's
	 * thumbnail, if there is one. The list is an ArrayList, which PhoneContactListAdapter
	 * requires. Without the READ_CONTACTS permission, or with no provider, it is empty.
	 */
	public List<PhoneContact> readContacts(Context pContext) {
		ContentResolver cr = pContext.getContentResolver();
		Map<Long, PhoneContact> lContacts = new LinkedHashMap<Long, PhoneContact>();
		Set<Long> lWithPhoto = new HashSet<Long>();
		try {
			Cursor c = cr.query(Contacts.CONTENT_URI,
					new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID },
					null, null, Contacts.DISPLAY_NAME + " ASC");
			if (c != null) {
				try {
					while (c.moveToNext()) {
						String lName = c.getString(1);
						if (lName != null && lName.trim().length() > 0) {
							PhoneContact lContact = new PhoneContact();
							lContact.setName(lName);
							lContacts.put(c.getLong(0), lContact);
							if (!c.isNull(2) && c.getLong(2) != 0) {
								lWithPhoto.add(c.getLong(0));
							}
						}
					}
				} finally {
					c.close();
				}
			}
			readData(cr, lContacts, true);
			readData(cr, lContacts, false);
		} catch (SecurityException e) {
			Log.e(Constants.LOG, "no permission to read contacts: " + e.getMessage());
			return new ArrayList<PhoneContact>();
		}

		ArrayList<PhoneContact> lResult = new ArrayList<PhoneContact>();
		for (Map.Entry<Long, PhoneContact> entry : lContacts.entrySet()) {
			PhoneContact lContact = entry.getValue();
			if (lContact.getPhoneNumbers() == null && lContact.getEmails() == null) {
				continue;
			}
			if (lWithPhoto.contains(entry.getKey())) {
				readPhoto(cr, entry.getKey(), lContact);
			}
			lResult.add(lContact);
		}
		return lResult;
	}

	/**
	 * Adds every phone number (or every e-mail) to its contact, skipping blanks and repeats.
	 */
	private void readData(ContentResolver cr, Map<Long, PhoneContact> pContacts, boolean pPhones) {
		Cursor c = pPhones
				? cr.query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.NUMBER }, null, null, null)
				: cr.query(Email.CONTENT_URI, new String[] { Email.CONTACT_ID, Email.ADDRESS }, null, null, null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				PhoneContact lContact = pContacts.get(c.getLong(0));
				String lValue = c.getString(1);
				if (lContact == null || lValue == null || lValue.trim().length() == 0) {
					continue;
				}
				List<String> lExisting = pPhones ? lContact.getPhoneNumbers() : lContact.getEmails();
				if (lExisting != null && lExisting.contains(lValue)) {
					continue;
				}
				if (pPhones) {
					lContact.addPhoneNumber(lValue);
				} else {
					lContact.addEmail(lValue);
				}
			}
		} finally {
			c.close();
		}
	}

	private void readPhoto(ContentResolver cr, long pId, PhoneContact pContact) {
		InputStream in = Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(Contacts.CONTENT_URI, pId));
		if (in == null) {
			return;
		}
		try {
			pContact.setUserImage(BitmapFactory.decodeStream(in));
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to read
			}
		}
	}
}
