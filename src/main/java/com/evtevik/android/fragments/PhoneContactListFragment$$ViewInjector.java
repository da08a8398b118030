/*
 * Binds the seven views of the contact-invite layout onto the matching package-private fields of
 * PhoneContactListFragment, and clears them again. inject runs a required lookup and a cast for
 * each id on the given source. reset sets the same seven fields back to null.
 */
package com.evtevik.android.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.evtevik.android.R;

public class PhoneContactListFragment$$ViewInjector<T extends PhoneContactListFragment> implements ButterKnife.Injector<T> {
  /**
   * Each lookup is required, so ButterKnife throws if an id is missing from the inflated layout or
   * the view has the wrong class, and the quoted field description goes into its message. The
   * seekBar id feeds mProgressBar and button3 feeds mButtonClaimReward.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_progres_title, "field 'mTextProgresTitle'");
    target.mTextProgresTitle = finder.castView(view, R.id.text_progres_title, "field 'mTextProgresTitle'");

    view = finder.findRequiredView(source, R.id.text_progress_numbers, "field 'mTextProgressNumbers'");
    target.mTextProgressNumbers = finder.castView(view, R.id.text_progress_numbers, "field 'mTextProgressNumbers'");

    view = finder.findRequiredView(source, R.id.seekBar, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.seekBar, "field 'mProgressBar'");

    view = finder.findRequiredView(source, R.id.image_gift, "field 'mImageGift'");
    target.mImageGift = finder.castView(view, R.id.image_gift, "field 'mImageGift'");

    view = finder.findRequiredView(source, R.id.text_contact_list, "field 'mTextContactList'");
    target.mTextContactList = finder.castView(view, R.id.text_contact_list, "field 'mTextContactList'");

    view = finder.findRequiredView(source, R.id.listView, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.listView, "field 'mListView'");

    view = finder.findRequiredView(source, R.id.button3, "field 'mButtonClaimReward'");
    target.mButtonClaimReward = finder.castView(view, R.id.button3, "field 'mButtonClaimReward'");
  }

  /**
   * Drops every view reference that inject set, so the fragment holds no views once its view is
   * destroyed.
   */
  @Override public void reset(T target) {
    target.mTextProgresTitle = null;
    target.mTextProgressNumbers = null;
    target.mProgressBar = null;
    target.mImageGift = null;
    target.mTextContactList = null;
    target.mListView = null;
    target.mButtonClaimReward = null;
  }
}
