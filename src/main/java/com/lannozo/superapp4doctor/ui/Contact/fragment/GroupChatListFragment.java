/*
 * Shows the groups the current user still belongs to as a list. onLaunch binds the list view,
 * attaches an adapter backed by mListData, then reads groups on a pool thread and copies the
 * result into mListData on the main thread. Each row carries its own click listener that passes
 * the group's id, name and type to the hosting activity when it implements OnClickItemListener.
 */
package com.lannozo.superapp4doctor.ui.Contact.fragment;

import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseFragment;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.ui.Contact.adapter.GroupChatItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class GroupChatListFragment extends BaseFragment {
    private static final String TAG = GroupChatListFragment.class.getSimpleName();
    private ListView mGroupChatListView;
    private GroupChatItemAdapter mAdapter;
    /**
     * Shared with the adapter as its backing list; it is cleared and refilled only inside the
     * main-thread callback of ansyinitData.
     */
    private List<GroupChatItemAdapter.GroupChatItem> mListData = new ArrayList<>();

    @Override
    public void onLaunch(){
        super.onLaunch();
        findView();
        init();
        ansyinitData();
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.fragment_contact_group_chat_list;
    }

    private void findView(){
        mGroupChatListView = (ListView) findViewById(R.id.contacts_group_chat_list);
    }

    private void init(){
        mAdapter = new GroupChatItemAdapter(getContext(),mListData);
        mGroupChatListView.setAdapter(mAdapter);
    }

    /**
     * The storage read in initData runs on the app thread pool; only the swap into mListData is
     * posted to the main thread, where the adapter's list is changed.
     */
    private void ansyinitData(){
        AppCore.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final List<GroupChatItemAdapter.GroupChatItem> dataList = initData();
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first makes a repeated load replace the rows rather than append
                        // duplicates.
                        mListData.clear();
                        mListData.addAll(dataList);
                        mAdapter.setData(mListData);
                    }
                });

            }
        });
    }

    private List<GroupChatItemAdapter.GroupChatItem> initData(){
        List<Group> groupList = ChatStorageWrapper.instance().getGroup();
        List<GroupChatItemAdapter.GroupChatItem> dataList = new ArrayList<>();
        for (Group groupInfo : groupList) {
            // Groups whose type is 2 are left out of this list.
            if ( groupInfo.getGroupType() == 2 ) {
                continue;
            }
            // With a join time of 100 and an exit time of 200 the check below skips the group; an
            // exit time of 0, or any exit not later than the join, keeps it, so a user who
            // rejoined after leaving sees the group again.
            GroupMember myInfo = groupInfo.getSpecificMember(LocalStorage.getCurUin());
            // skip groups the current user is not in or has left
            if (null == myInfo || myInfo.getExitTime() > myInfo.getJoinTime() ) {
                continue;
            }
            // Declared final so the click listener below can read this row's fields when it is
            // tapped.
            final GroupChatItemAdapter.GroupChatItem item = new  GroupChatItemAdapter.GroupChatItem();
            item.groupChatName = groupInfo.getName();
            item.uin = groupInfo.getId();
            item.groupType = groupInfo.getGroupType();
            item.itemOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A host that does not implement the interface throws ClassCastException
                        // here, which is caught and logged, so the tap does nothing.
                        OnClickItemListener listener = (OnClickItemListener) getActivity();
                        // The last argument is always 0 from this list.
                        listener.onClickItem(item.uin, item.groupChatName, item.groupType, 0);
                    } catch (ClassCastException e) {
                        Log.d(TAG, "attached activity not implement OnClickItemListener interface");
                    }
                }
            };
            dataList.add(item);

        }
        return dataList;
    }

    public interface OnClickItemListener {
        void onClickItem(long uin, String groupChatName, int groupType, int groupCharCode);
    }
}
