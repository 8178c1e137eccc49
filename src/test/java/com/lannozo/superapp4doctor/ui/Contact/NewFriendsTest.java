/*
 * Checks the new-friends flow. After the app's heartbeat reaches the StubServer over tcp:8080, the
 * server pushes a friend request from 10022 to 10001, the badge shows, and accepting the request
 * in ContactsNewActivity makes 10022 a friend. The acceptance is checked three ways: the
 * relationship in ContactsManager, the f_o_a request that was sent, and the friendship recorded on
 * both sides in the server state.
 */
package com.lannozo.superapp4doctor.ui.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.AppDriver;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.stubserver.StubServer;
import com.lannozo.superapp4doctor.utils.ContactsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** New friends: a friend request pushed by the stand-in, accepted from the new-friends screen. */
public class NewFriendsTest extends ContactsScreen {

    @Test
    public void aPushedFriendRequestShowsUnderNewFriendsAndAcceptingItAddsTheContact() throws Exception {
        // Waits for an h_q request from uin 10001 over tcp:8080 before the request is pushed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (StubServer.Request r : server().requests("h_q")) {
                    if (r.transport.equals("tcp:8080") && r.uin == 10001L) {
                        return true;
                    }
                }
                // the heartbeat alarm goes off, as Android would fire it
                ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.ALARM_SERVICE));
                // Each poll that finds no heartbeat fires every scheduled alarm once and then
                // returns false, so idleUntil keeps polling and keeps firing alarms until the
                // heartbeat arrives.
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    alarms.fireAlarm(alarm);
                }
                return false;
            }
        });
        JSONObject request = new JSONObject().put("u_u", 10022L).put("u_f", 10001L).put("r_i", "我是周医生");
        // command sends f_o_a_r as if it came from 10022 and returns the server's answer. Its r
        // must be 0 before the test waits on the app.
        assertEquals(0, server().command("f_o_a_r", 10022L, request).getInt("r"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A badge that has not been inflated yet counts as not ready.
                View badge = mMain.findViewById(R.id.new_friend_badge);
                return badge != null && badge.getVisibility() == View.VISIBLE;
            }
        });

        mMain.findViewById(R.id.rl_item_new_friend).performClick();
        ContactsNewActivity news = mDriver.openNext(ContactsNewActivity.class);
        ListView list = (ListView) news.findViewById(R.id.contacts_new);
        // Read at once, with no wait: the list must hold exactly the one pushed request when the
        // screen opens.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("我是周医生", ((TextView) row.findViewById(R.id.words)).getText().toString());
        row.findViewById(R.id.accept).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The relationship is polled instead of read once, so the acceptance can finish
                // over later idle cycles.
                return ContactsManager.getInstance().getRelationship(10022L) == ContactsManager.RELATION_FRIEND;
            }
        });
        assertEquals(10022L, server().requests("f_o_a").get(0).json.getLong("u_f"));
        // The friendship must be recorded in both directions in the server state.
        assertTrue(server().state().friendsOf(10001L).containsKey(10022L));
        assertTrue(server().state().friendsOf(10022L).containsKey(10001L));
    }
}
