/*
 * Builds a colour legend for a chart view and places it in the chart's RelativeLayout. The legend
 * has one row per colour of the chart's colour scheme, each row a coloured block beside a text
 * label, and the rows are stacked vertically or laid out horizontally. setVisible has to run
 * first, because it creates the legend layout and adds it to the chart. p_onSize then sizes the
 * legend from the chart's dimensions and builds the rows once. The setters only store values;
 * updata pushes font, colour, background and placement onto the built views, and dispose tears
 * everything down so the cycle can start again.
 */
package com.torrerio.mapping.imChart;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrerio.data.Color;

import java.util.ArrayList;

public class ChartLegend {

	private Context context;
	private ChartView chartView;

	private LinearLayout legendLayout;

	private int legendHeight;
	private int legendWidth;
	/**
	 * -1 means no size has been set, so p_onSize derives one from the row width.
	 */
	private int fontSize = -1;
	private float density = 1.0f;

	private boolean visible = true;
	/**
	 * true stacks the rows vertically and false lays them out side by side, as read by p_onSize.
	 */
	private boolean orient = true;
	private int alignment = ChartLegend.BOTTOMRIGHT;

	private int fontColor = 0xFF000000;
	private int backgroundColor = 0xC8C0C0C0;

	/**
	 * These are read only by applyAlignment; any other value adds no rule, so the legend stays at
	 * the parent's top-left.
	 */
	public static final int BOTTOMLEFT = 0;
	public static final int BOTTOM = 1;
	public static final int BOTTOMRIGHT = 2;
	public static final int LEFT = 3;
	public static final int RIGHT = 4;
	public static final int TOPLEFT = 5;
	public static final int TOP = 6;
	public static final int TOPRIGHT = 7;

	/**
	 * Holds one label per row. A non-empty list marks the rows as built.
	 */
	private ArrayList<TextView> labels = new ArrayList<TextView>();

	public ChartLegend(Context context,ChartView chartView) {
		super();
		this.context = context;
		this.chartView = chartView;
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * public void setVisible(boolean visible)
	 * 
	 * @param visible
	 *            :true 显示分段专题图例，false 隐藏
	 */
	public void setVisible(boolean visible) {

		// The layout is created lazily here, and p_onSize uses it without a null check, so this
		// must run before p_onSize.
		if (legendLayout == null) {
			legendLayout = new LinearLayout(context);
			legendLayout.setBackgroundColor(backgroundColor);
			chartView.addView(legendLayout);
		}

		if (visible) {
			legendLayout.setVisibility(View.VISIBLE);
		} else {
			legendLayout.setVisibility(View.GONE);
		}

		this.visible = visible;
	}

	public boolean getVisible() {
		return this.visible;
	}

	/**
	 * public void setOrient(boolean orient)–控制专题图图例的方向 是否为垂直添加
	 * 
	 * @param orient
	 *            :true 为垂直添加,false为水平添加
	 */
	public void setOrient(boolean orient) {
		// This is read only while p_onSize builds the rows; updata does not re-orient rows that
		// already exist.
		this.orient = orient;
	}

	/**
	 * public void setFontSize(int fontSize)–图例中文字的大小实际是控制了多有的字的大小
	 * 
	 * @param fontSize
	 *            :需要设置的字体的大小
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * void setBackGroundColor(int backgroundColor)–设置专题图例图片的背景色
	 * 
	 * @param backgroundColor
	 *            :背景色
	 * */
	public void setBackGroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * void setFontColor(int fontColor)–设置专题图例上所有字的颜色
	 * 
	 * @param fontColor
	 *            :字的颜色
	 * */
	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	/**
	 * public void setAlignment(int alignment) //控制专题图图例的位置
	 * 
	 * @param alignment
	 *            : 专题图图例的位置
	 */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	/**
	 * Re-applies the stored font size and colour to every label, then the background and
	 * placement, without rebuilding any rows.
	 */
	public void updata() {

		// 更新字体色还有字的大小
		for (TextView v : labels) {
			v.setTextSize(fontSize);
			v.setTextColor(fontColor);
		}

		if (legendLayout != null) {
			legendLayout.setBackgroundColor(backgroundColor);
			applyAlignment();
		}
	}

	public void p_onSize() {
		// Once rows exist this returns early, so later resizes of the chart neither rebuild nor
		// resize the legend.
		if (this.labels.size() != 0) {
			return;
		}

		int width = chartView.getWidth();
		int height = chartView.getHeight();

		ColorScheme scheme = chartView.getColorScheme();
		// A chart laid out before its colour scheme is set has no rows to show yet.
		if (scheme == null) {
			return;
		}
		int count = scheme.getColors().length;

		// Worked example: a 1000x600 chart with 6 colours gives legendWidth 90 and legendHeight
		// 90*1.6*1 = 144.
		legendWidth = (int) (Math.min(height, width) * 0.15);
		legendHeight = (int) (legendWidth * 1.6 * (count / 6.0));

		// Continuing the example: margin is (int)3.6 = 3, h is (144-7*3)/6 = 20 and w is 90-6 =
		// 84, and the block stays square at 20x20.
		int margin = (int) ((float) legendHeight / (float) count * 0.15);
		int h = (legendHeight - (count + 1) * margin) / count;
		int w = legendWidth - 2 * margin;
		int square = h;

		if (fontSize == -1) {
			// With w 84 and density 2 this gives (int)(10*42*0.015) = 6.
			fontSize = (int) (10f * ((float) w / (float) density) * 0.015);
		}

		legendLayout.setOrientation(LinearLayout.VERTICAL);
		// Horizontal layout keeps the per-row w and h computed for the vertical case, so the
		// legend becomes count rows wide, each with its two side gaps, and one row plus two gaps
		// tall.
		if (orient == false) {
			// In the example this gives 90*6 = 540 wide and 26 tall.
			legendWidth = (w + 2 * margin) * count;
			legendHeight = h + 2 * margin;
			legendLayout.setOrientation(LinearLayout.HORIZONTAL);// 水平
		}

		applyAlignment();

		// 颜色分层添加
		for (int i = 0; i < count; i++) {

			LinearLayout layout_segment = new LinearLayout(context);
			layout_segment.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
			// Each row gets top and side margins but no bottom margin, which leaves the last of
			// the count+1 gaps budgeted in h below the final row.
			params.setMargins(margin, margin, margin, 0);
			layout_segment.setBackgroundColor(0);
			layout_segment.setLayoutParams(params);

			Color color = scheme.getColors()[i];

			// 1.色块
			Button v = new Button(context);
			params = new LinearLayout.LayoutParams(square, LinearLayout.LayoutParams.MATCH_PARENT);
			v.setLayoutParams(params);
			v.setBackgroundColor(color.getRGBA());

			// 2.文字
			String text;
			// Without labels, row i shows the range from segment value i to value i+1, and the
			// last row shows ">" with its own value. The segment values therefore need at least
			// count entries.
			if (scheme.getSegmentLable() == null || scheme.getSegmentLable().length == 0) {
				if (i + 1 < count)
					text = String.valueOf(scheme.getSegmentValue()[i]) + "-"
							+ String.valueOf(scheme.getSegmentValue()[i + 1]);
				else
					text = ">" + String.valueOf(scheme.getSegmentValue()[i]);
			} else {
				// Labels are indexed by row, so there must be at least count of them.
				text = scheme.getSegmentLable()[i];
			}

			TextView t = new TextView(context);
			t.setBackgroundColor(0);
			t.setTextSize(fontSize);
			t.setTextColor(fontColor);
			t.setGravity(Gravity.CENTER);
			// The text takes the part of the row width left after the square block.
			params = new LinearLayout.LayoutParams(w - square,
					LinearLayout.LayoutParams.MATCH_PARENT); // 高度令文字在竖直居中
			t.setLayoutParams(params);
			t.setText(text);

			this.labels.add(t);

			layout_segment.addView(v);
			layout_segment.addView(t);

			legendLayout.addView(layout_segment);
		}
	}

	private void applyAlignment() {

		RelativeLayout.LayoutParams params;
		// Uses the size last computed by p_onSize; before that both values are zero.
		params = new RelativeLayout.LayoutParams(legendWidth, legendHeight);

		// 3.放置位置
		if (alignment == ChartLegend.RIGHT)// 中右
		{
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else if (alignment == ChartLegend.BOTTOMLEFT)// 左下
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else if (alignment == ChartLegend.BOTTOM)// 中下
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else if (alignment == ChartLegend.BOTTOMRIGHT)// 右下
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else if (alignment == ChartLegend.LEFT)// 中左
		{
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}

		else if (alignment == ChartLegend.TOPLEFT) // 左上顶
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else if (alignment == ChartLegend.TOP) // 中上顶
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else if (alignment == ChartLegend.TOPRIGHT)// 右上顶
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}

		legendLayout.setLayoutParams(params);
	}

	/**
	 * Calling this twice is harmless, since the second call finds the field null.
	 */
	public void dispose() {
		if (this.legendLayout != null) {
			// Children are removed before detaching, and the field is nulled so a later setVisible
			// creates a fresh layout, whose rows p_onSize builds again once the labels are cleared.
			this.legendLayout.removeAllViews();
			this.labels.clear();
			if (this.legendLayout.getParent() != null) {
				((RelativeLayout) this.legendLayout.getParent()).removeView(this.legendLayout);
			}
			this.legendLayout = null;
		}
	}
}
