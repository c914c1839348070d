package com.torrerio.mapping.imChart;

import com.torrerio.data.Point2D;

/**
 * One chart datum: a map point and its weight.
 */
public class ChartPoint {
	private Point2D mPoint;
	private float mWeighted;

	/**
	 * The weight is kept as given; relation points always pass 0.
	 */
	public ChartPoint(Point2D point, float weighted) {
		mPoint = point;
		mWeighted = weighted;
	}

	public Point2D getPoint() {
		return mPoint;
	}

	public float getWeighted() {
		return mWeighted;
	}
}
