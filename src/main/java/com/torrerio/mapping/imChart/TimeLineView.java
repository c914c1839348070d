/*
 * Paints a line across the layout's vertical centre and writes each tagged child's tag, centred,
 * under that child. It does this every time it is drawn. The three setters change the two shared
 * paints and call invalidate, so the next draw uses the new size or colour.
 */
package com.torrerio.mapping.imChart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The middle of the timeline: a line across its centre with the slider buttons on it, and each
 * button's date (its tag) written under it.
 */
public class TimeLineView extends LinearLayout {
	/**
	 * Centre alignment makes the x passed to drawText the middle of the label rather than its left
	 * edge.
	 */
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mLinePaint = new Paint();

	public TimeLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mLinePaint.setColor(Color.BLACK);
		mLinePaint.setStrokeWidth(2);
		// A LinearLayout skips onDraw by default, so without this neither the line nor the labels
		// would be painted.
		setWillNotDraw(false);
	}

	// Unit: px.
	public void setTextSize(float textSize) {
		mTextPaint.setTextSize(textSize);
		invalidate();
	}

	public void setTextColor(int textColor) {
		mTextPaint.setColor(textColor);
		invalidate();
	}

	public void setLineColor(int lineColor) {
		mLinePaint.setColor(lineColor);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For example, a height of 80 puts the line at y = 40 from one edge of the view to the
		// other.
		float middle = getHeight() / 2.0f;
		canvas.drawLine(0, middle, getWidth(), middle, mLinePaint);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children without a tag get no label.
			if (child.getTag() == null)
				continue;
			// The baseline is the child's bottom plus the text size, one text height below the
			// child. A child spanning x 10 to 50 with bottom 60 and size 12 gets text centred at x
			// = 30 on baseline 72.
			canvas.drawText(child.getTag().toString(), (child.getLeft() + child.getRight()) / 2.0f,
					child.getBottom() + mTextPaint.getTextSize(), mTextPaint);
		}
	}
}
