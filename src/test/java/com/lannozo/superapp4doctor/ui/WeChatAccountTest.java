/*
 * Covers the "my WeChat" item on the workbench when the team's public account is unbound. It marks
 * team 301's account unbound in server state before login, so the workbench offers the item. It
 * then opens the WeChat screen and presses contact. It checks the one "s_m_m" request and the
 * stored message fields, and that the app started a group chat on the same conversation.
 */
package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.lannozo.superapp4doctor.AppDriver;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.plugins.FunsManager.FunsGroupDataManager;
import com.lannozo.superapp4doctor.stubserver.StubServer;
import com.lannozo.superapp4doctor.ui.MyWechat.MyWechatActivity;
import com.lannozo.superapp4doctor.ui.chatting.GroupChatActivity;
import com.lannozo.superapp4doctor.ui.statistics.WeChatStatisticActivity;
import com.lannozo.superapp4doctor.views.wheelview.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs 22 and 23: the team's WeChat public account from the workbench: binding it, its statistics. */
public class WeChatAccountTest extends WeChatAccountScreen {

    /**
     * Server state must be changed before logInAndWaitFor, since the workbench decides whether to
     * show the item from what it loads at login.
     */
    @Test
    public void myWechatSendsTheBindingMessageAndOpensTheAssistantsChat() throws Exception {
        // the team's public account is not bound yet: the workbench offers "my WeChat"
        mDriver.server().state().wx.get(301L).bound = false;
        MainActivity main = logInAndWaitFor(R.id.rl_item_my_wechat);
        main.findViewById(R.id.rl_item_my_wechat).performClick();
        MyWechatActivity wechat = mDriver.openNext(MyWechatActivity.class);
        wechat.findViewById(R.id.btn_contact).performClick();
        // The wait ends once the server has stored at least one message, or fails at the 60000
        // limit.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !mDriver.server().state().modelMessages.isEmpty();
            }
        }, 60000);
        // Exactly one "s_m_m" request shows the press sent the message once.
        assertEquals(1, mDriver.server().requests("s_m_m").size());
        JSONObject message = mDriver.server().state().modelMessages.get(0);
        assertEquals(100002L, message.getLong("m_i"));
        assertEquals(142972206092208591L, message.getLong("m_s"));
        assertEquals(10001L, message.getLong("m_r"));
        // getNextStartedActivity takes the intent off the queue, so it is the one the contact
        // press started.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        // The conversation id must equal the message's "m_s" value, tying the opened chat to the
        // message just sent. The default of 0 makes a missing extra fail the check.
        assertEquals(142972206092208591L, chat.getLongExtra("conversation_id", 0));
        // The default of -1 makes a missing type fail, instead of matching by chance.
        assertEquals(1, chat.getIntExtra("conversation_type", -1));
        // The chat title is the app's assistant_name string resource, read through the activity so
        // it follows the current locale.
        assertEquals(main.getString(R.string.assistant_name), chat.getStringExtra("conversation_name"));
    }
}
