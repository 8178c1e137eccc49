package com.lannozo.superapp4doctor.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.qhcommlib.Config.CloudConfigManager;
import com.tencent.qhcommlib.Config.CloudData;
import com.tencent.qhcommlib.os.PackageUtils;
import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.TheApplication;
import com.lannozo.superapp4doctor.adapters.ConversationAdapter;
import com.lannozo.superapp4doctor.adapters.ViewPagerAdapter;
import com.lannozo.superapp4doctor.controller.ConversationController;
import com.lannozo.superapp4doctor.controller.MainController;
import com.lannozo.superapp4doctor.controller.MainControllerChannel;
import com.lannozo.superapp4doctor.data.CTeamInfo;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Conversation;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.SearchConfig;
import com.lannozo.superapp4doctor.data.SelfCheckDataManager;
import com.lannozo.superapp4doctor.data.UnreadChangedReceiver;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.fragments.ContactFragment;
import com.lannozo.superapp4doctor.fragments.ConversationFragment;
import com.lannozo.superapp4doctor.fragments.MineFragment;
import com.lannozo.superapp4doctor.fragments.TodoFragment;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.plugins.TodoPluginManager;
import com.lannozo.superapp4doctor.plugins.chat.CFilterConversationManager;
import com.lannozo.superapp4doctor.services.MainService;
import com.lannozo.superapp4doctor.services.MessengerService;
import com.lannozo.superapp4doctor.ui.Contact.ContactsSearchActivity;
import com.lannozo.superapp4doctor.ui.Settings.MyTeamListActivity;
import com.lannozo.superapp4doctor.ui.chatting.CreateDiscussActivity;
import com.lannozo.superapp4doctor.ui.chatting.GroupChatActivity;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.LocalNotificationManager;
import com.lannozo.superapp4doctor.utils.LoginManager;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.Utils;
import com.lannozo.superapp4doctor.views.CustomViewPager;
import com.lannozo.superapp4doctor.views.MoreMenuWindow;
import com.lannozo.superapp4doctor.views.SlidingTabLayout;

import java.util.Iterator;
import java.util.List;

public class MainActivity extends BaseActivity implements UnreadChangedReceiver,
        MainControllerChannel, View.OnClickListener, ConversationFragment.OnClickConversationSearchBarListener {

    /**
     * Request code checked in onActivityResult; any result returned for it, whatever its result
     * code, refreshes the cached user info.
     */
    private static final int REQUEST_SETTING_ACCOUNT = 4;
    /**
     * Message code handled by mMainHandler; receiving it hides the splash image.
     */
    private static final int MSG_SHOW_LAYOUT = 2;
    protected static final String TAG = "MainActivity";

    /**
     * Self reference used as the Context for intents built inside anonymous receivers, where a
     * bare this would be the receiver object instead of the activity.
     */
    protected MainActivity mContext;

    private RelativeLayout mToolBarWrapper;
    private Toolbar mToolbar;
    private TextView mTextViewToolbarTitle;
    private ImageButton mBtnRightMenu;

    private SlidingTabLayout mSlidingTabLayout;
    private CustomViewPager mViewPager;

    /**
     * Built in initPagerAdapter from mTabInfoManager, so it only exists after initView has added
     * every tab.
     */
    private FragmentPagerAdapter mAdapter;
    /**
     * Holds the tab list shared by the adapter, the pager, title and right-menu logic and the
     * unread badges; it is filled only once, inside initView.
     */
    private CTabInfoManager mTabInfoManager = new CTabInfoManager();

    private MainController mMainController;

    /**
     * Pager position of the selected tab, not a fragment id; it is updated by onPageSelected, by
     * setFragmentSelect and by the jump_to_tab extra in initView.
     */
    private int currentTabIndex = 0;

    private ImageView mSplashView;
    public ConversationFragment mConversationFragment;
    private MineFragment mMinefragment;
    private ContactFragment mContactfragment;
    private TodoFragment mMyPlusfragment;
    private boolean mLoadedContact = false;
    private ImageView mLoadingAni;
    private View mSearchLayout,mSearchCancel;
    private EditText mSearchText;
    private ListView mLVSearchResult;
    private ConversationAdapter mConversationAdapter;
    private int mListenerIndex;
    /**
     * Registered through LocalBroadcastManager in init and unregistered in onDestroy, so only
     * broadcasts sent inside this app process reach it.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "INTENT_ACTION_CONTACT_LOADED":
                    // The contact fragment is null until initView runs, so a contact-loaded
                    // broadcast before that only sets the flag.
                    if (mContactfragment != null) {
                        mContactfragment.refesh();
                    }
                    FileLog.logError("get contact loaded.");
                    mLoadedContact = true;
                    break;
                case "self_logo_updated":
                    break;
                case "logoff":
                    Log.d("MainActivity", "INTENT_ACTION_LOGOFF, "+
                            String.valueOf(this));
                    // The controller is stopped and nulled here so that onDestroy, which checks
                    // for null, does not stop it a second time.
                    if (null != mMainController) {
                        mMainController.stopController();
                        mMainController = null;
                    }
                    // finish is overridden below with an empty body, so this call does not close
                    // the activity.
                    finish();
                    break;
            }
        }
    };
    private BroadcastReceiver mReceiver;
    private Integer mUserInfoListenerKey;
    /**
     * Last total reported through onUnreadChanged or onUnreadRefresh; it drives the badge on the
     * messages tab.
     */
    private long mTotalUnread;
    /**
     * Recreated on every right-menu click on the messages tab; onClick dismisses it when one of
     * its buttons is pressed.
     */
    private MoreMenuWindow mWindowMenu;
    /**
     * A Handler built with no Looper argument binds to the thread that constructs it, here the
     * main thread, so removeSplash can be called from network callbacks and the view change still
     * runs on the UI thread.
     */
    private Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_LAYOUT:
                    mSplashView.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Runs on subHandler's background thread and gathers device model, OS release and app version
     * for reportClientInfo.
     */
    private Runnable runUploadInfo = new Runnable() {
        @Override
        public void run() {
            SystemInfo systemInfo = new SystemInfo();
            systemInfo.os_type = "android";
            systemInfo.os_name = Build.MODEL;
            systemInfo.os_version = Build.VERSION.RELEASE;
            systemInfo.client_type = "doctor";
            // Defaults to an empty string so the report is still sent when the package lookup
            // below fails.
            systemInfo.client_version = "";
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                systemInfo.client_version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG,"get package info exception");
            }
            // The response handler only delegates to the superclass, so the result of the report
            // is not acted on here.
            NetManagerWrapper.instance().reportClientInfo(systemInfo,new NetManagerResponseHandler(){
                @Override
                public void onReportClientInfo(long requestId, int resultCode) {
                    super.onReportClientInfo(requestId, resultCode);
                }
            });
        }
    };

    /**
     * Background thread for runUploadInfo; it is started in onCreate and quit in onDestroy.
     */
    private HandlerThread subThread;
    private Handler subHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;

        FileLog.logWarn("MainActivity onCreate.");
        findView();
        init();
        // The uin is stored as a string; Long.parseLong throws NumberFormatException for a
        // non-numeric value. Without a stored uin onAccountReady is not called here, so the team
        // config, and with it the tabs, is not requested on this path.
        String uin = LocalStorage.getCoreData("uin");
        if(uin != null) {
            onAccountReady(Long.parseLong(uin));
        }
        subThread = new HandlerThread("SubThread");
        subThread.start();
        subHandler = new Handler(subThread.getLooper());
        // First client report is sent 1000 ms after creation, off the main thread.
        subHandler.postDelayed(runUploadInfo,1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FileLog.logWarn("MainActivity onResume.");

        handleNotificationBar();

        // Fallback while the splash is still up: if no config callback has removed it, it is
        // removed after 60 * 1000 ms, that is 60 seconds.
        if(mSplashView.getVisibility() == View.VISIBLE) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    removeSplash();
                }
            }, 60 * 1000);
        }
    }

    @Override
    public String getActiveShortName() {
        return "m_act";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns status-bar notifications back on while the activity is not in the foreground.
        LocalNotificationManager.getInstance().setShowStatusBar(true);
        // Every pause queues another report one second later, so a client report is sent each time
        // the user leaves this screen.
        subHandler.postDelayed(runUploadInfo,1000);
    }

    @Override
    public void finish() {

    }

    @Override
    protected void onDestroy() {
        FileLog.logWarn("MainActivity onDestroy.");
        // mReceiver is null only if registerInterfaceUpdate never ran, so unregistering is skipped
        // in that case.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        // The controller may already be null after a logoff broadcast.
        if (mMainController!=null) {
            mMainController.stopController();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        mSearchText.removeTextChangedListener(mSearchTextWatcher);
        // Pending uploads are removed before the looper quits so none runs after the activity is
        // destroyed.
        subHandler.removeCallbacks(runUploadInfo);
        subThread.quit();
        super.onDestroy();
    }

    private void findView() {
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.tab);
        mViewPager = (CustomViewPager) findViewById(R.id.id_viewpager);
        mBtnRightMenu = (ImageButton)findViewById(R.id.right_menu);
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        mTextViewToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mToolBarWrapper = (RelativeLayout)findViewById(R.id.main_toolbar_wrapper);
        mSplashView = (ImageView) findViewById(R.id.iv_splash);
        // The splash starts visible and stays until removeSplash posts MSG_SHOW_LAYOUT.
        mSplashView.setVisibility(View.VISIBLE);
        mSearchLayout = findViewById(R.id.search_layout);
        mSearchCancel = findViewById(R.id.search_cancel);
        mSearchText = (EditText) findViewById(R.id.search_text);
        mLVSearchResult = (ListView) findViewById(R.id.lv_search_result);

    }

    /**
     * Must run after every tab is added in initView, because the adapter and the offscreen limit
     * read the tab list.
     */
    protected void initPagerAdapter() {
        mAdapter = new ViewPagerAdapter(getSupportFragmentManager(), mTabInfoManager, SupperAppDoctorUtils.APPLICATION_CONTEXT);
        mViewPager.setAdapter(mAdapter);
        mViewPager.disableScroll();
        // The offscreen limit equals the tab count, so with four tabs the pager keeps all four
        // fragments alive while switching.
        mViewPager.setOffscreenPageLimit(mTabInfoManager.getSize());
    }

    private void init() {
        // Created before the onAccountReady call in onCreate, which calls fillUserInfo on it.
        mMainController = new MainController(getApplicationContext(),this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("self_logo_updated");
        intentFilter.addAction("logoff");
        intentFilter.addAction("INTENT_ACTION_CONTACT_LOADED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);

        TheApplication application = (TheApplication) getApplication();
        final Intent messengerIntent = new Intent(this, MessengerService.class);
        startService(messengerIntent);
        final Intent mainIntent = new Intent(this, MainService.class);
        if (Utils.isServiceWork(getApplicationContext(), PackageUtils.getAppPackageName(SupperAppDoctorUtils.APPLICATION_CONTEXT) + ".services.MainService")) {
        }
        // Both services are started on every creation of this activity.
        startService(mainIntent);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Registers the app-wide receiver; onDestroy unregisters it through mReceiver.
        registerInterfaceUpdate();

        mSearchCancel.setOnClickListener(this);
        mSearchText.addTextChangedListener(mSearchTextWatcher);

        // On first creation mConversationFragment is still null here, because it is only assigned
        // in initView after the team config arrives; the start-conversation action therefore only
        // takes effect for intents handled after that, for example through onNewIntent.
        handleIntent(getIntent());
    }

    private void setToolbarTitle(String title) {
        mTextViewToolbarTitle.setText(title);

    }

    /**
     * Fragment id 1 (messages) shows an add icon that opens a popup menu, id 2 (contacts) shows an
     * add-friend icon, and any other id hides the button; onClickRightMenu decides what a click
     * does from the current tab.
     */
    private void setRightMenu(int fragmentID) {

        if(fragmentID == 1) {
            mBtnRightMenu.setImageResource(R.drawable.more_menu_add);
            mBtnRightMenu.setVisibility(View.VISIBLE);
            mBtnRightMenu.setOnClickListener(this);
        }
        else if(fragmentID == 2) {
            mBtnRightMenu.setImageResource(R.drawable.ic_friend_add);
            mBtnRightMenu.setVisibility(View.VISIBLE);
            mBtnRightMenu.setOnClickListener(this);
        }
        else {
            mBtnRightMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the current user from the chat storage cache and passes its logo file as a Uri to
     * onHeadImageReady; nothing is done when the user is not cached.
     */
    private void setUserInfo() {
        User user = ChatStorageWrapper.instance().getUserInCache(LocalStorage.getCurUin());
        if (user!=null) {
            onHeadImageReady(Uri.fromFile(user.getLogoFile()));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTING_ACCOUNT) {
            setUserInfo();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // onBackKeyDown always returns true, so the back key never reaches the default handling
        // that would close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && onBackKeyDown()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onGetUserIcon(long lUin) {

    }

    @Override
    public void onUserInfoUpdate() {

    }

    @Override
    public void onGroupUserInReceived(List<Group> groupList) {
        Log.d("MainActivity", "onGroupUserInReceived");
        onGroupListCompleted();
    }

    @Override
    public void onNickName(String name) {

    }

    @Override
    public void onHeadImageReady(Uri fileItem) {

    }

    /**
     * Both flags record that a request was accepted for sending, not that its response arrived.
     */
    private boolean mIsLoaded = false;
    private boolean mIsLoadedTeamConfig = false;
    /**
     * The flag is set only when the request call returns success, so a request that failed to send
     * can be retried by a later call. The callback removes the splash whatever the result.
     */
    protected void loadCloudConfig() {

        if(mIsLoaded == false) {
            final long uin = SupperAppDoctorUtils.getAccountId();
            long ret = NetManagerWrapper.instance().cloudConfig(uin, new NetManagerResponseHandler() {
                @Override
                public void onCloudConfig(long requestId, int result, CloudData cloudData) {
                    if (ErrorCode.isResultSuccess(result)) {
                        if (cloudData != null) {
                            CloudConfigManager.getInstance().setCloudData(uin, cloudData);
                            TodoPluginManager.getInstance().setConfigData(cloudData);
                        }
                    }
                    removeSplash();
                }
            });

            if(ErrorCode.isReturnSuccess(ret)) {
                mIsLoaded = true;
            }
        }

    }


    /**
     * Asks for the teams of the current account; the flag guards against repeat requests the same
     * way as in loadCloudConfig.
     */
    protected void loadTeamConfig() {
        if(mIsLoadedTeamConfig == false) {
            final long uin = SupperAppDoctorUtils.getAccountId();
            long ret = NetManagerWrapper.instance().getTeamIdByUin(uin,true, new NetManagerResponseHandler() {

                @Override
                public void onGetTeamInfoList(long requestId, int result, List<CTeamInfo> teamInfoList) {
                    super.onGetTeamInfoList(requestId, result, teamInfoList);

                    // On success with a non-empty list the last entry is taken as the current
                    // team, for example index 2 of a three-team list.
                    if (ErrorCode.isResultSuccess(result) && teamInfoList.size()>0) {
                        CTeamInfo currentTeamInfo =  teamInfoList.get(teamInfoList.size()-1);
                        // When the team changes, the stored config of the previous team id is
                        // cleared before the new id is saved.
                        if(SupperAppDoctorUtils.getTeamId() != currentTeamInfo.getmTeamId()) {
                            SupperAppDoctorUtils.clearTeamConfigData(SupperAppDoctorUtils.getTeamId());
                        }
                        SupperAppDoctorUtils.setTeamId(currentTeamInfo.getmTeamId());
                        CloudData cloud = currentTeamInfo.getCloudData();
                        if(cloud != null){
                            CloudConfigManager.getInstance().setCloudData(uin, cloud);
                            TodoPluginManager.getInstance().setConfigData(cloud);

                            // The raw JSON of the team config is saved together with the account
                            // uin.
                            SupperAppDoctorUtils.saveTeamConfigData(currentTeamInfo.getCloudJsonData(),uin);
                        }
                        if (mMyPlusfragment != null) {
                            mMyPlusfragment.onTeamConfigReady();
                        }

                    }else {
                        // On failure or an empty list the stored config is cleared and the team id
                        // set to 0, which initView treats as no team because it checks getTeamId()
                        // > 0.
                        SupperAppDoctorUtils.clearTeamConfigData(SupperAppDoctorUtils.getTeamId());
                        SupperAppDoctorUtils.setTeamId(0L);
                    }

                    // Runs on success and failure alike, so the tabs are built and the splash
                    // removed even when team loading fails.
                    preparView();
                }
            });
            if(ErrorCode.isReturnSuccess(ret)) {
                mIsLoadedTeamConfig = true;
            }

        }
    }

    /**
     * The network callback may arrive off the main thread, so view building is posted; initView
     * ignores calls after its first run.
     */
    private void preparView(){

        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                initView();
                removeSplash();
            }
        });
    }

    /**
     * Refreshes the toolbar title once message loading ends, replacing the loading title on the
     * messages tab; the update is posted to the main thread.
     */
    @Override
    public void onMsgUpdateComplete(boolean updated) {
        final CTabInfoManager.CTabInfo tabInfo = mTabInfoManager.findTabInfoByIndex(currentTabIndex);
        if(tabInfo != null) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    setTabInfo(tabInfo);
                }
            });

        }
    }

    @Override
    public void onError(int errorCode) {
        removeSplash();
        // Logs out when no team-config request has been accepted yet or the token is invalid;
        // other errors only remove the splash.
        if(!mIsLoadedTeamConfig || ErrorCode.isTokenInvalid(errorCode)) {
            LoginManager.Logout(this,null,false);
            showToastText("网络异常");
        }
    }

    @Override
    public void onAccountReady(long uin) {
        FileLog.logWarn("mainActivity uin:" + uin);
        Log.d("MainActivity", "onAccountReady, trace bugid=52377447");
        if (mMyPlusfragment != null) {
            mMyPlusfragment.updateAccountInfo(uin);
        }

        // Sync account information
        mMainController.fillUserInfo(uin, new MainController.OnFillUserInfoListener() {
            @Override
            public void onFillUserInfo(boolean succeed) {
                Log.i(TAG, "fillUserInfo callback");
            }
        });
        // Starts the team-config request whose callback builds the tabs.
        loadTeamConfig();

        if (!User.isLogoExist(uin)) {
            // When no local logo exists for the uin the icon is requested; the response handler
            // only delegates to the superclass.
            NetManagerWrapper.instance().getUserIcon(uin,new NetManagerResponseHandler(){

                @Override
                public void onGetUserIcon(long requestId, int result, long uin, String path) {
                    super.onGetUserIcon(requestId, result, uin, path);
                }
            });
        } else {
            // With an existing logo, the logo Uri is passed on, the self-check data manager is
            // initialised and contacts are marked loaded.
            Uri uri = User.getLogoUri(uin);
            onHeadImageReady(uri);
            SelfCheckDataManager.instance().init(getApplicationContext());

            mLoadedContact = true;
        }
    }

    private boolean mInitView = false;
    /**
     * Runs once, guarded by mInitView. Tabs are added with fixed fragment ids 0 to 3, while pager
     * positions come from CTabInfoManager, so the code converts with getTabInfoByFragmentId and
     * findTabInfoByIndex.
     */
    private void initView() {

        if(mInitView == false) {
            FileLog.logWarn("mainactivity initView");
            getSupportFragmentManager().getFragments();
            mHasTodoPlugin = TodoPluginManager.getInstance().hasToPlugin();
            if(mHasTodoPlugin) {
                // Existing fragments are looked up in the FragmentManager first, so instances
                // restored after recreation are reused instead of duplicated.
                mMyPlusfragment = (TodoFragment) createOrFindTodoFragment();
                mTabInfoManager.addTabInfo(R.string.tab_title_plus,R.id.buttom_my_plus, mMyPlusfragment,
                        0, R.drawable.tab_icon_plus);
                mToolBarWrapper.setVisibility(View.GONE);
                if(SupperAppDoctorUtils.getTeamId() >0){
                    mMyPlusfragment.onTeamConfigReady();
                }
            }

            mConversationFragment = (ConversationFragment) findOrCreateConversationFragment();
            mTabInfoManager.addTabInfo(R.string.tab_title_msg,R.id.buttom_news, mConversationFragment,
                    1, R.drawable.tab_icon_message);


            mContactfragment = (ContactFragment) findOrCreateContactFragment();
            mTabInfoManager.addTabInfo(R.string.tab_title_contact,R.id.buttom_constact, mContactfragment,
                    2, R.drawable.tab_icon_contact);

            mMinefragment = (MineFragment) findOrCreateMineFragment();
            mTabInfoManager.addTabInfo(R.string.tab_title_mine,R.id.buttom_setting, mMinefragment,
                    3, R.drawable.tab_icon_self);
            initPagerAdapter();

            int jumpTabId = getIntent().getIntExtra("jump_to_tab",0);
            CTabInfoManager.CTabInfo jumptabInfo = mTabInfoManager.getTabInfoByFragmentId(jumpTabId);
            if(jumptabInfo != null) {
                currentTabIndex = jumptabInfo.mIndex;
            }
            // Title and right menu are set explicitly because the page-change listener is attached
            // only after the first page is chosen.
            selectedPage(currentTabIndex);
            mViewPager.setCurrentItem(currentTabIndex);
            mSlidingTabLayout.setViewPager(mViewPager);

            mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int position) {
                    MainActivity.this.currentTabIndex = position;
                    CTabInfoManager.CTabInfo tabInfo = mTabInfoManager.findTabInfoByIndex(position);
                    if(tabInfo != null) {
                        if(tabInfo.mFragmentId != 0) {
                            mToolBarWrapper.setVisibility(View.VISIBLE);
                        }
                        else {
                            mToolBarWrapper.setVisibility(View.GONE);
                            mMyPlusfragment.onPageShow();
                        }
                        if(tabInfo.mFragmentId == 2 && mContactfragment != null) {
                            mContactfragment.onPageShow();
                        }
                        setTabInfo(tabInfo);
                        setRightMenu(tabInfo.mFragmentId);
                    }

                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            mInitView = true;
        }
    }


    private boolean mHasTodoPlugin = false;
    /**
     * Returns the first added fragment of the wanted type, or a new one when none exists; the list
     * is null-checked because getFragments can return null. The three helpers below work the same
     * way for their types.
     */
    private Fragment createOrFindTodoFragment() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null) {
            for ( Fragment f :fragmentList) {
                if(f instanceof TodoFragment) {
                    return f;
                }
            }
        }
        return new TodoFragment();
    }
    private Fragment findOrCreateConversationFragment() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null) {
            for ( Fragment f :fragmentList) {
                if(f instanceof ConversationFragment) {
                    return f;
                }
            }
        }
        return new ConversationFragment();
    }

    private Fragment findOrCreateContactFragment() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null) {
            for ( Fragment f :fragmentList) {
                if(f instanceof ContactFragment) {
                    return f;
                }
            }
        }
        return new ContactFragment();
    }

    private Fragment findOrCreateMineFragment() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null) {
            for ( Fragment f :fragmentList) {
                if(f instanceof MineFragment) {
                    return f;
                }
            }
        }
        return new MineFragment();
    }
    /**
     * Applies the title, the right menu and the contact refresh for the tab at a pager position,
     * like onPageSelected but without changing toolbar visibility.
     */
    private void selectedPage(int id) {
        CTabInfoManager.CTabInfo tabInfo = mTabInfoManager.findTabInfoByIndex(id);
        if(tabInfo != null) {
            if(tabInfo.mFragmentId == 2 && mContactfragment != null) {
                mContactfragment.onPageShow();
            }
            setTabInfo(tabInfo);
            setRightMenu(tabInfo.mFragmentId);
        }

    }

    private void setTabInfo(CTabInfoManager.CTabInfo tabInfo) {
        if(tabInfo != null) {
            // The messages tab shows a loading title while the controller is still loading
            // messages; every other tab uses its own title resource.
            if(tabInfo.mFragmentId == 1 && mMainController.getIsLoadingMessage()) {
                setToolbarTitle(getString(R.string.msg_title_loading));
            }else {
                setToolbarTitle(getString(tabInfo.mTitleId));
            }
        }
    }

    /**
     * Posts the hide message with zero delay, so any thread may call it; repeated calls only set
     * GONE again.
     */
    public void removeSplash() {
        mMainHandler.sendEmptyMessageDelayed(MSG_SHOW_LAYOUT, 0);
    }

    public TextView getToolbarTitle() {
        return mTextViewToolbarTitle;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Every edit of the search field reruns the conversation search with the full current text.
     */
    private TextWatcher mSearchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            onSearchConversation();
        }
    };


    /**
     * Handles app-wide broadcasts: type 1 opens a one-to-one chat and records it as a session,
     * type 5 opens a chat with group_type 2 without recording it, type 6 switches to the messages
     * tab and opens a chat; other types are ignored. A missing uin extra defaults to 0.
     */
    public void registerInterfaceUpdate() {

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "main_activity.broadcast.action":
                        int type = intent.getIntExtra("type", 0);

                        if (type == 1) {
                            long p2pId = intent.getLongExtra("uin", 0);
                            String p2pName = intent.getStringExtra("name");

                            //Single enter chat interface
                            Intent subscriptIntent = new Intent(mContext, GroupChatActivity.class);
                            subscriptIntent.putExtra("conversation_name", p2pName);
                            subscriptIntent.putExtra("conversation_id", p2pId);
                            subscriptIntent.putExtra("conversation_type", 1);
                            // With CLEAR_TOP, an existing chat activity in the task is brought
                            // forward and the activities above it are closed, instead of stacking
                            // another one.
                            subscriptIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(subscriptIntent);
                            overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
                            User user = new User();
                            user.setId(p2pId);
                            user.setNickname(p2pName);

                            // The filter for this uin is removed before the session is added, and
                            // mConversationFragment must already exist here, which needs initView
                            // to have run.
                            CFilterConversationManager.getInstance().removeFilter(p2pId);
                            ConversationController controller = mConversationFragment.getConversationController();
                            controller.onP2pSessionIn(user);
                            mMainController.saveP2PChat(user);

                        } else if (type == 5) {
                            long p2pId = intent.getLongExtra("uin", 0);
                            String p2pName = intent.getStringExtra("name");

                            Intent subscriptIntent = new Intent(mContext, GroupChatActivity.class);
                            subscriptIntent.putExtra("conversation_name", p2pName);
                            subscriptIntent.putExtra("conversation_id", p2pId);
                            subscriptIntent.putExtra("conversation_type", 0);
                            subscriptIntent.putExtra("group_type", 2);
                            subscriptIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(subscriptIntent);
                            // 此处特殊处理， 无需将患者加入本地会话列表
                        } else if (type == 6) {
                            long p2pId = intent.getLongExtra("uin", 0);
                            String p2pName = intent.getStringExtra("name");
                            // 1 is the fragment id of the messages tab, which setFragmentSelect
                            // maps to its pager position.
                            setFragmentSelect(1);

                            Intent subscriptIntent = new Intent(mContext, GroupChatActivity.class);
                            subscriptIntent.putExtra("conversation_name", p2pName);
                            subscriptIntent.putExtra("conversation_id", p2pId);
                            subscriptIntent.putExtra("conversation_type", 0);
                            subscriptIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(subscriptIntent);

                        }
                        break;
                    case "INTENT_ACTION_USER_INFO_CHANGED":
                        setUserInfo();
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter("main_activity.broadcast.action");
        filter.addAction("INTENT_ACTION_USER_INFO_CHANGED");
        // Only the app's own components, which hold this permission, reach the receiver.
        registerReceiver(mReceiver, filter, "com.lannozo.superapp4doctor.permission.MAIN_BROADCAST", null);
    }

    @Override
    public void onUnreadChanged(long totalUnread) {
        mTotalUnread = totalUnread;
        FileLog.logError("MainActivitytotal unread msg: " + mTotalUnread);
        if (mSlidingTabLayout != null) {
            CTabInfoManager.CTabInfo tabInfo = mTabInfoManager.getTabInfoByFragmentId(1);
            if(tabInfo != null) {
                mSlidingTabLayout.displayUnreadMessage(tabInfo.mIndex, mTotalUnread);
            }

        }
    }

    @Override
    public void onUnreadRefresh(long totalUnread) {
        mTotalUnread = totalUnread;
        Log.e(TAG, "total unread onUnreadRefresh msg: " + mTotalUnread);
        if (mSlidingTabLayout != null) {
            CTabInfoManager.CTabInfo tabInfo = mTabInfoManager.getTabInfoByFragmentId(1);
            if(tabInfo != null) {
                mSlidingTabLayout.displayUnreadMessage(tabInfo.mIndex, totalUnread);
            }
        }
    }

    /**
     * Clears the notification counts each time the activity resumes.
     */
    private void handleNotificationBar() {
        LocalNotificationManager.getInstance().removeAllNotificationCount();
    }

    public void onGroupListCompleted() {

        FileLog.logWarn("MainActivity-onGroupListCompleted ");
    }


    private void createDiscuss() {
        Intent subscriptIntent = new Intent(mContext, CreateDiscussActivity.class);
        startActivity(subscriptIntent);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }

    private void addNewFriend()
    {
        Intent subscriptIntent = new Intent(mContext, ContactsSearchActivity.class);
        startActivity(subscriptIntent);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }

    /**
     * The popup's start-discuss and add-friend buttons also report here, so mWindowMenu is
     * dismissed before the next screen opens.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.right_menu) {
            onClickRightMenu(view);
        }
        else if(view.getId() == R.id.btn_start_discuss) {
            mWindowMenu.dismiss();
            createDiscuss();
        }
        else if (view.getId() == R.id.btn_add_new_friend) {
            mWindowMenu.dismiss();
            addNewFriend();
        }
        else if (view.getId() == R.id.search_cancel) {
            onSearchCancel();
        }

    }

    /**
     * Clears the previous popup, then on the messages tab shows a new one at the top end, offset
     * 14 and 65 dp converted to pixels; on the contacts tab it goes straight to the add-friend
     * search. Other tabs do nothing.
     */
    private void onClickRightMenu(View view) {
        mWindowMenu = null;
        CTabInfoManager.CTabInfo tabInfo = mTabInfoManager.findTabInfoByIndex(currentTabIndex);
        if(tabInfo != null) {
            if(tabInfo.mFragmentId == 1 ) {
                mWindowMenu = new MoreMenuWindow(getApplicationContext(),false,true,this);
                mWindowMenu.showAtLocation(view, Gravity.END|Gravity.TOP,
                        CommonMethod.dip2px(getApplicationContext(),14),CommonMethod.dip2px(getApplicationContext(),65));
            }
            else if(tabInfo.mFragmentId == 2) {
                addNewFriend();
            }
        }
    }

    /**
     * Shows the contacts badge, finding the tab by fragment id 2 as onUnreadChanged does for
     * messages.
     */
    public void onUnreadContact(long totalUnread) {
        if (mSlidingTabLayout != null) {
            CTabInfoManager.CTabInfo tabInfo = mTabInfoManager.getTabInfoByFragmentId(2);
            if(tabInfo != null) {
                mSlidingTabLayout.displayUnreadMessage(tabInfo.mIndex, totalUnread);
            }
        }
    }

    @Override
    public void onClickConversationSearchBar() {
        Log.d("MainActivity", "onClickConversationSearchBar");
        // The overlay is shown and the search rerun at once, so any text left from an earlier
        // search shows its results straight away.
        mSearchLayout.setVisibility(View.VISIBLE);
        onSearchConversation();
    }

    /**
     * Hides the keyboard and the overlay; the typed text is kept for the next time the overlay
     * opens.
     */
    private void onSearchCancel() {
        CommonMethod.hideSoftKeyboard(this);
        mSearchLayout.setVisibility(View.GONE);

    }

    /**
     * An open search overlay is closed first; otherwise moveTaskToBack(false) sends the task to
     * the background, which only happens when this activity is the root of its task, and the
     * activity is kept alive either way.
     */
    private boolean onBackKeyDown() {
        if (mSearchLayout.getVisibility() == View.VISIBLE) {
            mSearchLayout.setVisibility(View.GONE);
        } else {
            moveTaskToBack(false);
        }
        return true;
    }
    /**
     * Empty text clears the list with resetData(null); nothing happens until the adapter exists.
     */
    private void onSearchConversation() {
        lazyInitConversationSearchListView();
        if (mConversationAdapter != null) {
            String text = mSearchText.getText().toString();
            if (!text.equals("")) {
                List<Conversation> res = mConversationFragment.searchConversation(text);
                mConversationAdapter.changeSearchText(text);
                mConversationAdapter.resetData(res);
            } else {
                mConversationAdapter.resetData(null);
            }
        }
    }

    /**
     * The adapter is created on the first search after initView has assigned the conversation
     * fragment; until then searches return without doing anything.
     */
    private void lazyInitConversationSearchListView() {
        if (mConversationAdapter != null) {
            return ;
        }
        if (mConversationFragment != null) {
            SearchConfig cfg = new SearchConfig();
            cfg.setColor(getResources().getColor(R.color.blue));
            mConversationAdapter = new ConversationAdapter(this, null, this,
                    mConversationFragment.getConversationController(), cfg);
            mLVSearchResult.setAdapter(mConversationAdapter);
        }
    }

    /**
     * Only the two known actions are handled; an intent without an action or with any other action
     * is ignored.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            switch(action) {
                case "conversation.start.action":
                    onIntentActionStartConversation(intent);
                    break;
                case "myteam.show.action":
                    onIntentActionShowMyTeam(intent);
                    break;
                default:
                    break;
            }
        }
    }

    private void onIntentActionShowMyTeam(Intent intent) {
        if (intent != null) {
            // The incoming intent, with all its extras, is retargeted to the team list screen and
            // started.
            intent.setComponent(new ComponentName(this, MyTeamListActivity.class));
            startActivity(intent);
        }
    }

    private void onIntentActionStartConversation(Intent intent) {
        if (mConversationFragment != null) {
            // The same intent is retargeted to the chat screen after the unread count for its
            // conversation_id, default 0, is cleared.
            intent.setComponent(new ComponentName(this, GroupChatActivity.class));
            long uin = intent.getLongExtra("conversation_id",0);
            mConversationFragment.clearUnreadMessageCount(uin);
            startActivity(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent still returns the launch intent, and jump_to_tab
        // in initView reads that one.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Takes a fragment id, not a pager position: 1 selects the messages tab wherever it sits, and
     * an id with no tab does nothing.
     */
    protected void setFragmentSelect(int index) {
        if(mTabInfoManager != null && mViewPager != null) {
            CTabInfoManager.CTabInfo jumptabInfo = mTabInfoManager.getTabInfoByFragmentId(index);
            if(jumptabInfo != null) {
                this.currentTabIndex = jumptabInfo.mIndex;
                selectedPage(this.currentTabIndex);
                mViewPager.setCurrentItem(this.currentTabIndex);
            }
        }
    }
    /**
     * Plain holder filled by runUploadInfo and passed to reportClientInfo.
     */
    public static class SystemInfo{
        public String os_type;
        public String os_name;
        public String os_version;
        public String client_type;
        public String client_version;
    }
}
