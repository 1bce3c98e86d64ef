package com.ralvetia.liveclubs.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Draws the bubble information in the marker of the maps
 * 
 */
public class RalveTiaMapBubble extends LinearLayout {

	/**
	 * Creates a new RalveTiaMapBubble with the specified context and
	 * attributes
	 * 
	 * @param context
	 *            the specified context
	 * @param attrs
	 *            the specified attributes
	 */
	public RalveTiaMapBubble(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		Paint paint = new Paint();
		// With alpha 0 under the default blend mode, this rectangle leaves the canvas unchanged.
		paint.setARGB(0, 0, 0, 0);

		RectF rect = new RectF();
		rect.set(0, 0,
				this.getMeasuredWidth(),
				this.getMeasuredHeight());
		canvas.drawRect(rect, paint);

		rect = new RectF();
		// Integer division: a height of 100 gives a white box 66 high, and the tail fills the
		// rest.
		rect.set(0,
				0,
				this.getMeasuredWidth(),
				this.getMeasuredHeight() / 3 * 2);

		paint.setARGB(255, 255, 255, 255);
		canvas.drawRect(rect, paint);

		Path path = new Path();
		// For a width of 80 and height of 100, the tail is a triangle (50,66), (40,100), (60,66).
		path.moveTo(this.getMeasuredWidth() / 8 * 5,
				this.getMeasuredHeight() / 3 * 2);
		path.lineTo(this.getMeasuredWidth() / 2,
				this.getMeasuredHeight());
		path.lineTo(this.getMeasuredWidth() / 4 * 3,
				this.getMeasuredHeight() / 3 * 2);

		canvas.drawPath(path, paint);

		// Children are drawn after the background, so they sit on top of it.
		super.dispatchDraw(canvas);
	}
}
