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
import com.lannozo.superapp4doctor.stubserver.OtherUser;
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

/** The contacts tab and the screens it opens, against the stand-in seeded with seeds/contacts.json. */
public class ContactsLocalSearchTest extends ContactsScreen {

    @Test
    public void theLocalSearchFiltersTheFriends() throws Exception {
        waitForFriends();
        touch(mMain.findViewById(R.id.sv_contact), 1);
        ContactsSearchListActivity search = mDriver.openNext(ContactsSearchListActivity.class);
        EditText field = (EditText) search.findViewById(R.id.sv_search_local);
        field.append("张");
        mDriver.idle();
        field.append("医");
        ListView result = (ListView) search.findViewById(R.id.lv_search_result);
        waitForCount(mDriver, result, 1);
        View row = result.getAdapter().getView(0, null, result);
        assertEquals("张医生", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(10004L, result.getAdapter().getItemId(0));
    }
}
