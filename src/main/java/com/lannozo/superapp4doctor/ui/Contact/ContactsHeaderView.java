package com.lannozo.superapp4doctor.ui.Contact;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lannozo.superapp4doctor.R;

/**
 * List header of the contact screens, from layout contacts_header_view: the search field
 * (sv_contact, a CustomEditText), the new-friend row (rl_item_new_friend, with the BadgeView
 * new_friend_badge), a divider (divider) and the group-chat row (rl_item_group_list). The owning
 * fragment finds these views by id and wires them up itself.
 */
public class ContactsHeaderView extends LinearLayout {

    public ContactsHeaderView(Context context) {
        super(context);
        init(context);
    }

    public ContactsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.contacts_header_view, this);
    }
}
