/*
 * Drives the friend search from the contacts tab through to a sent friend request. The search for
 * 刘 is checked at the StubServer: the keyword is under k and sessionKey is set. The single result
 * row then opens ContactInfoActivity, whose button leads to EditTextActivity. That activity's
 * result is handed back to ContactInfoActivity by hand, after which the f_o_a_r request and the
 * server state are checked. openSearch is also used by ContactsSearchNobodyTest.
 */
package com.lannozo.superapp4doctor.ui.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.ui.common.EditTextActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Searching a doctor by keyword from the contacts tab and asking him to be a friend. */
public class ContactsSearchTest extends ContactsScreen {

    @Test
    public void aDoctorFoundByKeywordGetsTheFriendRequest() throws Exception {
        ContactsSearchActivity search = openSearch(mDriver, mMain);
        ((EditText) search.findViewById(R.id.sv_search_friend)).setText("刘");
        search.findViewById(R.id.search).performClick();
        // Waits until the result screen shows up on the application's started-activity queue, so
        // openNext below has an activity to take.
        waitForStarted(ContactsSearchResultActivity.class);
        assertEquals("刘", server().requests("b_s_q_u_u").get(0).json.getString("k"));
        assertTrue(server().requests("b_s_q_u_u").get(0).sessionKey);
        ContactsSearchResultActivity results = mDriver.openNext(ContactsSearchResultActivity.class);
        ListView list = (ListView) results.findViewById(R.id.contracts_result_list);
        waitForCount(mDriver, list, 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("刘主任", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

        row.performClick();
        waitForStarted(ContactInfoActivity.class);
        final ContactInfoActivity info = mDriver.openNext(ContactInfoActivity.class);
        // The click is made only after the button reads 添加到通讯录, so it reaches that action and not
        // whatever the button showed earlier.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "添加到通讯录".equals(((TextView) info.findViewById(R.id.bt_start_chat)).getText().toString());
            }
        });
        info.findViewById(R.id.bt_start_chat).performClick();
        EditTextActivity edit = mDriver.openNext(EditTextActivity.class);
        edit.findViewById(R.id.toolbar_right_text).performClick();
        // The edit screen's result code and intent are delivered to ContactInfoActivity by hand
        // through its shadow, in place of the framework's result delivery. The toast and the
        // f_o_a_r request checked below both come after this step.
        shadowOf(info).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "发送成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // r_i holds 我是王医生, the text the edit screen submitted with nothing typed. u_f holds the
        // target id 10021, and the server then records a request to 10021 from 10001.
        JSONObject request = server().requests("f_o_a_r").get(0).json;
        assertEquals(10021L, request.getLong("u_f"));
        assertEquals("我是王医生", request.getString("r_i"));
        assertTrue(server().state().friendRequestsTo(10021L).containsKey(10001L));
    }

    /** The contacts tab's right menu opens the friend search. */
    static ContactsSearchActivity openSearch(com.lannozo.superapp4doctor.AppDriver driver,
            com.lannozo.superapp4doctor.activities.MainActivity main) {
        main.findViewById(R.id.right_menu).performClick();
        return driver.openNext(ContactsSearchActivity.class);
    }

    /**
     * Compares the class name of the next started intent's component with cls.
     * peekNextStartedActivity leaves the intent on the queue, so openNext can still take it
     * afterwards.
     */
    private void waitForStarted(final Class<? extends Activity> cls) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && next.getComponent() != null
                        && cls.getName().equals(next.getComponent().getClassName());
            }
        });
    }
}
