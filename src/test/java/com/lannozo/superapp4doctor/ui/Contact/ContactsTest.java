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

/** The contacts tab and the screens it opens, against the stand-in seeded with seeds/contacts.json. */
public class ContactsTest extends ContactsScreen {

    @Test
    public void theTabListsTheFriendsByPinyinAndTheLetterBarJumps() throws Exception {
        waitForFriends();
        ListView list = (ListView) mMain.findViewById(R.id.lv_contact);
        assertEquals(10001L, server().requests("f_o_q").get(0).json.getLong("u_u"));
        List<String> names = names(list);
        // the doctor friends and the user, by first pinyin letter; the patient friend is not a doctor
        assertEquals("安医生", names.get(0));
        assertEquals("白医生", names.get(1));
        assertEquals("陈医生", names.get(2));
        assertEquals("李护士", names.get(6));
        assertEquals("张医生", names.get(11));
        assertTrue(names.contains("王医生") && !names.contains("张三"));
        // the tab is no pick list: its rows show no check box (ContactAdapter shows it in pick mode)
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.btn_check).getVisibility());

        View bar = mMain.findViewById(R.id.quick_alphabetic_bar);
        touch(bar, bar.getHeight() / 27f * 1.5f);    // "B"
        mDriver.idle();
        layOut();
        assertEquals("B", ((TextView) mMain.findViewById(R.id.tv_alphabet)).getText().toString());
    }
}
