/*
 * Shows the signed-in doctor's profile card (name, phone, avatar) above a menu of rows for account
 * info, team, QR code, home page and settings. onLaunch finds the views, wires the row clicks,
 * applies the cached team config and registers a broadcast receiver that onDestroy unregisters.
 * Each onResume redraws the cached user info and fetches the account's team list on a background
 * thread. It then stores the chosen team id and its cloud config, and reapplies row visibility on
 * the main thread. A per-account SharedPreferences flag keeps a red dot on the team row until that
 * row is first tapped.
 */
package com.lannozo.superapp4doctor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.qhcommlib.Config.CloudConfigManager;
import com.tencent.qhcommlib.Config.CloudData;
import com.tencent.qhcommlib.os.PackageUtils;
import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseFragment;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.CTeamInfo;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.model.Profile.AccountManager;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.plugins.TodoPluginManager;
import com.lannozo.superapp4doctor.ui.Settings.AccountSettingActivity;
import com.lannozo.superapp4doctor.ui.Settings.HomePageActivity;
import com.lannozo.superapp4doctor.ui.Settings.MyTeamListActivity;
import com.lannozo.superapp4doctor.ui.Settings.QrcodeActivity;
import com.lannozo.superapp4doctor.ui.Settings.SettingsActivity;
import com.lannozo.superapp4doctor.ui.TeamManager.ChooseDoctorTeamActivity;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.util.List;

public class MineFragment extends BaseFragment implements View.OnClickListener,
        UserInfoManager.IUserManagerTaskListener{

    private final static String TAG = MineFragment.class.getSimpleName();
    /**
     * Preference file name built from the app package name. The same string plus the account uin
     * is also the key of the red-dot flag, e.g. uin 1001 gives key "<name>1001".
     */
    private final static String mSharedPreference = PackageUtils.getAppPackageName
            (SupperAppDoctorUtils.APPLICATION_CONTEXT) + ".minefragment";
    private User mUser;
    private TextView mName;
    private TextView mTelphone;
    private long selfUin;
    private FrescoImageView mUserLogo;
    private ImageView mRedDot;

    private RelativeLayout mBaseInfoLayout;
    private RelativeLayout mMyTeamLayout;
    private RelativeLayout mQrcodeLayout;
    private RelativeLayout mMyMainPageLayout;
    private RelativeLayout mSettingLayout;
    private View mSepareInQrcodeAndHomepage;
    private View mSepareAboveSetting;
    /**
     * Read when the team row is tapped and passed to MyTeamListActivity as "team_id". A value of 0
     * means the account has no team.
     */
    private long teamId;

    /*
     * receiver to reload user info when contacts are loaded or user info changes
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions lead to the same refresh; any other action is ignored.
            switch (intent.getAction()) {
                case "INTENT_ACTION_CONTACT_LOADED":
                case "INTENT_ACTION_USER_INFO_CHANGED":
                    reloadUserInfo();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public int getViewLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    public void onLaunch() {
        // findView must run before init, because init attaches listeners to the views found here
        // and reads them.
        findView();
        init();
        IntentFilter intentFilter = new IntentFilter("INTENT_ACTION_CONTACT_LOADED");
        intentFilter.addAction("INTENT_ACTION_USER_INFO_CHANGED");
        // Registered on the host activity; onDestroy unregisters it on the same activity, so the
        // two calls must stay paired.
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    private void findView(){
        mName = (TextView)findViewById(R.id.tv_name);
        mTelphone = (TextView)findViewById(R.id.tv_telphone);
        mUserLogo = (FrescoImageView)findViewById(R.id.item_image);
        mRedDot = (ImageView)findViewById(R.id.iv_red_dot);

        mBaseInfoLayout = (RelativeLayout)findViewById(R.id.rl_item_baseinfo);
        mMyTeamLayout = (RelativeLayout)findViewById(R.id.rl_item_team);
        mQrcodeLayout = (RelativeLayout)findViewById(R.id.rl_item_qrcode);
        mMyMainPageLayout = (RelativeLayout)findViewById(R.id.rl_item_my_main_page);
        mSettingLayout = (RelativeLayout)findViewById(R.id.rl_item_my_setting);
        mSepareInQrcodeAndHomepage = findViewById(R.id.separate_line_in_qrcode_and_homepage);
        mSepareAboveSetting = findViewById(R.id.separate_space_above_setting);
    }

    /**
     * Hands loadTeamConfig to AppCore's background thread. The UI update it ends with is posted
     * back to the main thread.
     */
    protected void ansyLoadTeamConfig()
    {
        AppCore.postToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                loadTeamConfig();
            }
        });
    }

    /**
     * Asks the server for the account's team list and brings the stored team id and its cloud
     * config in line with the answer.
     */
    protected void loadTeamConfig()
    {
        long uin = SupperAppDoctorUtils.getAccountId();
        NetManagerWrapper.instance().getTeamIdByUin(uin, true, new NetManagerResponseHandler(){
            @Override
            public void onGetTeamInfoList(long lID, int nRet, final List<CTeamInfo> teamInfoList) {
                super.onGetTeamInfoList(lID, nRet, teamInfoList);

                // On success with a non-empty list the last entry wins, e.g. teams [A, B] gives B.
                // A failed call or an empty list clears the stored config and resets the id to 0,
                // which makes the team row open the team chooser.
                if (ErrorCode.isResultSuccess(nRet) && teamInfoList.size() > 0){
                    // use the last team in the list
                    CTeamInfo teamInfo = teamInfoList.get(teamInfoList.size() - 1);
                    // The previous team's saved config is cleared only when the team changes, so
                    // fetching the same team again keeps its data.
                    if (SupperAppDoctorUtils.getTeamId() != teamInfo.getmTeamId()){
                        SupperAppDoctorUtils.clearTeamConfigData(SupperAppDoctorUtils.getTeamId());
                    }

                    SupperAppDoctorUtils.setTeamId(teamInfo.getmTeamId());

                    CloudData cloudData = teamInfo.getCloudData();
                    // The cloud config goes to three places: the cloud config manager, the plugin
                    // manager (whose flags decide the QR code and home page rows) and persistent
                    // storage keyed by uin.
                    if (null != cloudData){
                        CloudConfigManager.getInstance().setCloudData(uin, cloudData);
                        TodoPluginManager.getInstance().setConfigData(cloudData);
                        SupperAppDoctorUtils.saveTeamConfigData(teamInfo.getCloudJsonData(), uin);
                    }

                }else{
                    SupperAppDoctorUtils.clearTeamConfigData(SupperAppDoctorUtils.getTeamId());
                    SupperAppDoctorUtils.setTeamId(0L);
                }

                // Runs after both the success and the failure branch. It is posted to the main
                // thread because setTeamConfigData changes views.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        setTeamConfigData();
                    }
                });
            }
        });
    }

    private void init() {

        mBaseInfoLayout.setOnClickListener(this);

        // A tap clears the red dot for this account for good by writing false. It then opens the
        // team chooser when the team id is 0, otherwise the team list.
        mMyTeamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamId = SupperAppDoctorUtils.getTeamId();
                mRedDot.setVisibility(View.GONE);
                SharedPreferences sp = mContext.getSharedPreferences(mSharedPreference, Context.MODE_PRIVATE);
                sp.edit().putBoolean(mSharedPreference + selfUin, false).apply();
                if (teamId == 0){
                    showChooseDoctor();

                    getActivity().overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
                } else {
                    showMyTeam();
                    getActivity().overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
                }
            }
        });

        mQrcodeLayout.setOnClickListener(this);
        mMyMainPageLayout.setOnClickListener(this);

        // Shows or hides rows from the cached config. Each config reload applies it again.
        setTeamConfigData();

        mSettingLayout.setOnClickListener(this);

        // Asks for fresh user info asynchronously, and onTaskComplete redraws when it arrives.
        // setUserInfo shows the cached data at once.
        UserInfoManager.getInstance().postGetUserInfoTask(SupperAppDoctorUtils.getAccountId(), this);
        setUserInfo();
        // selfUin forms part of the red-dot key, so it must be set before the flag is read below
        // and before the team row can be tapped.
        selfUin = LocalStorage.getCurUin();
        SharedPreferences sp = mContext.getSharedPreferences(mSharedPreference, Context.MODE_PRIVATE);
        // Defaults to true, so an account that has never tapped the team row sees the red dot.
        boolean first = sp.getBoolean(mSharedPreference + selfUin, true);
        mRedDot.setVisibility(first ? View.VISIBLE : View.GONE);
    }

    public String getTelphone()
    {
        return LocalStorage.getCoreData("phone_num");
    }

    /**
     * Fills name, phone and avatar from the cached User for the current account. With no cached
     * user or an empty nickname, the account id is shown instead, e.g. id 1001 shows "1001". The
     * chosen name is also pushed to SupperAppDoctorUtils and AccountManager. It touches views, so
     * callers route it through the main thread.
     */
    private void setUserInfo() {

        mUser = ChatStorageWrapper.instance().getUserInCache(SupperAppDoctorUtils.getAccountId());
        String nickName = "";
        if (mUser != null) {
            nickName = mUser.getNickname();
        }

        if (mName != null) {
            if (TextUtils.isEmpty(nickName)) {
                nickName = SupperAppDoctorUtils.getAccountId() + "";
            }
            mName.setText(nickName);
        }

        mTelphone.setText(getTelphone());


        // Uses the account's locally stored logo when present, otherwise the default doctor head
        // image.
        if(User.isLogoExist(SupperAppDoctorUtils.getAccountId())){
            mUserLogo.setImageURI(User.getLogoUri(SupperAppDoctorUtils.getAccountId()));
        }else{
            mUserLogo.setImageURI(SupperAppDoctorUtils.DEFAULT_DOCTOR_HEAD_URI);
        }
        SupperAppDoctorUtils.setNickName(nickName);
        AccountManager.getInstance().setNickName(nickName);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Sets row visibility from the plugin flags. With both QR code and home page, the line between
     * them and the space above settings both show. With only one of them, only the space shows.
     * With neither, both are hidden.
     */
    private void setTeamConfigData()
    {
        boolean bHasQrcode = TodoPluginManager.getInstance().hasQrcode();
        boolean bHasHomepage = TodoPluginManager.getInstance().hasHomePage();

        mQrcodeLayout.setVisibility(bHasQrcode ? View.VISIBLE : View.GONE);

        mMyMainPageLayout.setVisibility(bHasHomepage ? View.VISIBLE : View.GONE);

        mSepareInQrcodeAndHomepage.setVisibility(bHasHomepage && bHasQrcode ? View.VISIBLE : View.GONE);

        mSepareAboveSetting.setVisibility(bHasHomepage || bHasQrcode ? View.VISIBLE : View.GONE);
    }


    /**
     * Each show* method starts its activity and returns true, so onClick plays the slide
     * transition.
     */
    private boolean showQrcode() {
        Intent intent = new Intent(getActivity(), QrcodeActivity.class);
        startActivity(intent);
        return true;
    }

    private boolean showAccountInfo() {
        Intent intent = new Intent(getActivity(), AccountSettingActivity.class);
        startActivity(intent);
        return true;
    }

    private boolean showSetting() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
        return true;
    }

    private boolean showHomePage(){
        Intent intent = new Intent(getActivity(), HomePageActivity.class);
        startActivity(intent);
        return true;
    }

    private boolean showMyTeam()
    {
        Intent intent = new Intent(getActivity(), MyTeamListActivity.class);
        intent.putExtra("team_id", teamId);
        startActivity(intent);
        return true;
    }

    private boolean showChooseDoctor() {
        Intent intent = new Intent(getActivity(), ChooseDoctorTeamActivity.class);
        // Tells the chooser it was opened from the team row.
        intent.putExtra("from_my_team", true);
        startActivity(intent);
        return true;
    }

    @Override
    public void onClick(View view) {
        // Stays false for ids not handled below, so no transition is applied.
        boolean bShowAnimal = false;
        switch (view.getId()) {
            case R.id.rl_item_baseinfo:
                bShowAnimal = showAccountInfo();
                break;
            case R.id.rl_item_qrcode:
                bShowAnimal = showQrcode();
                break;
            case R.id.rl_item_my_main_page:
                bShowAnimal = showHomePage();
                break;
            case R.id.rl_item_my_setting:
                bShowAnimal = showSetting();
                break;
            default:
                break;
        }

        if (bShowAnimal) {
            getActivity().overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
        }
    }

    /**
     * requests fresh user info and refreshes the displayed user info
     */
    private void reloadUserInfo() {
        // Takes the uin from LocalStorage, while setUserInfo reads
        // SupperAppDoctorUtils.getAccountId().
        long uin = LocalStorage.getCurUin();

        UserInfoManager.getInstance().postGetUserInfoTask(uin, this);

        // Redraws cached data at once. The posted task redraws again through onTaskComplete when
        // it finishes.
        onUserDetalInfoLoaded();
    }

    public void onUserDetalInfoLoaded(){
        // Posting to the main thread lets callers on any thread, such as the broadcast receiver,
        // trigger a redraw.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                setUserInfo();
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // Each resume redraws user info and refetches the team list, picking up changes made in
        // the activities opened from this screen.
        onUserDetalInfoLoaded();
        ansyLoadTeamConfig();
    }


    @Override
    public void onTaskComplete(int nTaskId, final long userId) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                setUserInfo();
            }
        });
    }

    @Override
    public void onListTaskComplete(int nTaskId, List<Long> userList) {

    }
}
