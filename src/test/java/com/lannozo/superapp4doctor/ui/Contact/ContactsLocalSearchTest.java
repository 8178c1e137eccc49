package com.lannozo.superapp4doctor.ui.Contact;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.model.Contact.ContactAbstract;
import com.lannozo.superapp4doctor.model.Contact.ContactEngine;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The local search of the contacts tab (ContactsSearchListActivity), seeds/contacts.json. */
public class ContactsLocalSearchTest extends ContactsScreen {

    @Test
    public void theFirstCharacterTypedFiltersTheFriends() throws Exception {
        waitForFriends();
        // the search screen copies its list (the doctors among the contacts, the user too) from
        // ContactEngine when it opens; the tab reloads the engine after the friends show, on a
        // thread of its own
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return doctorsInContactEngine().size() == 12;
            }
        });
        touch(mMain.findViewById(R.id.sv_contact), 1);
        ContactsSearchListActivity search = mDriver.openNext(ContactsSearchListActivity.class);
        ((EditText) search.findViewById(R.id.sv_search_local)).append("张");
        ListView result = (ListView) search.findViewById(R.id.lv_search_result);
        waitForCount(mDriver, result, 1);
        View row = result.getAdapter().getView(0, null, result);
        assertEquals("张医生", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(10004L, result.getAdapter().getItemId(0));
    }

    private static List<String> doctorsInContactEngine() {
        List<String> names = new ArrayList<String>();
        try {
            for (ContactAbstract contact : ContactEngine.getSingleInstance().getAllContactList()) {
                if (contact.getmContactType() == 1 && contact.getmDisplayName() != null) {
                    names.add(contact.getmDisplayName());
                }
            }
        } catch (java.util.ConcurrentModificationException e) {
            names.clear();   // the engine is still loading
        }
        return names;
    }
}
