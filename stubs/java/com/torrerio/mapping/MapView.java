// Stand-in for the host map library's com.torrerio.mapping.MapView, which cannot be had: a plain
// RelativeLayout that holds the map's control and overlays, with the members imChart calls.
package com.torrerio.mapping;

import android.content.Context;

import com.torrerio.mapping.dyn.DynamicView;

public class MapView extends android.widget.RelativeLayout {
	private MapControl mMapControl;

	public MapView(Context context) {
		super(context);
		mMapControl = new MapControl(new Map(this));
	}

	public MapControl getMapControl() {
		return mMapControl;
	}

	public void removeDynamicView(DynamicView dynamicView) {
		removeView(dynamicView);
	}
}
