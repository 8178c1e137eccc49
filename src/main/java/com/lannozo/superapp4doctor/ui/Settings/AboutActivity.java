/*
 * Shows the about screen. onCreate sets a toolbar whose left button goes back, then reads this
 * app's own package info and writes "V <versionName> <date>" into the version label, where the
 * date is the install or last update time as yyyy-MM-dd. If the package lookup fails, only a
 * warning is logged and the label keeps its layout text.
 */
package com.lannozo.superapp4doctor.ui.Settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class AboutActivity extends BaseActivity{

    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private ImageView ivLogo = null;
    CToolBarHelper mRigthTextToolBar;
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The helper is built here but gets its context and views only in initToolBar, which onCreate
     * calls after setContentView has inflated the layout.
     */
    public AboutActivity() {
        mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mContext = this;
        initToolBar();
        TextView new_vertion_name = (TextView)findViewById(R.id.new_vertion_name);
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            DateFormat inputFormat = new SimpleDateFormat(DATE_FORMAT);
            // lastUpdateTime is milliseconds since the epoch, which DateFormat.format accepts as a
            // Number; the day is taken in the device's default time zone.
            String out = inputFormat.format(info.lastUpdateTime);
            new_vertion_name.setText("V "+ info.versionName + " " + out);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "get package info exception");
        }
    }

    private void initToolBar()
    {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mRigthTextToolBar.setTitle(R.string.about);

    }

    @Override
    public String getActiveShortName() {
        return "ab_act";
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so this left-in/right-out animation replaces the default
        // exit transition.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

}
