package com.lannozo.superapp4doctor.utils;

import android.os.Build;
import android.util.Log;

import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ConversationConfig;

import java.io.Closeable;
import java.io.IOException;

public class CommonUtils {
    private static final String TAG = CommonUtils.class.getSimpleName();

    /**
     * True when "do not disturb" is switched on (stored as 1) for the conversation. No stored
     * config, or no database yet, means it is off.
     */
    public static boolean isSwitchOnDonotDisturb(long conversationId) {
        ConversationConfig config = ChatStorage.instance().queryConversationConfig(conversationId);
        return config != null && config.getSwitchDonotDisturb() == 1;
    }

    /**
     * True when the device runs the given API level or a later one.
     */
    public static boolean isApiLevelGE(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * Closes a stream, ignoring null and logging rather than throwing a failure to close.
     */
    public static void closeFile(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "closeFile: " + e.getMessage());
            }
        }
    }
}
