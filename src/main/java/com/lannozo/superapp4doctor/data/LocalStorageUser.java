/*
 * Per-account settings cache. initialize reads every entry of a private preference file named
 * after the uin into a static string map, and the typed getters read only that map. insertValue
 * and removeValue change memory alone, save writes the map back, and removeValues deletes keys
 * from the map and the file together. The switch helpers read and store three on/off flags as "1"
 * or "0".
 */
package com.lannozo.superapp4doctor.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalStorageUser {

    public static final String KEY_FOLLOWER_COUNT = "follower_count";
    public static final String KEY_VISITOR_COUNT = "visitor_count";
    public static final String KEY_LAST_TESTING_TIME = "last_testing_time";
    public static final String KEY_WECHAT_ID = "wechat_id";
    public static final String KEY_WECHAT_NAME = "wechat_name";
    public static final String KEY_WECHAT_LOGO_URL = "wechat_logo_url";
    public static final String KEY_SHOW_REFUSED_APPOINTMENT_ID = "show_refused_appointment_id";
    public static final String KEY_CONSULTING_COUNT = "consulting_count";
    public static final String KEY_SWITCH_VIBRATE = "switch_vibrate";
    public static final String KEY_SWITCH_SOUND = "switch_sound";
    public static final String KEY_SWITCH_NEWMSG = "switch_newmsg";
    public static final String KEY_SWITCH_ADVISE_VIBRATE = "switch_advise_vibrate";
    public static final String KEY_SWITCH_ADVISE_SOUND = "switch_advise_sound";
    public static final String KEY_SWITCH_NEWADVISE = "switch_newadvise";
    public static final String KEY_FRIEND_QUERY_TIME = "friend_query_time";
    public static final String KEY_LAST_FRIEND_NOTIFY_ID = "last_friend_notify_id";
    public static final String KEY_LAST_SELF_TEST_COMMENT_TIME = "last_self_test_comment_time";
    public static final String KEY_LAST_QUERY_WECHAT_STATISTIC_TIME = "last_wechat_stat_query";

    /**
     * Set by initialize and cleared by uninitialized; removeValues and save open the file by this
     * name, so initialize must have run before them.
     */
    private static String mCfgName;
    private static Map<String, String> mDataMap = new HashMap<String, String>();
    private static boolean mInitialized = false;

    /**
     * Loads into the existing map without clearing it; only uninitialized empties it. For uin 42
     * the file is named 42_showme_the_byb_doctor.
     */
    public static void initialize(Context context, long uin) {
        mCfgName = uin + "_showme_the_byb_doctor";

        SharedPreferences preferences = context.getSharedPreferences(mCfgName,
                context.MODE_PRIVATE);
        Map<String, ?> dataset = preferences.getAll();
        Set<? extends Map.Entry<String, ?>> entry_set = dataset.entrySet();
        for (Map.Entry<String, ?> item : entry_set) {
            mDataMap.put(item.getKey(), item.getValue().toString());
        }
        mInitialized = true;
    }

    public static void uninitialized() {
        mCfgName = null;
        mDataMap.clear();
        mInitialized = false;
    }

    public static boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Parses the stored string with Long.valueOf, so "1500" gives 1500; a missing key or a null
     * value gives defaultValue, and text that is not a number throws NumberFormatException.
     */
    public static long getLongValue(String key, long defaultValue) {
        return mDataMap.get(key) != null ? Long.valueOf(mDataMap.get(key)) : defaultValue;
    }

    public static int getIntegerValue(String key, int defaultValue) {
        return mDataMap.get(key) != null ? Integer.valueOf(mDataMap.get(key)) : defaultValue;
    }

    public static String getStringValue(String key) {
        return mDataMap.get(key);
    }

    public static void insertValue(String key, String value) {
        mDataMap.put(key, value);
    }

    /**
     * Only the map loses the key. save writes just the entries still in the map, so the key stays
     * in the file and comes back on the next initialize; removeValues deletes it from both.
     */
    public static void removeValue(String key) {
        mDataMap.remove(key);
    }

    /**
     * All keys are removed through one editor and written by a single synchronous commit.
     */
    public static void removeValues(Context context, List<String> keys) {
        SharedPreferences preferences = context.getSharedPreferences(mCfgName,
                context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            mDataMap.remove(key);
            editor.remove(key);
        }
        editor.commit();
    }

    /**
     * A null value in the map deletes its key from the file; keys not in the map are left in the
     * file as they are.
     */
    public static void save(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(mCfgName,
                context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        for (Map.Entry<String, String> item : mDataMap.entrySet()) {
            if (item.getValue() == null) {
                editor.remove(item.getKey());
            } else {
                editor.putString(item.getKey(), item.getValue());
            }
        }
        editor.commit();
    }

    /**
     * Accepts only the new-message, sound and vibrate keys, and any other key, the advise switches
     * included, throws IllegalArgumentException. With nothing stored, new message and sound
     * default to on and vibrate to off. A stored "0" means off, any other integer such as "2"
     * means on, and non-numeric text throws NumberFormatException.
     */
    public static boolean isSwitchOn(String key) {
        boolean bDefValue = true;

        switch (key) {
            case KEY_SWITCH_NEWMSG:
            case KEY_SWITCH_SOUND:
                bDefValue = true;
                break;
            case KEY_SWITCH_VIBRATE:
                bDefValue = false;
                break;
            default:
                throw new IllegalArgumentException();
        }

        boolean bOpen = bDefValue;
        String switch_value = getStringValue(key);
        if (switch_value != null) {
            bOpen = (Integer.valueOf(switch_value) == 0) ? false : true;
        }
        return bOpen;
    }

    /**
     * Handles the same three keys and ignores any other key without error; each call stores "1"
     * and then saves the whole map.
     */
    public static void switchOn(Context context, String key) {

        switch (key) {
            case KEY_SWITCH_NEWMSG:
            case KEY_SWITCH_SOUND:
            case KEY_SWITCH_VIBRATE:
                insertValue(key, "1");
                save(context);
                break;
            default:
                break;
        }
    }

    public static void switchOff(Context context, String key) {
        switch (key) {
            case KEY_SWITCH_NEWMSG:
            case KEY_SWITCH_SOUND:
            case KEY_SWITCH_VIBRATE:
                insertValue(key, "0");
                save(context);
                break;
            default:
                break;
        }
    }
}
