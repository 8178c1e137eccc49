/*
 * Detects a rightward swipe that starts near the left screen edge and tells registered listeners
 * about it. Touch events arrive through dispOnTouchEvent: DOWN records the start x, and each MOVE
 * records the current x and tests distance and speed. UP releases the velocity tracker. Adding,
 * removing and notifying listeners all take the same lock, so registration can happen on a thread
 * other than the one handling touches.
 */
package com.tencent.qhcommlib.ui;

import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CGestureDetector {

    private Object mSetLock = new Object();
    private Set<IUserTouchEventFetureCallBack> mUserTouchCallBackSet = new HashSet<IUserTouchEventFetureCallBack>();

    /**
     * Thresholds are in raw pixels and pixels per second. A swipe must travel more than 70 px and
     * move faster than 200 px/s.
     */
    private static final int XDISTANCE_MIN = 70;    // 滑动的最小距离
    private static final int XSPEED_MIN = 200;     //滑动的最小速度
    private static final int XSTART_POS_RANGE = 150; //有效的开始位置的范围


    /**
     * Lives from the first event until UP. Each event is added to it before the action switch
     * runs.
     */
    VelocityTracker mVelocityTracker;// 用于计算手指滑动的速度。

    private float mXDown;// 手指按下时的屏幕坐标
    private float mXMove;// 手指移动时的屏幕坐标

    public static interface IUserTouchEventFetureCallBack {

        public void onRightBack();
    }

    public void addFetureCallBack(IUserTouchEventFetureCallBack fetureCallBack) {
        if (fetureCallBack != null) {
            synchronized (mSetLock) {
                // Notification follows the HashSet's iteration order, not registration order.
                if (!mUserTouchCallBackSet.contains(fetureCallBack)) {
                    mUserTouchCallBackSet.add(fetureCallBack);
                }
            }
        }
    }

    public void removeFetureCallBack(IUserTouchEventFetureCallBack fetureCallBack) {
        if (fetureCallBack != null) {
            synchronized (mSetLock) {
                if (mUserTouchCallBackSet.contains(fetureCallBack)) {
                    mUserTouchCallBackSet.remove(fetureCallBack);
                }
            }
        }
    }

    public void notifyRightBack() {
        synchronized (mSetLock) {
            // Listeners run while the lock is held and the set is iterated directly, so a listener
            // must not add or remove listeners from inside onRightBack.
            Iterator<IUserTouchEventFetureCallBack> actionIter = mUserTouchCallBackSet.iterator();
            while (actionIter.hasNext()) {
                actionIter.next().onRightBack();
            }
        }
    }

    /**
     * 检查开始位置是否有效
     * @return
     */
    private boolean isStartPos() {
        // The start counts only when the down point lies in [0, 150) raw pixels from the left edge.
        return mXDown >= 0 && mXDown < XSTART_POS_RANGE;
    }

    /**
     * 是否应触发后退键的操作
     * @param event
     * @return
     */
    private boolean isRightBack(MotionEvent event) {
        boolean isRBack = false;
        if (isStartPos()) {
            // Example: DOWN at x=100 is inside the 0–150 zone. A move to x=180 with the tracker
            // reading 250 px/s gives distance 80 > 70 and speed 250 > 200, so the swipe fires. A
            // leftward move gives a negative distance and never fires.
            int xScrollDistance = (int) (mXMove - mXDown);
            int xScrollSpeed = getScrollVelocity();
            if (xScrollDistance > XDISTANCE_MIN && xScrollSpeed > XSPEED_MIN) {
                isRBack = true;
            }
        }
        return isRBack;
    }


    public void dispOnTouchEvent(MotionEvent event) {
        createVelocityTracker(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mXDown = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                mXMove = event.getRawX();
                // This is checked on every move, but one swipe notifies at most once: the start
                // position is invalidated until the next DOWN.
                if (isRightBack(event)) {
                    mXDown = -1;
                    notifyRightBack();
                }
                break;
            case MotionEvent.ACTION_UP:
                // The tracker is non-null here because createVelocityTracker ran at the top of
                // this call.
                recycleVelocityTracker();
                break;
            default:
                break;
        }
    }


    /**
     * 创建VelocityTracker对象，并将触摸事件加入到VelocityTracker当中。
     *
     * @param event
     *            触摸事件
     */
    private void createVelocityTracker(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    /**
     * 回收VelocityTracker对象。
     */
    private void recycleVelocityTracker() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    /**
     * 获取手指的横向滑动速度。
     *
     * @return 滑动速度，以每秒钟移动了多少像素值为单位。
     */
    private int getScrollVelocity() {
        // The 1000 ms unit yields pixels per second. The absolute value drops direction, which
        // isRightBack enforces through the distance instead.
        mVelocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) mVelocityTracker.getXVelocity();
        return Math.abs(velocity);
    }


}
