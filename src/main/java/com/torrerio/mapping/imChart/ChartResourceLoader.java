package com.torrerio.mapping.imChart;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

/**
 * Gives the chart's resources: those of a resource package loaded from a file when one exists,
 * else the context's own.
 */
public class ChartResourceLoader {
	public static boolean initialized = false;
	private static Resources mResources = null;

	/**
	 * Loads the resource package (an apk as aapt writes it) at path. A missing file leaves the
	 * context's resources in use.
	 */
	@SuppressWarnings("deprecation")
	public static void loadResource(String path) {
		if (!new File(path).isFile())
			return;
		AssetManager assets = new AssetManager();
		// addAssetPath gives 0 when the package cannot be added; mResources then stays as it was,
		// so getResources keeps giving the earlier package or the context's.
		if (assets.addAssetPath(path) == 0)
			return;
		Resources system = Resources.getSystem();
		// Display metrics and configuration come from the system resources, not from any context.
		mResources = new Resources(assets, system.getDisplayMetrics(), system.getConfiguration());
	}

	public static Resources getResources(Context context) {
		if (mResources != null)
			return mResources;
		return context.getResources();
	}

	public static View inflate(Context context, int layoutId, ViewGroup root, boolean attach) {
		// The layout is read from the loaded package, but the inflater is the context's.
		return LayoutInflater.from(context).inflate(getResources(context).getLayout(layoutId), root,
				attach);
	}
}
