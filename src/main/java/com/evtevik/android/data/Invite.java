package com.evtevik.android.data;

/**
 * One entry of an invites list (Invites.invite). No field of it is read anywhere, so Gson fills
 * nothing here.
 */
public class Invite {
}
