/*
 * Keeps a per-account local database of blood sugar records and loads fresh records for lists of
 * openIds from the network. Reads open the database lazily and query it under mDbLock on the
 * caller's thread, while writes are pushed to a scheduler queue. A network load splits the ids
 * into batches of at most MAX_TF_OPEN_ID_LIST, records each request's sequence number in
 * mRequestSeqList and merges successful responses into mNetRecordDataList. Once sending has
 * finished and the last sequence is removed, listeners are told and the merged records are queued
 * for saving. closeDb releases the database and clears the merged records.
 */
package com.lannozo.superapp4doctor.plugins.SugarRecord;

import android.util.Log;

import com.tencent.qhcommlib.utils.scheduler.PriorityTask;
import com.tencent.qhcommlib.utils.scheduler.PriorityTaskSchedulerManager;
import com.tencent.qhcommlib.utils.scheduler.SchedulerTask;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.utils.DateTimeUtil;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TdfSugarRecordManager {
    /**
     * Expressed in seconds: 60*60*24*38 = 3,283,200, which get30DaysbeforeTime subtracts from the
     * current epoch seconds.
     */
    static final long THIRTY_SPACE_TIME = 60 * 60 * 24 * 38; //38天过期
    /**
     * Index of the scheduler queue that saveData and saveRecordDataToDb push their writes to,
     * allocated once when the class loads.
     */
    static int DB_SAVE_THREAD_ID = TaskSchedulerManager.getInstance().allocIndex();

    /**
     * Opened lazily by openDb and set back to null by closeDb; every access in this class happens
     * while holding mDbLock.
     */
    private TdfSugarDataSqlManager mDbImp = null;
    private Object mDbLock = new Object();

    /**
     * False while postGetBloodDataFromNewrowk is still sending batches, so a response that empties
     * mRequestSeqList before the last batch goes out does not count as completion.
     */
    private boolean mAddRequestComplete = true;
    private List<Long> mRequestSeqList = new ArrayList<Long>(); //请求序列列表，用于判断是否所有请求都返回了

    private static final int MAX_TF_OPEN_ID_LIST = 100; //每次请求fdt最大的TF OPENID个数，超过时需要分多次请求

    /**
     * Returns epoch seconds, not milliseconds: at 1,700,000,000 s it gives 1,700,000,000 -
     * 3,283,200 = 1,696,716,800.
     */
    public static long get30DaysbeforeTime() {
        return System.currentTimeMillis() / 1000 - THIRTY_SPACE_TIME;
    }

    /**
     * Creates the helper for the current account only if none is open, so repeated calls are
     * cheap; the check and the assignment share mDbLock with closeDb.
     */
    private void openDb() {
        synchronized (mDbLock) {
            if (mDbImp == null) {
                mDbImp = new TdfSugarDataSqlManager(SupperAppDoctorUtils.APPLICATION_CONTEXT, SupperAppDoctorUtils.getAccountId());
                Log.e("feel", "open data:" + mDbImp.getDatabaseName());
            }
        }
    }

    /**
     * Also clears the merged network records, so a later getNetRecordDataList starts empty.
     */
    public void closeDb() {
        synchronized (mDbLock) {
            if (mDbImp != null) {
                Log.e("feel", "close data:" + mDbImp.getDatabaseName());
                mDbImp.close();
                mDbImp = null;
            }
        }

        //关闭数据库时重置数据
        resetData();
    }

    private void resetData() {
        clearNetRecordData();
    }


    /**
     * 加载本地指定openid的时间段内的血糖数据记录
     *
     * @param openIds
     * @param etime
     * @return
     */
    public List<CTdfSugarRecordData> loadLocalData(List<String> openIds, long stime, long etime) {
        // Returns null for a null or empty id list; otherwise a list with one entry per id for
        // which the database returned a record, which is empty if no database is open.
        openDb();

        List<CTdfSugarRecordData> sugarRecordDataList = null;
        if (openIds != null && openIds.size() > 0) {
            sugarRecordDataList = new ArrayList();
            synchronized (mDbLock) {
                if (mDbImp != null) {
                    for (String openid : openIds) {
                        CTdfSugarRecordData data = mDbImp.readSugarDataByOpenId(openid, stime, etime);
                        if (data != null) {
                            sugarRecordDataList.add(data);
                        }
                    }
                }
            }
        }
        return sugarRecordDataList;
    }

    /**
     * 加载本地指定时间段的所有血糖数据
     *
     * @param stime 起始时间
     * @param etime 结束时间
     * @return
     */
    public List<RecordData> loadLocalAllDataByTime(long stime, long etime) {
        long startTime = System.currentTimeMillis();
        openDb();

        synchronized (mDbLock) {
            // The query runs while holding mDbLock, so it waits for any queued write that is in
            // progress.
            return mDbImp.readSugarDataByTime(stime, etime);
        }
    }

    /**
     * 加载本地汇总数据
     *
     * @param stime
     * @param etime
     * @return
     */
    public CSummaryInfo LoadLocalSummaryInfo(long stime, long etime) {
        long startTime = System.currentTimeMillis();
        openDb();

        synchronized (mDbLock) {
            return mDbImp.readSummaryInfo(stime, etime);
        }
    }


    /**
     * 查询本地除加载指定时间段和数值段的TOP用户数据
     *
     * @param stime
     * @param etime
     * @param type    血糖类型
     * @param nMaxCount 最多返回数据量
     * @return
     */
    public List<CSugarInfo> loadTopListUserInfo(long stime, long etime, RecordData.SugarLevelType type, int nMaxCount) {
        long startTime = System.currentTimeMillis();
        openDb();

        List<CSugarInfo> data = null;
        synchronized (mDbLock) {
            // Picks one of four helper queries by level; a type not listed here leaves data null.
            switch (type) {
                case LOW_LEVEL:
                    data = mDbImp.getLowLevelTopListUserInfo(stime, etime, nMaxCount);
                    break;
                case HIGH_LEVEL:
                    data = mDbImp.getHighLevelTopListUserInfo(stime, etime, nMaxCount);
                    break;
                case NORMAL_LEVEL:
                    data = mDbImp.getNormalLevelTopListUserInfo(stime, etime, nMaxCount);
                    break;
                case UNTEST:
                    data = mDbImp.getUnTestTopListUserOpenId(stime, etime, nMaxCount);
                    break;
            }
            return data;
        }
    }

    /**
     * 保存数据到本地
     *
     * @param sugarRecordDatas
     */
    public void saveData(final List<CTdfSugarRecordData> sugarRecordDatas) {
        // Null or empty lists queue nothing; otherwise the write runs later on the
        // DB_SAVE_THREAD_ID queue with high priority, using the caller's list as it is at that
        // time.
        if (sugarRecordDatas != null && sugarRecordDatas.size() > 0) {
            TaskSchedulerManager.getInstance().push(DB_SAVE_THREAD_ID, new SchedulerTask(SchedulerTask.Priority.HIGH) {
                @Override
                public void run() {
                    openDb();
                    synchronized (mDbLock) {
                        if (mDbImp != null) {
                            mDbImp.updateTdfDataList(sugarRecordDatas);
                        }
                    }
                }
            });
        }
    }

    /**
     * 请求指定OPENID列表的TDF数据，期间调用多次网络接口
     *
     * @param openIds 待获取TF数据的采样者ID列表
     * @param listener
     * @return true请求已发送，false调用参数错误，没有发送请求
     */
    public boolean postGetBloodDataFromNewrowk(List<String> openIds, long stime, long etime, ITdfDataTaskListener listener) {
        boolean bRet = false;
        // Returns false and sends nothing for a null or empty list; the listener is registered
        // only when requests are sent.
        if (openIds != null && openIds.size() > 0) {
            addListener(listener);

            //清除
            synchronized (mRequestSeqList) {
                // Sequence numbers from an earlier load are dropped, so completion is judged only
                // by the requests of this load.
                mRequestSeqList.clear();
            }
            clearNetRecordData();

            //分多次请求数据
            List<String> tempOpens = new ArrayList<String>();
            mAddRequestComplete = false;
            // Batching example: 250 ids send two batches of 100 inside the loop and the last 50
            // after it; with exactly 200 ids the trailing list is empty and
            // getBloodDataFromNewrowk sends nothing for it.
            for (String openId : openIds) {
                tempOpens.add(openId);
                if (tempOpens.size() >= MAX_TF_OPEN_ID_LIST) {
                    getBloodDataFromNewrowk(tempOpens, stime, etime);

                    //新建链表，原链表由接口进行管理，不需要自己清除
                    tempOpens = new ArrayList<String>();
                }
            }

            //处理不满BLOCK尺寸的部分
            if (tempOpens.size() >= 0) {
                getBloodDataFromNewrowk(tempOpens, stime, etime);
            }

            // Set only after every batch has been handed to the network layer; from here on, the
            // response that empties mRequestSeqList triggers completion.
            mAddRequestComplete = true;
            bRet = true;
        }
        return bRet;
    }

    /**
     * Flattens the record lists of every response entry into the shared set; records that compare
     * equal under RecordData's equals and hashCode are kept once.
     */
    private void saveNetRecordData(List<CTdfSugarRecordData> tdfDataList) {
        if (tdfDataList != null && tdfDataList.size() > 0) {
            for (CTdfSugarRecordData sugarRecordData : tdfDataList) {
                synchronized (mNetRecordDataList) {
                    mNetRecordDataList.addAll(sugarRecordData.getRecordList());
                }
            }
        }
    }


    /**
     * Shared by network callbacks and the DB write task, so each access synchronizes on the set
     * itself.
     */
    private Set<RecordData> mNetRecordDataList = new HashSet<RecordData>();
    /**
     * Returns a copy taken under the lock, so callers can iterate it while responses keep
     * arriving.
     */
    public List<RecordData> getNetRecordDataList() {
        List<RecordData> tdfDataList = new LinkedList<RecordData>();
        synchronized (mNetRecordDataList) {
            tdfDataList.addAll(mNetRecordDataList);
        }
        return tdfDataList;
    }

    public void clearNetRecordData() {
        synchronized (mNetRecordDataList) {
            mNetRecordDataList.clear();
        }
    }

    /**
     * The snapshot is taken when the task runs on the DB queue, not when it is queued, so records
     * merged in between are included.
     */
    private void saveRecordDataToDb() {
        TaskSchedulerManager.getInstance().push(DB_SAVE_THREAD_ID, new SchedulerTask(SchedulerTask.Priority.HIGH) {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                List<RecordData> recordDataList = getNetRecordDataList();

                openDb();
                synchronized (mDbLock) {
                    if (mDbImp != null) {
                        mDbImp.updateRecordDataList(recordDataList);
                    }
                }

                Log.e("perform", "save recordData:" + (System.currentTimeMillis() - startTime) + "size:" + recordDataList.size());
            }
        });
    }

    /**
     * 请求指定的数据
     *
     * @param openIds
     * @param stime
     * @param etime
     * @return false表示openIds为空，没有发送请求
     */
    private boolean getBloodDataFromNewrowk(List<String> openIds, final long stime, final long etime) {
        boolean bRet = false;
        // An empty batch returns false at once; this happens for the trailing call when the id
        // count is a multiple of MAX_TF_OPEN_ID_LIST.
        if (!openIds.isEmpty()) {
            bRet = true;
            // Empties the shared record set before each batch request is sent.
            clearNetRecordData();

            // stime and etime are in seconds; they are turned into milliseconds before being
            // formatted as dates.
            String startDate = DateTimeUtil.getDateFromMills(stime * 1000);
            String endDate = DateTimeUtil.getDateFromMills(etime * 1000);
            long lRet = NetManagerWrapper.instance().querySugarTdfData(openIds, startDate, endDate, new NetManagerResponseHandler() {
                @Override
                public void onQueryTdfSugarDataList(long lID, int nRet, List<CTdfSugarRecordData> tdfDataList) {
                    super.onQueryTdfSugarDataList(lID, nRet, tdfDataList);
                    synchronized (mRequestSeqList) {
                        // lID is boxed to Long, so this removes the sequence by value rather than
                        // by index.
                        mRequestSeqList.remove(lID);
                    }

                    //保存数据
                    if (ErrorCode.isResultSuccess(nRet) && tdfDataList != null && tdfDataList.size() > 0) {
                        saveNetRecordData(tdfDataList);
                    }

                    //如果所有的数据都返回了，则触发数据加载完毕的回调
                    boolean isComplete = (mAddRequestComplete && mRequestSeqList.isEmpty());
                    if (isComplete) {
                        notifyLoadedBloodData(nRet);
                        saveRecordDataToDb();
                    }
                }
            });

            // A request the network layer rejects outright notifies listeners with -1 right away
            // and is not tracked, so it never holds back completion of the others.
            if (ErrorCode.isReturnFailed(lRet)) {
                //一次就失败
                notifyLoadedBloodData(-1);
            } else {
                synchronized (mRequestSeqList) {
                    mRequestSeqList.add(lRet);
                }
            }
        }

        return bRet;
    }

    public void saveArchivesVisitTime(final CArchivesInfo info) {
        // Queued on PriorityTaskSchedulerManager's database queue with priority 1, not on
        // DB_SAVE_THREAD_ID.
        PriorityTaskSchedulerManager.getInstance().pushDbTask(new PriorityTask(1) {
            @Override
            public void run() {
                openDb();
                synchronized (mDbLock) {
                    if (mDbImp != null) {
                        mDbImp.saveArchivesVisitTime(info);
                    }
                }
            }
        });
    }

    /**
     * Returns an empty list instead of null when no database is open.
     */
    public List<CArchivesInfo> getSortArchivesVisitTime() {
        openDb();

        synchronized (mDbLock) {
            List<CArchivesInfo> sortArchivesVisitTime;
            if (mDbImp != null) {
                sortArchivesVisitTime = mDbImp.getSortArchivesVisitTime();
            } else {
                sortArchivesVisitTime = new ArrayList();
            }

            return sortArchivesVisitTime;
        }
    }


    //================================Notify Listener===================================
    protected List<ITdfDataTaskListener> mListeners = new ArrayList<ITdfDataTaskListener>();

    /**
     * Listeners are compared by identity, so adding the same object twice keeps one entry.
     */
    public void addListener(ITdfDataTaskListener listener) {
        synchronized (mListeners) {
            boolean bExist = false;
            for (ITdfDataTaskListener l : mListeners) {
                if (l == listener) {
                    bExist = true;
                    break;
                }
            }

            if (!bExist) {
                mListeners.add(listener);
            }
        }
    }

    public void removeListener(ITdfDataTaskListener listener) {
        synchronized (mListeners) {
            for (ITdfDataTaskListener l : mListeners) {
                if (l == listener) {
                    mListeners.remove(listener);
                    break;
                }
            }
        }
    }

    /**
     * Calls listeners while holding mListeners, on whichever thread delivered the network response
     * or made the failed request.
     */
    protected void notifyLoadedBloodData(int nRet) {
        synchronized (mListeners) {
            for (ITdfDataTaskListener l : mListeners) {
                if (l != null) {
                    l.onNetBloodDataLoaded(nRet);
                }
            }
        }
    }

    protected void notifyLoadedLocalBloodData(int nRet) {
        synchronized (mListeners) {
            for (ITdfDataTaskListener l : mListeners) {
                if (l != null) {
                    l.onLocalBloodDataLoaded(nRet);
                }
            }
        }
    }


    public interface ITdfDataTaskListener {
        void onLocalBloodDataLoaded(int nRet); //数据从本地加载完毕时被调用

        void onNetBloodDataLoaded(int nRet); //数据从网络加载完毕时被调用
    }


}
