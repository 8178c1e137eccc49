/*
 * Base screen class that adds a swipe-to-go-back gesture, a reused progress dialog, toasts posted
 * to the main thread and resume analytics. onCreate registers the activity with its own
 * CGestureDetector, and dispatchTouchEvent feeds the detector every touch. When the detector
 * reports a swipe, onRightBack triggers the normal back action. Subclasses must supply a short
 * screen name, which onResume reports alongside a generic resume event.
 */
package com.tencent.qhcommlib.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.Toast;

import com.tencent.beacon.event.UserAction;
import com.tencent.qhcommlib.threadpool.ThreadUtils;

public abstract class BaseActivity extends ActionBarActivity implements CGestureDetector.IUserTouchEventFetureCallBack{

    /**
     * Created lazily on the first show and reused afterwards, so message and cancel settings are
     * reapplied on each call.
     */
    private ProgressDialog mNormalProgressDialog;

    private CGestureDetector mGesture = new CGestureDetector();

    protected void showNormalProgressDlg(String msg) {
        if (this.mNormalProgressDialog == null) {
            this.mNormalProgressDialog = new ProgressDialog(this);
        }
        this.mNormalProgressDialog.setMessage(msg);
        this.mNormalProgressDialog.setCanceledOnTouchOutside(false);
        this.mNormalProgressDialog.setCancelable(false);
        this.mNormalProgressDialog.show();
    }

    protected void showNormalProgressDlg(String msg, boolean cancelable) {
        if (this.mNormalProgressDialog == null) {
            this.mNormalProgressDialog = new ProgressDialog(this);
        }
        this.mNormalProgressDialog.setMessage(msg);
        this.mNormalProgressDialog.setCanceledOnTouchOutside(false);
        this.mNormalProgressDialog.setCancelable(cancelable);
        this.mNormalProgressDialog.show();
    }

    protected void dissmisNormalProgressDlg() {

        // Does nothing if no dialog was ever shown.
        if (this.mNormalProgressDialog != null) {
            this.mNormalProgressDialog.dismiss();
        }
    }

    private void showToastInner(String strToast){
        Toast toast = Toast.makeText(this, strToast, Toast.LENGTH_LONG);
        toast.show();
    }

    /*只在Activity生命周期内有效*/
    protected void showToastText(final String strToast) {
        // Null or empty text shows nothing. Otherwise the toast is built inside a Runnable handed
        // to ThreadUtils.runOnMainThread.
        if (!TextUtils.isEmpty(strToast)) {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    showToastInner(strToast);
                }
            };
            ThreadUtils.runOnMainThread(runnable);
        }
    }

    /**当前Activity的简化名称*/
    public abstract String getActiveShortName();

    /**上报页面恢复事件*/
    @Override
    protected void onResume() {
        super.onResume();
        UserAction.onUserAction("a_resume", true, 0L, -1, null, true);
        UserAction.onUserAction(getActiveShortName(), true, 0L, -1, null, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate means the detector knows this activity before any
        // touch arrives. A second add of the same instance is ignored.
        mGesture.addFetureCallBack(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event reaches the detector before normal dispatch, so the swipe is seen even when
        // a child view consumes the touch. The detector never alters the returned result.
        mGesture.dispOnTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onRightBack() {
        // Runs at most once per swipe: the detector notifies once, then waits for the next DOWN.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BaseActivity.this.onBackPressed();
            }
        });
    }
}
