/*
 * Binds the splash activity's connection-problem label: inject looks up the required view by id in
 * the given source, casts it to TextView and stores it on the target. reset clears that field
 * again.
 */
package com.evtevik.android;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ActivitySplashScreen$$ViewInjector<T extends com.evtevik.android.ActivitySplashScreen> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textConnectionProblemLabel, "field 'mTextConnectionProblemLabel'");
    target.mTextConnectionProblemLabel = (TextView) finder.castView(view, R.id.textConnectionProblemLabel, "field 'mTextConnectionProblemLabel'");
  }

  @Override public void reset(T target) {
    target.mTextConnectionProblemLabel = null;
  }
}
