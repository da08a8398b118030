/*
 * Binds the eight views of GetSlot's layout to its fields and later clears them. inject looks up
 * each id in source through the finder and casts the view to the field's declared type. reset
 * nulls the same fields so no reference to a destroyed layout survives; the fields must be
 * injected again before they are used.
 */
package com.evtevik.android.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.evtevik.android.R;

public class GetSlot$$ViewInjector<T extends com.evtevik.android.fragments.GetSlot> implements ButterKnife.Injector<T> {
  /**
   * Each description string is passed along so that an absent id or a view of the wrong type makes
   * inject fail with a message naming the field. For example, R.id.button2 must resolve to a
   * Button to land in mButtonChooseFriends.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
	View view;
    view = finder.findRequiredView(source, R.id.image_top, "field 'mImageTop'");
    target.mImageTop = finder.castView(view, R.id.image_top, "field 'mImageTop'");
    view = finder.findRequiredView(source, R.id.image_games_create, "field 'mImageGamesCreate'");
    target.mImageGamesCreate = finder.castView(view, R.id.image_games_create, "field 'mImageGamesCreate'");
    view = finder.findRequiredView(source, R.id.layout_create_games, "field 'mLayoutCreatedGames'");
    target.mLayoutCreatedGames = finder.castView(view, R.id.layout_create_games, "field 'mLayoutCreatedGames'");
    view = finder.findRequiredView(source, R.id.image_games_join, "field 'mImageGamesJoin'");
    target.mImageGamesJoin = finder.castView(view, R.id.image_games_join, "field 'mImageGamesJoin'");
    view = finder.findRequiredView(source, R.id.layout_join, "field 'mLayoutJoinedGames'");
    target.mLayoutJoinedGames = finder.castView(view, R.id.layout_join, "field 'mLayoutJoinedGames'");
    view = finder.findRequiredView(source, R.id.button2, "field 'mButtonChooseFriends'");
    target.mButtonChooseFriends = finder.castView(view, R.id.button2, "field 'mButtonChooseFriends'");
    view = finder.findRequiredView(source, R.id.text_create, "field 'mTextCreate'");
    target.mTextCreate = finder.castView(view, R.id.text_create, "field 'mTextCreate'");
    view = finder.findRequiredView(source, R.id.text_join, "field 'mTextJoin'");
    target.mTextJoin = finder.castView(view, R.id.text_join, "field 'mTextJoin'");
  }

  /**
   * GetSlot.onDestroyView reaches this through ButterKnife.reset, after the view hierarchy is
   * gone. The fields stay null until the next inject in onCreateView.
   */
  @Override public void reset(T target) {
    target.mImageTop = null;
    target.mImageGamesCreate = null;
    target.mLayoutCreatedGames = null;
    target.mImageGamesJoin = null;
    target.mLayoutJoinedGames = null;
    target.mButtonChooseFriends = null;
    target.mTextCreate = null;
    target.mTextJoin = null;
  }
}
