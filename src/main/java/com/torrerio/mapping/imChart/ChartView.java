/*
 * Draws weighted points as a chart layer over a map, on a transparent SurfaceView, through a
 * native render engine handle created at construction. Points arrive as named datasets; a play
 * timer steps through them, and each step hands one dataset to a pending buffer and forces a
 * refresh. A 50 ms render timer posts to a UI-thread handler, which renders only when the map's
 * view bounds changed or a refresh was forced. A forced refresh starts a background job that
 * splits the points into parallel tasks, which project every point inside the view bounds to
 * pixels. Once the job marks the data ready and the map bounds still equal those it used, the
 * arrays are drawn in full and the pan/zoom offset is reset. Until then the engine gets only a
 * center offset and pinch scale, so the last image follows the map.
 */
package com.torrerio.mapping.imChart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrerio.data.Point;
import com.torrerio.data.Point2D;
import com.torrerio.data.Rectangle2D;
import com.torrerio.mapping.Map;
import com.torrerio.mapping.MapControl;
import com.torrerio.mapping.MapView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ChartView extends RelativeLayout implements SurfaceHolder.Callback {
	public ChartView(Context context) {
		super(context);
		initView(context);
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	protected SurfaceView mDrawView = null;
	SurfaceHolder mSurfaceHolder;
	Surface mSurface;
	/**
	 * Native engine handle from jni_New; 0 means no engine, and the color, offset, reset, refresh
	 * and dispose paths return early on 0.
	 */
	protected long m_SiRenderEngine = 0;

	protected ChartLegend mLegend;
	protected Map mMap = null;
	protected MapControl mMapControl = null;// 处理手势使用
	/**
	 * mElements is what gets projected and drawn, mElementsBuf the latest list handed to
	 * addChartDatas, and mOldElementsBuf the buffer last copied into mElements, compared by
	 * reference so an unchanged buffer is not copied again.
	 */
	protected ArrayList<ChartPoint> mElements = new ArrayList<ChartPoint>();
	protected ArrayList<ChartPoint> mElementsBuf = null;
	protected ArrayList<ChartPoint> mOldElementsBuf = null;
	/**
	 * Parallel lists: name i belongs to dataset i, and every add, insert and remove changes both
	 * at the same index; their order is the play order.
	 */
	private ArrayList<String> mDatasetNames = new ArrayList<String>();
	private ArrayList<ArrayList<ChartPoint>> mDatasets = new ArrayList<ArrayList<ChartPoint>>();
	protected Context mContext = null;
	protected String mTitle = "";
	protected float mTitleSize = 30;

	private Point2D mTouchPoint1 = new Point2D();
	private Point2D mTouchPoint2 = new Point2D();

	/**
	 * Pixel offset of the map center saved at the last full render from the view center, plus the
	 * pinch scale gathered since then.
	 */
	private Point mCenterOffset = new Point();
	private Point2D mScaleCenter = new Point2D();
	private double mScale = 1.0;

	private boolean mSurfaceReady = false;
	private float mViewWidth = 0;
	private float mViewHeight = 0;
	private boolean mIsTouching;
	private Point2D mMapCenter = null;
	protected int mType = 0;
	private Timer mRenderTimer = new Timer();
	protected ColorScheme mColorScheme = null;
	protected boolean mIsForceRefresh = true;

	/**
	 * (-1, -1) means no long press is active.
	 */
	protected Point2D mLongPressPoint = new Point2D(-1, -1);
	protected boolean mIsLongPress = false;
	private int mRepeatCount = 0;

	private boolean mPendingRefresh = false;

	protected boolean bClickStata;

	/**
	 * mapViewBounds holds the bounds at the last full render ("" forces the next tick through),
	 * repeatMapViewBounds the bounds seen on the previous tick, and mDataBounds the bounds the
	 * last projection used.
	 */
	protected String mapViewBounds = null;
	protected String repeatMapViewBounds = null;
	protected String mDataBounds = null;
	protected Rectangle2D mNextTaskBounds = null;
	protected Rectangle2D mCurTaskBounds = null;
	/**
	 * Pixel x, pixel y and weight for each element, indexed like mElements; points outside the
	 * projected bounds keep -1, -1 and 0 from clear().
	 */
	protected float[] mDxs = null;
	protected float[] mDys = null;
	protected float[] mDws = null;
	private int mTaskCounter = 0;
	/**
	 * One thread, so projection jobs run one at a time, in the order they are queued.
	 */
	protected ExecutorService mFixedThreadPool = Executors
			.newFixedThreadPool(1);
	private boolean mDataReady = false;
	private TextView mTitleOutline;
	private TextView mTitleView;
	protected float mDpi = 2.85f;

	/**
	 * Both views get the text: the outline view strokes it in dark grey and the white title view
	 * is drawn over it.
	 */
	public void setTitle(String title) {
		if (title != null) {
			mTitle = title;
			mTitleOutline.setText(mTitle);
			mTitleView.setText(mTitle);
		}
	}

	public void setTitleSize(float titleSize) {
		mTitleSize = titleSize;
		mTitleOutline.setTextSize(mTitleSize);
		mTitleView.setTextSize(mTitleSize);
	}

	/**
	 * Created on first use; initView calls this, so a legend exists after construction.
	 */
	public ChartLegend getLegend() {
		if (mLegend == null)
			mLegend = new ChartLegend(mContext, this);
		return mLegend;
	}

	/**
	 * Takes the map and its control from the map view, then adds itself as a child of that view.
	 */
	public ChartView(Context context, MapView mapView) {
		super(context);
		mMapControl = mapView.getMapControl();
		mMap = mapView.getMapControl().getMap();
		initView(context);
		mapView.addView(this);
	}

	public void setMapView(MapView mapView) {
		if (mapView == null)
			return;
		mMapControl = mapView.getMapControl();
		mMap = mapView.getMapControl().getMap();
		mapView.addView(this);
	}

	/**
	 * Only sets the flag; the next render tick starts the projection.
	 */
	public void update() {
		mIsForceRefresh = true;
	}

	/**
	 * Throws when the color and segment counts differ. With no engine it returns without storing
	 * the scheme. Otherwise it keeps a copy and passes the engine one RGB int and one segment
	 * value per color.
	 */
	public void setColorScheme(ColorScheme scheme) throws Exception {
		if (scheme.getColors().length != scheme.getSegmentValue().length) {
			throw new IllegalStateException("colorScheme is illegal");
		}
		if (m_SiRenderEngine == 0)
			return;
		mColorScheme = new ColorScheme();
		mColorScheme.setColors(scheme.getColors());
		mColorScheme.setSegmentLable(scheme.getSegmentLable());
		mColorScheme.setSegmentValue(scheme.getSegmentValue());
		int length = mColorScheme.getColors().length;
		int[] rgbColors = new int[length];
		for (int i = 0; i < length; i++) {
			rgbColors[i] = mColorScheme.getColors()[i].getRGB();
		}
		IMChartNative.jni_LoadGradient(m_SiRenderEngine, rgbColors,
				mColorScheme.getSegmentValue());
	}

	public ColorScheme getColorScheme() {
		return mColorScheme;
	}

	/**
	 * Points are appended to an existing dataset of the same name, not replacing it.
	 */
	public synchronized void addChartDataset(ArrayList<ChartPoint> elements, String name) {
		if (elements == null || name == null)
			return;
		if (!mDatasetNames.contains(name)) {
			mDatasetNames.add(name);
			mDatasets.add(new ArrayList<ChartPoint>());
		}
		int nIndex = mDatasetNames.indexOf(name);
		ArrayList<ChartPoint> ptArray = mDatasets.get(nIndex);
		for (int i = 0; i < elements.size(); i++) {
			ptArray.add(elements.get(i));
		}
	}

	/**
	 * A new name goes at index, shifting later datasets; with no datasets the index is ignored and
	 * it goes at 0, and otherwise index must lie between 0 and the dataset count. An existing name
	 * keeps its place and gets the points appended.
	 */
	public synchronized void insertChartDataset(ArrayList<ChartPoint> elements, String name,
			int index) {
		if (elements == null || name == null)
			return;
		if (!mDatasetNames.contains(name)) {
			if (mDatasetNames.size() == 0) {
				mDatasetNames.add(name);
				mDatasets.add(new ArrayList<ChartPoint>());
			} else {
				mDatasetNames.add(index, name);
				mDatasets.add(index, new ArrayList<ChartPoint>());
			}
		}

		int nIndex = mDatasetNames.indexOf(name);
		ArrayList<ChartPoint> ptArray = mDatasets.get(nIndex);
		for (int i = 0; i < elements.size(); i++) {
			ptArray.add(elements.get(i));
		}
	}

	/**
	 * Unknown names are ignored; otherwise both parallel lists drop the same index.
	 */
	public synchronized void removeChartData(String name) {
		if (name == null)
			return;
		int nIndex = mDatasetNames.indexOf(name);
		if (nIndex != -1) {
			mDatasets.remove(nIndex);
			mDatasetNames.remove(nIndex);
		}
	}

	/**
	 * Stores the caller's list itself; its points are copied into mElements only when the next
	 * projection job starts.
	 */
	public void addChartDatas(ArrayList<ChartPoint> elements) {
		try {
			synchronized (this) {
				mElementsBuf = elements;
			}
		} catch (Exception e) {
			Log.e("chart", "addChartDatas: ", e);
		}
	}

	/**
	 * Empties all data and stops playback; the render timer keeps running.
	 */
	public synchronized void removeAllData() {
		mOldElementsBuf = null;
		mElementsBuf = null;
		mCurPlayName = null;
		mElements.clear();
		mDatasets.clear();
		mDatasetNames.clear();
		if (mPlayTimer != null) {
			mPlayTimer.cancel();
			mPlayTimer = null;
		}
	}

	private float mPlayInterval = 2.0f;
	private Timer mPlayTimer = null;// 更新图层的Timer

	private String mCurPlayName = null;
	private boolean mIsLoopPlay = false;

	/**
	 * Interval in seconds. Values below 0.5 other than 0, negatives included, are ignored and the
	 * current timer stays. 0 only stops it, and 2.0 forces a refresh every 2000 ms after a 50 ms
	 * delay.
	 */
	public void setUpdataInterval(float updataInterval) {
		if (updataInterval != 0 && updataInterval < 0.5f)
			return;
		if (mPlayTimer != null) {
			mPlayTimer.cancel();
			mPlayTimer = null;
		}
		if (updataInterval == 0)
			return;
		mPlayTimer = new Timer();
		mPlayTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				update();
			}
		}, 50, ((int) (1000 * updataInterval)));

	}

	/**
	 * Read only by startPlay, so a change applies from the next start.
	 */
	public void setPlayInterval(float playInterval) {
		mPlayInterval = playInterval;
	}

	/**
	 * Maps a 0..1 fraction to the nearest dataset: with 5 datasets, 0.6 gives (int)(0.6 * 4 + 0.5)
	 * = 2. The chosen dataset is then shown at once.
	 */
	public void setPlayTimePercent(float playIndex) {
		if (playIndex < 0 || playIndex > 1.0)
			return;

		int nIndex = (int) (playIndex * (mDatasetNames.size() - 1) + 0.5);
		if (nIndex >= 0 && nIndex < mDatasetNames.size()) {
			mCurPlayName = mDatasetNames.get(nIndex);
		}
		advancePlay();
	}

	/**
	 * An out-of-range index keeps the current name, but the current dataset is still shown.
	 */
	public void setPlayIndex(int playIndex) {
		if (playIndex >= 0 && playIndex < mDatasetNames.size()) {
			mCurPlayName = mDatasetNames.get(playIndex);
		}
		advancePlay();
	}

	public void setIsLoopPlay(boolean isLoopPlay) {
		mIsLoopPlay = isLoopPlay;
	}

	/**
	 * Restarts the play timer; with no current name it starts from the first dataset, so at least
	 * one dataset must exist. The period is mPlayInterval seconds, e.g. 2.0 gives 2000 ms.
	 */
	public void startPlay() {

		if (mPlayTimer != null) {
			mPlayTimer.cancel();
			mPlayTimer = null;
		}
		if (mCurPlayName == null)
			mCurPlayName = mDatasetNames.get(0);

		if (mTimeLine != null) {
			mTimeLine.setBStartPlay(true);
		}
		mPlayTimer = new Timer();
		mPlayTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				advancePlay();
			}
		}, 50, ((int) (1000 * mPlayInterval)));
	}

	/**
	 * mCurPlayName is kept, so a later startPlay resumes with the dataset not yet shown.
	 */
	public void stopPlay() {
		if (mTimeLine != null) {
			mTimeLine.setBStartPlay(false);
		}
		if (mPlayTimer != null) {
			mPlayTimer.cancel();
			mPlayTimer = null;
		}
	}

	/**
	 * Timers stop first, so no new render ticks or play steps start; the native engine is freed
	 * last, after every Java-side user of it is gone.
	 */
	public void dispose() {
		if (mRenderTimer != null) {
			mRenderTimer.cancel();
			mRenderTimer = null;
		}
		if (mPlayTimer != null) {
			mPlayTimer.cancel();
			mPlayTimer = null;
		}
		if (mTimeLine != null)
			mTimeLine.removeChart(this);
		if (mLegend != null) {
			mLegend.dispose();
			mLegend = null;
		}
		if (this.getParent() != null)
			((RelativeLayout) this.getParent()).removeView(this);
		// A running projection still reads the elements and arrays nulled below, so it is let
		// finish, and the pool's thread ends with it.
		mFixedThreadPool.shutdown();
		try {
			mFixedThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		removeAllData();
		mDys = null;
		mDws = null;
		mDxs = null;
		mElements = null;
		if (m_SiRenderEngine == 0) {
			return;
		}
		IMChartNative.jni_Dispose(m_SiRenderEngine);
	}

	public boolean chartViewTouch(int touchEvent, int pointerCount,
			int actionIndex, int[] touchPointX, int[] touchPointY) {
		// touchEvent: 1 down, 2 move, 3 up, 4 long press
		if (touchEvent == 1) {
			// Pinch start: both fingers are saved and zooming is centered on the view center.
			if (pointerCount == 2) {
				mTouchPoint1.setX(touchPointX[0]);
				mTouchPoint1.setY(touchPointY[0]);
				mTouchPoint2.setX(touchPointX[1]);
				mTouchPoint2.setY(touchPointY[1]);

				mScaleCenter.setX(mViewWidth / 2.0);
				mScaleCenter.setY(mViewHeight / 2.0);
			}
			mIsTouching = true;
		} else if (touchEvent == 2) {
			// Scale is multiplied by the new finger distance over the previous one: 100 px growing
			// to 150 px gives ×1.5. The saved points are replaced, so each move compares with the
			// one before it.
			if (pointerCount == 2) {
				Point2D point1 = new Point2D(touchPointX[0], touchPointY[0]);
				Point2D point2 = new Point2D(touchPointX[1], touchPointY[1]);

				double delta1 = Math.sqrt((mTouchPoint1.getY() - mTouchPoint2
						.getY())
						* (mTouchPoint1.getY() - mTouchPoint2.getY())
						+ (mTouchPoint1.getX() - mTouchPoint2.getX())
						* (mTouchPoint1.getX() - mTouchPoint2.getX()));

				double delta2 = Math.sqrt((point1.getY() - point2.getY())
						* (point1.getY() - point2.getY())
						+ (point1.getX() - point2.getX())
						* (point1.getX() - point2.getX()));

				mScale *= delta2 / delta1;
				mTouchPoint1 = point1.clone();
				mTouchPoint2 = point2.clone();

			}
			mIsTouching = true;
		} else if (touchEvent == 3) {
			mIsTouching = false;
			bClickStata = false;
			mLongPressPoint.setX(-1);
			mLongPressPoint.setY(-1);

			// A finished long press skips the refresh; mIsLongPress stays set until resetView.
			if (mIsLongPress) {
				return true;
			}
			// While the map still coasts by inertia, the refresh waits in mPendingRefresh, which
			// updateCenterOffset acts on once the inertia ends.
			if (!mMapControl.getIsMapinertia()) {
				update();
			} else {
				mPendingRefresh = true;
			}

		} else if (touchEvent == 4) {
			mLongPressPoint.setX(touchPointX[0]);
			mLongPressPoint.setY(touchPointY[0]);
			update();
			mIsLongPress = true;
		}

		return true;
	}

	/**
	 * Index of the dataset last shown; the handler passes it to the timeline.
	 */
	private int mCurPlayIndex = -1;

	/**
	 * Called from timer threads as well as the UI thread, so it holds the chart's lock, as the
	 * dataset changes do. It shows the current dataset and then picks the next name. At the end it
	 * either wraps to 0 (loop) or stops and clears the name.
	 */
	private synchronized void advancePlay() {
		// A null or unknown name shows nothing.
		mCurPlayIndex = mDatasetNames.indexOf(mCurPlayName);
		if (mCurPlayIndex == -1) {
			return;
		}
		Log.v("Chart play", String.valueOf(mCurPlayIndex));
		// 0xff02 syncs the timeline on the UI thread.
		mHandler.obtainMessage(0xff02).sendToTarget();
		addChartDatas(mDatasets.get(mCurPlayIndex));
		update();
		if (mCurPlayIndex < mDatasetNames.size() - 1) {
			mCurPlayName = mDatasetNames.get(mCurPlayIndex + 1);
		} else if (mCurPlayIndex == mDatasetNames.size() - 1) {
			if (!mIsLoopPlay) {
				// Without a timer, e.g. after setPlayIndex on the last dataset, the name stays on
				// that last dataset.
				if (mPlayTimer != null) {
					mPlayTimer.cancel();
					mPlayTimer = null;
					mCurPlayName = null;
				}
			} else {
				mCurPlayName = mDatasetNames.get(0);
			}
		}
	}

	/**
	 * Finds where the map center saved at the last full render now lies in pixels and sends that
	 * offset to the engine. With an 800×600 view and that center at pixel (450, 280), the offset
	 * is (50, -20). The saved center is captured on first use.
	 */
	private void updateCenterOffset() {
		if (m_SiRenderEngine == 0)
			return;
		if (mMapCenter == null) {
			mMapCenter = mMap.getCenter().clone();
		}
		if (mPendingRefresh && !mMapControl.getIsMapinertia()) {
			update();
			mPendingRefresh = false;
		}

		Point pt = mMap.mapToPixel(mMapCenter);
		mCenterOffset.setX((int) -(mViewWidth / 2 - pt.getX()));
		mCenterOffset.setY((int) -(mViewHeight / 2 - pt.getY()));

		// At scale 1 the scale center is passed as 0, 0; otherwise it is the pinch center shifted
		// by the offset, x plus and y minus.
		if (mScale == 1.0)
			IMChartNative.jni_CenterOffset(m_SiRenderEngine,
					mCenterOffset.getX(), mCenterOffset.getY(), (float) mScale,
					0, 0);
		else
			IMChartNative
					.jni_CenterOffset(m_SiRenderEngine, mCenterOffset.getX(),
							mCenterOffset.getY(), (float) mScale,
							(float) (mScaleCenter.getX() + mCenterOffset
									.getX()),
							(float) (mScaleCenter.getY() - mCenterOffset
									.getY()));
	}

	/**
	 * Run after each full render: the new image matches the map, so the saved center, offset,
	 * scale and long press start over.
	 */
	private void resetView() {
		if (m_SiRenderEngine == 0)
			return;
		mMapCenter = mMap.getCenter().clone();
		mCenterOffset.setX(0);
		mCenterOffset.setY(0);
		mScale = 1.0;
		IMChartNative.jni_CenterOffset(m_SiRenderEngine, 0, 0, 1.0f, 0, 0);
		mIsLongPress = false;
		mLongPressPoint.setX(-1);
		mLongPressPoint.setY(-1);
	}

	private void initView(Context context) {
		mContext = context;
		ChartResourceLoader.initialized = true;
		ChartResourceLoader.loadResource(mContext.getFilesDir()
				.getAbsolutePath() + "/config/mapRes/map.jar");
		mDrawView = new SurfaceView(context);
		// Scales 4.05 by screen density over 326, e.g. 480 dpi gives 4.05 × 480 / 326 ≈ 5.96,
		// before the engine is created with it.
		mDpi = 4.05f;
		float ratio = context.getResources().getDisplayMetrics().densityDpi;
		mDpi *= ratio / 326.0;
		m_SiRenderEngine = IMChartNative.jni_New(mDpi);
		mSurfaceHolder = mDrawView.getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		// 0xff01 runs refreshIfChanged on the UI thread every 50 ms after a 100 ms delay.
		mRenderTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.obtainMessage(0xff01).sendToTarget();
			}
		}, 100, 50);
		addView(mDrawView);
		// The views stack in add order: surface, then outline title, then fill title on top, both
		// titles with a 20 px top margin.
		mTitleOutline = new TextView(mContext);
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.setMargins(0, 20, 0, 0);
		TextPaint tPaint = mTitleOutline.getPaint();
		tPaint.setStrokeWidth(7);
		tPaint.setStyle(Paint.Style.STROKE);
		mTitleOutline.setTextSize(mTitleSize);
		mTitleOutline.setTextColor(Color.DKGRAY);
		mTitleOutline.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		mTitleOutline.setLayoutParams(layout);
		addView(mTitleOutline);
		mTitleView = new TextView(mContext);
		mTitleView.setTextSize(mTitleSize);
		mTitleView.setTextColor(Color.WHITE);
		mTitleView.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		mTitleView.setLayoutParams(layout);
		addView(mTitleView);
		this.getLegend().setVisible(true);
	}

	/**
	 * Created without a Looper, so it runs messages on the thread that built the view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0xff01:
				refreshIfChanged();
				break;
			case 0xff02:
				if (mTimeLine != null) {
					mTimeLine.setCurPlayIndex(mCurPlayIndex);
					mTimeLine.bLoopPlay = mIsLoopPlay;
				}
				Log.v("Chart timeline", String.valueOf(mCurPlayIndex));
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Skips while there is no surface, or when the bounds equal those of the last full render and
	 * no refresh is forced. Blanking mapViewBounds makes every tick render until a full render
	 * stores real bounds again.
	 */
	private void refreshIfChanged() {

		if (!mSurfaceReady)
			return;
		if (mMap != null && mapViewBounds != null) {
			if (mapViewBounds.equalsIgnoreCase(mMap.getViewBounds().toString())
					&& !mIsForceRefresh)
				return;
		}
		mapViewBounds = "";

		if (m_SiRenderEngine == 0)
			return;

		doRender();
	}

	/**
	 * Each tick either draws the projected arrays in full, on success, or calls the engine with no
	 * arrays, so only the offset image is shown.
	 */
	private synchronized void doRender() {
		boolean isRenderSuccess = false;

		long start = System.currentTimeMillis();
		updateCenterOffset();
		// While bClickStata is set, the last arrays are redrawn as they are whenever no touch is
		// active, and no projection starts.
		if (bClickStata) {
			if (!mIsTouching) {
				IMChartNative.jni_Render(m_SiRenderEngine, mDxs, mDys, mDws,
						mElements.size(), true);
				mapViewBounds = mMap.getViewBounds().toString();
			}
		} else {
			// The forced tick only starts the projection; its result is drawn on a later tick.
			if (mIsForceRefresh) {
				prepareData();
				mIsForceRefresh = false;
			} else {
				String currentWorldBounds = mMap.getViewBounds().toString();
				if (!mIsTouching) {

					// Drawn only when the projection is done and the map has not moved since it
					// started; the ready flag is then cleared so the same data is not drawn twice.
					if (isDataReady() && currentWorldBounds.equalsIgnoreCase(mDataBounds)) {
						resetView();
						IMChartNative.jni_Render(m_SiRenderEngine, mDxs, mDys,
								mDws, mElements.size(), true);
						long end = System.currentTimeMillis();
						Log.v("xzy draw", String.valueOf(end - start));
						isRenderSuccess = true;
						mapViewBounds = mMap.getViewBounds().toString();
						setIsDataReady(false);
					} else {
						// If the bounds hold steady for 5 ticks (about 250 ms) with no data ready
						// for them, a fresh projection is forced.
						if (!currentWorldBounds
								.equalsIgnoreCase(repeatMapViewBounds)) {
							repeatMapViewBounds = currentWorldBounds;
							mRepeatCount = 0;
						} else {
							mRepeatCount++;
							if (mRepeatCount >= 5) {
								mIsForceRefresh = true;
								mRepeatCount = 0;
							}
						}
					}
				}
			}
		}
		if (!isRenderSuccess)
			IMChartNative.jni_Render(m_SiRenderEngine, null, null, null, 0,
					false);
	}

	/**
	 * Synchronized because the projection thread writes the flag and the UI thread reads it.
	 */
	protected synchronized boolean isDataReady() {
		return mDataReady;
	}

	protected synchronized void setIsDataReady(boolean isDataReady) {
		mDataReady = isDataReady;
	}

	/**
	 * Pixel positions depend on the size, so a new projection is forced.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		mViewWidth = width;
		mViewHeight = height;
		IMChartNative.jni_OnSize(m_SiRenderEngine, (int) mViewWidth,
				(int) mViewHeight);
		mIsForceRefresh = true;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		mSurface = holder.getSurface();
		IMChartNative.jni_InitSurface(mSurface, m_SiRenderEngine);
		IMChartNative.jni_OnCreate(m_SiRenderEngine);
	}

	/**
	 * Blanking the bounds makes the first tick after a new surface render.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
		IMChartNative.jni_OnDestroy(m_SiRenderEngine);
		mapViewBounds = "";
	}

	protected int getType() {
		return mType;
	}

	/**
	 * Projects the elements in [startIndex, endIndex) that lie inside mCurTaskBounds. Each task
	 * owns its own slice of the arrays, so only the done flag needs the lock.
	 */
	class PixelTask implements Runnable {
		public int threadIndex = 0;
		public int startIndex = 0;
		public int endIndex = 0;

		@Override
		public void run() {
			for (int i = startIndex; i < endIndex; i++) {
				if (mCurTaskBounds.contains(mElements.get(i).getPoint())) {
					Point pt = mMap.mapToPixel(mElements.get(i).getPoint());
					mDxs[i] = pt.getX();
					mDys[i] = pt.getY();
					mDws[i] = mElements.get(i).getWeighted();
				}
			}
			synchronized (ChartView.this) {
				mTaskDone[threadIndex] = true;
			}
		}
	};

	private boolean[] mTaskDone = null;
	protected boolean m_bTaskRunning = false;
	/**
	 * Number of tasks for 20000 or more points; mTaskDone is always sized to it.
	 */
	private int mThreadCount = 16;

	/**
	 * Bounds are taken on the calling thread. It returns when a job is running or no data was
	 * given; the forced refresh is then lost until doRender's stable-bounds counter forces
	 * another.
	 */
	protected void prepareData() {
		mNextTaskBounds = mMap.getViewBounds();
		synchronized (this) {
			if (m_bTaskRunning || mElementsBuf == null) {
				Log.v("Chart", "prepare cancle!!!");
				return;
			}
		}
		setIsDataReady(false);

		mFixedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				synchronized (ChartView.this) {
					// The buffer is copied only when its reference changed, so replaying the same
					// dataset reuses mElements.
					if (mOldElementsBuf != mElementsBuf) {
						mElements.clear();
						for (int i = 0; i < mElementsBuf.size(); i++) {
							ChartPoint point = mElementsBuf.get(i);
							mElements.add(point);
						}
						mOldElementsBuf = mElementsBuf;
					}
					int dataCount = mElements.size();
					mDxs = new float[dataCount];
					mDys = new float[dataCount];
					mDws = new float[dataCount];
					m_bTaskRunning = true;
					mCurTaskBounds = mNextTaskBounds.clone();
				}
				mTaskCounter = 0;
				clear();

				// Under 20000 points there are 2 tasks, otherwise 16, and the last task takes the
				// remainder: 50001 points give slices of 3125 and a last slice from 46875 to
				// 50001. With 0 points every task is empty and the job finishes at once.
				int taskCount = mThreadCount;
				if (mElements.size() < 20000)
					taskCount = 2;
				int len = mElements.size() / taskCount;
				ExecutorService threadPool = Executors.newCachedThreadPool();
				for (int i = 0; i < taskCount; i++) {
					PixelTask task = new PixelTask();
					task.threadIndex = i;
					task.startIndex = i * len;
					if (i == taskCount - 1) {
						task.endIndex = mElements.size();
					} else {
						task.endIndex = (i + 1) * len;
					}
					threadPool.execute(task);
				}
				// Polls every 5 ms until every task has set its done flag, then publishes the
				// bounds the data was projected for. The flags are set and read under the chart's
				// lock, so the poll sees them, and the pixels written before them.
				while (true) {
					boolean bFinished = true;
					synchronized (ChartView.this) {
						for (int i = 0; i < taskCount; i++) {
							if (!mTaskDone[i]) {
								bFinished = false;
								break;
							}
						}
					}
					if (bFinished) {
						mDataBounds = mCurTaskBounds.toString();
						synchronized (ChartView.this) {
							m_bTaskRunning = false;
						}
						setIsDataReady(true);
						long end = System.currentTimeMillis();
						Log.v("xzy prepare", String.valueOf(end - start));
						return;
					}
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		});
	}

	/**
	 * Resets all mThreadCount done flags, enough for either task count, and marks every slot as
	 * not projected.
	 */
	protected void clear() {
		mTaskCounter = 0;
		int taskCount = mThreadCount;
		mTaskDone = new boolean[taskCount];
		for (int i = 0; i < taskCount; i++) {
			mTaskDone[i] = false;
		}

		for (int i = 0; i < mElements.size(); i++) {
			mDxs[i] = -1.0f;
			mDys[i] = -1.0f;
			mDws[i] = 0;
		}
	}

	/**
	 * Returns the chart's own name list, not a copy; its order is the play order and matches
	 * mDatasets index for index.
	 */
	public ArrayList<String> getTimeDataCount() {
		return mDatasetNames;
	}

	private TimeLine mTimeLine = null;

	/**
	 * dispose detaches the chart from this timeline, and the handler keeps its index and loop flag
	 * in step.
	 */
	public void setTimeLine(TimeLine timeLine) {
		mTimeLine = timeLine;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The legend is resized only when it exists and is visible.
		if (mLegend != null) {
			if (mLegend.getVisible())
				mLegend.p_onSize();
		}
	}
}
