/*
 * Logs in, waits for the workbench's statistics block to show the account's counts, then opens the
 * statistics screen and picks months through the date dialog's wheels. For each pick it checks the
 * request sent to the stub server, the date caption, and the texts drawn on the follower chart's
 * axes. The request's t_b is matched against the month's local start in seconds, computed here
 * with Calendar.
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
public class WeChatStatisticsTest extends WeChatAccountScreen {

    @Test
    public void theStatisticsShowTheCountsOfTheMonthPickedInTheDateDialog() throws Exception {
        // The statistics block must exist before its counts can be read, so the login waits for
        // it.
        final MainActivity main = logInAndWaitFor(R.id.statistic_layout);
        // The counts come back from the server asynchronously, so the visitor count is polled for
        // up to 60 seconds; the follower and consultation counts are then read without waiting, so
        // they must be filled in by the same reply.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "230".equals(((TextView) main.findViewById(R.id.visitor_count)).getText().toString());
            }
        }, 60000);
        // followers are the account's fans; visitors and consultations its counts
        assertEquals("4", ((TextView) main.findViewById(R.id.follower_count)).getText().toString());
        assertEquals("41", ((TextView) main.findViewById(R.id.consulting_count)).getText().toString());

        main.findViewById(R.id.statistic_layout).performClick();
        // openNext picks up the activity started by the click and brings it to life, so the chart
        // views below exist.
        final WeChatStatisticActivity stats = mDriver.openNext(WeChatStatisticActivity.class);
        stats.findViewById(R.id.tv_follow_chart_date).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.time_year)).setSelection(2026 - 1950);
        ((WheelView) picker.findViewById(R.id.time_month)).setSelection(Calendar.MAY);
        picker.findViewById(R.id.confirm).performClick();
        Calendar may = Calendar.getInstance();
        // clear() drops the current time of day, so the set below gives local midnight of May 1;
        // dividing by 1000 turns it into the seconds that t_b carries.
        may.clear();
        may.set(2026, Calendar.MAY, 1);
        final long mayStart = may.getTimeInMillis() / 1000;
        final List<JSONObject> asked = new ArrayList<JSONObject>();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The list is rebuilt on every poll so requests seen in earlier passes are not
                // counted twice.
                asked.clear();
                for (StubServer.Request r : mDriver.server().requests("b_s_q_n")) {
                    if (r.json.optLong("t_b") == mayStart) {
                        asked.add(r.json);
                    }
                }
                // Exactly one May request is required, so a doubled query never satisfies the
                // wait; the chart must also be visible before its texts are read.
                return asked.size() == 1
                        && stats.findViewById(R.id.follow_chart_scroll_view).getVisibility() == View.VISIBLE;
            }
        }, 60000);
        // The caption shows the year and the one-based month, so Calendar.MAY (4) shows as 5.
        assertEquals("2026年5月", ((TextView) stats.findViewById(R.id.tv_follow_chart_date)).getText().toString());
        // The query type sent for the follower chart must be 1.
        assertEquals(1, asked.get(0).getInt("q_t"));
        // the follower numbers of May (3, 4, 9): the y axis runs from the highest to the lowest
        assertEquals("[9, 3]", drawnTexts(stats.findViewById(R.id.follow_chart_y_axis)).toString());
        // The failure label is hidden but keeps its space: INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, stats.findViewById(R.id.tv_follow_failed).getVisibility());

        // June (one number, 11): a 30-day month has 30 day slots, 01 to 30
        stats.findViewById(R.id.tv_follow_chart_date).performClick();
        picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.time_month)).setSelection(Calendar.JUNE);
        picker.findViewById(R.id.confirm).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // With one value there is no spread to draw, so the axis runs from 11 down to 0
                // instead of from the highest value to the lowest as in May (9 to 3).
                return "[11, 0]".equals(drawnTexts(stats.findViewById(R.id.follow_chart_y_axis)).toString());
            }
        }, 60000);
        // The chart view's drawn texts are its day labels, one per day slot.
        List<String> days = drawnTexts(stats.findViewById(R.id.follow_chart));
        assertEquals("30", days.get(days.size() - 1));
        assertEquals(30, days.size());
    }
}
