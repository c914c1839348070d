// Stand-in for the host map library's com.torrerio.data.Color, which cannot be had: an opaque
// RGB colour. getRGB gives 0xRRGGBB, getRGBA the Android colour int with full alpha.
package com.torrerio.data;

public class Color {
	private int mRGB;

	public Color(int r, int g, int b) {
		mRGB = ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
	}

	public Color(int rgb) {
		mRGB = rgb & 0xffffff;
	}

	public int getRGB() {
		return mRGB;
	}

	public int getRGBA() {
		return 0xff000000 | mRGB;
	}
}
