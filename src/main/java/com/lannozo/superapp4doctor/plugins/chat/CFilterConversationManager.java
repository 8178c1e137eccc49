/*
 * Keeps an in-memory map of filtered conversation ids for the current account, backed by
 * FilterConversationStroge. The first isFilter, addFilter or getFilter call loads every stored row
 * into the map, and after that reads are answered from the map alone. Writes update the map first
 * and then the table. closeDb releases the database and clears the map and the load flag, so the
 * next of those calls reloads for whichever account is current.
 */
package com.lannozo.superapp4doctor.plugins.chat;

import android.util.Log;

import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 过滤会话管理类，主要实现添加、删除过滤会话(依赖数据库)
 */
public class CFilterConversationManager {
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static CFilterConversationManager INSTANCE = new CFilterConversationManager();
    private FilterConversationStroge mDbImp = null;
    private Object mDbLock = new Object();

    Object mMapLock = new Object();
    /**
     * Set true only at the end of loadLocalData and back to false by resetData.
     */
    private boolean mIsLoad = false;
    Map<Long,CFilterConversation> mFilterDataMap = new HashMap<Long, CFilterConversation>();


    public static CFilterConversationManager getInstance() {
        return INSTANCE;
    }

    private void openDb() {
        synchronized (mDbLock) {
            if (mDbImp == null) {
                mDbImp = new FilterConversationStroge(SupperAppDoctorUtils.APPLICATION_CONTEXT, SupperAppDoctorUtils.getAccountId());
                Log.e("feel", "open data:" + mDbImp.getDatabaseName());
            }
        }
    }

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
        mIsLoad = false;
        synchronized (mMapLock) {
            mFilterDataMap.clear();
        }
    }

    /**
     * Going through closeDb means the database for the current account id is opened; if none can
     * be opened the map stays empty but the load is still marked done.
     */
    public void loadLocalData() {
        //先Close再Init，保证多账户更新
        closeDb();
        resetData();

        openDb();
        List<CFilterConversation> filters = null;
        synchronized (mDbLock) {
            if (mDbImp != null) {
                filters = mDbImp.loadFilterData();
            }
        }
        updateFilterMap(filters);

        mIsLoad = true;
    }

    public boolean isFilter(long id) {
        if (!mIsLoad) {
            loadLocalData();
        }

        synchronized (mMapLock) {
            return mFilterDataMap.containsKey(id);
        }
    }

    public void addFilter(long id, int type, int reason, long autoId) {
        if (!mIsLoad) {
            loadLocalData();
        }

        CFilterConversation filterData = new CFilterConversation(id, type, reason);
        filterData.setAutoId(autoId);
        synchronized (mMapLock) {
            mFilterDataMap.put(id, filterData);
        }

        // The map entry is kept either way. The row is written only when a database is open,
        // which the load above ensures in the normal case.
        synchronized (mDbLock) {
            if (mDbImp != null) {
                mDbImp.insertFilterData(filterData);
            }
        }
    }

    /**
     * Unlike the other calls this does not trigger a load, and when no database is open only the
     * map entry is removed.
     */
    public void removeFilter(long id){
        synchronized (mMapLock) {
            if (mFilterDataMap.containsKey(id)) {
                mFilterDataMap.remove(id);
            }
        }

        synchronized (mDbLock) {
            if (mDbImp != null){
                mDbImp.delFilterData(id);
            }
        }

    }

    public CFilterConversation getFilter(long id) {
        if (!mIsLoad) {
            loadLocalData();
        }

        synchronized (mMapLock) {
            // Returns null for an id that was never added or has been removed.
            return mFilterDataMap.containsKey(id) ? mFilterDataMap.get(id) : null;
        }
    }

    //==========================private method===========================

    private void updateFilterMap(List<CFilterConversation> filterList) {
        // A null list, as returned when no database is open, leaves the map unchanged.
        if (filterList != null) {
            synchronized (mMapLock) {
                for (CFilterConversation filter : filterList) {
                    mFilterDataMap.put(filter.getId(), filter);
                }
            }
        }
    }

}
