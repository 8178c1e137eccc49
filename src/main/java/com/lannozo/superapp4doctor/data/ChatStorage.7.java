package com.lannozo.superapp4doctor.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads and writes user timestamps, group notices, group join applications,
 * feeling read info, attached sentences and conversation configs in the local database.
 */
public class ChatStorage implements DatabaseImpl.OnDatabaseImplListener {
    /**
     * When this is null, most methods return an empty list, null, false or a default value instead
     * of touching the database.
     */
    private SQLiteDatabase db;

    /**
     * Always returns a non-null object carrying uid. The timestamp fields are filled only when a
     * users row with that id exists.
     */
    public UpdateTimeStamp getUserTimeStampSingle(long uid) {
        UpdateTimeStamp uts = new UpdateTimeStamp();
        uts.setUin(uid);
        if (db != null) {
            String selectQuery = "SELECT * FROM users WHERE id=" + uid;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst() == true) {
                    uts.setUin(cursor.getLong(cursor.getColumnIndex("id")));
                    uts.setTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                    uts.setPicTimeStamp(cursor.getLong(cursor.getColumnIndex("pic_timestamp")));
                    uts.setBaseTimeStamp(cursor.getLong(cursor.getColumnIndex("base_timestamp")));
                    uts.setInfoTimeStamp(cursor.getLong(cursor.getColumnIndex("info_timestamp")));
                    uts.setAddressTimeStamp(cursor.getLong(cursor.getColumnIndex("address_timestamp")));
                    uts.setCompanyTimeStamp(cursor.getLong(cursor.getColumnIndex("company_timestamp")));
                }
            }
            cursor.close();
        }
        return uts;
    }

    /**
     * Same lookup as getUserTimeStampSingle, wrapped in a one-element list.
     */
    public List<UpdateTimeStamp> getUserTimeStamp(long uid) {
        ArrayList<UpdateTimeStamp> listTimeStamp = new ArrayList<UpdateTimeStamp>();
        UpdateTimeStamp uts = new UpdateTimeStamp();
        uts.setUin(uid);
        // The element is added before the query runs. The setters below fill the same object in
        // place, so the list always holds exactly one item.
        listTimeStamp.add(uts);
        if (db != null) {
            String selectQuery = "SELECT * FROM users WHERE id=" + uid;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst() == true) {
                    uts.setUin(cursor.getLong(cursor.getColumnIndex("id")));
                    uts.setTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                    uts.setPicTimeStamp(cursor.getLong(cursor.getColumnIndex("pic_timestamp")));
                    uts.setBaseTimeStamp(cursor.getLong(cursor.getColumnIndex("base_timestamp")));
                    uts.setInfoTimeStamp(cursor.getLong(cursor.getColumnIndex("info_timestamp")));
                    uts.setAddressTimeStamp(cursor.getLong(cursor.getColumnIndex("address_timestamp")));
                    uts.setCompanyTimeStamp(cursor.getLong(cursor.getColumnIndex("company_timestamp")));
                }
            }
            cursor.close();
        }
        return listTimeStamp;
    }

    /**
     * get the group notices that are not deleted and are currently in effect
     */
    public List<NoticeItem> getValidNotice(long lGroupID){
        List<NoticeItem> listItems = new ArrayList<>();
        if (db != null) {
            // This is whole seconds, and both bounds below are strict. With now = 1000, a notice
            // with begin_time 1000 or end_time 1000 is not returned.
            long lCurTime = System.currentTimeMillis()/1000;
            // Only notices with operation_state 0 are kept. There is no ORDER BY, so the list
            // order is whatever SQLite returns.
            String selectQuery = "SELECT * FROM group_notice WHERE group_id="
                            +lGroupID+" AND operation_state= 0 AND " +
                            "end_time>"+lCurTime+" AND begin_time<" +lCurTime;
            Cursor cursor = db.rawQuery(selectQuery, null);
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    NoticeItem item = readNoticeItemFromCursor(cursor);
                    listItems.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return listItems;
    }

    /**
     * Returns every notice of the group, whatever its operation_state or time window, with the
     * newest pub_time first.
     */
    public List<NoticeItem> getAllNotice(long lGroupID){
        List<NoticeItem> listItems = new ArrayList<>();
        if (db != null) {
            String selectQuery = "SELECT * FROM group_notice WHERE group_id="
                    +lGroupID+" ORDER BY pub_time DESC";
            Cursor cursor = db.rawQuery(selectQuery, null);
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    NoticeItem item = readNoticeItemFromCursor(cursor);
                    listItems.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return listItems;
    }

    /**
     * Upserts each notice keyed by (group_id, record_id). A null list writes nothing. When mEntry
     * or mDigest is null, its columns are not put, so an update leaves those stored columns as
     * they were.
     */
    public void saveNotices(long lGroupID, List<NoticeItem> list) {
        if (db != null) {
            if (list != null) {
                try {
                    // All notices are written in one transaction. If any step throws,
                    // endTransaction runs without setTransactionSuccessful, and the whole batch is
                    // rolled back.
                    db.beginTransaction();
                    for (NoticeItem it : list) {
                        ContentValues values = new ContentValues();
                        values.put("group_id", lGroupID);
                        if (it.mEntry != null) {
                            values.put("operation_state", it.mEntry.getOperationResult());
                            values.put("text", it.mEntry.getText());
                            values.put("attachment", it.mEntry.getAttachment());
                            values.put("type", it.mEntry.getMessageType().ordinal());
                            values.put("payload_type", it.mEntry.getPayloadType().ordinal());
                            values.put("payload_type", it.mEntry.getPayloadType().ordinal());
                            values.put("uin", it.mEntry.getUin());
                        }
                        if (it.mDigest != null) {
                            values.put("pub_time", it.mDigest.getPublishTime());
                            values.put("begin_time", it.mDigest.getBeginTime());
                            values.put("end_time", it.mDigest.getEndTime());
                            values.put("record_id", it.mDigest.getRecID());
                        }

                        // The existence check picks update or insert, so a repeated record_id for
                        // the same group overwrites the earlier row rather than adding a second
                        // one.
                        String selectQuery = "SELECT 1 FROM group_notice WHERE group_id="
                                + lGroupID + " AND record_id=" + it.mDigest.getRecID();
                        Cursor cursor = db.rawQuery(selectQuery, null);
                        if (cursor.getCount() > 0) {
                            db.update("group_notice", values, "group_id=" + lGroupID + " AND record_id=" + it.mDigest.getRecID(), null);
                        } else {
                            db.insert("group_notice", null, values);
                        }
                        cursor.close();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Applications are keyed by object_id. A new object_id is always inserted; an existing one is
     * overwritten only when the incoming status is 1 or 2.
     */
    public void saveNewGroupApplication(JoinGroupApplication joinGroupApplication){
        if(db==null)
            return;
        ContentValues values = new ContentValues();
        values.put("group_id", joinGroupApplication.getGroupId());
        values.put("object_id", joinGroupApplication.getObjectId());
        values.put("timestamp", joinGroupApplication.getTimestamp());
        values.put("applicant", joinGroupApplication.getApplicantId());
        values.put("type", joinGroupApplication.getType());
        values.put("application_text", joinGroupApplication.getApplicationText());
        values.put("approval_text", joinGroupApplication.getApprovalText());
        values.put("username", joinGroupApplication.getApplicantName());
        values.put("sequence_id", joinGroupApplication.getSequenceId());

        String selectQuery = "SELECT 1 FROM group_verification WHERE object_id=" + joinGroupApplication.getObjectId();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            // an existing application is only overwritten by status 1 or 2
            if(joinGroupApplication.getStatus() == 1
                    || joinGroupApplication.getStatus() == 2)
            {
                db.update("group_verification", values, "object_id="+ joinGroupApplication.getObjectId(), null);
            }
        }else{
            // application_status is written only when the row is first inserted. Updates through
            // this method keep the stored status even though they require a status of 1 or 2;
            // updateApplicationStatus and the other status methods are the ones that change it.
            values.put("application_status", joinGroupApplication.getStatus());
            db.insert("group_verification", null, values);
        }
        cursor.close();
    }

    /**
     * Changes the status and approval text of an existing application only; it never inserts a
     * row.
     */
    public void updateApplicationStatus(JoinGroupApplication joinGroupApplication) {
        if(db==null)
            return;
        ContentValues values = new ContentValues();
        values.put("application_status",joinGroupApplication.getStatus());
        values.put("approval_text",joinGroupApplication.getApprovalText());
        String selectQuery = "SELECT 1 FROM group_verification WHERE object_id="+joinGroupApplication.getObjectId();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            db.update("group_verification", values, "object_id="+ joinGroupApplication.getObjectId(), null);
        }
        cursor.close();
    }

    /**
     * This matches on group_id alone, so every application row of the group gets the same status
     * and object_id. Nothing is inserted when the group has no row.
     */
    public void updateGroupApplicationStatusAndObjectId(long groupId, int status, long objectId){
        if(db==null)
            return;
        ContentValues values = new ContentValues();
        values.put("application_status",status);
        values.put("object_id", objectId);
        String selectQuery = "SELECT 1 FROM group_verification WHERE group_id="+ groupId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            db.update("group_verification", values, "group_id="+ groupId, null);
        }
        cursor.close();
    }

    public void updateApplicationStatusByObjectId(long objectId, int status){
        if(db==null)
            return;
        ContentValues values = new ContentValues();
        values.put("application_status",status);
        String selectQuery = "SELECT 1 FROM group_verification WHERE object_id="+objectId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            db.update("group_verification", values, "object_id="+ objectId, null);
        }
        cursor.close();
    }

    public void markApplicationRead(long objectId){
        if(db==null)
            return;
        ContentValues values = new ContentValues();
        values.put("has_been_read",1);
        String selectQuery = "SELECT 1 FROM group_verification WHERE object_id="+objectId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            db.update("group_verification", values, "object_id="+ objectId, null);
        }
        cursor.close();
    }

    /**
     * Returns 99 when there is no database and 3 when no row matches. With several matching rows,
     * the status of whichever row SQLite returns first is used, since there is no ORDER BY.
     */
    public int getApplicationStatus(long groupId, int applicationType){
        if(db==null)
            return 99;
        String selectQuery = "SELECT * FROM group_verification WHERE group_id=" + groupId
                + " AND type=" + applicationType;
        Cursor cursor = db.rawQuery(selectQuery, null);
        int status = 3;
        if(cursor.moveToFirst()){
            status = cursor.getInt(cursor.getColumnIndex("application_status"));
        }
        cursor.close();
        return status;
    }

    /**
     * Returns the application of this type with the highest sequence_id, or null when there is
     * none or no database.
     */
    public JoinGroupApplication getTopApplication(int applicationType){
        if(db==null)
            return null;
        String selectQuery = "SELECT * FROM group_verification WHERE type=" + applicationType
                + " ORDER BY sequence_id DESC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        JoinGroupApplication application = null;
        if(cursor.moveToFirst()){
            application = readJoinGroupApplicationFromCursor(cursor);
        }
        cursor.close();
        return application;
    }

    /**
     * Same as the overload above, restricted to one group.
     */
    public JoinGroupApplication getTopApplication(int applicationType, long groupId){
        if(db==null)
            return null;
        String selectQuery = "SELECT * FROM group_verification WHERE type=" + applicationType
                + " AND group_id=" + groupId +" ORDER BY sequence_id DESC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        JoinGroupApplication application = null;
        if(cursor.moveToFirst()){
            application = readJoinGroupApplicationFromCursor(cursor);
        }
        cursor.close();
        return application;
    }

    /**
     * Pages backwards by sequence_id: rows strictly below beforeSeqId, newest first, at most limit
     * rows. For example, beforeSeqId 50 and limit 20 return ids 49 and down. The next page passes
     * the smallest sequence_id just received. In SQLite a negative LIMIT means no limit.
     */
    public List<JoinGroupApplication> getApplications(int type, long beforeSeqId, int limit){
        String selectQuery = "SELECT * FROM group_verification WHERE type="+type
                +" AND sequence_id<"+beforeSeqId+" ORDER BY sequence_id DESC"+" LIMIT "+limit;
        List<JoinGroupApplication> joinGroupApplications = new ArrayList<>();
        if(db==null){
            return joinGroupApplications;
        }
        Cursor cursor = db.rawQuery(selectQuery, null);
        if(cursor.moveToFirst()){
            do{
                JoinGroupApplication joinGroupApplication = readJoinGroupApplicationFromCursor(cursor);
                joinGroupApplications.add(joinGroupApplication);
            }while(cursor.moveToNext());
        }
        cursor.close();
        return joinGroupApplications;
    }

    private JoinGroupApplication readJoinGroupApplicationFromCursor(Cursor cursor){
        JoinGroupApplication joinGroupApplication = new JoinGroupApplication();
        joinGroupApplication.setType(cursor.getInt(cursor.getColumnIndex("type")));
        joinGroupApplication.setStatus(cursor.getInt(cursor.getColumnIndex("application_status")));
        joinGroupApplication.setApplicationText(cursor.getString(cursor.getColumnIndex("application_text")));
        joinGroupApplication.setApplicantId(cursor.getLong(cursor.getColumnIndex("applicant")));
        joinGroupApplication.setApprovalText(cursor.getString(cursor.getColumnIndex("approval_text")));
        joinGroupApplication.setGroupId(cursor.getLong(cursor.getColumnIndex("group_id")));
        joinGroupApplication.setObjectId(cursor.getLong(cursor.getColumnIndex("object_id")));
        joinGroupApplication.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        joinGroupApplication.setApplicantName(cursor.getString(cursor.getColumnIndex("username")));
        joinGroupApplication.setSequenceId(cursor.getLong(cursor.getColumnIndex("sequence_id")));
        // Any nonzero has_been_read counts as read; markApplicationRead stores 1.
        joinGroupApplication.setHasBeenRead(cursor.getInt(cursor.getColumnIndex("has_been_read")) != 0);
        return joinGroupApplication;
    }

    /**
     * record_id, pub_time, begin_time and end_time are read as text and parsed with Long.valueOf,
     * so each must hold numeric text; a NULL or non-numeric value makes the parse throw.
     */
    private NoticeItem readNoticeItemFromCursor(Cursor cursor){
        NoticeItem item = new NoticeItem();
        item.mDigest = new NoticeDigest();
        item.mDigest.setRecID(Long.valueOf(cursor.getString(cursor.getColumnIndex("record_id"))));
        item.mDigest.setPublishTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("pub_time"))));
        item.mDigest.setBeginTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("begin_time"))));
        item.mDigest.setEndTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("end_time"))));
        item.mEntry = new ChatEntry();
        item.mEntry.setText(cursor.getString(cursor.getColumnIndex("text")));
        // A NULL text column becomes an empty string, so callers always get non-null text.
        if (item.mEntry.getText() == null) {
            item.mEntry.setText("");
        }
        item.mEntry.setMessageType(ChatEntry.MessageType.fromInteger(cursor.getInt(cursor.getColumnIndex("type"))));
        item.mEntry.setPayloadType(ChatEntry.PayloadType.fromInteger(cursor.getInt(cursor.getColumnIndex("payload_type"))));
        item.mEntry.setUin(cursor.getLong(cursor.getColumnIndex("uin")));
        // The entry id reuses record_id, so entries and digests share the same identifier.
        item.mEntry.setId(cursor.getLong(cursor.getColumnIndex("record_id")));
        item.mEntry.setOperationResult(cursor.getInt(cursor.getColumnIndex("operation_state")));
        item.mEntry.setAttachment(cursor.getString(cursor.getColumnIndex("attachment")));
        return item;
    }

    private Context mContext;

    public class SentenceItem {
        private String sentence;
        private long uniqueId;
        public void setSentence(String sentence) {
            this.sentence = sentence;
        }

        public String getSentence() {
            return sentence;
        }

        public void setUniqueId(long uniqueId) {
            this.uniqueId = uniqueId;
        }

        public long getUniqueId() {
            return uniqueId;
        }
    }

    /**
     * Keyed by uin, and holds at most one read record per user.
     */
    private Map<Long, FeelingReadInfo> mFeelReadInfoCache = new TreeMap<Long, FeelingReadInfo>();

    /**
     * 加载朋友圈最近阅读数据
     */
    public boolean loadFeelingReadInfo() {
        // Rows are put into the existing cache without clearing it first, so loading merges over
        // earlier entries. Returns false only when there is no database.
        String selectQuery = "SELECT * FROM last_feeling_info";
        List<FeelingReadInfo> listItems = new ArrayList<FeelingReadInfo>();
        if (db == null)
            return false;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                FeelingReadInfo item = new FeelingReadInfo();
                item.setUin(cursor.getLong(cursor.getColumnIndex("id")));
                item.setLastReadTime(cursor.getLong(cursor.getColumnIndex("last_read_time")));
                mFeelReadInfoCache.put(item.getUin(), item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return true;
    }

    public void clearFeelingReadCache() {
        if (mFeelReadInfoCache != null) {
            mFeelReadInfoCache.clear();
        }
    }

    /**
     * Reads only the in-memory cache filled by loadFeelingReadInfo and by updates; returns null
     * when the uin has no entry.
     */
    public FeelingReadInfo getUserFeelingReadInfoCache(long uin) {
        if (mFeelReadInfoCache != null) {
            if (mFeelReadInfoCache.containsKey(uin)) {
                return mFeelReadInfoCache.get(uin);
            }
        }
        return null;
    }

    /**
     * 参考句子存入本地数据库
     */
    public SentenceItem add2Sentence(String sentence) {
        if (db == null) {
            return null;
        }
        // A null or empty sentence writes nothing and returns null, and the id counter is not
        // advanced.
        if (sentence == null || sentence.isEmpty()) {
            return null;
        }

        SentenceItem item = new SentenceItem();
        // The sentence id is a counter in SharedPreferences that is bumped and stored before the
        // row is inserted. For example, a stored 7 yields id 8 and stores 8, so the first sentence
        // ever gets id 1. A failed insert still consumes the id, so ids can skip.
        SharedPreferences sp = mContext.getSharedPreferences("unique_id_4_sentences", Context.MODE_PRIVATE);
        long id = sp.getLong("k_sentence_unique_id", 0);
        id++;
        sp.edit().putLong("k_sentence_unique_id", id).apply();
        item.setSentence(sentence);
        item.setUniqueId(id);
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("uin", SupperAppDoctorUtils.getAccountId());
        values.put("sentence", sentence);
        // SQLiteDatabase.insert returns -1 on failure, and then no item is returned.
        if (-1 == db.insert("attach_sentence", null, values)) {
            return null;
        }
        return item;
    }

    /**
     * Deletes only when both the id and the current account id match, so one account cannot remove
     * another's sentences.
     */
    public void removeSentence(SentenceItem item) {
        db.delete("attach_sentence", "id=" + item.getUniqueId() + " AND uin=" + SupperAppDoctorUtils.getAccountId(), null);
    }

    public List<SentenceItem> loadSentences() {
        List<SentenceItem> sentenceItemList = new ArrayList<SentenceItem>();
        // Only the current account's sentences are returned. Ids only grow, so the newest come
        // first.
        String selectQuery = "SELECT * FROM attach_sentence WHERE uin=" + SupperAppDoctorUtils.getAccountId() + " ORDER BY id DESC";
        if (db == null) {
            return sentenceItemList;
        }
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                SentenceItem item = new SentenceItem();
                item.setUniqueId(cursor.getLong(cursor.getColumnIndex("id")));
                item.setSentence(cursor.getString(cursor.getColumnIndex("sentence")));
                sentenceItemList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return sentenceItemList;
    }

    /**
     * 更新用户朋友圈最近阅读时间
     */
    private void updateUserFeelingReadInfo(FeelingReadInfo info) {
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("id", info.getUin());
            values.put("last_read_time", info.getLastReadTime());
            String selectQuery = "SELECT 1 FROM last_feeling_info WHERE id=" + info.getUin();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                db.update("last_feeling_info", values, "id=" + info.getUin(), null);
            } else {
                db.insert("last_feeling_info", null, values);
            }
            // The cache is updated only after the row is written, and only when the database is
            // open.
            mFeelReadInfoCache.put(info.getUin(), info);
            cursor.close();
        }
    }

    /**
     * 更新用户朋友圈最近阅读时间
     */
    public void updateUserFeelingReadInfo(long uin) {
        FeelingReadInfo info = new FeelingReadInfo();
        info.setUin(uin);
        // Feeling read times are stored in milliseconds, unlike the notice window above, which is
        // compared in seconds.
        info.setLastReadTime(System.currentTimeMillis());
        updateUserFeelingReadInfo(info);
    }

    //会话免打扰
    public boolean updateOrInsertConversationConfig(ConversationConfig conversationConfig) {
        boolean success = false;
        if (db != null) {
            Cursor cursor = getCursorByQueryConversationConfig(conversationConfig.getID());
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ContentValues contentValues = new ContentValues();
                            // An existing row has only its do-not-disturb switch changed; its id
                            // stays as stored.
                            contentValues.put("switch_donot_disturb", conversationConfig.getSwitchDonotDisturb());

                    String whereClause = "id=?";
                    String whereArgs[] = {String.valueOf(conversationConfig.getID())};
                    db.update("conversation_config", contentValues, whereClause, whereArgs);
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("id", conversationConfig.getID());
                    contentValues.put("switch_donot_disturb", conversationConfig.getSwitchDonotDisturb());

                    db.insert("conversation_config", null, contentValues);
                }
                cursor.close();
                success = true;
            }
        }
        return success;
    }

    private Cursor getCursorByQueryConversationConfig(long id) {
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        String sqlLanguage = "SELECT * FROM conversation_config WHERE id=?";
        String selectionArgs[] = {String.valueOf(id)};
        cursor = db.rawQuery(sqlLanguage, selectionArgs);
        return cursor;
    }

    /**
     * Returns null when there is no database or no config row for the id.
     */
    public ConversationConfig queryConversationConfig(long id) {
        Cursor cursor = getCursorByQueryConversationConfig(id);
        ConversationConfig config = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long phone = cursor.getLong(cursor.getColumnIndex("id"));
                int switch_donot_disturb = cursor.getInt(cursor.getColumnIndex("switch_donot_disturb"));

                config = new ConversationConfig();
                config.setID(phone);
                config.setSwitchDonotDisturb(switch_donot_disturb);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return config;
    }

}
