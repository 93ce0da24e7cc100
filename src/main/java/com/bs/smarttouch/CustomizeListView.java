/*
 * A ListView that measures tall enough for every row, ignoring its parent's height limit.
 */
package com.bs.smarttouch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CustomizeListView extends ListView {

	public CustomizeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A spec's top two bits hold the mode, so MAX_VALUE >> 2 is the largest size that fits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

}
