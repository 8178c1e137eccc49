/*
 * Keeps app-wide login and profile values as strings in one static CoreData cache, backed by a
 * single private SharedPreferences file whose name does not depend on the account. loadCoreData
 * must run first, since every other accessor dereferences the cache. Reads and inserts then touch
 * only memory until saveCoreData writes the whole cache back to the file. getCurUin does not use
 * the cache and gets the account ID from the utility class instead.
 */
package com.lannozo.superapp4doctor.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import java.util.Map;
import java.util.Set;

public class LocalStorage {
    private static final String TAG = LocalStorage.class.getSimpleName();

    private static final String PREFERENCE_NAME = "showme_the_health";

    /**
     * Key names used both in the preference file and in the CoreData cache.
     */
    public static final String KEY_UIN = "uin";
    public static final String KEY_KEY = "key";
    public static final String KEY_ACCOUNT = "account";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_EXIPRE_IN = "expires_in";
    public static final String KEY_LOGIN_STATUS = "login_status";
    public static final String KEY_NICKNAME = "nickname";
    public static final String KEY_HEADIMGPATH = "head_img_path";
    public static final String KEY_HEADIMGURL = "head_img_url";
    public static final String KEY_PHONE_NUM = "phone_num";
    public static final String KEY_AES_TYPE = "ase_type";
    public static final String KEY_TEAM_ID = "team_id";
    public static final String KEY_ACCESS_TOKEN_PHONE = "access_token_phone";
    public static final String KEY_ACCOUNT_TYPE = "account_type";
    public static final String KEY_OPEN_ID = "open_id";
    public static final String KEY_UNIONID = "unionid";
    public static final String KEY_TEAM_CONFIG = "team_config";
    public static final String KEY_FIRST_CHECK_DATE = "1st_check_date";
    public static final String KEY_PATIENT_RELATIONSHIP = "patient_relationship";
    public static final String KEY_LAST_ENCOURAGE = "last_encourage";
    public static final String KEY_LAST_CRITICAL = "last_critical";

    public static final String KEY_BIND_WEIXIN = "bind_weixin";
    public static final String KEY_BIND_ADVICE_PHONE = "bind_advice_phone";
    public static final String KEY_BIND_PHONE_NUM = "bind_phone_num";
    public static final String KEY_BIND_NATIONAL_ID = "bind_national_id";
    public static final String KEY_NATIONAL_ID = "national_id";
    public static final String KEY_BIND_WEIXIN_NIKENAME = "bind_weixin_nickname";
    public static final String KEY_DOCTOR_VOICE_UPLOAD = "doc_voc_up";
    public static final String KEY_MON_TOKEN = "month_token";
    public static final String KEY_FRESH_TOKEN = "fresh_token";

    public static final String KEY_CONTACT_SEARCH_HISTORY = "contact_search_history";

    public static final String PREFIX_LAST_DOCTOR_CONVERSATION = "last_doctor_conversation";

    /**
     * Null until loadCoreData runs; every static method here shares this one cache.
     */
    private static CoreData mCoreData;

    /**
     * Returns false without writing when nothing has been loaded. Each cached entry is written
     * back, an entry whose value is null deletes its key from the file instead, and commit writes
     * synchronously before true is returned.
     */
    public static boolean saveCoreData(Context context) {
        if (mCoreData != null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
                    context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            for (Map.Entry<String, String> entry : mCoreData.getAllData()) {
                if (entry.getValue() != null) {
                    editor.putString(entry.getKey(), entry.getValue());
                } else {
                    editor.remove(entry.getKey());
                }
            }
            editor.commit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Merges the file into the cache without clearing it, so keys held only in memory stay, and
     * each non-null stored value is passed to insertData under its key.
     */
    public static void loadCoreData(Context context) {
        if (mCoreData == null) {
            mCoreData = new CoreData();
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
                context.MODE_PRIVATE);
        Map<String, ?> dataset = preferences.getAll();
        Set<? extends Map.Entry<String, ?>> entry_set = dataset.entrySet();
        // Stored values of any type become strings through toString, so an int 5 is cached as "5";
        // null values are skipped.
        for (Map.Entry<String, ?> item : entry_set) {
            if (item.getValue() != null) {
                mCoreData.insertData(item.getKey(), item.getValue().toString());
            }
        }
    }

    /**
     * Changes only the cache; the file changes on the next saveCoreData.
     */
    public static void insertCoreData(String key, String value) {
        mCoreData.insertData(key, value);
    }

    public static String getCoreData(String key) {
        return mCoreData.getData(key);
    }

    public static Set<Map.Entry<String, String>> getALLCoreData() {
        return mCoreData.getAllData();
    }

    public static boolean isCoreDataExist(String key) {
        return mCoreData.isExist(key);
    }

    public static boolean isCoreDataValid(String key) {
        return mCoreData.isValid(key);
    }

    /**
     * Comes from the utility class, not from the KEY_UIN entry in the cache.
     */
    public static long getCurUin() {
        return SupperAppDoctorUtils.getAccountId();
    }
}
