// Stand-in for the host map library's com.torrerio.mapping.Map, which cannot be had: a flat map at
// one map unit per pixel, its centre at the middle of the MapView and y pointing up.
package com.torrerio.mapping;

import com.torrerio.data.Point;
import com.torrerio.data.Point2D;
import com.torrerio.data.Rectangle2D;

public class Map {
	private MapView mMapView;
	private volatile Point2D mCenter = new Point2D(0, 0);

	public Map(MapView mapView) {
		mMapView = mapView;
	}

	public MapView getMapView() {
		return mMapView;
	}

	public Point2D getCenter() {
		return mCenter;
	}

	public void setCenter(Point2D center) {
		mCenter = center.clone();
	}

	public Point mapToPixel(Point2D point) {
		Point2D center = mCenter;
		return new Point((int) Math.round(mMapView.getWidth() / 2.0 + point.getX() - center.getX()),
				(int) Math.round(mMapView.getHeight() / 2.0 - (point.getY() - center.getY())));
	}

	public Rectangle2D getViewBounds() {
		Point2D center = mCenter;
		double halfWidth = mMapView.getWidth() / 2.0;
		double halfHeight = mMapView.getHeight() / 2.0;
		return new Rectangle2D(center.getX() - halfWidth, center.getY() - halfHeight,
				center.getX() + halfWidth, center.getY() + halfHeight);
	}
}
