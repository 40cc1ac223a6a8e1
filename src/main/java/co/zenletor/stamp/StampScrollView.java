package co.zenletor.stamp;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that, once a finger has rested for delay ms, cancels its own handling of the touch
 * and replays it as a new DOWN so children receive it.
 */
public class StampScrollView extends ScrollView {

    private Handler handler = new Handler();
    private boolean isMoveCancel = false;
    Runnable runnable;
    private MotionEvent event = null;

    /**
     * Milliseconds; read each time a timer starts.
     */
    public int delay = 250;

    public StampScrollView(Context context) {
        super(context);


        // 長押し時にスクロールを止め、タッチを子ビューへ渡し直す
        runnable = new Runnable() {
            @Override
            public void run() {
                System.out.println("タイマー");
                // Reuses the copy of the last event and changes its action in place: CANCEL ends the
                // current sequence, then DOWN restarts it with isMoveCancel set so no second timer
                // starts.
                event.setAction(MotionEvent.ACTION_CANCEL);
                dispatchTouchEvent(event);
                isMoveCancel = true;
                event.setAction(MotionEvent.ACTION_DOWN);
                dispatchTouchEvent(event);
            }
        };

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Keeps a copy of the latest event for the timer to replay, as the framework recycles the
        // event itself once it is dispatched. The copy it replaces goes back to the pool, unless
        // the timer is replaying that copy now.
        if (event != null && event != ev) {
            event.recycle();
        }
        event = MotionEvent.obtain(ev);
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                System.out.println("ACTION_DOWN");
                if (!isMoveCancel) {
                    System.out.println("タイマー開始");
                    handler.postDelayed(runnable, delay);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling before the delay stops the pending replay, and the next DOWN
                // starts a timer again.
                handler.removeCallbacks(runnable);
                isMoveCancel = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN: // 2本指以上を認知した時
                System.out.println("ACTION_POINTER_DOWN");
                handler.removeCallbacks(runnable);
                // With two or more fingers, parents stop intercepting and no replay happens.
                requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // The first MOVE after a replay keeps parents from intercepting, then clears the
                // flag so the next DOWN starts a timer again.
                if (isMoveCancel) {
                    requestDisallowInterceptTouchEvent(true);
                    isMoveCancel = false;
                }
                break;
        }
        boolean res = super.dispatchTouchEvent(ev);
        System.out.println("ScrollView.dispatchTouchEvent:" + ev.getAction() + ":" + res);
        return  res;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // A finger that scrolls the view is not resting, so no replay follows.
        handler.removeCallbacks(runnable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        System.out.println("ScrollView.onTouchEvent:" + event.getAction());
        return super.onTouchEvent(event);
    }
}
