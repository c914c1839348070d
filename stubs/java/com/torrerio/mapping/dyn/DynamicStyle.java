// Stand-in for the host map library's com.torrerio.mapping.dyn.DynamicStyle, which cannot be had:
// a marker's image and its rotation in degrees.
package com.torrerio.mapping.dyn;

import android.graphics.Bitmap;

public class DynamicStyle {
	private Bitmap mBackground;
	private float mAngle;

	public void setBackground(Bitmap background) {
		mBackground = background;
	}

	public Bitmap getBackground() {
		return mBackground;
	}

	public void setAngle(float angle) {
		mAngle = angle;
	}

	public float getAngle() {
		return mAngle;
	}
}
