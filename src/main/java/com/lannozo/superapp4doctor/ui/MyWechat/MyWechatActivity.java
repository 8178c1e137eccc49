/*
 * Shows a screen whose toolbar has only a back button and whose single contact button starts a
 * chat with the assistant account. Starting the chat does two things: it sends a model message
 * through the shared NetManagerWrapper, and it sends a broadcast that carries the chat target to
 * whatever receiver listens on that action.
 */
package com.lannozo.superapp4doctor.ui.MyWechat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;

public class MyWechatActivity  extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_my_wechat);

        initTitle();
        initContent();
    }

    private void initTitle() {
        CToolBarHelper rigthBtnToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_BUTTON);
        rigthBtnToolBar.setContext(this);
        rigthBtnToolBar.initViewControl();
        rigthBtnToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                onBackPressed();
            }
        });
        rigthBtnToolBar.setRightButtonVisible(View.GONE);
        rigthBtnToolBar.setTitle(R.string.my_wechat);
    }

    private void initContent(){
        Button btnContact = (Button)findViewById(R.id.btn_contact);
        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startChat(Constant.SUPERAPP_ASSIST_UIN, getString(R.string.assistant_name));
            }
        });
    }

    private void startChat(long dstId, String nickName) {
        // The model message always targets Constant.SUPERAPP_ASSIST_UIN and carries the current
        // user's uin, whatever dstId is; dstId and nickName only go into the broadcast.
        NetManagerWrapper.instance().sendModelMsg(100002L, Constant.SUPERAPP_ASSIST_UIN, NetManagerWrapper.instance().getUin(), null, null, null);
        // The extras are type 1, the target uin and the display name, and the chat screen is
        // opened by the receiver of this action, not by this activity.
        Intent intentchat = new Intent("main_activity.broadcast.action");
        intentchat.putExtra("type", 1);
        intentchat.putExtra("uin", dstId);
        intentchat.putExtra("name", nickName);
        sendBroadcast(intentchat);
    }

    @Override
    public String getActiveShortName() {
        return "adi_act";
    }

    @Override
    public void finish() {
        super.finish();

        // Runs after super.finish() so that leaving through finish, including the default back
        // handling, plays the left-in/right-out transition.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }
}
