/*
 * Runs the app end to end so its screens can be looked at, not asserted: it starts the stub
 * server, opens the login screen, logs in when a phone is given, then walks the tabs and one group
 * chat and prints each screenshot's path. Most waits are fixed spans of idling rather than
 * conditions, and the finally block stops the started services and the server on each return or
 * failure after the server starts.
 */
package com.lannozo.superapp4doctor;

import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.lannozo.superapp4doctor.activities.LoginActivity;
import com.lannozo.superapp4doctor.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/**
 * The README's start command: the server stand-in, then TheApplication and the launcher
 * LoginActivity under Robolectric; with -Dphone and -Dpassword it logs in and goes through the
 * main screen's four tabs. Each screen reached is saved under target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        // The seed path comes from -Dseed and falls back to AppDriver.SEED.
        driver.startServer(System.getProperty("seed", AppDriver.SEED));
        try {
            // Built directly rather than through openNext, because no started intent exists for
            // the launcher screen; setup takes it to the resumed state.
            final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // On this first call the driver has no earlier time, so idle advances the main looper
            // one 16 ms frame and starts any services the app asked for.
            driver.idle();
            System.out.println("screen: " + AppDriver.screenshot(login, "1-login"));
            String phone = System.getProperty("phone");
            // Without a phone only the login screenshot is taken.
            if (phone == null || phone.isEmpty()) {
                return;
            }
            ((EditText) login.findViewById(R.id.account)).setText(phone);
            ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password", ""));
            login.findViewById(R.id.login).performClick();
            // Either outcome ends the wait: a finishing login screen means success, and a login
            // button enabled again means refusal. The 15000 ms timeout is raised to 60 s by
            // idleUntil.
            driver.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return login.isFinishing() || login.findViewById(R.id.login).isEnabled();
                }
            }, 15000);
            if (!login.isFinishing()) {
                System.out.println("screen: " + AppDriver.screenshot(login, "2-login-refused"));
                return;
            }
            // Throws AssertionError if the next started activity is not MainActivity.
            MainActivity main = driver.openNext(MainActivity.class);
            // About 5 s of real time with 50 ms pauses; each idle moves the app clock by the real
            // time gone, so the main screen gets about 5 s to load its data.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                driver.idle();
                Thread.sleep(50);
            }
            ViewPager pager = (ViewPager) main.findViewById(R.id.id_viewpager);
            String[] names = {"2-workbench", "3-messages", "4-contacts", "5-mine"};
            for (int i = 0; i < names.length; i++) {
                // The false argument switches tabs without smooth scrolling, so a single idle is
                // enough before the screenshot. The names follow the tab order.
                pager.setCurrentItem(i, false);
                driver.idle();
                System.out.println("screen: " + AppDriver.screenshot(main, names[i]));
            }
            openGroupChat(driver, main);
        } finally {
            driver.stop();
        }
    }

    /** Another member writes in the user's first group; the user opens that chat (as the group list does). */
    private static void openGroupChat(AppDriver driver, MainActivity main) throws Exception {
        // Long.parseLong throws when no uin was stored.
        long uin = Long.parseLong(com.lannozo.superapp4doctor.data.LocalStorage.getCoreData("uin"));
        for (com.lannozo.superapp4doctor.stubserver.State.Group g : driver.server().state().groups.values()) {
            for (com.lannozo.superapp4doctor.stubserver.State.Member m : g.members.values()) {
                // Only a pair of a group the user is in and another member whose exitTime is 0
                // qualifies; if no such pair exists the method returns with no chat screenshot.
                if (g.member(uin) == null || m.uin == uin || m.exitTime != 0) {
                    continue;
                }
                org.json.JSONObject item = new org.json.JSONObject().put("t", "txt").put("c", "下午三点科室会");
                org.json.JSONObject info = new org.json.JSONObject().put("u_u", m.uin).put("g_i", g.id)
                        .put("d", new org.json.JSONObject().put("c_l", new org.json.JSONArray().put(item)));
                // The server gets the message as sent by that member.
                driver.server().command("p_g_m", m.uin, new org.json.JSONObject().put("i", info));
                android.content.Intent open = new android.content.Intent("main_activity.broadcast.action");
                open.putExtra("type", 6);
                open.putExtra("uin", g.id);
                open.putExtra("name", g.name);
                // The main screen's receiver is expected to start GroupChatActivity; the following
                // idle delivers the broadcast on the main looper.
                main.sendBroadcast(open);
                driver.idle();
                final com.lannozo.superapp4doctor.ui.chatting.GroupChatActivity chat =
                        driver.openNext(com.lannozo.superapp4doctor.ui.chatting.GroupChatActivity.class);
                final android.widget.ListView list = (android.widget.ListView) chat.findViewById(R.id.listview);
                long end = System.currentTimeMillis() + 10000;
                // Waits up to 10 s for the list to show at least one row.
                while (System.currentTimeMillis() < end && list.getChildCount() == 0) {
                    driver.idle();
                    Thread.sleep(50);
                }
                System.out.println("screen: " + AppDriver.screenshot(chat, "6-chat"));
                // Returning here limits the run to a single chat.
                return;
            }
        }
    }
}
