package com.lannozo.superapp4doctor.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The string map that LocalStorage keeps in memory. A key may hold null, which saveCoreData
 * turns into a removal.
 */
public class CoreData {
    private Map<String, String> mDataMap = new HashMap<String, String>();

    public void insertData(String key, String value) {
        mDataMap.put(key, value);
    }

    public String getData(String key) {
        return mDataMap.get(key);
    }

    /**
     * The live entries, not a copy.
     */
    public Set<Map.Entry<String, String>> getAllData() {
        return mDataMap.entrySet();
    }

    /**
     * True when the key is present, even with a null value.
     */
    public boolean isExist(String key) {
        return mDataMap.containsKey(key);
    }

    /**
     * True when the key holds a non-empty value.
     */
    public boolean isValid(String key) {
        String value = mDataMap.get(key);
        return value != null && !value.equals("");
    }
}
