/*
 * Base activity that puts the screen into a waiting state while one network request is in flight.
 * enterRequestState shows a spinning loading image, blocks touches on the window and starts a
 * countdown, and leaveRequestState undoes all three when the answer arrives. If the countdown ends
 * first, the same cleanup runs and the subclass's onRequestTimeout gets the request code. The
 * mRequesting flag means only one request is waited on at a time, so each enter has to be ended by
 * a leave or a timeout before the next enter has any effect.
 */
package com.lannozo.superapp4doctor.activities;

import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;

public abstract class WaitNetworkResultActivity extends BaseActivity {
    private static final String TAG = WaitNetworkResultActivity.class.getSimpleName();

    protected ImageView mLoadingAni;
    private boolean mRequesting;
    /**
     * Timeout in milliseconds. It is read only when enterRequestState builds the timer, so
     * setRequestTimeout affects requests started after the call.
     */
    private int mRequestTimeout = 5000; //5秒超时
    protected NetManagerWrapper mNetWrapper;
    protected CountDownTimer mCountDownTimer;
    protected int mCurrentRequestCode;

    public WaitNetworkResultActivity() {
        mNetWrapper = NetManagerWrapper.instance();
        mCountDownTimer = null;
    }

    protected void enterRequestState(int iRequestCode) {
        // A second call while waiting is ignored, so the first request code and the first timer
        // stay in force.
        if (mRequesting) return;
        mCurrentRequestCode = iRequestCode;
        mRequesting = true;
        // 设置Loading动画
        if (mLoadingAni != null) {
            mLoadingAni.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mLoadingAni.startAnimation(anim);
        }

        // Ticks every second, but only onFinish does anything; with the default 5000 the timeout
        // fires about five seconds after entry.
        mCountDownTimer = new CountDownTimer(mRequestTimeout, 1000) {
            @Override
            public void onTick(long milli) {
            }

            @Override
            public void onFinish() {
                if (mLoadingAni != null) {
                    mLoadingAni.clearAnimation();
                    mLoadingAni.setVisibility(View.GONE);
                }
                mRequesting = false;
                // The code is copied before being cleared so the subclass callback still learns
                // which request timed out.
                int iReqCode = mCurrentRequestCode;
                mCurrentRequestCode = 0;
                //request timeout
                WaitNetworkResultActivity.this.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                // 由子类重写以回调超时事件
                onRequestTimeout(iReqCode);
            }
        };
        mCountDownTimer.start();
        // FLAG_NOT_TOUCHABLE stops the window taking touch input until leaveRequestState or the
        // timeout clears it.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    // 请求完成后需要调用离开等待状态
    protected void leaveRequestState() {
        // Besides skipping a double leave, this guard avoids calling cancel on a timer that was
        // never created when no enter came first.
        if(!mRequesting) return;
        mCurrentRequestCode = 0;
        mRequesting = false;
        mCountDownTimer.cancel();
        if (mLoadingAni != null) {
            mLoadingAni.clearAnimation();
            mLoadingAni.setVisibility(View.GONE);
        }
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops onFinish from touching the window and calling onRequestTimeout
        // after the activity is gone.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    public void setRequestTimeout(int iMillisecond) {
        mRequestTimeout = iMillisecond;
    }

    public int getRequestTimeout() {
        return mRequestTimeout;
    }

    protected abstract void onRequestTimeout(int iRequestCode);
}
