/*
 * Runs the registration and password reset flows from the login screen against the stub server
 * with AppDriver's seed. requestSms reads the code the server stored for a phone, so each test
 * types back the real code. The register test goes through the register, profile and main screens.
 * The reset test goes through the check phone and modify password screens, handing each result
 * back up to login by hand. The third test shows a wrong code is refused without starting any
 * screen.
 */
package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lannozo.superapp4doctor.AppDriver;
import com.lannozo.superapp4doctor.StandInTest;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.LoginActivity;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.stubserver.State;
import com.lannozo.superapp4doctor.ui.Registration.CheckPhoneActivity;
import com.lannozo.superapp4doctor.ui.Registration.ImproveProfileActivity;
import com.lannozo.superapp4doctor.ui.Registration.ModifyPasswordActivity;
import com.lannozo.superapp4doctor.ui.Registration.RegisterActivity;
import com.lannozo.superapp4doctor.utils.CommEncrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Registering a new phone, and resetting a forgotten password, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends StandInTest {

    public RegistrationTest() {
        super(AppDriver.SEED);
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Asks for an SMS code on the screen and waits until the stand-in has "sent" one. */
    private String requestSms(android.app.Activity a, final String phone) throws Exception {
        // smsCode stays null until the server has handled the request, which is what the wait
        // checks; the limit here is 10000.
        type(a, R.id.user_phone, phone);
        a.findViewById(R.id.get_sms_token).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mDriver.server().smsCode(phone) != null;
            }
        }, 10000);
        return mDriver.server().smsCode(phone);
    }

    @Test
    public void aNewPhoneRegistersWithTheSmsCodeAndReachesTheMainScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register).performClick();
        final RegisterActivity register = mDriver.openNext(RegisterActivity.class);
        // The code comes from the server state, so the test does not depend on any fixed code
        // value.
        String code = requestSms(register, "13900000009");
        type(register, R.id.sms_token, code);
        type(register, R.id.set_password, "abc123");
        register.findViewById(R.id.toolbar_right).performClick();
        // Both conditions must hold: the screen has finished, and a uin has been stored locally.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return register.isFinishing() && LocalStorage.getCoreData("uin") != null;
            }
        }, 15000);
        final State.User user = mDriver.server().state().userByPhone("13900000009");
        assertNotNull(user);
        // The server keeps the lowercase MD5 hex of the password, so the same transform of
        // "abc123" must match it.
        assertEquals(CommEncrypt.getMD5("abc123").toLowerCase(), user.passwordMd5);
        assertEquals(String.valueOf(user.uin), LocalStorage.getCoreData("uin"));

        ImproveProfileActivity improve = mDriver.openNext(ImproveProfileActivity.class);
        type(improve, R.id.real_name, "陈医生");
        improve.findViewById(R.id.toolbar_right_text).performClick();
        // Peeking leaves the MainActivity intent queued, so openNext below can still take it after
        // the wait.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
            }
        }, 15000);
        // user is the server's own object, fetched before the save, so the name set by the profile
        // screen shows up in it.
        assertEquals("陈医生", user.name);
        assertEquals("1", LocalStorage.getCoreData("login_status"));
        // MainActivity is started with jump_to_tab 0; the -1 default would show up only if the
        // extra were missing.
        assertEquals(0, mDriver.openNext(MainActivity.class).getIntent().getIntExtra("jump_to_tab", -1));
    }

    @Test
    public void aForgottenPasswordIsResetBySmsAndTheNewOneLogsIn() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.find_password).performClick();
        // The request intent is kept so the check screen's result can later be matched to the
        // login's request.
        Intent toCheck = shadowOf(login).getNextStartedActivityForResult().intent;
        final CheckPhoneActivity check = mDriver.openNext(CheckPhoneActivity.class);
        String code = requestSms(check, "13800000001");
        type(check, R.id.sms_token, code);
        check.findViewById(R.id.toolbar_right).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            // The check screen starts the next screen only after the code has been checked, so the
            // test waits for a queued start.
            public Boolean call() {
                return shadowOf(check).peekNextStartedActivity() != null;
            }
        }, 10000);
        Intent toModify = shadowOf(check).getNextStartedActivityForResult().intent;
        final ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, toModify).setup().get();
        type(modify, R.id.set_password, "newpass");
        modify.findViewById(R.id.toolbar_right_text).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return modify.isFinishing();
            }
        }, 10000);
        assertEquals(CommEncrypt.getMD5("newpass").toLowerCase(),
                mDriver.server().state().userByPhone("13800000001").passwordMd5);
        // the result goes back as Android would hand it on: ModifyPassword -> CheckPhone -> Login
        shadowOf(check).receiveResult(toModify, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        // Once ModifyPassword's result arrives, the check screen finishes, and the result it set
        // is then handed on to login.
        assertTrue(check.isFinishing());
        shadowOf(login).receiveResult(toCheck, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        }, 10000);
        // The flow ends with login_status "1" and no password kept in local storage.
        assertEquals("1", LocalStorage.getCoreData("login_status"));
        assertNull(LocalStorage.getCoreData("password"));
    }

    @Test
    public void aWrongSmsCodeIsRefused() throws Exception {
        final CheckPhoneActivity check = Robolectric.buildActivity(CheckPhoneActivity.class).setup().get();
        String code = requestSms(check, "13800000001");
        // Picks whichever of two six-digit strings differs from the real code, so the typed code
        // is always wrong.
        type(check, R.id.sms_token, code.equals("000000") ? "111111" : "000000");
        check.findViewById(R.id.toolbar_right).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for any toast to appear, then checks that it is the wrong-code message.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }, 10000);
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(check).peekNextStartedActivity() == null);
        // The server still holds the same code after the refusal, and no screen was started.
        assertEquals(code, mDriver.server().smsCode("13800000001"));
    }
}
