// Plain stand-in for imChart's native render engine, which cannot be had here. It draws nothing:
// it keeps, per engine handle, what the chart hands it (the last frame rendered with data, the
// gradient, offsets, relation settings, text textures and relational pixels), where tests in this
// package can read it, and answers the hit test that jni_RelationProcess makes.
package com.torrerio.mapping.imChart;

import android.graphics.Bitmap;
import android.view.Surface;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class IMChartNative {
	static class Engine {
		float dpi;
		int type;
		int radius;
		int width;
		int height;
		boolean created;
		int[] gradientColors;
		float[] gradientValues;
		int offsetX;
		int offsetY;
		float scale = 1.0f;
		float scaleCenterX;
		float scaleCenterY;
		int childPointColor;
		int lineColor;
		float childPointSize;
		float lineWidth;
		float maxRadius;
		LinkedHashMap<String, Bitmap> textures = new LinkedHashMap<String, Bitmap>();
		// The last frame rendered with data.
		int frameCount;
		float[] frameX;
		float[] frameY;
		float[] frameWeight;
		// Each relational point's pixels, slot 0 its own, by the key the chart gives.
		HashMap<Integer, float[][]> relationPixels = new HashMap<Integer, float[][]>();
	}

	private static final HashMap<Long, Engine> sEngines = new HashMap<Long, Engine>();
	private static long sNextHandle = 1;

	static synchronized Engine engine(long handle) {
		return sEngines.get(handle);
	}

	public static synchronized long jni_New(float dpi) {
		Engine engine = new Engine();
		engine.dpi = dpi;
		sEngines.put(sNextHandle, engine);
		return sNextHandle++;
	}

	public static synchronized void jni_Dispose(long handle) {
		sEngines.remove(handle);
	}

	public static synchronized void jni_InitSurface(Surface surface, long handle) {
	}

	public static synchronized void jni_OnCreate(long handle) {
		engine(handle).created = true;
	}

	public static synchronized void jni_OnDestroy(long handle) {
		engine(handle).created = false;
	}

	public static synchronized void jni_OnSize(long handle, int width, int height) {
		engine(handle).width = width;
		engine(handle).height = height;
	}

	public static synchronized void jni_SetEnginType(long handle, int type) {
		engine(handle).type = type;
	}

	public static synchronized void jni_SetRadious(long handle, int radius) {
		engine(handle).radius = radius;
	}

	public static synchronized void jni_LoadGradient(long handle, int[] colors, float[] values) {
		engine(handle).gradientColors = colors.clone();
		engine(handle).gradientValues = values.clone();
	}

	public static synchronized void jni_CenterOffset(long handle, int offsetX, int offsetY,
			float scale, float scaleCenterX, float scaleCenterY) {
		Engine engine = engine(handle);
		engine.offsetX = offsetX;
		engine.offsetY = offsetY;
		engine.scale = scale;
		engine.scaleCenterX = scaleCenterX;
		engine.scaleCenterY = scaleCenterY;
	}

	/**
	 * With hasData false the cached frame is drawn again, so the kept frame stays as it is.
	 */
	public static synchronized void jni_Render(long handle, float[] xs, float[] ys, float[] weights,
			int count, boolean hasData) {
		if (!hasData)
			return;
		Engine engine = engine(handle);
		engine.frameCount = count;
		engine.frameX = xs == null ? null : xs.clone();
		engine.frameY = ys == null ? null : ys.clone();
		engine.frameWeight = weights == null ? null : weights.clone();
	}

	public static synchronized void jni_SetRelationalChildPointColor(long handle, int color) {
		engine(handle).childPointColor = color;
	}

	public static synchronized void jni_SetRelationalLineColor(long handle, int color) {
		engine(handle).lineColor = color;
	}

	public static synchronized void jni_SetRelationLineChildPointSize(long handle, float size) {
		engine(handle).childPointSize = size;
	}

	public static synchronized void jni_SetRelationLineWidth(long handle, float width) {
		engine(handle).lineWidth = width;
	}

	public static synchronized void jni_SetRelationMaxRadious(long handle, float radius) {
		engine(handle).maxRadius = radius;
	}

	public static synchronized void jni_AddFontImageData(long handle, String name, Bitmap image) {
		engine(handle).textures.put(name, image);
	}

	public static synchronized boolean jni_TestHasTextureByString(long handle, String name) {
		return engine(handle).textures.containsKey(name);
	}

	/**
	 * Keeps the point's pixels under its key, a new pass (newData) first dropping the last one's.
	 * Returns whether the press lies within radius x dpi pixels of the point's own pixel; -1,-1
	 * means no press.
	 */
	public static synchronized boolean jni_RelationProcess(long handle, int key, float[] xs,
			float[] ys, String[] names, int count, float pressX, float pressY, float dpi,
			boolean newData) {
		Engine engine = engine(handle);
		if (newData)
			engine.relationPixels.clear();
		engine.relationPixels.put(key, new float[][] { xs.clone(), ys.clone() });
		if (pressX == -1 && pressY == -1)
			return false;
		double distance = Math.hypot(pressX - xs[0], pressY - ys[0]);
		return distance <= engine.radius * dpi;
	}
}
