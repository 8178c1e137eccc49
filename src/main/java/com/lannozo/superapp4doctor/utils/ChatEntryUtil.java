package com.lannozo.superapp4doctor.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lannozo.superapp4doctor.data.ChatEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds outgoing chat entries the way the chat screen builds its text entries.
 */
public class ChatEntryUtil {

    /**
     * Conversation type of a one-to-one chat; its entries carry group id 0.
     */
    private static final int CONVERSATION_TYPE_P2P = 1;

    /**
     * An image entry ready for ChatController to send. The picture is first shrunk to fit the
     * screen and re-encoded as JPEG under Constant.TEMP_STORAGE_PATH (named by its MD5); if that
     * fails the original file is sent as it is. The entry's text is that file's path, its MD5 the
     * file's, and its payload info the file's pixel size and byte length. Decoding runs on the
     * calling thread, so call it off the main thread for large pictures.
     */
    public static ChatEntry newSendImageChatEntry(Context context, long selfUin, String selfName,
                                                  long conversationId, int conversationType, String imagePath) {
        String path = CommonMethod.compressExternalFileToTempDir(context, imagePath);
        if (TextUtils.isEmpty(path)) {
            path = imagePath;
        }

        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        ChatEntry entry = new ChatEntry(0, selfName, date, path, ChatEntry.MessageType.SEND);
        entry.setGroupId(conversationType != CONVERSATION_TYPE_P2P ? conversationId : 0);
        entry.setPayloadType(ChatEntry.PayloadType.IMAGE);
        entry.setTimestamp(System.currentTimeMillis());
        entry.setUin(selfUin);
        entry.setMd5(CommonMethod.getFileMd5(path));

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        entry.setImagePayloadInfo(new ChatEntry.ImagePayloadInfo(Math.max(options.outWidth, 0),
                Math.max(options.outHeight, 0), (int) CommonMethod.getFileSize(path)));
        return entry;
    }
}
