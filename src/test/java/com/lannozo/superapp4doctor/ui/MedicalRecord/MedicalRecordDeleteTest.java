/*
 * Drives the delete path of a medical record from start to finish under Robolectric. A logged-in
 * doctor opens patient 20001's detail screen and taps the patient row to reach
 * MedicalRecordActivity. The doctor then deletes the single listed diagnosis through its
 * confirmation dialog. The test checks both sides afterwards: the stub server's record status and
 * the empty-record text on screen. Each step waits on mDriver.idleUntil, because the screens fill
 * their views only after the driver has idled.
 */
package com.lannozo.superapp4doctor.ui.MedicalRecord;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.StandInTest;
import com.lannozo.superapp4doctor.ui.MyPatients.MyPatientsTest;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.PatientDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MedicalRecordDeleteTest extends StandInTest {

    public MedicalRecordDeleteTest() {
        super("src/test/resources/seeds/patients.json");
    }

    @Test
    public void deletingADiagnosisMarksItDeletedOnTheServer() throws Exception {
        // 20001's archive 700001 holds diagnosis 800001 in the stand-in
        mDriver.logIn("13800000001", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatientDetailActivity.class);
        intent.putExtra("uin", 20001L);
        PatientDetailActivity detail = Robolectric.buildActivity(PatientDetailActivity.class, intent).setup().get();
        final View row = detail.findViewById(R.id.ll_patientlist_item);
        // The row exists as soon as the activity is set up, but the test waits until it is shown
        // before clicking it, so the click reaches a loaded patient row.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return row.isShown();
            }
        }, 30000);
        row.performClick();
        MedicalRecordActivity record = mDriver.openNext(MedicalRecordActivity.class);
        final ListView list = (ListView) record.findViewById(R.id.record_list_view);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting for exactly one item makes the getView(0) below read the seeded
                // diagnosis rather than an empty adapter.
                return MyPatientsTest.items(list).getCount() == 1;
            }
        }, 30000);
        View item = MyPatientsTest.items(list).getView(0, null, list);
        assertEquals("多饮多尿三月", ((TextView) item.findViewById(R.id.iv_content_text)).getText().toString());

        item.findViewById(R.id.tv_content_delete).performClick();
        // Only the dialog raised by the delete tap is open here, so the latest dialog is the
        // confirmation, and its positive button triggers the delete.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MyPatientsTest.items(list).getCount() == 0;
            }
        }, 30000);
        // The server keeps the record and holds status 1 for it; if the record were dropped from
        // the map, get would return null and the test would fail on the field access rather than
        // on the assertion.
        assertEquals(1, mDriver.server().state().records.get(800001L).status);
        assertEquals(View.VISIBLE, record.findViewById(R.id.tv_no_record_text).getVisibility());
    }
}
