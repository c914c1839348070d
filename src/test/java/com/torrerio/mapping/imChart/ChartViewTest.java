/*
 * Unit tests for ChartView under Robolectric. They cover points projected to pixels and
 * re-projected after a pan, the colour scheme copied and checked, the two title views, the
 * legend's rows and layout, touch handling, and named datasets and their playback. The helpers
 * build an 800x600 MapView, schemes and point lists, and they pump the main looper, because the
 * chart's timer only posts there. The native engine is looked up by the chart's handle, and the
 * tests read the fields it records. RelationPointChartTest and TimeLineTest import tickUntil,
 * onSurface, shown, watch and monthsChart.
 */
package com.torrerio.mapping.imChart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrerio.data.Color;
import com.torrerio.data.Point2D;
import com.torrerio.mapping.Map;
import com.torrerio.mapping.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {

	// The chart's timer posts to the main looper: let it tick until the condition holds.
	static void tickUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds of 50 ms, about five seconds, before the assertion fails. The condition
		// is checked before each sleep, so one that already holds costs no wait.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(what, condition.getAsBoolean());
	}

	static IMChartNative.Engine renderFrame(ChartView chart) throws InterruptedException {
		IMChartNative.Engine engine = IMChartNative.engine(chart.m_SiRenderEngine);
		// frameX stays null until the first frame is rendered.
		tickUntil("no frame rendered", () -> engine.frameX != null);
		return engine;
	}

	// A MapView of 800x600 pixels, centred on 0,0 at one map unit per pixel.
	static MapView layOut(MapView mapView) {
		mapView.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		// layout after measure gives the view its 800x600 bounds; measure alone leaves getWidth
		// and getHeight at 0.
		mapView.layout(0, 0, 800, 600);
		return mapView;
	}

	static ColorScheme scheme(float... values) {
		ColorScheme scheme = new ColorScheme();
		Color[] colors = new Color[values.length];
		for (int i = 0; i < values.length; i++)
			colors[i] = new Color(i * 100, 0, 255 - i * 100);
		scheme.setColors(colors);
		scheme.setSegmentValue(values);
		return scheme;
	}

	static ArrayList<ChartPoint> points(float weight, double... xys) {
		ArrayList<ChartPoint> points = new ArrayList<ChartPoint>();
		// xys is read as x,y pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
		// pair.
		for (int i = 0; i < xys.length; i += 2)
			points.add(new ChartPoint(new Point2D(xys[i], xys[i + 1]), weight));
		return points;
	}

	// The weight of the first point of the dataset last handed to the chart.
	static float shown(ChartView chart) {
		synchronized (chart) {
			// 0 stands for no dataset handed over yet; the read happens while holding the chart's
			// monitor.
			return chart.mElementsBuf == null ? 0 : chart.mElementsBuf.get(0).getWeighted();
		}
	}

	// What the chart shows, in turn, over the next milliseconds.
	static List<Float> watch(ChartView chart, long milliseconds) throws InterruptedException {
		// Only changes are recorded, polled every 5 ms, so a run such as 1, 1, 2, 2, 3 is kept as
		// [1, 2, 3].
		ArrayList<Float> seen = new ArrayList<Float>();
		seen.add(shown(chart));
		for (long end = System.currentTimeMillis() + milliseconds; System.currentTimeMillis() < end;) {
			Thread.sleep(5);
			if (shown(chart) != seen.get(seen.size() - 1))
				seen.add(shown(chart));
		}
		return seen;
	}

	// Five datasets named by month, the weight of each its number.
	static ChartView monthsChart() {
		// A chart built without a MapView, used only for dataset and playback handling.
		ChartView chart = new ChartView(RuntimeEnvironment.getApplication());
		for (int i = 1; i <= 5; i++)
			chart.addChartDataset(points(i, 0, 0), "2026-0" + i);
		return chart;
	}

	// Lays out the chart's 800x600 MapView and gives the chart its surface, as the host does.
	static <T extends ChartView> T onSurface(T chart, MapView mapView) {
		layOut(mapView);
		// Called by hand, since the test has no real surface; the size matches layOut.
		chart.surfaceCreated(chart.mSurfaceHolder);
		chart.surfaceChanged(chart.mSurfaceHolder, 0, 800, 600);
		return chart;
	}

	static ChartView surfaceChart(MapView mapView) throws Exception {
		ChartView chart = new ChartView(RuntimeEnvironment.getApplication(), mapView);
		chart.setColorScheme(scheme(1, 10));
		return onSurface(chart, mapView);
	}

	@Test
	public void pointChartRendersProjectedPointsAndFollowsThePan() throws Exception {
		MapView mapView = new MapView(RuntimeEnvironment.getApplication());
		ChartView chart = surfaceChart(mapView);
		// The chart's drawing view is placed inside the chart itself.
		assertSame(chart, chart.mDrawView.getParent());
		ArrayList<ChartPoint> points = points(5, 0, 0);
		points.add(new ChartPoint(new Point2D(100, 50), 10));
		points.add(new ChartPoint(new Point2D(1000, 0), 7));
		chart.addChartDatas(points);

		IMChartNative.Engine engine = renderFrame(chart);
		// With the map centred on 0,0 at one unit per pixel, (0,0) maps to 400,300 and (100,50)
		// maps to 500,250, since y grows upward on the map. (1000,0) lies past the 400-pixel half
		// width, so it becomes −1 with weight 0.
		assertArrayEquals(new float[] { 400, 500, -1 }, engine.frameX, 0);
		assertArrayEquals(new float[] { 300, 250, -1 }, engine.frameY, 0);
		assertArrayEquals(new float[] { 5, 10, 0 }, engine.frameWeight, 0);

		mapView.getMapControl().getMap().setCenter(new Point2D(700, 0));
		// The pan first reaches the engine as an offset of −700 pixels; the fresh frame then
		// resets it to 0.
		tickUntil("no centre offset", () -> engine.offsetX == -700);
		tickUntil("no frame for the new bounds", () -> engine.frameX[2] == 700);
		// Centred on 700, (1000,0) lands at 1000 − 700 + 400 = 700, while (0,0) and (100,50) fall
		// off the left edge.
		assertArrayEquals(new float[] { -1, -1, 700 }, engine.frameX, 0);
		assertArrayEquals(new float[] { 0, 0, 7 }, engine.frameWeight, 0);
		assertEquals(0, engine.offsetX);

		long handle = chart.m_SiRenderEngine;
		chart.dispose();
		assertNull(IMChartNative.engine(handle));
		assertNull(chart.getParent());
		// The message is printed only on failure: after dispose the projection pool must have
		// terminated.
		assertTrue("the projection thread lives on", chart.mFixedThreadPool.isTerminated());
	}

	@Test
	public void colorSchemeIsCopiedIntoTheEngineAndMustPairColorsWithValues() throws Exception {
		ChartView chart = new ChartView(RuntimeEnvironment.getApplication());
		ColorScheme scheme = scheme(1, 10);
		chart.setColorScheme(scheme);
		// The caller's arrays are changed after the call, to show that neither the engine nor
		// getColorScheme sees the change.
		scheme.getSegmentValue()[0] = 99;
		scheme.getColors()[0] = new Color(1, 2, 3);

		IMChartNative.Engine engine = IMChartNative.engine(chart.m_SiRenderEngine);
		assertArrayEquals(new int[] { 0x0000ff, 0x64009b }, engine.gradientColors);
		assertArrayEquals(new float[] { 1, 10 }, engine.gradientValues, 0);
		assertEquals(1, chart.getColorScheme().getSegmentValue()[0], 0);
		assertEquals(0x0000ff, chart.getColorScheme().getColors()[0].getRGB());

		// Three values against two colours.
		scheme.setSegmentValue(new float[] { 1, 10, 20 });
		try {
			chart.setColorScheme(scheme);
			fail("unequal colours and values accepted");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void titleSetsBothTitleViewsAndIgnoresNull() {
		ChartView chart = new ChartView(RuntimeEnvironment.getApplication());
		chart.setTitle("Rainfall");
		// The null title is ignored, so both views keep the earlier text.
		chart.setTitle(null);
		chart.setTitleSize(20);
		int titles = 0;
		for (int i = 0; i < chart.getChildCount(); i++) {
			if (chart.getChildAt(i) instanceof TextView) {
				TextView title = (TextView) chart.getChildAt(i);
				assertEquals("Rainfall", title.getText().toString());
				assertEquals(20, title.getTextSize(), 0);
				titles++;
			}
		}
		// Exactly two TextView children carry the title.
		assertEquals(2, titles);
	}

	static LinearLayout legendLayout(ChartView chart) {
		for (int i = 0; i < chart.getChildCount(); i++)
			if (chart.getChildAt(i) instanceof LinearLayout)
				return (LinearLayout) chart.getChildAt(i);
		return null;
	}

	static TextView legendLabel(ChartView chart, int row) {
		return (TextView) ((LinearLayout) legendLayout(chart).getChildAt(row)).getChildAt(1);
	}

	@Test
	public void legendBuildsOneRowPerColorOnLayout() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MapView mapView = new MapView(context);
		ChartView valued = new ChartView(context, mapView);
		valued.setColorScheme(scheme(1, 20, 50));
		ChartLegend legend = valued.getLegend();
		legend.setOrient(false);
		legend.setAlignment(ChartLegend.TOPLEFT);
		ChartView labelled = new ChartView(context, mapView);
		ColorScheme scheme = scheme(1, 20, 50);
		scheme.setSegmentLable(new String[] { "low", "mid", "high" });
		labelled.setColorScheme(scheme);
		ChartView unset = new ChartView(context, mapView);
		layOut(mapView);
		// A chart with no scheme builds no legend rows.
		assertEquals(0, legendLayout(unset).getChildCount());

		LinearLayout layout = legendLayout(valued);
		assertEquals(3, layout.getChildCount());
		// A row's label is the range from its value to the next, with one decimal place; the last
		// row is ">" and its value.
		assertEquals("1.0-20.0", legendLabel(valued, 0).getText().toString());
		assertEquals(">50.0", legendLabel(valued, 2).getText().toString());
		// Given segment labels replace the numeric ranges.
		assertEquals("mid", legendLabel(labelled, 1).getText().toString());
		// 15% of 600 is 90 wide: three rows of 84 side by side, each with two gaps of 3, and one
		// row of 20 and two gaps tall.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		assertEquals(LinearLayout.HORIZONTAL, layout.getOrientation());
		assertEquals(270, params.width);
		assertEquals(26, params.height);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
		assertEquals(0, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

		legend.setFontSize(14);
		legend.setFontColor(0xffff0000);
		legend.setBackGroundColor(0xff00ff00);
		legend.updata();
		assertEquals(14, legendLabel(valued, 1).getTextSize(), 0);
		assertEquals(0xffff0000, legendLabel(valued, 1).getCurrentTextColor());

		// dispose detaches the legend layout from the chart.
		legend.dispose();
		assertNull(layout.getParent());
		// updata, setVisible and p_onSize after dispose build the legend again with its three
		// rows.
		legend.updata();
		legend.setVisible(true);
		legend.p_onSize();
		assertEquals(3, legendLayout(valued).getChildCount());
		valued.dispose();
		// Disposing the chart leaves it with no legend layout.
		assertNull(legendLayout(valued));
	}

	@Test
	public void touchScalesDefersRefreshWhileCoastingAndRecordsLongPress() throws Exception {
		MapView mapView = new MapView(RuntimeEnvironment.getApplication());
		Map map = mapView.getMapControl().getMap();
		ChartView chart = surfaceChart(mapView);
		chart.addChartDatas(points(5, 0, 0));
		IMChartNative.Engine engine = renderFrame(chart);

		// Finger up while the map coasts: the new data waits until inertia ends.
		chart.addChartDatas(points(9, 0, 0));
		// Marks the map as coasting after a fling.
		mapView.getMapControl().setIsMapinertia(true);
		// Action 3 is the finger lifting, with one pointer at index 0.
		chart.chartViewTouch(3, 1, 0, new int[] { 400 }, new int[] { 300 });
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// 300 ms later the engine still shows the old weight, because the refresh waits for the
		// map to stop coasting.
		assertEquals(5, engine.frameWeight[0], 0);
		mapView.getMapControl().setIsMapinertia(false);
		// Moving the centre once inertia is off is what brings the deferred refresh.
		map.setCenter(new Point2D(10, 0));
		tickUntil("no refresh after inertia", () -> engine.frameWeight[0] == 9);

		// A pinch from 200 to 240 pixels apart scales by 1.2 about the view centre.
		chart.chartViewTouch(1, 2, 1, new int[] { 300, 500 }, new int[] { 300, 300 });
		chart.chartViewTouch(2, 2, 1, new int[] { 280, 520 }, new int[] { 300, 300 });
		map.setCenter(new Point2D(20, 0));
		tickUntil("no scale", () -> engine.scale == 1.2f);
		assertEquals(390, engine.scaleCenterX, 0.01);
		assertEquals(300, engine.scaleCenterY, 0.01);

		// The long press records its pixel position and forces the next refresh.
		chart.chartViewTouch(4, 1, 0, new int[] { 120 }, new int[] { 80 });
		assertEquals(120, chart.mLongPressPoint.getX(), 0);
		assertEquals(80, chart.mLongPressPoint.getY(), 0);
		assertTrue(chart.mIsForceRefresh);
		chart.dispose();
	}

	@Test
	public void datasetsAreKeptByNameAndPlayInTurn() throws Exception {
		ChartView chart = new ChartView(RuntimeEnvironment.getApplication());
		// Datasets are kept by name. A second "a" adds its point to the first, b and c are
		// inserted at 1 and 2, and the two null datasets are ignored. Removing f leaves a, b, c,
		// d, e.
		chart.addChartDataset(points(1, 0, 0), "a");
		chart.addChartDataset(points(4, 0, 0), "d");
		chart.addChartDataset(points(1, 5, 5), "a");
		chart.insertChartDataset(points(2, 0, 0), "b", 1);
		chart.insertChartDataset(points(3, 0, 0), "c", 2);
		chart.addChartDataset(points(5, 0, 0), "e");
		chart.addChartDataset(points(6, 0, 0), "f");
		chart.addChartDataset(null, "g");
		chart.insertChartDataset(null, "g", 0);
		chart.removeChartData("f");
		assertEquals(Arrays.asList("a", "b", "c", "d", "e"), chart.getTimeDataCount());

		chart.setPlayIndex(0);
		// Two points, because the second "a" joined the first.
		assertEquals(2, chart.mElementsBuf.size());
		// 0.75 selects index 3, dataset d, whose weight is 4.
		chart.setPlayTimePercent(0.75f);
		assertEquals(4, shown(chart), 0);

		// Steps every 0.15 s. Without looping, the play goes once through the five datasets and
		// stops on the last.
		chart.setPlayInterval(0.15f);
		chart.setPlayIndex(0);
		chart.startPlay();
		assertEquals(Arrays.asList(1f, 2f, 3f, 4f, 5f), watch(chart, 1100));

		chart.setIsLoopPlay(true);
		// With looping on, the play starts from the current last dataset (5) and wraps round to
		// the first.
		chart.startPlay();
		assertEquals(Arrays.asList(5f, 1f, 2f, 3f, 4f, 5f, 1f), watch(chart, 900).subList(0, 7));
		chart.setUpdataInterval(0.2f);
		// The message is printed only on failure: after an update interval of 0.2 the play must
		// still be changing.
		assertTrue("a rejected interval stopped the play", watch(chart, 400).size() > 1);
		// An update interval of 0 stops the shown dataset from changing.
		chart.setUpdataInterval(0);
		assertEquals(1, watch(chart, 400).size());
		chart.startPlay();
		// stopPlay straight after startPlay leaves nothing changing.
		chart.stopPlay();
		assertEquals(1, watch(chart, 400).size());
		chart.dispose();
	}
}
