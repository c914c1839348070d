// Stand-in for the host map library's com.torrerio.mapping.dyn.TranslateAnimator, which cannot be
// had: moves an element to a map point over a duration in milliseconds.
package com.torrerio.mapping.dyn;

import com.torrerio.data.Point2D;

public class TranslateAnimator {
	private Point2D mTo;
	private int mDuration;

	public TranslateAnimator(Point2D to, int duration) {
		mTo = to.clone();
		mDuration = duration;
	}

	public Point2D getTo() {
		return mTo;
	}

	public int getDuration() {
		return mDuration;
	}
}
