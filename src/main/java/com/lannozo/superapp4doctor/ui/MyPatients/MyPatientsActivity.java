/*
 * Shows the doctor's patient list, built from two sources: cached contacts whose user type is 0,
 * and the team's patient archives, where an archive points either to an app user by uin or to a
 * follower by a prefixed open id. Users missing from the cache get placeholder rows and a batched
 * timestamp-based update request, and followers missing from the follower cache are fetched in one
 * request. Two completion flags decide which callback sorts the list, refreshes the adapter, picks
 * the visible panel and closes the wait dialog. A search overlay filters the same rows by name or
 * detail text, tapping a row opens the user or follower detail screen, and going back reports the
 * patient count to the caller.
 */
package com.lannozo.superapp4doctor.ui.MyPatients;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.PatientDetailActivity;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.data.UpdateTimeStamp;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.data.UserInfoUpdate;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsUser;
import com.lannozo.superapp4doctor.plugins.FunsManager.FunsGroupDataManager;
import com.lannozo.superapp4doctor.plugins.TodoPluginManager;
import com.lannozo.superapp4doctor.ui.FunsManager.FunsUserDetailActivity;
import com.lannozo.superapp4doctor.ui.MyPatients.adapters.MyPatientsAdapter;
import com.lannozo.superapp4doctor.ui.Settings.QrcodeActivity;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.ContactsManager;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyPatientsActivity extends BaseActivity implements MyPatientsAdapter.OnItemClickListener{
    /**
     * Row model for one patient: an app user carries a nonzero mUin, while a follower keeps mUin
     * at 0 and is identified by mOpenID and mGroupID. mName is the line shown and sorted on;
     * mDetail holds the nickname line when a remark has taken mName.
     */
    public class PatientInfo {
        public long mUin = 0;
        public Uri mHeadUri = null;
        public String mName = "";
        public String mDetail = "";
        public String mOpenID = "";
        public long mGroupID = 0;
    };

    /**
     * Prefix put before the nickname in mDetail whenever a remark is used as the row name, so the
     * row shows both.
     */
    private final static String NICK_NAME = "昵称: ";
    /**
     * Backing list of the main adapter, which is built on this same instance in initContent; it is
     * only changed in place, since assigning a new list would leave the adapter showing the old
     * one.
     */
    private List<PatientInfo> mListPatients = new ArrayList<PatientInfo>();
    /**
     * Latest search result; replaced on every search and handed to the search adapter through
     * updateData.
     */
    private List<PatientInfo> mListSearch = new ArrayList<PatientInfo>();
    private ListView mListView = null;
    private View mRlNoPatients = null;
    private View mRlDataError = null;
    private View mRlBindWeChat = null;
    private View mSearchLayout;
    private View mSearchCancel;
    private EditText mSearchText;
    private ListView mLVSearchResult;
    private MyPatientsAdapter mSearchAdapter;
    private NetManagerResponseHandler mHandler = null;
    /**
     * IDs of user update requests still awaiting a reply; filled by checkUserInfoUpdate and
     * emptied one by one in the shared handler, so an empty list means the update stage has no
     * replies left to wait for.
     */
    private List<Long> mlistRequstID = new ArrayList<Long>();
    private ProgressDialog mWaitDialog = null;
    private MyPatientsAdapter mMyPatientsAdapter;
    /**
     * Set once user updates are done; together with mLoadFunsFinish it gates the final sort and
     * layout, and onBackPressed reports a real count only when both are true.
     */
    private boolean mUpdateFinish;
    /**
     * Set once follower data needs no fetch or its fetch has succeeded.
     */
    private boolean mLoadFunsFinish;
    /**
     * Read from the launching intent; decides whether an empty list shows the no-patients panel or
     * the bind prompt, and whether the right toolbar button stays visible.
     */
    private boolean mBindWeChat;

    /**
     * Uin of the patient whose detail screen was opened last, or 0; onResume uses it to refresh
     * just that row.
     */
    private long mUin;
    /**
     * Result extra holding the patient count, set in onBackPressed.
     */
    public static final String PARAM_PATIENTS_COUNT = "patiens_count";
    /**
     * Intent extra read in initData into mBindWeChat.
     */
    public static final String PARAM_BIND_WECHAT = "bind_wechat";

    private CToolBarHelper mRigthBtnToolBar = null;

    private TextWatcher mSearchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Runs a search on every edit, so the result tracks the text without a submit step.
        @Override
        public void afterTextChanged(Editable s) {
            onSearch();
        }
    };

    /**
     * Creates the search adapter if needed, then filters the rows with the current text and hands
     * the result, the query and the highlight color to the adapter; called on each edit and when
     * the search bar is tapped.
     */
    private void onSearch() {
        String strTxt;

        lazyInitConversationSearchListView();
        if (mSearchText != null) {
            strTxt = mSearchText.getText().toString();
            mListSearch = searchPatients(strTxt);
            if (mSearchAdapter != null) {
                mSearchAdapter.updateData(mListSearch, strTxt, getResources().getColor(R.color.blue));
            }
        }
    }

    /**
     * Case-insensitive substring match: a row matches when the upper-cased query occurs in its
     * upper-cased name, or failing that in its upper-cased detail. Returns null rather than an
     * empty list when there are no rows or the query is null or empty, and that null goes straight
     * to updateData. Example: query "an" becomes "AN" and matches a row named "Lian" through
     * "LIAN".
     */
    private List<PatientInfo> searchPatients(String strText) {
        String strTmp;
        List<PatientInfo> listInfo = null;

        if (mListPatients == null || mListPatients.isEmpty() || strText == null || strText.isEmpty()) {
            return null;
        }

        strTmp = strText.toUpperCase();
        listInfo = new ArrayList<>();
        for (PatientInfo info : mListPatients) {
            String strName = info.mName;
            if (strName != null) {
                strName = strName.toUpperCase();
            }
            if (strName != null && strName.contains(strTmp)) {
                listInfo.add(info);
            } else if (info.mDetail != null && info.mDetail.toUpperCase().contains(strTmp)) {
                listInfo.add(info);
            }
        }

        return listInfo;
    }

    /**
     * Builds the search adapter on first use only; it starts with whatever mListSearch holds at
     * that moment, and later results arrive through updateData. mLVSearchResult must already be
     * bound by initContent.
     */
    private void lazyInitConversationSearchListView() {
        if (mSearchAdapter == null) {
            mSearchAdapter = new MyPatientsAdapter(this, mListSearch, this);
            mLVSearchResult.setAdapter(mSearchAdapter);
        }
    }

    /**
     * Hides the keyboard and the overlay; the typed text and last result stay, so reopening reruns
     * the same query.
     */
    private void onSearchCancel(){
        CommonMethod.hideSoftKeyboard(this);
        mSearchLayout.setVisibility(View.GONE);
    }

    /**
     * A nonzero uin opens the app user's detail screen and is remembered in mUin for the refresh
     * in onResume; a uin of 0 marks a follower, opened by open id with the group id narrowed to
     * int, and mUin is reset so onResume does nothing.
     */
    @Override
    public void onItemClick(long lUin, String strOpenID, long lGroupID) {
        if (lUin != 0) {
            mUin = lUin;
            Intent intent = new Intent();
            intent.setClass(this, PatientDetailActivity.class);
            intent.putExtra("uin", lUin);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_right_in,
                    R.anim.activity_left_out);
        } else {
            mUin = 0;
            Intent intent = new Intent();
            intent.setClass(this, FunsUserDetailActivity.class);
            intent.putExtra(FunsUserDetailActivity.KEY_FUNS_OPEN_ID, strOpenID);
            intent.putExtra(FunsUserDetailActivity.KEY_FUNS_GROUP_ID, (int) lGroupID);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_right_in,
                    R.anim.activity_left_out);
        }
    }

    /**
     * initTitle runs before initContent because initContent starts the load, and its callbacks
     * update the toolbar button through checkShowLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_patients);

        initTitle();
        initContent();
    }

    /**
     * Unregisters the shared update handler so replies that arrive after the screen is gone no
     * longer reach it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            NetManagerWrapper.instance().removeNetManagerResponseHandler(mHandler);
            mHandler = null;
        }
    }

    /**
     * After a user's detail screen was opened, rebuilds that row's name and detail from the cached
     * user. If the user is not in cache, mUin stays set and the refresh is tried again on the next
     * resume; once a row is refreshed, mUin goes back to 0 so it happens once.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mUin != 0) {
            String strRemark;
            String strNickname;

            User user = ChatStorage.instance().getUserInCache(mUin);
            if (user != null) {
                for (PatientInfo info : mListPatients) {
                    if (info.mUin == mUin) {
                        strRemark = null;
                        UserCompany company = user.getUserCompany();
                        if (company != null) {
                            strRemark = company.getRemark(SupperAppDoctorUtils.getTeamId());
                        }
                        strNickname = user.getNickname();

                        // Same naming rule as updateUserInfo: remark "A" with nickname "B" gives
                        // name "A" and detail "昵称: B"; no remark gives name "B" and an empty
                        // detail.
                        info.mName = strRemark;
                        if (info.mName == null || info.mName.equals("")) {
                            info.mName = strNickname;
                            info.mDetail = "";
                        } else {
                            if (strNickname != null && !strNickname.equals("")) {
                                info.mDetail = NICK_NAME + strNickname;
                            } else {
                                info.mDetail = "";
                            }
                        }
                        // Last fallback when both the remark and the nickname are empty.
                        if (info.mName == null || info.mName.equals("")) {
                            info.mName = user.getNotNullNickName();
                        }

                        mUin = 0;
                        mMyPatientsAdapter.notifyDataSetChanged();

                        break;
                    }
                }
            }
        }

    }

    /**
     * Starts the load: registers the handler for user update replies, shows a modal wait dialog,
     * seeds rows from contacts, then queries the team's archives. mapUser holds uin-keyed
     * placeholder rows that need a server update, and listFuns holds follower open ids missing
     * from the follower cache; the archive callback fills and consumes both. The dialog is closed
     * by whichever path finishes the load.
     */
    private void initData() {
        Map<Long, PatientInfo> mapUser = new HashMap<Long, PatientInfo>();    //存储UIN
        List<String> listFuns = new ArrayList<String>();

        if (mHandler == null) {
            // Created once and reused; replies carry a request ID and only IDs found in
            // mlistRequstID are handled, so update replies for other requests are ignored.
            mHandler = new NetManagerResponseHandler() {
                @Override
                public void onGetUserInfoUpdate(long lID, int nRet, List<UserInfoUpdate> listUpdate) {
                    super.onGetUserInfoUpdate(lID, nRet, listUpdate);
                    // remove returns false for an ID this screen did not issue, which skips the
                    // reply entirely.
                    if (mlistRequstID.remove(Long.valueOf(lID))) {
                        if (ErrorCode.isResultSuccess(nRet)) {
                            updateListData(listUpdate);
                        }
                        // Only the last outstanding reply finishes the stage. If that reply
                        // succeeded, the list is shown once followers are also done; if it failed,
                        // the list is shown at once with what is loaded, and mUpdateFinish is not
                        // set here.
                        if (mlistRequstID.isEmpty()) {
                            if (ErrorCode.isResultSuccess(nRet)) {
                                mUpdateFinish = true;

                                if (mUpdateFinish && mLoadFunsFinish) {
                                    sortList();
                                    mMyPatientsAdapter.notifyDataSetChanged();
                                    checkShowLayout(false);
                                    mWaitDialog.dismiss();
                                }
                            } else {
                                sortList();
                                mMyPatientsAdapter.notifyDataSetChanged();
                                checkShowLayout(false);
                                mWaitDialog.dismiss();
                            }
                        }
                    }
                }
            };
        }
        NetManagerWrapper.instance().addNetManagerResponseHandler(mHandler, true, false);

        // The dialog cannot be dismissed by the user, so every path that ends the load has to call
        // dismiss.
        if (mWaitDialog == null) {
            mWaitDialog = new ProgressDialog(this);
        }

        mWaitDialog.setMessage("加载患者信息...");
        mWaitDialog.setCanceledOnTouchOutside(false);
        mWaitDialog.setCancelable(false);
        mWaitDialog.show();

        long lRet;

        // Contacts are added first so the archive loop can skip uins already queued in mapUser or
        // already in the list.
        mBindWeChat = getIntent().getBooleanExtra(PARAM_BIND_WECHAT, false);
        //加载医生好友
        Set<Long> setUser = ContactsManager.getInstance().getContacts();
        addFriendtoList(mapUser, setUser);

        // Requests the current team's patient archives; the callback below drives the rest of the
        // load.
        lRet = NetManagerWrapper.instance().queryPatientArchivesByTeam(SupperAppDoctorUtils.getTeamId(),
                0, Long.MAX_VALUE, new NetManagerResponseHandler() {
                    @Override
                    public void onQueryPatientArchivesByTeam(long lID, int nRet, List<PatientArchives> archivesList) {
                        // A failed query shows the error panel over any contact rows already
                        // added; a null list is handled like an empty result.
                        if (ErrorCode.isResultFailed(nRet)) {
                            sortList();
                            mMyPatientsAdapter.notifyDataSetChanged();
                            tryShowFailMessage();
                            mWaitDialog.dismiss();
                        } else if (archivesList == null) {
                            sortList();
                            mMyPatientsAdapter.notifyDataSetChanged();
                            checkShowLayout(false);
                            mWaitDialog.dismiss();
                        } else {
                            if (SupperAppDoctorUtils.getTeamId() == 0) {
                                /*
                                 * 无团队时不显示患者
                                 */
                                archivesList.clear();
                            }
                            if (archivesList.isEmpty()) {
                                sortList();
                                mMyPatientsAdapter.notifyDataSetChanged();
                                checkShowLayout(false);
                                mWaitDialog.dismiss();
                            } else {
                                // Each archive adds or queues at most one row: an entry with
                                // neither a uin nor a usable open id is skipped, a follower is
                                // added from cache or queued for fetch, and a user is added from
                                // cache or given a placeholder in mapUser.
                                for (PatientArchives archives : archivesList) {
                                    long lPatientUin = archives.getAbstract().getPatientUin();
                                    // getOpennID returns null unless the raw id has the
                                    // three-character prefix, so other forms count as having no
                                    // open id.
                                    String strOpenID = getOpennID(archives.getAbstract().getOpenID());
                                    if (lPatientUin == 0 && (strOpenID == null || strOpenID.equals(""))) {
                                        continue;
                                    }

                                    if (lPatientUin == 0) {
                                        // Skips followers already shown and open ids already
                                        // queued in listFuns, so the fetch asks for each id once.
                                        if (!isExistInList(strOpenID)) {
                                            boolean bFound = false;
                                            for (String strFunsID : listFuns) {
                                                if (strFunsID == null || strFunsID.equals("")) {
                                                    continue;
                                                }
                                                if (strFunsID.equals(strOpenID)) {
                                                    bFound = true;
                                                    break;
                                                }
                                            }
                                            if (!bFound) {
                                                CFunsUser funsUser = FunsGroupDataManager.getInstance().getFunsUser(strOpenID);
                                                if (funsUser != null) {
                                                    addFunsToList(funsUser);
                                                } else {
                                                    listFuns.add(strOpenID);
                                                }
                                            }
                                        }
                                        continue;
                                    } else if (mapUser.get(lPatientUin) != null) {
                                        continue;
                                    } else if (!isExistInList(lPatientUin)) {
                                        PatientInfo patientInfo = new PatientInfo();
                                        // A cached user yields a complete row that goes straight
                                        // into the list; otherwise the row gets the uin as its
                                        // name and waits in mapUser for an update.
                                        if (loadUserInfo(lPatientUin, patientInfo)) {
                                            mListPatients.add(patientInfo);
                                            continue;
                                        } else {
                                            initPatientInfo(patientInfo);
                                            mapUser.put(Long.valueOf(lPatientUin), patientInfo);
                                        }
                                    }
                                }

                                // Fetches all queued followers in one request. Failure shows the
                                // error panel; success adds a row per returned follower and
                                // finishes the load only if the user update stage is also done.
                                if (listFuns.size() != 0) {
                                    NetManagerWrapper.instance().getWxFunsUserInfo(SupperAppDoctorUtils.getAccountId(),
                                            SupperAppDoctorUtils.getTeamId(), listFuns, new NetManagerResponseHandler() {
                                                @Override
                                                public void onWxGetFunsUserInfo(long lID, int nRet, List<CFunsUser> userInfoList) {
                                                    super.onWxGetFunsUserInfo(lID, nRet, userInfoList);
                                                    if (ErrorCode.isResultFailed(nRet)) {
                                                        sortList();
                                                        mMyPatientsAdapter.notifyDataSetChanged();
                                                        checkShowLayout(true);
                                                        mWaitDialog.dismiss();
                                                    } else {
                                                        mLoadFunsFinish = true;
                                                        for (CFunsUser fu : userInfoList) {
                                                            addFunsToList(fu);
                                                        }
                                                        if (mLoadFunsFinish && mUpdateFinish) {
                                                            sortList();
                                                            mMyPatientsAdapter.notifyDataSetChanged();
                                                            checkShowLayout(false);
                                                            mWaitDialog.dismiss();
                                                        }
                                                    }
                                                }
                                            });
                                } else {
                                    mLoadFunsFinish = true;
                                }

                                // Update requests are sent first and placeholder rows join the
                                // list right after, so updateListData can find them by uin when
                                // replies come back through the shared handler.
                                List<Long> listUin = new ArrayList<>();
                                listUin.addAll(mapUser.keySet());
                                if (listUin.size() > 0) {
                                    checkUserInfoUpdate(listUin);
                                    mListPatients.addAll(mapUser.values());
                                }
                                if (listUin.size() == 0 || mlistRequstID.isEmpty()) {
                                    // No update request is sent or outstanding, so this stage is
                                    // finished; only the follower fetch may still be pending.
                                    mUpdateFinish = true;
                                    if (mLoadFunsFinish) {
                                        sortList();
                                        mMyPatientsAdapter.notifyDataSetChanged();
                                        checkShowLayout(false);
                                        mWaitDialog.dismiss();
                                    }
                                }
                            }
                        }
                    }
                }
        );

        // A failed return means the query was not sent, so no callback will follow; the dialog is
        // closed and the error panel shown here instead.
        if (ErrorCode.isReturnFailed(lRet)) {
            mWaitDialog.dismiss();
            tryShowFailMessage();
        }
    }

    /**
     * Builds a follower row: the name is the remark, else the nickname, else the open id; the
     * detail holds the nickname only when the remark is the name. mUin stays 0, which is how
     * onItemClick tells followers apart.
     */
    private void addFunsToList(CFunsUser fu) {
        PatientInfo patientInfo = new PatientInfo();
        patientInfo.mOpenID = fu.getmOpenId();
        patientInfo.mGroupID = fu.getmGroupId();
        patientInfo.mName = fu.getmRemark();
        if (patientInfo.mName == null || patientInfo.mName.equals("")) {
            patientInfo.mName = fu.getmNickName();
            patientInfo.mDetail = "";
            if (patientInfo.mName == null || patientInfo.mName.equals("")) {
                patientInfo.mName = patientInfo.mOpenID;
            }
        } else {
            patientInfo.mDetail = (fu.getmNickName() == null || fu.getmNickName().equals("")) ? "" : NICK_NAME + fu.getmNickName();
        }
        mListPatients.add(patientInfo);
    }

    /**
     * True when some row already has this uin; 0 never counts as present.
     */
    private boolean isExistInList(long lUin) {
        boolean bExist = false;

        if (lUin != 0) {
            for (PatientInfo info : mListPatients) {
                if (info.mUin == lUin) {
                    bExist = true;
                    break;
                }
            }
        }

        return bExist;
    }

    /**
     * True when some row's mOpenID equals the given id; an empty id returns false without a scan.
     */
    private boolean isExistInList(String strOpenID) {
        boolean bExist = false;

        if (strOpenID == null || !strOpenID.equals("")) {
            for (PatientInfo info : mListPatients) {
                if (info.mOpenID.equals(strOpenID)) {
                    bExist = true;
                    break;
                }
            }
        }

        return bExist;
    }

    /**
     * Strips a "WX_" prefix whose two letters may be in either case and returns the rest; any
     * other form gives null. Example: "wx_abc" gives "abc", while "wx_" (length 3) and "ab_cd"
     * give null.
     */
    private String getOpennID(String strOpenID) {
        String strReturn = null;
        if (strOpenID == null || strOpenID.length() <= 3) {
            return strReturn;
        }

        if (((strOpenID.charAt(0) == 'W') || (strOpenID.charAt(0) == 'w'))
                && ((strOpenID.charAt(1) == 'X') || (strOpenID.charAt(1)) == 'x')
                && (strOpenID.charAt(2) == '_')) {
            strReturn = strOpenID.substring(3);
        }

        return strReturn;
    }

    /**
     * True for code points above 255, that is outside the Latin-1 range.
     */
    private boolean isMultiByte(int codePoint) {
        return codePoint > 255;
    }

    /**
     * Sorts rows by upper-cased name, comparing code point values position by position; a null
     * name sorts as empty. When one name is a prefix of the other, the shorter comes first, so
     * "AB" precedes "ABC" and both precede "B". Since raw code point values decide, Latin letters
     * sort before CJK characters.
     */
    private void sortList() {
        Collections.sort(mListPatients, new Comparator<PatientInfo>() {
            @Override
            public int compare(PatientInfo lhs, PatientInfo rhs) {
                int nResult = -1;

                String strL;
                if (lhs.mName == null) {
                    strL = "";
                } else {
                    strL = lhs.mName.toUpperCase();
                }

                String strR;
                if (rhs.mName == null) {
                    strR = "";
                } else {
                    strR = rhs.mName.toUpperCase();
                }

                // Only the shorter name's length is scanned; a tie on that part is settled by the
                // length check below.
                int nCountl, nCountr, nFact;
                nCountl = strL.codePointCount(0, strL.length());
                nCountr = strR.codePointCount(0, strR.length());

                if (nCountl > nCountr) {
                    nFact = nCountr;
                } else {
                    nFact = nCountl;
                }
                int rCode, lCode;
                for (int i = 0; i < nFact; i++) {
                    rCode = strR.codePointAt(i);
                    lCode = strL.codePointAt(i);
                    // rCode greater than lCode means the left name is smaller, so -1 puts it
                    // first.
                    if (rCode > lCode) {
                        return nResult;
                    } else if (rCode < lCode) {
                        return 1;
                    } else {
                        continue;
                    }
                }

                if (nCountl < nCountr) {
                    nResult = -1;
                } else if (nCountl > nCountr) {
                    nResult = 1;
                } else {
                    nResult = 0;
                }

                return nResult;
            }
        });
    }


    /**
     * Rebuilds a row from a server update: parts the update marks as changed come from the update,
     * the others from the cached user. The remark is looked up for the current team; it wins as
     * the name with the nickname moved into mDetail, and getNotNullNickName is the last fallback
     * when a cached user exists.
     */
    private void updateUserInfo(UserInfoUpdate update, PatientInfo info) {
        String strRemark;
        String strNickname;

        if (update != null && info != null) {
            strRemark = null;
            strNickname = null;
            boolean bRemarkUpate = false;
            boolean bNickNameUpdate = false;
            if (update.isCompanyUpdated()) {
                UserCompany company = new UserCompany(update.getCompanyData());
                if (company != null) {
                    strRemark = company.getRemark(SupperAppDoctorUtils.getTeamId());
                }
                bRemarkUpate = true;
            }
            if (update.isBaseUpdated()) {
                strNickname = update.getName();
                bNickNameUpdate = true;
            }
            User user = ChatStorage.instance().getUserInCache(update.getUin());
            if (!bRemarkUpate && user != null) {
                UserCompany userCompany = user.getUserCompany();
                if (userCompany != null) {
                    strRemark = userCompany.getRemark(SupperAppDoctorUtils.getTeamId());
                }
            }
            if (!bNickNameUpdate && user != null) {
                strNickname = user.getNickname();
            }

            info.mName = strRemark;
            if (info.mName == null || info.mName.equals("")) {
                info.mName = strNickname;
                info.mDetail = "";
            } else {
                if (strNickname != null && !strNickname.equals("")) {
                    info.mDetail = NICK_NAME + strNickname;
                } else {
                    info.mDetail = "";
                }
            }
            if ((info.mName == null || info.mName.equals("")) && user != null) {
                info.mName = user.getNotNullNickName();
            }
        }
    }

    /**
     * Fills a row from the cached user and returns true only when the user is cached; mUin is set
     * either way, so on false the caller can keep the row as a placeholder. On success the name
     * and detail follow the remark-first rule, are never left null, and the head image comes from
     * the uin.
     */
    private boolean loadUserInfo(long lUin, PatientInfo info) {
        boolean bLoaded = false;

        info.mUin = lUin;

        if (lUin != 0 && info != null) {
            User user = ChatStorage.instance().getUserInCache(lUin);
            if (user != null) {
                UserCompany company = user.getUserCompany();
                if (company != null) {
                    info.mName = company.getRemark(SupperAppDoctorUtils.getTeamId());
                }
                if (info.mName == null || info.mName.equals("")) {
                    info.mName = user.getNotNullNickName();
                    info.mDetail = "";
                } else {
                    if (user.getNickname() == null || user.getNickname().equals("")) {
                        info.mDetail = "";
                    } else {
                        info.mDetail = NICK_NAME + user.getNickname();
                    }
                }
                if (info.mName == null) {
                    info.mName = "";
                }
                if (info.mDetail == null) {
                    info.mDetail = "";
                }
                info.mHeadUri = User.getLogoUri(lUin);
                bLoaded = true;
            }
        }

        return bLoaded;
    }

    /**
     * Applies each update to every row with the same uin; rows with no matching update are left as
     * they are.
     */
    public void updateListData(List<UserInfoUpdate> listUpdate) {
        UserInfoUpdate update;

        for (int i = 0; i < listUpdate.size(); ++i) {
            update = listUpdate.get(i);
            for (PatientInfo info : mListPatients) {
                if (update.getUin() == info.mUin) {
                    updateUserInfo(update, info);
                }
            }
        }
    }

    /**
     * Builds one timestamp record per uin, copying the cached user's part timestamps when the user
     * is cached and leaving defaults otherwise, then sends them in batches of at most 50.
     * mlistRequstID is cleared first and only requests whose return code signals success are added
     * to it.
     */
    public void checkUserInfoUpdate(List<Long> listUins) {
        this.mlistRequstID.clear();

        long lUin;
        List<UpdateTimeStamp> listTimeStamp = new ArrayList<UpdateTimeStamp>();
        for (Object objUin : listUins) {
            lUin = ((Long) objUin).longValue();
            UpdateTimeStamp stamp = new UpdateTimeStamp();
            stamp.setUin(lUin);
            User user = ChatStorage.instance().getUserInCache(lUin);
            if (user != null) {
                stamp.setTimeStamp(user.getTimeStamp());
                stamp.setCompanyTimeStamp(user.getCompanyTimeStamp());
                stamp.setBaseTimeStamp(user.getBaseTimeStamp());
                stamp.setAddressTimeStamp(user.getAddressTimeStamp());
                stamp.setInfoTimeStamp(user.getInfoTimeStamp());
                stamp.setPicTimeStamp(user.getPicTimeStamp());
            }
            listTimeStamp.add(stamp);
        }

        // 分批请求, 每批最多 nMaxCount 个
        Iterator<UpdateTimeStamp> iterator = listTimeStamp.iterator();
        int nMaxCount = 50;
        int nSize = listTimeStamp.size();
        int nCurrent;
        // Full batches are cut while more than 50 records remain, and the rest goes out below.
        // Example: 120 records give batches of 50 and 50 here and 20 after; exactly 100 give one
        // batch here and 50 after.
        while (nSize > nMaxCount) {
            nSize -= nMaxCount;
            List<UpdateTimeStamp> listTmp = new ArrayList<UpdateTimeStamp>();
            nCurrent = 0;
            while (nCurrent < nMaxCount && iterator.hasNext()) {
                UpdateTimeStamp uTmp = iterator.next();
                listTmp.add(uTmp);
                // Sent records are removed, so after the loop listTimeStamp holds only the
                // remainder.
                iterator.remove();
                nCurrent += 1;
            }

            lUin = NetManagerWrapper.instance().getUserInfoUpdate(listTmp, null);
            if (ErrorCode.isReturnSuccess(lUin)) {
                this.mlistRequstID.add(Long.valueOf(lUin));
            }
        }

        if (listTimeStamp.size() > 0) {
            lUin = NetManagerWrapper.instance().getUserInfoUpdate(listTimeStamp, null);
            if (ErrorCode.isReturnSuccess(lUin)) {
                this.mlistRequstID.add(Long.valueOf(lUin));
            }
        }
    }

    /**
     * Every load failure ends in the error panel.
     */
    private void tryShowFailMessage() {
        checkShowLayout(true);
    }

    /**
     * Seeds rows from the contact set, keeping only nonzero uins of cached users with type 0.
     * loadUserInfo picks the branch: on success the named row goes into the list now, on failure
     * the uin-only row goes into mapUser to be named later by an update.
     */
    private void addFriendtoList(Map<Long, PatientInfo> mapUser, Set<Long> setUser) {
        if (setUser != null && !setUser.isEmpty()) {
            long lUin;
            for (Object objUin : setUser) {
                lUin = ((Long) objUin).longValue();
                if (lUin != 0) {
                    User user = ChatStorage.instance().getUserInCache(lUin);
                    if (user != null && user.getUserType() == 0) {
                        PatientInfo info = new PatientInfo();
                        if (!loadUserInfo(lUin, info)) {
                            mapUser.put(Long.valueOf(lUin), info);
                        } else {
                            initPatientInfo(info);
                            mListPatients.add(info);
                        }
                    }
                }
            }
        }
    }

    /**
     * The back button goes through onBackPressed so the count result is set, and the right button
     * opens the QR code screen; checkShowLayout may hide that button later.
     */
    private void initTitle() {
        mRigthBtnToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_BUTTON);
        mRigthBtnToolBar.setContext(this);
        mRigthBtnToolBar.initViewControl();
        mRigthBtnToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mRigthBtnToolBar.setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMyQRcode();
            }
        });
        mRigthBtnToolBar.setRightButtonResourceId(R.drawable.barbuttonicon_add);
        mRigthBtnToolBar.setRightButtonVisible(View.VISIBLE);
        mRigthBtnToolBar.setTitle(R.string.my_patients);
    }

    /**
     * Order matters: the views and mMyPatientsAdapter must exist before initData, because the load
     * callbacks call notifyDataSetChanged and the layout helpers.
     */
    private void initContent() {
        mSearchLayout = findViewById(R.id.search_layout);
        mSearchCancel = findViewById(R.id.search_cancel);
        mSearchText = (EditText)findViewById(R.id.search_text);
        mLVSearchResult = (ListView)findViewById(R.id.lv_search_result);

        mSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchCancel();
            }
        });

        mSearchText.addTextChangedListener(mSearchTextWatcher);

        mListView = (ListView)findViewById(R.id.patients_list_view);
        // The header is added before setAdapter.
        addSearchBar(mListView);
        mMyPatientsAdapter = new MyPatientsAdapter(this, mListPatients, this);
        mListView.setAdapter(mMyPatientsAdapter);

        initData();
    }

    /**
     * Only rows with no name are touched: the name becomes the uin in decimal, else the open id,
     * and the detail and head image are reset. Example: an uncached uin 10086 shows as "10086"
     * until its update arrives.
     */
    private void initPatientInfo(PatientInfo info) {
        if (info != null) {
            if (info.mName == null || info.mName.equals("")) {
                if (info.mUin != 0) {
                    info.mName = Long.toString(info.mUin);
                } else if (info.mOpenID != null && !info.mOpenID.equals("")) {
                    info.mName = info.mOpenID;
                }
                info.mDetail = "";
                info.mHeadUri = User.getLogoUri(info.mUin);
            }
        }
    }

    /**
     * Shows exactly one of four panels: the error panel when bError is set; for an empty list, the
     * no-patients panel if WeChat is bound or the bind prompt if not; otherwise the list. The
     * right toolbar button is shown only when bound.
     */
    private void checkShowLayout(boolean bError) {

        if (mRigthBtnToolBar != null) {
            if (mBindWeChat) {
                mRigthBtnToolBar.setRightButtonVisible(View.VISIBLE);
            } else {
                mRigthBtnToolBar.setRightButtonVisible(View.GONE);
            }
        }

        if (bError) {
            showDataError(true);
            showBindWeChat(false);
            showNoPatients(false);
            showListView(false);
        } else if (mListPatients == null || mListPatients.isEmpty()) {
            if (mBindWeChat) {
                showNoPatients(true);
                showDataError(false);
                showBindWeChat(false);
                showListView(false);
            } else {
                showNoPatients(false);
                showDataError(false);
                showBindWeChat(true);
                showListView(false);
            }
        } else {
            showDataError(false);
            showBindWeChat(false);
            showNoPatients(false);
            showListView(true);
        }
    }

    /**
     * Each panel helper looks its view up once and caches it, and quietly does nothing if the
     * layout has no such view.
     */
    private void showNoPatients(boolean bShow) {
        if (mRlNoPatients == null) {
            mRlNoPatients = findViewById(R.id.rl_no_patients);
        }
        if (mRlNoPatients != null) {
            if (bShow == false) {
                mRlNoPatients.setVisibility(View.GONE);
            } else {
                mRlNoPatients.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showListView(boolean bShow) {
        if (mListView != null) {
            if (bShow == false) {
                mListView.setVisibility(View.GONE);
            } else {
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showDataError(boolean bShow) {
        if (mRlDataError == null) {
            mRlDataError = findViewById(R.id.rl_data_error);
        }
        if (mRlDataError != null) {
            if (bShow) {
                mRlDataError.setVisibility(View.VISIBLE);
            } else {
                mRlDataError.setVisibility(View.GONE);
            }
        }
    }

    private void showBindWeChat(boolean bShow) {
        if (mRlBindWeChat == null) {
            mRlBindWeChat = findViewById(R.id.rl_bind_wechat);
        }
        if (mRlBindWeChat != null) {
            if (bShow) {
                mRlBindWeChat.setVisibility(View.VISIBLE);
            } else {
                mRlBindWeChat.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the QR code screen, passing the URL only when a non-empty one is available.
     */
    private void showMyQRcode() {
        Intent intent = new Intent(this, QrcodeActivity.class);
        String strUrl = TodoPluginManager.getInstance().getQrcodeStringUrl();

        if (strUrl != null && !strUrl.isEmpty()) {
            intent.putExtra("qrcode_url", strUrl);
        }

        startActivity(intent);
    }

    /**
     * The search bar is a non-selectable list header, so it scrolls with the rows; tapping it
     * opens the search overlay.
     */
    private void addSearchBar(ListView listView) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View searchBarView = inflater.inflate(R.layout.layout_search_bar, null);
        listView.addHeaderView(searchBarView, null, false);
        searchBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSearchBar();
            }
        });
    }

    /**
     * Runs a search right away so reopening shows results for text still in the box.
     */
    private void onClickSearchBar() {
        if (mSearchLayout != null) {
            mSearchLayout.setVisibility(View.VISIBLE);
        }
        onSearch();
    }

    /**
     * Reports the row count only when both load stages finished; otherwise the caller gets 0.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();

        if (mUpdateFinish && mLoadFunsFinish) {
            intent.putExtra(PARAM_PATIENTS_COUNT, mListPatients.size());
        } else {
            intent.putExtra(PARAM_PATIENTS_COUNT, 0);
        }

        setResult(Activity.RESULT_OK, intent);

        super.onBackPressed();
    }

    /**
     * Fixed short name handed to the base class.
     */
    @Override
    public String getActiveShortName() {
        return "adi_act";
    }

    /**
     * A touch-down that reaches the activity hides the keyboard for the focused view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || Constant.REQUEST_CODE_PHOTO_MUTI_SELECTOR != requestCode || data == null || data.getExtras() == null) {
        }
    }

    /**
     * Plays the reverse of the animations used when onItemClick opens a detail screen.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }
}
