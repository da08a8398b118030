/*
 * Listener for scroll position changes of a ScrollViewExt, with old and new offsets.
 */
package com.evtevik.android.Interfaces;

import com.evtevik.android.customs.ScrollViewExt;

public interface ScrollViewListener {
    void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldX, int oldY);
}
