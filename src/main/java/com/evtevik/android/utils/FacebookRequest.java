/*
 * Deals with friend invitations. sentAppInvitations records an analytics event, shows a fixed
 * information dialog that has only an OK button, and returns -1. SendIdsToServer turns the friend
 * id list into JSON, sends it as a "referral"/"add" request with a generated "_id", and shows a
 * confirmation with the invite count when the request completes.
 */
package com.evtevik.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.api.ApiRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

public class FacebookRequest {

    /**
     * The dialog can be cancelled and closes on OK; the return value is -1 on every call.
     */
    public static int sentAppInvitations(final Activity pActivity)
    {
        ((MyApplication)pActivity.getApplication()).addMixpanelEvent("Invite Friends Unavailable",null);
        AlertDialog lDialog = new AlertDialog.Builder(pActivity).create();
        lDialog.setTitle("NO TITLE");
        lDialog.setMessage("NO MESSAGE");
        lDialog.setCancelable(true);
        lDialog.setIcon(android.R.drawable.ic_dialog_info);
        lDialog.setButton(AlertDialog.BUTTON_NEUTRAL, pActivity.getString(R.string.general_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface pDialogInterface, int pWhich) {
                pDialogInterface.dismiss();
            }
        });
        lDialog.show();
        return -1;
    }

    /**
     * Posts the invited friends' ids to the server and then shows a confirmation dialog
     */
private static void SendIdsToServer(final  Activity pActivity, final  ArrayList<String> pFriendsId)
{

    // Gson turns the list into a JSON array of strings, for example ["12","34"].
    JsonElement lJsonElementIds = new Gson().toJsonTree(pFriendsId);
    final ApiRequest req = new ApiRequest(pActivity,"referral","add");
    req.setParam("fb_ids",lJsonElementIds);
    req.setStringProperty("_id", ApiRequest.getGuid("referral"))
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception pException, JsonObject pJson){
                    // The count comes from the list that was sent; for three ids the string's
                    // placeholder gets 3.
                    String lConfirmationMessage = String.format(pActivity.getString(R.string.facebook_invitations_number),pFriendsId.size());
                    AlertDialog lDialog = new AlertDialog.Builder(pActivity).create();
                    lDialog.setTitle(pActivity.getString(R.string.facebook_invitations_sent));
                    lDialog.setMessage(lConfirmationMessage);
                    lDialog.setCancelable(true);
                    lDialog.setIcon(android.R.drawable.ic_dialog_info);
                    lDialog.setButton(AlertDialog.BUTTON_NEUTRAL, pActivity.getString(R.string.general_button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface pDialogInterface, int pWhich) {
                            pDialogInterface.dismiss();
                        }
                    });
                    lDialog.show();
                }
            }).send();
}

}
