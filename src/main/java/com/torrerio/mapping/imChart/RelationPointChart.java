package com.torrerio.mapping.imChart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import com.torrerio.data.Color;
import com.torrerio.data.Point;
import com.torrerio.data.Point2D;
import com.torrerio.mapping.MapView;
import com.torrerio.mapping.R;
import com.torrerio.mapping.dyn.DynamicElement;
import com.torrerio.mapping.dyn.DynamicPoint;
import com.torrerio.mapping.dyn.DynamicStyle;
import com.torrerio.mapping.dyn.DynamicView;
import com.torrerio.mapping.dyn.TranslateAnimator;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Relational chart.
 * Optionally animates from a selected point toward its related points.
 */
public class RelationPointChart extends ChartView {
	//Effects switch
	private boolean animationEnabled = false;
	//Animation picture
	private Bitmap animationImage = null;
	//Draw layer of animation
	private DynamicView animationView = null;
	//Animation timer
	private Timer animationTimer = null;
	//Point selected by the last long press
	private RelationalChartPoint selectedPoint = null;
	//Focus center
	private RelationalChartPoint focusPoint = null;
	//Text images waiting to be registered
	private ArrayList<Bitmap> textBitmaps = new ArrayList<Bitmap>();
	/**
	 * Kept parallel to textBitmaps: index i of both lists is one text texture, and the 0xff01
	 * message reads them pairwise before clearing both. Both are changed only while holding
	 * this list's lock.
	 */
	private ArrayList<String> pendingTextNames = new ArrayList<String>();
	//Association data source
	private ArrayList<RelationalChartPoint> relationDatas;

	/**
	 * Initialize the <i>RelationPointChart</i> object
	 *
	 * @param context The context
	 */
	public RelationPointChart(Context context) {
		super(context);
		initChart();
	}

	/**
	 * Initialize the <i>RelationPointChart</i> object
	 *
	 * @param context The context
	 * @param attrs The xml attribute
	 */
	public RelationPointChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		initChart();
	}

	/**
	 * Initialize the <i>RelationPointChart</i> object
	 *
	 * @param context The context
	 * @param layerControl The map view
	 */
	public RelationPointChart(Context context, MapView layerControl) {
		super(context, layerControl);
		initChart();
	}

	/**
	 * Set the color of the sub point.
	 *
	 * @param childPointColor The color of the sub point.
	 */
	public void setChildRelationalPointColor(Color childPointColor) {
		// Each native setter returns silently while the render engine handle is 0.
		if(m_SiRenderEngine==0){
			return;
		}
		if(childPointColor == null){
			return;
		}
		IMChartNative.jni_SetRelationalChildPointColor(m_SiRenderEngine, childPointColor.getRGB());
	}

	/**
	 * Set the sub point size.
	 *
	 * @param subPointSize The size of the sub point.
	 */
	public void setChildPointSize(float subPointSize) {
		if(m_SiRenderEngine==0){
			return;
		}
		// Negative sizes are ignored. Zero is passed on.
		if(subPointSize < 0)
		{
			return;
		}
		IMChartNative.jni_SetRelationLineChildPointSize(m_SiRenderEngine, subPointSize);
	}

	/**
	 * Associated with the end point color of a line.
	 *
	 * @param endColor The end point color of the connecting line.
	 */
	public void setEndPointColor(Color endColor) {
		if(m_SiRenderEngine==0){
			return;
		}
		if(endColor == null){
			return;
		}
		IMChartNative.jni_SetRelationalLineColor(m_SiRenderEngine, endColor.getRGB());
	}

	/**
	 * Associated with the line thickness of a line.
	 *
	 * @param lineThick Associated with the line thickness of a line.
	 */
	public void setLineWidth(float lineThick) {
		if(m_SiRenderEngine==0){
			return;
		}
		if(lineThick < 0)
		{
			return;
		}
		IMChartNative.jni_SetRelationLineWidth(m_SiRenderEngine, lineThick);
	}

	/**
	 * The maximum radius of the associated point range.
	 *
	 * @param roundMaxRadius The maximum radius of the associated point range.
	 */
	public void setMaxRadious(float roundMaxRadius) {
		if(m_SiRenderEngine==0){
			return;
		}
		// No range check here, unlike the size and width setters.
		IMChartNative.jni_SetRelationMaxRadious(m_SiRenderEngine, roundMaxRadius);
	}

	/**
	 * Turning the animation image.
	 *
	 * @param bm Turning the animation image.
	 */
	public void setAnimationImage(Bitmap bm) {
		if (bm != null)
			this.animationImage = bm;
	}

	/**
	 * Whether to play the animation. The default value is false.
	 *
	 * @param isAnimation The true is to play animation, otherwise false.
	 */
	public void setIsAnimation(boolean isAnimation) {
		this.animationEnabled = isAnimation;
	}

	/**
	 * Add the relational chart data.
	 * Use this method can set the data to the <i>RelationPointChart</i> object.
	 *
	 * @param chartPoint The relational chart data.
	 */
	public void addChartRelationDatas(
			ArrayList<RelationalChartPoint> chartPoint) {
		try {
			// Stores the list itself, not a copy, so later changes by the caller show up on the
			// next prepareData pass.
			relationDatas = chartPoint;
		} catch (Exception e) {
			Log.e("chart", "addChartRelationDatas: ", e);
		}
	}

	/**
	 * Release the resources.
	 */
	@Override
	public void dispose() {
		super.dispose();
		// The animation layer was added to the map view in initChart, so it is detached there
		// before being disposed.
		if (animationView != null) {
			mMapControl.getMap().getMapView().removeDynamicView(animationView);
			animationView.dispose();
			animationView = null;
		}
		if (animationTimer != null) {
			animationTimer.cancel();
			animationTimer = null;
		}
		// Messages still queued would reach the released engine and layer, and a timer step
		// already running finds no focus point.
		focusPoint = null;
		messageHandler.removeCallbacksAndMessages(null);
	}

	//Initialize the basic parameters.
	private void initChart() {
		// With no render engine none of the setup runs, so animationView stays null and the
		// animation paths cannot be used.
		if(m_SiRenderEngine==0){
			return;
		}
		mType = 4;
		IMChartNative.jni_SetEnginType(m_SiRenderEngine, getType());
		IMChartNative.jni_SetRadious(m_SiRenderEngine, 12);
		ColorScheme colorScheme = new ColorScheme();
		// Six segment values, one for each of the six colors below.
		float[] segValues = new float[]{1, 20, 30, 40, 45, 50 };
		colorScheme.setColors(new Color[]{
				new Color(75, 119, 190),
				new Color(60, 188, 209),
				new Color(61, 147, 208),
				new Color(46, 169, 109),
				new Color(246, 149, 78),
				new Color(238, 107, 77) });
		colorScheme.setSegmentValue(segValues);
		try {
			setColorScheme(colorScheme);
		} catch (Exception e) {
		}

		setChildRelationalPointColor(new Color(150, 149, 147));
		setEndPointColor(new Color(156, 137, 123));
		setChildPointSize(2);

		//Initialize the animation.
		if (animationView == null) {
			// Built only once; a second call keeps the existing animation layer.
			animationView = new DynamicView(mContext, mMap);
			animationView.setZOrderMediaOverlay(true);
			mMapControl.getMap().getMapView().addView(animationView);
		}
		mDrawView.setZOrderMediaOverlay(true);
	}

	/**
	 * Runs on the thread that created the view. prepareData and the animation timer post here so
	 * that native texture registration, selection and view changes happen on that thread.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
				//Registered text	
				case 0xff01:
				{
					// Handles every text queued so far in one pass, however many 0xff01 messages
					// were sent, so later messages may find both lists empty.
					synchronized (pendingTextNames) {
						for(int i=0;i < pendingTextNames.size();i++){
							String textID = pendingTextNames.get(i);
							Bitmap textImage = textBitmaps.get(i);
							IMChartNative.jni_AddFontImageData(m_SiRenderEngine, textID, textImage);
						}
						pendingTextNames.clear();
						textBitmaps.clear();
					}
					update();
				}
				break;
				//Update animation
				case 0xff02:
					//Return directly if no radiation source is selected.
				{
					// The timer can still fire after stopFocusAnimation has cleared the focus, so
					// a null focus point is simply skipped.
					if(focusPoint == null)
					{
						return;
					}
					// Clears the previous round so markers do not pile up. One marker per related
					// point then moves from the focus point to that point in 5000 ms, just under
					// the 5200 ms timer period.
					animationView.stopAnimation();
					animationView.clear();
					Point2D startMapPt = focusPoint.getPoint();
					for (int i = 0; i < focusPoint.getRelationalPoints().size(); i++) {
						Point2D endMapPt = focusPoint.getRelationalPoints().get(i).getPoint();
						DynamicStyle style = new DynamicStyle();
						try {
							double angle = computeAngle(startMapPt, endMapPt);
							style.setBackground(((BitmapDrawable) ChartResourceLoader.getResources(mContext).getDrawable(
									R.drawable.chart_animation)).getBitmap());
							style.setAngle((float) angle);
						} catch (Exception e1) {
						}
						DynamicElement dynamicPoint = new DynamicPoint();
						dynamicPoint.addPoint(startMapPt);
						dynamicPoint.setStyle(style);

						TranslateAnimator animator = new TranslateAnimator(
								endMapPt, 5000);
						dynamicPoint.addAnimator(animator);
						animationView.addElement(dynamicPoint);
						dynamicPoint.startAnimation();
					}
				}
				break;
				//Update the selection, with arg1 1 for force
				case 0xff03:
					updateSelection((RelationalChartPoint) msg.obj, msg.arg1 == 1);
				break;
			}
		}
	};

	//No point has been hit during the current pass
	private boolean nothingSelected = false;
	@Override
	protected void prepareData() {
		// Saved before the running check, so a skipped call still leaves the newest bounds for the
		// next task.
		mNextTaskBounds = mMap.getViewBounds();
		synchronized (this) {
			if(m_bTaskRunning){
				Log.v("Chart", "prepare cancle!!!");
				return;
			}
			if (relationDatas == null)
				return;
		}

		mFixedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				synchronized (RelationPointChart.this) {
					setIsDataReady(false);
					m_bTaskRunning = true;
					mCurTaskBounds = mNextTaskBounds.clone();
				}
				mElements.clear();
				for (int i = 0; i < relationDatas.size(); i++) {
					ChartPoint point = relationDatas.get(i);
					mElements.add(point);
				}
				boolean newDataFlg = true;
				nothingSelected = true;
				for (int index = 0; index < mElements.size(); index++)
				{
					ChartPoint chartpoint = mElements.get(index);
					if(chartpoint instanceof RelationalChartPoint)
					{
						RelationalChartPoint relaPoint = (RelationalChartPoint)chartpoint;
						// Slot 0 holds the point itself and slots 1..n hold its related points,
						// all in screen pixels.
						int dataCount = relaPoint.getRelationalPoints().size() + 1;
						float[] xArray = new float[dataCount];
						float[] yArray = new float[dataCount];
						String[] textIDs = new String[dataCount];
						boolean newText = false;
						Point mapPx = mMap.mapToPixel(relaPoint.getPoint());
						xArray[0] = mapPx.getX();
						yArray[0] = mapPx.getY();
						textIDs[0] = relaPoint.getRelationName();
						// Only names with no texture yet are rendered and queued. The native side
						// receives them later through the 0xff01 message.
						if(!IMChartNative.jni_TestHasTextureByString(m_SiRenderEngine, textIDs[0])){
							synchronized (pendingTextNames) {
								textBitmaps.add(createTextBitmap(textIDs[0]));
								pendingTextNames.add(textIDs[0]);
							}
							newText = true;
						}
						for(int i = 0; i < relaPoint.getRelationalPoints().size(); i++)
						{
							mapPx = mMap.mapToPixel(relaPoint.getRelationalPoints().get(i).getPoint());
							xArray[i+1] = mapPx.getX();
							yArray[i+1] = mapPx.getY();
							textIDs[i+1] = relaPoint.getRelationalPoints().get(i).getRelationName();
							if(!IMChartNative.jni_TestHasTextureByString(m_SiRenderEngine, textIDs[i+1])){
								synchronized (pendingTextNames) {
									textBitmaps.add(createTextBitmap(textIDs[i+1]));
									pendingTextNames.add(textIDs[i+1]);
								}
								newText = true;
							}
						}
						if(newText){
							messageHandler.obtainMessage(0xff01).sendToTarget();
						}
						// newDataFlg is true only for the first relational point of each pass. The
						// point's hashCode is passed as its key on the native side.
						boolean bSelected = IMChartNative.jni_RelationProcess(m_SiRenderEngine, chartpoint.getPoint().hashCode(), xArray, yArray, 
								textIDs, xArray.length, (float)mLongPressPoint.getX(), (float)mLongPressPoint.getY(), mDpi, newDataFlg);

						// -1,-1 means there has been no long press, so the selection is left as it
						// is.
						if(mLongPressPoint.getX()!=-1&&mLongPressPoint.getY()!=-1)
						{
							if(bSelected){
								selectedPoint = relaPoint;
								messageHandler.obtainMessage(0xff03, 0, 0, selectedPoint).sendToTarget();
								nothingSelected = false;
							}
							else if(nothingSelected){
								selectedPoint = null;
								messageHandler.obtainMessage(0xff03, 1, 0, selectedPoint).sendToTarget();
							}
						}
						newDataFlg = false;
					}
				}
				mDataBounds = mCurTaskBounds.toString();
				synchronized (RelationPointChart.this) {
					m_bTaskRunning = false;
					setIsDataReady(true);
				}
				long pass = System.currentTimeMillis()-start;
				Log.v("xzy prepare", String.valueOf(pass));
			}
		});
	}	

	//Stop the running animation and clear the focus point
	private void stopFocusAnimation() {
		// Does nothing unless a timer is running. The timer's presence marks an active animation.
		if (animationTimer != null) {
			animationView.stopAnimation();
			animationView.clear();
			focusPoint = null;
			animationTimer.cancel();
			animationTimer = null;
			animationView.refresh();
		}
	}

	//Update animation
	private void updateSelection(RelationalChartPoint point, boolean force) {
		// force is true only when a press hits nothing, and in that case the animation is always
		// stopped.
		if (animationEnabled && !force) {
			//Point and center point, do not need to update.
			if (focusPoint != null && focusPoint.equals(point)) {
				return;
			}
			stopFocusAnimation();
			focusPoint = point;

			// This check always passes, because the outer condition already requires !force.
			if(!force){
				animationTimer = new Timer();
				animationTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						messageHandler.obtainMessage(0xff02).sendToTarget();
					}
				}, 50, 5200);
			}
		} else {
			stopFocusAnimation();
		}
	}

	//Angle in degrees from the start point toward the end point.
	private double computeAngle(Point2D startPoint, Point2D endPoint) {
		double angle = 0;
		double disX = endPoint.getX() - startPoint.getX();
		double disY = endPoint.getY() - startPoint.getY();
		if (disX < 0 && disY >= 0) {
			angle = 450 - 180 / Math.PI * Math.atan2(disY, disX);
		} else {
			angle = 90 - (180 / Math.PI) * Math.atan2(disY, disX);
		}
		return angle;
	}

	/**
	 * Draws white stroked text with black fill on top on a 256x256 canvas, with the baseline at
	 * y=28. The result is flipped with scale(-1,1) followed by rotate(180), which together give a
	 * vertical flip, presumably for the native texture origin.
	 */
	private Bitmap createTextBitmap(String text) {
		int bitmapWidth = 256;
		int bitmapHeight = 256;
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		canvas.drawColor(android.graphics.Color.TRANSPARENT);
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setFilterBitmap(true);
		textPaint.setTypeface(Typeface.create("宋体", Typeface.BOLD));
		textPaint.setTextSize(25);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setStrokeWidth(5);
		textPaint.setColor(android.graphics.Color.WHITE);
		canvas.drawText(text, 0, 28, textPaint);
		textPaint.setStrokeWidth(0);
		textPaint.setColor(android.graphics.Color.BLACK);
		canvas.drawText(text, 0, 28, textPaint);
		
		Matrix m = new Matrix();
		m.postScale(-1, 1);
		m.postRotate(180);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}
}
