/*
 * Builds an activity layout with a MapView over an 80-pixel timeline frame. It then takes a point
 * chart and a relation chart through setup, use and dispose. It plays the host's part by calling
 * the surface callbacks itself and pumping the main looper with idle, since the charts' timers
 * only post there. Instead of asserting, it prints the map size and bounds, the engine's last
 * frame, the legend labels, the timeline sliders and each marker the long press started.
 */
package com.torrerio.mapping.imChart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrerio.data.Color;
import com.torrerio.data.Point;
import com.torrerio.data.Point2D;
import com.torrerio.mapping.MapView;
import com.torrerio.mapping.R;
import com.torrerio.mapping.dyn.DynamicElement;
import com.torrerio.mapping.dyn.DynamicView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What an app does with imChart, run under Robolectric: mvn test -Dtest=ChartExample. It also does
 * the host's part (surface callbacks, the main looper, a long press) and prints what came out.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		MapView mapView = new MapView(activity);
		// Height 0 with weight 1 gives the map all the height the fixed 80-pixel timeline frame
		// leaves.
		root.addView(mapView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		FrameLayout timeLineFrame = new FrameLayout(activity);
		root.addView(timeLineFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80));
		activity.setContentView(root);

		// Point chart with a colour scheme, a title and three named datasets.
		ChartView chart = new ChartView(activity, mapView);
		ColorScheme scheme = new ColorScheme();
		// Three colours paired with three segment values; setColorScheme throws
		// IllegalStateException when the counts differ.
		scheme.setColors(new Color[] { new Color(60, 120, 220), new Color(240, 200, 40),
				new Color(220, 60, 40) });
		scheme.setSegmentValue(new float[] { 0, 10, 50 });
		chart.setColorScheme(scheme);
		chart.setTitle("Rainfall");
		String[] months = { "2026-01", "2026-02", "2026-03" };
		for (int m = 0; m < months.length; m++) {
			ArrayList<ChartPoint> points = new ArrayList<ChartPoint>();
			// Dataset m weights the first point 5 + m (5, 6, 7) and the second 20 + 10m (20, 30,
			// 40); the third stays 60 at x = 5000.
			points.add(new ChartPoint(new Point2D(0, 0), 5 + m));
			points.add(new ChartPoint(new Point2D(-60, 40), 20 + m * 10));
			points.add(new ChartPoint(new Point2D(5000, 0), 60));
			chart.addChartDataset(points, months[m]);
		}
		// Gives the chart's timer real time and runs what it posted before the timeline reads the
		// datasets.
		idle(300);

		TimeLine timeLine = new TimeLine(timeLineFrame, activity);
		timeLine.addChart(chart);
		// load, called after addChart, builds one slider per dataset of the added chart.
		timeLine.load();
		// Selects the second dataset, at index 1.
		chart.setPlayIndex(1);
		// No real surface exists here, so the callbacks are called by hand, with the size the
		// MapView got from layout.
		chart.surfaceCreated(chart.mSurfaceHolder);
		chart.surfaceChanged(chart.mSurfaceHolder, 0, mapView.getWidth(), mapView.getHeight());
		idle(500);

		// The engine is looked up by the chart's handle; once the chart is disposed the lookup
		// gives null.
		IMChartNative.Engine engine = IMChartNative.engine(chart.m_SiRenderEngine);
		System.out.println("map view: " + mapView.getWidth() + "x" + mapView.getHeight()
				+ ", bounds " + mapView.getMapControl().getMap().getViewBounds());
		System.out.println("engine frame x: " + Arrays.toString(engine.frameX));
		System.out.println("engine frame y: " + Arrays.toString(engine.frameY));
		System.out.println("engine frame weights: " + Arrays.toString(engine.frameWeight));
		System.out.println("legend labels: " + legendLabels(chart));
		// The sliders sit in the centre view: each tag is a dataset name, and isSelected marks the
		// dataset shown.
		LinearLayout sliders = (LinearLayout) timeLineFrame.findViewById(R.id.btn_timeline_centerView);
		for (int i = 0; i < sliders.getChildCount(); i++) {
			View slider = sliders.getChildAt(i);
			System.out.println("timeline date " + slider.getTag()
					+ (slider.isSelected() ? " (selected)" : ""));
		}

		// Relation chart: a long press on a point starts one marker per related point.
		RelationPointChart relation = new RelationPointChart(activity, mapView);
		// With animation on, a long press starts the markers; with it off, a press starts none.
		relation.setIsAnimation(true);
		RelationalChartPoint hub = new RelationalChartPoint(new Point2D(20, -30), "Hub");
		hub.getRelationalPoints().add(new RelationalChartPoint(new Point2D(120, -30), "East"));
		hub.getRelationalPoints().add(new RelationalChartPoint(new Point2D(20, 70), "North"));
		ArrayList<RelationalChartPoint> relationDatas = new ArrayList<RelationalChartPoint>();
		relationDatas.add(hub);
		relation.addChartRelationDatas(relationDatas);
		relation.surfaceCreated(relation.mSurfaceHolder);
		relation.surfaceChanged(relation.mSurfaceHolder, 0, mapView.getWidth(), mapView.getHeight());
		idle(500);
		// The hub's pixel position, so the press lands on it.
		Point press = mapView.getMapControl().getMap().mapToPixel(hub.getPoint());
		// Action 4 is the long press, with one pointer at index 0 and its x and y in the arrays.
		relation.chartViewTouch(4, 1, 0, new int[] { press.getX() }, new int[] { press.getY() });
		idle(500);
		System.out.println("text textures: "
				+ IMChartNative.engine(relation.m_SiRenderEngine).textures.keySet());
		for (int i = 0; i < mapView.getChildCount(); i++) {
			if (mapView.getChildAt(i) instanceof DynamicView) {
				// Each marker's first point is where it starts, and its first animator's target is
				// where it goes.
				for (DynamicElement marker : ((DynamicView) mapView.getChildAt(i)).getElements()) {
					Point2D from = marker.getPoints().get(0);
					Point2D to = marker.getAnimators().get(0).getTo();
					System.out.println("marker from " + from.getX() + "," + from.getY() + " to "
							+ to.getX() + "," + to.getY() + " at angle " + marker.getStyle().getAngle());
				}
			}
		}
		// Disposed in the reverse order of creation.
		relation.dispose();
		timeLine.dispose();
		chart.dispose();
	}

	// The host's main loop: timers post to it, and it runs what they posted.
	private static void idle(long millis) throws InterruptedException {
		// Sleeps in 50 ms steps, so idle(300) makes six passes; the real sleep lets timers fire,
		// and the looper idle then runs what they posted.
		for (long waited = 0; waited < millis; waited += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// The legend is the chart's LinearLayout: each row holds a colour block and its label.
	private static ArrayList<String> legendLabels(ChartView chart) {
		ArrayList<String> labels = new ArrayList<String>();
		for (int i = 0; i < chart.getChildCount(); i++) {
			if (chart.getChildAt(i) instanceof LinearLayout) {
				LinearLayout legend = (LinearLayout) chart.getChildAt(i);
				for (int row = 0; row < legend.getChildCount(); row++) {
					// The label is the second child, at index 1, of each row; the colour block is
					// the first.
					TextView label = (TextView) ((ViewGroup) legend.getChildAt(row)).getChildAt(1);
					labels.add(label.getText().toString());
				}
			}
		}
		return labels;
	}
}
