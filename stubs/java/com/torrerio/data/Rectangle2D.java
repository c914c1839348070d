// Stand-in for the host map library's com.torrerio.data.Rectangle2D, which cannot be had: bounds
// in map units, y up. ChartView compares bounds by their toString, so it gives all four.
package com.torrerio.data;

public class Rectangle2D {
	private double mLeft;
	private double mBottom;
	private double mRight;
	private double mTop;

	public Rectangle2D(double left, double bottom, double right, double top) {
		mLeft = left;
		mBottom = bottom;
		mRight = right;
		mTop = top;
	}

	public boolean contains(Point2D point) {
		return point.getX() >= mLeft && point.getX() <= mRight
				&& point.getY() >= mBottom && point.getY() <= mTop;
	}

	@Override
	public Rectangle2D clone() {
		return new Rectangle2D(mLeft, mBottom, mRight, mTop);
	}

	@Override
	public String toString() {
		return "Rectangle2D(" + mLeft + "," + mBottom + "," + mRight + "," + mTop + ")";
	}
}
