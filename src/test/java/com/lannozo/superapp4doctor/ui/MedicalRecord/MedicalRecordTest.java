/*
 * Walks the patient archive and medical record screens as one session. Patient 20002 starts with
 * no archive and gets one through AddPatientInfoActivity and the zone pickers. That archive's
 * record screen then gets a diagnosis with a diagnosis text and a photo, and the diagnosis is
 * edited. Private helpers open the patient, wait for screens to finish, hand results between
 * activities, tap zone rows, read row text and find an archive's single server record. After each
 * publish the test reads the stub server's state, then passes the finished screen's result to its
 * opener so the next step sees the new data.
 */
package com.lannozo.superapp4doctor.ui.MedicalRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.StandInTest;
import com.lannozo.superapp4doctor.ui.MyPatients.MyPatientsTest;
import com.lannozo.superapp4doctor.ui.chatting.GroupScreens;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.PatientDetailActivity;
import com.lannozo.superapp4doctor.stubserver.State;
import com.lannozo.superapp4doctor.ui.common.SubZoneActivity;
import com.lannozo.superapp4doctor.ui.common.ZoneActivity;
import com.lannozo.superapp4doctor.views.CustomGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MedicalRecordTest extends StandInTest {

    public MedicalRecordTest() {
        super("src/test/resources/seeds/patients.json");
    }

    /**
     * Logs the doctor in, builds the detail activity with the uin extra, and returns only once the
     * patient row is shown, since each caller clicks that row next.
     */
    private PatientDetailActivity openPatient(long uin) throws Exception {
        mDriver.logIn("13800000001", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatientDetailActivity.class);
        intent.putExtra("uin", uin);
        PatientDetailActivity detail = Robolectric.buildActivity(PatientDetailActivity.class, intent).setup().get();
        final View row = detail.findViewById(R.id.ll_patientlist_item);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return row.isShown();
            }
        }, 30000);
        return detail;
    }

    /**
     * The publishing screens finish themselves once the save is done, so isFinishing marks the end
     * of the save round trip, after which the server state can be read.
     */
    private void waitFinished(final Activity activity) throws Exception {
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        }, 30000);
    }

    /** Hands a finished activity's result back to the activity that started it, as Android does. */
    private static void returnResult(Activity from, Activity to) {
        // Robolectric matches `from`'s starting intent against `to`'s started-for-result records
        // to find the request code, then feeds the result code and data that `from` set into
        // `to`'s onActivityResult. Without this call the opener never sees the new archive id or
        // diagnosis.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Taps the zone picker's row of that name in its laid-out list, as a user does. */
    private void pickZone(Activity picker, String name) throws Exception {
        GroupScreens.requestRow(mDriver, (ListView) picker.findViewById(R.id.lv_zone), name)
                .findViewById(R.id.layout_item).performClick();
    }

    private static String rowText(ListView list, int row, int id) {
        // Reads through the unwrapped adapter so row indexes skip header views; a getView with no
        // convertView builds a fresh row from the adapter's current data.
        View view = MyPatientsTest.items(list).getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Scans every server record and fails if two share the archive id, which catches an edit that
     * created a second record instead of updating the first; returns null when none matches.
     */
    private State.Record onlyRecordOf(long archiveId) {
        State.Record found = null;
        for (State.Record r : mDriver.server().state().records.values()) {
            if (r.archiveId == archiveId) {
                assertTrue("one record", found == null);
                found = r;
            }
        }
        return found;
    }

    @Test
    public void archiveThenDiagnosisWithPhotoThenItsEditReachTheServerAndTheRecord() throws Exception {
        // 20002 has no archive yet: the patient row opens the archive form
        PatientDetailActivity detail = openPatient(20002L);
        // The next activity starts only after asynchronous work, so the test waits until one has
        // been queued before openNext takes it.
        detail.findViewById(R.id.ll_patientlist_item).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        }, 30000);
        AddPatientInfoActivity form = mDriver.openNext(AddPatientInfoActivity.class);
        ((EditText) form.findViewById(R.id.et_patient_info_name)).setText("赵敏");
        // Choosing female is what later shows up as Sex 2 in the saved archive.
        form.findViewById(R.id.rb_patient_info_female).performClick();
        ((EditText) form.findViewById(R.id.et_patient_info_phone)).setText("13900000022");
        // the area row opens the zone picker: a municipality comes back alone, a province's city after it
        TextView area = (TextView) form.findViewById(R.id.tv_patient_info_area);
        form.findViewById(R.id.ll_patient_info_area).performClick();
        ZoneActivity zones = mDriver.openNext(ZoneActivity.class);
        pickZone(zones, "北京");
        // The zone screen set its result when the municipality row was tapped, so the result can
        // be returned at once without waiting for the screen to finish.
        returnResult(zones, form);
        assertEquals("北京", area.getText().toString());
        form.findViewById(R.id.ll_patient_info_area).performClick();
        // The province pick cannot go through openNext. The request code is kept from the form's
        // started-for-result record, and the ZoneActivity is built through a controller so that
        // newIntent can later be delivered to that same instance.
        int request = shadowOf(form).getNextStartedActivityForResult().requestCode;
        ActivityController<ZoneActivity> provinces = Robolectric.buildActivity(ZoneActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        pickZone(provinces.get(), "浙江");
        pickZone(mDriver.openNext(SubZoneActivity.class), "宁波");
        // the city reaches the picker's first screen again (singleTop, CLEAR_TOP), which returns the path;
        // Robolectric files that start under the picker's own intent, so the result goes back by request code
        provinces.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // onActivityResult is called directly with the saved request code; the assertion then
        // shows the form joins province and city with one space.
        form.onActivityResult(request, shadowOf(provinces.get()).getResultCode(), shadowOf(provinces.get()).getResultIntent());
        assertEquals("浙江 宁波", area.getText().toString());
        // The toolbar's right text saves the archive; the form finishes once the save is done,
        // which waitFinished detects.
        form.findViewById(R.id.toolbar_right_text).performClick();
        waitFinished(form);
        State.Archive archive = null;
        // Keeps the last archive filed for patient 20002, who had none before, so this is the one
        // just created; archive stays null and fails the assertions below if the save never
        // reached the server.
        for (State.Archive a : mDriver.server().state().archives.values()) {
            if (a.patientUin == 20002L) {
                archive = a;
            }
        }
        assertEquals("赵敏", archive.object.getString("name"));
        assertEquals("浙江 宁波", archive.object.getString("Area"));
        assertEquals(2, archive.object.getInt("Sex"));
        // The archive is filed under team 301, the same team id that MyPatientsTest finds in the
        // patient query.
        assertEquals(301L, archive.teamId);
        // The form returns the new archive's id under "archiveid". Passing that result back to the
        // detail screen is what makes its row open the record screen in the next step.
        assertEquals(archive.id, shadowOf(form).getResultIntent().getLongExtra("archiveid", 0));
        returnResult(form, detail);

        // now the row opens the medical record of that archive
        detail.findViewById(R.id.ll_patientlist_item).performClick();
        final MedicalRecordActivity record = mDriver.openNext(MedicalRecordActivity.class);
        // The record screen loads the archive after it opens, so the test waits for the name; the
        // phone check below relies on the same load.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "赵敏".equals(((TextView) record.findViewById(R.id.tv_patient_detail_name)).getText().toString());
            }
        }, 30000);
        assertEquals("13900000022", ((TextView) record.findViewById(R.id.tv_patient_phone)).getText().toString());
        // no disease in the archive: no disease row, and no placeholder in its text
        assertTrue(!record.findViewById(R.id.tv_patient_detail_content).isShown());
        assertEquals("", ((TextView) record.findViewById(R.id.tv_patient_detail_content)).getText().toString());

        // a diagnosis with text, a diagnosis from EditDiagnosesActivity, and a photo
        record.findViewById(R.id.ib_add).performClick();
        AddDiagnosesInfoActivity add = mDriver.openNext(AddDiagnosesInfoActivity.class);
        EditText text = (EditText) add.findViewById(R.id.et_diagnoses_text);
        // The text field starts empty and shows only its hint.
        assertEquals("", text.getText().toString());
        assertEquals("请输入诊断内容", text.getHint().toString());
        text.setText("空腹血糖偏高");
        add.findViewById(R.id.rl_diagnoses_dagnoses).performClick();
        EditDiagnosesActivity edit = mDriver.openNext(EditDiagnosesActivity.class);
        // Publishing with empty text shows a toast and keeps the screen open, so no result reaches
        // the add screen yet.
        edit.findViewById(R.id.tv_publish).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(!edit.isFinishing());
        ((EditText) edit.findViewById(R.id.et_diagnoses_text)).setText("高血压");
        edit.findViewById(R.id.tv_publish).performClick();
        returnResult(edit, add);
        assertEquals("高血压", ((TextView) add.findViewById(R.id.tv_diagnoses_diagnoses)).getText().toString());

        CustomGridView photos = (CustomGridView) add.findViewById(R.id.cgv_photo);
        // Tapping the image view of the grid's first cell starts a picker, whose intent is taken
        // here so the result below can be matched to that request.
        photos.getAdapter().getView(0, null, photos).findViewById(R.id.item_image).performClick();
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "xray.jpg");
        // A real 64x48 JPEG is written to the cache directory so the upload has a readable image
        // file; the picker result carries its path in the "select_result" list.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", picture);
        ArrayList<String> picked = new ArrayList<String>();
        picked.add(picture.getAbsolutePath());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        add.findViewById(R.id.tv_publish).performClick();
        waitFinished(add);
        // The saved record stores the text as "text", the picked diagnosis as "abstract" and the
        // uploaded photo's URL in "photolist". Exactly one stored file plus at least one
        // file_upload request show that the photo went through the upload call.
        State.Record saved = onlyRecordOf(archive.id);
        assertEquals("空腹血糖偏高", saved.object.getString("text"));
        assertEquals("高血压", saved.object.getString("abstract"));
        String url = saved.object.getJSONArray("photolist").getString(0);
        assertTrue(url, url.startsWith("http://file.example/files/"));
        assertEquals(1, mDriver.server().state().files.size());
        assertTrue(!mDriver.server().requests("file_upload").isEmpty());
        returnResult(add, record);
        ListView list = (ListView) record.findViewById(R.id.record_list_view);
        assertEquals(1, MyPatientsTest.items(list).getCount());
        assertEquals("空腹血糖偏高", rowText(list, 0, R.id.iv_content_text));

        // editing it
        MyPatientsTest.items(list).getView(0, null, list).performClick();
        AddDiagnosesInfoActivity change = mDriver.openNext(AddDiagnosesInfoActivity.class);
        assertEquals("空腹血糖偏高", ((TextView) change.findViewById(R.id.et_diagnoses_text)).getText().toString());
        ((TextView) change.findViewById(R.id.et_diagnoses_text)).setText("空腹血糖已正常");
        change.findViewById(R.id.tv_publish).performClick();
        waitFinished(change);
        // onlyRecordOf fails if the edit made a second record; a photo list that still holds one
        // entry shows the edit kept the earlier photo.
        assertEquals("空腹血糖已正常", onlyRecordOf(archive.id).object.getString("text"));
        assertEquals(1, onlyRecordOf(archive.id).object.getJSONArray("photolist").length());
        returnResult(change, record);
        // After the result comes back, the list still has one row, now with the new text, so the
        // edit replaced the row instead of adding one.
        assertEquals(1, MyPatientsTest.items(list).getCount());
        assertEquals("空腹血糖已正常", rowText(list, 0, R.id.iv_content_text));
    }
}
