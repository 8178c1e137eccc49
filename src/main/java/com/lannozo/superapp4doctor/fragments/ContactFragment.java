/*
 * Builds the contacts page: a list with a header, an alphabet side bar, a read-only search box
 * that opens a search screen, and rows leading to the new-friend and group-chat screens. refesh,
 * run on the first onPageShow and on onLoadComplete, reads contact ids from ContactsManager, sorts
 * cached users by type through addUser and hands missing or incomplete ones to UserInfoManager,
 * whose callbacks sort them in later. Every update ends in nofityContactShow, which redraws only
 * the doctor list. A badge counts new friend requests and is cleared when their page opens or an
 * add result returns.
 */
package com.lannozo.superapp4doctor.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.BaseFragment;
import com.tencent.qhcommlib.ui.adapter.BaseListenScrollAdapter;
import com.tencent.qhcommlib.utils.FileLog;
import com.tencent.qhcommlib.utils.scheduler.SchedulerTask;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.model.Contact.ContactEngine;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.ui.BadgeView;
import com.lannozo.superapp4doctor.ui.Contact.ContactInfoActivity;
import com.lannozo.superapp4doctor.ui.Contact.ContactsHeaderView;
import com.lannozo.superapp4doctor.ui.Contact.ContactsNewActivity;
import com.lannozo.superapp4doctor.ui.Contact.ContactsSearchListActivity;
import com.lannozo.superapp4doctor.ui.Contact.GroupChatListActivity;
import com.lannozo.superapp4doctor.ui.Contact.adapter.ContactAdapter;
import com.lannozo.superapp4doctor.utils.ContactsManager;
import com.lannozo.superapp4doctor.views.CustomEditText;
import com.lannozo.superapp4doctor.views.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Shows the doctor contacts. Contact data is gathered on scheduler and pool threads into
 * mDoctorSet and mPatientSet, then copied into the displayed lists on the UI thread.
 */
public class ContactFragment extends BaseFragment implements
        AdapterView.OnItemClickListener ,UserInfoManager.IUserManagerTaskListener,
        ContactsManager.IContactListener
{

    private static final String TAG = ContactFragment.class
            .getSimpleName();

    /**
     * Extra key that onActivityResult reads the added user's uin from; a missing extra yields 0.
     */
    public final static String KEY_UIN = "key_uin";
    private enum LIST_TYPE{CONTACT, FOLLOWER , ALL}

    private RelativeLayout mNewFriendLayout;
    private RelativeLayout mGroupChatLayout;

    private MainActivity mainActivity;

    private QuickAlphabeticBar mSideBar;
    private TextView mTvMask;
    private BadgeView mTvNewCount;
    private CustomEditText mSearchView;
    private ListView mListView;
    private ContactsHeaderView mHeaderView;

    /**
     * Guards both sets and their copies into the display lists, because scheduler tasks write the
     * sets while updateListView copies them on the UI thread.
     */
    private Object mShowListLock = new Object() ;
    private List<User> mDoctorList = new ArrayList<User>();
    private List<User> mPatientList = new ArrayList<User>();
    private List<User> mReservedList = new ArrayList<User>();
    /**
     * Duplicate detection in these sets depends on User's equality.
     */
    private Set<User> mDoctorSet = new HashSet<User>() ;
    private Set<User> mPatientSet = new HashSet<User>() ;
    private ContactAdapter mAdapter;
    private InputMethodManager imm;
    /**
     * Set by the first onPageShow, so that automatic refresh runs once per fragment instance;
     * later updates come through the listener callbacks.
     */
    private boolean mPageInitialized = false ;

    /**
     * Lets the anonymous task in confirmUserAddApplication pass this fragment as the listener; it
     * is assigned in onLaunch and is null before then.
     */
    private ContactFragment mThis ;

    public final static int REQUEST_CODE_ADD_CONTACT = 1 ;

    /**
     * Registered in onAttach; each friend-added notification recounts new friends on a scheduler
     * task and then updates the badge.
     */
    private ContactsManager.OnFriendNotifyListener mContactListener
            = new ContactsManager.OnFriendNotifyListener() {

        @Override
        public void onAddFriend() {
            asynUpdateNewIcon();
        }
    };

    /**
     * Handles the result of a single-user fetch, such as the one confirmUserAddApplication starts:
     * the cached user is sorted into a set and the list is redrawn. If the user is not in the
     * cache, only the redraw happens.
     */
    @Override
    public void onTaskComplete(int nTaskId, long userId) {
        updateSingleShowData(userId);
        nofityContactShow();
    }

    /**
     * A null list is ignored; ids whose user is still not cached are skipped by updateShowData.
     */
    @Override
    public void onListTaskComplete(int nTaskId, final List<Long> userList) {
        if (userList != null) {
            updateShowData(userList);
            nofityContactShow();
        }

    }

    /**
     * Removing the user from both sets first lets an equal user whose type changed move between
     * sets, and the new object replaces the old one. For example, a user stored as type 0 who
     * arrives as type 1 leaves mPatientSet and joins mDoctorSet. Any other type, such as -1,
     * leaves the user in neither set.
     */
    private void addUser(User user) {
        if (user != null) {
            synchronized (mShowListLock) {
                if(mDoctorSet.contains(user))
                {
                    mDoctorSet.remove(user) ;
                }
                if(mPatientSet.contains(user))
                {
                    mPatientSet.remove(user) ;
                }
                // 1: doctor, 0: patient
                if (user.getUserType() == 1)
                {
                    mDoctorSet.add(user);
                }
                else if(user.getUserType() == 0)
                {
                    mPatientSet.add(user) ;
                }
            }
        }
    }

    private void updateSingleShowData(Long id) {

        User user = ChatStorageWrapper.instance().getUserInCache(id);
        if (user != null) {
            addUser(user);
        }
    }

    /**
     * Unboxes each Long in the loop, so a null entry in the list throws.
     */
    private void updateShowData(List<Long> userList)
    {

        for (long uin : userList) {
            User user = ChatStorageWrapper.instance().getUserInCache(uin);
            if (user != null) {
                addUser(user) ;
            }
        }

        nofityContactShow();
    }

    @Override
    public void onLoadComplete() {
        refesh();
    }

    /**
     * Rebuilds the sets from the current contact ids on a high-priority scheduler task, then asks
     * ContactEngine to reload contacts and posts a redraw.
     */
    public void refesh() {
        TaskSchedulerManager.getInstance().push(TaskSchedulerManager.getInstance().allocIndex(),
                new SchedulerTask(SchedulerTask.Priority.HIGH) {
            @Override
            public void run() {
                //在异步线程更新联系人列表

                updateUserInfoList() ;
                ContactEngine.getSingleInstance().ansyReloadContact(null);
                nofityContactShow();

            }
        }) ;
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.fragment_contacts;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }


    /**
     * findView must run before init, because init attaches listeners to the views it looks up. The
     * header is added before init calls setAdapter; before Android 4.4, ListView throws if a
     * header is added after an adapter is set.
     */
    @Override
    public void onLaunch() {

        mainActivity  = (MainActivity) getActivity() ;

        mThis = this ;
        mHeaderView = new ContactsHeaderView(getContext());

        mListView = (ListView) findViewById(R.id.lv_contact);
        mListView.addHeaderView(mHeaderView) ;

        findView();

        init();

        AppCore.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // ContactsManager.load runs on the app thread pool rather than the UI thread.
                ContactsManager.getInstance().load();
            }
        }) ;
    }

    /**
     * Set to true once findView has looked up the views.
     */
    boolean mCreateView = false;

    protected void findView() {
        mTvNewCount = (BadgeView) findViewById(R.id.new_friend_badge);
        mTvMask = (TextView) findViewById(R.id.tv_alphabet);
        mSideBar = (QuickAlphabeticBar) findViewById(R.id.quick_alphabetic_bar);
        mSearchView = (CustomEditText) findViewById(R.id.sv_contact);


        mNewFriendLayout = (RelativeLayout) findViewById(R.id.rl_item_new_friend);
        mGroupChatLayout = (RelativeLayout)  findViewById(R.id.rl_item_group_list);


        mCreateView = true;

    }


    protected void showSearchListPage() {
        Intent intent = new Intent(getActivity(), ContactsSearchListActivity.class);
        // With NO_HISTORY the search activity is dropped from the back stack once the user leaves
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.pop_in,R.anim.pop_out);
    }


    protected void init() {

        // The adapter starts on mDoctorList, which stays empty until the first updateListView
        // copies mDoctorSet into it.
        mAdapter = new ContactAdapter(getActivity(), mReservedList, mDoctorList, false, null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(new FollowerScrollListener());

        mSideBar.setOnTouchingLetterChangedListener(new QuickAlphabeticBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                mTvMask.setText(s);
                // Adds the header count because list positions include the header row while the
                // adapter's section positions do not; for example, a section starting at adapter
                // row 5 is list position 6 with one header.
                mListView.setSelectionFromTop(
                        mAdapter.getPositionForSection(s.charAt(0)) + mListView.getHeaderViewsCount(), 0);
            }
        });

        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // A touch down opens the search page, and returning false lets the view handle the touch
        // as usual. Together with setKeyListener(null) below, the box accepts no typing and serves
        // only to open the search screen.
        mSearchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showSearchListPage();
                }
                return false;
            }
        });

        mSearchView.setOnSearchClickListener(new CustomEditText.OnSearchClickListener() {
            @Override
            public void onSearchClick(View view) {
            }

            @Override
            public void onFocusChange(boolean hasFocus) {
            }
        });
        mSearchView.setKeyListener(null);

        mNewFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewFriendPage();
            }
        }) ;

        mGroupChatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGroupChatList();
            }
        });
    }

    protected void showGroupChatList()
    {
        Intent intent = new Intent(getActivity(), GroupChatListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }

    protected void  showNewFriendPage()
    {
        Intent intent = new Intent(getActivity(), ContactsNewActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
        // The badge is cleared as soon as the new-friend screen is started.
        clearNewFriendBadge() ;
    }

    /**
     * This registration is undone in onDetach, so contact callbacks reach the fragment only while
     * it is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContactsManager.getInstance().addFriendNotifyListener(mContactListener);
        ContactsManager.getInstance().addContactListener(this);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        ContactsManager.getInstance().removeFriendNotifyListener(mContactListener);
        ContactsManager.getInstance().removeContactListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The adapter's item id is passed on as the "uin" extra. The transition is applied even when a
     * click falls to the default branch.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent();
        switch (adapterView.getId()) {
            case R.id.lv_contact:
                intent.setClass(getActivity(), ContactInfoActivity.class);
                intent.putExtra("uin", id);
                startActivity(intent);
                break;
            default:
                break;
        }
        getActivity().overridePendingTransition(
                R.anim.activity_right_in, R.anim.activity_left_out);
    }

    /**
     * Passes each scroll-state change on to the adapter when it is a BaseListenScrollAdapter;
     * onScroll does nothing.
     */
    class FollowerScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The list wraps its adapter for the header view, so it is unwrapped first.
            Object listAdapter = view.getAdapter();
            if (listAdapter instanceof HeaderViewListAdapter) {
                listAdapter = ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
            }
            if (listAdapter instanceof BaseListenScrollAdapter) {
                BaseListenScrollAdapter adapter = (BaseListenScrollAdapter) listAdapter;
                adapter.setScrollState(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {

        }
    }

    /**
     * The UI work is posted to the UI thread. A count of 0 or less leaves the badge and the main
     * activity untouched, so zeroing happens only through clearNewFriendBadge.
     */
    private void notifySetNewCount(final long count) {
        TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (count > 0) {
                    mTvNewCount.setBadgeText(count);
                    mTvNewCount.setVisibility(View.VISIBLE);


                    if(mainActivity != null) {
                        mainActivity.onUnreadContact(count);
                    }
                }
            }
        });
    }

    /**
     * The count is read on a scheduler task, and notifySetNewCount posts only the view update to
     * the UI thread.
     */
    private void asynUpdateNewIcon() {
        TaskSchedulerManager.getInstance().push(TaskSchedulerManager.getInstance().allocIndex(),
                new SchedulerTask(SchedulerTask.Priority.HIGH) {
            @Override
            public void run() {
                updateNewIcon() ;
            }
        });
    }

    private void updateNewIcon() {
        long count = ContactsManager.getInstance().getNewFriendAddCount() ;
        notifySetNewCount(count);
    }


    /**
     * Clears both sets, then for every contact id either adds the cached user or queues the id
     * when the user is missing or has type -1. The queued ids go to UserInfoManager in one list
     * task with this fragment as listener. For example, with contacts {1,2,3}, where 1 is cached
     * as a doctor, 2 is cached with type -1 and 3 is not cached, mDoctorSet gets user 1 and ids 2
     * and 3 are fetched. A redraw that runs between the clear and the re-adding shows fewer users.
     */
    private void updateUserInfoList()
    {
        Set<Long> friendList = ContactsManager.getInstance().getContacts() ;
        synchronized (mShowListLock) {
            mDoctorSet.clear();
            mPatientSet.clear();
        }

        List<Long> updateLists = new LinkedList<Long>() ;

        for(Long id :friendList) {
            //本地数据库不存在，或者用户信息不完整
            User user = ChatStorageWrapper.instance().getUserInCache(id);
            if (user != null ) {
                if (user.getUserType() != -1) {
                    addUser(user);
                } else {
                    updateLists.add(id);
                }
            }
            else {
                updateLists.add(id) ;
            }
        }

        UserInfoManager.getInstance().postGetUserListInfoTask(updateLists, this);
    }


    private void ansyupdateListView(final int selectedId,final boolean changeList) {
        TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nofityContactShow() ;
            }
        });
    }

    /**
     * Must run on the UI thread because it touches mListView and the adapter. nofityContactShow
     * always passes rb_doctor and false, so from this class only the doctor branch runs and
     * setAdapter is not called. Each call rebuilds the list in HashSet iteration order, which is
     * unspecified.
     */
    private void updateListView(final int selectedId, final boolean changeList) {
        // The nested synchronized blocks re-enter the same lock, which Java allows. A display list
        // is rebuilt from its set on every call.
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
                    mAdapter.setData(mDoctorList, true);
                    break;
                case R.id.rb_patient:
                    if (changeList) {
                        mListView.setAdapter(mAdapter);
                    }
                    synchronized (mShowListLock) {
                        mPatientList.clear();
                        mPatientList.addAll(mPatientSet);
                    }
                    mAdapter.setData(mPatientList, false);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Can be called from any thread, since the redraw is posted to the UI thread. When the
     * fragment is not added it only logs and draws nothing, which keeps late callbacks from
     * touching a detached view.
     */
    private void nofityContactShow() {

        if(!this.isAdded())
        {
            FileLog.logError("contact-nofityContactShow is not add()");
        }
        else {
            TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateListView(R.id.rb_doctor, false);
                }
            });
        }
    }

    /**
     * For an OK result the returned user is fetched, which needs data to be non-null; the badge is
     * cleared whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_CODE_ADD_CONTACT:
                if(resultCode == Activity.RESULT_OK)
                {
                   long uin =  data.getLongExtra(KEY_UIN,0L) ;
                    confirmUserAddApplication(uin) ;
                }
                clearNewFriendBadge() ;
                break;

            default:
                break;
        }
    }

    /**
     * The task is pushed to scheduler index 1, not to an index from allocIndex as in refesh and
     * asynUpdateNewIcon. The fetched user comes back through mThis as the task listener.
     */
    private void confirmUserAddApplication(final long uin)
    {
        TaskSchedulerManager.getInstance().push(1,
                new SchedulerTask(SchedulerTask.Priority.HIGH) {
            @Override
            public void run() {
                UserInfoManager.getInstance().excuteGetUserInfoTask(uin,mThis)  ;
            }
        }) ;
    }
    /**
     * Posted to the UI thread; it sets this fragment's badge text and the main activity's unread
     * contact count to 0.
     */
    private void clearNewFriendBadge()
    {
        TaskSchedulerManager.getInstance().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                mTvNewCount.setBadgeText(0L);
                if(mainActivity != null) {
                    mainActivity.onUnreadContact(0L);
                }
            }
        });
    }

    /**
     * Each show reports 0 unread contacts to the main activity, while this fragment's own badge
     * keeps its value.
     */
    @Override
    public void onPageShow()  {
        if(!mPageInitialized)
        {
            refesh();
            mPageInitialized = true ;
        }

        if(mainActivity != null) {
            mainActivity.onUnreadContact(0L);
        }
    }


}
