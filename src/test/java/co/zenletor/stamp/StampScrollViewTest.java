/*
 * Checks StampScrollView's hand-over of a touch to its child. A single finger resting for delay ms
 * makes the child see its DOWN cancelled and then replayed as a fresh DOWN; after that, moves
 * reach the child and the view no longer scrolls. Lifting early or putting down a second finger
 * before the delay prevents the hand-over. A finger that starts scrolling is taken by the scroll
 * view itself, which cancels the child.
 */
package co.zenletor.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StampScrollViewTest {
	/**
	 * Masked actions the child receives, in the order it receives them.
	 */
	private final List<Integer> childActions = new ArrayList<Integer>();
	private StampScrollView scrollView;

	@Before
	public void show() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		scrollView = new StampScrollView(activity);
		View child = new View(activity) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				childActions.add(event.getActionMasked());
				return true;
			}
		};
		// A child far taller than the screen gives the view room to scroll.
		child.setMinimumHeight(3000);
		scrollView.addView(child);
		activity.setContentView(scrollView);
		// Runs the pending layout before any touch.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(int action, float y, int pointers) {
		// Puts one finger at x 100, or two fingers at x 100 and 150 on the same y.
		MotionEvent event = pointers == 1 ? MotionEvent.obtain(0, 0, action, 100, y, 0)
				: StampViewTest.event(action, new float[][] {{100, y}, {150, y}}, pointers);
		scrollView.dispatchTouchEvent(event);
		// As the framework does once an event is dispatched.
		event.recycle();
	}

	private void rest(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void restingFingerHandsTheTouchToTheChild() {
		touch(MotionEvent.ACTION_DOWN, 300, 1);
		// The framework's next event may take the one just recycled.
		MotionEvent next = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 200, 0);
		rest(scrollView.delay);
		// Fails if the delayed hand-over wrote into the recycled event instead of its own copy.
		assertEquals(MotionEvent.ACTION_MOVE, next.getAction());
		assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN), childActions);

		touch(MotionEvent.ACTION_MOVE, 200, 1);
		touch(MotionEvent.ACTION_MOVE, 100, 1);
		// 200 px of upward movement no longer scrolls the view; the child gets the MOVE as its
		// fourth action.
		assertEquals(0, scrollView.getScrollY());
		assertEquals(MotionEvent.ACTION_MOVE, (int)childActions.get(3));
	}

	@Test
	public void liftingSoonerOrASecondFingerCancelsTheHandOver() {
		touch(MotionEvent.ACTION_DOWN, 300, 1);
		rest(scrollView.delay / 2);
		touch(MotionEvent.ACTION_UP, 300, 1);
		rest(scrollView.delay);
		// Lifting at half the delay leaves the child with DOWN and UP only, even once the delay
		// has passed.
		assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), childActions);

		childActions.clear();
		touch(MotionEvent.ACTION_DOWN, 300, 1);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 2);
		rest(scrollView.delay * 2);
		// With a second finger down, no CANCEL reaches the child, even after twice the delay.
		assertTrue(childActions.indexOf(MotionEvent.ACTION_CANCEL) < 0);

		// Without the hand-over the scroll view takes a move for itself.
		childActions.clear();
		touch(MotionEvent.ACTION_DOWN, 300, 1);
		touch(MotionEvent.ACTION_MOVE, 200, 1);
		touch(MotionEvent.ACTION_MOVE, 100, 1);
		// The two 100 px moves scroll the view.
		assertTrue(scrollView.getScrollY() > 0);
		// A finger that scrolls is not resting.
		rest(scrollView.delay);
		assertEquals(MotionEvent.ACTION_CANCEL, (int)childActions.get(childActions.size() - 1));
	}
}
