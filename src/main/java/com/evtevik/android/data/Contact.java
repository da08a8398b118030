/*
 * Wraps one contact JSON object. Gson maps the whole object to ContactDTO, while the id and the
 * nested contact_user_data fields (color, nick, friend id, birth) are read directly. Messages live
 * in a LongSparseArray keyed by timestamp. That keeps them ordered ascending by ts, and a message
 * with an existing timestamp replaces the old one. getMsgs returns slices counted back from the
 * newest.
 */
package com.evtevik.android.data;

import android.support.v4.util.LongSparseArray;

import com.evtevik.android.utils.ApiUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Contact {

    public static final String MODEL_NAME = "contact";

    private String _id;
    private String friendId;

    private LongSparseArray<Message> messages = new LongSparseArray<>();

    private int color;
    private String name;
    private long birth;
    private ContactDTO innerContact;


    public Contact(JsonObject contact) {
        innerContact = new Gson().fromJson(contact, ContactDTO.class);
        _id = ApiUtils.Json.getId(contact);
        JsonObject contactData = ApiUtils.Json.getObject(contact, "contact_user_data");
        // Without contact_user_data, color and birth stay 0 and name and friendId stay null.
        if (contactData != null) {
            color = ApiUtils.Json.getInt(contactData, "favcolor");
            name = ApiUtils.Json.getString(contactData, "nick");
            friendId = ApiUtils.Json.getString(contactData, "_id");
            birth = ApiUtils.Json.getLong(contactData, "birth");
        }
    }

    public ContactDTO getInnerContact() {
        return innerContact;
    }

    public void setInnerContact(ContactDTO pInnerContact) {
        innerContact = pInnerContact;
    }

    public int getColor() {
        return color;
    }

    public String getNick() {
        return name;
    }

    public interface ContactList {
        public void onUpdate();
    }

    public void getList(ContactList callback) {
    }

    public String getId() {
        return _id;
    }

    public String getFriendId() {
        return friendId;
    }

    public void addMsgs(JsonArray msgs) {
        for (JsonElement msgElement : msgs) {
            JsonObject msg = msgElement.getAsJsonObject();
            if (msg != null && !msg.isJsonNull()) {
                // Each parsed message is tied to this contact's friendId.
                addMsg(new Message(msg, friendId));
            }
        }
    }

    public void addMsg(Message m) {
        // The timestamp is the key, so two messages with equal ts cannot coexist.
        messages.put(m.getTs(), m);
    }

    public void clearMessages(){
        messages.clear();
    }

    public LongSparseArray<Message> getMsgs() {
        return getMsgs(0, 10);
    }

    public LongSparseArray<Message> getMsgs(int count) {
        return getMsgs(0, count);
    }

    /**
     * Skips the start newest messages, then collects up to count older ones, walking down from
     * index size-start-1. For example, with 5 messages, start 1 and count 2, it reads indices 3
     * and 2. start equal to size yields an empty array; a larger start yields null.
     */
    public LongSparseArray<Message> getMsgs(int start, int count) {

        if (start <= messages.size()) {

            // The result is a LongSparseArray too, so it comes back sorted ascending by timestamp
            // despite the backward walk.
            LongSparseArray<Message> m = new LongSparseArray<>();
            int j = 0;
            for (int i = messages.size() - start - 1; i >= 0; i--) {
                long key = messages.keyAt(i);
                m.put(key, messages.get(key));
                j++;
                if (j >= count) {
                    return m;
                }
            }
            return m;
        }
        return null;
    }

    @Override
    public String toString() {
        return getNick();
    }

    public long getBirth() {
        return birth;
    }
}
