// Stand-in for the host map library's com.torrerio.data.Point2D, which cannot be had: a position
// in map units with the members imChart calls.
package com.torrerio.data;

public class Point2D {
	private double mX;
	private double mY;

	public Point2D() {
	}

	public Point2D(double x, double y) {
		mX = x;
		mY = y;
	}

	public double getX() {
		return mX;
	}

	public void setX(double x) {
		mX = x;
	}

	public double getY() {
		return mY;
	}

	public void setY(double y) {
		mY = y;
	}

	@Override
	public Point2D clone() {
		return new Point2D(mX, mY);
	}
}
