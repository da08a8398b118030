/*
 * Shows one-time tooltip coach marks anchored to views and remembers, in private shared
 * preferences, which marks have been dismissed. A caller gets the instance for its activity and
 * then calls showCoachMark with a mark id. The tooltip is built through TooltipManager only when
 * that mark is not already active, an anchor view is given and its stored flag still allows it.
 * When any of these tooltips closes, the shared closing callback sets the flag to false, so
 * shouldBeShown rejects that mark from then on. For two of the ids, closing also runs the callback
 * passed to the latest showCoachMark call.
 */
package com.evtevik.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;

import com.evtevik.android.Interfaces.SimpleCallback;
import com.evtevik.android.R;
import com.evtevik.android.data.User;

import it.sephiroth.android.library.tooltip.TooltipManager;

public class CoachMarksVisibilityManager {

    /**
     * Holds the single instance; getInstance replaces it whenever it is asked from a different
     * activity object.
     */
    private static CoachMarksVisibilityManager _instance;

    /**
     * Mark ids become part of a preference key, so the values in both groups must stay distinct or
     * two marks would share one shown flag.
     */
    public static final int coach_mark_people_add_fav = 0;
    public static final int coach_mark_host_my_games_game_init = 4;
    public static final int coach_mark_host_my_games_game_stage_decision = 5;
    public static final int coach_mark_player_my_games_game_stage_answer = 6;
    public static final int coach_mark_player_leave_game = 7;
    public static final int coach_mark_host_delete_game = 8;
    public static final int coach_mark_host_share_answer = 10;
    public static final int coach_mark_host_new_task_details_task_time = 11;
    public static final int coach_mark_player_private_answer = 14;

    public static final int MARK_PLAYER_PROFILE_BUTTON_WINK = 1;
    public static final int MARK_OWNER_PEOPLE_BUTTON_SELECT_PLAYER_INACTIVE = 2;
    public static final int MARK_OWNER_PEOPLE_BUTTON_SELECT_PLAYER_ACTIVE = 3;
    public static final int MARK_OWNER_GAME_BUTTON_START_ACTIVE = 9;
    public static final int MARK_OWNER_GAME_BUTTON_NEW_TASK = 12;
    public static final int coach_mark_player_share_task = 13;

    /**
     * Key prefix for the shown flags; for example, mark 5 is stored under "cm5".
     */
    static final String COACH_MARK_KEY_PREFIX = "cm";

    TooltipManager manager;
    /**
     * Callback from the most recent showCoachMark call whose mark was not active; the
     * four-argument overload sets it to null, and it is replaced even when no tooltip ends up
     * shown.
     */
    SimpleCallback mHideCallback;
    FragmentActivity mActivity;
    SharedPreferences mPreferences;

    /**
     * Runs on every close, whether or not the user closed it, because pByUser is not read; only
     * the wink and share-task marks go on to fire mHideCallback.
     */
    TooltipManager.onTooltipClosingCallback mOnTooltipClosingCallback = new TooltipManager.onTooltipClosingCallback() {
        @Override
        public void onClosing(int pMarkId,boolean pByUser ) {
            setHide(pMarkId);
            if(pMarkId==MARK_PLAYER_PROFILE_BUTTON_WINK||pMarkId==coach_mark_player_share_task)
                if(mHideCallback!=null)
                    mHideCallback.onCallback();
        }
    };

    private CoachMarksVisibilityManager(FragmentActivity pActivity) {
        this.mActivity = pActivity;
        // All flags live in one private preferences file that is shared by every activity, so a
        // dismissed mark stays hidden across screens and restarts.
        this.mPreferences = pActivity.getSharedPreferences("COACH_MARKS_VISIBILITY", Context.MODE_PRIVATE);
        this.manager = TooltipManager.getInstance(pActivity);
    }

    /**
     * The activity passed in is kept in the instance. A call from another activity replaces the
     * instance, so tooltips always belong to the calling activity.
     */
    public static CoachMarksVisibilityManager getInstance(FragmentActivity pActivity) {
        if (_instance == null || _instance.mActivity != pActivity) {
            synchronized (CoachMarksVisibilityManager.class) {
                _instance = new CoachMarksVisibilityManager(pActivity);
            }
        }
        return _instance;
    }

    /**
     * Defaults to true, so a mark whose key was never written is shown.
     */
    boolean shouldBeShown(int pMarkId) {
        return mPreferences.getBoolean(this.COACH_MARK_KEY_PREFIX + String.valueOf(pMarkId), true);
    }

    void setHide(int pMarkId) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(this.COACH_MARK_KEY_PREFIX + String.valueOf(pMarkId), false);
        // commit writes synchronously, so the false flag is already stored before any later
        // shouldBeShown call reads it.
        editor.commit();
    }

    /**
     * Show CoachMark only if it was not shown before
     * @param pView Anchor view
     */
    public void showCoachMark(int pMarkId, View pView, User pUser, String pText) {
        showCoachMark(pMarkId,pView,pUser,pText,null);
    }

    public void showCoachMark(int pMarkId, View pView, User pUser, String pText, SimpleCallback cb) {
        // An active mark is left alone, which keeps one tooltip per id on screen and leaves the
        // earlier callback in place.
        if (!manager.active(pMarkId)) {
            mHideCallback = cb;
            // pUser must be non-null whenever a view is given and the mark is still allowed,
            // because its isGirl result picks the style.
            if (pView != null && shouldBeShown(pMarkId)) {
                int toolTipStyleId;
                if (pUser.isGirl()) {
                    toolTipStyleId = R.style.ToolTipLayoutCustomStyleGirl;
                } else {
                    toolTipStyleId = R.style.ToolTipLayoutCustomStyleBoy;
                }
                // Anchors to the right of the view, closes on a touch inside it, appears after 500
                // ms and fits itself to the screen; the markup is parsed and then turned back into
                // a plain String, so only its text reaches the tooltip.
                manager.create(pMarkId)
                        .anchor(pView, TooltipManager.Gravity.RIGHT)
                        .actionBarSize(UIUtils.getActionBarSize(mActivity))
                        .closePolicy(TooltipManager.ClosePolicy.TouchInside, 0)
                        .text(Html.fromHtml(String.format("<![CDATA[<font color=0xffffff face='sans-serif-condensed'>%1$s</font>]]>", pText)).toString())
                        .showDelay(500)
                        .toggleArrow(true)
                        .withStyleId(toolTipStyleId)
                        .fitToScreen(true)
                        .withCallback(mOnTooltipClosingCallback)
                        .show();
            }
        }
    }

    public void hideCoachMark(int pMark) {
        manager.hide(pMark);
    }

}
