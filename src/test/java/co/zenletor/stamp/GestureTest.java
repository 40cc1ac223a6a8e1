/*
 * Feeds the same one-finger strokes to three detectors at once, Gesture, GestureView and
 * StampGestureView, and collects every success map they report in one shared list. A closed circle
 * of radius 120 dp must be reported by all three, with its centre and a start angle of 270. A tap,
 * a straight stroke, a half circle and a closed circle of radius 80 dp must report nothing.
 */
package co.zenletor.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
	private final List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Converts the dp points to the pixel positions the events carry.
	 */
	private final float density = activity.getResources().getDisplayMetrics().density;

	/** A traced circle in dp, starting right of its centre and closing there. */
	private float[][] circle(float radius) {
		// Uses 37 points at 10-degree steps, so the last (360°) sits on the first (0°); for radius
		// 120 the stroke starts at (280, 200) and passes (160, 320) at point 9.
		float[][] points = new float[37][];
		for (int i = 0; i < points.length; i++) {
			double radians = Math.toRadians(i * 10);
			points[i] = new float[] {160 + radius * (float)Math.cos(radians), 200 + radius * (float)Math.sin(radians)};
		}
		return points;
	}

	/** Feeds a one-finger stroke, given in dp, to every detector. */
	private void trace(float[]... points) {
		// Fresh detectors for each stroke keep one trace's state out of the next, while results
		// gathers reports across all of them.
		Gesture gesture = new Gesture(activity);
		gesture.setGestureListener(results::add);
		GestureView gestureView = new GestureView(activity);
		gestureView.setGestureViewListener(results::add);
		StampGestureView stampGestureView = new StampGestureView(activity);
		stampGestureView.setStampGestureViewListener(new StampGestureView.StampGestureViewListener() {
			public void gestureSuccess(Map<String, Object> result) {
				results.add(result);
			}
			public void matchStamp(Map<String, Object> result) {
			}
			public void releaseStamp(List<Map<String, Object>> result) {
			}
			public void beforeStamp(Map<String, Object> result) {
			}
			public void afterStamp(Map<String, Object> result) {
			}
		});
		for (int i = 0; i < points.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Samples are 10 ms apart, all from a down time of 0; a two-point stroke is a DOWN
			// followed at once by an UP.
			MotionEvent event = MotionEvent.obtain(0, i * 10, action, points[i][0] * density, points[i][1] * density, 0);
			gesture.onTouchEvent(event);
			for (View view : new View[] {gestureView, stampGestureView}) {
				view.dispatchTouchEvent(event);
			}
		}
	}

	@Test
	public void closedLoopReportsCentreAndStartAngle() {
		trace(circle(120));
		// One report is expected from each of the three detectors.
		assertEquals(3, results.size());
		for (Map<String, Object> result : results) {
			PointF point = (PointF)result.get("point");
			assertEquals(160, point.x, 5);
			assertEquals(200, point.y, 5);
			assertEquals(270.0, (Double)result.get("angle"), 0);
		}
	}

	@Test
	public void tapOpenStrokeAndSmallLoopReportNothing() {
		trace(new float[] {100, 100}, new float[] {100, 100});
		trace(new float[] {20, 100}, new float[] {160, 100}, new float[] {300, 100});
		float[][] halfLoop = new float[19][];
		// Points 0 to 18 run from 0 to 180 degrees, a half circle that ends opposite its start.
		System.arraycopy(circle(150), 0, halfLoop, 0, 19);
		trace(halfLoop);
		trace(circle(80));
		assertTrue(results.isEmpty());
	}
}
