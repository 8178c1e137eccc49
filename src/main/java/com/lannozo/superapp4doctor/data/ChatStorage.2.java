package com.lannozo.superapp4doctor.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite store for chat, group, user and patient-archive tables. It acts as a DatabaseImpl
 * listener, so the schema below is laid down from the database callbacks rather than by the class
 * itself.
 */
public class ChatStorage implements DatabaseImpl.OnDatabaseImplListener {

    /**
     * Every query method checks this first and returns null (or 0 for the timestamp lookup) while
     * it is unset, so callers must expect a null result even when a matching row exists.
     */
    private SQLiteDatabase db;


    /**
     * A downgrade drops every table and rebuilds it empty, so all cached chats, groups, users and
     * patient archives are lost. The column names created here are the ones the readers below look
     * up by name, so a rename must be made in both places.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drops must come before the creates: the CREATE TABLE statements have no IF NOT
        // EXISTS, so any table left in place would make its create fail.
        db.execSQL("DROP TABLE IF EXISTS chat_messages");
        db.execSQL("DROP TABLE IF EXISTS groups");
        db.execSQL("DROP TABLE IF EXISTS group_members");
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("DROP TABLE IF EXISTS p2p_chat_messages");
        db.execSQL("DROP TABLE IF EXISTS p2p_chat");
        db.execSQL("DROP TABLE IF EXISTS group_notice");
        db.execSQL("DROP TABLE IF EXISTS group_verification");
        db.execSQL("DROP TABLE IF EXISTS last_feeling_info");
        db.execSQL("DROP TABLE IF EXISTS attach_sentence");
        db.execSQL("DROP TABLE IF EXISTS medical_record");
        db.execSQL("DROP TABLE IF EXISTS patient_archives");
        db.execSQL("DROP TABLE IF EXISTS medical_record_photo_list");
        db.execSQL("DROP TABLE IF EXISTS conversation_config");

        String sql = "CREATE TABLE chat_messages(" +
                "id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "date TEXT," +
                "text TEXT," +
                "file_url TEXT," +
                "file_name TEXT," +
                "md5 TEXT," +
                "type INTEGER," +
                "group_id INTEGER," +
                "payload_type INTEGER," +
                "timestamp INTEGER," +
                "uin INTEGER," +
                "visible INTEGER," +
                "record_id INTEGER," +
                "operation_state INTEGER," +
                "attachment TEXT," +
                "auto_id INTEGER," +
                "sequence_id INTEGER," +
                "local_id INTEGER," +
                "previous_seq_id INTEGER)";

        db.execSQL(sql);


        sql = "CREATE TABLE groups(" +
                "id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "join_time INTEGER," +
                "exit_time INTEGER," +
                "company_id INTEGER," +
                "status INTEGER," +
                "timestamp INTEGER," +
                "pic_timestamp INTEGER," +
                "base_timestamp INTEGER," +
                "info_timestamp INTEGER," +
                "l_r_seq INTEGER," +
                "l_r_auto INTEGER," +
                "unread_send_count INTEGER," +
                "group_type INTEGER," +
                "logo_url TEXT)";
        db.execSQL(sql);

        // Members have no single-column key. The same member id may appear once per group, and a
        // second row with the same (id, group_id) pair is rejected.
        sql = "CREATE TABLE group_members(" +
                "id INTEGER," +
                "group_nickname TEXT," +
                "join_time INTEGER," +
                "exit_time INTEGER," +
                "timestamp INTEGER," +
                "identity INTEGER, " +
                "group_id INTEGER, " +
                "constraint pk_t2 primary key (id,group_id))";
        db.execSQL(sql);

        sql = "CREATE TABLE users(" +
                "id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "logo_url TEXT," +
                "age INTEGER, " +
                "sex INTEGER, " +
                "type INTEGER, " +
                "user_check INTEGER, " +
                "timestamp INTEGER, " +
                "pic_timestamp INTEGER, " +
                "base_timestamp INTEGER, " +
                "info_data TEXT," +
                "info_timestamp INTEGER, " +
                "address_data TEXT," +
                "address_timestamp INTEGER, " +
                "company_data TEXT," +
                "company_timestamp INTEGER)";
        db.execSQL(sql);

        sql = "CREATE TABLE p2p_chat_messages(" +
                "id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "date TEXT," +
                "text TEXT," +
                "file_url TEXT," +
                "file_name TEXT," +
                "md5 TEXT," +
                "type INTEGER," +
                "payload_type INTEGER," +
                "timestamp INTEGER," +
                "peer_uin INTEGER," +
                "uin INTEGER," +
                "record_id INTEGER," +
                "operation_state INTEGER," +
                "attachment TEXT," +
                "auto_id INTEGER," +
                "sequence_id INTEGER," +
                "local_id INTEGER," +
                "previous_seq_id INTEGER)";

        db.execSQL(sql);


        sql = "CREATE TABLE p2p_chat(" +
                "id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "l_r_seq INTEGER," +
                "l_r_auto INTEGER," +
                "unread_send_count INTEGER)";

        db.execSQL(sql);

        sql = "CREATE TABLE group_notice(" +
                "id INTEGER PRIMARY KEY," +
                "group_id INTEGER," +
                "pub_time INTEGER," +
                "begin_time INTEGER," +
                "end_time INTEGER," +
                "text TEXT," +
                "type INTEGER," +
                "payload_type INTEGER," +
                "uin INTEGER," +
                "record_id INTEGER," +
                "operation_state INTEGER," +
                "attachment TEXT)";

        db.execSQL(sql);

        sql = "CREATE TABLE group_verification(" +
                "id INTEGER PRIMARY KEY," +
                "object_id INTEGER," +
                "group_id INTEGER," +
                "application_status INTEGER," +
                "timestamp INTEGER," +
                "application_text TEXT," +
                "approval_text TEXT," +
                "applicant INTEGER," +
                "type INTEGER, " +
                "username TEXT," +
                "sequence_id INTEGER," +
                "has_been_read INTEGER)";
        db.execSQL(sql);


        sql = "CREATE TABLE last_feeling_info(" +
                "id INTEGER PRIMARY KEY," +
                "last_read_time INTEGER)";

        db.execSQL(sql);


        sql = "CREATE TABLE attach_sentence(" +
                "id INTEGER PRIMARY KEY," +
                "uin INTEGER," +
                "sentence TEXT)";

        db.execSQL(sql);

        //创建就诊记录表
        sql = "CREATE TABLE medical_record(" +
                "id INTEGER PRIMARY KEY," +
                "archives_id INTEGER, " +
                "publisher_uin INTEGER, " +
                "creator_uin INTEGER, " +
                "status INTEGER," +
                "status_obj TEXT," +
                "timestamp INTEGER," +
                "type TEXT," +
                "text TEXT," +
                "time TEXT," +
                "abstract TEXT," +
                "publisher_name TEXT)";

        db.execSQL(sql);

        //创建患者列表

        sql = "CREATE TABLE patient_archives(" +
                "id INTEGER PRIMARY KEY," +
                "team_id INTEGER, " +
                "status_timestamp INTEGER," +
                "uin INTEGER," +
                "doctor_id INTEGER," +
                "openid TEXT," +
                "status INTEGER," +
                "timestamp INTEGER," +
                "name TEXT," +
                "phone TEXT," +
                "sex INTEGER, " +
                "area TEXT," +
                "birthday TEXT," +
                "national_id TEXT," +
                "d_type INTEGER," +
                "sugar_age TEXT," +
                "sugar_disease TEXT," +
                "last_syn_server_time INTEGER)";

        db.execSQL(sql);

        //创建就诊记录图片地址表格
        sql = "CREATE TABLE medical_record_photo_list(" +
                "id INTEGER," +
                "file_url TEXT)";

        // This table has no primary key, so several rows may share one id and nothing stops
        // duplicate rows.
        db.execSQL(sql);

        sql = "CREATE TABLE conversation_config(" +
                "id INTEGER PRIMARY KEY," +
                "switch_donot_disturb INTEGER)";

        db.execSQL(sql);

    }

    /**
     * Nothing is done when the database is opened. All schema work happens in onDowngrade.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {

    }


    /**
     * Looks up one archive by its row id. Returns null when there is no such row and also when the
     * stored name is null or empty.
     */
    public PatientArchives getPatientArchives(long lObjectID) {
        if(db == null) return null;

        PatientArchives archives = new PatientArchives();
        // Select All Query
        String selectQuery = "SELECT * FROM patient_archives WHERE id=" + lObjectID;

        // The id is a long concatenated into the SQL. No ordering is needed because id is the
        // primary key, so at most one row matches.
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {

            // Every getColumnIndex name must match a column created in onDowngrade, since an
            // unknown name gives -1 and the read then fails. A NULL integer column reads back as
            // 0, and a NULL text column reads back as null.
            archives.getAbstract().setObjectID(cursor.getLong(cursor.getColumnIndex("id")));
            archives.getAbstract().setObjectTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
            archives.getAbstract().setStatusTimeStamp(cursor.getLong(cursor.getColumnIndex("status_timestamp")));

            archives.getAbstract().setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            archives.getAbstract().setOpenID(cursor.getString(cursor.getColumnIndex("openid")));
            archives.getAbstract().setDoctorUin(cursor.getLong(cursor.getColumnIndex("doctor_id")));
            archives.getAbstract().setPatientUin(cursor.getLong(cursor.getColumnIndex("uin")));
            archives.getAbstract().setTeamID(cursor.getLong(cursor.getColumnIndex("team_id")));

            archives.setArea(cursor.getString(cursor.getColumnIndex("area")));
            archives.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
            archives.setNationID(cursor.getString(cursor.getColumnIndex("national_id")));
            archives.setName(cursor.getString(cursor.getColumnIndex("name")));
            archives.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            archives.setSex(cursor.getInt(cursor.getColumnIndex("sex")));

            archives.setmDiabetesType(cursor.getInt(cursor.getColumnIndex("d_type")));
            archives.setmSugarAge(cursor.getString(cursor.getColumnIndex("sugar_age")));
            archives.setmSugarDisease(cursor.getString(cursor.getColumnIndex("sugar_disease")));

            archives.setmLastSyncServerTime(cursor.getLong(cursor.getColumnIndex("last_syn_server_time")));

        }
        cursor.close();

        // The archive is built before the query, so an empty name is the only thing that marks
        // "not found" here. A stored row whose name is empty is therefore reported as missing too.
        if(TextUtils.isEmpty(archives.getName())) archives = null;
        return archives;
    }


    /**
     * Picks a lookup by which identifiers are present. A uin of 0 and a null or empty openID both
     * count as absent.
     */
    public PatientArchives getPatientArchives(long lTeamID, long lUin, String strOpenID) {
        // When both identifiers are present, the row must match both. The uin-only and openID-only
        // lookups are used only when the other identifier is absent.
        if (lUin != 0 && strOpenID != null && !strOpenID.equals("")) {
            return getPatientArchivesByUinAndOpenID(lTeamID, lUin, strOpenID);
        } else if (lUin != 0) {
            return getPatientArchivesByUin(lTeamID, lUin);
        } else if (strOpenID != null && !strOpenID.equals("")) {
            return getPatientArchivesByOpenID(lTeamID, strOpenID);
        }
        // With neither a uin nor an openID there is nothing to match on, so no query is run.
        return null;
    }

    /**
     * Returns the newest archive for this openID within the team, or null when none matches.
     */
    public PatientArchives getPatientArchivesByOpenID(long lTeamID, String strOpenID) {
        if(db == null) return null;

        // The archive object exists before the query, so this flag, not a null check, is what
        // tells a missing row apart from a found one.
        boolean bRet = false;
        PatientArchives archives = new PatientArchives();
        // Select All Query
        String selectQuery = "SELECT * FROM patient_archives WHERE openid=? AND team_id=" + lTeamID + " ORDER BY timestamp DESC LIMIT 1";

        // The openID text is passed as a bound argument, while the numeric team id is concatenated
        // into the SQL string.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(strOpenID)});

        if (cursor.moveToFirst()) {

            archives.getAbstract().setObjectID(cursor.getLong(cursor.getColumnIndex("id")));
            archives.getAbstract().setObjectTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
            archives.getAbstract().setStatusTimeStamp(cursor.getLong(cursor.getColumnIndex("status_timestamp")));

            archives.getAbstract().setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            archives.getAbstract().setOpenID(cursor.getString(cursor.getColumnIndex("openid")));
            archives.getAbstract().setDoctorUin(cursor.getLong(cursor.getColumnIndex("doctor_id")));
            archives.getAbstract().setPatientUin(cursor.getLong(cursor.getColumnIndex("uin")));
            archives.getAbstract().setTeamID(cursor.getLong(cursor.getColumnIndex("team_id")));

            archives.setArea(cursor.getString(cursor.getColumnIndex("area")));
            archives.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
            archives.setNationID(cursor.getString(cursor.getColumnIndex("national_id")));
            archives.setName(cursor.getString(cursor.getColumnIndex("name")));
            archives.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            archives.setSex(cursor.getInt(cursor.getColumnIndex("sex")));

            archives.setmDiabetesType(cursor.getInt(cursor.getColumnIndex("d_type")));
            archives.setmSugarAge(cursor.getString(cursor.getColumnIndex("sugar_age")));
            archives.setmSugarDisease(cursor.getString(cursor.getColumnIndex("sugar_disease")));

            archives.setmLastSyncServerTime(cursor.getLong(cursor.getColumnIndex("last_syn_server_time")));

            bRet = true;
        }
        cursor.close();
        if (!bRet) archives = null;
        return archives;
    }

    /**
     * Returns every archive in the team, newest timestamp first. The result is an empty list when
     * the team has no rows, and null only when db is unset.
     */
    public List<PatientArchives> getPatientArchivesByTeamID(long lTeamID) {
        if(db == null) return null;

        List<PatientArchives> listArchives = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM patient_archives WHERE team_id=" + lTeamID + " ORDER BY timestamp DESC";

        // This list is ordered by timestamp, whereas getPatientArchivesListByTeamId orders by
        // last_syn_server_time. Callers get different orders from the two methods.
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                PatientArchives archives = new PatientArchives();

                archives.getAbstract().setObjectID(cursor.getLong(cursor.getColumnIndex("id")));
                archives.getAbstract().setObjectTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                archives.getAbstract().setStatusTimeStamp(cursor.getLong(cursor.getColumnIndex("status_timestamp")));

                archives.getAbstract().setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                archives.getAbstract().setOpenID(cursor.getString(cursor.getColumnIndex("openid")));
                archives.getAbstract().setDoctorUin(cursor.getLong(cursor.getColumnIndex("doctor_id")));
                archives.getAbstract().setPatientUin(cursor.getLong(cursor.getColumnIndex("uin")));
                archives.getAbstract().setTeamID(cursor.getLong(cursor.getColumnIndex("team_id")));

                archives.setArea(cursor.getString(cursor.getColumnIndex("area")));
                archives.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
                archives.setNationID(cursor.getString(cursor.getColumnIndex("national_id")));
                archives.setName(cursor.getString(cursor.getColumnIndex("name")));
                archives.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                archives.setSex(cursor.getInt(cursor.getColumnIndex("sex")));

                archives.setmDiabetesType(cursor.getInt(cursor.getColumnIndex("d_type")));
                archives.setmSugarAge(cursor.getString(cursor.getColumnIndex("sugar_age")));
                archives.setmSugarDisease(cursor.getString(cursor.getColumnIndex("sugar_disease")));

                archives.setmLastSyncServerTime(cursor.getLong(cursor.getColumnIndex("last_syn_server_time")));

                listArchives.add(archives);
            } while (cursor.moveToNext());

        }
        cursor.close();
        return listArchives;
    }

    /**
     * Reads the row the cursor is currently on and does not move the cursor, so callers must
     * position it first. It returns null only for a null cursor and otherwise always returns a new
     * archive.
     */
    private PatientArchives readPatientArchives(Cursor cursor){
        PatientArchives archives = null;
        if(cursor != null){

            archives = new PatientArchives();

            archives.getAbstract().setObjectID(cursor.getLong(cursor.getColumnIndex("id")));
            archives.getAbstract().setObjectTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
            archives.getAbstract().setStatusTimeStamp(cursor.getLong(cursor.getColumnIndex("status_timestamp")));

            archives.getAbstract().setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            archives.getAbstract().setOpenID(cursor.getString(cursor.getColumnIndex("openid")));
            archives.getAbstract().setDoctorUin(cursor.getLong(cursor.getColumnIndex("doctor_id")));
            archives.getAbstract().setPatientUin(cursor.getLong(cursor.getColumnIndex("uin")));
            archives.getAbstract().setTeamID(cursor.getLong(cursor.getColumnIndex("team_id")));

            archives.setArea(cursor.getString(cursor.getColumnIndex("area")));
            archives.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
            archives.setNationID(cursor.getString(cursor.getColumnIndex("national_id")));
            archives.setName(cursor.getString(cursor.getColumnIndex("name")));
            archives.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            archives.setSex(cursor.getInt(cursor.getColumnIndex("sex")));

            archives.setmDiabetesType(cursor.getInt(cursor.getColumnIndex("d_type")));
            archives.setmSugarAge(cursor.getString(cursor.getColumnIndex("sugar_age")));
            archives.setmSugarDisease(cursor.getString(cursor.getColumnIndex("sugar_disease")));

            archives.setmLastSyncServerTime(cursor.getLong(cursor.getColumnIndex("last_syn_server_time")));
        }

        return archives;
    }


    /**
     * 根据依赖班组查询患者列表：按照last_syn_server_time降序排列
     */
    public List<PatientArchives> getPatientArchivesListByTeamId(long lTeamID) {

        // The list is empty when the team has no rows and null only when db is unset.
        if(db == null) return null;

        String selectQuery;
        List<PatientArchives> archivesList = new ArrayList<>();

        // Select All Query
        selectQuery = "SELECT * FROM patient_archives WHERE team_id=" + lTeamID + " ORDER BY last_syn_server_time DESC";

        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst()) {
            do {
                PatientArchives archives = readPatientArchives(cursor);
                // Inside this loop the cursor is non-null, so readPatientArchives never returns
                // null here and every row is added.
                if(archives != null){
                    archivesList.add(archives);
                }
            } while (cursor.moveToNext());

        }
        if (cursor != null) cursor.close();
        return archivesList;
    }

    /**
     * 根据依赖班组查询患者列表：按照last_syn_server_time降序排列,并只读取一条记录
     */
    public long getPatientArchivesLastUpdateServerTimeByTeamId(long lTeamID) {

        // Returns 0 both when db is unset and when the team has no archives, so a caller cannot
        // tell the two cases apart.
        if(db == null) return 0;

        String selectQuery;
        // Select All Query
        selectQuery = "SELECT * FROM patient_archives WHERE team_id=" + lTeamID + " ORDER BY last_syn_server_time DESC LIMIT 1";

        PatientArchives archives = null;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // LIMIT 1 with the descending order means the row with the largest last_syn_server_time in
        // the team is read. For example, stored values 100, 250 and 180 give 250.
        if (cursor != null && cursor.moveToFirst()) {
            archives = readPatientArchives(cursor);
        }
        if (cursor != null) cursor.close();
        long lastUpdateServerTime = 0;
        if(archives != null){
            // A row whose last_syn_server_time is NULL reads back as 0, the same as having no row
            // at all.
            lastUpdateServerTime = archives.getmLastSyncServerTime();
        }
        return lastUpdateServerTime;
    }

    /**
     * Returns the newest archive for this uin within the team, or null when none matches.
     */
    public PatientArchives getPatientArchivesByUin(long lTeamID, long lUin) {
        if(db == null) return null;

        boolean bRet = false;
        PatientArchives archives = new PatientArchives();
        // Select All Query
        String selectQuery = "SELECT * FROM patient_archives WHERE uin=" + lUin + " AND team_id=" + lTeamID + " ORDER BY timestamp DESC LIMIT 1";

        // Several rows may share a uin and team. Ordering by timestamp DESC with LIMIT 1 keeps
        // only the one with the largest timestamp.
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {

            archives.getAbstract().setObjectID(cursor.getLong(cursor.getColumnIndex("id")));
            archives.getAbstract().setObjectTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
            archives.getAbstract().setStatusTimeStamp(cursor.getLong(cursor.getColumnIndex("status_timestamp")));

            archives.getAbstract().setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            archives.getAbstract().setOpenID(cursor.getString(cursor.getColumnIndex("openid")));
            archives.getAbstract().setDoctorUin(cursor.getLong(cursor.getColumnIndex("doctor_id")));
            archives.getAbstract().setPatientUin(cursor.getLong(cursor.getColumnIndex("uin")));
            archives.getAbstract().setTeamID(cursor.getLong(cursor.getColumnIndex("team_id")));

            archives.setArea(cursor.getString(cursor.getColumnIndex("area")));
            archives.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
            archives.setNationID(cursor.getString(cursor.getColumnIndex("national_id")));
            archives.setName(cursor.getString(cursor.getColumnIndex("name")));
            archives.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            archives.setSex(cursor.getInt(cursor.getColumnIndex("sex")));

            archives.setmDiabetesType(cursor.getInt(cursor.getColumnIndex("d_type")));
            archives.setmSugarAge(cursor.getString(cursor.getColumnIndex("sugar_age")));
            archives.setmSugarDisease(cursor.getString(cursor.getColumnIndex("sugar_disease")));

            archives.setmLastSyncServerTime(cursor.getLong(cursor.getColumnIndex("last_syn_server_time")));

            bRet = true;
        }
        cursor.close();
        if (!bRet) archives = null;
        return archives;
    }


    /**
     * Returns an archive only when the uin, openID and team all match. The newest row by timestamp
     * wins when several match.
     */
    public PatientArchives getPatientArchivesByUinAndOpenID(long lTeamID, long lUin, String strOpenID) {
        if(db == null) return null;

        boolean bRet = false;
        PatientArchives archives = new PatientArchives();
        // Select All Query
        String selectQuery = "SELECT * FROM patient_archives WHERE uin=" + lUin + " AND openid=? AND team_id=" + lTeamID + " ORDER BY timestamp DESC LIMIT 1";

        // As in the openID-only lookup, the openID is passed as a bound argument, while the uin
        // and team id are concatenated numbers.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(strOpenID)});

        if (cursor.moveToFirst()) {

            archives.getAbstract().setObjectID(cursor.getLong(cursor.getColumnIndex("id")));
            archives.getAbstract().setObjectTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
            archives.getAbstract().setStatusTimeStamp(cursor.getLong(cursor.getColumnIndex("status_timestamp")));

            archives.getAbstract().setStatus(cursor.getInt(cursor.getColumnIndex("status")));
            archives.getAbstract().setOpenID(cursor.getString(cursor.getColumnIndex("openid")));
            archives.getAbstract().setDoctorUin(cursor.getLong(cursor.getColumnIndex("doctor_id")));
            archives.getAbstract().setPatientUin(cursor.getLong(cursor.getColumnIndex("uin")));
            archives.getAbstract().setTeamID(cursor.getLong(cursor.getColumnIndex("team_id")));

            archives.setArea(cursor.getString(cursor.getColumnIndex("area")));
            archives.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
            archives.setNationID(cursor.getString(cursor.getColumnIndex("national_id")));
            archives.setName(cursor.getString(cursor.getColumnIndex("name")));
            archives.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            archives.setSex(cursor.getInt(cursor.getColumnIndex("sex")));

            archives.setmDiabetesType(cursor.getInt(cursor.getColumnIndex("d_type")));
            archives.setmSugarAge(cursor.getString(cursor.getColumnIndex("sugar_age")));
            archives.setmSugarDisease(cursor.getString(cursor.getColumnIndex("sugar_disease")));

            archives.setmLastSyncServerTime(cursor.getLong(cursor.getColumnIndex("last_syn_server_time")));

            bRet = true;
        }
        cursor.close();
        if (!bRet) archives = null;
        return archives;
    }

}
