/*
 * A LinearLayout that records the canvas's maximum bitmap width and height into TextureLimits
 * during its first draw, then stops drawing. Both constructors enable drawing so that onDraw runs
 * at least once.
 */
package com.mivorio.dev674155.app715704;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Set the max texture width and height
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH 
    		&& canvas.isHardwareAccelerated()) {
			// Only a hardware-accelerated canvas on API 14 or later reports these limits;
			// otherwise TextureLimits is left untouched.
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Turns drawing off after the first pass, so a first draw without hardware acceleration
		// means the limits are never recorded.
		this.setWillNotDraw(true);
	}
}
