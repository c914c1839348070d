/*
 * Tests RelationPointChart on an 800x600 map set up by ChartViewTest.onSurface. Each named point
 * and its related points are projected, and every name becomes a text texture in the engine. A
 * long press on a point with animation on starts one animated marker per related point on the
 * map's DynamicView layer. A press away from every point clears the layer, and dispose removes
 * both the layer and the engine. A second test checks the engine settings made at construction and
 * that setters skip null or negative values.
 */
package com.torrerio.mapping.imChart;

import static com.torrerio.mapping.imChart.ChartViewTest.onSurface;
import static com.torrerio.mapping.imChart.ChartViewTest.tickUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.torrerio.data.Color;
import com.torrerio.data.Point2D;
import com.torrerio.mapping.MapView;
import com.torrerio.mapping.dyn.DynamicElement;
import com.torrerio.mapping.dyn.DynamicView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RelationPointChartTest {

	static DynamicView animationLayer(MapView mapView) {
		// The animation layer is the map's DynamicView child, or null if there is none.
		for (int i = 0; i < mapView.getChildCount(); i++)
			if (mapView.getChildAt(i) instanceof DynamicView)
				return (DynamicView) mapView.getChildAt(i);
		return null;
	}

	@Test
	public void longPressedPointAnimatesTowardItsRelatedPoints() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MapView mapView = new MapView(context);
		RelationPointChart chart = onSurface(new RelationPointChart(context, mapView), mapView);
		RelationalChartPoint hub = new RelationalChartPoint(new Point2D(0, 0), "Hub");
		hub.getRelationalPoints().add(new RelationalChartPoint(new Point2D(100, 0), "East"));
		hub.getRelationalPoints().add(new RelationalChartPoint(new Point2D(0, 100), "North"));
		ArrayList<RelationalChartPoint> datas = new ArrayList<RelationalChartPoint>();
		datas.add(hub);
		chart.setIsAnimation(true);
		chart.addChartRelationDatas(datas);

		IMChartNative.Engine engine = IMChartNative.engine(chart.m_SiRenderEngine);
		// Three textures, one each for the names Hub, East and North.
		tickUntil("no text textures", () -> engine.textures.size() == 3);
		// The entry is keyed by the hash code of the hub's Point2D. Row 0 holds x and row 1 holds
		// y, the hub first and then its related points. (0,0) maps to 400,300, (100,0) to 500,300
		// and (0,100) to 400,200.
		float[][] pixels = engine.relationPixels.get(hub.getPoint().hashCode());
		assertArrayEquals(new float[] { 400, 500, 400 }, pixels[0], 0);
		assertArrayEquals(new float[] { 300, 300, 200 }, pixels[1], 0);
		Bitmap hubText = engine.textures.get("Hub");

		// A press at 405,296, a few pixels off the hub's 400,300, still hits it.
		chart.chartViewTouch(4, 1, 0, new int[] { 405 }, new int[] { 296 });
		DynamicView layer = animationLayer(mapView);
		tickUntil("no markers", () -> layer.getElements().size() == 2);
		DynamicElement east = layer.getElements().get(0);
		// The east marker starts at x 0 and moves to x 100 at angle 90; the north marker has angle
		// 0.
		assertEquals(0, east.getPoints().get(0).getX(), 0);
		assertEquals(100, east.getAnimators().get(0).getTo().getX(), 0);
		assertEquals(90, east.getStyle().getAngle(), 0);
		assertEquals(0, layer.getElements().get(1).getStyle().getAngle(), 0);
		assertTrue(east.isAnimating());
		// assertSame checks that the second press reused the texture object made before it.
		assertSame("a text was registered again", hubText, engine.textures.get("Hub"));

		// A press at 700,100, away from every point, clears the layer and stops the markers.
		chart.chartViewTouch(4, 1, 0, new int[] { 700 }, new int[] { 100 });
		tickUntil("the layer was not cleared", () -> layer.getElements().isEmpty());
		assertFalse(east.isAnimating());

		chart.setIsAnimation(false);
		chart.chartViewTouch(4, 1, 0, new int[] { 405 }, new int[] { 296 });
		// The chart sets mLongPressPoint's x back to −1 once it has handled the press.
		tickUntil("the press was not processed", () -> chart.mLongPressPoint.getX() == -1);
		// Waits and runs the looper, so no marker can be still pending when the layer is checked.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(layer.getElements().isEmpty());

		// Disposed with an animation step queued, as the host detaches the surface.
		chart.setIsAnimation(true);
		chart.chartViewTouch(4, 1, 0, new int[] { 405 }, new int[] { 296 });
		tickUntil("the press was not processed", () -> chart.mLongPressPoint.getX() == -1);
		Thread.sleep(200);
		long handle = chart.m_SiRenderEngine;
		// The surface goes first, then dispose, and only then does the looper run the queued step;
		// the layer must be detached and the engine gone afterwards.
		chart.surfaceDestroyed(chart.mSurfaceHolder);
		chart.dispose();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(layer.getParent());
		assertNull(IMChartNative.engine(handle));
	}

	@Test
	public void constructionConfiguresTheEngineAndSettersSkipInvalidValues() {
		MapView mapView = new MapView(RuntimeEnvironment.getApplication());
		RelationPointChart chart = new RelationPointChart(RuntimeEnvironment.getApplication(), mapView);
		IMChartNative.Engine engine = IMChartNative.engine(chart.m_SiRenderEngine);
		// The defaults construction hands to the engine, with colours as 0xRRGGBB.
		assertEquals(4, engine.type);
		assertEquals(12, engine.radius);
		assertArrayEquals(new int[] { 0x4b77be, 0x3cbcd1, 0x3d93d0, 0x2ea96d, 0xf6954e, 0xee6b4d },
				engine.gradientColors);
		assertArrayEquals(new float[] { 1, 20, 30, 40, 45, 50 }, engine.gradientValues, 0);
		assertEquals(0x969593, engine.childPointColor);
		assertEquals(0x9c897b, engine.lineColor);
		assertEquals(2, engine.childPointSize, 0);
		// Construction also adds the animation layer to the map.
		assertNotNull(animationLayer(mapView));

		// Each setter gets a valid value and then a null or −1; the engine keeps the valid one.
		chart.setChildRelationalPointColor(new Color(1, 2, 3));
		chart.setChildRelationalPointColor(null);
		chart.setEndPointColor(new Color(4, 5, 6));
		chart.setEndPointColor(null);
		chart.setChildPointSize(3);
		chart.setChildPointSize(-1);
		chart.setLineWidth(4);
		chart.setLineWidth(-1);
		chart.setMaxRadious(30);
		assertEquals(0x010203, engine.childPointColor);
		assertEquals(0x040506, engine.lineColor);
		assertEquals(3, engine.childPointSize, 0);
		assertEquals(4, engine.lineWidth, 0);
		assertEquals(30, engine.maxRadius, 0);
		chart.dispose();
	}
}
