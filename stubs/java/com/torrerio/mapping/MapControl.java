// Stand-in for the host map library's com.torrerio.mapping.MapControl, which cannot be had: it
// hands out the map and holds the inertia flag that the host's gesture code sets while the map
// still coasts after a fling.
package com.torrerio.mapping;

public class MapControl {
	private Map mMap;
	private volatile boolean mIsMapinertia = false;

	public MapControl(Map map) {
		mMap = map;
	}

	public Map getMap() {
		return mMap;
	}

	public boolean getIsMapinertia() {
		return mIsMapinertia;
	}

	public void setIsMapinertia(boolean isMapinertia) {
		mIsMapinertia = isMapinertia;
	}
}
