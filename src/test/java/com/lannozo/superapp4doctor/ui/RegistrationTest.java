package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lannozo.superapp4doctor.AppDriver;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.LoginActivity;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.ui.Registration.CheckPhoneActivity;
import com.lannozo.superapp4doctor.ui.Registration.ModifyPasswordActivity;
import com.lannozo.superapp4doctor.utils.CommEncrypt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Resetting a forgotten password from the login screen, and a wrong SMS code. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final AppDriver mDriver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        mDriver.startServer(AppDriver.SEED);
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Asks for an SMS code on the screen and waits until the stand-in has "sent" one. */
    private String requestSms(android.app.Activity a, final String phone) throws Exception {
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
    public void aForgottenPasswordIsResetBySmsAndTheNewOneLogsIn() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.find_password).performClick();
        Intent toCheck = shadowOf(login).getNextStartedActivityForResult().intent;
        final CheckPhoneActivity check = mDriver.openNext(CheckPhoneActivity.class);
        String code = requestSms(check, "13800000001");
        type(check, R.id.sms_token, code);
        check.findViewById(R.id.toolbar_right).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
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
        assertTrue(check.isFinishing());
        shadowOf(login).receiveResult(toCheck, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        }, 10000);
        assertEquals("1", LocalStorage.getCoreData("login_status"));
        assertEquals("newpass", LocalStorage.getCoreData("password"));
    }

    @Test
    public void aWrongSmsCodeIsRefused() throws Exception {
        final CheckPhoneActivity check = Robolectric.buildActivity(CheckPhoneActivity.class).setup().get();
        String code = requestSms(check, "13800000001");
        type(check, R.id.sms_token, code.equals("000000") ? "111111" : "000000");
        check.findViewById(R.id.toolbar_right).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }, 10000);
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(check).peekNextStartedActivity() == null);
        assertEquals(code, mDriver.server().smsCode("13800000001"));
    }
}
