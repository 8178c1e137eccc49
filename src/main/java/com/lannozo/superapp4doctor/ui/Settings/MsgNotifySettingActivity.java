/*
 * Shows three check boxes for new-message notification, sound and vibration, each tied to a stored
 * on/off switch in LocalStorageUser. Each box is first set from the stored value and only then
 * given its listener, so the initial setChecked calls do not write anything back. After that,
 * every toggle writes the new state at once. The toolbar's left button goes back, and finishing
 * plays a left-in/right-out transition.
 */
package com.lannozo.superapp4doctor.ui.Settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.LocalStorageUser;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;

public class MsgNotifySettingActivity extends BaseActivity{

    private Context mContext;
    CToolBarHelper mRigthTextToolBar;

    public MsgNotifySettingActivity() {
        mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_notify_setting);

        mContext = this;
        initToolBar();

        CheckBox SwitchNewMsg = (CheckBox) findViewById(R.id.switch_newmsg);
        CheckBox SwitchSound = (CheckBox) findViewById(R.id.switch_sound);
        CheckBox SwitchVibrate = (CheckBox) findViewById(R.id.switch_vibrate);

        // Each key string must be identical here and in the matching switchOn/switchOff calls
        // below, or the box would read one setting and write another.
        SwitchNewMsg.setChecked(LocalStorageUser.isSwitchOn("switch_newmsg"));
        SwitchSound.setChecked(LocalStorageUser.isSwitchOn("switch_sound"));
        SwitchVibrate.setChecked(LocalStorageUser.isSwitchOn("switch_vibrate"));

        // Each listener maps checked to switchOn and unchecked to switchOff for its own key.
        // Nothing is stored when the screen closes.
        SwitchNewMsg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Writes use the application context, which outlives this screen.
                    LocalStorageUser.switchOn(getApplicationContext(), "switch_newmsg");
                } else {
                    LocalStorageUser.switchOff(getApplicationContext(), "switch_newmsg");
                }
            }
        });
        SwitchSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    LocalStorageUser.switchOn(getApplicationContext(), "switch_sound");
                } else {
                    LocalStorageUser.switchOff(getApplicationContext(), "switch_sound");
                }
            }
        });
        SwitchVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    LocalStorageUser.switchOn(getApplicationContext(), "switch_vibrate");
                } else {
                    LocalStorageUser.switchOff(getApplicationContext(), "switch_vibrate");
                }
            }
        });
    }

    private void initToolBar()
    {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going through onBackPressed gives the left button the same exit path as the back
                // key, ending in finish and its transition.
                onBackPressed();
            }
        });
        mRigthTextToolBar.setTitle("设置");

    }

    @Override
    public String getActiveShortName() {
        return "s_act";
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish() so this animation replaces the default exit transition.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

}
