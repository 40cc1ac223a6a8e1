/*
 * A StampView that also recognizes drawn loops: each touch event goes first to StampView's own
 * handling and then to a private Gesture. It registers itself both as the Gesture listener and as
 * its own StampViewListener. Loop results and the StampView callbacks therefore all arrive here
 * and are passed on to one StampGestureViewListener; while none is set, they are dropped.
 */
package co.zenletor.stamp;

import android.content.Context;
import android.view.MotionEvent;

import java.util.List;
import java.util.Map;

public class StampGestureView extends StampView implements Gesture.GestureListener, StampView.StampViewListener {
    
    /**
     * One receiver for all five callbacks; only releaseStamp gets a list of maps instead of a
     * single map.
     */
    public interface StampGestureViewListener{
        public void gestureSuccess(Map<String, Object> result);
        public void matchStamp(Map<String, Object> result);
        public void releaseStamp(List<Map<String, Object>> result);
        public void beforeStamp(Map<String, Object> result);
        public void afterStamp(Map<String, Object> result);
    }
    private Gesture gesture;
    private StampGestureViewListener stampGestureViewListener;
    
    public StampGestureView(Context context) {
        super(context);
        // Registered in the constructor, before any touch can arrive, so StampView's callbacks
        // reach the forwarding methods below.
        this.setStampViewListener(this);
        this.gesture = new Gesture(context) ;
        this.gesture.setGestureListener(this);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first, so StampView handles the event before Gesture sees the same object.
        // Both results are ignored and true is returned, so the rest of the touch sequence keeps
        // coming.
        super.onTouchEvent(event);
        gesture.onTouchEvent(event);
        return true;
    }
    public void setStampGestureViewListener(StampGestureViewListener stampGestureViewListener) {
        this.stampGestureViewListener = stampGestureViewListener;
    }
    @Override
    public void gestureSuccess(Map<String, Object> result) {
        if (stampGestureViewListener != null) {
            stampGestureViewListener.gestureSuccess(result);
        }
    }
    @Override
    public void matchStamp(Map<String, Object> result) {
        if (stampGestureViewListener != null) {
            stampGestureViewListener.matchStamp(result);
        }
    }

    @Override
    public void releaseStamp(List<Map<String, Object>> result) {
        if (stampGestureViewListener != null) {
            stampGestureViewListener.releaseStamp(result);
        }
    }

    @Override
    public void beforeStamp(Map<String, Object> result) {
        if (stampGestureViewListener != null) {
            stampGestureViewListener.beforeStamp(result);
        }
    }

    @Override
    public void afterStamp(Map<String, Object> result) {
        if (stampGestureViewListener != null) {
            stampGestureViewListener.afterStamp(result);
        }
    }

}
