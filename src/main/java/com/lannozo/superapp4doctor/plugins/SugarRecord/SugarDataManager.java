/*
 * Keeps an in-memory view of a team's patient archives and their blood sugar level counts over 7-,
 * 15- and 30-day windows, and tells registered listeners when each stage is ready. ansyLoadData
 * schedules a background task. That task replays archives from the local store, notifies count
 * listeners, builds capped summaries from the local database and notifies blood listeners. It then
 * asks the network for the team's archives. The reply updates the archive and user sets, saves
 * each archive through mSugarRecordMgr, and starts a network fetch of 30 days of records, whose
 * completion arrives in onNetBloodDataLoaded and replaces the summaries. The archive set, user
 * set, summary map and listener list are shared across these tasks, and code locks each one on
 * itself before using it.
 */
package com.lannozo.superapp4doctor.plugins.SugarRecord;

import android.text.TextUtils;

import com.tencent.qhcommlib.utils.FileLog;
import com.tencent.qhcommlib.utils.scheduler.PriorityTask;
import com.tencent.qhcommlib.utils.scheduler.PriorityTaskSchedulerManager;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.utils.DateTimeUtil;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * accord SugarRecordManager, loading the patient's tdf data, process after the
 * data layerManager.
 *
 */
public class SugarDataManager
        implements TdfSugarRecordManager.ITdfDataTaskListener {
    /**
     * Created eagerly when the class loads; the constructor is public, so callers who bypass
     * getInstance get a separate instance with its own state.
     */
    private static SugarDataManager INSTANCE = new SugarDataManager();
    /**
     * Raised by unInit and consumed by the next ansyLoadData, which clears all cached data once
     * before it loads again.
     */
    private boolean mIsInit = false;
    // archives visit time and sugar record storage
    private TdfSugarRecordManager mSugarRecordMgr = new TdfSugarRecordManager();
    /**
     * Seconds since the epoch, not milliseconds. ansyLoadData compares it with the current time to
     * decide whether to reload or only re-notify.
     */
    private long mLastUpdateTime = 0; // last load data operator
    /**
     * Set false when a reload starts and set true inside each notification task when it runs, not
     * when it is queued.
     */
    private boolean mLoadComplete = false; // loading complete
    /**
     * True once level summaries exist in mBloodCounterManagerMap, or once a network failure with
     * no archives has ended the blood stage early.
     */
    private boolean mSugarDataLoaded = false; // sugar data loading complete
    /**
     * A HashSet, not a list. Each entry is one archive, and replacing an entry depends on how
     * CArchivesInfo defines equality. Every access locks on this set.
     */
    private Set<CArchivesInfo> mArchivesInfoList = new HashSet<>();
    // current patient list
    private Set<CSugarUser> mAllSugarUser = new HashSet<>();
    /**
     * Holds one summary per SugarDataType window. loadLocalData or processGetTdfDataAdvance
     * replaces the values as a whole, and readers copy them out under the same lock.
     */
    private HashMap<SugarDataType, CSummaryInfo> mBloodCounterManagerMap = new HashMap<>();// sugar level layer data for the patients
    protected List<IDataTaskListener> mListeners = new ArrayList<>();// listener
    /**
     * Caps each level's user list on the first local read. For example, with 20 low-level
     * patients, only 12 appear in the low set of that pass.
     */
    final int FIRST_MAX_COUNT = 12;

    public static SugarDataManager getInstance() {
        return INSTANCE;
    }

    public SugarDataManager() {

    }

    public void init() {

    }

    /**
     * Setting mIsInit here, after resetting, makes the next ansyLoadData clear the data once more
     * before it reloads. Zeroing mLastUpdateTime keeps that call from taking the re-notify-only
     * path.
     */
    public void unInit() {
        mLastUpdateTime = 0;
        mLoadComplete = false;
        reSetData();
        mIsInit = true;
    }

    public boolean isLoadComplete() {
        return mLoadComplete;
    }

    public boolean isSugarLoadComplete() {
        return mSugarDataLoaded;
    }

    public enum SugarDataType {
        SEVEN_DAY, FIFTEEN_DAY, THIRTY_DAY
    }

    /**
     * Call this to start or refresh loading. All times here are in seconds.
     */
    public void ansyLoadData() {
        if (mIsInit) {
            reSetData();
            mIsInit = false;
        }
        final long curTime = System.currentTimeMillis() / 1000;
        // Within the same day and hour as the last load, nothing is fetched again. If an earlier
        // load finished, count listeners are only notified again, from the app thread pool.
        if (DateTimeUtil.isTheSameDayAndHour(mLastUpdateTime, curTime)) {
            if (mLoadComplete) {
                AppCore.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        notifyLoadedCountData();
                    }
                });
            }
        } else {
            // prevent excessive access the service interface for notify data
            // loading complete time control.
            if (!DateTimeUtil.isTheSameDayAndTenMinute(mLastUpdateTime, curTime)) {
                mSugarDataLoaded = false;
            }
            mLoadComplete = false;
            // The time is stamped before the task runs, so a second call within the same hour does
            // not queue a duplicate load.
            mLastUpdateTime = curTime;
            // async task control
            PriorityTaskSchedulerManager
                    .getInstance()
                    .pushWorkTask(
                            new PriorityTask(3) {
                                @Override
                                public void run() {
                                    loadLocalArchivesData();
                                }
                            });
        }

    }

    /**
     * Each collection is cleared under its own lock, so a reader on another thread sees it either
     * full or empty. The record manager's database is closed at the end.
     */
    private void reSetData() {
        mSugarDataLoaded = false;
        synchronized (mBloodCounterManagerMap) {
            mBloodCounterManagerMap.clear();
        }

        synchronized (mAllSugarUser) {
            mAllSugarUser.clear();
        }

        synchronized (mArchivesInfoList) {
            mArchivesInfoList.clear();
        }
        mSugarRecordMgr.closeDb();
    }

    /**
     * load local archives and sugar data for the observers, then request
     * the archives from the network.
     */
    private void loadLocalArchivesData() {
        // The loop below keeps the largest serverTime among the stored archives in this local.
        long serverSynTime = 0;
        // init archivesVisitTime;
        List<CArchivesInfo> archivesInfos = mSugarRecordMgr
                .getSortArchivesVisitTime();
        if (archivesInfos != null) {
            for (CArchivesInfo info : archivesInfos) {
                // get server time
                if (serverSynTime == 0) {
                    serverSynTime = info.serverTime;
                } else {
                    if (serverSynTime < info.serverTime) {
                        serverSynTime = info.serverTime;
                    }
                }
                // Passing false keeps any equal archive already in the set, because HashSet.add
                // does not replace an existing equal element.
                saveLastVisitTimeInfo(info, false);
            }
            // Adds users only for archives that have an openId and a non-zero objectId.
            syncArchInfoToSugarUser(false);
        }
        // count data for patients.
        notifyLoadedCountData();
        // Local summaries are built only when at least one archive is known, so a first run with
        // an empty store skips straight to the network query.
        if (mArchivesInfoList != null && mArchivesInfoList.size() > 0) {
            loadLocalData(FIRST_MAX_COUNT); // read database for the loading
            notifyLoadedBloodData(0); // notify for the blood data.
        }
        final long curTime = System.currentTimeMillis() / 1000;
        // Queries the team's archives from time 0 up to now.
        loadDataFromNetworkArchivesData(0, curTime);// read filter archives
    }

    /**
     * read sugar user info
     *
     * @param sugarInfo
     */
    private List<String> transSugarInfoToUser(Set<CSugarUser> sugarUser,
                                              List<CSugarInfo> sugarInfo) {
        // Either argument null yields an empty list, and nothing is added.
        if (sugarUser == null || sugarInfo == null) {
            return new ArrayList<>();
        }
        List<String> openIds = new ArrayList<String>();
        for (CSugarInfo info : sugarInfo) {
            String dataOpenId = info.getmOpenId();
            // Records whose openId matches no known archive are dropped, so the returned list
            // holds only openIds that were actually added to sugarUser.
            CArchivesInfo acrhInfo = getLastVisitTime(dataOpenId);
            if (acrhInfo != null) {
                long objectID = acrhInfo.objectId;
                long lastTime = acrhInfo.time;
                sugarUser.add(CSugarUser.createSugarUser(dataOpenId,
                        info.getmRecordCount(), objectID, lastTime));

                openIds.add(dataOpenId);
            }
        }
        return openIds;
    }

    /**
     * get patient total
     */
    private int getSugarTotalCount() {
        // Counts archives that have a non-empty openId, so archives without one are left out of
        // the total.
        int count = 0;
        synchronized (mArchivesInfoList) {
            for (CArchivesInfo info : mArchivesInfoList) {
                if (!TextUtils.isEmpty(info.openId)) {
                    count += 1;
                }
            }
            return count;
        }
    }

    /**
     * get sugar user info
     */
    private CSummaryInfo readSummaryInfo(long loadBeginTime,
                                         long loadEndTime, int nMaxCount) {
        // read data
        CSummaryInfo result = mSugarRecordMgr.LoadLocalSummaryInfo(
                loadBeginTime, loadEndTime);

        // Collects every openId already placed in some level, so the loop below can add the
        // remaining archives as untested.
        Set<String> hasOpenIds = new HashSet<String>();
        List<CSugarInfo> sugarList = mSugarRecordMgr
                .loadTopListUserInfo(loadBeginTime, loadEndTime,
                        RecordData.SugarLevelType.LOW_LEVEL,
                        nMaxCount);
        List<String> openIds = transSugarInfoToUser(result.mLowUserSet,
                sugarList);
        hasOpenIds.addAll(openIds);

        sugarList = mSugarRecordMgr
                .loadTopListUserInfo(loadBeginTime, loadEndTime,
                        RecordData.SugarLevelType.NORMAL_LEVEL,
                        nMaxCount);
        openIds = transSugarInfoToUser(result.mNormalUserSet, sugarList);
        hasOpenIds.addAll(openIds);

        sugarList = mSugarRecordMgr
                .loadTopListUserInfo(loadBeginTime, loadEndTime,
                        RecordData.SugarLevelType.HIGH_LEVEL,
                        nMaxCount);
        openIds = transSugarInfoToUser(result.mHighUserSet, sugarList);
        hasOpenIds.addAll(openIds);

        sugarList = mSugarRecordMgr
                .loadTopListUserInfo(loadBeginTime, loadEndTime,
                        RecordData.SugarLevelType.UNTEST,
                        nMaxCount);
        openIds = transSugarInfoToUser(result.mUnTestUserSet, sugarList);
        hasOpenIds.addAll(openIds);


        // Every archive with an openId that is not in any top list goes into the untested set with
        // a count of 0. With a cap of 12, a patient who had readings but ranked outside every top
        // list is also placed here.
        synchronized (mArchivesInfoList) {
            for (CArchivesInfo info : mArchivesInfoList) {
                if (hasOpenIds.contains(info.openId)
                        || TextUtils.isEmpty(info.openId))
                    continue;
                long patients = info.objectId;
                long lastTime = info.time;
                String dataOpenId = info.openId;
                result.mUnTestUserSet.add(CSugarUser.createSugarUser(
                        dataOpenId, 0, patients, lastTime));
                // The untested count is overwritten with the set size only when at least one
                // archive is added; otherwise it keeps the value read from the local summary.
                result.mUnTestUserCounts = result.mUnTestUserSet
                        .size();
            }
        }

        return result;
    }

    /**
     * Rebuilds all three summaries from the database with no per-level cap.
     */
    public void loadTotalSugarData() {
        loadLocalData(Integer.MAX_VALUE);
    }

    /**
     * read database blood data
     */
    private void loadLocalData(int nMaxCount) {
        mSugarDataLoaded = false;
        // last 7 days
        long loadBeginTime = 0;
        long loadEndTime = 0;
        CTimeRangeManager.CTimeInfo timeInfo = CTimeRangeManager
                .getTimeInfo(SugarDataType.SEVEN_DAY);
        loadBeginTime = timeInfo.start;
        loadEndTime = timeInfo.end;
        CSummaryInfo summaryForSeven = readSummaryInfo(loadBeginTime,
                loadEndTime, nMaxCount);

        // last 15 days
        timeInfo = CTimeRangeManager.getTimeInfo(SugarDataType.FIFTEEN_DAY);
        loadBeginTime = timeInfo.start;
        loadEndTime = timeInfo.end;
        CSummaryInfo summaryFor15Day = readSummaryInfo(loadBeginTime,
                loadEndTime, nMaxCount);

        // last 30 days
        timeInfo = CTimeRangeManager.getTimeInfo(SugarDataType.THIRTY_DAY);
        loadBeginTime = timeInfo.start;
        loadEndTime = timeInfo.end;
        CSummaryInfo summaryFor30Day = readSummaryInfo(loadBeginTime,
                loadEndTime, nMaxCount);

        // All three puts happen under one lock, so getSugarSummaryInfo never sees a mix of old and
        // new windows.
        synchronized (mBloodCounterManagerMap) {
            mBloodCounterManagerMap.put(SugarDataType.SEVEN_DAY, summaryForSeven);
            mBloodCounterManagerMap.put(SugarDataType.FIFTEEN_DAY, summaryFor15Day);
            mBloodCounterManagerMap.put(SugarDataType.THIRTY_DAY, summaryFor30Day);
        }

        if (summaryFor30Day.mLevelHighUserCounts > 0
                || summaryFor30Day.mLevelLowUserCounts > 0
                || summaryFor30Day.mLevelNormalUserCounts > 0
                || summaryFor30Day.mUnTestUserCounts > 0) {
            mSugarDataLoaded = true;
        }

        mSugarDataLoaded = true;
    }

    /**
     * accord sugar record data for counting
     */
    private void processGetTdfDataAdvance(final List<RecordData> recordList) {
        List<CSummaryInfo> resultList = new ArrayList<CSummaryInfo>();
        resultList.add(new CSummaryInfo()); // 7 day
        resultList.add(new CSummaryInfo()); // 15 day
        resultList.add(new CSummaryInfo()); // 30 day
        // Groups the records by openId, with one CCountManager per patient. Every record of that
        // patient is fed into that manager.
        HashMap<String, CCountManager> countMap = new HashMap<String, CCountManager>();
        for (RecordData data : recordList) {
            String dataOpenId = data.getmOpenId();
            CCountManager countManager;
            if (!countMap.containsKey(dataOpenId)) {
                countManager = new CCountManager();
                countMap.put(dataOpenId, countManager);
            } else {
                countManager = countMap.get(dataOpenId);
            }
            countManager.inputCountData(data);
        }

        Set<String> keySet = countMap.keySet();
        for (String openId : keySet) {
            CCountManager manager = countMap.get(openId); // sugar manager
            // Patients who have records but no matching archive are skipped entirely.
            CArchivesInfo acrhInfo = getLastVisitTime(openId);
            if (acrhInfo != null) {
                long objectID = acrhInfo.objectId;
                long lastTime = acrhInfo.time;
                for (int i = 0; i < resultList.size(); i++) {
                    // Asks the manager for its counts in window i. A null result leaves this
                    // patient out of that window.
                    CCountResult resultData = manager.getCountResultList(i);
                    if (resultData != null) {
                        CSummaryInfo summaryInfo = resultList.get(i);
                        if (resultData.mHighCounts > 0) {
                            summaryInfo.mHighUserSet.add(CSugarUser
                                    .createSugarUser(openId,
                                            resultData.mHighCounts,
                                            objectID, lastTime));
                        }
                        if (resultData.mLowCounts > 0) {
                            summaryInfo.mLowUserSet.add(CSugarUser
                                    .createSugarUser(openId,
                                            resultData.mLowCounts,
                                            objectID, lastTime));
                        }
                        // A patient is listed as normal only when they are in neither the high nor
                        // the low set, as judged by CSugarUser's equals. For example, high=2 and
                        // normal=5 puts the patient in the high set only.
                        if (resultData.mNormalCounts > 0) {
                            CSugarUser userObj = CSugarUser.createSugarUser(
                                    openId, resultData.mNormalCounts,
                                    objectID, lastTime);
                            if (summaryInfo.mHighUserSet.contains(userObj)) {
                                // The continue skips only the untested check for this window, and
                                // that check cannot match here because the normal count is above
                                // 0.
                                continue; // high
                            }
                            if (summaryInfo.mLowUserSet.contains(userObj)) {
                                continue; // low
                            }
                            summaryInfo.mNormalUserSet.add(userObj);
                        }
                        // A patient whose counts in this window are all zero is listed as
                        // untested.
                        if (resultData.mLowCounts == 0
                                && resultData.mNormalCounts == 0
                                && resultData.mHighCounts == 0) {
                            summaryInfo.mUnTestUserSet.add(CSugarUser
                                    .createSugarUser(openId, 0,
                                            objectID, lastTime));
                        }
                    }
                }
            }
        }

        // archives without any record count as untested
        synchronized (mArchivesInfoList) {
            for (CArchivesInfo info : mArchivesInfoList) {

                // Archives whose openId has any record were handled above; archives without an
                // openId are not counted at all.
                if (countMap.containsKey(info.openId)
                        || TextUtils.isEmpty(info.openId))
                    continue;

                long objectID = info.objectId;
                long lastTime = info.time;
                String dataOpenId = info.openId;

                for (int j = 0; j < resultList.size(); j++) {
                    CSummaryInfo summaryInfo = resultList.get(j);
                    summaryInfo.mUnTestUserSet.add(CSugarUser
                            .createSugarUser(dataOpenId, 0, objectID,
                                    lastTime));
                }
            }
        }

        // type follows list order, so the first summary is published as SEVEN_DAY, the second as
        // FIFTEEN_DAY and the third as THIRTY_DAY.
        int type = 0;
        for (CSummaryInfo info : resultList) {
            // The published counts are the set sizes, so a patient counted in several levels is
            // counted once in each of those levels.
            info.mLevelLowUserCounts = info.mLowUserSet.size();
            info.mLevelHighUserCounts = info.mHighUserSet.size();
            info.mLevelNormalUserCounts = info.mNormalUserSet.size();
            info.mUnTestUserCounts = info.mUnTestUserSet.size();
            synchronized (mBloodCounterManagerMap) {
                if (type == SugarDataType.SEVEN_DAY.ordinal()) {
                    mBloodCounterManagerMap.put(SugarDataType.SEVEN_DAY, info);
                } else if (type == SugarDataType.FIFTEEN_DAY.ordinal()) {
                    mBloodCounterManagerMap
                            .put(SugarDataType.FIFTEEN_DAY, info);
                } else if (type == SugarDataType.THIRTY_DAY.ordinal()) {
                    mBloodCounterManagerMap
                            .put(SugarDataType.THIRTY_DAY, info);
                }
                type += 1;
            }
        }
    }

    /**
     * load sugar data from network.
     */
    private void loadTdfSugarDataNetwork() {
        // Requests records from 30 days before up to now, in seconds, for every known archive. The
        // result comes back in onNetBloodDataLoaded through this listener.
        final long curTime = System.currentTimeMillis() / 1000;
        long prevTime = TdfSugarRecordManager.get30DaysbeforeTime();
        List<String> openIds = getAllOpenIds();
        mSugarRecordMgr.postGetBloodDataFromNewrowk(openIds, prevTime,
                curTime, this);
    }

    /**
     * return openid for all user
     */
    public List<String> getAllOpenIds() {
        // Unlike the counting methods, this includes archives whose openId is empty or null.
        synchronized (mArchivesInfoList) {
            List<String> openIds = new ArrayList<String>();
            for (CArchivesInfo info : mArchivesInfoList) {
                openIds.add(info.openId);
            }
            return openIds;
        }
    }

    /**
     * remove archives info object
     *
     * @param infoObj
     */
    public void removeArchivesInfo(CArchivesInfo infoObj) {
        synchronized (mArchivesInfoList) {
            if (mArchivesInfoList.contains(infoObj)) {
                mArchivesInfoList.remove(infoObj);
            }
        }
    }

    /**
     * save visit info for archives
     *
     * @param infoObj
     */
    private void saveLastVisitTimeInfo(CArchivesInfo infoObj, boolean updateTime) {
        synchronized (mArchivesInfoList) {
            if (mArchivesInfoList.contains(infoObj)) {
                if (updateTime)
                    mArchivesInfoList.remove(infoObj);
            }
            mArchivesInfoList.add(infoObj);
        }
    }

    /**
     * find the archives info of the given openId
     */
    private CArchivesInfo getLastVisitTime(String openId) {
        if (TextUtils.isEmpty(openId))
            return null;
        synchronized (mArchivesInfoList) {
            for (CArchivesInfo info : mArchivesInfoList) {
                if (openId.equals(info.openId)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * load data from network for archives info
     */
    private void loadDataFromNetworkArchivesData(long curBeginTime,
                                                 long curEndTime) {
        long lRet = NetManagerWrapper
                .instance()
                .queryPatientArchivesByTeam(
                        SupperAppDoctorUtils.getTeamId(),
                        curBeginTime,
                        curEndTime,
                        new NetManagerResponseHandler() {
                            /**
                             * 取出团队中最近有就诊记录的病人
                             */
                            @Override
                            public void onQueryPatientArchivesByTeam(long lID,
                                                                     int nRet,
                                                                     List<PatientArchives> archivesList) {
                                super.onQueryPatientArchivesByTeam(lID, nRet,
                                        archivesList);
                                // On a failed result or a null list, the archives are left as they
                                // are, but the record fetch below still runs with whatever
                                // archives are already known.
                                if (ErrorCode.isResultSuccess(nRet)
                                        && archivesList != null) {
                                    for (PatientArchives archives : archivesList) {
                                        final long patients = archives
                                                .getAbstract().getObjectID();
                                        final String openID = archives
                                                .getAbstract().getOpenID();
                                        final long lastVLongTime = archives
                                                .getAbstract()
                                                .getmLastVlongTime();
                                        final long curTime = System
                                                .currentTimeMillis() / 1000;
                                        // An archive without an openId is logged but still stored,
                                        // so it counts in getTotalPatients. The count and level
                                        // methods, which skip empty openIds, leave it out.
                                        if (TextUtils.isEmpty(openID)) {
                                            FileLog.logError("sugar objectid:"
                                                    + patients + "openid:"
                                                    + openID);
                                        }

                                        CArchivesInfo info = CArchivesInfo
                                                .createArchivesInfo(patients,
                                                        openID, lastVLongTime);
                                        // Each archive is stamped with the local time, in seconds,
                                        // when the reply was handled.
                                        info.serverTime = curTime;
                                        saveLastVisitTimeInfo(info, true);
                                        // save for active archives user
                                        addAcrhInfoToSugarUser(info);
                                        mSugarRecordMgr
                                                .saveArchivesVisitTime(info);
                                    }
                                    // loading complete, notify the listeners
                                    notifyLoadedCountData();
                                }
                                // sugar data loading. use archives info.
                                loadTdfSugarDataNetwork();
                            }
                        });
        // Count listeners still hear back with the local data. When no archives exist at all, the
        // blood stage is also closed with result 0, so listeners do not wait for a fetch that will
        // not start.
        if (ErrorCode.isReturnFailed(lRet)) {
            // load fail,count layer not return.error
            notifyLoadedCountData();
            // return error,count data return,start blood data loading
            if (mArchivesInfoList.isEmpty()) {
                mSugarDataLoaded = true;
                notifyLoadedBloodData(0);
            }
        }
    }

    /**
     * Counts every archive, including those without an openId.
     */
    public int getTotalPatients() {
        synchronized (mArchivesInfoList) {
            return mArchivesInfoList.size();
        }
    }

    /**
     * Counts only archives with a visit time greater than 0.
     */
    public int getTotalCaseCounts() {
        int nCount = 0;
        synchronized (mArchivesInfoList) {
            for (CArchivesInfo info : mArchivesInfoList) {
                if (info.time > 0) {
                    nCount += 1;
                }
            }
            return nCount;
        }
    }

    /**
     * returns a copy of all current sugar users.
     */
    public List<CSugarUser> getAllPatientList() {
        // The copy lets callers iterate without holding the lock. Its order follows the HashSet
        // and is not sorted.
        List<CSugarUser> archivesList = new ArrayList<CSugarUser>();
        synchronized (mAllSugarUser) {
            archivesList.addAll(mAllSugarUser);
        }
        return archivesList;
    }

    /**
     * add archives info to sugar user.
     *
     * @param acrhInfo
     */
    private void addAcrhInfoToSugarUser(CArchivesInfo acrhInfo) {
        // Archives without an openId or with objectId 0 never become users. An equal user is
        // removed first so the new time replaces the old one.
        if (!TextUtils.isEmpty(acrhInfo.openId) && acrhInfo.objectId != 0) {
            CSugarUser tempObj = CSugarUser.createSugarUser(
                    acrhInfo.openId, 0, acrhInfo.objectId, acrhInfo.time);
            synchronized (mAllSugarUser) {
                if (mAllSugarUser.contains(tempObj)) {
                    mAllSugarUser.remove(tempObj);
                }
                mAllSugarUser.add(tempObj);
            }
        }
    }

    /**
     * sync arch info to sugar user
     */
    private void syncArchInfoToSugarUser(boolean isTimeUpdateRemove) {
        // The snapshot is taken under the archive lock, and the user set is then updated under its
        // own lock, so the two locks are never held at the same time.
        List<CSugarUser> tempList = new ArrayList<CSugarUser>();
        synchronized (mArchivesInfoList) {
            for (CArchivesInfo tempObj : mArchivesInfoList) {
                if (!TextUtils.isEmpty(tempObj.openId) && tempObj.objectId != 0) {
                    tempList.add(CSugarUser.createSugarUser(tempObj.openId, 0,
                            tempObj.objectId, tempObj.time));
                }
            }
        }
        synchronized (mAllSugarUser) {
            for (CSugarUser tempObj : tempList) {
                if (mAllSugarUser.contains(tempObj)) {
                    // Only when isTimeUpdateRemove is true is an existing equal user replaced;
                    // otherwise new users are only added.
                    if (isTimeUpdateRemove) {
                        mAllSugarUser.remove(tempObj);
                        mAllSugarUser.add(tempObj);
                    }
                } else {
                    mAllSugarUser.add(tempObj);
                }
            }
        }
    }


    @Override
    public void onLocalBloodDataLoaded(int nRet) {

    }

    @Override
    public void onNetBloodDataLoaded(int nRet) {
        // count getTdfDataFromNet
        List<RecordData> dataLists = mSugarRecordMgr.getNetRecordDataList();
        // When the network returns no records, all three windows are rebuilt from the local
        // database without the first-pass cap.
        if (dataLists.isEmpty()) {
            // nothing from the network, fall back to the local database
            loadLocalData(Integer.MAX_VALUE);
        } else {
            processGetTdfDataAdvance(dataLists);
        }
        mSugarDataLoaded = true;

        notifyLoadedBloodData(nRet);
    }

    /**
     * given sugar summary info
     *
     * @param sugarType
     * @return a copy of the summary, or null for an unsupported type
     */
    public CSummaryInfo getSugarSummaryInfo(SugarDataType sugarType) {

        // A fresh, empty summary is returned when the window has not been loaded yet, so callers
        // get zero counts, not null.
        CSummaryInfo result = null;
        if (sugarType.ordinal() >= SugarDataType.SEVEN_DAY.ordinal()
                && sugarType.ordinal() <= SugarDataType.THIRTY_DAY.ordinal()) {
            // valid sugar type require
            result = new CSummaryInfo();
            // The four counts and the users are copied under the map lock, so a concurrent put
            // from loadLocalData or processGetTdfDataAdvance cannot interleave with the copy.
            synchronized (mBloodCounterManagerMap) {
                if (mBloodCounterManagerMap.containsKey(sugarType)) {
                    CSummaryInfo summaryInfo = mBloodCounterManagerMap
                            .get(sugarType);
                    if (summaryInfo != null) {
                        result.mLevelHighUserCounts = summaryInfo.mLevelHighUserCounts;
                        result.mLevelLowUserCounts = summaryInfo.mLevelLowUserCounts;
                        result.mLevelNormalUserCounts = summaryInfo.mLevelNormalUserCounts;
                        result.mUnTestUserCounts = summaryInfo.mUnTestUserCounts;

                        result.mLowUserSet.addAll(summaryInfo.mLowUserSet);
                        result.mNormalUserSet
                                .addAll(summaryInfo.mNormalUserSet);
                        result.mHighUserSet.addAll(summaryInfo.mHighUserSet);
                        result.mUnTestUserSet
                                .addAll(summaryInfo.mUnTestUserSet);
                    }
                }
            }

        }

        return result;
    }

    /**
     * sugar record data of a patient; currently always empty
     *
     * @param openId
     * @param startTime
     * @param endTime
     */
    public CTdfSugarRecordData getSugarData(final String openId, long startTime, long endTime) {
        // Ignores its arguments and returns a new, empty CTdfSugarRecordData on every call.
        return new CTdfSugarRecordData();
    }

    /**
     * Listeners are compared by identity, so adding the same object twice keeps a single
     * registration.
     */
    public void addListener(IDataTaskListener listener) {
        synchronized (mListeners) {
            for (IDataTaskListener tempListener : mListeners) {
                if (tempListener == listener) {
                    return;
                }
            }
            mListeners.add(listener);
        }
    }

    /**
     * Stops iterating right after removal, so the list is not walked again once it has changed.
     */
    public void removeListener(IDataTaskListener listener) {
        synchronized (mListeners) {
            for (IDataTaskListener tempListener : mListeners) {
                if (tempListener == listener) {
                    mListeners.remove(listener);
                    break;
                }
            }
        }
    }

    /**
     * notify blood data
     *
     * @param nRet
     */
    protected void notifyLoadedBloodData(final int nRet) {
        // Queued on the notify queue with priority 1. Listener callbacks run while mListeners is
        // locked, so addListener and removeListener on other threads wait until every listener has
        // been called.
        PriorityTaskSchedulerManager.getInstance().pushNotifyCallTask(
                new PriorityTask(1) {
                    @Override
                    public void run() {
                        mLoadComplete = true;
                        synchronized (mListeners) {
                            for (IDataTaskListener listener : mListeners) {
                                if (listener != null) {
                                    listener.onBloodDataLoaded(nRet);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * notify count data
     */
    protected void notifyLoadedCountData() {
        // Queued on the same notify queue as the blood notification, and it also sets
        // mLoadComplete when it runs.
        PriorityTaskSchedulerManager.getInstance().pushNotifyCallTask(
                new PriorityTask(1) {
                    @Override
                    public void run() {
                        mLoadComplete = true;
                        synchronized (mListeners) {
                            for (IDataTaskListener listener : mListeners) {
                                if (listener != null) {
                                    listener.onCountDataLoaded();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * onCountDataLoaded fires after the archive stages, with local, network or failed results.
     * onBloodDataLoaded fires after a level summary build or after an early close with 0.
     */
    public interface IDataTaskListener {
        void onCountDataLoaded();
        void onBloodDataLoaded(int nRet);
    }
}
