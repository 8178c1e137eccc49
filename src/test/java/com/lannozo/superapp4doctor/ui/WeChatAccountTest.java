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
@RunWith(RobolectricTestRunner.class)
public class WeChatAccountTest {

    private final AppDriver mDriver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        mDriver.startServer("src/test/resources/seeds/wechat.json");
    }

    @After
    public void tearDown() {
        // as a logout does (LoginManager): the fans cache and its listeners go with the session
        FunsGroupDataManager.getInstance().unInit();
        mDriver.stop();
    }

    private MainActivity logInAndWaitFor(final int itemId) throws Exception {
        final MainActivity main = mDriver.logIn("13800000001", "123456");
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                View item = main.findViewById(itemId);
                return item != null && item.getVisibility() == View.VISIBLE;
            }
        }, 60000);
        return main;
    }

    @Test
    public void myWechatSendsTheBindingMessageAndOpensTheAssistantsChat() throws Exception {
        // the team's public account is not bound yet: the workbench offers "my WeChat"
        mDriver.server().state().wx.get(301L).bound = false;
        MainActivity main = logInAndWaitFor(R.id.rl_item_my_wechat);
        main.findViewById(R.id.rl_item_my_wechat).performClick();
        MyWechatActivity wechat = mDriver.openNext(MyWechatActivity.class);
        wechat.findViewById(R.id.btn_contact).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !mDriver.server().state().modelMessages.isEmpty();
            }
        }, 60000);
        assertEquals(1, mDriver.server().requests("s_m_m").size());
        JSONObject message = mDriver.server().state().modelMessages.get(0);
        assertEquals(100002L, message.getLong("m_i"));
        assertEquals(142972206092208591L, message.getLong("m_s"));
        assertEquals(10001L, message.getLong("m_r"));
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(142972206092208591L, chat.getLongExtra("conversation_id", 0));
        assertEquals(1, chat.getIntExtra("conversation_type", -1));
        assertEquals(main.getString(R.string.assistant_name), chat.getStringExtra("conversation_name"));
    }

    /** The texts the view draws (legacy graphics records them). */
    private static List<String> drawnTexts(View view) {
        Canvas canvas = new Canvas();
        view.draw(canvas);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            texts.add(shadowOf(canvas).getDrawnTextEvent(i).text.trim());
        }
        return texts;
    }

    @Test
    public void theStatisticsShowTheCountsOfTheMonthPickedInTheDateDialog() throws Exception {
        final MainActivity main = logInAndWaitFor(R.id.statistic_layout);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "230".equals(((TextView) main.findViewById(R.id.visitor_count)).getText().toString());
            }
        }, 60000);
        // followers are the account's fans; visitors and consultations its counts
        assertEquals("4", ((TextView) main.findViewById(R.id.follower_count)).getText().toString());
        assertEquals("41", ((TextView) main.findViewById(R.id.consulting_count)).getText().toString());

        main.findViewById(R.id.statistic_layout).performClick();
        final WeChatStatisticActivity stats = mDriver.openNext(WeChatStatisticActivity.class);
        stats.findViewById(R.id.tv_follow_chart_date).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.time_year)).setSelection(2026 - 1950);
        ((WheelView) picker.findViewById(R.id.time_month)).setSelection(Calendar.MAY);
        picker.findViewById(R.id.confirm).performClick();
        Calendar may = Calendar.getInstance();
        may.clear();
        may.set(2026, Calendar.MAY, 1);
        final long mayStart = may.getTimeInMillis() / 1000;
        final List<JSONObject> asked = new ArrayList<JSONObject>();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                asked.clear();
                for (StubServer.Request r : mDriver.server().requests("b_s_q_n")) {
                    if (r.json.optLong("t_b") == mayStart) {
                        asked.add(r.json);
                    }
                }
                return asked.size() == 1
                        && stats.findViewById(R.id.follow_chart_scroll_view).getVisibility() == View.VISIBLE;
            }
        }, 60000);
        assertEquals("2026年5月", ((TextView) stats.findViewById(R.id.tv_follow_chart_date)).getText().toString());
        assertEquals(1, asked.get(0).getInt("q_t"));
        // the follower numbers of May (3, 4, 9): the y axis runs from the highest to the lowest
        assertEquals("[9, 3]", drawnTexts(stats.findViewById(R.id.follow_chart_y_axis)).toString());
        assertEquals(View.INVISIBLE, stats.findViewById(R.id.tv_follow_failed).getVisibility());
    }
}
