/*
 * Logs in, opens the profile from tab index 3 of MainActivity, and edits it through the real
 * screens, checking each change in the server's state. For the name and hospital, the test builds
 * each EditTextActivity the profile starts and hands its result back by hand, because Robolectric
 * records started activities instead of running them. The avatar goes through the gallery intent
 * and a crop intent that the test makes resolvable, and the test writes the cropped file itself.
 * External storage is marked mounted before each test, because the pictures live under DCIM.
 */
package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.stubserver.State;
import com.lannozo.superapp4doctor.ui.Settings.AccountSettingActivity;
import com.lannozo.superapp4doctor.ui.common.EditTextActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The mine tab's profile: editing the name and the hospital, and changing the avatar. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingTest extends MineScreen {

    /**
     * Set once the profile opens. edit() uses it both to find the started editor and to deliver
     * the editor's result.
     */
    private AccountSettingActivity mAccount;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Taps a row, types into the EditTextActivity it opens, saves, and hands the result back. */
    private void edit(int row, String text) {
        mAccount.findViewById(row).performClick();
        // getNextStartedActivityForResult removes the queued start, so each edit reads the editor
        // that this click launched.
        Intent started = shadowOf(mAccount).getNextStartedActivityForResult().intent;
        EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, started).setup().get();
        ((EditText) editor.findViewById(R.id.et_content)).setText(text);
        editor.findViewById(R.id.toolbar_right_text).performClick();
        // The editor's own result code and intent are delivered, so the profile handles exactly
        // what the editor returned.
        shadowOf(mAccount).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** Waits until the condition holds, running the app meanwhile. */
    private void await(Callable<Boolean> condition) throws Exception {
        mDriver.idleUntil(condition, 60000);
    }

    @Test
    public void editedNameHospitalAndAvatarReachTheServerAndTheMineTab() throws Exception {
        MainActivity main = mDriver.logIn("13800000001", "123456");
        final View baseInfo = mDriver.showTab(main, 3, R.id.rl_item_baseinfo);
        baseInfo.performClick();
        mAccount = mDriver.openNext(AccountSettingActivity.class);
        // This is the server's record for account 10001. Later waits read its fields without
        // fetching it again, so they see the changes the requests make.
        final State.User user = mDriver.server().state().user(10001L);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "王医生".equals(((TextView) mAccount.findViewById(R.id.tv_name)).getText().toString());
            }
        });
        // the title shows in its row
        assertEquals("主任医师", ((TextView) mAccount.findViewById(R.id.rl_item_title).findViewById(R.id.tv_doctor_title)).getText().toString());
        edit(R.id.rl_item_name, "王主任");
        edit(R.id.rl_item_hospital, "中心医院");
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The name must reach user.name, the hospital must reach user.company, and the new
                // name must show on the mine tab's row, not only in the profile.
                return "王主任".equals(user.name) && user.company.contains("中心医院")
                        && "王主任".equals(((TextView) baseInfo.findViewById(R.id.tv_name)).getText().toString());
            }
        });
        // The hospital edit must keep the other keys of the company JSON, such as the office.
        assertEquals("内分泌科", new JSONObject(user.company).getString("DoctorOffice"));
        assertEquals("中心医院", ((TextView) mAccount.findViewById(R.id.tv_hospital)).getText().toString());

        // the avatar: "from the gallery", then the picture is cropped (a cropper is installed)
        mAccount.findViewById(R.id.rl_item_avatar).performClick();
        // Item 1 of the avatar dialog is the gallery choice, which starts ACTION_GET_CONTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(mAccount).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "picked.jpg");
        picked.getParentFile().mkdirs();
        // A real 16x16 JPEG is written, and its exact bytes are kept to compare with what the
        // server stores.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        byte[] picture = Files.readAllBytes(picked.toPath());
        ResolveInfo cropper = new ResolveInfo();
        cropper.activityInfo = new ActivityInfo();
        cropper.activityInfo.packageName = "com.android.gallery3d";
        cropper.activityInfo.name = "CropActivity";
        shadowOf(mAccount.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setDataAndType(Uri.fromFile(picked), "image/*"), cropper);
        shadowOf(mAccount).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(mAccount).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(picked), crop.getData());
        // the cropper writes where EXTRA_OUTPUT points (120x120 asked; the 16x16 picture as it is)
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The bytes go to the output path before the crop result is delivered, so the upload finds
        // the picture in place.
        Files.write(new File(output.getPath()).toPath(), picture);
        shadowOf(mAccount).receiveResult(crop, Activity.RESULT_OK, null);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "上传成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // c_u_i carried the picture; the file socket holds it and the user's info points at it
        assertEquals(1, mDriver.server().requests("c_u_i").size());
        assertArrayEquals(picture, user.icon);
        assertArrayEquals(picture, mDriver.server().state().files.get(State.md5(picture)));
        assertTrue(user.info, new JSONObject(user.info).getString("IconUrl").contains(State.md5(picture)));
    }
}
