package com.torrerio.mapping.imChart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.torrerio.data.Color;
import com.torrerio.data.Point2D;
import com.torrerio.mapping.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {

	// The chart's timer posts to the main looper: let it tick until the engine has a frame.
	static IMChartNative.Engine renderFrame(ChartView chart) throws InterruptedException {
		IMChartNative.Engine engine = IMChartNative.engine(chart.m_SiRenderEngine);
		for (int i = 0; i < 100 && engine.frameX == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("no frame rendered", engine.frameX);
		return engine;
	}

	// A MapView of 800x600 pixels, centred on 0,0 at one map unit per pixel.
	static MapView layOut(MapView mapView) {
		mapView.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, 800, 600);
		return mapView;
	}

	@Test
	public void pointChartRendersProjectedPointsInsideViewBounds() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MapView mapView = new MapView(context);
		ChartView chart = new ChartView(context, mapView);
		ColorScheme scheme = new ColorScheme();
		scheme.setColors(new Color[] { new Color(0, 0, 255), new Color(255, 0, 0) });
		scheme.setSegmentValue(new float[] { 1, 10 });
		chart.setColorScheme(scheme);
		layOut(mapView);

		ArrayList<ChartPoint> points = new ArrayList<ChartPoint>();
		points.add(new ChartPoint(new Point2D(0, 0), 5));
		points.add(new ChartPoint(new Point2D(100, 50), 10));
		points.add(new ChartPoint(new Point2D(1000, 0), 7));
		chart.addChartDatas(points);
		chart.surfaceCreated(chart.mSurfaceHolder);
		chart.surfaceChanged(chart.mSurfaceHolder, 0, 800, 600);

		IMChartNative.Engine engine = renderFrame(chart);
		assertArrayEquals(new float[] { 400, 500, -1 }, engine.frameX, 0);
		assertArrayEquals(new float[] { 300, 250, -1 }, engine.frameY, 0);
		assertArrayEquals(new float[] { 5, 10, 0 }, engine.frameWeight, 0);
		chart.dispose();
	}
}
