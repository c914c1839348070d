/*
 * Holds a color scheme as separate arrays of colors, segment values and labels. Each setter
 * ignores null and stores its own copy, building new Color objects from the RGB values, so later
 * changes to the caller's arrays do not reach it. Getters return the stored arrays themselves.
 */
package com.torrerio.mapping.imChart;

import com.torrerio.data.Color;

public class ColorScheme {
	public ColorScheme() {

	}

	private Color[] mColors = null;
	private float[] mSegmentValues = null;
	private String[] mSegmentLabels = null;

	public Color[] getColors() {
		return mColors;
	}

	public void setColors(Color[] colors) {
		if (colors == null) {
			return;
		}
		mColors = new Color[colors.length];
		for (int i = 0; i < colors.length; ++i) {
			mColors[i] = new Color(colors[i].getRGB());
		}
	}

	public float[] getSegmentValue() {
		return mSegmentValues;
	}

	public void setSegmentValue(float[] segmentValue) {
		if (segmentValue == null) {
			return;
		}
		mSegmentValues = new float[segmentValue.length];
		for (int i = 0; i < segmentValue.length; ++i) {
			mSegmentValues[i] = segmentValue[i];
		}
	}

	public String[] getSegmentLable() {
		return mSegmentLabels;
	}

	public void setSegmentLable(String[] segmentLable) {
		if (segmentLable == null) {
			return;
		}
		mSegmentLabels = new String[segmentLable.length];
		for (int i = 0; i < segmentLable.length; ++i) {
			mSegmentLabels[i] = segmentLable[i];
		}
	}

}
