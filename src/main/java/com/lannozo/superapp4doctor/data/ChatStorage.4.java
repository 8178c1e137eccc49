package com.lannozo.superapp4doctor.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes chat messages, p2p messages and group records. When db is null, every reader
 * returns null or an empty list and every writer returns without doing anything.
 */
public class ChatStorage implements DatabaseImpl.OnDatabaseImplListener {
    private static final String TAG = ChatStorage.class.getSimpleName();
    private SQLiteDatabase db;
    // 获取当前群组底部消息
    public ChatEntry getBottomChatEntry(long groupID){
        ChatEntry en = null;


        if (db == null) {
            Log.w(TAG, "database not open!!");
            return en;
        }

        // Ascending sequence_id with LIMIT 1 gives the row with the lowest sequence id in the
        // group, i.e. the oldest stored message; with no tie-break, which of several rows sharing
        // that id comes back is not fixed.
        String selectQuery = "SELECT  * FROM " + "chat_messages" + " WHERE "
            + "group_id" + "='" + Long.toString(groupID) + "' ORDER BY "
            + "sequence_id" + " LIMIT 1";

        Log.d(TAG, "getBottomChatEntry - SQL: " + selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            en = readChatEntryFromCursor(c);
        }

        // The cursor is closed before the entry is returned; the entry holds copies of the column
        // values, so it stays usable afterwards.
        c.close();

        return en;
    }
    // 获取单聊底部的消息
    public ChatEntry getP2pBottomChatEntry(long uin){
        ChatEntry en = null;
        if (db == null) {
            Log.w(TAG, "database not open!!");
            return en;
        }
        // Lowest sequence_id for this peer; no tie-break on local_id, unlike the top query.
        String selectQuery = "SELECT  * FROM " + "p2p_chat_messages" + " WHERE "
                + "peer_uin" + "='" + Long.toString(uin) + "' ORDER BY "
                + "sequence_id" + " LIMIT 1";

        Log.d(TAG, "getBottomChatEntry - SQL: " + selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            en = readP2pChatEntryFromCursor(c);
        }

        c.close();

        return en;
    }
    // 获取群组顶部消息
    public ChatEntry getTopChatEntry(long groupID){
        ChatEntry en = null;


        if (db == null) {
            Log.w(TAG, "database not open!!");
            return en;
        }

        // Highest sequence_id first, and local_id breaks ties: with rows (seq 5, local 1) and (seq
        // 5, local 2), the second one is returned.
        String selectQuery = "SELECT  * FROM " + "chat_messages" + " WHERE "
            + "group_id" + "='" + Long.toString(groupID) + "' ORDER BY "
            + "sequence_id" + " DESC, " + "local_id" + "  DESC LIMIT 1";

        Log.d(TAG, "getTopChatEntry - SQL: " + selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            en = readChatEntryFromCursor(c);
        }

        c.close();

        return en;
    }
    // 单聊顶部消息
    public ChatEntry getP2pTopChatEntry(long uin){
        ChatEntry en = null;
        if (db == null) {
            Log.w(TAG, "database not open!!");
            return en;
        }
        // Same ordering as the group top entry: highest sequence_id, then highest local_id.
        String selectQuery = "SELECT  * FROM " + "p2p_chat_messages" + " WHERE "
                + "peer_uin" + "='" + Long.toString(uin) + "' ORDER BY "
                + "sequence_id" + " DESC, " + "local_id" + "  DESC LIMIT 1";

        Log.d(TAG, "getTopChatEntry - SQL: " + selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            en = readP2pChatEntryFromCursor(c);
        }

        c.close();

        return en;
    }
    // 根据消息id获取消息
    public ChatEntry getChatEntryByRecordId(long lRecordID){
        ChatEntry en = null;
        if (db == null) {
            Log.w(TAG, "database not open!!");
            return en;
        }
        String selectQuery = "SELECT  * FROM " + "chat_messages" + " WHERE "
            + "record_id" + "='" + lRecordID + "' LIMIT 1";

        Log.d(TAG, "getChatEntryByRecordId - SQL: " + selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            en = readChatEntryFromCursor(c);
        }

        c.close();

        return en;
    }
    // 根据消息id获取消息
    public ChatEntry getP2pChatEntryByRecordId(long lRecordID){
        ChatEntry en = null;
        if (db == null) {
            Log.w(TAG, "database not open!!");
            return en;
        }
        String selectQuery = "SELECT  * FROM " + "p2p_chat_messages" + " WHERE "
                + "record_id" + "='" + lRecordID + "' LIMIT 1";

        Log.d(TAG, "getChatEntryByRecordId - SQL: " + selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            en = readP2pChatEntryFromCursor(c);
        }

        c.close();

        return en;
    }
    // 根据群组id获取一组消息
    /**
     * Read chat entries for target group from local data store
     * @param groupID group/room id
     * @param startKey read chat entries whose sequence id is below this value
     * @param number number of chat entries to read back
     * @return chat entries read back, empty if the database is not open
     */
    public List<ChatEntry> getChatEntryForGroup(long groupID, long startKey, int number) {
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();


        if (db == null) {
            Log.w(TAG, "database not open!!");
            return lstChat;
        }

        // startKey is exclusive and results run newest first; with startKey 100 and number 20 this
        // returns at most 20 rows with sequence ids up to 99, in descending order.
        String selectQuery = "SELECT  * FROM " + "chat_messages" + " WHERE "
            + "group_id" + "='" + groupID + "' AND " + "sequence_id"
            + " < '" + startKey + "'" + " ORDER BY " + "sequence_id" + " DESC,"
            + "local_id" + " DESC" + " LIMIT " + number;

        Log.d(TAG, "getChatEntry - SQL: " + selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);
        // getCount runs the query to completion, so the logged size is the full result count,
        // capped by the LIMIT.
        Log.d(TAG, "getChatEntry - size: " + c.getCount());

        if (c.moveToFirst()) {
            do {
                ChatEntry en = readChatEntryFromCursor(c);

                lstChat.add(en);
            } while (c.moveToNext());
        }

        c.close();

        return lstChat;
    }
    // 根据两个消息获取两个消息之间的消息组
    /**
     * Get whole list chat entries between lSeqStart and lSeqEned
     * which start from lSeqEnd
     * @param groupID
     * @param lSeqStart
     * @param lSeqEned
     */
    public List<ChatEntry> getChatEntryForGroup(long groupID, long lSeqStart, long lSeqEned){
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();


        if (db == null) {
            Log.w(TAG, "database not open!!");
            return lstChat;
        }

        // Both bounds are inclusive, so a range with lSeqStart equal to lSeqEned returns the rows
        // with that one sequence id, and lSeqStart greater than lSeqEned returns an empty list.
        String selectQuery = "SELECT" + "  *" + " FROM " + "chat_messages" + " WHERE "
            + "group_id" + "=" + groupID + " AND "
            + "sequence_id" + " <= " + lSeqEned + " AND "
            + "sequence_id" + " >= " + lSeqStart
            + " ORDER BY " + "sequence_id" + " DESC,"
            + "local_id" + " DESC";

        Log.d(TAG, "getChatEntry - SQL: " + selectQuery);

        Cursor cursorChat = db.rawQuery(selectQuery, null);
        Log.d(TAG, "getChatEntry - size: " + cursorChat.getCount());

        if (cursorChat.moveToFirst()) {
            do {
                ChatEntry en = readChatEntryFromCursor(cursorChat);

                lstChat.add(en);
            } while (cursorChat.moveToNext());
        }

        cursorChat.close();

        return lstChat;
    }
    // 获取当前最新消息到给定消息之间的消息
    /**
     * Read out the latest chat message entries which
     * were received later than "lAutoID"
     * @param groupID
     * @param startKey
     * @param lAutoID
     * @return chat entries between the given range
     */
    public List<ChatEntry> getChatEntryForGroupFromAutoId(long groupID, long startKey
        , long lAutoID){
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();

        if (db == null) {
            Log.w(TAG, "database not open!!");
            return lstChat;
        }

        String selectQuery = "SELECT  * FROM " + "chat_messages" + " WHERE "
            + "group_id" + "='" + groupID + "' AND " + "sequence_id"
            + " < '" + startKey + " ' AND "
            + "auto_id" + ">" + lAutoID
            + " ORDER BY " + "sequence_id" + " DESC," + "local_id";

        Log.d(TAG, "getChatEntry - SQL: " + selectQuery);
        Cursor c = db.rawQuery(selectQuery, null);
        Log.d(TAG, "getChatEntry - size: " + c.getCount());
        if (c.moveToFirst()) {
            do {
                ChatEntry en = readChatEntryFromCursor(c);

                lstChat.add(en);
            }while (c.moveToNext());
        }
        c.close();

        return lstChat;
    }
    // 获取自增id小于给定值的所有消息
    /**
     * Read chat entries whose auto id is below lAutoID
     * @param groupID
     * @param lAutoID
     * @return chat entries before lAutoID
     */
    public List<ChatEntry> getChatEntryForGroupByAutoId(long groupID, long lAutoID){
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();


        if (db == null) {
            Log.w(TAG, "database not open!!");
            return lstChat;
        }

        // There is no LIMIT, so every row in the group below lAutoID is returned, highest
        // sequence_id first.
        String selectQuery = "SELECT  * FROM " + "chat_messages" + " WHERE "
                + "group_id" + "='" + groupID + "' AND " + "auto_id"
                + " < '" + lAutoID + "' ORDER BY " + "sequence_id" + " DESC";

        Log.d(TAG, "getChatEntry - SQL: " + selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);
        Log.d(TAG, "getChatEntry - size: " + c.getCount());

        if (c.moveToFirst()) {
            do {
                ChatEntry en = readChatEntryFromCursor(c);

                lstChat.add(en);
            } while (c.moveToNext());
        }

        c.close();

        return lstChat;
    }
    // 按照消息类型获取消息
    public  List<ChatEntry> getP2PChatEntryByPayloadType(int payloadType, long startSequence, int limit){
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();

        if (db == null) {
            return lstChat;
        }
        // Covers all peers, not one conversation; startSequence is exclusive and at most limit
        // rows come back, newest first.
        String selectQuery = "SELECT  * FROM " + "p2p_chat_messages" + " WHERE "
                + "payload_type" + "=" + payloadType + " AND "
                + "sequence_id" + "<" + startSequence + " ORDER BY "
                + "sequence_id" + " DESC LIMIT " + limit;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()){
            do {
                ChatEntry en = readChatEntryFromCursor(cursor);
                lstChat.add(en);
            }while (cursor.moveToNext());
        }
        cursor.close();
        return lstChat;
    }
    public List<ChatEntry> getLastP2pChatEntry(long peerUin, int PayloadType) {
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();

        if (db == null) {
            return lstChat;
        }
        // Returns every matching row for the peer and payload type, highest sequence_id first, not
        // just one entry.
        String selectQuery = "SELECT  * FROM " + "p2p_chat_messages" + " WHERE "
                + "peer_uin" + "=" + peerUin + " AND "
                + "payload_type" + "=" + PayloadType
                + " ORDER BY " + "sequence_id" + " DESC";

        Log.d(TAG, "getChatEntry - SQL: " + selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);
        Log.d(TAG, "getChatEntry - size: " + c.getCount());

        if (c.moveToFirst()) {
            do {
                ChatEntry en = readP2pChatEntryFromCursor(c);

                lstChat.add(en);
            } while (c.moveToNext());
        }

        c.close();

        return lstChat;
    }

    /**
     * Read p2p chat entries for target peer uin from local data store
     * @param peerUin
     * @param startKey
     * @param number
     * @return chat entries for p2p
     */
    public List<ChatEntry> getP2pChatEntrys(long peerUin, long startKey, int number) {
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();

        if (db == null) {
            return lstChat;
        }
        // Same paging rule as the group query: sequence ids strictly below startKey, newest first,
        // at most number rows.
        String selectQuery = "SELECT  * FROM " + "p2p_chat_messages" + " WHERE "
                + "peer_uin" + "='" + peerUin + "' AND "
                + "sequence_id" + " < '" + startKey + "'"
                + " ORDER BY " + "sequence_id" + " DESC,"
                + "local_id" + " DESC"
                + " LIMIT " + number;

        Log.d(TAG, "getChatEntry - SQL: " + selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);
        Log.d(TAG, "getChatEntry - size: " + c.getCount());

        if (c.moveToFirst()) {
            do {
                ChatEntry en = readP2pChatEntryFromCursor(c);

                lstChat.add(en);
            } while (c.moveToNext());
        }

        c.close();

        return lstChat;
    }
    // 根据两个消息的序号获取两个消息间的消息组
    public List<ChatEntry> getP2pChatEntrys(long peerUin, long lSeqStart, long lSeqEned) {
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();
        if (db == null) {
            return lstChat;
        }
        // Inclusive on both ends; an empty list comes back when lSeqStart is greater than
        // lSeqEned.
        String selectQuery = "SELECT  * FROM " + "p2p_chat_messages" + " WHERE "
                + "peer_uin" + "=" + peerUin + " AND "
                + "sequence_id" + " <=  " + lSeqEned + " AND "
                + "sequence_id" + " >= " + lSeqStart
                + " ORDER BY " + "sequence_id" + " DESC,"
                + "local_id" + " DESC";

        Log.d(TAG, "getChatEntry - SQL: " + selectQuery);

        Cursor cursorChat = db.rawQuery(selectQuery, null);
        Log.d(TAG, "getChatEntry - size: " + cursorChat.getCount());

        if (cursorChat.moveToFirst()) {
            do {
                ChatEntry en = readP2pChatEntryFromCursor(cursorChat);

                lstChat.add(en);
            } while (cursorChat.moveToNext());
        }
        cursorChat.close();
        return lstChat;
    }
    /**
     * Read p2p chat entries for target peer uin from local data store
     * @param peerUin
     * @param lSeq
     * @return chat messages from lSeq to the tail
     */
    public List<ChatEntry> getP2pLocalChatEntrys(long peerUin, long lSeq) {
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();

        if (db == null) {
            return lstChat;
        }
        // lSeq is inclusive, and rows are ordered by local_id rather than sequence_id, so the
        // newest locally stored message comes first.
        String selectQuery = "SELECT  * FROM " + "p2p_chat_messages" + " WHERE "
                + "peer_uin" + "='" + peerUin + "' AND "
                + "sequence_id" + " >= '" + lSeq + "'"
                + " ORDER BY " + "local_id" + " DESC";

        Log.d(TAG, "getP2pLocalChatEntrys - SQL: " + selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);
        Log.d(TAG, "getChatEntry - size: " + c.getCount());

        if (c.moveToFirst()) {
            do {
                ChatEntry en = readP2pChatEntryFromCursor(c);

                lstChat.add(en);
            } while (c.moveToNext());
        }

        c.close();

        return lstChat;
    }
    // 获取当前最新消息到给定消息之间的消息组
    /**
     * Read out the latest chat message entries which
     * were received later than "lAutoID"
     * @param peerUin
     * @param startKey
     * @param lAutoID
     * @return chat messages between startKey and lAutoID
     */
    public List<ChatEntry> getP2pChatEntriesFromAutoId(long peerUin, long startKey
            , long lAutoID){
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();
        if (db == null) {
            return lstChat;
        }
        String selectQuery = "SELECT  * FROM " + "p2p_chat_messages" + " WHERE "
                + "peer_uin" + "='" + peerUin + "' AND "
                + "sequence_id" + " < '" + startKey + " ' AND "
                + "auto_id" + ">" + lAutoID
                + " ORDER BY " + "sequence_id" + " DESC,"
                + "local_id";

        Log.d(TAG, "getChatEntry - SQL: " + selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);
        Log.d(TAG, "getChatEntry - size: " + c.getCount());

        if (c.moveToFirst()) {
            do {
                ChatEntry en = readP2pChatEntryFromCursor(c);
                lstChat.add(en);
            } while (c.moveToNext());
        }
        c.close();
        return lstChat;
    }
    // 从游标中读取消息
    /**
     * 从游标中读取消息
     * @param c 消息游标
     * @return 消息
     */
    private ChatEntry readChatEntryFromCursor(Cursor c) {
        ChatEntry en = new ChatEntry();


        // Name, date and text are never null on the returned entry; a NULL column becomes "". File
        // url, file name, attachment and md5 are passed through and may be null.
        en.setName(c.getString(c.getColumnIndex("name")));
        if (en.getName() == null) {
            en.setName("");
        }

        en.setDate(c.getString(c.getColumnIndex("date")));
        if (en.getDate() == null) {
            en.setDate("");
        }

        en.setText(c.getString(c.getColumnIndex("text")));
        if (en.getText() == null) {
            en.setText("");
        }

        en.setUrl(c.getString(c.getColumnIndex("file_url")));

        en.setFileName(c.getString(c.getColumnIndex("file_name")));

        en.setMessageType(ChatEntry.MessageType.fromInteger(c.getInt(c.getColumnIndex("type"))));
        en.setGroupId(c.getLong(c.getColumnIndex("group_id")));
        en.setPayloadType(ChatEntry.PayloadType.fromInteger(c.getInt(c
            .getColumnIndex("payload_type"))));
        en.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
        en.setUin(c.getLong(c.getColumnIndex("uin")));
        en.setVisible(c.getInt(c.getColumnIndex("visible")));
        en.setId(c.getLong(c.getColumnIndex("record_id")));
        en.setOperationResult(c.getInt(c.getColumnIndex("operation_state")));
        // Image payloads are parsed into ImagePayloadInfo and the plain attachment is left unset;
        // every other payload type keeps the raw attachment string.
        if (en.getPayloadType() == ChatEntry.PayloadType.IMAGE) {
            en.setImagePayloadInfo(new ChatEntry.ImagePayloadInfo(c.getString(c
                .getColumnIndex("attachment"))));
        }
        else {
            en.setAttachment(c.getString(c.getColumnIndex("attachment")));
        }

        en.setSequenceId(c.getLong(c.getColumnIndex("sequence_id")));
        en.setLocalId(c.getLong(c.getColumnIndex("local_id")));
        en.setPreviousSeqId(c.getLong(c
            .getColumnIndex("previous_seq_id")));
        en.setAutoID(c.getLong(c
            .getColumnIndex("auto_id")));

        en.setMd5(c.getString(c.getColumnIndex("md5")));

        return en;
    }

    /**
     * Same mapping as readChatEntryFromCursor for the p2p table, except that no visible column is
     * read and the group id is taken from peer_uin.
     */
    private ChatEntry readP2pChatEntryFromCursor(Cursor cursor) {

        ChatEntry en = new ChatEntry();

        en.setName(cursor.getString(cursor.getColumnIndex("name")));
        if (en.getName() == null) {
            en.setName("");
        }

        en.setDate(cursor.getString(cursor.getColumnIndex("date")));
        if (en.getDate() == null) {
            en.setDate("");
        }

        en.setText(cursor.getString(cursor.getColumnIndex("text")));
        if (en.getText() == null) {
            en.setText("");
        }

        en.setUrl(cursor.getString(cursor.getColumnIndex("file_url")));

        en.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));

        en.setMessageType(ChatEntry.MessageType.fromInteger(cursor.getInt(cursor.getColumnIndex("type"))));
        en.setPayloadType(ChatEntry.PayloadType.fromInteger(cursor.getInt(cursor
                .getColumnIndex("payload_type"))));
        en.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        en.setUin(cursor.getLong(cursor.getColumnIndex("uin")));
        // for p2p messages the peer uin is kept in the group id field
        en.setGroupId(cursor.getLong(cursor.getColumnIndex("peer_uin")));

        en.setId(cursor.getLong(cursor.getColumnIndex("record_id")));
        en.setOperationResult(cursor.getInt(cursor.getColumnIndex("operation_state")));
        if (en.getPayloadType() == ChatEntry.PayloadType.IMAGE) {
            en.setImagePayloadInfo(new ChatEntry.ImagePayloadInfo(cursor
                    .getString(cursor.getColumnIndex("attachment"))));
        }
        else {
            en.setAttachment(cursor.getString(cursor.getColumnIndex("attachment")));
        }

        en.setSequenceId(cursor.getLong(cursor.getColumnIndex("sequence_id")));
        en.setLocalId(cursor.getLong(cursor.getColumnIndex("local_id")));
        en.setPreviousSeqId(cursor.getLong(cursor
                .getColumnIndex("previous_seq_id")));
        en.setAutoID(cursor.getLong(cursor
                .getColumnIndex("auto_id")));

        en.setMd5(cursor.getString(cursor.getColumnIndex("md5")));

        return en;
    }

    /**
     * get group name and join time
     *
     * @return group record, null if not found or the database is not open
     */
    public Group getGroupNameAndJoinTime(long lGroupID) {
        Group group = null;


        if (db == null) {
            return group;
        }

        String selectQuery = "SELECT * FROM " + "groups" + " WHERE "
            + "id"
            + "=" + lGroupID;

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            group = new Group();


            group.setName(c.getString(c.getColumnIndex("name")));
            if (group.getName() == null) {
                group.setName("");
            }

            // The id is taken from the argument rather than the row; the two are equal because the
            // row was selected by that id.
            group.setId(lGroupID);

            // When no row matches, null is returned rather than an empty Group.
            group.setJoinTime(c.getLong(c.getColumnIndex("join_time")));
        }

        c.close();

        return group;
    }

    /**
     * Save group name and join time to group covered records
     *
     * @param groups  groups info for target groups
     */
    public void saveGroupNameAndJoinTime(List<Group> groups) {
        if (db == null) {
            return;
        }

        // The existence check, update and insert for all groups share one transaction, so the
        // batch is committed once at the end.
        try {
            db.beginTransaction();

            for (Group group : groups) {
                ContentValues values = new ContentValues();


                values.put("id", (group.getId()));
                // Name and join time are only put when non-empty and non-zero, so an update keeps
                // the stored values instead of blanking them; an inserted row leaves them to the
                // column defaults.
                if (group.getName() != null && !group.getName().equals("")) {
                    values.put("name", group.getName());
                }
                if (group.getJoinTime() != 0) {
                    values.put("join_time", group.getJoinTime());
                }

                // Check if we already have groups
                String selectQuery = "SELECT 1 FROM " + "groups" + " WHERE "
                    + "id" + "=" + (group.getId());

                Cursor c = db.rawQuery(selectQuery, null);

                // existing rows only get their status written when it is 0
                if (c.getCount() > 0) {
                    if (group.getStatus() == 0) {
                        values.put("status", 0);

                        db.update("groups",
                            values, "id" + "=" + group.getId(), null);
                    }
                    else {
                        db.update("groups",
                            values, "id" + "=" + group.getId(), null);
                    }
                }
                else {
                    // New rows always get the incoming status, zero or not.
                    values.put("status", group.getStatus());

                    db.insert("groups", null, values);
                }

                c.close();
            }

            // Only reached when every group was written; if any step throws, endTransaction rolls
            // back the whole batch, so a list is stored entirely or not at all.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * get icon url and id from group covered records.
     * @param lGroupID 群ID
     * @return 群信息
     */
    public GroupBaseInfo getGroupBaseInfo(long lGroupID) {
        GroupBaseInfo groupBaseInfo = null;


        if (db == null) {
            return groupBaseInfo;
        }

        String selectQuery = "SELECT * FROM " + "groups" + " WHERE "
            + "id" + "=" + lGroupID;
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            groupBaseInfo = new GroupBaseInfo();


            // Only the icon url and id are filled in; null is returned when the group has no row.
            groupBaseInfo.setIconUrl(c.getString(c.getColumnIndex("logo_url")));

            groupBaseInfo.setGroupID(lGroupID);
        }

        c.close();

        return groupBaseInfo;
    }

    /**
     * Update the icon url to groups covered records,
     * inserting a record for groups not stored yet
     * @param listInfo
     */
    public void updateGroupBaseInfo(List<GroupBaseInfo> listInfo) {
        if (db == null) {
            return ;
        }

        try {
            db.beginTransaction();

            for (GroupBaseInfo groupBaseInfo : listInfo) {
                ContentValues values = new ContentValues();


                // An empty or null icon url is not written, so an existing row keeps its stored
                // logo_url.
                if (groupBaseInfo.getIconUrl() != null && !groupBaseInfo.getIconUrl().equals("")) {
                    values.put("logo_url", groupBaseInfo.getIconUrl());
                }

                String selectQuery = "SELECT 1 FROM " + "groups" + " WHERE "
                    + "id" + "=" + groupBaseInfo.getGroupID();

                Cursor c = db.rawQuery(selectQuery, null);

                if (c.getCount() > 0) {
                    db.update("groups",
                        values, "id" + "=" + groupBaseInfo.getGroupID(), null);
                }
                else {
                    // The id is only added for inserts, because updates select the row by id in
                    // the where clause.
                    values.put("id", groupBaseInfo.getGroupID());
                    db.insert("groups", null, values);
                }

                c.close();
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

}
