/*
 * Shows the fan-management screen: a list of fan groups and individual fans, with a letter label
 * row for each fan, built from FunsGroupDataManager data. The activity registers as that manager's
 * listener and asks it to refresh the group list. Each completion callback rebuilds the rows on a
 * scheduler task: the worker fills the shared mListDataSet, copies it to a snapshot, and hands the
 * snapshot to the main thread, which replaces mListData and passes it to the adapter. Tapping a
 * row opens a group or fan detail screen, and the toolbar button opens group creation; a
 * successful creation triggers another refresh.
 */
package com.lannozo.superapp4doctor.ui.FunsManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.ui.adapter.BaseListenScrollAdapter;
import com.tencent.qhcommlib.utils.HanyuPinyinHelper;
import com.tencent.qhcommlib.utils.scheduler.SchedulerTask;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsGroup;
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsGroupFillData;
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsUser;
import com.lannozo.superapp4doctor.plugins.FunsManager.FunsGroupDataManager;
import com.lannozo.superapp4doctor.ui.FunsManager.adapter.FunsAdapter;
import com.lannozo.superapp4doctor.ui.FunsManager.adapter.FunsListItem;
import com.lannozo.superapp4doctor.views.CustomEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Row type codes used throughout: 0 is a group row, 2 is a fan row, and 1 is the letter label row
 * added after each fan.
 */
public class FunsManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener,FunsGroupDataManager.IFunsTaskListener {

    private static final String TAG = FunsManagerActivity.class.getSimpleName();
    /**
     * Of these request codes, onActivityResult acts only on REQUEST_FUNS_CREATE_GROUP; the other
     * two screens return without causing a reload.
     */
    public static final int REQUEST_SHOW_FUNS_GROUP_INFO_NAME = 3;
    public static final int REQUEST_FUNS_CREATE_GROUP = 4;
    public static final int REQUEST_SHOW_FUNS_USER_INFO_NAME = 5;

    private TextView mTextViewToolbarTitle;
    private TextView mBtnRight;    // 新建分组按钮
    private ImageButton mBtnLeft; // 返回按钮

    /**
     * The adapter is given this list by reference, so its contents are replaced in place on the
     * main thread under the list's own lock rather than being reassigned.
     */
    private List<FunsListItem> mListData = new ArrayList<>();
    /**
     * Scratch collection that the background rebuild tasks fill. Rows come out in the set's
     * iteration order, not in the order they were added.
     */
    private Set<FunsListItem> mListDataSet = new HashSet<>();
    private ListView mListView;
    private FunsAdapter mFunsDataAdapter;
    private CustomEditText mSearchView;

    /**
     * Scheduler slot index, allocated once per process and shared by all instances; both rebuild
     * methods push their tasks onto this slot.
     */
    private static int BACKAGE_UPDATE_ID = TaskSchedulerManager.getInstance().allocIndex();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funsmanager);
        findView();
        init();
    }

    private void findView(){
        mTextViewToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mBtnRight = (TextView) findViewById(R.id.toolbar_right_text);
        mBtnLeft = (ImageButton) findViewById(R.id.go_back);
        mListView = (ListView) findViewById(R.id.lv_funsmanager_list);
        mSearchView = (CustomEditText) findViewById(R.id.sv_funs_manager);
    }

    /**
     * The listener is registered and the adapter is attached before the refresh is requested, so
     * the completion callback reaches this activity and has an adapter to fill.
     */
    private void init(){
        // 初始化工具条
        initToolbar();
        FunsGroupDataManager.getInstance().addListener(this);
        initSearchItem();
        initListData();
        updateGroupList();
    }


    /**
     * Rebuilds rows from lists the caller already fetched. With userLists null, as in
     * onTaskUpdateGroupListComplete, only group rows are produced.
     */
    private void translateFunsGroupToView(final List<CFunsGroupFillData> funsGroups,final List<CFunsUser> userLists){
        TaskSchedulerManager.getInstance().push(BACKAGE_UPDATE_ID,new SchedulerTask(SchedulerTask.Priority.HIGH){
            public void run(){
                // The set is reused across rebuilds. Without this clear, rows from the previous
                // rebuild would stay in the list.
                mListDataSet.clear();
                if(funsGroups!=null) {


                    for (CFunsGroupFillData f : funsGroups) {
                        CFunsGroup group = f.getmGroupInfo();
                        if(group==null){
                            continue;
                        }

                        // Group id 0 is never shown as a group row; its members are the fans that
                        // the other callers list individually via getGroupFunsUser(0).
                        if(group.getmGroupId()==0){ // default is not display
                            continue;
                        }

                        // Type 0 marks a group row, which onItemClick routes to the group info
                        // screen.
                        FunsListItem item = new FunsListItem(0);
                        item.setmGroupCount(group.getmFunsCount());
                        item.setmGroupName(group.getmGroupName());
                        item.setmGroupId(group.getmGroupId());
                        mListDataSet.add(item);
                    }
                }

                if(userLists!=null){
                    FunsListItem item;
                    for(CFunsUser user :userLists){
                        // Type 2 marks a fan row; onItemClick opens the fan detail screen with its
                        // open id.
                        item = new FunsListItem(2);
                        item.setmPersonName(user.getmNickName());
                        if(!TextUtils.isEmpty(user.getShowUrl())){
                            item.setmPersonHeadUri(Uri.parse(user.getShowUrl()));
                        }
                        item.setmReMarkName(user.getmRemark());
                        item.setmUserId(user.getmOpenId());
                        mListDataSet.add(item);

                        // Each fan also adds a type 1 label holding a single upper-case initial
                        // taken from the nickname.
                        FunsListItem labelItem =new FunsListItem(1);
                        char fisrtChat = HanyuPinyinHelper.getInstance().getFirstLetterUpperCase(user.getmNickName());
                        // Falls back to '#' when the helper reports the initial as non-alphabetic.
                        // For example, if the initial returned is a digit, the label text becomes
                        // "#".
                        if(!HanyuPinyinHelper.getInstance().isAlphabetic(fisrtChat)){
                            fisrtChat='#';
                        }
                        StringBuffer sb = new StringBuffer();
                        sb.append(fisrtChat);
                        labelItem.setmLabel(sb.toString());
                        mListDataSet.add(labelItem);
                    }
                }

                // Take a snapshot here; mListData, which the adapter on the main thread was
                // handed, is swapped only on the main thread.
                final List<FunsListItem> snapshot = new ArrayList<>(mListDataSet);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Synchronized because other code may read mListData while the clear and
                        // addAll run.
                        synchronized (mListData){
                            mListData.clear();
                            mListData.addAll(snapshot);
                        }
                        // The adapter receives the same list object it already holds, so it sees
                        // the new contents.
                        mFunsDataAdapter.setDataList(mListData);
                    }
                });
            }
        });
    }

    /**
     * Same rebuild as the two-argument version, but it fetches the data itself on the worker
     * thread (fans of group 0 and all groups) and also stores a first-letter value on every row.
     * Used by the fan-info and data-change callbacks.
     */
    private void translateFunsGroupToView(){
        TaskSchedulerManager.getInstance().push(BACKAGE_UPDATE_ID,new SchedulerTask(SchedulerTask.Priority.HIGH){
            public void run(){
                List<CFunsUser> userLists = FunsGroupDataManager.getInstance().getGroupFunsUser(0);
                List<CFunsGroupFillData> funsGroups =FunsGroupDataManager.getInstance().getFunsGroupList();

                mListDataSet.clear();
                if(funsGroups!=null) {


                    for (CFunsGroupFillData f : funsGroups) {
                        CFunsGroup group = f.getmGroupInfo();
                        if(group==null){
                            continue;
                        }

                        if(group.getmGroupId()==0){ // default is not display
                            continue;
                        }

                        FunsListItem item = new FunsListItem(0);
                        item.setmGroupCount(group.getmFunsCount());
                        item.setmGroupName(group.getmGroupName());
                        item.setmGroupId(group.getmGroupId());
                        // Group rows get a first-letter value here; the two-argument variant
                        // leaves it unset.
                        item.setmFirstLetter(FunsListItem.getFirstLetter(item));
                        mListDataSet.add(item);
                    }
                }

                if(userLists!=null){
                    FunsListItem item;
                    for(CFunsUser user :userLists){
                        item = new FunsListItem(2);
                        item.setmPersonName(user.getmNickName());
                        if(!TextUtils.isEmpty(user.getShowUrl())){
                            item.setmPersonHeadUri(Uri.parse(user.getShowUrl()));
                        }
                        item.setmFirstLetter(FunsListItem.getFirstLetter(item));
                        item.setmReMarkName(user.getmRemark());
                        item.setmUserId(user.getmOpenId());
                        mListDataSet.add(item);

                        FunsListItem labelItem =new FunsListItem(1);
                        char fisrtChat = HanyuPinyinHelper.getInstance().getFirstLetterUpperCase(user.getmNickName());
                        if(!HanyuPinyinHelper.getInstance().isAlphabetic(fisrtChat)){
                            fisrtChat='#';
                        }
                        StringBuffer sb = new StringBuffer();
                        sb.append(fisrtChat);
                        labelItem.setmLabel(sb.toString());
                        // The label takes its first letter from the fan item, not from itself, so
                        // a label and its fan carry the same value.
                        labelItem.setmFirstLetter(FunsListItem.getFirstLetter(item));
                        mListDataSet.add(labelItem);
                    }
                }

                final List<FunsListItem> snapshot = new ArrayList<>(mListDataSet);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mListData){
                            mListData.clear();
                            mListData.addAll(snapshot);
                        }
                        mFunsDataAdapter.setDataList(mListData);
                    }
                });
            }
        });
    }



    /**
     * The adapter wraps mListData directly, so later in-place replacements of that list are what
     * it displays.
     */
    protected void initListData(){
        mFunsDataAdapter = new FunsAdapter(this,mListData);
        mListView.setAdapter(mFunsDataAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(new FollowerScrollListener());

    }

    /**
     * The progress dialog stays up until onTaskUpdateGroupListComplete dismisses it.
     */
    private void updateGroupList(){
        showNormalProgressDlg("加载中");
        FunsGroupDataManager.getInstance().ansyUpdateFunsGroupList();
    }

    private void initSearchItem(){

        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchPage();
            }
        });
        mSearchView.setOnSearchClickListener(new CustomEditText.OnSearchClickListener() {
            @Override
            public void onSearchClick(View view) {
                startSearchPage();
            }

            @Override
            public void onFocusChange(boolean isFocus) {
                if(isFocus){
                    startSearchPage();
                }
            }
        });
        // A null key listener stops typing in this box, so it only serves as a trigger for the
        // search page through taps, focus or its search button.
        mSearchView.setKeyListener(null);
    }

    private void startSearchPage(){
        Intent intent = new Intent();
        intent.setClass(this,FunsSearchListActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }

    private void initToolbar() {
        mTextViewToolbarTitle.setText(getString(R.string.funs_manager_todo));
        mBtnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initRightMenu();
    }

    private void initRightMenu() {
        mBtnRight.setText(getString(R.string.funs_group_add));
        mBtnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                createFunsGroup();
            }
        });
    }

    /**
     * Started for a result so that returning with RESULT_OK reloads the group list in
     * onActivityResult.
     */
    private void createFunsGroup() {
        Intent intent = new Intent();
        intent.setClass(this,FunsCreateGroupActivity.class);
        startActivityForResult(intent,REQUEST_FUNS_CREATE_GROUP);
        this.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }


    @Override
    public String getActiveShortName() {
        return "cu_fma";
    }

    @Override
    public void finish() {
        // The transition is set after super.finish() so the exit animation replaces the default
        // one.
        super.finish();
        this.overridePendingTransition(R.anim.activity_left_in,R.anim.activity_right_out);
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the singleton manager so that later callbacks do not rebuild rows for a
        // destroyed activity.
        FunsGroupDataManager.getInstance().removeListener(this);
        // Clears Fresco's in-memory caches, including the fan head images loaded for this list.
        Fresco.getImagePipeline().clearCaches();
        super.onDestroy();
        this.overridePendingTransition(R.anim.activity_left_in,R.anim.activity_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from group creation triggers a reload; all other request and
        // result combinations fall through to super.
        if (resultCode == RESULT_OK){
            switch (requestCode) {
                case REQUEST_FUNS_CREATE_GROUP:  //add new group
                    //show progress
                    updateGroupList();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Passes the group name, member count and id under the extra keys that the group info screen
     * reads.
     */
    private void startFunsGroupInfo(FunsListItem item){
        Intent intent  = new Intent();
        intent.setClass(this,FunsGroupInfoActivity.class);
        intent.putExtra("funs_group_name",item.getmGroupName());
        intent.putExtra("member_count",item.getmGroupCount());
        intent.putExtra("funs_group_id",item.getmGroupId());
        startActivityForResult(intent,REQUEST_SHOW_FUNS_GROUP_INFO_NAME);
        this.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }



    private  void startFunsUserInfo(FunsListItem item){
        Intent intent  = new Intent();
        intent.setClass(this,FunsUserDetailActivity.class);
        intent.putExtra(FunsUserDetailActivity.KEY_FUNS_OPEN_ID,item.getmUserId());
        // The group id comes from the row. It is set on group rows only, so fan rows carry
        // FunsListItem's default value.
        intent.putExtra(FunsUserDetailActivity.KEY_FUNS_GROUP_ID,item.getmGroupId());
        startActivityForResult(intent,REQUEST_SHOW_FUNS_USER_INFO_NAME);
        this.overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }

    /**
     * Label rows (type 1) and null items open nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        switch (parent.getId()){
            case R.id.lv_funsmanager_list:
                FunsListItem item = (FunsListItem)mFunsDataAdapter.getItem(position);
                if(item!=null){
                    if(item.getType()==0){
                        startFunsGroupInfo(item);
                    }else if(item.getType()==2){
                        startFunsUserInfo(item);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskUpdateGroupListComplete(int nRet) {
        dissmisNormalProgressDlg();
        List<CFunsGroupFillData> groups =FunsGroupDataManager.getInstance().getFunsGroupList();
        translateFunsGroupToView(groups,null);

    }

    @Override
    public void onTaskUpdateFunsInfoComplete(int nRet) {
        //notify data change
        translateFunsGroupToView();
    }

    /**
     * Shows the same rows as the no-argument rebuild, but fetches the data on the callback's
     * thread before posting the task.
     */
    @Override
    public void onMoveFunsUserResult(int nRet) {
        //notify
        List<CFunsUser> funsUsers = FunsGroupDataManager.getInstance().getGroupFunsUser(0);
        List<CFunsGroupFillData> groups =FunsGroupDataManager.getInstance().getFunsGroupList();
        translateFunsGroupToView(groups,funsUsers);
    }

    @Override
    public void onDataChange(int nRet) {
        translateFunsGroupToView();
    }

    /**
     * Forwards scroll-state changes to the adapter only when it is a BaseListenScrollAdapter;
     * scroll position events are ignored.
     */
    class FollowerScrollListener implements AbsListView.OnScrollListener{


        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            if(absListView.getAdapter() instanceof BaseListenScrollAdapter){
                BaseListenScrollAdapter adapter =(BaseListenScrollAdapter)absListView.getAdapter();
                adapter.setScrollState(absListView,scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

}
