/*
 * Drives StampGestureView and StampView inside a Robolectric Activity with multi-touch gestures
 * built from a stamp's registered coordinates, and checks the listener calls, the histories kept
 * locally and on the server, the drawn pixels, and undo. show fetches content 1 and loads the view
 * from the kit's local copy. shape and press turn a stamp into a full down, move and up sequence.
 * A Recorder notes each callback and keeps its last argument.
 */
package co.zenletor.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make Canvas drawing real, so getPixel reads what the view actually drew.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampViewTest extends StampTestCase {
	private final List<String> calls = new ArrayList<String>();
	private final Map<String, Map<String, Object>> last = new HashMap<String, Map<String, Object>>();
	private List<Map<String, Object>> releases;
	private Activity activity;

	@Before
	public void createActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** matchStamp comes on every event while the fingers match: repeats are noted once. */
	private void note(String call) {
		// Only a call equal to the previous entry is dropped, so a repeat that follows another
		// call is still noted.
		if (calls.isEmpty() || !calls.get(calls.size() - 1).equals(call)) {
			calls.add(call);
		}
	}

	private class Recorder implements StampGestureView.StampGestureViewListener, StampView.StampViewListener {
		public void gestureSuccess(Map<String, Object> result) {
			note("gestureSuccess");
		}
		public void matchStamp(Map<String, Object> stamp) {
			note("matchStamp");
			last.put("matchStamp", stamp);
		}
		public void releaseStamp(List<Map<String, Object>> result) {
			note("releaseStamp");
			releases = result;
		}
		public void beforeStamp(Map<String, Object> stamp) {
			note("beforeStamp");
			last.put("beforeStamp", stamp);
		}
		public void afterStamp(Map<String, Object> stamp) {
			note("afterStamp");
			last.put("afterStamp", stamp);
		}
	}

	/** Groups and histories from the server, set on the view inside an Activity. */
	private <V extends StampView> V show(V view) throws InterruptedException {
		Done done = new Done();
		kit.groupsAndHistories(1, done);
		done.await();
		Map<String, Object> local = kit.localGroupsAndHistories(1);
		view.setGroupsWithHistories((List<StampGroup>)local.get("groups"), (List<StampStamped>)local.get("histories"));
		activity.setContentView(view);
		// Idling runs the layout pass, so the view has a size before draw builds a bitmap of it;
		// createBitmap throws on a zero width or height.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	private StampStamp stamp(int group, int index) {
		return kit.localGroups(1).get(group).getStampsList().get(index);
	}

	/** The stamp's registered shape turned by angle degrees and scaled, in pixels around (cx, cy). */
	private static float[][] shape(View view, StampStamp stamp, double angle, float scale, float cx, float cy) {
		float density = view.getResources().getDisplayMetrics().density;
		List<PointF> points = stamp.getCoordinatesList();
		float[][] fingers = new float[points.size()][];
		double radians = Math.toRadians(angle);
		for (int i = 0; i < fingers.length; i++) {
			PointF p = points.get(i);
			// Rotates each point with the usual matrix, then scales it, turns dp into pixels by
			// density and moves it to the centre; at 90°, scale 1 and density 1, the point (10, 0)
			// around (160, 200) lands at about (160, 210).
			fingers[i] = new float[] {cx + (float)(p.x * Math.cos(radians) - p.y * Math.sin(radians)) * scale * density,
					cy + (float)(p.x * Math.sin(radians) + p.y * Math.cos(radians)) * scale * density};
		}
		return fingers;
	}

	/**
	 * Only the first count fingers go into the event, each with id equal to its index, so a finger
	 * keeps one id through the whole press.
	 */
	static MotionEvent event(int action, float[][] fingers, int count) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = fingers[i][0];
			coords[i].y = fingers[i][1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Puts the fingers down one by one, then lifts them in reverse. */
	static void press(View view, float[][] fingers) {
		int shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, fingers, 1));
		for (int i = 1; i < fingers.length; i++) {
			// The index in the action bits names the finger going down, and the event lists it
			// with all fingers before it; for three fingers the counts are 1, 2, 3.
			view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (i << shift), fingers, i + 1));
		}
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, fingers, fingers.length));
		for (int i = fingers.length - 1; i >= 1; i--) {
			// Lifting mirrors this: each event still lists the finger being lifted, so the counts
			// are 3, 2, and the final ACTION_UP carries one.
			view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (i << shift), fingers, i + 1));
		}
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, fingers, 1));
	}

	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void stampingPlacesTheStampAndOffersTheNextGroup() throws Exception {
		StampGestureView view = show(new StampGestureView(activity));
		view.setStampGestureViewListener(new Recorder());
		StampStamp wide = stamp(0, 2);
		press(view, shape(view, wide, 40, 1.5f, 160, 200));

		assertEquals("[matchStamp, releaseStamp, beforeStamp, afterStamp]", calls.toString());
		assertEquals(wide.getStamp_id(), ((StampStamp)last.get("matchStamp").get("stamped_stamp")).getStamp_id());
		Map<String, Object> after = last.get("afterStamp");
		// The fingers were turned 40°, and the angle comes back as 320, that is −40 modulo 360,
		// within 10°.
		float angle = (Float)after.get("angle");
		assertTrue("angle " + angle, Math.abs(angle - 320) <= 10);
		assertEquals(90f, (Float)after.get("width"), 0f);
		assertEquals(last.get("beforeStamp").get("x"), after.get("x"));
		assertEquals(1, kit.localHistories(1).size());
		assertEquals(103, kit.localHistories(1).get(0).getStamp_id());

		// The flush sends the queued stamp, so the server then holds one history for content 1.
		flush();
		assertEquals(1, ((List<?>)histories(1).result.get("histories")).size());

		// The first group is done: its shapes place nothing now, and the next group's do.
		calls.clear();
		// The same shape now places nothing, because group 0 already has its stamp.
		press(view, shape(view, wide, 40, 1.5f, 160, 200));
		assertEquals("[releaseStamp]", calls.toString());
		calls.clear();
		press(view, shape(view, stamp(1, 0), 0, 1f, 160, 200));
		assertEquals("[matchStamp, releaseStamp, beforeStamp, afterStamp]", calls.toString());
		assertEquals(12, kit.localHistories(1).get(1).getGroup_id());

		// After the last group none is offered.
		calls.clear();
		press(view, shape(view, stamp(1, 0), 0, 1f, 160, 200));
		assertEquals("[releaseStamp]", calls.toString());
	}

	@Test
	public void matchingKeepsToTheTolerance() throws Exception {
		StampView view = show(new StampView(activity));
		view.setStampViewListener(new Recorder());
		float[][] fingers = shape(view, stamp(0, 2), 0, 1f, 160, 200);
		float density = view.getResources().getDisplayMetrics().density;

		// With the third finger 15 dp off, no stamp matches, and every release reports fewer
		// matched points than its stamp has; stamp (0, 2) must have at least three points.
		fingers[2][0] += 15 * density;
		press(view, fingers);
		assertEquals("[releaseStamp]", calls.toString());
		for (Map<String, Object> release : releases) {
			int size = ((StampStamp)release.get("stamp")).getCoordinatesList().size();
			assertTrue((Integer)release.get("match_count") < size);
		}

		// The next gesture counts from nothing again.
		press(view, new float[][] {{160, 200}});
		for (Map<String, Object> release : releases) {
			assertEquals(0, release.get("match_count"));
		}

		calls.clear();
		// The finger is now 4 dp off (15 − 11) and still matches, so for this stamp the tolerance
		// lies between 4 and 15 dp.
		fingers[2][0] -= 11 * density;
		press(view, fingers);
		assertEquals("[matchStamp, releaseStamp, beforeStamp, afterStamp]", calls.toString());
	}

	@Test
	public void drawingFollowsTheStampedOption() throws Exception {
		// As a layout inflates it.
		StampView view = show(new StampView(activity, Robolectric.buildAttributeSet().build()));
		Map<String, Object> option = new HashMap<String, Object>();
		option.put("x", 100);
		option.put("y", 150);
		option.put("width", 120);
		option.put("height", 20);
		option.put("angle", 90);
		// With an option set, the placed history takes its x, y, width, height and angle instead
		// of the finger positions.
		view.setStampedOption(option);
		press(view, shape(view, stamp(0, 1), 0, 1f, 160, 200));

		StampStamped placed = kit.localHistories(1).get(0);
		assertEquals("100.0 150.0 120.0 20.0 90.0", placed.getX() + " " + placed.getY() + " " + placed.getWidth() + " " + placed.getHeight() + " " + placed.getAngle());
		// The 120 x 20 bar of the square's blue, turned upright around (100, 150).
		Bitmap bitmap = draw(view);
		// The 120 by 20 bar, turned upright, reaches 60 above and below (100, 150) but only 10 to
		// each side, so (100, 200) lies inside it and (150, 150) outside.
		assertEquals(Color.rgb(40, 80, 214), bitmap.getPixel(100, 150 + 50));
		assertEquals(0, Color.alpha(bitmap.getPixel(100 + 50, 150)));

		view.setDraw(false);
		assertEquals(0, Color.alpha(draw(view).getPixel(100, 150 + 50)));

		// With DEBUG on, three more marks are checked: the first point of stamp (1, 0), offset by
		// half the view's size in dp, is opaque; the first finger, divided by density, is red; and
		// pixel (5, 5) has alpha 100.
		StampKit.DEBUG = true;
		bitmap = draw(view);
		float density = view.getResources().getDisplayMetrics().density;
		PointF point = stamp(1, 0).getCoordinatesList().get(0);
		assertEquals(255, Color.alpha(bitmap.getPixel((int)(point.x + view.getWidth() / density / 2), (int)(point.y + view.getHeight() / density / 2))));
		float[] finger = shape(view, stamp(0, 1), 0, 1f, 160, 200)[0];
		assertEquals(Color.RED, bitmap.getPixel((int)(finger[0] / density), (int)(finger[1] / density)));
		assertEquals(100, Color.alpha(bitmap.getPixel(5, 5)));
	}

	@Test
	public void anImageThatDoesNotDecodeSkipsOnlyItsOwnStamp() throws Exception {
		StampView view = show(new StampView(activity));
		view.setStampViewListener(new Recorder());
		// The triangle's image came as bytes that are no image.
		ContentValues broken = new ContentValues();
		broken.put("bytes", new byte[] {1, 2, 3});
		// Overwrites the stored bytes of stamp (0, 0)'s image with three bytes that decode to no
		// image.
		StampKit.dbHelper.update(StampImage.class, broken, "id = ?", new String[] {String.valueOf(stamp(0, 0).getStampImage().getId())});
		// Records a history for that stamp directly, at (100, 120), unrotated and 96 by 84,
		// without any gesture.
		stamp(0, 0).stamped(100, 120, 0f, 96, 84, StampKit.serverDate);
		view.setHistories(kit.localHistories(1));

		// Because group 0 is already stamped, the next group's shape places a stamp, and drawing
		// still shows it despite the undecodable image beside it.
		press(view, shape(view, stamp(1, 0), 0, 1f, 160, 200));
		assertEquals("[matchStamp, releaseStamp, beforeStamp, afterStamp]", calls.toString());
		StampStamped placed = kit.localHistories(1).get(1);
		assertNotEquals(0, Color.alpha(draw(view).getPixel((int)placed.getX(), (int)placed.getY())));
	}

	@Test
	public void undoRemovesTheNewestStamp() throws Exception {
		StampView view = show(new StampView(activity));
		// Undo with nothing stamped queues nothing for the server.
		view.lastStampedDelete(1);
		assertEquals(0, StampKit.dbHelper.count(StampQueue.class, null, null));

		press(view, shape(view, stamp(0, 1), 0, 1f, 160, 200));
		// The flush puts the stamp on the server before it is undone.
		flush();
		PointF at = new PointF(kit.localHistories(1).get(0).getX(), kit.localHistories(1).get(0).getY());
		assertNotEquals(0, Color.alpha(draw(view).getPixel((int)at.x, (int)at.y)));

		view.lastStampedDelete(1);
		assertTrue(kit.localHistories(1).isEmpty());
		assertEquals(0, Color.alpha(draw(view).getPixel((int)at.x, (int)at.y)));
		flush();
		// Once the delete is flushed, the server answers 100, which StampServer gives when the uid
		// has no histories for that content.
		assertEquals(100, code(histories(1)));
	}
}
