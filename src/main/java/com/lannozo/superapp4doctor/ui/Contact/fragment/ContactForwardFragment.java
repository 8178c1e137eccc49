/*
 * Shows the user's contacts, limited to users of type 1, in a ListView under a header, so the
 * attached activity can pick a recipient; row taps, the read-only search box and the group-chat
 * entry are reported through OnContactClickItemListener. updateUserInfoList reads contact uins
 * from ContactsManager, puts cached users into mDoctorSet and asks UserInfoManager to fetch the
 * rest, whose results come back through onTaskComplete or onListTaskComplete. Every change ends in
 * nofityContactShow, which posts updateListView to the UI thread to copy the set into the list the
 * adapter shows. mShowListLock guards the set and the list, and the ContactsManager listener is
 * registered in onAttach and removed in onDetach.
 */
package com.lannozo.superapp4doctor.ui.Contact.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.tencent.qhcommlib.ui.BaseFragment;
import com.tencent.qhcommlib.ui.adapter.BaseListenScrollAdapter;
import com.tencent.qhcommlib.utils.FileLog;
import com.tencent.qhcommlib.utils.scheduler.SchedulerTask;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.model.Contact.ContactEngine;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.ui.Contact.ContactsHeaderView;
import com.lannozo.superapp4doctor.ui.Contact.adapter.ContactAdapter;
import com.lannozo.superapp4doctor.utils.ContactsManager;
import com.lannozo.superapp4doctor.views.CustomEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ContactForwardFragment extends BaseFragment implements AdapterView.OnItemClickListener, UserInfoManager.IUserManagerTaskListener, ContactsManager.IContactListener {

    private static final String TAG = ContactForwardFragment.class.getSimpleName();
    public final static int HEAD_ITEM_NEW_FRIEND = 1;
    public final static int HEAD_ITEM_GROUP_CHAT = 2;
    /**
     * Codes passed to onClickHead so the activity knows which header entry was tapped; this
     * fragment sends HEAD_ITEM_GROUP_CHAT and HEAD_ITEM_SEARCH.
     */
    public final static int HEAD_ITEM_SEARCH = 3;

    private ListView mListView;
    private ContactsHeaderView mHeaderView;
    private CustomEditText mSearchView;
    private RelativeLayout mNewFriendLayout;
    private RelativeLayout mGroupChatLayout;
    private View mDivider;
    private ContactAdapter mAdapter;
    /**
     * Self reference set in onLaunch, for use inside anonymous classes where this means the inner
     * object.
     */
    private ContactForwardFragment mThis;
    /**
     * Guards mDoctorSet and mDoctorList. They are written from task callbacks and scheduler
     * tasks and read on the UI thread.
     */
    private Object mShowListLock = new Object();
    /**
     * The same list instance is handed to the adapter in init and is refilled in place by
     * updateListView.
     */
    private List<User> mDoctorList = new ArrayList<>();
    /**
     * Collects users by User equality, so a user reported by several sources appears once.
     */
    private Set<User> mDoctorSet = new HashSet<>();
    private InputMethodManager imm;

    /**
     * value is a single fetched uin; the user is re-read from the cache and the list is refreshed.
     */
    @Override
    public void onTaskComplete(int nTaskId, long value) {
        updateSingleShowData(value);
        nofityContactShow();
    }

    @Override
    public void onListTaskComplete(int nTaskId, List<Long> valueList) {
        // A null result list is ignored and triggers no refresh.
        if (valueList != null) {
            updateShowData(valueList);
            nofityContactShow();
        }
    }

    /**
     * An equal entry is removed first because HashSet.add would keep the old object; users whose
     * type is not 1 are dropped, which also removes a stale entry for them.
     */
    private void addUser(User user){
        if(user != null){
            synchronized (mShowListLock) {
                if (mDoctorSet.contains(user)) {
                    mDoctorSet.remove(user);
                }

                if (user.getUserType() == 1) {
                    mDoctorSet.add(user);
                }
            }
        }
    }

    private void updateSingleShowData(Long value) {
        User user = ChatStorageWrapper.instance().getUserInCache(value);
        if(user != null) {
            addUser(user);
        }
    }

    private void updateShowData(List<Long> valueList) {
        for (long value : valueList) {
            User user = ChatStorageWrapper.instance().getUserInCache(value);
            if(user != null) {
                addUser(user);
            }
        }
        nofityContactShow();
    }

    @Override
    public void onLoadComplete() {
        refesh();
    }

    /**
     * Runs on the scheduler at high priority: rebuild the set from ContactsManager, ask
     * ContactEngine to reload, then post a UI refresh.
     */
    public void refesh() {
        TaskSchedulerManager.getInstance().push(TaskSchedulerManager.getInstance().allocIndex(), new SchedulerTask(SchedulerTask.Priority.HIGH) {
            @Override
            public void run() {
                updateUserInfoList();
                ContactEngine.getSingleInstance().ansyReloadContact(null);
                nofityContactShow();
            }
        });
    }

    boolean mCreateView = false;

    @Override
    public int getViewLayoutId() {
        return R.layout.fragment_contact_select_forward;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onLaunch() {
        // The header is added before init sets the adapter, since ListView on older platform
        // versions rejects headers added after an adapter.
        mThis = this;
        mHeaderView = new ContactsHeaderView(getContext());
        mListView = (ListView) findViewById(R.id.lv_contact);
        mListView.addHeaderView(mHeaderView);
        findView();
        init();
        // Fills the set from the cache at once and posts a first refresh; users not yet cached
        // appear later through the task callbacks.
        updateUserInfoList();
        nofityContactShow();
    }

    protected void findView() {
        mSearchView = (CustomEditText) findViewById(R.id.sv_contact);
        mGroupChatLayout = (RelativeLayout) findViewById(R.id.rl_item_group_list);
        mDivider = findViewById(R.id.divider);
        mNewFriendLayout = (RelativeLayout) findViewById(R.id.rl_item_new_friend);
        mCreateView = true;
    }

    protected void showSearchListPage() {
        try {
            // The activity must implement OnContactClickItemListener; if it does not, the tap is
            // only logged.
            OnContactClickItemListener clickListener = (OnContactClickItemListener) getActivity();
            clickListener.onClickHead(HEAD_ITEM_SEARCH);
        } catch (ClassCastException e) {
            Log.d(TAG, "attached activity not implement OnClickItemListener interface");
        }
    }

    protected void init() {
        // The adapter is given mDoctorList itself, so updateListView's in-place refill is what it
        // displays.
        mAdapter = new ContactAdapter(getActivity(), new ArrayList<>(), mDoctorList, false, null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(new FollowerScrollListener());

        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchListPage();
            }
        });
        mSearchView.setOnSearchClickListener(new CustomEditText.OnSearchClickListener() {
            @Override
            public void onSearchClick(View view) {
                showSearchListPage();
            }

            @Override
            public void onFocusChange(boolean b) {
                if(b) {
                    showSearchListPage();
                }
            }
        });

        // Removing the key listener makes the field non-editable; taps, search clicks and gaining
        // focus open the separate search page instead.
        mSearchView.setKeyListener(null);
        mGroupChatLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showGroupChatList();
            }
        });

        // This screen has no new-friend entry, so that row and its divider are hidden.
        mDivider.setVisibility(View.GONE);
        mNewFriendLayout.setVisibility(View.GONE);
    }

    protected void showGroupChatList() {
        try{
            OnContactClickItemListener itemClickListener = (OnContactClickItemListener)getActivity();
            itemClickListener.onClickHead(HEAD_ITEM_GROUP_CHAT);
        }catch (ClassCastException e){
            Log.d(TAG, "attached activity not implement OnClickItemListener interface");
        }
    }

    protected void notifyOnClickItem(long uin) {
        try {
            OnContactClickItemListener clickListener = (OnContactClickItemListener) getActivity();
            User user = ChatStorageWrapper.instance().getUserInCache(uin);
            if (user != null && clickListener != null) {
                // The row id is used as a uin; nothing is sent if the user is not cached. Position
                // is always -1 and userType 1 here.
                clickListener.onClickItem(uin, user.getNotNullNickName(), -1, 1);
            }
        } catch (ClassCastException e) {
            Log.d(TAG, "attached activity not implement OnClickItemListener interface");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with the removal in onDetach, so ContactsManager never calls a detached fragment.
        ContactsManager.getInstance().addContactListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ContactsManager.getInstance().removeContactListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent();
        switch (parent.getId()) {
            case R.id.lv_contact:
                notifyOnClickItem(id);
                break;
            default:
                break;
        }
    }

    private void updateUserInfoList(){
        // The set is cleared and rebuilt: cached users are added directly, while uins with no
        // cached user or with user type -1 are collected and fetched in one list task, whose
        // result arrives in onListTaskComplete.
        Set<Long> friendList = ContactsManager.getInstance().getContacts();
        synchronized (mShowListLock) {
            mDoctorSet.clear();
        }
        List<Long> updateLists = new LinkedList<>();
        for (Long uin : friendList) {
            User user = ChatStorageWrapper.instance().getUserInCache(uin);
            if (user != null) {
                if (user.getUserType() == -1) {
                    updateLists.add(uin);
                } else {
                    addUser(user);
                }
            } else {
                updateLists.add(uin);
            }
        }
        UserInfoManager.getInstance().postGetUserListInfoTask(updateLists, this);
    }

    private void ansyupdateListView(final int selectedId, final boolean changeList) {
        TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nofityContactShow();
            }
        });
    }

    /**
     * Only R.id.rb_doctor is handled. The list is refilled from the set on every call, and its
     * order follows the HashSet's iteration.
     */
    private void updateListView(int selectedId, boolean changeList) {
        // The inner synchronized block re-enters the same monitor, which Java allows; the whole
        // refill runs under the lock.
        synchronized (mShowListLock) {
            switch (selectedId) {
                case R.id.rb_doctor:
                    if (changeList) {
                        mListView.setAdapter(mAdapter);
                    }
                    synchronized (mShowListLock) {
                        mDoctorList.clear();
                        mDoctorList.addAll(mDoctorSet);
                    }
                    // The adapter receives the same list object it was built with, now holding the
                    // set's current contents.
                    mAdapter.setData(mDoctorList, true);
                    break;
                default:
                    break;
            }
        }
    }

    private void nofityContactShow() {
        // Callbacks can arrive after the fragment is detached; refreshing then is skipped and
        // logged.
        if (!isAdded()) {
            FileLog.logError("contact-nofityContactShow is not add()");
            return;
        }
        // updateListView touches the ListView and adapter, so it is posted to the UI thread;
        // callers may be task or scheduler threads.
        TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateListView(R.id.rb_doctor, false);
            }
        });
    }

    private void confirmUserAddApplication(final long uin) {
        TaskSchedulerManager.getInstance().push(1, new SchedulerTask(SchedulerTask.Priority.HIGH) {
            @Override
            public void run() {
                UserInfoManager.getInstance().excuteGetUserInfoTask(uin, mThis);
            }
        });
    }

    class FollowerScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        	// Only a BaseListenScrollAdapter (ContactAdapter) receives the scroll state; any other
        	// adapter is ignored. A header wrapper is unwrapped first.
        	Object listAdapter = view.getAdapter();
        	if(listAdapter instanceof HeaderViewListAdapter){
        		listAdapter = ((HeaderViewListAdapter)listAdapter).getWrappedAdapter();
        	}
        	if(listAdapter instanceof BaseListenScrollAdapter){
        		BaseListenScrollAdapter adapter = (BaseListenScrollAdapter)listAdapter;
        		adapter.setScrollState(view, scrollState);
        	}
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }

    /**
     * Implemented by the host activity; this fragment casts getActivity() to it, and onClickItem
     * receives the uin, a non-null nickname, position -1 and userType 1.
     */
    public interface OnContactClickItemListener {
        public void onClickItem(long uin, String nickName, int position, int userType);
        public void onClickHead(int index);
    }
}
