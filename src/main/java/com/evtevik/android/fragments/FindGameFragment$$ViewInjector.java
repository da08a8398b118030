/*
 * Copies view references from an inflated layout into the fields of a FindGameFragment (or a
 * subclass) and later clears them again. inject looks up each view by its resource id through the
 * ButterKnife Finder and casts it to the field's declared type. reset sets the same eighteen
 * fields back to null. The fragment calls inject right after inflating its layout in onCreateView
 * and reset in onDestroyView, so the fields refer to views only between those two calls.
 */
package com.evtevik.android.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.evtevik.android.R;

public class FindGameFragment$$ViewInjector<T extends com.evtevik.android.fragments.FindGameFragment> implements ButterKnife.Injector<T> {
    /**
     * findRequiredView throws when the id is missing from the source instead of leaving the field
     * null, and the quoted text names the field in that error. castView converts to the field's
     * type, so a layout whose widget type differs from the field fails here at bind time rather
     * than at first use. The order of the lookups has no effect, because each pair of lines writes
     * only its own field.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.button_reject, "field 'mButtonReject'");
        target.mButtonReject = finder.castView(view, R.id.button_reject, "field 'mButtonReject'");
        view = finder.findRequiredView(source, R.id.button_play, "field 'mButtonPlay'");
        target.mButtonPlay = finder.castView(view, R.id.button_play, "field 'mButtonPlay'");
        view = finder.findRequiredView(source, R.id.layout_all_data, "field 'mLayoutAllData'");
        target.mLayoutAllData = finder.castView(view, R.id.layout_all_data, "field 'mLayoutAllData'");
        view = finder.findRequiredView(source, R.id.text_name_age, "field 'mTextNameAge'");
        target.mTextNameAge = finder.castView(view, R.id.text_name_age, "field 'mTextNameAge'");
        view = finder.findRequiredView(source, R.id.text_location, "field 'mTextLocation'");
        target.mTextLocation = finder.castView(view, R.id.text_location, "field 'mTextLocation'");
        view = finder.findRequiredView(source, R.id.info_bar_layout, "field 'mInfoBarLayout'");
        target.mInfoBarLayout = finder.castView(view, R.id.info_bar_layout, "field 'mInfoBarLayout'");
        view = finder.findRequiredView(source, R.id.text_view_question, "field 'mTextViewQuestion'");
        target.mTextViewQuestion = finder.castView(view, R.id.text_view_question, "field 'mTextViewQuestion'");
        view = finder.findRequiredView(source, R.id.layout_buttons, "field 'mLayoutButtons'");
        target.mLayoutButtons = finder.castView(view, R.id.layout_buttons, "field 'mLayoutButtons'");
        view = finder.findRequiredView(source, R.id.view_pager, "field 'mViewPager'");
        target.mViewPager = finder.castView(view, R.id.view_pager, "field 'mViewPager'");
        // The layout id and the field name differ on this pair and on the button4 pair below, so
        // renaming either the layout id or the field means changing both lines of the pair.
        view = finder.findRequiredView(source, R.id.textView12, "field 'mTextTitle'");
        target.mTextTitle = finder.castView(view, R.id.textView12, "field 'mTextTitle'");
        view = finder.findRequiredView(source, R.id.action_bar_custom, "field 'mActionBarCustom'");
        target.mActionBarCustom = finder.castView(view, R.id.action_bar_custom, "field 'mActionBarCustom'");
        view = finder.findRequiredView(source, R.id.button_drawer, "field 'mButtonDrawer'");
        target.mButtonDrawer = finder.castView(view, R.id.button_drawer, "field 'mButtonDrawer'");
        view = finder.findRequiredView(source, R.id.button_menu, "field 'mButtonMenu'");
        target.mButtonMenu = finder.castView(view, R.id.button_menu, "field 'mButtonMenu'");
        view = finder.findRequiredView(source, R.id.button4, "field 'mButtonInviteFriends'");
        target.mButtonInviteFriends = finder.castView(view, R.id.button4, "field 'mButtonInviteFriends'");
        view = finder.findRequiredView(source, R.id.no_games_layout, "field 'mLayoutNoGames'");
        target.mLayoutNoGames = finder.castView(view, R.id.no_games_layout, "field 'mLayoutNoGames'");
        view = finder.findRequiredView(source, R.id.text_time, "field 'mTextTime'");
        target.mTextTime = finder.castView(view, R.id.text_time, "field 'mTextTime'");
        view = finder.findRequiredView(source, R.id.image_task_type, "field 'mImageTaskType'");
        target.mImageTaskType = finder.castView(view, R.id.image_task_type, "field 'mImageTaskType'");
        view = finder.findRequiredView(source, R.id.layout_fade_out, "field 'mLayoutFadeOut'");
        target.mLayoutFadeOut = finder.castView(view, R.id.layout_fade_out, "field 'mLayoutFadeOut'");
    }

    /**
     * Drops every reference that inject set, so the fragment holds no views after its view
     * hierarchy is destroyed. Any of these fields read after this call is null until inject runs
     * again.
     */
    @Override public void reset(T target) {
        target.mButtonReject = null;
        target.mButtonPlay = null;
        target.mLayoutAllData = null;
        target.mTextNameAge = null;
        target.mTextLocation = null;
        target.mInfoBarLayout = null;
        target.mTextViewQuestion = null;
        target.mLayoutButtons = null;
        target.mViewPager = null;
        target.mTextTitle = null;
        target.mActionBarCustom = null;
        target.mButtonDrawer = null;
        target.mButtonMenu = null;
        target.mButtonInviteFriends = null;
        target.mLayoutNoGames = null;
        target.mTextTime = null;
        target.mImageTaskType = null;
        target.mLayoutFadeOut = null;
    }
}
