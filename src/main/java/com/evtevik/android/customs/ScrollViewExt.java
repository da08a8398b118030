package com.evtevik.android.customs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.evtevik.android.Interfaces.ScrollViewListener;

/**
 * A ScrollView that reports every scroll change to one listener, e.g. to load the next page
 * when the bottom is reached.
 */
public class ScrollViewExt extends ScrollView {

	private ScrollViewListener scrollViewListener = null;

	public ScrollViewExt(Context context) {
		super(context);
	}

	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Replaces any earlier listener; null stops the reports.
	 */
	public void setScrollViewListener(ScrollViewListener pListener) {
		scrollViewListener = pListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
		}
	}
}
