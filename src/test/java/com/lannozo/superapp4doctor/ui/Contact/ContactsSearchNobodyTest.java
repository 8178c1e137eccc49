/*
 * Checks that a friend search for 赵, which matches nobody in the contacts seed, shows the toast
 * 用户不存在. It also checks that the keyword was sent under k in the first b_s_q_u_u request and that
 * no activity was started.
 */
package com.lannozo.superapp4doctor.ui.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.lannozo.superapp4doctor.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The friend search with a keyword that matches nobody. */
public class ContactsSearchNobodyTest extends ContactsScreen {

    @Test
    public void aKeywordThatMatchesNobodyShowsUserDoesNotExist() throws Exception {
        ContactsSearchActivity search = ContactsSearchTest.openSearch(mDriver, mMain);
        ((EditText) search.findViewById(R.id.sv_search_friend)).setText("赵");
        // Clears earlier toasts, so the wait below ends only on a toast raised after this click.
        ShadowToast.reset();
        search.findViewById(R.id.search).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
        assertEquals("赵", server().requests("b_s_q_u_u").get(0).json.getString("k"));
        // peekNextStartedActivity gives null when nothing was started, so no result screen opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
