/*
 * Recognizes a one-finger loop drawn on the screen and reports its center and starting angle.
 * onTouchEvent records the finger's positions in dp from DOWN through MOVE. On UP or CANCEL it
 * compares the straight start-to-end distance with the length of the path, and checks the enclosed
 * area. If both tests pass, it averages the points into a center and computes the angle from that
 * center to the first point. The result goes to the listener set with setGestureListener; with no
 * listener the gesture is still measured but nothing is reported.
 */
package co.zenletor.stamp;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Gesture{
    /**
     * Receives a map with "point", the loop center as a PointF in dp, and "angle", a Double
     * holding whole degrees.
     */
    public interface GestureListener{
        public void gestureSuccess(Map<String, Object> result);
    }
    /**
     * Optional; while null, recognized loops are measured and dropped.
     */
    private GestureListener gestureListener;
    /**
     * Pixels per dp, used to convert touch coordinates; with density 2, pixel 400 becomes 200 dp.
     */
    private float mDensity;
    /**
     * Recreated on every DOWN, so each gesture starts from an empty path.
     */
    private ArrayList<PointF> mSingleTouchPoints;                   // どこをタッチしたかを格納
    /**
     * Kept current by DOWN and the pointer events so that MOVE records only while one finger is
     * down.
     */
    private int mTouchCount; //タッチしている指の本数

    public Gesture(Context context){
        this.mDensity = context.getResources().getDisplayMetrics().density;
    }

    public boolean onTouchEvent(MotionEvent event) {
        /*
        (1)指が置かれたらタッチ座標を取得
        (2)画面フリックされたら、フリックされた場所を格納
        (3)指が離されたらイベントを判定
         */
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            //指が置かれたかを判定します
            case MotionEvent.ACTION_DOWN:
                mTouchCount = event.getPointerCount(); // タッチの数（指の数）
                mSingleTouchPoints = new ArrayList<PointF>();

                if (mTouchCount == 1) {
                    mSingleTouchPoints.add(new PointF(event.getX(0) / mDensity, event.getY(0)/ mDensity)); // ACTION_DOWNの時のタッチ座標
                }

                break;
            // 指が画面に触れている時の処理

            case MotionEvent.ACTION_MOVE:
                // A second finger sets the count to 2 and its movement is ignored; when it lifts,
                // POINTER_UP sets the count back to 1 and recording resumes.
                if (mTouchCount == 1) {
                    mSingleTouchPoints.add(new PointF(event.getX(0) / mDensity, event.getY(0)/ mDensity));
                }
                break;
            // 指が離れたかを判定します
            case MotionEvent.ACTION_UP:
            // UP and CANCEL are treated alike, so a cancelled touch can still report a loop.
            case MotionEvent.ACTION_CANCEL:

                // タッチの数を0にする
                mTouchCount = 0;

                //軌跡の長さを求める
                float d = 0;
                PointF preT = null;
                int count;
                // d sums the segment lengths; for points (0,0), (3,4), (3,0) it is 5 + 4 = 9.
                for (count=0; count < mSingleTouchPoints.size(); count++ )
                {
                    PointF t = mSingleTouchPoints.get(count);
                    if (count != 0){
                        d += Math.sqrt(((t.x - preT.x) * (t.x - preT.x) + (t.y - preT.y) * (t.y - preT.y)));
                    }
                    preT = t;
                }
                PointF po1 = mSingleTouchPoints.get(0);
                PointF po2 = mSingleTouchPoints.get(mSingleTouchPoints.size() - 1 );
                // l is the straight distance from the first to the last point.
                double l = Math.sqrt(((po1.x - po2.x) * (po1.x - po2.x) + (po1.y - po2.y) * (po1.y - po2.y)));

                // 始点と終点が軌跡の長さに比べて近ければ、円を描いたとみなす
                if (l/d < 0.25){
                    float area = areaN(mSingleTouchPoints.size(), mSingleTouchPoints);
                    // The area is in square dp: a 200 x 200 dp square gives 40000 and passes,
                    // while 150 x 150 gives 22500 and fails.
                    if (area > 25000)
                    {
                        // 角度を取得
                        float _sumX = 0;
                        float _sumY = 0;
                        int i;
                        for ( i=0; i < mSingleTouchPoints.size(); i++ )
                        {
                            PointF t = mSingleTouchPoints.get(i);
                            _sumX += t.x;
                            _sumY += t.y;
                        }

                        //average
                        float x1 = (_sumX / mSingleTouchPoints.size()) * mDensity;
                        float y1 = (_sumY / mSingleTouchPoints.size()) * mDensity;

                        float x2 = mSingleTouchPoints.get(0).x * mDensity;
                        float y2 = mSingleTouchPoints.get(0).y * mDensity;
                        float dx = x2 - x1;
                        float dy = y2 - y1;
                        // atan2 takes dx as its first argument, so the angle is measured from the
                        // +y axis, which points down on screen. Adding 180 and flooring gives
                        // whole degrees from 0 to 360. A start point right of the center (dx > 0,
                        // dy = 0) gives 90 + 180 = 270.
                        double angle = Math.floor((Math.atan2(dx, dy) * 180 / Math.PI) + 180);

                        if (gestureListener != null) {
                            Map<String, Object> result = new HashMap<String, Object>();
                            result.put("point", new PointF((x1 / mDensity), (y1 / mDensity)));
                            result.put("angle", angle);
                            gestureListener.gestureSuccess(result);
                        }
                    }
                }


                break;
            // ２点目以上の指が置かれた時の処理
            case MotionEvent.ACTION_POINTER_DOWN:
                mTouchCount = event.getPointerCount(); // タッチの数（指の数）
                break;
            // ２点目以上の指が離れた時の処理
            case MotionEvent.ACTION_POINTER_UP:
                mTouchCount = event.getPointerCount() - 1; // 離れた指はまだポインタ数に含まれている
                break;
        }
        // Returns true for every event, whether or not a loop was found.
        return true;
    }

    public void setGestureListener(GestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    // 多角形の面積（台形公式）
    private float areaN(int nq, List<PointF> q){
        float s = 0;
        int i,j;
        for(i=0; i < nq; i++) {
            PointF q_i = q.get(i);
            float xi = q_i.x;
            float yi = q_i.y;
            j = i + 1;
            if (j == nq){
                j = 0;
            }
            PointF q_j = q.get(j);
            float xj = q_j.x;
            float yj = q_j.y;
            float ds = 0.5f * (yi+yj) * (xi-xj);
            s = s + ds;
        }
        s = Math.abs(s);
        return s;
    }




}
