// Stand-in for the host map library's com.torrerio.data.Point, which cannot be had: an integer
// pixel position with the members imChart calls.
package com.torrerio.data;

public class Point {
	private int mX;
	private int mY;

	public Point() {
	}

	public Point(int x, int y) {
		mX = x;
		mY = y;
	}

	public int getX() {
		return mX;
	}

	public void setX(int x) {
		mX = x;
	}

	public int getY() {
		return mY;
	}

	public void setY(int y) {
		mY = y;
	}
}
