/*
 * Keeps a shared in-memory cache of patient summaries on top of SelfTestDataStroge, and rebuilds
 * those summaries when new feeling records arrive. loadLocalData reopens the store, fills
 * mPatientMap and mPatientList from the saved patient table and recomputes the counters.
 * setUpdateFeelingData saves incoming records, re-reads each affected patient's last 30 days plus
 * earliest record into CPersonSelfTestData, then converts, merges and persists the results before
 * recounting. Store calls go through mDbLock and cache changes through mPatientListLock, while the
 * counters are plain fields. setUpdateFeelingData and getMonthFeelingData use mDbImp directly, so
 * loadLocalData must run first.
 */
package com.lannozo.superapp4doctor.plugins.selfcheck;

import android.util.Log;

import com.lannozo.superapp4doctor.data.CPersonSelfTestData;
import com.lannozo.superapp4doctor.data.FeelingInfo;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelfTestDataHelper {
    private static SelfTestDataHelper INSTANCE = new SelfTestDataHelper();
    private SelfTestDataStroge mDbImp = null;
    private Object mDbLock = new Object();
    private Object mPatientListLock = new Object();
    /**
     * Keyed by patient uin; a later item with the same uin replaces the earlier one.
     */
    private HashMap<Long,SelfItemData> mPatientMap = new HashMap<Long,SelfItemData>();
    /**
     * Mirrors mPatientMap.values() and is rebuilt on every merge, so it is unsorted and holds one
     * item per uin.
     */
    private List<SelfItemData> mPatientList = new ArrayList<SelfItemData>();
    private int mPatientCount =0;
    private int mNewPatientCount = 0;
    private long mLatestTime = 0;
    /**
     * Scratch map for one recalculation pass, cleared at its start.
     */
    private Map<Long,CPersonSelfTestData> mUin2PersonData = new HashMap<Long,CPersonSelfTestData>();
    private long mDoctorId;
    public static SelfTestDataHelper getInstance()
    {
        return INSTANCE;
    }
    private void openDb()
    {
        synchronized (mDbLock)
        {
            if(mDbImp==null)
            {
                // The store is named by the account id, not by mDoctorId, and is created only when
                // none is open.
                mDbImp = new SelfTestDataStroge(SupperAppDoctorUtils.APPLICATION_CONTEXT,SupperAppDoctorUtils.getAccountId());
                Log.e("feel","open data:"+mDbImp.getDatabaseName());
            }
        }
    }
    public void closeDb()
    {
        synchronized (mDbLock)
        {
            if(mDbImp!=null)
            {
                Log.e("feel","close data:"+mDbImp.getDatabaseName());
                mDbImp.close();
                mDbImp = null;
            }
        }
        // Also zeroes mDoctorId, so a caller must set it again before reading feeling data.
        resetData();
    }

    private void resetData()
    {
        mLatestTime = 0;
        mPatientCount =0;
        mNewPatientCount = 0;
        synchronized (mPatientListLock)
        {
            mPatientList.clear();
            mPatientMap.clear();
        }
        mDoctorId = 0;
    }

    public void loadLocalData(long docId)
    {
        closeDb();
        resetData();
        // Set after resetData, which would otherwise wipe it back to 0.
        mDoctorId = docId;
        openDb();
        List<SelfItemData> patientlist;
        synchronized (mDbLock) {
            patientlist = mDbImp.readPatientList();
        }
        // Merging into the just-cleared map leaves the cache equal to the saved table; a null read
        // keeps it empty.
        setPatientListCache(patientlist);
        calulatePatientInfo();
        Log.e("feel","load local data:"+mDbImp.getDatabaseName());
    }

    private void setPatientListCache(List<SelfItemData> patientlist)
    {
        if(patientlist!=null)
        {
            synchronized (mPatientListLock)
            {
                for(SelfItemData item:patientlist)
                {
                    // put overwrites by uin: with cache {1, 2} and an update holding only a new 2,
                    // the map becomes {1, new 2}.
                    mPatientMap.put(item.getUin(),item);

                }
                mPatientList.clear();
                mPatientList.addAll(mPatientMap.values());
            }
        }
    }

    public int getPatientCount()
    {
        return mPatientCount;
    }
    public int getNewPatientListCount()
    {
        return mNewPatientCount;
    }
    private void resetCounter()
    {
        mPatientCount = 0;
        mNewPatientCount = 0;
        mLatestTime = 0;
    }
    public long getLatestTime()
    {
        return mLatestTime;
    }
    private void calulatePatientInfo()
    {
        synchronized (mPatientListLock)
        {
            // One pass sets mLatestTime to the largest mLastTime and counts the items with a bad
            // count above 0 and the items flagged new. For example, bad counts 0, 2, 1 with new
            // flags 1, 0, 0 give a patient count of 2 and a new count of 1.
            List<SelfItemData> lists = mPatientList;
            resetCounter();
            if(lists!=null)
            {
                for(SelfItemData item:lists)
                {
                    if(item.getmLastTime()>mLatestTime)
                    {
                        mLatestTime = item.getmLastTime();
                        Log.e("feel","calulatePatientInfo"+mLatestTime);
                    }
                    if(item.getmLatestBadCount()>0)
                    {
                        mPatientCount++;
                    }
                    if(item.getmIsNew()>0)
                    {
                        mNewPatientCount++;
                    }

                }
            }
        }

    }

    /**
     * Returns the live cached list, not a copy, so it changes with the next merge.
     */
    public List<SelfItemData> getPatientList() {
        return mPatientList;
    }

    public void setUpdateFeelingData(List<FeelingInfo> feelingInfoList)
    {
        if(feelingInfoList!=null)
        {
            // Distinct patient uins in the batch; an empty batch stores nothing and leaves the
            // cache alone.
            Set<Long> updatePatients = new HashSet<Long>();
            if(feelingInfoList!=null)
            {
                for(FeelingInfo feelingInfo : feelingInfoList)
                {
                    updatePatients.add(feelingInfo.getUin());
                }
            }
            if(updatePatients.size()>0)
            {
                Log.e("feel","feelsize:"+updatePatients.size());
                Log.e("feel","setUpdateFeelingData:"+mDbImp.getDatabaseName());
                synchronized (mDbLock)
                {
                    // Written before the recalculation so that the re-read below already includes
                    // this batch.
                    mDbImp.updateFeelingList(feelingInfoList);
                }
                recalulatePatientList(updatePatients);
                calulatePatientInfo();
            }

        }

    }

    private void recalulatePatientList(Set<Long> users)
    {
        if(users!=null)
        {
            long end = CPersonSelfTestData.getCurTime();
            // The window runs from get30dayBeforeTime to getCurTime, and readFeelingData includes
            // both bounds.
            long start = CPersonSelfTestData.get30dayBeforeTime();
            mUin2PersonData.clear();
            for(Long uin:users)
            {
                List<FeelingInfo> feelingInfoList;
                FeelingInfo firstFeelingInfo;
                synchronized (mDbLock)
                {
                    feelingInfoList = mDbImp.readFeelingData(uin,mDoctorId,start,end);
                    firstFeelingInfo = mDbImp.readFirstFeelingData(uin,mDoctorId);
                }
                processPatientData(uin,feelingInfoList,firstFeelingInfo);
            }
            updatePatientListCacheData();


        }


    }
    private void updatePatientListCacheData()
    {
        if(mUin2PersonData.size()>0)
        {
            List<SelfItemData> updatelist = new ArrayList<SelfItemData>();
            long curTime = CPersonSelfTestData.getCurTime();
            for(Long uin:mUin2PersonData.keySet())
            {
                CPersonSelfTestData personSelfTestData = getPersonSelfTestData(uin);
                SelfItemData item = transformTestData(personSelfTestData);
                // Replaces the day time set by transformTestData, so mLatestTime afterwards
                // reflects when this update ran.
                item.setmLastTime(curTime);
                updatelist.add(item);
            }
            // Merges into the cache first, then writes the same items to the patient table.
            setPatientListCache(updatelist);
            mDbImp.updatePatientList(updatelist);
        }

    }
    public SelfItemData transformTestData(CPersonSelfTestData personSelfTestData)
    {
        SelfItemData itemData = new SelfItemData();
        itemData.setmId(personSelfTestData.getUin());
        // The flag is stored as 1 or 0 rather than a boolean.
        if(personSelfTestData.isNew())
        {
            itemData.setmIsNew(1);
        }
        else
        {
            itemData.setmIsNew(0);
        }
        itemData.setmLastTime(personSelfTestData.getLastData().getmNormalDayTime());
        itemData.setmLatestBadCount((int)personSelfTestData.getLatestBadCount());
        itemData.setmLatestNormalCount((int)personSelfTestData.getLatestNormalCount());
        itemData.setmLatestGoodCount((int)personSelfTestData.getLatestGoodCount());
        return itemData;
    }
    private void processPatientData(long id,List<FeelingInfo> feelingInfoList,FeelingInfo firstData)
    {
        if(firstData!=null) {
            // The earliest record is added before the window records, which the store returns in
            // ascending time order.
            addFeelingDataToMgr(firstData);
        }
        if(feelingInfoList!=null) {
            for (FeelingInfo feelingInfo : feelingInfoList)
            {
                addFeelingDataToMgr(feelingInfo);
            }
            // Recounts every person in the scratch map, not only this uin, each time a patient
            // with a non-null list is processed.
            for(CPersonSelfTestData person :mUin2PersonData.values())
            {
                person.reCountFeelingData();
            }
        }
    }
    private void addFeelingDataToMgr(FeelingInfo data)
    {
        Long keyUin = data.getUin();
        CPersonSelfTestData personSelfTestData = getPersonSelfTestData(keyUin);
        // The first record seen for a uin creates its CPersonSelfTestData entry.
        if(personSelfTestData == null)
        {
            personSelfTestData = new CPersonSelfTestData(keyUin);
            mUin2PersonData.put(keyUin,personSelfTestData);
        }
        personSelfTestData.addFeelingData(data);
    }

    private CPersonSelfTestData getPersonSelfTestData(Long uin)
    {
        CPersonSelfTestData ret = null;
        if(mUin2PersonData.containsKey(uin))
        {
            ret = mUin2PersonData.get(uin);
        }
        return ret;
    }

    //返回值-1标示没有数据，其他数字标示不同的心情值
    public List<Integer> getMonthFeelingData(long patientId,long monthTime)
    {
        // Stays null when the month has no records, rather than becoming a list of -1 values.
        List<Integer> feelingList = null;
        Long start = monthTime;
        // The range ends at the next month's start, as computed by nomalyNextMonthTime.
        Long end = CommonMethod.nomalyNextMonthTime(start,false);
        Long temp = start;
        List<FeelingInfo> feelingInfoList;
        synchronized (mDbLock) {
            feelingInfoList = mDbImp.readFeelingData(patientId,mDoctorId,start,end);
        }
        if(feelingInfoList!=null&&feelingInfoList.size()>0)
        {
            Map<Long,FeelingInfo> feelingMap = new HashMap<Long,FeelingInfo>();
            for(FeelingInfo feelingInfo:feelingInfoList)
            {
                // Keyed by day time; two records for the same day keep the later one in list
                // order.
                feelingMap.put(feelingInfo.getmNormalDayTime(),feelingInfo);
            }
            feelingList = new ArrayList<Integer>();
            // Walks day by day from the month start up to, but not including, end, capped at 31 entries.
            while(temp.compareTo(end)<0&&feelingList.size()<31)
            {
                // A day matches only if the walk, starting at monthTime, hits the stored day value
                // exactly. For a 30-day month with records on days 1 and 3, the result is [f1, -1,
                // f3, -1, ...] with 30 entries.
                if(feelingMap.containsKey(temp))
                {
                    FeelingInfo info = feelingMap.get(temp);
                    feelingList.add(info.getFeeling());
                }
                else
                {
                    feelingList.add(-1);
                }
                temp =  CommonMethod.nomalyNextDayTime(temp,false);
            }
        }
        return feelingList;
    }
}
