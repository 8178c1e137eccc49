package com.lannozo.superapp4doctor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseFragment;
import com.tencent.qhcommlib.utils.scheduler.SchedulerTask;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.AppointmentListActivity;
import com.lannozo.superapp4doctor.controller.UserInfoController;
import com.lannozo.superapp4doctor.controller.WeChatStatisticController;
import com.lannozo.superapp4doctor.data.AppointmentPreLoader;
import com.lannozo.superapp4doctor.data.CTeamDoctorInfo;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.LocalStorageUser;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.data.RegistrationInfo;
import com.lannozo.superapp4doctor.data.SelfCheckDataManager;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.data.WeChatGeneralStatistic;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.plugins.FunsManager.FunsGroupDataManager;
import com.lannozo.superapp4doctor.plugins.SugarRecord.SugarDataManager;
import com.lannozo.superapp4doctor.plugins.TodoPluginManager;
import com.lannozo.superapp4doctor.ui.BadgeView;
import com.lannozo.superapp4doctor.ui.DoctorVisit.DoctorVisitListActivity;
import com.lannozo.superapp4doctor.ui.FunsManager.FunsManagerActivity;
import com.lannozo.superapp4doctor.ui.MyPatients.MyPatientsActivity;
import com.lannozo.superapp4doctor.ui.MyWechat.MyWechatActivity;
import com.lannozo.superapp4doctor.ui.bloodsugar.SugarPatientContactsActivity;
import com.lannozo.superapp4doctor.ui.common.BounceScrollView;
import com.lannozo.superapp4doctor.ui.selfcheck.SelfCheckActivity;
import com.lannozo.superapp4doctor.ui.statistics.WeChatStatisticActivity;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.ContactsManager;
import com.lannozo.superapp4doctor.utils.NumberFormatter;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TodoFragment extends BaseFragment implements View.OnClickListener , SelfCheckDataManager.OnFeelingDataChangeListener,TodoPluginManager.OnPluginListener, UserInfoController.OnUserInfoListener, WeChatStatisticController.Channel, SugarDataManager.IDataTaskListener {

    /**
     * Request codes for startActivityForResult; onActivityResult acts only on the APPOINTMENT and
     * MY_PATIENTS results, so the other two launches return without any refresh here.
     */
    public static final int REQUEST_CODE_DEAL_WITH_APPOINTMENT = 1;
    public static final int REQUEST_CODE_DEAL_WITH_CHART = 2;
    public static final int REQUEST_CODE_DEAL_WITH_FUNSMANGER = 3;
    public static final int REQUEST_CODE_MY_PATIENTS = 4;

    private Context mContext;
    private FrescoImageView mIvAvatar;
    private TextView mTvName;
    private TextView mTvSelfCheck;
    private BadgeView mBvSelfCheckNum;
    private BadgeView mBvAppointmentNum;
    private RelativeLayout mRlAppointLayout;
    private RelativeLayout mRlSelfCheckLayout;
    private LinearLayout mStartContaner;
    /**
     * Uin of the logged-in account, re-read from LocalStorage by setUserInfo and updateUserInfo
     * before each cache lookup.
     */
    long mUin;
    private RelativeLayout mFunsManagerLayout;
    private RelativeLayout mSugarRecordLayout;
    private RelativeLayout mDoctorVisitLayout;
    private LinearLayout mBloodSugarLayout;

    private TextView mTvWeChat;
    private TextView mDoctorTitle;
    private TextView mTvAppointment;

    private RelativeLayout mMyPatientsLayout;
    private RelativeLayout mMyWechatLayout;

    /**
     * Set to true once updateSelfCheckViews has filled in the self-check entry, and back to false
     * when showSelfFt reveals it.
     */
    private boolean mClickSelfLayout = false;
    /**
     * Gates the appointment click in onClick: until updateAppointmentViews has run at least once,
     * tapping the appointment entry opens nothing.
     */
    private boolean mClickAppointLayout = false;

    private UserInfoController mControl;
    /**
     * Filled from the bAuthorized flag of the team doctor list response in
     * checkShowBindWechatPlugin; stays false until that request succeeds.
     */
    private boolean mbWechatAuthorized = false;
    /**
     * Time in milliseconds of the last patient-archive query that was dispatched without error;
     * starts at 0, so the first updatePatentsCount call always queries.
     */
    private long mLastPatentUpdateTime;

    /**
     * Registered in onLaunch and unregistered in onDestroy; the action strings are plain literals,
     * so senders must broadcast exactly the same text for this receiver to react.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Appointment data arriving only refreshes the appointment entry, while contact or
            // user-info changes reload the whole profile through reloadUserInfo.
            switch (intent.getAction()){
                case "INTENT_ACTION_APPOINTMENT_LOADED":
                    updateAppointmentViews();
                    break;

                case "INTENT_ACTION_CONTACT_LOADED":
                case "INTENT_ACTION_USER_INFO_CHANGED":
                    reloadUserInfo();
                    break;
            }
        }
    };

    /**
     * These flags mirror what ansyLoadTodoPlugins found enabled; later callbacks read them to
     * decide whether views belonging to that feature may be updated.
     */
    private boolean mbInitView = false;
    private boolean mHasSelfFt = false;
    private boolean mHasAppointFt = false;
    private boolean mHasFunsManager = false;
    private boolean mHasBloodSugarFt = false;
    private boolean mHasMyPatients = false;

    private LinearLayout mStatisticLayout;
    private RelativeLayout mWeChatHeadLayout;

    private LinearLayout mWorkBenchLayout;
    private WeChatStatisticController mWeChatStatisticController;

    private TextView mMyPatientsCount;
    private TextView mTvPatientCount;
    private TextView mTvFollowUpCount;
    private TextView mTvFollowerCount;
    private TextView mTvVisitorCount;
    private TextView mTvConsultingCount;
    private TextView mTvWarningFirst;
    private TextView mTvWarningSecond;

    @Override
    public int getViewLayoutId() {return R.layout.fragment_plus;}

    @Override
    public void onLaunch() {
        // The activity is kept as the context for view creation in updateUserInfo and for
        // background loaders that call getApplicationContext on it.
        mContext = getActivity();

        BounceScrollView scrollView = (BounceScrollView) findViewById(R.id.scroll_view);
        scrollView.setViewToRoomResId(R.id.workbench_layout);
        // The 210 dp zoom height is converted to pixels so it covers the same physical size on
        // every screen density.
        scrollView.setViewToZoomHeight(CommonMethod.dip2px(mContext, 210));

        mIvAvatar = (FrescoImageView) findViewById(R.id.iv_avatar);
        // Edits the avatar's existing rounding params in place and writes them back, so the
        // hierarchy must already carry rounding params for the one-pixel white border to be
        // applied.
        RoundingParams param = mIvAvatar.getHierarchy().getRoundingParams();
        param.setBorder(Color.WHITE, CommonMethod.fromDpToPx(1));
        mIvAvatar.getHierarchy().setRoundingParams(param);
        mTvName = (TextView) findViewById(R.id.tv_name);
        mTvWeChat = (TextView) findViewById(R.id.tv_wechat);

        mTvSelfCheck = (TextView) findViewById(R.id.tv_patient_warning_num);
        mBvSelfCheckNum = (BadgeView) findViewById(R.id.bv_patient_check_num);

        mTvAppointment = (TextView) findViewById(R.id.tv_appointment_info_num);
        mBvAppointmentNum = (BadgeView) findViewById(R.id.bv_appointment_num);
        mRlAppointLayout = (RelativeLayout) findViewById(R.id.rl_item_appointment);
        mRlSelfCheckLayout = (RelativeLayout) findViewById(R.id.rl_item_selfcheck);
        mStartContaner = (LinearLayout) findViewById(R.id.ll_stars);

        mFunsManagerLayout = (RelativeLayout) findViewById(R.id.rl_item_funsmanager);
        mSugarRecordLayout = (RelativeLayout) findViewById(R.id.rl_item_sugarrecord);
        mMyPatientsLayout = (RelativeLayout) findViewById(R.id.rl_item_my_patients);
        mMyWechatLayout = (RelativeLayout) findViewById(R.id.rl_item_my_wechat);
        mMyPatientsCount = (TextView) findViewById(R.id.tv_my_patients_num);
        mDoctorVisitLayout = (RelativeLayout) findViewById(R.id.rl_item_visit);
        mBloodSugarLayout = (LinearLayout) findViewById(R.id.bloodsugar_statistic_layout);
        mDoctorTitle = (TextView) findViewById(R.id.tv_doctor_title);

        // These blocks start hidden; only the plugin checks in ansyLoadTodoPlugins and
        // checkShowBindWechatPlugin may reveal them.
        mBloodSugarLayout.setVisibility(View.GONE);
        mMyPatientsLayout.setVisibility(View.GONE);
        mMyWechatLayout.setVisibility(View.GONE);


        // Flag recording that the views have been bound.
        mbInitView = true;
        mFunsManagerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFunsManager();
            }
        });

        mTvPatientCount = (TextView) findViewById(R.id.patient_count);
        mTvFollowUpCount = (TextView) findViewById(R.id.follow_up_count);
        mTvFollowerCount = (TextView) findViewById(R.id.follower_count);
        mTvVisitorCount = (TextView) findViewById(R.id.visitor_count);
        mTvConsultingCount = (TextView) findViewById(R.id.consulting_count);
        mTvWarningFirst = (TextView) findViewById(R.id.tv_warning_first);
        mTvWarningSecond = (TextView) findViewById(R.id.tv_warning_second);

        mWorkBenchLayout = (LinearLayout) findViewById(R.id.workbench_layout);



        mStatisticLayout = (LinearLayout) findViewById(R.id.statistic_layout);
        mStatisticLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), WeChatStatisticActivity.class);
                startActivity(intent);
            }
        });

        mWeChatHeadLayout = (RelativeLayout) findViewById(R.id.wchat_layout);

        // Controller for the current uin; created before setUserInfo so reloadUserInfo finds it
        // already present and does not create a second one.
        mControl = new UserInfoController(LocalStorage.getCurUin());
        mControl.addListener(this);

        mWeChatStatisticController = new WeChatStatisticController(getContext());
        // The channel is attached before the local read so that cached statistics already arrive
        // through onStatisticsUpdate or onIsNotBind.
        mWeChatStatisticController.attachChannel(this);
        mWeChatStatisticController.updateWeChatStatisticFromLocal();

        // User info, plugins and patient count are requested in this order because
        // ansyLoadTodoPlugins sets mHasMyPatients, which updatePatentsCount checks before
        // querying.
        setUserInfo();
        ansyLoadTodoPlugins();
        updatePatentsCount();

        // The three actions listed here must match the cases in mReceiver's switch; an action
        // added here without a case would be received and ignored.
        IntentFilter filter = new IntentFilter("INTENT_ACTION_APPOINTMENT_LOADED");
        filter.addAction("INTENT_ACTION_CONTACT_LOADED");
        filter.addAction("INTENT_ACTION_USER_INFO_CHANGED");
        getActivity().registerReceiver(mReceiver, filter);

        // The instance field guards the funs group refresh so it runs once per fragment instance
        // even if onLaunch is called again.
        if(!ansyUpdateFunsGroupList) {
            FunsGroupDataManager.getInstance().ansyUpdateFunsGroupList();
            ansyUpdateFunsGroupList = true;
        }
    }

    private void ansyLoadTodoPlugins(){

        TodoPluginManager.getInstance().addPluginListener(this);

        // The self-check listener is added only when the feature is on, which is why onDetach
        // removes it only under the same flag.
        mHasSelfFt = TodoPluginManager.getInstance().hasSelfTestFunction();
        if(mHasSelfFt){

            showSelfFt();

            SelfCheckDataManager.instance().addFeelingDataListener(this);

            loadSelfTestFt();
        }

        mHasAppointFt = TodoPluginManager.getInstance().hasAppointmentFunction();
        if(mHasAppointFt){
            showAppointFt();

            loadAppointFt();
        }

        // Reset before the checks so the flag only stays true if this pass shows the my-patients
        // entry; the entry needs blood sugar to be off and a nonzero team id, and when feature
        // config 20 is present it also needs hasMyPatientsFuntion.
        mHasMyPatients = false;
        boolean bMyPatients = TodoPluginManager.getInstance().hasFeatureConfig(20L);
        mHasBloodSugarFt = TodoPluginManager.getInstance().hasBloodSugarFuntion();
        if(!bMyPatients) {

            if (!mHasBloodSugarFt && (SupperAppDoctorUtils.getTeamId() != 0)) {
                showMyPatientsPlugin();
                mHasMyPatients = true;
            }
        }else{
                boolean bOpen = TodoPluginManager.getInstance().hasMyPatientsFuntion();
                if (bOpen && !mHasBloodSugarFt  && (SupperAppDoctorUtils.getTeamId() != 0)) {
                    showMyPatientsPlugin();
                    mHasMyPatients = true;
                }
        }

        // Starts a network request whose reply decides whether the my-WeChat entry is shown; the
        // rest of this method does not wait for it.
        checkShowBindWechatPlugin();


        // The funs manager entry is shown only when QR code support is on and blood sugar mode is
        // off.
        mHasFunsManager =  TodoPluginManager.getInstance().hasQrcode();
        mHasBloodSugarFt = TodoPluginManager.getInstance().hasBloodSugarFuntion();
        if(mHasFunsManager && !mHasBloodSugarFt){
            showFunsManagerFt();
        }

        mHasBloodSugarFt = TodoPluginManager.getInstance().hasBloodSugarFuntion();
        // Blood sugar mode fetches the team name for the header, reveals the sugar views and
        // starts loading counts that arrive later in onCountDataLoaded and onBloodDataLoaded.
        if(mHasBloodSugarFt){

            updateTeamNameFromNetwork();

            showBloodSugarFt();
            SugarDataManager.getInstance().addListener(this);
            SugarDataManager.getInstance().ansyLoadData();
        }

    }

    /**
     * Asks the server for the team doctor list of the current team and uses only the returned team
     * name; the header text is refreshed afterwards through updateTeamName.
     */
    private void updateTeamNameFromNetwork(){

        long teamId = SupperAppDoctorUtils.getTeamId();
        NetManagerWrapper.instance().getTeamDoctorList(NetManagerWrapper.instance().getUin(), teamId, new NetManagerResponseHandler() {
            @Override
            public void onGetTeamDoctorInfoList(long lID, int nRet, List<CTeamDoctorInfo> doctorList, String teamName, boolean bAuthorized) {
                super.onGetTeamDoctorInfoList(lID, nRet, doctorList, teamName, bAuthorized);

                // Stored only on success, so a failed response keeps the previous name.
                if (!ErrorCode.isResultFailed(nRet)) {
                    SupperAppDoctorUtils.setTeanName(teamName);

                    updateTeamName();
                }
            }
        });

    }

    /**
     * The network callback may run on another thread, so the text change is posted to the main
     * thread; the team name replaces the WeChat id line only while blood sugar mode is on.
     */
    private void updateTeamName(){
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                if(mHasBloodSugarFt){
                    if(mTvWeChat != null) {
                        mTvWeChat.setText(SupperAppDoctorUtils.getTeanName());
                    }
                }
            }
        });

    }

    /**
     * Shows or hides the my-WeChat entry on the UI thread; showing it also switches the header
     * into its not-bound state through onIsNotBind, and either way the dividers are recomputed.
     */
    private void showMyWechatPlugin(final boolean bShow){
        TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mMyWechatLayout !=  null){
                    if(bShow) {
                        mMyWechatLayout.setVisibility(View.VISIBLE);
                        mMyWechatLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startMyWechat();
                            }
                        });

                        onIsNotBind();
                    }else{
                        mMyWechatLayout.setVisibility(View.GONE);
                    }
                    checkShowLine();
                }
            }
        });

    }

    /**
     * Reveals the my-patients entry and wires its click on the UI thread; the null check covers
     * calls made before the views are bound.
     */
    private void showMyPatientsPlugin(){
        TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mMyPatientsLayout !=  null){
                    mMyPatientsLayout.setVisibility(View.VISIBLE);
                    mMyPatientsLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startMyPatients();
                        }
                    });

                    checkShowLine();
                }
            }
        });

    }

    private boolean isBindWechat(){
        return mbWechatAuthorized;
    }


    /**
     * The entry is considered when feature config 21 is absent, or when it is present and
     * hasMyPatientsFuntion is true; in that case the team doctor list is fetched to learn whether
     * WeChat is authorized.
     */
    private void checkShowBindWechatPlugin(){
        boolean bShow = false;
        if(!TodoPluginManager.getInstance().hasFeatureConfig(21L)){
            bShow = true;
        }else{
            boolean bOpen = TodoPluginManager.getInstance().hasMyPatientsFuntion();
            if(bOpen){
                bShow = true;
            }
        }

        if(bShow) {

            long teamId = SupperAppDoctorUtils.getTeamId();

            NetManagerWrapper.instance().getTeamDoctorList(NetManagerWrapper.instance().getUin(),teamId, new NetManagerResponseHandler() {
                @Override
                public void onGetTeamDoctorInfoList(long lID, int nRet, List<CTeamDoctorInfo> doctorList, String teamName, boolean bAuthorized) {
                    super.onGetTeamDoctorInfoList(lID, nRet, doctorList, teamName, bAuthorized);
                    // On a failed response the authorization flag and the entry's visibility are
                    // left as they were.
                    if (!ErrorCode.isResultFailed(nRet)) {
                        mbWechatAuthorized = bAuthorized;
                        // An account that is not yet authorized gets the my-WeChat entry so the
                        // doctor can bind it; an authorized one has it hidden.
                        if(!isBindWechat()){
                            showMyWechatPlugin(true);
                        }else{
                            showMyWechatPlugin(false);
                        }
                    }

                }
            });
        }
    }




    private void startMyPatients(){
        Intent intent = new Intent(getContext(), MyPatientsActivity.class);
        // The activity is told whether WeChat is bound; it may return a patient count that
        // onActivityResult writes into the entry.
        intent.putExtra("bind_wechat", mbWechatAuthorized);
        startActivityForResult(intent, REQUEST_CODE_MY_PATIENTS);
    }

    private void startMyWechat(){
        Intent intent = new Intent(getContext(), MyWechatActivity.class);
        startActivity(intent);
    }

    /**
     * Refreshes the my-patients count at most once an hour: 60 * 60 * 1000 = 3,600,000 ms must
     * have passed since the last dispatched query, so a call 10 minutes after a successful
     * dispatch does nothing.
     */
    public void updatePatentsCount(){
        if(mHasMyPatients){
            // The time is captured before the request so the throttle window starts when the query
            // was sent, not when it finished.
            long lCurTime = System.currentTimeMillis();
            if((System.currentTimeMillis() - mLastPatentUpdateTime) >= (60 * 60 * 1000)) {
                // Queries every archive of the team with a range from 0 to Long.MAX_VALUE; the
                // count shown comes from setPatientsCount, not from this call.
                long lRet = NetManagerWrapper.instance().queryPatientArchivesByTeam(SupperAppDoctorUtils.getTeamId(), 0, Long.MAX_VALUE, new NetManagerResponseHandler() {
                    @Override
                    public void onQueryPatientArchivesByTeam(long lID, int nRet, List<PatientArchives> archivesList) {
                        if (ErrorCode.isResultFailed(nRet)) {
                            setPatientsCount(null);
                        } else {
                            // A team id that became 0 while the query was running makes the result
                            // count as empty, so only contacts are counted.
                            if(SupperAppDoctorUtils.getTeamId() == 0){
                                archivesList.clear();
                            }
                            setPatientsCount(archivesList);
                        }
                    }
                });

                // When the request cannot even be dispatched the count is computed from contacts
                // alone and the timestamp is left unchanged, so the next call retries at once.
                if (ErrorCode.isReturnFailed(lRet)) {
                    setPatientsCount(null);
                }else{
                    mLastPatentUpdateTime = lCurTime;
                }
            }

        }
    }

    // Strips the "WX_" prefix (any case) from an open id; null if the prefix is absent.
    private String getOpennID(String openID){
        // Requires more than three characters, so "WX_" alone yields null; "wx_abc" yields "abc".
        if(openID != null && openID.length() > 3){
            if((openID.charAt(0) == 'W' || openID.charAt(0) == 'w') && (openID.charAt(1) == 'X' || openID.charAt(1) == 'x') && (openID.charAt(2) == '_')){
                return openID.substring(3);
            }
        }
        return null;
    }

    /**
     * Counts distinct patients: nonzero patient uins count once each, archives with uin 0 count
     * once per distinct stripped open id, and cached contacts of user type 0 that appear in no
     * archive add one each. Example: archive uins 5, 5, 0 with "WX_a", 0 with "wx_a" give 1 + 1 =
     * 2; contacts 5 and 7, both type 0, add only 7, so the entry reads "3人". With null archives
     * only contacts are counted.
     */
    private void setPatientsCount(List<PatientArchives> archives){
        Set<Long> setFriend = ContactsManager.getInstance().getContacts();
        Map<Long, Long> mapUser = new HashMap<Long, Long>();
        List<String> listFuns = new ArrayList<String>();
        {
            if (archives != null) {

                for (PatientArchives archive : archives) {
                    long lPatientUin = archive.getAbstract().getPatientUin();
                    // The map is used as a set of uins already counted, so a repeated patient uin
                    // is skipped.
                    if (mapUser.get(lPatientUin) == null) {
                        if (lPatientUin == 0) {
                            // Archives without a patient uin are identified by their WeChat open
                            // id instead; an id without the prefix returns null and is not
                            // counted.
                            String strOpenID = getOpennID(archive.getAbstract().getOpenID());
                            if (strOpenID != null && !strOpenID.equals("")) {
                                {
                                    boolean bFound = false;
                                    // Linear search keeps the open id list free of duplicates, so
                                    // the same follower appearing in several archives counts once.
                                    for (String openid : listFuns) {
                                        if(openid != null && !openid.equals("") && openid.equals(strOpenID)){
                                            bFound = true;
                                            break;
                                        }
                                    }
                                    if(!bFound) {
                                        listFuns.add(strOpenID);
                                    }
                                }
                            }

                        } else {
                            mapUser.put(lPatientUin, lPatientUin);
                        }
                    }
                }
            }
        }
        int nTotal = mapUser.size() + listFuns.size();
        if (setFriend != null) {

            for (long uin : setFriend) {
                User user = ChatStorage.instance().getUserInCache(uin);
                if (user != null) {
                    // Only cached contacts of user type 0 are counted; contacts missing from the
                    // cache are skipped.
                    if (user.getUserType() == 0) {
                        // A contact already present among the archives was counted above, so it is
                        // added only when no archive carries its uin.
                        if (archives != null && archives.size() != 0) {
                            boolean bFound = false;
                            for (PatientArchives archive : archives) {
                                if (archive.getAbstract().getPatientUin() == uin) {
                                    bFound = true;
                                    break;
                                }
                            }
                            if (!bFound) {
                                nTotal++;
                            }
                        } else {
                            nTotal++;
                        }
                    }
                }
            }
        }
        // The total is computed on the calling thread, often a network thread, and only the text
        // change is posted to the main thread.
        final String strTotal = Integer.toString(nTotal);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(mMyPatientsCount != null) {
                    String strText = strTotal + "人";
                    mMyPatientsCount.setText(strText);
                }
            }
        };
        // 通知界面更新
        ThreadUtils.runOnMainThread(runnable);
    }

    /**
     * Switches the page into blood sugar layout: the sugar statistics block replaces the WeChat
     * statistics block, and the sugar record and doctor visit entries become visible and
     * clickable.
     */
    private void showBloodSugarFtView(){
        if(mBloodSugarLayout != null){
            mBloodSugarLayout.setVisibility(View.VISIBLE);
        }
        if(mStatisticLayout != null){
            mStatisticLayout.setVisibility(View.GONE);
        }

        if(mSugarRecordLayout !=  null){
            mSugarRecordLayout.setVisibility(View.VISIBLE);
            mSugarRecordLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startSugarRecored();
                }
            });
        }

        if(mDoctorVisitLayout !=  null){
            mDoctorVisitLayout.setVisibility(View.VISIBLE);
            // The visit entry uses the fragment's shared onClick, which routes by view id.
            mDoctorVisitLayout.setOnClickListener(this);
        }

        // In this mode the avatar shows the doctor's own account logo instead of the WeChat logo.
        mIvAvatar.setImageURI(User.getLogoUri(SupperAppDoctorUtils.getAccountId()));
    }

    // Divider views (without id) follow each plugin item; show them after visible items and hide the last one.
    private void checkShowLine(){
        // Example with children [A visible, line, B gone, line, C visible, line]: the first line
        // is shown, the second hidden and the third shown, then hidden again as the last one used,
        // so no divider trails the final visible item.
        LinearLayout llPlguins = (LinearLayout) findViewById(R.id.ll_plugins);
        View vLast = null;
        {
            if (llPlguins != null) {
                int nCount = llPlguins.getChildCount();
                for (int i = 0; i < nCount; ++i) {
                    View vTmp = llPlguins.getChildAt(i);
                    // Only the child directly after an item is treated as its divider, and only
                    // when that child has no id.
                    if (vTmp != null && (vTmp.getVisibility() == View.VISIBLE) && (vTmp.getId() != -1)) {

                        if(i < (nCount - 1)) {
                            View vTmpLine = llPlguins.getChildAt(i + 1);
                            if(vTmpLine != null && (vTmpLine.getId() == -1))
                            {
                                vTmpLine.setVisibility(View.VISIBLE);
                                vLast = vTmpLine;
                            }
                        }
                    }else if(vTmp != null && (vTmp.getVisibility() == View.GONE) && (vTmp.getId() != -1))
                    {
                        if(i < (nCount - 1)) {
                            View vTmpLine = llPlguins.getChildAt(i + 1);
                            if(vTmpLine != null && (vTmpLine.getId() == -1))
                            {
                                vTmpLine.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                if(vLast != null){
                    vLast.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True when any of the self-check, appointment or funs manager entries is enabled.
     */
    private boolean isShowBloodTopLine(){
        return mHasSelfFt || mHasAppointFt || mHasFunsManager;
    }

    /**
     * Blood sugar views and dividers are changed together on the main thread so the divider pass
     * sees the new visibility.
     */
    private void showBloodSugarFt(){
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                showBloodSugarFtView();
                checkShowLine();
            }
        };
        // 通知界面更新
        ThreadUtils.runOnMainThread(runnable);
    }

    private void startSugarRecored(){


        Intent intent = new Intent(getContext(), SugarPatientContactsActivity.class);
        startActivity(intent);
    }

    private void loadSelfTestFt(){
        // Opening the local self-check database happens on a scheduled background task; only the
        // view refresh is posted back to the main thread.
        TaskSchedulerManager.getInstance().push(TaskSchedulerManager.getInstance().allocIndex(), new SchedulerTask(SchedulerTask.Priority.HIGH) {
            @Override
            public void run() {

                // The application context is passed so the manager does not keep the activity
                // alive.
                SelfCheckDataManager.instance().init(mContext.getApplicationContext());
                SelfCheckDataManager.instance().loadLocalDBData();

                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSelfCheckViews();
                    }
                });
            }
        });
    }

    /**
     * Starts loading registrations in the background; this method does not update views, which
     * happens when the appointment-loaded broadcast reaches mReceiver.
     */
    private void loadAppointFt(){
        TaskSchedulerManager.getInstance().push(TaskSchedulerManager.getInstance().allocIndex(), new SchedulerTask(SchedulerTask.Priority.HIGH) {
            @Override
            public void run() {

                AppointmentPreLoader.getInstance().init(mContext.getApplicationContext());
                AppointmentPreLoader.getInstance().loadRegistrationInfoList();
            }
        });
    }

    /**
     * Each show method changes visibility on the UI thread and then recomputes dividers, since a
     * newly visible item needs its following line.
     */
    private void showSelfFt(){
        TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRlSelfCheckLayout.setVisibility(View.VISIBLE);
                mClickSelfLayout = false;

                checkShowLine();
            }
        });
    }

    private void showAppointFt(){
        TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRlAppointLayout.setVisibility(View.VISIBLE);

                checkShowLine();
            }
        });
    }

    private void showFunsManagerFt(){
        TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFunsManagerLayout.setVisibility(View.VISIBLE);

                checkShowLine();
            }
        });
    }

    /**
     * Guards the one-time funs group refresh in onLaunch; being an instance field it resets when a
     * new fragment is created.
     */
    boolean ansyUpdateFunsGroupList = false;

    /**
     * Fills the header from the cached user. The star row is rebuilt from scratch each call so
     * repeated calls do not add more stars; name, title and avatar are written only in blood sugar
     * mode, because otherwise onStatisticsUpdate owns those views.
     */
    protected void updateUserInfo(){

        // Falls back to a fresh cache read when no user has been loaded yet; if the cache still
        // has none, nothing is drawn.
        if(mUser == null){
            mUin = LocalStorage.getCurUin();
            mUser = ChatStorage.instance().getUserInCache(mUin);
        }
        if(mUser != null)
        {
            int nStarCount = 5;
            if(mStartContaner != null) {
                mStartContaner.removeAllViews();
                for (int i = 0; i < nStarCount; ++i) {
                    ImageView iv = new ImageView(mContext);
                    if(i < nStarCount) {
                        iv.setImageResource(R.drawable.star_light);
                    }else {
                        iv.setImageResource(R.drawable.star_dark);
                    }
                    mStartContaner.addView(iv);
                }
            }

            if(mHasBloodSugarFt) {


                if (mTvName != null && (!TextUtils.isEmpty(mUser.getNickname()))) {
                    mTvName.setText(mUser.getNickname());
                }

                // An empty title or missing company hides the title view instead of leaving old
                // text in it.
                String doctorTitle = "";
                UserCompany mUserCompany = mUser.getUserCompany();
                if (mUserCompany != null) {
                    doctorTitle = mUserCompany.getDoctorTitle();
                }

                if (!TextUtils.isEmpty(doctorTitle) && mDoctorTitle != null) {
                    mDoctorTitle.setText(doctorTitle);
                    mDoctorTitle.setVisibility(View.VISIBLE);
                } else {
                    mDoctorTitle.setVisibility(View.GONE);
                }
                if (mIvAvatar != null) {
                    mIvAvatar.setImageURI(User.getLogoUri(SupperAppDoctorUtils.getAccountId()));
                }
            }
        }
    }

    User mUser;
    /**
     * Reads the user from the cache; on a miss it asks UserInfoManager to fetch it and redraws on
     * the UI thread once the task completes.
     */
    protected void setUserInfo(){

        mUin = LocalStorage.getCurUin();
        mUser = ChatStorage.instance().getUserInCache(mUin);
        if(mUser != null){
            updateUserInfo();
        }else{
            UserInfoManager.getInstance().postGetUserInfoTask(mUin,new UserInfoManager.IUserManagerTaskListener() {
                @Override
                public void onTaskComplete(int nTaskId, long userId) {
                    // The fetched user is read back through ChatStorageWrapper, since the task
                    // callback only reports the uin.
                    mUser = ChatStorageWrapper.instance().getUserInCache(mUin);
                    TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUserInfo();
                        }
                    });

                }

                @Override
                public void onListTaskComplete(int nTaskId, List<Long> userId) {

                }
            });
        }
    }

    /**
     * Removes the listeners added while loading plugins; the self-check listener is removed only
     * if it was added.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if(mHasSelfFt) {
            SelfCheckDataManager.instance().removeFeelingDataListener(this);
        }

        TodoPluginManager.getInstance().removePluginListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the profile each time the page resumes, since it may have changed in another
        // screen.
        onUserDetalInfoLoaded(SupperAppDoctorUtils.getAccountId());

        if(mWeChatStatisticController !=  null){
            mWeChatStatisticController.updateWeChatStatistic();
        }

        // A team id of zero or less is treated as not bound to WeChat.
        if(SupperAppDoctorUtils.getTeamId() <= 0){
            onIsNotBind();
        }

        if(mHasBloodSugarFt) {
            // Re-adds the sugar listener removed in onPause; cached counts are shown at once if
            // loading has finished, and the patient count is left to the my-patients entry when
            // that feature is on.
            SugarDataManager.getInstance().addListener(this);
            if (SugarDataManager.getInstance().isLoadComplete()) {
                if(!mHasMyPatients) {
                    mTvPatientCount.setText(Integer.toString(SugarDataManager.getInstance().getTotalPatients()));
                }
                mTvFollowUpCount.setText(Integer.toString(SugarDataManager.getInstance().getTotalCaseCounts()));
            }
        }
        // Subject to the one-hour throttle inside updatePatentsCount, so frequent resumes do not
        // query the server each time.
        updatePatentsCount();
    }

    /**
     * Pairs with addListener in ansyLoadTodoPlugins and onResume, which add the listener only when
     * blood sugar is active.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(mHasBloodSugarFt){
            SugarDataManager.getInstance().removeListener(this);
        }
    }

    @Override
    public void onPageShow(){
        super.onPageShow();
        if(mWeChatStatisticController !=  null){
            mWeChatStatisticController.updateWeChatStatistic();
        }

        updatePatentsCount();
        checkShowBindWechatPlugin();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * The uin argument is not used; the header is redrawn for the current user.
     */
    public void updateAccountInfo(long uin){
        updateUserInfo();
    }

    /**
     * Counts registrations still in STATUS_NONE, e.g. statuses [NONE, other, NONE] give 2. The
     * badge and text become visible and the entry clickable even when the count is 0, in which
     * case the previous text stays.
     */
    private void updateAppointmentViews(){
        if(isAdded()) {
            List<RegistrationInfo> list = AppointmentPreLoader.getInstance().getRegistrationList();
            int count = 0;
            if (list != null) {
                for (RegistrationInfo info : list) {
                    if (info.getStatus() == RegistrationInfo.STATUS_NONE) {
                        count++;
                    }
                }
            }
            // Enables the appointment click in onClick once data has been shown.
            mClickAppointLayout = true;

            if (count > 0) {
                mTvAppointment.setText(getString(R.string.patient_appointment_num, count));
                mBvAppointmentNum.setText(String.valueOf(count));
            }
            mTvAppointment.setVisibility(View.VISIBLE);
            mBvAppointmentNum.setVisibility(View.VISIBLE);
            mRlAppointLayout.setOnClickListener(this);
        }
    }

    /**
     * Shows the number of self-check patients in the badge and a warning with the number who
     * reported feeling unwell, or a fixed message when that number is 0; the isAdded check keeps
     * getString from running on a detached fragment.
     */
    private void updateSelfCheckViews(){
        if(isAdded()) {
            int count = SelfCheckDataManager.instance().getPatientListCounts();
            int badCount = SelfCheckDataManager.instance().getTotalHaveBadFeelCount();
            mBvSelfCheckNum.setText(String.valueOf(count));
            if (badCount > 0) {
                mTvSelfCheck.setText(getString(R.string.patient_self_check_warning_info, badCount));
            } else {
                mTvSelfCheck.setText("近期没有患者有过难受情况");
            }
            mBvSelfCheckNum.setVisibility(View.VISIBLE);
            mTvSelfCheck.setVisibility(View.VISIBLE);
            mRlSelfCheckLayout.setOnClickListener(this);

            mClickSelfLayout = true;
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()){
            case R.id.rl_item_selfcheck:
                intent.setClass(getActivity(), SelfCheckActivity.class);
                startActivityForResult(intent, REQUEST_CODE_DEAL_WITH_CHART);
                break;
            case R.id.rl_item_appointment:
                if(mClickAppointLayout) {
                    intent.setClass(getActivity(), AppointmentListActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_DEAL_WITH_APPOINTMENT);
                }
                break;
            case R.id.rl_item_visit:
                intent.setClass(getActivity(), DoctorVisitListActivity.class);
                startActivity(intent);
                break;
        }
        getActivity().overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }

    /**
     * Opened from the funs manager entry's own listener rather than the shared onClick.
     */
    private void showFunsManager(){
        Intent intent = new Intent();
        intent.setClass(getActivity(), FunsManagerActivity.class);
        startActivityForResult(intent, REQUEST_CODE_DEAL_WITH_FUNSMANGER);
        getActivity().overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == getActivity().RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_DEAL_WITH_APPOINTMENT:
                    updateAppointmentViews();
                    break;

                case REQUEST_CODE_MY_PATIENTS:
                    int lCount = data.getIntExtra("patiens_count", 0);
                    if(lCount != 0) {
                        final String strTotal = Integer.toString(lCount);
                        if(mMyPatientsCount != null) {
                            String strText = strTotal + "人";
                            mMyPatientsCount.setText(strText);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void OnFeelingDataChange() {
        if(isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSelfCheckViews();
                }
            });
        }
    }

    @Override
    public void onLoaded() {
        ansyLoadTodoPlugins();
    }

    /**
     * Recreates the controller if needed, reloads it from cache and then redraws the header
     * through onUserDetalInfoLoaded.
     */
    private void reloadUserInfo(){
        long uin = LocalStorage.getCurUin();
            if(mControl == null){
            mControl = new UserInfoController(uin);
            mControl.addListener(this);
        }

        mControl.reloadFromCache();
        onUserDetalInfoLoaded(uin);
    }

    @Override
    public void onUserDetalInfoLoaded(long uin) {
        TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setUserInfo();
            }
        });
    }

    @Override
    public void onStatisticsUpdate(WeChatGeneralStatistic weChatGeneralStatistic) {
        if(weChatGeneralStatistic.getFollowerCount() != 0){
            String number = NumberFormatter.formatNumberToNumberWithUnit(weChatGeneralStatistic.getFollowerCount());
            mTvFollowerCount.setText(number);
        }else{
            mTvFollowerCount.setText("N/A");
        }

        if(weChatGeneralStatistic.getVisitorCount() != 0){
            String number = NumberFormatter.formatNumberToNumberWithUnit(weChatGeneralStatistic.getVisitorCount());
            mTvVisitorCount.setText(number);
        }else{
            mTvVisitorCount.setText("N/A");
        }

        if(weChatGeneralStatistic.getConsultingCount() != 0){
            String number = NumberFormatter.formatNumberToNumberWithUnit(weChatGeneralStatistic.getConsultingCount());
            mTvConsultingCount.setText(number);
        }else {
            mTvConsultingCount.setText("N/A");
        }

        mIvAvatar.setVisibility(View.VISIBLE);
        mTvName.setVisibility(View.VISIBLE);
        mTvWeChat.setVisibility(View.VISIBLE);

        mTvWarningFirst.setVisibility(View.GONE);
        mTvWarningSecond.setVisibility(View.GONE);

        mWorkBenchLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.workbench_bright));

        if(!mHasBloodSugarFt) {
            mIvAvatar.setImageURI(Uri.parse(weChatGeneralStatistic.getLogoUrl()));
            if(weChatGeneralStatistic.getName() != null && !weChatGeneralStatistic.getName().equals("")) {
                mTvName.setText(weChatGeneralStatistic.getName());
            }else{
                mTvName.setText("无");
            }

            if(weChatGeneralStatistic.getWeChatId() != null && !weChatGeneralStatistic.getWeChatId().equals("")) {
                mTvWeChat.setText("微信号: " + weChatGeneralStatistic.getWeChatId());
            }else {
                mTvWeChat.setText("微信号: 无");
            }
        }

        // The statistics block becomes clickable again after onIsNotBind made it unclickable.
        mStatisticLayout.setClickable(true);

    }

    private void hideNotBindUI(){
        mStatisticLayout.setVisibility(View.GONE);
        mWeChatHeadLayout.setVisibility(View.GONE);
    }

    @Override
    public void onIsNotBind() {
        if(!mHasBloodSugarFt) {
            mIvAvatar.setVisibility(View.VISIBLE);
            mTvName.setVisibility(View.INVISIBLE);
            mTvWeChat.setVisibility(View.INVISIBLE);

            mTvWarningFirst.setVisibility(View.VISIBLE);
            mTvWarningSecond.setVisibility(View.VISIBLE);

            // Removes the stored statistics so a later updateWeChatStatisticFromLocal cannot show
            // data from an unbound account.
            List<String> removeKeyList = new ArrayList<>();
            removeKeyList.add("follower_count");
            removeKeyList.add("visitor_count");
            removeKeyList.add("consulting_count");
            removeKeyList.add("wechat_logo_url");
            removeKeyList.add("wechat_name");
            removeKeyList.add("wechat_id");
            LocalStorageUser.removeValues(mContext, removeKeyList);


            mTvFollowerCount.setText("N/A");
            mTvConsultingCount.setText("N/A");
            mTvFollowUpCount.setText("N/A");

            mIvAvatar.setImageURI(User.getLogoUri(SupperAppDoctorUtils.getAccountId()));

            mStatisticLayout.setClickable(false);

            hideNotBindUI();
        }
    }

    @Override
    public void onStatisticsUpdateFailed() {
        onIsNotBind();
    }

    @Override
    public void onTeamConfigReady() {
        if(mWeChatStatisticController !=  null){
            mWeChatStatisticController.updateWeChatStatistic();
        }
    }

    @Override
    public void onCountDataLoaded() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(!mHasMyPatients) {
                    mTvPatientCount.setText(Integer.toString(SugarDataManager.getInstance().getTotalPatients()));
                }
                mTvFollowUpCount.setText(Integer.toString(SugarDataManager.getInstance().getTotalCaseCounts()));
            }
        };
        // 通知界面更新
        ThreadUtils.runOnMainThread(runnable);
    }

    @Override
    public void onBloodDataLoaded(int nRet) {
        if(ErrorCode.isResultSuccess(nRet)) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if(!mHasMyPatients) {
                        mTvPatientCount.setText(Integer.toString(SugarDataManager.getInstance().getTotalPatients()));
                    }
                    mTvFollowUpCount.setText(Integer.toString(SugarDataManager.getInstance().getTotalCaseCounts()));
                }
            };
            // 通知界面更新
            ThreadUtils.runOnMainThread(runnable);

        }
    }
}
