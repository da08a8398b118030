/*
 * Binds five view fields of PictureBigRoundedFragment to views looked up by id in a source, and
 * clears them again. inject finds each view through the finder, casts it to the field's declared
 * type and assigns it to the target. reset nulls the same five fields so the fragment no longer
 * holds views from a destroyed layout.
 */
package com.evtevik.android.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.evtevik.android.R;

// Generated code from Butter Knife. Do not modify!
public class PictureBigRoundedFragment$$ViewInjector<T extends com.evtevik.android.fragments.PictureBigRoundedFragment> implements ButterKnife.Injector<T> {
  /**
   * Every lookup is required, so a layout missing any of these ids fails here. The quoted field
   * description is what ButterKnife uses to name the field in that failure.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.player_background, "field 'mPlayerBackground'");
    target.mPlayerBackground = finder.castView(view, R.id.player_background, "field 'mPlayerBackground'");
    view = finder.findRequiredView(source, R.id.picture_of_player, "field 'mPictureOfPlayer'");
    target.mPictureOfPlayer = finder.castView(view, R.id.picture_of_player, "field 'mPictureOfPlayer'");
    view = finder.findRequiredView(source, R.id.picture_frame, "field 'mPictureFrame'");
    target.mPictureFrame = finder.castView(view, R.id.picture_frame, "field 'mPictureFrame'");
    view = finder.findRequiredView(source, R.id.layout_with_user_color, "field 'mLayoutWithUserColor'");
    target.mLayoutWithUserColor = finder.castView(view, R.id.layout_with_user_color, "field 'mLayoutWithUserColor'");
    view = finder.findRequiredView(source, R.id.layout_picture_and_name, "field 'mLayoutPictureAndName'");
    target.mLayoutPictureAndName = finder.castView(view, R.id.layout_picture_and_name, "field 'mLayoutPictureAndName'");
  }

  /**
   * Clears exactly the fields that inject set, in the same order.
   */
  @Override public void reset(T target) {
    target.mPlayerBackground = null;
    target.mPictureOfPlayer = null;
    target.mPictureFrame = null;
    target.mLayoutWithUserColor = null;
    target.mLayoutPictureAndName = null;
  }
}
