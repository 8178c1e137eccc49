/*
 * Receives the WeChat SDK's callback after a share. onCreate initialises the wrapper and passes
 * the launching intent to handleIntent with this activity as handler, which then calls onReq or
 * onResp. onResp reads the response's transaction tag, opens the screen the share started from,
 * and finishes this activity.
 */
package com.lannozo.superapp4doctor.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.ui.Settings.HomePageActivity;
import com.lannozo.superapp4doctor.ui.Settings.MyTeamListActivity;
import com.lannozo.superapp4doctor.ui.Settings.QrcodeActivity;
import com.lannozo.superapp4doctor.utils.WXNativeSDKWrapper;

/**
 * 微信回调
 *
 * 从分享页面分享给别人成功时的回调
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_wxentry );

        //onCreate方法中初始化，保证能获取到微信返回的信息
        WXNativeSDKWrapper.initialize( this );
        // Relies on initialize having run on the line above, since the wrapper's API object parses
        // the intent.
        WXNativeSDKWrapper.getWXAPI().handleIntent( getIntent(), this );


    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // transaction is the tag set on the original share request; each of the four known tags
        // maps to one screen, and an unknown tag leaves this activity open.
        SendMessageToWX.Resp resp = (SendMessageToWX.Resp)baseResp;
        if(resp.transaction.equals("from_create_team")) {
            //处理从我的团队创建跳转过来的微信分享内容
            Intent intent = new Intent( getApplication(), MainActivity.class );
            intent.putExtra("jump_to_tab",3);
            startActivity( intent );
            finish();
        }else if(resp.transaction.equals("from_my_team")){
            //处理从我的团队列表跳转过来的微信分享内容
            Intent intent = new Intent( getApplication(), MyTeamListActivity.class );
            startActivity( intent );
            finish();
        }else if(resp.transaction.equals("share_web")){
            //处理从个人中心的个人名片分享跳转过来的微信分享内容
            Intent intent = new Intent( getApplication(), HomePageActivity.class );  //跳转到个人中心
            // SINGLE_TOP reuses the target if it is already on top of the task instead of stacking
            // a second copy.
            intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            startActivity( intent );
            finish();
        }else if(resp.transaction.equals("share_qrcode")){
            //处理从个人中心的二维码分享跳转过来的微信分享内容
            Intent intent = new Intent( getApplication(), QrcodeActivity.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            startActivity( intent );
            finish();
        }

    }

    @Override
    public String getActiveShortName() {
        return "wx_callback";
    }
}
