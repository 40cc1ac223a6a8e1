/*
 * A custom View that recognises multi-finger touch patterns as registered stamp shapes and places
 * the matched stamp image. Each touch event updates the finger count, then touchesAll builds the
 * fingers' positions relative to their centroid and tests the current group's stamps by rotating
 * that shape a degree at a time. A full match is kept until every finger lifts; then it is
 * recorded with stamp.stamped, histories are reloaded from StampKit and listener callbacks fire.
 * setHistories turns histories into draw records for onDraw and, through setGroups, picks the
 * group after the last stamped one, whose stamps become the candidates.
 */
package co.zenletor.stamp;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StampView extends View {

	/**
	 * Callbacks from touchesAll. matchStamp fires during a touch on a full match, releaseStamp
	 * fires whenever no finger is down, and beforeStamp and afterStamp surround the recording of a
	 * matched stamp.
	 */
	public interface StampViewListener {
		void matchStamp(Map<String, Object> stamp);
		void releaseStamp(List<Map<String, Object>> releases);
		void beforeStamp(Map<String, Object> stamp);
		void afterStamp(Map<String, Object> stamp);
	}

	private StampViewListener stampViewListener;

	/**
	 * Latest touch event; drawDebug reads it to mark the finger positions.
	 */
	private MotionEvent mEvent;
	private int mOffsetY;
	/**
	 * Recorded stamps. The group id of the last entry decides the next candidate group, and the
	 * list size gives the index reported to the listener.
	 */
	private List<StampStamped> histories = new ArrayList<StampStamped>();
	private List<StampGroup> groups = new ArrayList<StampGroup>();
	private List<StampStamp> stamps = new ArrayList<StampStamp>();
	private List<PointF> currentVectors = new ArrayList<PointF>();
	/**
	 * Set by a full match during a touch and consumed when the fingers lift. Keys: stamped_point
	 * (centroid in view pixels), stamped_stamp and stamped_angle.
	 */
	private Map<String, Object> mMatchStamped = null;
	/**
	 * Best match_count seen for each stamp id during the current touch, passed to releaseStamp;
	 * cleared on ACTION_DOWN.
	 */
	private SparseArray<Map<String, Object>> mCheckStamps = new SparseArray<Map<String, Object>>();
	/**
	 * True while the release placement runs, so touchesAll ignores events until the placement
	 * finishes.
	 */
	private boolean mStampedProcess = false;
	/**
	 * Id of the group whose stamps are the current candidates; 0 means no group, so no stamp can
	 * match.
	 */
	private int group_id = 0;
	private float mDensity;

	/**
	 * 320 divided by the display width in pixels. Multiplying converts view pixels to a 320-wide
	 * basis and onDraw divides to convert back; for example, width 1080 gives about 0.2963, so x
	 * 540 becomes 160.
	 */
	private float mPercent;
	/**
	 * Overrides read at placement: width, height, angle, x and y. Values are parsed through
	 * toString, so numbers or numeric strings both work.
	 */
	private Map<String, Object> stampedOption = null;

	int mImageCount = 0;

	public StampView(Context context) {
		super(context);
		init(context);
	}

	public StampView(Context context, int content_id) {
		super(context);
		init(context);
	}

	public StampView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

		if (!isInEditMode()) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
			}
		}
	}

	private final void init(Context context) {
		StampKit.getInstance();

		// Pixel coordinates are divided by this density so that shapes and tolerances are compared
		// in dp, the same on every screen density.
		mDensity = getContext().getResources().getDisplayMetrics().density;
	}

	@Override
	public void onAttachedToWindow() {
		if (!isInEditMode()) {
			super.onAttachedToWindow();
		}
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // 親ビューの幅を希望サイズとする
        int minw = ((View)getParent()).getWidth();
        // The starting size is the parent's current size, so the parent must be a View. EXACTLY
        // takes the spec size, AT_MOST caps the parent size at the spec, and UNSPECIFIED keeps the
        // parent size.
        int w = minw;

        // 親ビューの高さを希望サイズとする
        int minh = ((View)getParent()).getHeight();
        int h = minh;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode==MeasureSpec.EXACTLY) {
            w = widthSize;
        } else if (widthMode==MeasureSpec.AT_MOST){
            w = Math.min(minw, widthSize);
        }

        if (heightMode==MeasureSpec.EXACTLY) {
            h = heightSize;
        } else if (heightMode==MeasureSpec.AT_MOST){
            h = Math.min(minh, heightSize);
        }

        setMeasuredDimension(w, h);
    }

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);

		// mPercent comes from the display width, not the view width, and all three branches
		// compute the same value.
		int orientation = getContext().getResources().getConfiguration().orientation;

		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				mPercent = 320f / getContext().getResources().getDisplayMetrics().widthPixels;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				mPercent = 320f / getContext().getResources().getDisplayMetrics().widthPixels;
				break;
			default:
				mPercent = 320f / getContext().getResources().getDisplayMetrics().widthPixels;
				break;
		}

		int[] location = new int[2];
		getLocationOnScreen(location);
	}

    //1度ずつ回転させて、登録座標との一致数を調べる
    private Map<String, Object> matchCheck360(List<PointF> _stampVectors, List<PointF> _currentVectors, float _tolerance) {

    	// Returns hit, the best count over all angles, and adds angle only when every registered
    	// point is hit. If the two lists differ in size, hit is 0 and there is no angle.
    	Map<String, Object> result = new HashMap<String, Object>();
		int hit_num = 0;
		if (_stampVectors.size() == _currentVectors.size()) {
			float current_long_pointf = 0f;
			for (int i=0; i<_currentVectors.size(); i++) {
				PointF center = _currentVectors.get(i);
				float current_sqrt = (float)Math.sqrt((0f-center.x)*(0f-center.x)+(0f-center.y)*(0f-center.y));
				if (current_long_pointf < current_sqrt) current_long_pointf = current_sqrt;
			}

			float registered_long_pointf = 0f;
			for (int i=0; i<_stampVectors.size(); i++) {
				PointF center = _stampVectors.get(i);
				float registered_sqrt = (float)Math.sqrt((0f-center.x)*(0f-center.x)+(0f-center.y)*(0f-center.y));
				if (registered_long_pointf < registered_sqrt) registered_long_pointf = registered_sqrt;
			}
			// Scales the touch shape to the registered size by the ratio of the farthest points
			// from the origin. For example, a registered farthest point at 50 and a touched one at
			// 100 give 0.5.
			float _hit_scale = registered_long_pointf/current_long_pointf;

			degreeLoop:
			for (int dg=0; dg<360; dg++) {
				int _hit = 0;
				for (int i=0; i<_currentVectors.size(); i++) {
					PointF center = _currentVectors.get(i);
					// Standard rotation by dg degrees after scaling. With y pointing down on
					// screen, this turns the shape clockwise as seen by the user.
					float _x = center.x*_hit_scale*(float)Math.cos(dg*2*Math.PI/360)-center.y*_hit_scale*(float)Math.sin(dg*2*Math.PI/360);
					float _y = center.x*_hit_scale*(float)Math.sin(dg*2*Math.PI/360)+center.y*_hit_scale*(float)Math.cos(dg*2*Math.PI/360);
					for (PointF pointf : _stampVectors) {
						// A rotated point counts once for each registered point within tolerance
						// on both axes. One point can therefore add several hits, and the count
						// may reach the total before every point is visited.
						if (Math.abs(pointf.x-_x) < _tolerance && Math.abs(pointf.y-_y) < _tolerance) {
							_hit += 1;
						}
					}
					if (hit_num < _hit) hit_num = _hit;

					if (_hit == _stampVectors.size()) {
						result.put("angle", dg);
						break degreeLoop;
					}
				}
			}
		}
		result.put("hit", hit_num);

    	return result;
    }

	float centerX;
	float centerY;

	private int mTouchCount = 0;

	@Override
	public boolean onTouchEvent(MotionEvent evt) {

		// ACTION_POINTER_UP subtracts one because getPointerCount still includes the finger being
		// lifted in that event. Returning true keeps the rest of the gesture coming to this view.
		final int action = evt.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				mTouchCount = evt.getPointerCount();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mTouchCount = 0;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				mTouchCount = evt.getPointerCount() - 1;
				break;
		}
		touchesAll(evt);

		return true;
	}

    //どんなタッチイベント中でも最新をキープ
    private void touchesAll(MotionEvent _evt) {
    	// Keeping the event lets drawDebug show the latest touch even while placement is under
    	// way.
    	mEvent = _evt;
    	if (StampKit.DEBUG) invalidate();

    	if (mStampedProcess == true) return;

    	//タッチ開始時は前回の一致をクリア
    	if (mEvent.getAction() == MotionEvent.ACTION_DOWN) {
    		mMatchStamped = null;
    		mCheckStamps.clear();
    	}

    	// A nonzero count means fingers are down and the shape is matched; a zero count means
    	// everything was released, so any match is placed.
    	if (mTouchCount != 0) {
    		float _scaleSumX = 0f, _scaleSumY = 0f, _sumX = 0f, _sumY = 0f;
	    	for (int i=0; i<mEvent.getPointerCount(); i++) {
	    		_scaleSumX += mEvent.getX(i)/mDensity;
	    		_scaleSumY += mEvent.getY(i)/mDensity;
	    		_sumX += mEvent.getX(i);
	    		_sumY += mEvent.getY(i);
	    	}
	    	// The centroid in dp is used to build the shape; the pixel centroid below is kept for
	    	// placing the image.
	    	float scaleCenterX = _scaleSumX/mEvent.getPointerCount();
	    	float scaleCenterY = _scaleSumY/mEvent.getPointerCount();
	    	//実際配置に使用する中心点
	    	centerX = _sumX/mEvent.getPointerCount();
	    	centerY = _sumY/mEvent.getPointerCount();

	    	//現在の状態は常に更新する(onMoveの状態を操作する為に)
	    	currentVectors = new ArrayList<PointF>();
	    	for (int i=0; i<mEvent.getPointerCount(); i++) {
		    	// Example: fingers at (100,200) and (300,200) px with density 2 are (50,100) and
		    	// (150,100) dp. The centroid is (100,100), so the vectors are (-50,0) and (50,0).
		    	currentVectors.add(new PointF(mEvent.getX(i)/mDensity-scaleCenterX, mEvent.getY(i)/mDensity-scaleCenterY));
	    	}

			//すべてのstampに対して正解チェック
	    	for (StampStamp stamp : stamps) {
	    		Map<String, Object> result = matchCheck360(stamp.getCoordinatesList(), currentVectors, stamp.getTolerance());
	    		// hit is always present in the result, even when the sizes differ.
	    		int match = Integer.parseInt(result.get("hit").toString());

				//前回よりもチェック数が多い場合更新する。
				if (mCheckStamps.get(stamp.getStamp_id()) == null || Integer.parseInt(mCheckStamps.get(stamp.getStamp_id()).get("match_count").toString()) < match) {
					Map<String, Object> checkStamp = new HashMap<String, Object>();
					checkStamp.put("stamp", stamp);
					checkStamp.put("match_count", match);

					mCheckStamps.put(stamp.getStamp_id(), checkStamp);
				}

				// The first stamp in the list that matches fully wins, and the return skips the
				// rest. Each later move event that matches overwrites mMatchStamped, so the
				// centroid and angle of the last match are placed.
				if (match == stamp.getCoordinatesList().size()) {

					//リスナー処理
					mMatchStamped = new HashMap<String, Object>();
					mMatchStamped.put("stamped_point", new PointF(centerX, centerY));
					mMatchStamped.put("stamped_stamp", stamp);
					mMatchStamped.put("stamped_angle", result.get("angle"));

			    	if (stampViewListener != null) {
						HashMap<String, Object> matchedStamp = new HashMap<String, Object>();
						matchedStamp.put("stamped_stamp", stamp);
			    		stampViewListener.matchStamp(matchedStamp);
			    	}

			    	return;
		    	}
	    	}
    	} else
    	if (mTouchCount == 0) {

	    	// Runs on every event with no fingers down, even without a match, and passes the best
	    	// counts kept for this touch.
	    	if (stampViewListener != null) {
	    		List<Map<String, Object>> releases = new ArrayList<Map<String, Object>>();
	    		for (int i=0; i<mCheckStamps.size(); i++) {
	    			releases.add(mCheckStamps.valueAt(i));
	    		}

	    		stampViewListener.releaseStamp(releases);

	    	}

			//一致したstampがある場合のみ配置処理
			if (mMatchStamped != null) {
				mStampedProcess = true;

				StampStamp stamp = (StampStamp)mMatchStamped.get("stamped_stamp");
				// stamped_angle is always set here, because a full match in matchCheck360 always
				// records an angle.
				float angle = Float.parseFloat(mMatchStamped.get("stamped_angle").toString());

				if (stampViewListener != null) {
					Map<String, Object> beforeStamped = new HashMap<String, Object>();
					// Predicted position of the new stamp, one past the current histories.
					beforeStamped.put("index", histories.size()+1);
					beforeStamped.put("angle", angle);
					float width = stamp.getStampImage().getWidth();
					float height = stamp.getStampImage().getHeight();
					beforeStamped.put("width", width);
					beforeStamped.put("height", height);

					//XY値はスタンプの中心点
					float offset_x = ((PointF)mMatchStamped.get("stamped_point")).x;
					float offset_y = ((PointF)mMatchStamped.get("stamped_point")).y;
					float image_offset_x = stamp.getImage_offset_point().x;
					float image_offset_y = stamp.getImage_offset_point().y;

					//多角形中心からstampedImageの表示中心へのオフセット加算
					float rotate_image_offset_x = (float)(image_offset_x*Math.cos(angle*-1*Math.PI/180)-image_offset_y*Math.sin(angle*-1*Math.PI/180));
					float rotate_image_offset_y = (float)(image_offset_x*Math.sin(angle*-1*Math.PI/180)+image_offset_y*Math.cos(angle*-1*Math.PI/180));
					offset_x += rotate_image_offset_x;
					offset_y += rotate_image_offset_y;

					//幅320基準の座標に変換
					offset_x *= mPercent;
					offset_y *= mPercent;

					beforeStamped.put("x", offset_x);
					beforeStamped.put("y", offset_y);
					beforeStamped.put("stamp", stamp);

					// These values are computed before the stampedOption overrides, so they can
					// differ from those later passed to afterStamp.
					stampViewListener.beforeStamp(beforeStamped);
				}

				//配置時に反映される数値の初期化
				float width = stamp.getStampImage().getWidth();
				float height = stamp.getStampImage().getHeight();

				// An option width or height in pixels replaces the size and scales the image
				// offset by the same ratio. For example, an image 100 wide with option width 150
				// gives rate_w 1.5 and width 150.
				float rate_w = 1.0f;
				float rate_h = 1.0f;
				if (stampedOption != null && stampedOption.get("width") != null) {
					rate_w = Float.parseFloat(stampedOption.get("width").toString())/width;

					//比率でなく、ピクセルが指定された場合
					width = Float.parseFloat(stampedOption.get("width").toString());
				}
				if (stampedOption != null && stampedOption.get("height") != null) {
					rate_h = Float.parseFloat(stampedOption.get("height").toString())/height;

					//比率でなく、ピクセルが指定された場合
					height = Float.parseFloat(stampedOption.get("height").toString());
				}
				// An overridden angle is applied before the offset rotation below, so the offset
				// follows the new angle.
				if (stampedOption != null && stampedOption.get("angle") != null) {
					angle = Float.parseFloat(stampedOption.get("angle").toString());
				}

				//XY値はスタンプの中心点
				float offset_x = ((PointF)mMatchStamped.get("stamped_point")).x;
				float offset_y = ((PointF)mMatchStamped.get("stamped_point")).y;
				float image_offset_x = stamp.getImage_offset_point().x;
				float image_offset_y = stamp.getImage_offset_point().y;

				//スケール分オフセットも変化
				image_offset_x *= rate_w;
				image_offset_y *= rate_h;

				//多角形中心からstampedImageの表示中心へのオフセット加算
				float rotate_image_offset_x = (float)(image_offset_x*Math.cos(angle*-1*Math.PI/180)-image_offset_y*Math.sin(angle*-1*Math.PI/180));
				float rotate_image_offset_y = (float)(image_offset_x*Math.sin(angle*-1*Math.PI/180)+image_offset_y*Math.cos(angle*-1*Math.PI/180));

				offset_x += rotate_image_offset_x;
				offset_y += rotate_image_offset_y;

				//幅320基準の座標に変換
				offset_x *= mPercent;
				offset_y *= mPercent;

				float stamped_x  = offset_x;
				float stamped_y  = offset_y;
				// Option x and y replace the computed position entirely and are stored unscaled.
				if (stampedOption != null && stampedOption.get("x") != null) {
					stamped_x = Float.parseFloat(stampedOption.get("x").toString());
				}
				if (stampedOption != null && stampedOption.get("y") != null) {
					stamped_y = Float.parseFloat(stampedOption.get("y").toString());
				}

				long stamped_at = StampKit.serverDate;

				// Position and size are truncated to ints when recorded; the angle stays a float.
				stamp.stamped((int)stamped_x, (int)stamped_y, angle, (int)width, (int)height, stamped_at);

				//再取得
				setHistories(StampKit.getInstance().localHistories(stamp.getContent_id()));

				//リスナー処理
				if (stampViewListener != null) {
					// The listener gets the final values after overrides, together with the time
					// taken from StampKit.serverDate.
					Map<String, Object> afterStamped = new HashMap<String, Object>();
					// The histories now hold the new stamp, so its position is their size.
					afterStamped.put("index", histories.size());
					afterStamped.put("angle", angle);
					afterStamped.put("width", width);
					afterStamped.put("height", height);
					afterStamped.put("x", stamped_x);
					afterStamped.put("y", stamped_y);
					afterStamped.put("stamp", stamp);
					afterStamped.put("stamped_at", stamped_at);
					stampViewListener.afterStamp(afterStamped);
				}
				//ここまでリスナー処理

				mStampedProcess = false;
				//タッチ終わりの消化が終わったらクリア
				mMatchStamped = null;
			}
    	}
    	//ここまで正解処理
	}

	Paint paint = new Paint();

	List<Integer> colors = new ArrayList<Integer>();

	List<Map<String, Object>> drawImages = new ArrayList<Map<String, Object>>();
	@Override
	protected void onDraw(Canvas canvas) {
		// The debug overlay is drawn even when draw is false.
		if (StampKit.DEBUG) drawDebug(canvas);

		//background output flag
		if (draw == false) return;

		for (Map<String, Object> drawImage : drawImages) {

			// Stored values use the 320-wide basis; dividing by mPercent returns view pixels. For
			// example, x 160 with mPercent 0.2963 gives 540.
			float w = Float.parseFloat(drawImage.get("w").toString())/mPercent;
			float h = Float.parseFloat(drawImage.get("h").toString())/mPercent;
			float x = Float.parseFloat(drawImage.get("x").toString())/mPercent;
			float y = Float.parseFloat(drawImage.get("y").toString())/mPercent;
			float image_w = Float.parseFloat(drawImage.get("image_w").toString());
			float image_h = Float.parseFloat(drawImage.get("image_h").toString());
			float angle = Float.parseFloat(drawImage.get("angle").toString());
			Bitmap bitmap = (Bitmap)drawImage.get("bitmap");

			//回転させたい角度angle、中心点(w/2, h/2)
			canvas.save();
			// Moves to the box's top-left corner so that x and y become the centre of the drawn
			// image.
			canvas.translate(x-w/2f, y-h/2f);

			// The rotation turns around the box centre by the negative of the stored angle, and
			// the scale fits the bitmap into the w by h box. Together they apply scale, then
			// rotate, then translate to the bitmap.
			canvas.rotate(angle*-1.0f, w/2f, h/2f);
			canvas.scale(w/image_w, h/image_h);
			canvas.drawBitmap(bitmap, 0f, 0f, null);
			canvas.restore();
		}

	}

	private void drawDebug(Canvas canvas) {

		// Registered points are drawn around the centre of these dp dimensions, so the shape sits
		// at the middle of that area.
		float w = getWidth()/mDensity;
		float h = getHeight()/mDensity;
		float radius = 3.0f;

		paint.setColor(Color.argb(100, 0, 0, 0));
		RectF rectF = new RectF(0, 0, w, h);
		canvas.drawRect(rectF, paint);

		for (int i=0; i<stamps.size(); i++) {
			StampStamp stamp = stamps.get(i);
	    	List<PointF> coordinates = stamp.getCoordinatesList();
			int color;
	    	// Each stamp index gets a random colour the first time it is drawn, kept in colors so
	    	// it stays the same across frames.
	    	if (i <= colors.size()-1) {
	    		color = colors.get(i);
	    	} else {
	    		Random r = new Random();
	    		color = Color.argb(255, r.nextInt(255), r.nextInt(255), r.nextInt(255)) ;
	    		colors.add(color);
	    	}
	    	paint.setColor(color);

	    	for (PointF pointf : coordinates) {
	    		canvas.drawCircle(pointf.x+w/2f, pointf.y+h/2f, radius, paint);
	    	}
	    }

	    if (mEvent != null) {
	    	for (int i=0; i<mEvent.getPointerCount(); i++) {
		    	// Current fingers are drawn as red dots.
		    	paint.setColor(Color.argb(255, 255, 0, 0));

		    	canvas.drawCircle(mEvent.getX(i)/mDensity, (mEvent.getY(i)-mOffsetY)/mDensity, radius, paint);
	    	}
	    }

	}


	public void setStampViewListener(StampViewListener _listener) {

		stampViewListener = _listener;
	}
	public void setGroupsWithHistories(List<StampGroup> _groups, List<StampStamped> _histories) {
		// Histories go first because setGroups reads the last history to choose the next group.
		setHistories(_histories);
		setGroups(_groups);
	}

	/**
	 * A null list becomes empty; any other list is kept by reference, so later changes to it show
	 * here.
	 */
	public void setHistories(List<StampStamped> _histories) {
		if (_histories == null) {
			histories = new ArrayList<StampStamped>();
		} else {
			histories = _histories;
		}

		//空になれる
		drawImages = new ArrayList<Map<String, Object>>();
		// Entries with no image or no bitmap get no draw record, so they are not drawn, but they
		// still count for group selection.
		for (StampStamped stamped : histories) {
			Map<String, Object> drawImage;
			StampImage image = stamped.getStampImage();
	    	if (image != null) {

		    	if (image.getBitmap() == null) {
		    		continue;
		    	}

				float w = stamped.getWidth();
				float h = stamped.getHeight();
				float x = stamped.getX();
				float y = stamped.getY();
				float image_w = image.getWidth();
				float image_h = image.getHeight();

		    	drawImage = new HashMap<String, Object>();
	    		drawImage.put("x", x);
	    		drawImage.put("y", y);
	    		drawImage.put("w", w);
	    		drawImage.put("h", h);
	    		drawImage.put("image_w", image_w);
	    		drawImage.put("image_h", image_h);
		    	drawImage.put("angle", stamped.getAngle());
		    	drawImage.put("bitmap", image.getBitmap());
		    	drawImages.add(drawImage);
	    	}

		}
		// Reselects the candidate group, because the last history may have changed.
		setGroups(groups);
	}
	public void setGroups(List<StampGroup> _groups) {
		if (_groups == null) {
			groups = new ArrayList<StampGroup>();
		} else {
			groups = _groups;
		}

		// With no history, or a last stamp whose group id is 0, the first group is chosen. For
		// example, groups [5,7,9]: last group 7 gives 9, last 9 gives none, and no history gives
		// 5.
		StampStamped last_stamped = histories.size() > 0 ? histories.get(histories.size()-1) : null;
	    int last_stamped_group_id = 0;
	    if (last_stamped != null) last_stamped_group_id = last_stamped.getGroup_id();

	    StampGroup nextGroup = null;
	    if (groups.size() > 0 && last_stamped_group_id == 0) {
	    	nextGroup = groups.get(0);
	    	group_id = nextGroup.getGroup_id();
	    } else {
	    	// A last group id that matches no group in the list leaves group_id at 0, so there are
	    	// no candidates.
	    	group_id = 0;
	    }

	    for (int i=0; i<groups.size(); i++) {
    		StampGroup group = groups.get(i);
	    	if (last_stamped_group_id == group.getGroup_id()) {
		    	//最後のgroupだった場合
		    	if (i >= groups.size()-1) {
		    		nextGroup = null;
		    		group_id = 0;
		    		break;
		    	} else {
		    		nextGroup = groups.get(i+1);
		    		group_id = nextGroup.getGroup_id();
		    	}
	    		break;
	    	}
		}

	    // A group whose id is 0 is treated as no group, so it gets an empty stamp list.
	    if (group_id == 0) {
	    	setStamps(new ArrayList<StampStamp>());

	    } else {
	    	setStamps(nextGroup.getStampsList());
	    }

		invalidate();
	}

    /**
     * Applied to every placement from now until replaced.
     */
    public void setStampedOption(Map<String, Object> _options) {
        stampedOption = _options;
    }
	private boolean draw = true;
    public void setDraw(boolean _flg) {
    	draw = _flg;
	}

	private void setStamps(List<StampStamp> _stamps) {
    	stamps = _stamps;
	}

	public void lastStampedDelete(int content_id) {

		//空の時は反応しない
		List<StampStamped> localHistories = StampKit.getInstance().localHistories(content_id);
		// Removes the newest local history entry for the content id and redraws from the list
		// returned; an empty history does nothing.
		if (localHistories.size() > 0) {
			StampStamped last_stamped = localHistories.get(localHistories.size()-1);
			localHistories = StampKit.getInstance().removeLocalHistory(last_stamped.getContent_id(), last_stamped.getGroup_id(), last_stamped.getStamp_id(), last_stamped.getStamped_at());
			setHistories(localHistories);
		}

	}

	/**
	 * Only prints a message.
	 */
	public void lastStampedDelete() {
		System.out.println("deprecated StampView.lastStampedDelete");
	}

}
