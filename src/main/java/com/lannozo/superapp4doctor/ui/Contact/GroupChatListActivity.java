/*
 * Hosts GroupChatListFragment in the R.id.content container under a toolbar with a back button and
 * the group chat title. When the fragment reports a clicked item through OnClickItemListener, the
 * activity does not open the chat itself. Instead it broadcasts an action carrying type 6, the
 * item id and the name, then closes, leaving the receiver of that action to open the conversation.
 */
package com.lannozo.superapp4doctor.ui.Contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.ui.Contact.fragment.GroupChatListFragment;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.ui.common.FragmentMrg;

public class GroupChatListActivity extends BaseActivity implements GroupChatListFragment.OnClickItemListener {
    private GroupChatListActivity mContext;
    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
    GroupChatListFragment mGroupChatListFragment = new GroupChatListFragment();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat_list);
        mContext = this;
        initToolBar();
        FragmentMrg.toFragment(GroupChatListActivity.this, mGroupChatListFragment, R.id.content, false);
    }

    private void initToolBar() {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Routes through onBackPressed so the toolbar button closes the screen the same
                // way as the system back key, ending in the overridden finish.
                GroupChatListActivity.this.onBackPressed();
            }
        });
        mRigthTextToolBar.setTitle(R.string.contact_group_chat);
    }

    @Override
    public String getActiveShortName() {
        return "cn_act";
    }
    @Override
    public void finish() {
        super.finish();
        // Plays the left-in/right-out animation instead of the default on every close, including
        // the one in openGroupChat.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /****
     * 启动群聊
     * @param id 会话id
     * @param nickName 群显示昵称
     */
    void openGroupChat(final long id, final String nickName){
        // The receiver is addressed only by this action string; the extras "type", "uin" and
        // "name" must match the keys it reads.
        Intent intent = new Intent("main_activity.broadcast.action");
        intent.putExtra("type", 6);
        intent.putExtra("uin", id);
        intent.putExtra("name", nickName);
        sendBroadcast(intent);
        // Closes the list right after sending, returning the user to the screen that handles the
        // broadcast.
        finish();
    }
    @Override
    public void onClickItem(long id, String name, int groupType, int conversationType) {
        // groupType and conversationType are ignored; only id and name travel in the broadcast.
        openGroupChat(id, name);
    }
}
