/*
 * Builds a timeline control inside a given FrameLayout and keeps it in step with a list of charts.
 * The constructor inflates the layout and sizes the play, backward and forward buttons from the
 * container height. load() then sets their images and adds one slider button per date reported by
 * the first chart, spaced evenly. A click moves a shared current index, which wraps at both ends,
 * starts or stops play on every chart, passes the index to each chart and highlights the matching
 * slider. load() needs at least one chart added first, since it reads charts.get(0).
 */
package com.torrerio.mapping.imChart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torrerio.mapping.R;

import java.util.ArrayList;

/**
 * The Timeline.
 * It can manage chart, play the time series animation.
 *
 */
public class TimeLine {

	private FrameLayout container;
	private LinearLayout layout;

	// The size of center Button.
	private float sliderSize = 20;
	// Text size.
	private float sliderTextSize = 9;
	private int timeLineColor = Color.BLACK;
	private int sliderTextColor = Color.BLACK;

	private Bitmap sliderImage = null;
	private Bitmap sliderSelectedImage = null;
	private Bitmap backwardImage = null;
	private Bitmap forwardImage = null;
	private Bitmap playImage = null;
	private Bitmap pausePlayImage = null;
	private boolean isHorizontal = false;
	private ArrayList<ChartView> charts = new ArrayList<ChartView>();
	private ArrayList<Button> sliderButtons = new ArrayList<Button>();

	Context context;
	// Button click event listener.
	private ButtonClickListener clickListener = new ButtonClickListener();

	private int width = 0;
	private int height = 0;

	// Inflates the timeline layout into the container and sizes the control buttons.
	public TimeLine(FrameLayout container, Context con) {

		context = con;
		layout = (LinearLayout) ChartResourceLoader.inflate(context,
				R.layout.time_line, container, false);
		this.container = container;
		this.container.addView(layout);
		// The container size is read once here and used later by load() to space the sliders, so
		// it is whatever size the container has at construction time.
		width = this.container.getWidth();
		height = this.container.getHeight();
		Button play = (Button) layout.findViewById(R.id.btn_timeline_play);
		play.setOnClickListener(clickListener);
		// The play button side is 70% of the container height and the two step buttons are 60%;
		// for height 100 that gives 70 and 60 pixels.
		int buttonSide = (int) (height * 0.7);
		play.getLayoutParams().width = buttonSide;
		play.getLayoutParams().height = buttonSide;
		
		buttonSide = (int) (height * 0.6);
		Button backward = (Button) layout.findViewById(R.id.btn_timeline_backword);
		backward.setOnClickListener(clickListener);
		backward.getLayoutParams().width = buttonSide;
		backward.getLayoutParams().height = buttonSide;
		Button forward = (Button) layout.findViewById(R.id.btn_timeline_forward);
		forward.setOnClickListener(clickListener);
		forward.getLayoutParams().width = buttonSide;
		forward.getLayoutParams().height = buttonSide;
	}

	//Set the size of the slider. Unit: dp.
	public void setSliderSize(float sliderSize) {
		this.sliderSize = sliderSize;
	}

	//Set the text size of the Slider. Unit: dp.
	public void setSliderTextSize(float sliderTextSize) {
		this.sliderTextSize = sliderTextSize;
	}

	//Set the Timeline color,The default value is: <i>Color.BLACK</i>.
	public void setTimeLineColor(int timeLineColor) {
		this.timeLineColor = timeLineColor;
	}

	//Set the color of the text of the slider,The default value is: <i>Color.BLACK</i>.
	public void setSliderTextColor(int sliderTextColor) {
		this.sliderTextColor = sliderTextColor;
	}

	//Set the slider image.
	public void setSliderImage(Bitmap sliderImage) {
		this.sliderImage = sliderImage;
	}

	//Set the image of the selected slider.
	public void setSliderSelectedImage(Bitmap selectSliderImage) {
		this.sliderSelectedImage = selectSliderImage;
	}

	//Set the backward image.
	public void setBackwardImage(Bitmap backwordImage) {
		this.backwardImage = backwordImage;
	}

	//Set the forwards image.
	public void setForwardsImage(Bitmap forwordImage) {
		this.forwardImage = forwordImage;
	}

	//Set the image of play.
	public void setPlayImage(Bitmap playImage) {
		this.playImage = playImage;
	}

	//Set the image of pause play.
	public void setPausePlayImage(Bitmap pausePlayImage) {
		this.pausePlayImage = pausePlayImage;
	}

	//Set whether the timeline is horizontal.
	public void setIsHorizontal(boolean isHorizontal) {
		this.isHorizontal = isHorizontal;
	}

	/**
	 * Add the chart to the <i>TimeLine</i>.
	 *
	 * @param chart The specified chart.
	 */
	public void addChart(ChartView chart) {
		// Null and duplicate charts are ignored; setTimeLine links the chart back to this timeline
		// so the link can be undone on remove, clear or dispose.
		if (charts.contains(chart) || chart == null)
			return;
		charts.add(chart);
		chart.setTimeLine(this);
	}

	/**
	 * Remove the specified chart from the <i>TimeLine</i>.
	 *
	 * @param chart The specified chart.
	 */
	public void removeChart(ChartView chart) {
		if (chart != null){
			charts.remove(chart);
			chart.setTimeLine(null);
		}
	}

	//Clear chart from the <i>TimeLine</i>. 
	public void clearChart() {
		for (int i = 0; i < charts.size(); i++) {
			charts.get(i).setTimeLine(null);
		}
		charts.clear();
	}

	//Load layout.
	public void load() {
		// Each image falls back to a bundled drawable only while it is still unset, so the image
		// setters take effect only if they are called before load().
		if (backwardImage == null) {
			backwardImage = ((BitmapDrawable) ChartResourceLoader.getResources(context)
					.getDrawable(R.drawable.chart_backword)).getBitmap();
		}
		if (forwardImage == null) {
			forwardImage = ((BitmapDrawable) ChartResourceLoader.getResources(context)
					.getDrawable(R.drawable.chart_foreword)).getBitmap();
		}
		if (sliderImage == null) {
			sliderImage = ((BitmapDrawable) ChartResourceLoader.getResources(context)
					.getDrawable(R.drawable.chart_slide_cur)).getBitmap();
		}
		if (sliderSelectedImage == null) {
			sliderSelectedImage = ((BitmapDrawable) ChartResourceLoader.getResources(context)
					.getDrawable(R.drawable.chart_slide)).getBitmap();
		}
		if (playImage == null) {
			playImage = ((BitmapDrawable) ChartResourceLoader.getResources(context)
					.getDrawable(R.drawable.chart_play)).getBitmap();
		}
		if (pausePlayImage == null) {
			pausePlayImage = ((BitmapDrawable) ChartResourceLoader.getResources(context)
					.getDrawable(R.drawable.chart_stop_play)).getBitmap();
		}
		Button play = (Button) layout.findViewById(R.id.btn_timeline_play);
		play.setBackgroundDrawable(new BitmapDrawable(playImage));
		play.setOnClickListener(clickListener);
		Button backward = (Button) layout.findViewById(R.id.btn_timeline_backword);
		backward.setBackgroundDrawable(new BitmapDrawable(backwardImage));
		backward.setOnClickListener(clickListener);
		Button forward = (Button) layout.findViewById(R.id.btn_timeline_forward);
		forward.setBackgroundDrawable(new BitmapDrawable(forwardImage));
		forward.setOnClickListener(clickListener);

		// Density converts the dp settings to pixels; a text size of 9 at density 2 becomes 18.
		float dp = context.getResources().getDisplayMetrics().density;
		TimeLineView centerView = (TimeLineView) layout.findViewById(R.id.btn_timeline_centerView);
		centerView.setTextSize(sliderTextSize * dp);
		centerView.setTextColor(sliderTextColor);
		centerView.setLineColor(timeLineColor);
		
		// Only the first chart's dates are used, and their count becomes dataCount, which bounds
		// curIndex in the click handler and in setCurPlayIndex. A null list returns before any
		// slider is built.
		ArrayList<String> dates= charts.get(0).getTimeDataCount();
		if(dates == null)
			return;
		dataCount = dates.size();
		
		//计算每一个中心按钮布局平均显示出来.
		int width = (int)(this.width-0.7*height-0.6*height*2.0);
		double halfGap = 0;
		int sideMargin = 0;
		int extraMargin = 0;
		float curSize = sliderSize*dp;
		// With zero or one date no gap is computed and the margins stay 0.
		if(dataCount > 1)
		{
			// Half of the equal gap left after the buttons, with dataCount+1 gaps in total.
			// Example: width 500, curSize 40, count 5 gives ((500-200)/6)/2 = 25.0. The integer
			// part goes to each side, and the lost fractions, times the count, are added to the
			// first button's left margin and the last one's right margin.
			halfGap = ((width-curSize*dataCount)/(dataCount+1))/2.0;
			sideMargin = (int)halfGap;
			extraMargin = (int)((halfGap-sideMargin)*dataCount);
		}
		
		for(int i = 0;i < dataCount; i++)
		{
			Button btn = new Button(context);
			btn.setBackgroundDrawable(new BitmapDrawable(sliderImage));
			//设置这个按钮的日期.
			btn.setTag(dates.get(i));
			//设置这个按钮的ID,从254号开始.
			btn.setId(i + 254);
			// The shared listener maps this id back to the slider index by subtracting 254.
			btn.setOnClickListener(clickListener);
			centerView.addView(btn);
			sliderButtons.add(btn);
			LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams((int)curSize, (int)curSize);
			//如果是第一个，就是按钮到左边的margin是平均值+多出来的个数,到右边的margin是平均值.
			if(i == 0)
			{
				layParam.setMargins(extraMargin+sideMargin, 0, sideMargin, 0);
			}
			//如果是最后一个,就是按钮到右边的margin是平均值+多出来的个数,到左边的margin是平均值.
			else if(i == dataCount-1)
			{
				layParam.setMargins(sideMargin, 0, sideMargin+extraMargin, 0);
			}
			else
			{
				layParam.setMargins(sideMargin, 0, sideMargin, 0);
			}
			btn.setLayoutParams(layParam);
		}
		
	}

	//Release the resources.
	public void dispose() {
		// Charts are unlinked before the inflated layout is detached from the container and
		// dropped.
		clearChart();
		sliderButtons.clear();
		container.removeView(layout);
		layout = null;
	}

	/**
	 * One listener serves every button and dispatches on view id. Play toggles its selected state,
	 * backward and forward step the index, and any other id is taken as a slider whose index is id
	 * minus 254. Every click other than play deselects play, so the charts are stopped.
	 */
	class ButtonClickListener implements View.OnClickListener {
		public void onClick(View v) {				
			int btnID = v.getId();
			if(btnID == R.id.btn_timeline_play)
			{
				Log.v("xzy", "play");
				Button play = (Button)(layout.findViewById(R.id.btn_timeline_play));
				play.setSelected(!play.isSelected());
			}
			else if(btnID == R.id.btn_timeline_backword)
			{
				Log.v("xzy", "backword");
				curIndex--;
				layout.findViewById(R.id.btn_timeline_play).setSelected(false);
			}
			else if(btnID == R.id.btn_timeline_forward)
			{
				Log.v("xzy", "forword");
				curIndex++;
				layout.findViewById(R.id.btn_timeline_play).setSelected(false);
			}
			else
			{
				curIndex = btnID - 254;
				Log.v("xzy", "btn"+String.valueOf(curIndex));
				layout.findViewById(R.id.btn_timeline_play).setSelected(false);
			}
			// The index wraps: with 5 dates, backward from 0 gives -1, which becomes 4, and
			// forward from 4 gives 5, which becomes 0.
			if(curIndex < 0)
			{
				curIndex = dataCount - 1;
			}
			if(curIndex >= dataCount)
			{
				curIndex = 0;
			}
			// The play button's selected state decides whether every chart starts or stops.
			// Starting from the last index restarts at 0, so play does not begin at the end.
			if(layout.findViewById(R.id.btn_timeline_play).isSelected())
			{
				for(ChartView chart:charts)
				{
					chart.startPlay();
				}	
				if(curIndex == (dataCount-1))
				{
					curIndex = 0;
				}
				setBStartPlay(true);
			}
			else
			{
				for(ChartView chart:charts)
				{
					chart.stopPlay();
				}	
				setBStartPlay(false);
			}

			// Every chart gets the same index before the slider highlight is updated.
			for(ChartView chart:charts)
			{
				chart.setPlayIndex(curIndex);
			}
			setCurPlayIndex(curIndex); 
		}
	}
	
	private int curIndex = 0;
	/**
	 * Sets the index, resets every slider to the normal image and marks the one at the index with
	 * the selected image. Reaching the last index with bLoopPlay false ends play by deselecting
	 * the play button and restoring its play image.
	 */
	public void setCurPlayIndex(int index)
	{
		curIndex = index;
		for(Button btn : sliderButtons)
		{
			btn.setSelected(false);
			btn.setBackgroundDrawable(new BitmapDrawable(sliderImage));
		}
		// The index must be within the sliders built by load(), i.e. 0 to dataCount-1.
		Button btn = sliderButtons.get(curIndex);
		btn.setSelected(true);
		btn.setBackgroundDrawable(new BitmapDrawable(sliderSelectedImage));
		if(curIndex == (dataCount-1) && !bLoopPlay)
		{
			layout.findViewById(R.id.btn_timeline_play).setSelected(false);
			setBStartPlay(false);
		}
		
	}
	
	private int dataCount = 0;
	private boolean isPlaying;
	//轮播的标志.
	public boolean bLoopPlay;
	/**
	 * Keeps isPlaying, the play button's selected state and its image in step: the pause image
	 * while playing, the play image otherwise.
	 */
	public void setBStartPlay(boolean bFlg)
	{
		isPlaying = bFlg;
		if(isPlaying)
		{
			layout.findViewById(R.id.btn_timeline_play).setSelected(true);
			layout.findViewById(R.id.btn_timeline_play).setBackgroundDrawable(new BitmapDrawable(pausePlayImage));
		}
		else
		{
			layout.findViewById(R.id.btn_timeline_play).setSelected(false);
			layout.findViewById(R.id.btn_timeline_play).setBackgroundDrawable(new BitmapDrawable(playImage));
		}
	}
}
