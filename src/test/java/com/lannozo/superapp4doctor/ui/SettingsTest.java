/*
 * Checks the settings reached from the mine tab in three stages sharing one SettingsActivity. The
 * version status must change to the new-version text after a single "version" request, and the
 * About screen must show the manifest version. One notify switch is toggled and must persist so
 * that a freshly built screen reads it back. Logging out must clear the stored credentials and
 * open the login screen with an empty password.
 */
package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.LoginActivity;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.LocalStorageUser;
import com.lannozo.superapp4doctor.ui.Settings.AboutActivity;
import com.lannozo.superapp4doctor.ui.Settings.MsgNotifySettingActivity;
import com.lannozo.superapp4doctor.ui.Settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** The mine tab's settings: the version check, notify switches that persist, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MineScreen {

    /**
     * The stages run in this order on the same settings screen; logout comes last because it ends
     * the session the earlier stages need.
     */
    @Test
    public void settingsShowANewVersionKeepTheNotifySwitchesAndLogOut() throws Exception {
        MainActivity main = mDriver.logIn("13800000001", "123456");
        // showTab selects tab index 3 and returns the view with the given id, which is then
        // clicked to open settings.
        mDriver.showTab(main, 3, R.id.rl_item_my_setting).performClick();
        final SettingsActivity settings = mDriver.openNext(SettingsActivity.class);
        // the stand-in's version (9999) is newer than the app's (1)
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // the checker shows its answer after at least a second (VersionChecker.java:171-187)
                return "有新版本".equals(((TextView) settings.findViewById(R.id.tv_version_status)).getText().toString());
            }
        }, 60000);
        // Exactly one "version" request means the check ran once and was not repeated while the
        // test waited.
        assertEquals(1, mDriver.server().requests("version").size());
        // the app's version is the manifest's (versionCode 1, versionName 1.0), which About shows
        settings.findViewById(R.id.rl_item_about).performClick();
        AboutActivity about = mDriver.openNext(AboutActivity.class);
        // The trailing space in "V 1.0 " makes the prefix exact, so a name such as "V 1.01" would
        // not match.
        assertTrue(((TextView) about.findViewById(R.id.new_vertion_name)).getText().toString().startsWith("V 1.0 "));

        settings.findViewById(R.id.rl_item_notify_style).performClick();
        MsgNotifySettingActivity notify = mDriver.openNext(MsgNotifySettingActivity.class);
        CheckBox sound = (CheckBox) notify.findViewById(R.id.switch_sound);
        assertTrue(sound.isChecked());
        // One click flips the switch, and the assertion after it shows the new state is already
        // written to LocalStorageUser under "switch_sound".
        sound.performClick();
        assertFalse(LocalStorageUser.isSwitchOn("switch_sound"));
        // A second MsgNotifySettingActivity built from scratch has no view state of its own, so
        // its checkboxes can only reflect what was stored. The sound switch must read off, while
        // the new-message switch, never touched, must still read on.
        MsgNotifySettingActivity again = Robolectric.buildActivity(MsgNotifySettingActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.switch_sound)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.switch_newmsg)).isChecked());

        settings.findViewById(R.id.logout).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity,
                // so it is still there when the login screen is opened below.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
            }
        }, 60000);
        // After logout the uin and password entries read as null and login_status reads as the
        // string "0".
        assertNull(LocalStorage.getCoreData("uin"));
        assertNull(LocalStorage.getCoreData("password"));
        assertEquals("0", LocalStorage.getCoreData("login_status"));
        LoginActivity login = mDriver.openNext(LoginActivity.class);
        assertEquals("", ((TextView) login.findViewById(R.id.password)).getText().toString());
    }
}
