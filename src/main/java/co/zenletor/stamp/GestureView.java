/*
 * A plain View that owns a Gesture and passes every touch event on the view to it. Gesture calls
 * back into this view, which forwards each recognized loop to the GestureViewListener if one is
 * set.
 */
package co.zenletor.stamp;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

public class GestureView extends View implements Gesture.GestureListener {
    
    public interface GestureViewListener{
        public void gestureSuccess(Map<String, Object> result);
    }
    private Gesture gesture;
    private GestureViewListener gestureViewListener;

    public GestureView(Context context) {
        super(context);
        
        this.gesture = new Gesture(context) ;
        this.gesture.setGestureListener(this);
    }
    
    /**
     * Returns true whatever Gesture finds, so the view keeps receiving MOVE and UP after DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.gesture.onTouchEvent(event);
        return true;
    }
    
    public void setGestureViewListener(GestureViewListener gestureViewListener) {
        this.gestureViewListener = gestureViewListener;
    }
    /**
     * Drops the result while no GestureViewListener is set.
     */
    @Override
    public void gestureSuccess(Map<String, Object> result) {
        if (gestureViewListener != null) {
            gestureViewListener.gestureSuccess(result);
        }
    }
}
