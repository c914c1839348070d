package com.torrerio.mapping.imChart;

import com.torrerio.data.Point2D;

import java.util.ArrayList;

/**
 * A named point of a relation chart with the points it relates to. Callers add related points to
 * the list that getRelationalPoints returns.
 */
public class RelationalChartPoint extends ChartPoint {
	private String mRelationName;
	/**
	 * The list is live: what callers add to getRelationalPoints' result becomes the point's
	 * relations.
	 */
	private ArrayList<RelationalChartPoint> mRelationalPoints = new ArrayList<RelationalChartPoint>();

	public RelationalChartPoint(Point2D point, String relationName) {
		// A relation point carries no weight of its own.
		super(point, 0);
		mRelationName = relationName;
	}

	public String getRelationName() {
		return mRelationName;
	}

	public ArrayList<RelationalChartPoint> getRelationalPoints() {
		return mRelationalPoints;
	}
}
