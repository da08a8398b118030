/*
 * Animation that moves a view's layout height linearly from its height at construction time to a
 * target height, writing the layout params and requesting a layout each frame. Create it after the
 * view is laid out, or the start height is 0.
 */
package com.evtevik.android.customs;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnim extends Animation
{
	private final int startHeight;
	private final int diff;
	private View view;

	public ResizeAnim(View v, int targetHeight) 
	{
		view = v;
		startHeight = v.getHeight();
		diff = startHeight - targetHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if(view != null)
		{
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (params!=null) {	        
				// Example: start 200 and target 50 give diff 150, so at time 0.5 the height is
				// 125, and at time 1 it is 50.
				params.height = startHeight - (int) (diff * interpolatedTime);
			} 
			view.requestLayout();
		}


	}

	@Override
	public boolean willChangeBounds() 
	{
		return true;
	}
}
