/*
 * Walks a StampKit client through one session inside a Robolectric test. It looks up the content
 * for a pair of external keys, fetches that content's groups and stamp histories, and hands the
 * stored copies to a StampGestureView. It then fakes a multi-finger stamp on the view, undoes it,
 * sends the kit's queue and prints the server's histories. Every asynchronous call reports to the
 * one listener, which parks its result in answer. await pumps the main looper until that slot
 * fills, so each call must be awaited before the next is made, or one answer would overwrite
 * another.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;

import co.zenletor.stamp.StampContent;
import co.zenletor.stamp.StampGestureView;
import co.zenletor.stamp.StampGroup;
import co.zenletor.stamp.StampKit;
import co.zenletor.stamp.StampStamp;
import co.zenletor.stamp.StampStamped;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's use of StampKit, against the server that the manifest names (the stub server on
 * localhost:8650): find the content, fetch its groups and histories, stamp once on a
 * StampGestureView, undo it, and print what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class StampKitExample {
	/**
	 * Holds the latest listener result until await takes it; null means nothing has arrived yet.
	 */
	private Map<String, Object> answer;

	private Map<String, Object> await() throws InterruptedException {
		// Runs at most 1000 rounds of idling the main looper and sleeping 10 ms, so roughly ten
		// seconds pass before await gives up and returns null; callbacks posted to the main looper
		// run only while it is idled here.
		for (int i = 0; i < 1000 && answer == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		Map<String, Object> result = answer;
		// Cleared so the next await waits for a fresh answer instead of returning this one again.
		answer = null;
		return result;
	}

	private final StampKit.StampListener listener = (result, error) -> {
		// An error is only printed; the result is stored either way, since a call can answer with
		// both a result and an error.
		if (error != null) {
			System.out.println("error: " + error.getMessage());
		}
		answer = result;
	};

	@Test
	public void run() throws Exception {
		StampKit kit = StampKit.getInstance();
		System.out.println("StampKit " + kit.getVersion());

		Bundle external = new Bundle();
		external.putString("shop", "harbor");
		external.putString("card", "spring");
		kit.content(external, listener);
		int contentId = ((StampContent)await().get("content")).getContent_id();
		System.out.println("content: " + contentId);

		kit.groupsAndHistories(contentId, listener);
		System.out.println("groups and histories: " + await().keySet());
		// These read the stored copies that groupsAndHistories wrote, without making another
		// request.
		List<StampGroup> groups = kit.localGroups(contentId);
		List<StampStamped> histories = kit.localHistories(contentId);
		for (StampGroup group : groups) {
			System.out.println("group " + group.getName() + ": " + group.getStampsList().size() + " stamps");
		}
		System.out.println("histories: " + histories.size());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StampGestureView view = new StampGestureView(activity);
		view.setGroupsWithHistories(groups, histories);
		view.setStampGestureViewListener(new StampGestureView.StampGestureViewListener() {
			public void gestureSuccess(Map<String, Object> result) {
				System.out.println("loop: " + result);
			}
			public void matchStamp(Map<String, Object> stamp) {
				System.out.println("match: " + ((StampStamp)stamp.get("stamped_stamp")).getTitle());
			}
			public void releaseStamp(List<Map<String, Object>> releases) {
				System.out.println("release: " + releases.size() + " stamps checked");
			}
			public void beforeStamp(Map<String, Object> stamp) {
				System.out.println("before: angle " + stamp.get("angle"));
			}
			public void afterStamp(Map<String, Object> stamp) {
				System.out.println("after: x " + stamp.get("x") + ", y " + stamp.get("y") + ", angle " + stamp.get("angle"));
			}
		});
		activity.setContentView(view);
		// Lets the activity lay the view out before any touch reaches it.
		shadowOf(Looper.getMainLooper()).idle();

		// Three fingers in the shape of the first group's first stamp, turned by 30 degrees.
		List<PointF> shape = groups.get(0).getStampsList().get(0).getCoordinatesList();
		// The shape is scaled by density, which turns its coordinates into pixel positions for the
		// events.
		float density = activity.getResources().getDisplayMetrics().density;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[shape.size()];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[shape.size()];
		for (int i = 0; i < shape.size(); i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			double turn = Math.toRadians(30);
			// Rotates each point by 30 degrees about the shape's origin, then moves it to (160,
			// 200) px; at density 1 a point (0, -40) lands at x = 160 + 40 × 0.5 = 180 and y = 200
			// − 40 × 0.866 ≈ 165.4.
			coords[i].x = 160 + density * (float)(shape.get(i).x * Math.cos(turn) - shape.get(i).y * Math.sin(turn));
			coords[i].y = 200 + density * (float)(shape.get(i).x * Math.sin(turn) + shape.get(i).y * Math.cos(turn));
		}
		for (int i = 1; i <= shape.size(); i++) {
			// Each event carries only the fingers down so far: event i has i pointers, the first
			// is an ACTION_DOWN and later ones are ACTION_POINTER_DOWN tagged with the new
			// finger's index, so the third finger puts index 2 shifted into the action.
			int action = i == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | ((i - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, i, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// All fingers lift in one ACTION_UP that carries every pointer, with no separate
		// ACTION_POINTER_UP events before it.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, shape.size(), properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		System.out.println("stamped: " + kit.localHistories(contentId).size() + " in the history");

		view.lastStampedDelete(contentId);
		System.out.println("after undo: " + kit.localHistories(contentId).size() + " in the history");

		kit.queue(listener);
		// The queue's answer is waited for and dropped so that it cannot be taken for the
		// histories answer.
		await();
		kit.histories(contentId, listener);
		System.out.println("server histories after the queue is sent: " + await().get("histories"));
	}
}
