package com.evtevik.android.customs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that is always square: the side is the width it is given, or the height it may
 * take if that is smaller, so a round picture inside keeps its shape.
 */
public class FixedAspectLayout extends FrameLayout {

	public FixedAspectLayout(Context context) {
		super(context);
	}

	public FixedAspectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedAspectLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int side = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			side = height;
		} else if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && height < side) {
			side = height;
		}
		int spec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
		super.onMeasure(spec, spec);
	}
}
