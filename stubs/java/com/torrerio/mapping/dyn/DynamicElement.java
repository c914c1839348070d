// Stand-in for the host map library's com.torrerio.mapping.dyn.DynamicElement, which cannot be
// had: an element of the dynamic layer with its points, style and animators.
package com.torrerio.mapping.dyn;

import com.torrerio.data.Point2D;

import java.util.ArrayList;
import java.util.List;

public abstract class DynamicElement {
	private List<Point2D> mPoints = new ArrayList<Point2D>();
	private List<TranslateAnimator> mAnimators = new ArrayList<TranslateAnimator>();
	private DynamicStyle mStyle;
	private boolean mAnimating = false;

	public void addPoint(Point2D point) {
		mPoints.add(point.clone());
	}

	public List<Point2D> getPoints() {
		return mPoints;
	}

	public void setStyle(DynamicStyle style) {
		mStyle = style;
	}

	public DynamicStyle getStyle() {
		return mStyle;
	}

	public void addAnimator(TranslateAnimator animator) {
		mAnimators.add(animator);
	}

	public List<TranslateAnimator> getAnimators() {
		return mAnimators;
	}

	public void startAnimation() {
		mAnimating = !mAnimators.isEmpty();
	}

	public void stopAnimation() {
		mAnimating = false;
	}

	public boolean isAnimating() {
		return mAnimating;
	}
}
