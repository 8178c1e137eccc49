/*
 * Static session state for the signed-in account: account id, team id, nick name, team name and a
 * service-ready flag, plus default avatar URIs. Team configuration is saved per account in
 * LocalStorage under the key "team_config_" followed by the account id. It is read back as
 * CloudData. APPLICATION_CONTEXT must be set before saving or clearing, because both persist
 * through it.
 */
package com.lannozo.superapp4doctor.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.qhcommlib.Config.CloudData;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.LocalStorage;

public final class SupperAppDoctorUtils {
    private static boolean DEBUG = false;

    public static Context APPLICATION_CONTEXT = null;
    public static long mUin = 0L;
    public static long mTeamId = 0L;
    public static String mNickName = "";
    private static String mTeanName = "";

    /**
     * Builds a "res" URI whose path is the drawable's resource id written in decimal, so the
     * avatar comes from a bundled drawable.
     */
    public static final Uri DEFAULT_DOCTOR_HEAD_URI =
            new Uri.Builder().scheme("res")
                    .path(String.valueOf(R.drawable.default_head_normal))
                    .build();
    public static final Uri DEFAULT_PATIENT_HEAD_URI =
            new Uri.Builder().scheme("res")
                    .path(String.valueOf(R.drawable.default_patient_head))
                    .build();
    public static final Uri DEFAULT_SETTING_HEAD_URI =
            new Uri.Builder().scheme("res")
                    .path(String.valueOf(R.drawable.setting_default_head))
                    .build();

    private static boolean mServiceReady = false;

    public static void setAccountID(long uin) {
        mUin = uin;
    }
    public static long getAccountId() { return mUin; }

    public static long getTeamId() {
        return mTeamId;
    }

    public static void setTeamId(long mTeamId) {
        SupperAppDoctorUtils.mTeamId = mTeamId;
    }

    /**
     * Does nothing for a null config or a uin of zero or below. Otherwise it stores the text and
     * persists at once.
     */
    public static void saveTeamConfigData(String teamConfig, long uin) {
        if (teamConfig != null && uin > 0) {
            StringBuffer sbKey = new StringBuffer();
            sbKey.append("team_config");
            sbKey.append("_");
            sbKey.append(uin);
            LocalStorage.insertCoreData(sbKey.toString(), teamConfig);
            LocalStorage.saveCoreData(APPLICATION_CONTEXT);
        }
    }
    /**
     * Unlike save, this has no uin check. It stores an empty string, which readTeamConfigData
     * treats as no data and answers with null.
     */
    public static void clearTeamConfigData(long uin) {
        StringBuffer sbKey = new StringBuffer();
        sbKey.append("team_config");
        sbKey.append("_");
        sbKey.append(uin);
        LocalStorage.insertCoreData(sbKey.toString(), "");
        LocalStorage.saveCoreData(APPLICATION_CONTEXT);
    }
    public static CloudData readTeamConfigData(long uin) {
        CloudData data = null;

        // A uin of 0 returns null without a lookup. Content that is empty or missing also yields
        // null.
        if (uin != 0) {
            StringBuffer sbKey = new StringBuffer();
            sbKey.append("team_config");
            sbKey.append("_");
            sbKey.append(uin);

            String content = LocalStorage.getCoreData(sbKey.toString());
            if (!TextUtils.isEmpty(content)) {
                data = CloudData.createCloudData(content);
            }
        }
        return data;
    }

    public static void setNickName(String mNickName) {
        SupperAppDoctorUtils.mNickName = mNickName;
    }

    public static String getNickName() {
        // When no name is set, it falls back to the account id and stores it. For example, uin
        // 12345 gives "12345", and that value remains after a later setAccountID until setNickName
        // replaces it.
        if (TextUtils.isEmpty(mNickName)) {
            mNickName = "" + mUin;
        }
        return mNickName;
    }

    public static String getTeanName() {
        return mTeanName;
    }

    public static void setTeanName(String teanName) {
        SupperAppDoctorUtils.mTeanName = teanName;
    }

    public static void setServiceReady(boolean ready) {
        mServiceReady = ready;
    }

    public static boolean getServiceReady() {
        return mServiceReady;
    }

}
