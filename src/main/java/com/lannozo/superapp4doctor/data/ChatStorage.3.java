package com.lannozo.superapp4doctor.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Local database storage for patient archives, medical records and chat messages.
 */
public class ChatStorage implements DatabaseImpl.OnDatabaseImplListener {
    private static final String TAG = ChatStorage.class.getSimpleName();

    /**
     * Null while the database is not open. Every public method checks it and returns early.
     */
    private SQLiteDatabase db;

     public void savePatientArchives(PatientArchives archives) {
        // Nothing is saved without the abstract, since it supplies the id used as the key.
        if (db == null || archives == null || archives.getAbstract() == null) {
            return;
        }
        String selectQuery = "SELECT * FROM patient_archives WHERE id="
                + archives.getAbstract().getObjectID();

        ContentValues values = new ContentValues();

        values.put("id", archives.getAbstract().getObjectID());
        values.put("team_id", archives.getAbstract().getTeamID());
        values.put("timestamp", archives.getAbstract().getObjectTimeStamp());
        values.put("status_timestamp", archives.getAbstract().getStatusTimeStamp());
        values.put("uin", archives.getAbstract().getPatientUin());
        values.put("doctor_id", archives.getAbstract().getDoctoruUin());
        values.put("status", archives.getAbstract().getStatus());
        values.put("openid", archives.getAbstract().getOpenID());
        values.put("sex", archives.getSex());
        values.put("name", archives.getName());
        values.put("national_id", archives.getNationID());
        values.put("birthday", archives.getBirthday());
        values.put("area", archives.getArea());
        values.put("phone", archives.getPhone());

        values.put("d_type", archives.getmDiabetesType());
        values.put("sugar_age", archives.getmSugarAge());
        values.put("sugar_disease", archives.getmSugarDisease());
        values.put("last_syn_server_time", archives.getmLastSyncServerTime());

        // Upsert keyed on id: update the existing row, else insert a new one.
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            db.update("patient_archives", values,
                    "id=" + archives.getAbstract().getObjectID(), null);
            cursor.close();
        } else {
            db.insert("patient_archives", null, values);
            cursor.close();
        }
    }

    public List<Long> getServiceGroup() {
        if (db == null) {
            // Null means the database is not open. An open database with no matching rows gives an
            // empty list.
            return null;
        }
        List<Long> longList = new ArrayList<Long>();
        // Only rows with group_type 2 and status 0 are returned.
        String selectQuery = "SELECT * FROM groups WHERE group_type=2 AND status=0";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                long tmp = cursor.getLong(cursor.getColumnIndex("id"));
                longList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return longList;
    }

    public MedicalRecord getMedicalRecord(long lObjectID) {
        if (db != null) {
            MedicalRecord temp = null;
            String selectQuery = "SELECT  * FROM medical_record WHERE id=" + lObjectID;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                temp = readMedicalRecordFromCursor(cursor);
                // A cached user's nickname overrides the stored publisher_name only when
                // non-empty. The head is set whenever the user is cached.
                User u = this.getUserInCache(temp.getPublisherUin());
                if (u != null) {
                    if(!TextUtils.isEmpty(u.getNickname())){
                        temp.setName(u.getNickname());
                    }
                    temp.setHead(User.getLogoUri(u.getId()));
                }
                // Each record costs one extra query for its photo list.
                temp.setDiagnosesPhotoList(getMedicalRecordPhotos(temp.getAbstract().getObjectID()));
            }
            cursor.close();
            // Null when no record has this id.
            return temp;
        }
        return null;
    }

    public List<MedicalRecord> getMedicalRecords(long lArchiveID, long lTimeBefore, int nNum) {

        // Never null. An empty list is returned when the database is closed or nothing matches.
        List<MedicalRecord> medicalRecordList = new ArrayList<MedicalRecord>();
        if (db != null) {

            // Pages go backward in time. Only records strictly older than lTimeBefore are
            // returned, newest first, at most nNum. For example, to load the next page, pass the
            // timestamp of the oldest record from the previous page.
            String selectQuery = "SELECT  * FROM medical_record"
                    + " WHERE archives_id"
                    + "=" + "'" + lArchiveID + "'" + " AND "
                    + "timestamp"
                    + " < '" + lTimeBefore + "'"
                    + " ORDER BY timestamp DESC"
                    + " LIMIT " + nNum;

            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    MedicalRecord temp = readMedicalRecordFromCursor(cursor);
                    User u = this.getUserInCache(temp.getPublisherUin());
                    if (u != null) {
                        if(!TextUtils.isEmpty(u.getNickname())){
                            temp.setName(u.getNickname());
                        }
                        temp.setHead(User.getLogoUri(u.getId()));
                    }
                    temp.setDiagnosesPhotoList(getMedicalRecordPhotos(temp.getAbstract().getObjectID()));
                    medicalRecordList.add(temp);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return medicalRecordList;
    }


    public void saveMedicalRecord(MedicalRecord medicalRecord) {
        if (db != null) {
            String selectQuery = "SELECT * FROM medical_record WHERE id"
                    + "=" + "'" + medicalRecord.getAbstract().getObjectID() + "'";

            ContentValues values = new ContentValues();

            values.put("id", medicalRecord.getAbstract().getObjectID());
            values.put("archives_id", medicalRecord.getAbstract().getArchivesID());
            values.put("status", medicalRecord.getAbstract().getStatus());
            values.put("timestamp", medicalRecord.getAbstract().getObjectTime());
            values.put("text", medicalRecord.getDiagnosesText());
            values.put("time", medicalRecord.getTime());
            values.put("type", medicalRecord.getDiagnosesType());
            values.put("abstract", medicalRecord.getAbstractText());
            values.put("publisher_uin", medicalRecord.getPublisherUin());
            values.put("creator_uin", medicalRecord.getCreatorUin());
            values.put("publisher_name", medicalRecord.getName());

            // status_obj is only written when present, so saving a record without one keeps the
            // stored value on update.
            if(medicalRecord.getAbstract().getStatusObject() != null) {
                values.put("status_obj", medicalRecord.getAbstract().getStatusObject().toString());
            }
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                db.update("medical_record", values,
                        "id" + "=" + "'" + medicalRecord.getAbstract().getObjectID() + "'", null);
                cursor.close();
            } else {
                db.insert("medical_record", null, values);
                cursor.close();
            }
            // Photos are replaced, not merged: all rows for this record are deleted before the new
            // list is added. Swapping the two calls would wipe the new list.
            deleteMedicalRecordPhotos(medicalRecord.getAbstract().getObjectID());
            addMedicalRecordPhoto(medicalRecord.getAbstract().getObjectID(), medicalRecord.getDiagnosesPhotos());

        }
    }

    public void deleteMedicalRecord(long objectID) {
        if (db != null) {
            String selectQuery = "SELECT * FROM medical_record WHERE id=" + objectID;

            ContentValues values = new ContentValues();

            // status 1 marks the record as deleted
            values.put("status", 1);

            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {
                db.update("medical_record", values, "id=" + objectID, null);
                cursor.close();
            } else {
                cursor.close();
            }
        }
    }



    private void addMedicalRecordPhoto(long objectID, List<String> photoList) {
        if (photoList == null || photoList.isEmpty() || db == null) {
            return;
        }

        // The inserts share one transaction. If anything throws before setTransactionSuccessful,
        // endTransaction rolls all of them back.
        try {
            db.beginTransaction();
            for (String photo : photoList) {
                String selectQuery = "SELECT * FROM medical_record_photo_list"
                    + " WHERE id"
                    + "=" + objectID + " AND file_url"
                    + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(photo));
                ContentValues values = new ContentValues();
                values.put("id", objectID);
                values.put("file_url", photo);
                Cursor cursor = db.rawQuery(selectQuery, null);
                // A URL already stored for this record is skipped, so duplicates in the list
                // produce one row.
                if (cursor.getCount() > 0) {
                    cursor.close();
                } else {
                    db.insert("medical_record_photo_list", null, values);
                    cursor.close();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void deleteMedicalRecordPhotos(long objectID){
        if(db != null) {
            db.delete("medical_record_photo_list", "id=" + objectID, null);
        }
    }

    public ArrayList<String> getMedicalRecordPhotos(long lObjectID) {
        if (db == null) {
            // Null only when the database is closed. Otherwise the list may be empty.
            return null;
        }
        ArrayList<String> photoList = new ArrayList<String>();
        String selectQuery = "SELECT  * FROM medical_record_photo_list WHERE id=" + lObjectID;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                String tmp = cursor.getString(cursor.getColumnIndex("file_url"));
                photoList.add(tmp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return photoList;
    }

    /**
     * Expects every listed column in the cursor row. The abstract is filled in place on the new
     * record's own Abstract object.
     */
    private MedicalRecord readMedicalRecordFromCursor(Cursor cursor) {
        MedicalRecord temp = new MedicalRecord();
        temp.setAbstractText(cursor.getString(cursor.getColumnIndex("abstract")));
        temp.setTime(cursor.getString(cursor.getColumnIndex("time")));
        temp.setDiagnosesText(cursor.getString(cursor.getColumnIndex("text")));
        temp.setDiagnosesType(cursor.getString(cursor.getColumnIndex("type")));
        temp.setPublisherUin(cursor.getLong(cursor.getColumnIndex("publisher_uin")));
        temp.setCreatorUin(cursor.getLong(cursor.getColumnIndex("creator_uin")));
        temp.setName(cursor.getString(cursor.getColumnIndex("publisher_name")));

        MedicalRecord.Abstract temp_abs = temp.getAbstract();
        temp_abs.setArchivesID(cursor.getLong(cursor.getColumnIndex("archives_id")));
        temp_abs.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        temp_abs.setObjectTime(cursor.getLong(cursor.getColumnIndex("timestamp")));
        temp_abs.setObjectID(cursor.getLong(cursor.getColumnIndex("id")));
        temp_abs.setStatusObject(cursor.getString(cursor.getColumnIndex("status_obj")));
        return temp;
    }


    /**************************************************Chat Entries**********************************************************************************/
    public long createChatEntry(ChatEntry chatEntry) {
        if (db == null) {
            Log.w(TAG, "database not open!!");
            return 0;
        }

        long id = 0;

        String selectQuery = "SELECT 1 FROM chat_messages"
                + " WHERE record_id='"
                + chatEntry.getId() + "'";


        ContentValues values = new ContentValues();

        values.put("name", chatEntry.getName());
        values.put("date", chatEntry.getDate());
        // Empty text is left out, so an update keeps the stored text and an insert leaves the
        // column at its default.
        if(chatEntry.getText() != null && !chatEntry.getText().equals(""))
        {
            values.put("text", chatEntry.getText());
        }
        values.put("uin", chatEntry.getUin());
        values.put("visible", chatEntry.getVisible());
        values.put("operation_state", chatEntry.getOperationResult());
        // For image payloads the attachment column holds the image info as JSON. When that info is
        // null, the attachment column is not written at all.
        if (chatEntry.getPayloadType() == ChatEntry.PayloadType.IMAGE) {
            ChatEntry.ImagePayloadInfo imagePayloadInfo = chatEntry.getImagePayloadInfo();
            if (imagePayloadInfo != null) {
                values.put("attachment", imagePayloadInfo.toJSONString());
            }
        } else
            values.put("attachment", chatEntry.getAttachment());
        // Payload and message types are stored as enum ordinals, so reordering or inserting
        // constants in those enums changes the meaning of rows already on disk.
        values.put("payload_type", chatEntry.getPayloadType().ordinal());
        values.put("type", chatEntry.getMessageType().ordinal());
        values.put("local_id", chatEntry.getLocalId());
        values.put("group_id", chatEntry.getGroupId());
        values.put("timestamp", chatEntry.getTimestamp());
        values.put("record_id", chatEntry.getId());
        values.put("sequence_id", chatEntry.getSequenceId());
        values.put("previous_seq_id", chatEntry.getPreviousSeqId());
        values.put("auto_id", chatEntry.getAutoID());
        values.put("md5", chatEntry.getMd5());
        values.put("file_url", chatEntry.getUrl(ChatEntry.UrlType.ORIGINAL));
        values.put("file_name", chatEntry.getFileName());

        Cursor cursor = db.rawQuery(selectQuery, null);

        // A chat entry whose id is 0 is always inserted as a new row, even if rows with record_id
        // 0 exist, so entries without an id never overwrite each other.
        if (cursor.getCount() > 0 && chatEntry.getId() != 0) {
            db.update("chat_messages", values,
                    "record_id=" + chatEntry.getId(), null);
            cursor.close();

        } else {
            id = db.insert("chat_messages", null, values);
            cursor.close();
        }
        // This is the insert's row id, 0 when an existing row was updated or the database is
        // closed, and -1 if the insert failed.
        return id;
    }

    public void createChatEntrys(List<ChatEntry> chatEntrys){
        if(db != null && chatEntrys != null) {
            try {
                // Entries are written one by one without a transaction. An exception stops the
                // loop, and entries already written stay.
                for (ChatEntry c : chatEntrys) {
                    createChatEntry(c);
                }
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    public long createP2pChatEntry(ChatEntry chatEntry) {
        if (db == null) {
            Log.w(TAG, "database not open!!");
            return 0;
        }

        long id = 0;

        String selectQuery = "SELECT 1 FROM p2p_chat_messages"
                + " WHERE record_id='"
                + chatEntry.getId() + "'";


        ContentValues values = new ContentValues();


        values.put("name", chatEntry.getName());
        values.put("date", chatEntry.getDate());
        values.put("text", chatEntry.getText());
        values.put("uin", chatEntry.getUin());
        // In the p2p table the entry's group id is stored as peer_uin. Unlike group chat, text is
        // written even when null or empty, and there is no visible column.
        values.put("peer_uin", chatEntry.getGroupId());
        values.put("operation_state", chatEntry.getOperationResult());
        if (chatEntry.getPayloadType() == ChatEntry.PayloadType.IMAGE) {
            ChatEntry.ImagePayloadInfo imagePayloadInfo = chatEntry.getImagePayloadInfo();
            if (imagePayloadInfo != null) {
                values.put("attachment", imagePayloadInfo.toJSONString());
            }
        } else
            values.put("attachment", chatEntry.getAttachment());
        values.put("payload_type", chatEntry.getPayloadType().ordinal());
        values.put("type", chatEntry.getMessageType().ordinal());
        values.put("local_id", chatEntry.getLocalId());
        values.put("timestamp", chatEntry.getTimestamp());
        values.put("record_id", chatEntry.getId());
        values.put("sequence_id", chatEntry.getSequenceId());
        values.put("previous_seq_id", chatEntry.getPreviousSeqId());
        values.put("auto_id", chatEntry.getAutoID());
        values.put("md5", chatEntry.getMd5());
        values.put("file_url", chatEntry.getUrl(ChatEntry.UrlType.ORIGINAL));
        values.put("file_name", chatEntry.getFileName());

        Cursor cursor = db.rawQuery(selectQuery, null);

        // Same rule as group chat: an id of 0 always inserts.
        if (cursor.getCount() > 0 && chatEntry.getId() != 0) {
            db.update("p2p_chat_messages", values,
                    "record_id" + "=" + "'"
                            + Long.toString(chatEntry.getId()) + "'", null);
            cursor.close();

        } else {
            id = db.insert("p2p_chat_messages", null, values);
            cursor.close();
        }
        return id;
    }

    public boolean updateChatEntryFile(long lSeqID, long lLocalID, String strFile,int nPayloadType) {
        // Empty or null file paths are rejected before the database check, so they return false
        // even when the database is closed.
        if(strFile == null || strFile.equals(""))
        {
            return false;
        }

        if(db == null)
        {
            Log.w(TAG, "database not open!!");
            return false;
        }

        boolean bRet = false;
        String selectQuery = "SELECT * FROM chat_messages"
                + " WHERE sequence_id"
                + "='" + lSeqID + "'"
                + "AND local_id"
                + "='" + lLocalID + "'";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst())
        {
            String strID = cursor.getString(cursor.getColumnIndex("id"));
            int nPlType = cursor.getInt(cursor.getColumnIndex("payload_type"));
            ContentValues values = new ContentValues();
            // The file path is stored in the text column, replacing any previous text.
            values.put("text", strFile);
            // payload_type is replaced only while the row still has an empty body, so a type
            // already set on the row is not overwritten.
            if(nPlType == ChatEntry.PayloadType.EMPTY_BODY.ordinal())
            {
                values.put("payload_type", nPayloadType);
            }
            db.update("chat_messages", values,
                    "id" + "='" + strID + "'", null);
            // True means a matching row was found, not that the update changed it. Only the first
            // match is updated.
            bRet = true;
        }
        cursor.close();
        return bRet;
    }

    public boolean updateP2pChatEntryFile(long lSeqID, long lLocalID, String strFile,int nPayloadType) {
        if(strFile == null || strFile.equals(""))
        {
            return false;
        }

        if(db == null)
        {
            Log.w(TAG, "database not open!!");
            return false;
        }

        boolean bRet = false;
        String selectQuery = "SELECT * FROM p2p_chat_messages"
                + " WHERE sequence_id"
                + "='" + lSeqID + "'"
                + "AND local_id"
                + "='" + lLocalID + "'";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst())
        {
            String strID = cursor.getString(cursor.getColumnIndex("id"));
            int nPlType = cursor.getInt(cursor.getColumnIndex("payload_type"));
            ContentValues values = new ContentValues();
            values.put("text", strFile);
            if(nPlType == ChatEntry.PayloadType.EMPTY_BODY.ordinal())
            {
                values.put("payload_type", nPayloadType);
            }
            db.update("p2p_chat_messages", values,
                    "id" + "='" + strID + "'", null);
            bRet = true;
        }
        cursor.close();
        return bRet;
    }


    public boolean updateSendChatEntry(long lOldSeqID, long lOldLocalID,ChatEntry chatEntry)
    {
        if(db == null)
        {
            Log.w(TAG, "database not open!!");
            return false;
        }

        boolean bRet = false;
        // The row is found by the old sequence and local ids. Unlike the p2p version, this update
        // does not write operation_state.
        String selectQuery = "SELECT * FROM chat_messages"
                + " WHERE sequence_id"
                + "='" + lOldSeqID + "'"
                + "AND local_id"
                + "=" + lOldLocalID;
        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst())
        {
            String strID = cursor.getString(cursor.getColumnIndex("id"));
            ContentValues values = new ContentValues();
            values.put("record_id", chatEntry.getId());
            values.put("sequence_id", chatEntry.getSequenceId());
            values.put("previous_seq_id", chatEntry.getPreviousSeqId());
            values.put("timestamp", chatEntry.getTimestamp());
            values.put("local_id", chatEntry.getLocalId());

            // Fields that are zero or empty on the entry are skipped, so the row keeps its earlier
            // values for them. The ids and timestamp are always replaced by the entry's.
            if (chatEntry.getAutoID() != 0) {
                values.put("auto_id", chatEntry.getAutoID());
            }

            values.put("name", chatEntry.getName());
            values.put("date", chatEntry.getDate());

            if (chatEntry.getText() != null && chatEntry.getText().length() > 0) {
                values.put("text", chatEntry.getText());
            }

            String strUrl = chatEntry.getUrl(ChatEntry.UrlType.ORIGINAL);
            if (strUrl != null && strUrl.length() > 0) {
                values.put("file_url", strUrl);
            }

            if (chatEntry.getFileName() != null && chatEntry.getFileName().length() > 0) {
                values.put("file_name", chatEntry.getFileName());
            }


            values.put("uin", chatEntry.getUin());
            values.put("payload_type", chatEntry.getPayloadType().ordinal());
            values.put("type", chatEntry.getMessageType().ordinal());
            if(chatEntry.getAttachment() != null && !chatEntry.getAttachment().equals(""))
            {
                values.put("attachment", chatEntry.getAttachment());
            }

            db.update("chat_messages", values,
                    "id" + "='" + strID + "'", null);
            bRet = true;
        }
        else{
            Log.d(TAG, "updateLastSendChatEntry - not found!!");
        }
        cursor.close();
        return bRet;
    }


    public boolean updateP2PSendChatEntry(long lOldSeqID, long lOldLocalID, ChatEntry chatEntry) {
        if (db == null) {
            Log.w(TAG, "database not open!!");
            return false;
        }

        boolean bRet = false;
        // Besides the old sequence and local ids, the row must also belong to this peer (the
        // entry's group id, stored as peer_uin).
        String selectQuery = "SELECT * FROM p2p_chat_messages"
                + " WHERE sequence_id"
                + "='" + lOldSeqID + "'"
                + "AND local_id"
                + "='" + lOldLocalID + "'"
                + "AND peer_uin"
                + "='" + chatEntry.getGroupId() + "'";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            String strID = cursor.getString(cursor.getColumnIndex("id"));
            ContentValues values = new ContentValues();
            values.put("record_id", chatEntry.getId());
            values.put("sequence_id", chatEntry.getSequenceId());
            values.put("previous_seq_id", chatEntry.getPreviousSeqId());
            values.put("timestamp", chatEntry.getTimestamp());
            values.put("local_id", chatEntry.getLocalId());
            values.put("operation_state", chatEntry.getOperationResult());
            if (chatEntry.getAutoID() != 0) {
                values.put("auto_id", chatEntry.getAutoID());
            }

            values.put("name", chatEntry.getName());
            values.put("date", chatEntry.getDate());

            if (chatEntry.getText() != null && chatEntry.getText().length() > 0) {
                values.put("text", chatEntry.getText());
            }

            String strUrl = chatEntry.getUrl(ChatEntry.UrlType.ORIGINAL);
            if (strUrl != null && strUrl.length() > 0) {
                values.put("file_url", strUrl);
            }

            if (chatEntry.getFileName() != null && chatEntry.getFileName().length() > 0) {
                values.put("file_name", chatEntry.getFileName());
            }


            values.put("uin", chatEntry.getUin());
            values.put("payload_type", chatEntry.getPayloadType().ordinal());
            values.put("type", chatEntry.getMessageType().ordinal());
            if (chatEntry.getAttachment() != null && !chatEntry.getAttachment().equals("")) {
                values.put("attachment", chatEntry.getAttachment());
            }

            db.update("p2p_chat_messages", values,
                    "id" + "='" + strID + "'", null);
            bRet = true;
        } else {
            Log.d(TAG, "updateLastSendChatEntry - not found!!");
        }
        cursor.close();
        return bRet;
    }


}
