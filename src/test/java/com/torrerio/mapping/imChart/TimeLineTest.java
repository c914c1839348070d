/*
 * Tests TimeLine in a 500x100 frame fed monthsChart's five datasets. It builds one slider per
 * dataset, tagged with the dataset's name and spaced by margins. The back and forward buttons wrap
 * round the ends, and a slider click selects that dataset on the chart. The play button toggles
 * playback, with the slider selection following the play. dispose empties the frame.
 */
package com.torrerio.mapping.imChart;

import static com.torrerio.mapping.imChart.ChartViewTest.monthsChart;
import static com.torrerio.mapping.imChart.ChartViewTest.shown;
import static com.torrerio.mapping.imChart.ChartViewTest.tickUntil;
import static com.torrerio.mapping.imChart.ChartViewTest.watch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torrerio.mapping.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeLineTest {

	@Test
	public void timeLineShowsOneSliderPerDatasetAndDrivesThePlay() throws Exception {
		FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
		frame.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		// Laid out before load, so the slider margins are worked out from a width of 500.
		frame.layout(0, 0, 500, 100);
		ChartView chart = monthsChart();
		chart.setPlayInterval(0.15f);
		TimeLine timeLine = new TimeLine(frame, RuntimeEnvironment.getApplication());
		timeLine.addChart(chart);
		timeLine.load();

		LinearLayout sliders = (LinearLayout) frame.findViewById(R.id.btn_timeline_centerView);
		assertEquals(5, sliders.getChildCount());
		// Each slider's tag is its dataset's name; index 2 holds the third.
		assertEquals("2026-03", sliders.getChildAt(2).getTag());
		// 310 pixels left beside the buttons: 17.5 a side, the five lost halves on the ends.
		LinearLayout.LayoutParams first = (LinearLayout.LayoutParams) sliders.getChildAt(0).getLayoutParams();
		LinearLayout.LayoutParams middle = (LinearLayout.LayoutParams) sliders.getChildAt(2).getLayoutParams();
		LinearLayout.LayoutParams last = (LinearLayout.LayoutParams) sliders.getChildAt(4).getLayoutParams();
		// Margins are whole pixels, so the middle sliders get 17 and the two ends 19.
		assertEquals(19, first.leftMargin);
		assertEquals(17, middle.leftMargin);
		assertEquals(17, middle.rightMargin);
		assertEquals(19, last.rightMargin);

		// Going back from the first dataset wraps round to the last (weight 5), and going forward
		// from the last wraps to the first.
		frame.findViewById(R.id.btn_timeline_backword).performClick();
		assertTrue(sliders.getChildAt(4).isSelected());
		assertEquals(5, shown(chart), 0);
		frame.findViewById(R.id.btn_timeline_forward).performClick();
		assertTrue(sliders.getChildAt(0).isSelected());
		sliders.getChildAt(2).performClick();
		assertTrue(sliders.getChildAt(2).isSelected());
		// Clicking the third slider selects it and shows dataset 3.
		assertEquals(3, shown(chart), 0);

		View play = frame.findViewById(R.id.btn_timeline_play);
		// The play button shows its state through isSelected: the first click starts the play and
		// the second stops it.
		play.performClick();
		assertTrue(play.isSelected());
		tickUntil("the slider did not follow the play", () -> sliders.getChildAt(3).isSelected());
		play.performClick();
		assertFalse(play.isSelected());
		// Once the play is stopped the shown dataset no longer changes.
		assertEquals(1, watch(chart, 400).size());

		timeLine.dispose();
		// dispose removes every view TimeLine put in the frame.
		assertEquals(0, frame.getChildCount());
		chart.dispose();
	}
}
