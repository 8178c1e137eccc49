/*
 * Lets the user pick a forwarding target from contacts, group chats or search, then returns the
 * choice to the calling activity. The contact fragment is shown first, and its header clicks swap
 * in the group-chat list or a search fragment. Item clicks from all three fragments arrive at
 * onClickItem. Each pick is confirmed in a dialog before it is written into the result intent and
 * the activity finishes with a slide-out animation.
 */
package com.lannozo.superapp4doctor.ui.Contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.ui.Contact.fragment.ContactForwardFragment;
import com.lannozo.superapp4doctor.ui.Contact.fragment.ContactsSearchFragment;
import com.lannozo.superapp4doctor.ui.Contact.fragment.GroupChatListFragment;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.ui.common.FragmentMrg;

public class ContactForwardSelectActivity extends BaseActivity implements ContactForwardFragment.OnContactClickItemListener, GroupChatListFragment.OnClickItemListener, ContactsSearchFragment.OnSearchClickItemListener {

    private Context mContext;

    /**
     * A single toolbar helper; its title changes when the group-chat list opens and is reset on
     * back.
     */
    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);

    /**
     * Both fragments are created along with the activity and reused, so reopening the group-chat
     * list shows the same instance.
     */
    ContactForwardFragment mContactFragment = new ContactForwardFragment();
    GroupChatListFragment mGroupChatListFragment = new GroupChatListFragment();

    @Override
    public String getActiveShortName() {
        return "cn_act";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_forward_select);
        mContext = this;
        initToolBar();
        findView();
        init();

        // Places the contact list in the content container as the first screen.
        FragmentMrg.toFragment(this, mContactFragment, R.id.content, false);
    }

    private void initToolBar() {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mRigthTextToolBar.setTitle(R.string.contact_forward_select);
    }

    private void findView() {
    }

    private void init() {
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every finish, including the one that follows a confirmed selection.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    public void onBackPressed() {
        // The title is reset before the fragment is popped, because opening the group-chat list
        // replaced it.
        mRigthTextToolBar.setTitle(R.string.contact_forward_select);
        super.onBackPressed();
    }

    @Override
    public void onClickHead(int type) {
        // Type 2 opens the group-chat list and retitles the toolbar, type 3 opens a new search
        // fragment, and any other type is ignored.
        if (2 == type) {
            FragmentMrg.toFragment(this, mGroupChatListFragment, true, true);
            mRigthTextToolBar.setTitle(R.string.contact_group_chat);
        } else if (3 == type){
            ContactsSearchFragment searchFragment = new ContactsSearchFragment();
            FragmentMrg.toFragment(this, searchFragment, true ,false);
        }
    }

    @Override
    public void onClickItem( long nUin, String strName, int iGroupType, int iType) {
        // All three fragment listeners end up here; no result is set until the dialog is
        // confirmed.
        checkSelect(nUin, strName, iGroupType, iType);
    }

    private void setSelectResult(long nUin, String strName, int iGroupType, int iType) {
        // Copying the launching intent keeps the caller's extras in the result next to the four
        // conversation fields.
        Intent intent = new Intent(getIntent());
        intent.putExtra("conversation_id", nUin);
        intent.putExtra("conversation_type", iType);
        intent.putExtra("group_type", iGroupType);
        intent.putExtra("conversation_name", strName);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void checkSelect( final long nUin, final String strName, final int iGroupType, final int iType) {
        StringBuffer sb = new StringBuffer();
        sb.append("确定发送给");
        // The title asks to confirm sending to the chosen name, which is shown as the message. The
        // positive button only dismisses the dialog, and the negative button confirms the
        // selection.
        Dialog dialog = new AlertDialog.Builder(this).setTitle(sb.toString()).setMessage(strName).setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton("确定", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        setSelectResult(nUin, strName, iGroupType, iType);
                    }

                }).create();

        // Tapping outside the dialog closes it without setting a result.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
