/*
 * Drives login against the stub server seeded from AppDriver.SEED. The success test follows one
 * session from typing credentials through stored core data, saved preferences, the team's
 * workbench modules and tab order, and then moves the clock forward about two hours until the app
 * asks for a new web token. The failure test checks that a wrong password leaves the login screen
 * open with an error toast.
 */
package com.lannozo.superapp4doctor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.lannozo.superapp4doctor.AppDriver;
import com.lannozo.superapp4doctor.StandInTest;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.fragments.ContactFragment;
import com.lannozo.superapp4doctor.fragments.ConversationFragment;
import com.lannozo.superapp4doctor.fragments.MineFragment;
import com.lannozo.superapp4doctor.fragments.TodoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Each test gets a freshly started server from StandInTest and has it stopped afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInTest {

    public LoginTest() {
        super(AppDriver.SEED);
    }

    /**
     * Types and taps but does not wait; each caller idles until its own outcome.
     */
    private LoginActivity typeAndLogin(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void phoneAndPasswordLogInAndTheSessionStarts() throws Exception {
        // alarms go off as the clock reaches them, as on a device (the link's heartbeat is one)
        ShadowAlarmManager.setAutoSchedule(true);
        // These credentials belong to user 10001 in the seed, as the assertions below expect.
        final LoginActivity login = typeAndLogin("13800000001", "123456");
        // The 30000 ms timeout is raised to 60 s by idleUntil.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        }, 30000);
        assertEquals("1", LocalStorage.getCoreData("login_status"));
        // the phone is kept for the next login, the password is not
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("showme_the_health", 0);
        assertEquals("13800000001", saved.getString("phone_num", null));
        assertFalse(saved.contains("password"));
        MainActivity main = mDriver.openNext(MainActivity.class);
        // Waits until the app has loaded the user's own profile from the server into the cache.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                User self = ChatStorage.instance().getUserInCache(10001L);
                return self != null && "王医生".equals(self.getNickname());
            }
        }, 30000);
        assertEquals("10001", LocalStorage.getCoreData("uin"));
        // The session key stored by the app must equal the one the server issued to user 10001.
        assertEquals(mDriver.server().state().users.get(10001L).key, LocalStorage.getCoreData("key"));
        final MainActivity shown = main;
        // The self-check row turning visible shows that the team configuration has reached the
        // workbench.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                View selfCheck = shown.findViewById(R.id.rl_item_selfcheck);
                return selfCheck != null && selfCheck.getVisibility() == View.VISIBLE;
            }
        }, 30000);
        // the stand-in's team config switches on self-check (1), appointments (2) and blood sugar (15)
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_item_appointment).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bloodsugar_statistic_layout).getVisibility());
        // A module the configuration leaves off stays GONE.
        assertEquals(View.GONE, main.findViewById(R.id.rl_item_funsmanager).getVisibility());
        // Four tabs in the order workbench, messages, contacts, mine.
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.id_viewpager)).getAdapter();
        assertEquals(4, tabs.getCount());
        assertTrue(tabs.getItem(0) instanceof TodoFragment);
        assertTrue(tabs.getItem(1) instanceof ConversationFragment);
        assertTrue(tabs.getItem(2) instanceof ContactFragment);
        assertTrue(tabs.getItem(3) instanceof MineFragment);

        // the stand-in's web token lasts 7200 s (w_t_s): the app asks for a new one 300 s before it ends;
        // the clock moves on half a minute at a time, so that the heartbeats' answers come in between
        for (int seconds = 0; seconds < 6900; seconds += 30) {
            // 230 steps of 30 s reach 6900 s, the point 300 s before the 7200 s expiry. This calls
            // the looper directly, bypassing the driver, so no requested services are started
            // here; the 50 ms sleep gives the server's thread time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            Thread.sleep(50);
        }
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the server has recorded at least one token refresh request.
                return !mDriver.server().requests("c_u_u_t").isEmpty();
            }
        }, 30000);
        // The refresh must carry the user's monthToken from the server state.
        assertEquals(mDriver.server().state().users.get(10001L).monthToken,
                mDriver.server().requests("c_u_u_t").get(0).json.getString("w_m_t"));
    }

    @Test
    public void aWrongPasswordKeepsTheUserOnTheLoginScreen() throws Exception {
        final LoginActivity login = typeAndLogin("13800000001", "wrong");
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // An enabled login button again marks the end of the refused request.
                return login.findViewById(R.id.login).isEnabled();
            }
        }, 30000);
        assertTrue(ShadowToast.showedToast("帐号或者密码错误"));
        assertTrue(!login.isFinishing());
    }
}
