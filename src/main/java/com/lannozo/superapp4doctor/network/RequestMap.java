/*
 * Registry of pending requests keyed by long IDs, with map access synchronized on the map itself.
 * addRequest either draws an ID from a counter shared by every RequestMap in the process or stores
 * a caller-chosen ID. Callers later find, remove, list or sort the requests. findRequestByKey and
 * sort require the stored values to extend RequestDataBase.
 */
package com.lannozo.superapp4doctor.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * class represents the map of corresponded request
 */
public class RequestMap<T> {

    public static final long ERROR_ID = -1;

    /**
     * The counter is static, so IDs are unique across all instances, and incrementAndGet makes the
     * first ID 1.
     */
    private static AtomicLong mID = new AtomicLong();

    private final HashMap<Long, T> mRequestMap = new HashMap<>();

    public boolean init() {
        return true;
    }

    public void uninit() {
        clearRequest();
    }

    public List<T> values() {
        synchronized (mRequestMap) {
            // Returns a copy of the values, taken under the lock, so callers can iterate over it
            // without holding the lock.
            List<T> listRet = new ArrayList<>();
            for (T t : mRequestMap.values()) {
                listRet.add(t);
            }
            return listRet;
        }
    }

    public long addRequest(T data) {
        long lID = getNextID();
        synchronized (mRequestMap) {
            mRequestMap.put(lID, data);
        }
        return lID;
    }

    /**
     * Stores data under a caller-chosen ID only if that ID is free. If the ID is taken, the
     * existing entry is kept and false is returned.
     */
    public boolean addRequest(long lID, T data) {
        boolean bRet = true;
        T pd = mRequestMap.get(lID);
        if (pd == null) {
            synchronized (mRequestMap) {
                mRequestMap.put(lID, data);
            }
        } else {
            bRet = false;
        }

        return bRet;
    }

    public boolean isEmpty() {
        synchronized (mRequestMap) {
            return mRequestMap.isEmpty();
        }
    }

    public int size() {
        synchronized (mRequestMap) {
            return mRequestMap.size();
        }
    }

    public void dump() {
    }

    public T removeRequest(long lID) {
        synchronized (mRequestMap) {
            // Returns null when the map is empty or the ID is absent.
            return mRequestMap.isEmpty() ? null : mRequestMap.remove(lID);
        }
    }

    public void clearRequest() {
        synchronized (mRequestMap) {
            mRequestMap.clear();
        }
    }

    public T findRequest(long lID) {
        synchronized (mRequestMap) {
            return mRequestMap.get(lID);
        }
    }

    /**
     * Returns the first value whose isExist matches lKey, in HashMap iteration order. Each value
     * is cast to RequestDataBase, so a value of any other type throws ClassCastException.
     */
    public T findRequestByKey(long lKey) {
        synchronized (mRequestMap) {
            for (T item : mRequestMap.values()) {
                RequestDataBase data = (RequestDataBase) item;
                if (data.isExist(lKey)) {
                    return (T) data;
                }
            }
        }
        return null;
    }

    public long getNextID() {
        return mID.incrementAndGet();
    }

    /**
     * Copies the entries under the lock, then sorts the copy outside the lock by the values' own
     * compareTo. The map itself is left unchanged.
     */
    public List<Map.Entry<Long, T>> sort() {

        List<Map.Entry<Long, T>> listRet = null;

        synchronized (mRequestMap) {
            listRet = new ArrayList<>(mRequestMap.entrySet());
        }

        Collections.sort(listRet, new Comparator<Map.Entry<Long, T>>() {
            @Override
            public int compare(Map.Entry<Long, T> lhs, Map.Entry<Long, T> rhs) {
                RequestDataBase d1 = (RequestDataBase) lhs.getValue();
                return d1.compareTo((RequestDataBase) rhs.getValue());
            }
        });
        return listRet;
    }
}
