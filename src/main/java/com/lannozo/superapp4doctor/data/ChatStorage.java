/*
 * Stores one signed-in account's chats, groups, users, notices, join applications, medical records
 * and patient archives in an SQLite file named after that account's uin, and returns them as model
 * objects. A caller passes a Context to init first, then calls openDatabase with the uin.
 * DatabaseImpl builds the tables through the onCreate, onUpgrade and onDowngrade callbacks, and
 * all database work then goes through the single db connection, which is null whenever nothing is
 * open. Writers mostly look for an existing row and then update or insert it, often inside a
 * transaction; readers build SQL text, walk a Cursor and copy its columns into objects. Group and
 * user lookups go through mGroupCache and mUserCache, which fill lazily from the tables, and
 * several writers patch the cached objects so cache and rows agree. One-to-one conversations reuse
 * ChatEntry's group id field for the peer uin, and enum values are stored as their ordinals.
 */
package com.lannozo.superapp4doctor.data;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.tencent.qhcommlib.utils.FileLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONObject;

/**
 * A singleton store that keeps one SQLite database per user uin, plus in-memory caches of users,
 * groups, one-to-one session ids, feeling-log read info and attach sentences. As the DatabaseImpl
 * listener, it receives onCreate and onUpgrade with the open connection. Use order is init, then
 * openDatabase, then reads and writes through db.
 *
 * Local SQLite store for chat, group, user and patient-archive tables. It acts as a DatabaseImpl
 * listener, so the schema below is laid down from the database callbacks rather than by the class
 * itself.
 *
 * Local database storage for patient archives, medical records and chat messages.
 *
 * Reads and writes chat messages, p2p messages and group records. When db is null, every reader
 * returns null or an empty list and every writer returns without doing anything.
 *
 * SQLite-backed store for group and one-to-one chat records, with in-memory caches in front of the
 * groups table. Most methods do nothing, or return an empty result, while db is null.
 *
 * Keeps users and groups in SQLite and mirrors them into in-memory caches. The write methods
 * update the row and any cached object together. Most of them upsert: they check for an existing
 * row, then update it or insert a new one.
 *
 * Reads and writes user timestamps, group notices, group join applications,
 * feeling read info, attached sentences and conversation configs in the local database.
 */
public class ChatStorage implements DatabaseImpl.OnDatabaseImplListener {
    private static final String TAG = ChatStorage.class.getSimpleName();

    // 数据库名称和版本号
    private static final String DB_NAME = "byb_med_chat_db";
    /**
     * Handed to DatabaseImpl along with the per-uin file name. onUpgrade and onDowngrade below
     * both drop every table and recreate it, so any version change that reaches them discards all
     * stored rows instead of migrating them.
     */
    private static final int DB_VERSION = 23;

    /**
     * Owns the connection that db points into. Only openDatabase sets it, and only closeDatabase
     * releases and clears it; closeDatabase also uses its nullness to decide whether anything is
     * open at all.
     */
    private DatabaseImpl mDatabaseImpl;
    /**
     * Every query method checks this first and returns null (or 0 for the timestamp lookup) while
     * it is unset, so callers must expect a null result even when a matching row exists.
     *
     * Null while the database is not open. Every public method checks it and returns early.
     *
     * When this is null, most methods return an empty list, null, false or a default value instead
     * of touching the database.
     */
    private SQLiteDatabase db;

    // USERS表名称以及所有字段名称
    private static final String TABLE_USERS = "users";
    /**
     * Shared key column name. It is the INTEGER PRIMARY KEY in most tables, half of the composite
     * key in group_members, and a plain non-unique column in medical_record_photo_list, so "id"
     * means something different in each table.
     */
    private static final String COL_ID = "id";
    private static final String COL_NAME = "name";
    private static final String COL_LOGO_URL = "logo_url";
    private static final String COL_AGE = "age";
    private static final String COL_SEX = "sex";
    private static final String COL_TYPE = "type";
    private static final String COL_CHECK = "user_check";
    private static final String COL_TIMESTAMP = "timestamp";
    private static final String COL_PIC_TIMESTAMP = "pic_timestamp";
    private static final String COL_BASE_TIMESTAMP = "base_timestamp";
    private static final String COL_INFO_DATA = "info_data";
    private static final String COL_INFO_TIMESTAMP = "info_timestamp";
    private static final String COL_ADDRESS_DATA = "address_data";
    private static final String COL_ADDRESS_TIMESTAMP = "address_timestamp";
    private static final String COL_COMPANY_DATA = "company_data";
    private static final String COL_COMPANY_TIMESTAMP = "company_timestamp";
    /**
     * Because id is an INTEGER PRIMARY KEY, the user's uin becomes the SQLite rowid. Every insert
     * path in this class puts id explicitly, so a second insert for the same uin fails; that is
     * why the writers check for the row first.
     */
    private static final String CREATE_TABLE_USERS = "CREATE TABLE " +
            TABLE_USERS + "(" + COL_ID + " INTEGER PRIMARY KEY," +
            COL_NAME + " TEXT," +
            COL_LOGO_URL + " TEXT," +
            COL_AGE + " INTEGER, " +
            COL_SEX + " INTEGER, " +
            COL_TYPE + " INTEGER, " +
            COL_CHECK + " INTEGER, " +
            COL_TIMESTAMP + " INTEGER, " +
            COL_PIC_TIMESTAMP + " INTEGER, " +
            COL_BASE_TIMESTAMP + " INTEGER, " +
            COL_INFO_DATA + " TEXT," +
            COL_INFO_TIMESTAMP + " INTEGER, "+
            COL_ADDRESS_DATA + " TEXT," +
            COL_ADDRESS_TIMESTAMP + " INTEGER, "+
            COL_COMPANY_DATA + " TEXT," +
            COL_COMPANY_TIMESTAMP + " INTEGER)";


    // GROUPS表名称以及所有字段名称
    private static final String TABLE_GROUPS = "groups";
    /**
     * join_time is shared by groups and group_members. getGroupMemberIds compares it against
     * exit_time to decide whether a member is currently in a group.
     */
    private static final String COL_JOIN_TIME = "join_time";
    private static final String COL_EXIT_TIME = "exit_time";
    private static final String COL_COMPANY_ID = "company_id";
    private static final String COL_STATUS = "status";
    private static final String COL_LAST_READ_SEQ = "l_r_seq";
    private static final String COL_LAST_READ_AUTOID = "l_r_auto";
    private static final String COL_UNREAD_SEND_COUNT = "unread_send_count";
    private static final String COL_GROUP_TYPE = "group_type";
    /**
     * Declared among the group columns, but CREATE_TABLE_GROUPS does not use it; only
     * patient_archives has this column, and the archive readers sort on it.
     */
    private static final String COL_LAST_UPDATE_TIME = "last_syn_server_time";
    /**
     * One row per group keyed by group id. The status, l_r_seq, l_r_auto and unread_send_count
     * columns are read back into the cached Group objects by both getGroup overloads.
     */
    private static final String CREATE_TABLE_GROUPS = "CREATE TABLE " +
            TABLE_GROUPS + "(" + COL_ID + " INTEGER PRIMARY KEY," +
            COL_NAME + " TEXT," +
            COL_JOIN_TIME + " INTEGER," +
            COL_EXIT_TIME + " INTEGER," +
            COL_COMPANY_ID + " INTEGER," +
            COL_STATUS + " INTEGER," +
            COL_TIMESTAMP + " INTEGER," +
            COL_PIC_TIMESTAMP + " INTEGER," +
            COL_BASE_TIMESTAMP + " INTEGER," +
            COL_INFO_TIMESTAMP + " INTEGER," +
            COL_INFO_DATA + " TEXT," +
            COL_LAST_READ_SEQ + " INTEGER," +
            COL_LAST_READ_AUTOID + " INTEGER," +
            COL_UNREAD_SEND_COUNT + " INTEGER," +
            COL_GROUP_TYPE + " INTEGER," +
            COL_LOGO_URL + " TEXT)" ;

    // GROUPS MEMBERS表名称和所有字段名称
    private static final String TABLE_GROUP_MEMBERS = "group_members";
    private static final String COL_GROUP_NICKNAME = "group_nickname";
    private static final String COL_IDENTITY = "identity";
    private static final String COL_GROUP_ID = "group_id";
    /**
     * The composite key (id, group_id) lets one uin belong to many groups but only once per group.
     * A second insert of the same pair is rejected, so every member writer runs a SELECT 1 on the
     * pair before choosing update or insert.
     */
    private static final String CREATE_TABLE_GROUP_MEMBERS = "CREATE TABLE " +
            TABLE_GROUP_MEMBERS + "(" + COL_ID + " INTEGER," +
            COL_GROUP_NICKNAME + " TEXT," +
            COL_JOIN_TIME + " INTEGER," +
            COL_EXIT_TIME + " INTEGER," +
            COL_TIMESTAMP + " INTEGER," +
            COL_IDENTITY + " INTEGER, " +
            COL_GROUP_ID + " INTEGER, "+
            "constraint pk_t2 primary key (id,group_id)" + ")";

    // GROUP CHAT MESSAGES表名称和所有字段名称
    private static final String TABLE_CHAT_MESSAGES = "chat_messages";
    private static final String COL_DATE = "date";
    private static final String COL_TEXT = "text";
    private static final String COL_FILE_URL = "file_url";
    private static final String COL_FILE_NAME = "file_name";
    private static final String COL_MD5 = "md5";
    private static final String COL_PAYLOAD_TYPE = "payload_type";
    private static final String COL_UIN = "uin";
    private static final String COL_VISIBLE = "visible";
    /**
     * record_id is the column that createChatEntry and createP2pChatEntry match on. The id column
     * is a rowid that SQLite assigns, because those inserts never supply it.
     */
    private static final String COL_RECORD_ID = "record_id";
    private static final String COL_OPERATION_STATE = "operation_state";
    private static final String COL_ATTACHMENT = "attachment";
    /**
     * auto_id is the filter for the FromAutoId and ByAutoId reads. updateSendChatEntry writes it
     * only when the new value is nonzero, so a stored value is never replaced by 0.
     */
    private static final String COL_AUTO_ID = "auto_id";
    /**
     * sequence_id is the main ordering key for every paging read of messages; local_id breaks ties
     * between rows that share a sequence id.
     */
    private static final String COL_SEQUENCE_ID = "sequence_id";
    private static final String COL_LOCAL_ID = "local_id";
    private static final String COL_PREVIOUS_SEQ_ID = "previous_seq_id";

    /**
     * Group messages. The schema has no unique constraint on record_id, so several rows can share
     * a record id, for example 0, which createChatEntry always inserts anew.
     */
    private static final String CREATE_TABLE_CHAT_MESSAGES = "CREATE TABLE " +
            TABLE_CHAT_MESSAGES + "(" +
            COL_ID + " INTEGER PRIMARY KEY," +
            COL_NAME + " TEXT," +
            COL_DATE + " TEXT," +
            COL_TEXT + " TEXT," +
            COL_FILE_URL + " TEXT," +
            COL_FILE_NAME + " TEXT," +
            COL_MD5 + " TEXT," +
            COL_TYPE + " INTEGER," +
            COL_GROUP_ID + " INTEGER," +
            COL_PAYLOAD_TYPE + " INTEGER," +
            COL_TIMESTAMP + " INTEGER," +
            COL_UIN + " INTEGER," +
            COL_VISIBLE + " INTEGER," +
            COL_RECORD_ID + " INTEGER," +
            COL_OPERATION_STATE + " INTEGER," +
            COL_ATTACHMENT + " TEXT," +
            COL_AUTO_ID + " INTEGER," +
            COL_SEQUENCE_ID + " INTEGER," +
            COL_LOCAL_ID + " INTEGER," +
            COL_PREVIOUS_SEQ_ID + " INTEGER)";

    // P2P CHAT MESSAGES表名称和所有字段名称
    private static final String TABLE_P2P_CHAT_MESSAGES = "p2p_chat_messages";
    /**
     * In p2p rows, peer_uin takes the value of ChatEntry.getGroupId, and
     * readP2pChatEntryFromCursor copies it back into the group id field.
     */
    private static final String COL_PEER_UIN = "peer_uin";
    /**
     * Same layout as chat_messages, except that group_id is replaced by peer_uin and there is no
     * visible column, so visibility is not stored for p2p messages.
     */
    private static final String CREATE_TABLE_P2P_CHAT_MESSAGES = "CREATE TABLE " +
            TABLE_P2P_CHAT_MESSAGES + "(" +
            COL_ID + " INTEGER PRIMARY KEY," +
            COL_NAME + " TEXT," +
            COL_DATE + " TEXT," +
            COL_TEXT + " TEXT," +
            COL_FILE_URL + " TEXT," +
            COL_FILE_NAME + " TEXT," +
            COL_MD5 + " TEXT," +
            COL_TYPE + " INTEGER," +
            COL_PAYLOAD_TYPE + " INTEGER," +
            COL_TIMESTAMP + " INTEGER," +
            COL_PEER_UIN + " INTEGER," +
            COL_UIN + " INTEGER," +
            COL_RECORD_ID + " INTEGER," +
            COL_OPERATION_STATE + " INTEGER," +
            COL_ATTACHMENT + " TEXT," +
            COL_AUTO_ID + " INTEGER," +
            COL_SEQUENCE_ID + " INTEGER," +
            COL_LOCAL_ID + " INTEGER," +
            COL_PREVIOUS_SEQ_ID + " INTEGER" + ")";

    // P2P MESSAGES表名称和所有字段名称
    private static final String TABLE_P2P_CHAT = "p2p_chat";
    /**
     * One row per peer, keyed by the peer's uin. It holds read markers and a name only; the peer's
     * profile fields are read from users by getP2pChat.
     */
    private static final String CREATE_TABLE_P2P_CHAT = "CREATE TABLE " +
            TABLE_P2P_CHAT + "(" +
            COL_ID + " INTEGER PRIMARY KEY," +
            COL_NAME + " TEXT," +
            COL_LAST_READ_SEQ + " INTEGER," +
            COL_LAST_READ_AUTOID + " INTEGER," +
            COL_UNREAD_SEND_COUNT + " INTEGER)";

    // GROUP NOTICE表名称和所有字段名称
    private static final String TABLE_GROUP_NOTICE = "group_notice";
    private static final String COL_PUB_TIME = "pub_time";
    private static final String COL_BEGIN_TIME = "begin_time";
    private static final String COL_END_TIME = "end_time";
    /**
     * The id here is a local rowid. saveNotices identifies a notice by group_id together with
     * record_id, and begin_time and end_time are compared against the current time in seconds by
     * getValidNotice.
     */
    private static final String CREATE_TABLE_GROUP_NOTICE = "CREATE TABLE " +
            TABLE_GROUP_NOTICE + "(" +
            COL_ID + " INTEGER PRIMARY KEY," +
            COL_GROUP_ID + " INTEGER," +
            COL_PUB_TIME + " INTEGER," +
            COL_BEGIN_TIME + " INTEGER," +
            COL_END_TIME + " INTEGER," +
            COL_TEXT + " TEXT," +
            COL_TYPE + " INTEGER," +
            COL_PAYLOAD_TYPE + " INTEGER," +
            COL_UIN + " INTEGER," +
            COL_RECORD_ID + " INTEGER," +
            COL_OPERATION_STATE + " INTEGER," +
            COL_ATTACHMENT + " TEXT)";

    // GROUP VERIFICATION表名称和所有字段名称
    private static final String TABLE_GROUP_VERIFICATION = "group_verification";
    private static final String COL_OBJECT_ID = "object_id";
    private static final String COL_APPLICATION_STATUS = "application_status";
    private static final String COL_APPLICATION_TEXT = "application_text";
    private static final String COL_APPROVAL_TEXT = "approval_text";
    private static final String COL_APPLICANT = "applicant";
    private static final String COL_USERNAME = "username";
    private static final String COL_HAS_BEEN_READ = "has_been_read";
    /**
     * Join-application rows. Most lookups match object_id, but
     * updateGroupApplicationStatusAndObjectId matches group_id, and the status queries also filter
     * on type.
     */
    private static final String CREATE_TABLE_GROUP_VERIFICATION = "CREATE TABLE " +
            TABLE_GROUP_VERIFICATION + "(" +
            COL_ID + " INTEGER PRIMARY KEY," +
            COL_OBJECT_ID + " INTEGER," +
            COL_GROUP_ID + " INTEGER," +
            COL_APPLICATION_STATUS + " INTEGER," +
            COL_TIMESTAMP + " INTEGER," +
            COL_APPLICATION_TEXT + " TEXT," +
            COL_APPROVAL_TEXT + " TEXT," +
            COL_APPLICANT + " INTEGER," +
            COL_TYPE + " INTEGER, " +
            COL_USERNAME + " TEXT," +
            COL_SEQUENCE_ID  + " INTEGER," +
            COL_HAS_BEEN_READ + " INTEGER)";

    // LAST_READ_FEELING_INFO TABLE表名称和所有字段名称
    private static final String TABLE_LAST_READ_FEELING_INFO = "last_feeling_info";
    /**
     * updateUserFeelingReadInfo fills this column from System.currentTimeMillis, so it holds
     * milliseconds.
     */
    private static final String COL_READ_TIME = "last_read_time";
    /**
     * One row per uin. loadFeelingReadInfo copies all rows into mFeelReadInfoCache.
     */
    private static final String CREATE_TABLE_READ_FEELING_INFO = "CREATE TABLE " +
            TABLE_LAST_READ_FEELING_INFO + "(" +
            COL_ID + " INTEGER PRIMARY KEY," +
            COL_READ_TIME + " INTEGER)";

    // ATTACH_SENTENCE TABLE表名称和所有字段名称
    private static final String TABLE_ATTACH_SENTENCE = "attach_sentence";
    private static final String COL_SENTENCE = "sentence";
    /**
     * id comes from a counter kept in SharedPreferences by add2Sentence rather than from SQLite.
     * The uin column holds the account id from SupperAppDoctorUtils, and both loadSentences and
     * removeSentence filter on it.
     */
    private static final String CREATE_TABLE_ATTACH_SENTENCE = "CREATE TABLE " +
            TABLE_ATTACH_SENTENCE + "(" +
            COL_ID + " INTEGER PRIMARY KEY," +
            COL_UIN + " INTEGER," +
            COL_SENTENCE + " TEXT)";

    // 个人档案 TABLE表名称和所有字段名称
    private static final String TABLE_PATIENT_ARCHIVES = "patient_archives";
    private static final String COL_TEAM_ID = "team_id";
    private static final String COL_OPEN_ID = "openid";
    private static final String COL_DOCTOR_ID = "doctor_id";
    private static final String COL_STATUS_TIMESTAMP = "status_timestamp";
    private static final String COL_PHONE = "phone";
    private static final String COL_CELLPHONE = "cellphone";
    private static final String COL_AREA = "area";
    private static final String COL_BIRTHDAY = "birthday";
    private static final String COL_NATIONAL_ID = "national_id";
    private static final String COL_DTYPE = "d_type";
    private static final String COL_SUGAR_AGE = "sugar_age";
    private static final String COL_SUGAR_DISEASE = "sugar_disease";

    /**
     * Archive rows keyed by object id. team_id, uin and openid are the lookup keys for the
     * getPatientArchives overloads; timestamp and last_syn_server_time are the two sort orders.
     */
    private static final String CREATE_TABLE_PATIENT_ARCHIVES = "CREATE TABLE " +
            TABLE_PATIENT_ARCHIVES + "(" +
            COL_ID + " INTEGER PRIMARY KEY," +
            COL_TEAM_ID + " INTEGER, " +
            COL_STATUS_TIMESTAMP + " INTEGER," +
            COL_UIN + " INTEGER," +
            COL_DOCTOR_ID + " INTEGER," +
            COL_OPEN_ID + " TEXT," +
            COL_STATUS + " INTEGER," +
            COL_TIMESTAMP + " INTEGER," +
            COL_NAME + " TEXT," +
            COL_PHONE + " TEXT," +
            COL_SEX + " INTEGER, " +
            COL_AREA + " TEXT," +
            COL_BIRTHDAY + " TEXT," +
            COL_NATIONAL_ID + " TEXT," +
            COL_DTYPE + " INTEGER," +
            COL_SUGAR_AGE + " TEXT," +
            COL_SUGAR_DISEASE + " TEXT," +
            COL_LAST_UPDATE_TIME+ " INTEGER)";

    // 个人档案- 诊疗记录 TABLE表名称和所有字段名称
    private static final String TABLE_MEDICAL_RECORD = "medical_record";
    private static final String COL_ARCHIVES_ID = "archives_id";
    private static final String COL_PUBLISHER = "publisher_uin";
    private static final String COL_CREATOR = "creator_uin";
    private static final String COL_STATUS_OBJECT = "status_obj";
    private static final String COL_ABSTRACT = "abstract";
    private static final String COL_PUBLISHER_NAME = "publisher_name";
    private static final String COL_TIME = "time";
    /**
     * type is TEXT here, not INTEGER as in the message tables, and readMedicalRecordFromCursor
     * reads it with getString to match.
     */
    private static final String CREATE_TABLE_MEDICAL_RECORD = "CREATE TABLE " +
            TABLE_MEDICAL_RECORD + "(" +
            COL_ID + " INTEGER PRIMARY KEY," +
            COL_ARCHIVES_ID + " INTEGER, " +
            COL_PUBLISHER + " INTEGER, " +
            COL_CREATOR + " INTEGER, " +
            COL_STATUS + " INTEGER," +
            COL_STATUS_OBJECT + " TEXT," +
            COL_TIMESTAMP + " INTEGER," +
            COL_TYPE + " TEXT," +
            COL_TEXT + " TEXT," +
            COL_TIME + " TEXT," +
            COL_ABSTRACT + " TEXT," +
            COL_PUBLISHER_NAME + " TEXT" + ")";

    // 个人档案- 诊疗记录 图片TABLE表名称和所有字段名称
    private static final String TABLE_MEDICAL_RECORD_PHOTO_LIST = "medical_record_photo_list";
    /**
     * This table has no primary key: a record has one row per photo URL. saveMedicalRecord deletes
     * all of a record's rows and re-adds them, and addMedicalRecordPhoto skips any pair that
     * already exists.
     */
    private static final String CREATE_TABLE_MEDICAL_RECORD_PHOTO_LIST = "CREATE TABLE " +
            TABLE_MEDICAL_RECORD_PHOTO_LIST + "(" +
            COL_ID + " INTEGER," +
            COL_FILE_URL + " TEXT)";

    // 会话配置 TABLE表名称和所有字段名称
    private static final String TABLE_CONVERSATION_CONFIG = "conversation_config";
    private static final String COL_SWITCH_DONOT_DISTURB = "switch_donot_disturb";
    /**
     * One row per conversation id, holding a single integer switch. Reads and writes here bind the
     * id as a parameter instead of concatenating it.
     */
    private static final String CREATE_TABLE_CONVERSATION_CONFIG = "CREATE TABLE " +
            TABLE_CONVERSATION_CONFIG + "(" +
            COL_ID + " INTEGER PRIMARY KEY," +
            COL_SWITCH_DONOT_DISTURB + " INTEGER)";

    // 上下文对象
    private Context mContext;

    // 单例
    private static ChatStorage mInstance;

    // 用户uin
    private long mUin;

    // 最后一次读感染日志的信息
    private Map<Long, FeelingReadInfo> mFeelReadInfoCache = new TreeMap<>();

    // 群信息
    /**
     * Group id to Group instance. Every write path here also updates this map, so later reads can
     * skip the database.
     *
     * Keyed by group id. An entry is added the first time updateGroupInfo meets a group that is
     * not cached.
     */
    private Map<Long, Group> mGroupCache = new HashMap<>();

    // 一对一会话ID缓存
    private Map<Long, Long> mP2pIDCache = new TreeMap<>();

    // 用户缓存
    private Map<Long, User> mUserCache = new TreeMap<>();

    // 附言缓存
    private List<String> mSentenceCache = new ArrayList<>();

    /**
     * volatile makes a change from one thread visible to others. It is cleared together with the
     * group map so that groups are loaded again.
     *
     * Set once getGroup() has loaded every group. From then on getGroup() serves the cache and
     * never queries the table again.
     */
    private volatile boolean mLoadGrouped = false;

    /**
     * Drops only the in-memory User objects. The rows stay, and getUserInCache reloads each user
     * from the users table on its next lookup.
     */
    public void clearUserCache(){
        mUserCache.clear();

    }

    /**
     * Table rows are untouched. getGroupInCache reloads single groups on demand, and getGroup()
     * reloads all of them once the flag is reset.
     */
    public void clearGroupCache(){
        mGroupCache.clear();
        mLoadGrouped = false;
    }

    /**
     *
     * 函数名称: instance
     * 功能描述: 获取单例
     *
     * 输入参数:
     *
     * @return ChatStorage 单例
     */
    public static ChatStorage instance() {
        // The instance is created on the first call, and later calls return the same object, so
        // the caches and the open connection are shared by all callers.
        if (mInstance == null) {
            mInstance = new ChatStorage();
        }
        return mInstance;
    }

    /**
     *
     * 函数名称: init
     * 功能描述: 初始化
     *
     * 输入参数: Context context 上下文
     *
     * @return boolean
     */
    public boolean init(Context context) {
        // Only stores the context. openDatabase hands it to DatabaseImpl, and getUserInCache and
        // add2Sentence use it, so init must come before those calls. The result is false only for
        // a null context.
        mContext = context;
        return mContext != null;
    }

    /**
     *
     * 函数名称: uninit
     * 功能描述: 去初始化
     *
     * 输入参数:
     */
    public void uninit() {
        // Clears the context first and then closes. The caches keep their contents until one of
        // the clear methods is called.
        mContext = null;
        closeDatabase();
    }

    /**
     *
     * 函数名称: openDatabase
     * 功能描述: 打开数据库
     *
     * 输入参数: long lUin 用户Uin
     */
    public void openDatabase(long lUin) {
        // The database is reopened only when the uin changes, so repeated calls for the same user
        // keep the current connection. mUin starts at 0, so a first call with 0 opens nothing.
        // closeDatabase and uninit reset mUin, so a later call with the same uin opens it again.
        if (mUin != lUin) {
            closeDatabase();
            mUin = lUin;


            // Each account gets its own file through getDataBaseName, so tables written for one
            // uin are never visible after switching to another uin.
            mDatabaseImpl = new DatabaseImpl(mContext, getDataBaseName(lUin, DB_NAME), DB_VERSION, this);
            if (mDatabaseImpl != null) {
                // One writable connection serves every read and write in this class; no separate
                // read-only handle is opened.
                db = mDatabaseImpl.getWritableDatabase();
            }
        }
    }

    /**
     *
     * 函数名称: closeDatabase
     * 功能描述: 关闭数据库
     *
     * 输入参数:
     */
    public void closeDatabase() {

        // Nothing happens when no database is open, so repeated calls do no harm. The connection
        // is released and mUin reset, so openDatabase opens the file again; the in-memory caches
        // keep their contents.
        if (mDatabaseImpl != null) {
            mDatabaseImpl.close();
            mDatabaseImpl = null;
            db = null;
            mUin = 0;
        }
    }

    /**
     *
     * 函数名称: getDataBaseName
     * 功能描述: 获取数据库的名称
     *
     * 输入参数: long uin 当前用户uin
     * 输入参数: String name 数据库的名称
     *
     * @return java.lang.String 数据库名称
     */
    private String getDataBaseName(long uin, String name) {
        // Builds "<uin>_<name>". For example, uin 10001 with DB_NAME gives 10001_byb_med_chat_db.
        StringBuilder sb = new StringBuilder();
        sb.append(uin);
        sb.append("_");
        sb.append(name);
        return sb.toString();
    }

    /**
     *
     * 函数名称: onCreate
     * 功能描述: 创建回调
     *
     * 输入参数: SQLiteDatabase db 数据库连接对象
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // 群聊消息存储表
        db.execSQL(CREATE_TABLE_CHAT_MESSAGES);

        // 群信息存储表
        db.execSQL(CREATE_TABLE_GROUPS);

        // 群成员
        db.execSQL(CREATE_TABLE_GROUP_MEMBERS);

        // 用户信息
        db.execSQL(CREATE_TABLE_USERS);

        // 一对一会话消息
        db.execSQL(CREATE_TABLE_P2P_CHAT_MESSAGES);

        // 一对一会话
        db.execSQL(CREATE_TABLE_P2P_CHAT);

        // 群公告
        db.execSQL(CREATE_TABLE_GROUP_NOTICE);

        // 群验证
        db.execSQL(CREATE_TABLE_GROUP_VERIFICATION);

        // 读感染日志信息
        db.execSQL(CREATE_TABLE_READ_FEELING_INFO);

        // 附言
        db.execSQL(CREATE_TABLE_ATTACH_SENTENCE);

        // 健康档案- 诊疗记录
        db.execSQL(CREATE_TABLE_MEDICAL_RECORD);

        // 就诊档案
        db.execSQL(CREATE_TABLE_PATIENT_ARCHIVES);

        // 快照（诊疗）图片 list
        db.execSQL(CREATE_TABLE_MEDICAL_RECORD_PHOTO_LIST);

        // 会话配置
        db.execSQL(CREATE_TABLE_CONVERSATION_CONFIG);
    }

    /**
     *
     * 函数名称: onUpgrade
     * 功能描述: 升级回调
     *
     * 输入参数: SQLiteDatabase db 数据库连接对象
     * 输入参数: int oldVersion 老的版本
     * 输入参数: int newVersion 新的版本
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 删除群聊消息存储表
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_MESSAGES);

        // 删除群信息存储表
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);

        // 删除群成员
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_MEMBERS);

        // 删除用户信息
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);

        // 删除一对一会话消息
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_P2P_CHAT_MESSAGES);

        // 删除一对一会话
        db.execSQL("DROP TABLE IF EXISTS " +TABLE_P2P_CHAT);

        // 删除群公告
        db.execSQL("DROP TABLE IF EXISTS " +TABLE_GROUP_NOTICE);

        // 删除群验证
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_VERIFICATION);

        // 删除读感染日志信息
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_READ_FEELING_INFO);

        // 删除附言
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ATTACH_SENTENCE);

        // 删除个人档案- 诊疗记录
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDICAL_RECORD);

        // 删除 个人档案
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PATIENT_ARCHIVES);

        // 删除 个人档案 - 图片 list
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDICAL_RECORD_PHOTO_LIST);

        // 删除 会话配置表
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONVERSATION_CONFIG);

        // 群聊消息存储表
        db.execSQL(CREATE_TABLE_CHAT_MESSAGES);

        // 群信息存储表
        db.execSQL(CREATE_TABLE_GROUPS);

        // 群成员
        db.execSQL(CREATE_TABLE_GROUP_MEMBERS);

        // 用户信息
        db.execSQL(CREATE_TABLE_USERS);

        // 一对一会话消息
        db.execSQL(CREATE_TABLE_P2P_CHAT_MESSAGES);

        // 一对一会话
        db.execSQL(CREATE_TABLE_P2P_CHAT);

        // 群公告
        db.execSQL(CREATE_TABLE_GROUP_NOTICE);

        // 群验证
        db.execSQL(CREATE_TABLE_GROUP_VERIFICATION);

        // 读感染日志信息
        db.execSQL(CREATE_TABLE_READ_FEELING_INFO);

        // 附言
        db.execSQL(CREATE_TABLE_ATTACH_SENTENCE);

        // 健康档案- 诊疗记录
        db.execSQL(CREATE_TABLE_MEDICAL_RECORD);

        // 就诊档案
        db.execSQL(CREATE_TABLE_PATIENT_ARCHIVES);

        // 快照（诊疗）图片 list
        db.execSQL(CREATE_TABLE_MEDICAL_RECORD_PHOTO_LIST);


        // 会话配置
        db.execSQL(CREATE_TABLE_CONVERSATION_CONFIG);
    }

    /**
     * Drops all fourteen tables and rebuilds them from inline SQL instead of the CREATE_TABLE
     * constants. The literals currently spell the same columns in the same order as the constants,
     * so a schema change made to a constant does not reach a downgraded database unless it is also
     * made here.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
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

        // The tables are recreated in the same order as in onCreate. No table references another,
        // so the order only affects the order of the statements.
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
                "info_data TEXT," +
                "l_r_seq INTEGER," +
                "l_r_auto INTEGER," +
                "unread_send_count INTEGER," +
                "group_type INTEGER," +
                "logo_url TEXT)";
        db.execSQL(sql);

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

        db.execSQL(sql);

        sql = "CREATE TABLE conversation_config(" +
                "id INTEGER PRIMARY KEY," +
                "switch_donot_disturb INTEGER)";

        db.execSQL(sql);

    }

    /**
     * Nothing runs each time the file is opened. Schema work happens only in onCreate, onUpgrade
     * and onDowngrade.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {

    }


    /**
     * Looks up an archive by its primary key. Unlike the other archive lookups, the result depends
     * on the name that is read: a row whose name is null or empty is returned as null, the same as
     * a missing row.
     */
    public PatientArchives getPatientArchives(long lObjectID) {
        if(db == null) return null;

        PatientArchives archives = new PatientArchives();
        // Select All Query
        String selectQuery = "SELECT * FROM patient_archives WHERE id=" + lObjectID;

        // The id is concatenated as a number, so the query text itself never contains quotes.
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {

            // Object id, times, status and the uin, open id and team id keys go into the abstract
            // part; personal details go on the archive itself. Columns are looked up by name, so
            // the column order of the table does not matter.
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

        // TextUtils.isEmpty treats both null and "" as empty, so either one turns the result into
        // null.
        if(TextUtils.isEmpty(archives.getName())) archives = null;
        return archives;
    }


    /**
     * Picks the narrowest lookup the arguments allow: uin and open id together, else uin alone,
     * else open id alone. For example, (7, 0, "x") goes to getPatientArchivesByOpenID(7, "x"). A
     * zero uin with a null or empty open id returns null without running a query.
     */
    public PatientArchives getPatientArchives(long lTeamID, long lUin, String strOpenID) {
        if (lUin != 0 && strOpenID != null && !strOpenID.equals("")) {
            return getPatientArchivesByUinAndOpenID(lTeamID, lUin, strOpenID);
        } else if (lUin != 0) {
            return getPatientArchivesByUin(lTeamID, lUin);
        } else if (strOpenID != null && !strOpenID.equals("")) {
            return getPatientArchivesByOpenID(lTeamID, strOpenID);
        }
        return null;
    }

    /**
     * Returns the newest archive, by timestamp, for this open id within the team, or null. bRet
     * records whether a row was found, because the object is built before the query runs.
     */
    public PatientArchives getPatientArchivesByOpenID(long lTeamID, String strOpenID) {
        if(db == null) return null;

        boolean bRet = false;
        PatientArchives archives = new PatientArchives();
        // Select All Query
        String selectQuery = "SELECT * FROM patient_archives WHERE openid=? AND team_id=" + lTeamID + " ORDER BY timestamp DESC LIMIT 1";

        // The open id is bound as a parameter while the team id is concatenated. A null open id
        // becomes the text "null" through String.valueOf, so it matches only rows that store that
        // text, not SQL NULL.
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
     * Returns all archives of a team, newest timestamp first. The result is an empty list when
     * nothing matches and null when no database is open, so callers must handle both.
     */
    public List<PatientArchives> getPatientArchivesByTeamID(long lTeamID) {
        if(db == null) return null;

        List<PatientArchives> listArchives = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM patient_archives WHERE team_id=" + lTeamID + " ORDER BY timestamp DESC";

        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            // The do-while runs only after moveToFirst succeeded, so each pass reads a real row.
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
     * Reads the row the cursor is on; the caller must have positioned it. Only the two
     * last_syn_server_time queries below use it, and it returns null only for a null cursor.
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

        // Same team filter as getPatientArchivesByTeamID, but ordered by last_syn_server_time
        // instead of timestamp.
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
                // The cursor is already known to be non-null here, so readPatientArchives never
                // returns null inside the loop and every row is added.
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

        // Returns 0 both when no database is open and when the team has no archives, so callers
        // cannot tell these two cases apart.
        if(db == null) return 0;

        String selectQuery;
        // Select All Query
        selectQuery = "SELECT * FROM patient_archives WHERE team_id=" + lTeamID + " ORDER BY last_syn_server_time DESC LIMIT 1";

        PatientArchives archives = null;
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.moveToFirst()) {
            archives = readPatientArchives(cursor);
        }
        if (cursor != null) cursor.close();
        // DESC with LIMIT 1 leaves only the largest value. For example, rows with 100 and 250
        // yield 250, and an empty team leaves the default of 0.
        long lastUpdateServerTime = 0;
        if(archives != null){
            lastUpdateServerTime = archives.getmLastSyncServerTime();
        }
        return lastUpdateServerTime;
    }

    /**
     * Both the uin and the team id are concatenated as numbers; the newest row by timestamp wins
     * when several match.
     */
    public PatientArchives getPatientArchivesByUin(long lTeamID, long lUin) {
        if(db == null) return null;

        boolean bRet = false;
        PatientArchives archives = new PatientArchives();
        // Select All Query
        String selectQuery = "SELECT * FROM patient_archives WHERE uin=" + lUin + " AND team_id=" + lTeamID + " ORDER BY timestamp DESC LIMIT 1";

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
     * Requires all three keys to match; only the open id is bound as a parameter.
     */
    public PatientArchives getPatientArchivesByUinAndOpenID(long lTeamID, long lUin, String strOpenID) {
        if(db == null) return null;

        boolean bRet = false;
        PatientArchives archives = new PatientArchives();
        // Select All Query
        String selectQuery = "SELECT * FROM patient_archives WHERE uin=" + lUin + " AND openid=? AND team_id=" + lTeamID + " ORDER BY timestamp DESC LIMIT 1";

        // As in the open-id-only lookup, a null open id is bound as the text "null".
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
      * Writes the archive as an upsert keyed by object id. A null archive, a null abstract part or
      * a closed database makes it return without writing.
      */
     public void savePatientArchives(PatientArchives archives) {
        if (db == null || archives == null || archives.getAbstract() == null) {
            return;
        }
        String selectQuery = "SELECT * FROM patient_archives WHERE id="
                + archives.getAbstract().getObjectID();

        ContentValues values = new ContentValues();

        // Every column is put, including id, so an update rewrites the whole row and leaves its
        // key unchanged, while an insert supplies the key itself.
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

        // The query only decides between update and insert; its rows are never read.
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

    /**
     * Collects the ids of groups whose group_type is 2 and whose status is 0. It returns null when
     * no database is open and an empty list when no group matches.
     */
    public List<Long> getServiceGroup() {
        if (db == null) {
            return null;
        }
        List<Long> longList = new ArrayList<Long>();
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

    /**
     * Returns null when no database is open or no row matches. A found record is completed from
     * three sources: the row, the cached publisher user and the photo table.
     */
    public MedicalRecord getMedicalRecord(long lObjectID) {
        if (db != null) {
            MedicalRecord temp = null;
            String selectQuery = "SELECT  * FROM medical_record WHERE id=" + lObjectID;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                temp = readMedicalRecordFromCursor(cursor);
                // getUserInCache may query users and add the publisher to mUserCache. When no user
                // is found, the stored publisher_name and a null head are kept.
                User u = this.getUserInCache(temp.getPublisherUin());
                if (u != null) {
                    if(!TextUtils.isEmpty(u.getNickname())){
                        temp.setName(u.getNickname());
                    }
                    temp.setHead(User.getLogoUri(u.getId()));
                }
                // db is known to be open here, so getMedicalRecordPhotos returns a list, possibly
                // empty, never null.
                temp.setDiagnosesPhotoList(getMedicalRecordPhotos(temp.getAbstract().getObjectID()));
            }
            cursor.close();
            return temp;
        }
        return null;
    }

    /**
     * Pages backward through one archive: records with a timestamp strictly below lTimeBefore,
     * newest first, at most nNum of them. For example, timestamps 500, 400 and 300 with
     * lTimeBefore 450 and nNum 2 give 400 and 300.
     */
    public List<MedicalRecord> getMedicalRecords(long lArchiveID, long lTimeBefore, int nNum) {

        List<MedicalRecord> medicalRecordList = new ArrayList<MedicalRecord>();
        if (db != null) {

            // The quoted numbers are compared as integers, because the archives_id and timestamp
            // columns have INTEGER affinity in SQLite.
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


    /**
     * Upserts the record by object id and then replaces its photo rows. A null record is not
     * checked and fails on the first access.
     */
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

            // status_obj is written only when present, so an update with no status object keeps
            // the stored value.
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
            // Delete first, then add: photos that were dropped from the record disappear. Because
            // addMedicalRecordPhoto returns early on a null or empty list, a record saved with no
            // photos ends up with none stored.
            deleteMedicalRecordPhotos(medicalRecord.getAbstract().getObjectID());
            addMedicalRecordPhoto(medicalRecord.getAbstract().getObjectID(), medicalRecord.getDiagnosesPhotos());

        }
    }

    /**
     * Soft delete: only status is set to 1, and the row and its photos stay. The reads in this
     * class do not filter on status, so they still return the record. A missing id writes nothing.
     */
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



    /**
     * Inserts each URL in one transaction, skipping pairs that already exist. A URL repeated
     * within photoList is stored once, because the SELECT sees rows inserted earlier on the same
     * connection.
     */
    private void addMedicalRecordPhoto(long objectID, List<String> photoList) {
        if (photoList == null || photoList.isEmpty() || db == null) {
            return;
        }

        try {
            db.beginTransaction();
            for (String photo : photoList) {
                // The URL is escaped with DatabaseUtils.sqlEscapeString, so quotes inside it
                // cannot end the literal.
                String selectQuery = "SELECT * FROM medical_record_photo_list"
                    + " WHERE id"
                    + "=" + objectID + " AND file_url"
                    + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(photo));
                ContentValues values = new ContentValues();
                values.put("id", objectID);
                values.put("file_url", photo);
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor.getCount() > 0) {
                    cursor.close();
                } else {
                    db.insert("medical_record_photo_list", null, values);
                    cursor.close();
                }
            }
            // Marking the transaction successful is what lets endTransaction commit; if an
            // exception skips this line, every insert of this call is rolled back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every photo row of the record in one statement; nothing happens when no database is
     * open.
     */
    private void deleteMedicalRecordPhotos(long objectID){
        if(db != null) {
            db.delete("medical_record_photo_list", "id=" + objectID, null);
        }
    }

    /**
     * There is no ORDER BY, so the list follows whatever order SQLite returns, which is not
     * necessarily insertion order.
     */
    public ArrayList<String> getMedicalRecordPhotos(long lObjectID) {
        if (db == null) {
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
     * The inverse of saveMedicalRecord's column mapping: ids, status and time go into the abstract
     * part, and text fields go on the record. Publisher naming and photos are added by the
     * callers, not here.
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
        // Upsert keyed on record_id. The method returns the new rowid after an insert, 0 after an
        // update or when no database is open, and -1 when SQLite rejects the insert, so callers
        // cannot use the result to tell an update from a closed database.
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
        // Text is written only when non-empty, so an update with empty text keeps the stored text.
        if(chatEntry.getText() != null && !chatEntry.getText().equals(""))
        {
            values.put("text", chatEntry.getText());
        }
        values.put("uin", chatEntry.getUin());
        values.put("visible", chatEntry.getVisible());
        values.put("operation_state", chatEntry.getOperationResult());
        // Image messages keep their ImagePayloadInfo as JSON in attachment, and
        // readChatEntryFromCursor parses it back. When the info is null, attachment is not put at
        // all and an update keeps the old value.
        if (chatEntry.getPayloadType() == ChatEntry.PayloadType.IMAGE) {
            ChatEntry.ImagePayloadInfo imagePayloadInfo = chatEntry.getImagePayloadInfo();
            if (imagePayloadInfo != null) {
                values.put("attachment", imagePayloadInfo.toJSONString());
            }
        } else
            values.put("attachment", chatEntry.getAttachment());
        // Enums are stored as ordinals and read back with fromInteger, so reordering the constants
        // of PayloadType or MessageType changes what existing rows mean.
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

        // A record id of 0 always inserts. For example, two unsent entries with id 0 give two
        // rows, while two saves of record 55 give one row that is updated the second time.
        if (cursor.getCount() > 0 && chatEntry.getId() != 0) {
            db.update("chat_messages", values,
                    "record_id=" + chatEntry.getId(), null);
            cursor.close();

        } else {
            id = db.insert("chat_messages", null, values);
            cursor.close();
        }
        return id;
    }

    /**
     * Each entry is written on its own, with no enclosing transaction. The catch rethrows
     * unchanged, so an exception stops the loop and keeps the entries already written.
     */
    public void createChatEntrys(List<ChatEntry> chatEntrys){
        if(db != null && chatEntrys != null) {
            try {
                for (ChatEntry c : chatEntrys) {
                    createChatEntry(c);
                }
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Same upsert as createChatEntry but against p2p_chat_messages. Text is always put here, even
     * when null or empty, so an update can clear it, and no visible value is stored.
     */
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
        // Unlike the group variant, a null or empty text is written as is.
        values.put("text", chatEntry.getText());
        values.put("uin", chatEntry.getUin());
        // The peer's uin travels in the ChatEntry group id field for one-to-one messages.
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

    /**
     * Finds the message by sequence id and local id, and stores strFile in its text column, not in
     * file_url. It returns true when a row matched; a null or empty strFile or a closed database
     * returns false.
     */
    public boolean updateChatEntryFile(long lSeqID, long lLocalID, String strFile,int nPayloadType) {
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
        // Only the first matching row is changed, because its rowid is read and the update targets
        // that id alone.
        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst())
        {
            String strID = cursor.getString(cursor.getColumnIndex("id"));
            int nPlType = cursor.getInt(cursor.getColumnIndex("payload_type"));
            ContentValues values = new ContentValues();
            values.put("text", strFile);
            // The payload type is replaced only when the stored one is EMPTY_BODY. For example, a
            // stored EMPTY_BODY row becomes nPayloadType, while a stored IMAGE row keeps IMAGE and
            // only gets the new text.
            if(nPlType == ChatEntry.PayloadType.EMPTY_BODY.ordinal())
            {
                values.put("payload_type", nPayloadType);
            }
            db.update("chat_messages", values,
                    "id" + "='" + strID + "'", null);
            bRet = true;
        }
        cursor.close();
        return bRet;
    }

    /**
     * Same as updateChatEntryFile for p2p rows. The match has no peer_uin filter, so if two
     * conversations hold the same sequence and local ids, the first row SQLite returns is the one
     * changed.
     */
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


    /**
     * Moves a sent message from its old identity to the one in chatEntry: new record, sequence and
     * local ids plus state. It returns false, with a debug log, when no row has the old pair.
     */
    public boolean updateSendChatEntry(long lOldSeqID, long lOldLocalID,ChatEntry chatEntry)
    {
        if(db == null)
        {
            Log.w(TAG, "database not open!!");
            return false;
        }

        boolean bRet = false;
        // The row is found by the old sequence and local ids.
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
            values.put("operation_state", chatEntry.getOperationResult());

            // An auto id of 0 leaves the stored auto_id as it is.
            if (chatEntry.getAutoID() != 0) {
                values.put("auto_id", chatEntry.getAutoID());
            }

            values.put("name", chatEntry.getName());
            values.put("date", chatEntry.getDate());

            // Text, file URL, file name and attachment are written only when non-empty, so a send
            // result that lacks them keeps the locally stored values; name, date, uin and both
            // types are always overwritten.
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


    /**
     * The p2p form of updateSendChatEntry, with the match also narrowed to the peer uin taken from
     * chatEntry.getGroupId.
     */
    public boolean updateP2PSendChatEntry(long lOldSeqID, long lOldLocalID, ChatEntry chatEntry) {
        if (db == null) {
            Log.w(TAG, "database not open!!");
            return false;
        }

        boolean bRet = false;
        // The peer filter uses the new entry's group id, so chatEntry must already carry the peer
        // uin that the stored row has.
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

    // 获取当前群组底部消息
    public ChatEntry getBottomChatEntry(long groupID){
        // Bottom here means the smallest sequence_id, because ORDER BY is ascending by default.
        // Only sequence_id is sorted, so when rows share the lowest sequence, whichever SQLite
        // yields first is returned. The result is null for no rows or no database.
        ChatEntry en = null;


        if (db == null) {
            Log.w(TAG, "database not open!!");
            return en;
        }

        String selectQuery = "SELECT  * FROM " + "chat_messages" + " WHERE "
            + "group_id" + "='" + Long.toString(groupID) + "' ORDER BY "
            + "sequence_id" + " LIMIT 1";

        Log.d(TAG, "getBottomChatEntry - SQL: " + selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            en = readChatEntryFromCursor(c);
        }

        c.close();

        return en;
    }
    // 获取单聊底部的消息
    public ChatEntry getP2pBottomChatEntry(long uin){
        // The p2p form of getBottomChatEntry, filtered on peer_uin and read through
        // readP2pChatEntryFromCursor.
        ChatEntry en = null;
        if (db == null) {
            Log.w(TAG, "database not open!!");
            return en;
        }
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
        // Top is the largest sequence_id, with ties going to the largest local_id. For example,
        // rows (9, 1), (9, 3) and (8, 5) as (sequence, local) return (9, 3).
        ChatEntry en = null;


        if (db == null) {
            Log.w(TAG, "database not open!!");
            return en;
        }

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
        // The p2p form of getTopChatEntry, with the same two-key ordering.
        ChatEntry en = null;
        if (db == null) {
            Log.w(TAG, "database not open!!");
            return en;
        }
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
        // record_id is not unique, so a shared value such as 0, which createChatEntry inserts anew
        // each time, returns whichever matching row SQLite yields first.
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
        // The p2p form of getChatEntryByRecordId, with the same first-match behaviour.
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
        // Pages backward through a group. For example, startKey 100 with number 20 gives up to 20
        // entries with sequence 99 and below, newest first; passing the smallest returned sequence
        // as the next startKey continues the paging.
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();


        if (db == null) {
            Log.w(TAG, "database not open!!");
            return lstChat;
        }

        // Group id and startKey are quoted, but both columns have INTEGER affinity, so SQLite
        // compares them as numbers.
        String selectQuery = "SELECT  * FROM " + "chat_messages" + " WHERE "
            + "group_id" + "='" + groupID + "' AND " + "sequence_id"
            + " < '" + startKey + "'" + " ORDER BY " + "sequence_id" + " DESC,"
            + "local_id" + " DESC" + " LIMIT " + number;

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
    // 根据两个消息获取两个消息之间的消息组
    /**
     * Get whole list chat entries between lSeqStart and lSeqEned
     * which start from lSeqEnd
     * @param groupID
     * @param lSeqStart
     * @param lSeqEned
     */
    public List<ChatEntry> getChatEntryForGroup(long groupID, long lSeqStart, long lSeqEned){
        // Both bounds are inclusive and there is no LIMIT. For example, lSeqStart 10 and lSeqEned
        // 15 return every stored entry with sequence 15 down to 10; a start above the end returns
        // an empty list.
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();


        if (db == null) {
            Log.w(TAG, "database not open!!");
            return lstChat;
        }

        // The numbers are concatenated unquoted, unlike the other group readers; the comparison is
        // numeric either way.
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
        // Returns entries below startKey whose auto_id exceeds lAutoID. The sort is descending on
        // sequence but, with no DESC after local_id, ascending on local_id within a sequence.
        // There is no LIMIT.
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();

        if (db == null) {
            Log.w(TAG, "database not open!!");
            return lstChat;
        }

        // auto_id is compared with a strict greater-than, so the entry whose auto id equals
        // lAutoID is itself excluded.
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
        // Strictly below lAutoID, newest sequence first, with no LIMIT. For example, lAutoID 50
        // returns the group's entries whose auto ids are 49 and lower.
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();


        if (db == null) {
            Log.w(TAG, "database not open!!");
            return lstChat;
        }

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
        // Searches p2p messages of one payload type across all peers, since there is no peer_uin
        // filter, and pages backward from startSequence in steps of at most limit.
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();

        if (db == null) {
            return lstChat;
        }
        String selectQuery = "SELECT  * FROM " + "p2p_chat_messages" + " WHERE "
                + "payload_type" + "=" + payloadType + " AND "
                + "sequence_id" + "<" + startSequence + " ORDER BY "
                + "sequence_id" + " DESC LIMIT " + limit;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()){
            do {
                ChatEntry en = readP2pChatEntryFromCursor(cursor);
                lstChat.add(en);
            }while (cursor.moveToNext());
        }
        cursor.close();
        return lstChat;
    }
    /**
     * Returns every entry of the given payload type with this peer, newest sequence first, so the
     * first element is the latest one. The list is empty when none match or no database is open.
     */
    public List<ChatEntry> getLastP2pChatEntry(long peerUin, int PayloadType) {
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();

        if (db == null) {
            return lstChat;
        }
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
        // Pages backward through one peer's messages, in the same way as getChatEntryForGroup does
        // for a group.
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();

        if (db == null) {
            return lstChat;
        }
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
        // Inclusive range with no LIMIT, sorted like the paging reads, in the same way as the
        // group range overload.
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();
        if (db == null) {
            return lstChat;
        }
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
        // Returns everything from lSeq upward for the peer, sorted by local_id alone, so entries
        // appear in local creation order rather than sequence order.
        List<ChatEntry> lstChat = new ArrayList<ChatEntry>();

        if (db == null) {
            return lstChat;
        }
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
        // The p2p form of getChatEntryForGroupFromAutoId, with the same strict auto-id bound and
        // ascending local_id within a sequence.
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
        // Builds a ChatEntry from the current row of chat_messages. The caller must have moved the
        // cursor onto a row and still owns it.
        ChatEntry en = new ChatEntry();


        // Name, date and text are turned from null into "", so callers can use them without null
        // checks; file_url, file_name and md5 may stay null.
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
        // Mirrors createChatEntry: for IMAGE rows the attachment text is parsed into an
        // ImagePayloadInfo and the plain attachment field stays unset; every other payload type
        // gets the raw text.
        if (en.getPayloadType() == ChatEntry.PayloadType.IMAGE) {
            en.setImagePayloadInfo(new ChatEntry.ImagePayloadInfo(c.getString(c
                .getColumnIndex("attachment"))));
        }
        else {
            en.setAttachment(c.getString(c.getColumnIndex("attachment")));
        }

        // These numeric columns come back as 0 when they were never written, for example auto_id
        // on a row saved before the send completed.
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
     * The p2p twin of readChatEntryFromCursor. There is no visible column in this table, so that
     * field keeps whatever a fresh ChatEntry holds.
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
        // The same IMAGE split as in the group reader.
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
        // Reads only name, id and join time from the groups row; a stored null name becomes "".
        // Other Group fields keep their defaults, and the cache is not consulted or filled.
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

            group.setId(lGroupID);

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
        // Upserts the name and join time of each group in one transaction. The name is written
        // only when non-empty and the join time only when nonzero, so blanks never overwrite
        // stored values. Cached Group objects are not touched, so getGroupInCache can still return
        // an earlier name.
        if (db == null) {
            return;
        }

        try {
            db.beginTransaction();

            // A null list is not checked; the loop needs a real list.
            for (Group group : groups) {
                ContentValues values = new ContentValues();


                values.put("id", (group.getId()));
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
                    // A new row takes whatever status the Group carries.
                    values.put("status", group.getStatus());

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

    /**
     * get icon url and id from group covered records.
     * @param lGroupID 群ID
     * @return 群信息
     */
    public GroupBaseInfo getGroupBaseInfo(long lGroupID) {
        // Reads only logo_url and the id; the result is null when the group has no row or no
        // database is open.
        GroupBaseInfo groupBaseInfo = null;


        if (db == null) {
            return groupBaseInfo;
        }

        String selectQuery = "SELECT * FROM " + "groups" + " WHERE "
            + "id" + "=" + lGroupID;
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            groupBaseInfo = new GroupBaseInfo();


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
        // Upserts icon URLs in one transaction. A new row gets only the id and, if non-empty, the
        // logo. The group cache is not updated here.
        if (db == null) {
            return ;
        }

        try {
            db.beginTransaction();

            for (GroupBaseInfo groupBaseInfo : listInfo) {
                ContentValues values = new ContentValues();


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
                    // id is added only for the insert, because the update already targets it in
                    // its where clause.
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

	/**
	 * Save groups and their members to database
	 * 
	 * @param groups
	 *            Group list instance
	 */

	public void saveGroup(List<Group> groups) {

		// Upserts each group and then its members inside a single transaction, and finally caches
		// the Group object that was passed in. Name, join time and exit time are written only when
		// set, so blanks keep stored values; company_id and group_type are always written.
		if (db == null) {
			return;
		}

		try {
			db.beginTransaction();
			for (Group group : groups) {

				ContentValues values = new ContentValues();

				values.put("id", group.getId());
				values.put("company_id", group.getTeamId());

				if (group.getName() != null && !(group.getName().equals(""))) {
					values.put("name", group.getName());
				}
				
				if (group.getJoinTime() != 0) {
					values.put("join_time", group.getJoinTime());
				}
				
				if (group.getExitTime() != 0) {
					values.put("exit_time", group.getExitTime());
				}
				
				// group_type is always written, so a Group whose type was never set overwrites the
				// stored type with its default.
				values.put("group_type", group.getGroupType());

				String selectQuery = "SELECT 1 FROM groups WHERE id='"
						+ group.getId() + "'";
				Cursor cursor = db.rawQuery(selectQuery, null);
				if (cursor.getCount() > 0) {
					if (group.getStatus() == 0) {
						values.put("status", 0);
						db.update("groups", values,
								"id='" + Long.toString(group.getId()) + "'",
								null);
					} else {
						db.update("groups", values,
								"id='" + Long.toString(group.getId()) + "'",
								null);
					}
					
					if ((group.getJoinTime() == 0)) {
						int nIndex = cursor.getColumnIndex("join_time");
						 if (nIndex != -1)
							 group.setJoinTime(cursor.getLong(nIndex));
					}
				} else {
					values.put("status", group.getStatus());
					db.insert("groups", null, values);
				}
				cursor.close();

				// Members are written with nickname and identity only. Join time, exit time and
				// timestamp are left alone, so existing member rows keep their times and new ones
				// start without them.
				Collection<GroupMember> groupMembers = group.getMembers()
						.values();
				if (groupMembers != null) {
					for (GroupMember groupMember : groupMembers) {
						values = new ContentValues();
						values.put("id", groupMember.getUin());
						values.put("group_nickname", groupMember.getNickName());
						values.put("identity", groupMember.getIdentity());
						values.put("group_id", group.getId());

						selectQuery = "SELECT 1 FROM group_members WHERE id='"
								+ groupMember.getUin() + "'" + " AND group_id='"
								+ group.getId() + "'";
						cursor = db.rawQuery(selectQuery, null);
						if (cursor.getCount() > 0) {
							db.update("group_members", values, "id='"
									+ groupMember.getUin() + "'"
									+ " AND group_id='" + group.getId() + "'",
									null);
						} else {
							db.insert("group_members", null, values);
						}
						
						cursor.close();
						
					} 
				} 
				// The caller's Group instance itself becomes the cached one, replacing any earlier
				// object for that id, so later changes the caller makes to it show up in cache
				// reads.
				mGroupCache.put(group.getId(), group);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Removes the cache entry, the group row and all its member rows. Messages, notices and
	 * applications of the group stay in their tables.
	 */
	public void deleteGroup(long groupId) {
		if (db == null) {
			return;
		}
		
		mGroupCache.remove(groupId);
		db.delete("groups", "id="+groupId,  null);
		db.delete("group_members", "group_id="+groupId, null);
	}
	
	/**
	 * Writes nonzero join and exit times to both the row and the cached group. When the group has
	 * no row, the insert creates one holding only the id and those times.
	 */
	public void updateGroupTime(Group group) {
		
		if (db == null) {
			return;
		}
		
		try {
			// getGroupInCache runs before the transaction starts, and for a group not yet cached
			// it may query and cache the group.
			Group gTmp = getGroupInCache(group.getId());
			
			db.beginTransaction();
			
			ContentValues values = new ContentValues();

			values.put("id", group.getId());
			
			if(group.getJoinTime() != 0) {
				values.put("join_time", group.getJoinTime());
				
				if (gTmp != null)
					gTmp.setJoinTime(group.getJoinTime());
			}
			
			if(group.getExitTime() != 0)  {
				values.put("exit_time", group.getExitTime());
				
				if (gTmp != null)
					gTmp.setExitTime(group.getExitTime());
			}
			
			String selectQuery = "SELECT 1 FROM groups WHERE id='"
					+ group.getId() + "'";
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.getCount() > 0) {
				db.update("groups", values,
						"id='" + Long.toString(group.getId()) + "'",
						null);
			} else {
				db.insert("groups", null, values);
			}
			
			cursor.close();
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Updates an existing row only, so no row is created for an unknown group. The cached name
	 * changes only when the update touched a row, which keeps cache and table agreeing.
	 */
	public void updateGroupName(long groupId, String groupName) {
		
		if (db == null) {
			return;
		}
		
		
		ContentValues values = new ContentValues();
		values.put("name", groupName);
		
		if(db.update("groups", values, "id=" + groupId, null) > 0) {
			Group group = mGroupCache.get(groupId);
			if (group != null) {
				group.setName(groupName);
			}
		}
	}
	
	
	/**
	 * Stores the read markers on an existing group row and mirrors them onto the cached group when
	 * a row was updated. There is no insert, so an unknown group is left alone.
	 */
	public void updateGroupLastReadSeq(long groupId, long sequence, long autoId, long unreadSendCount) {
		
		if (db == null) {
			return;
		}
		
		
		ContentValues values = new ContentValues();
		
		values.put("l_r_seq", sequence);
		values.put("l_r_auto",  autoId);
		// A negative unreadSendCount keeps the stored column value.
		if (unreadSendCount >= 0) {
			values.put("unread_send_count", unreadSendCount);
		}
				
		if(db.update("groups", values, "id=" + groupId, null) > 0) {
			Group group = mGroupCache.get(groupId);
			if (group != null) {
				group.setLastReadAutoMessageSequence(autoId);
				group.setLastReadMessageSequence(sequence);
				group.setLastUnreadSendSequence(unreadSendCount);
			}
		}
	}

	
	/**
	 * Answers from mP2pIDCache alone, which only saveP2pChat and getP2pChat fill. Before either
	 * has run, the answer is false even when p2p_chat holds a row for the peer.
	 */
	public boolean isP2pChatExist(long lPeerUin) {
		return mP2pIDCache.get(lPeerUin) != null;
	}
	
	/**
	 * Upserts one p2p_chat row per user with the name, when non-empty, and both read markers, then
	 * records the peer in mP2pIDCache. unread_send_count is not written here.
	 */
	public void saveP2pChat(List<User> users) {

		if (db == null) {
			return;
		}

		try {
			db.beginTransaction();
			for (User user : users) {

				ContentValues values = new ContentValues();

				values.put("id", user.getId());

				if (user.getNickname() != null
						&& !(user.getNickname().equals(""))) {
					values.put("name", user.getNickname());
				}

				values.put("l_r_auto", user.getLastReadMessageAutoId());
				values.put("l_r_seq", user.getLastReadMessageSequence());

				String selectQuery = "SELECT 1 FROM p2p_chat WHERE id='"
						+ user.getId() + "'";
				Log.d(TAG, "saveP2pChat - Select SQL: "+selectQuery);
				Cursor cursor = db.rawQuery(selectQuery, null);
				if (cursor.getCount() > 0) {
					db.update("p2p_chat", values,
							"id='" + Long.toString(user.getId()) + "'", null);
				} else {
					db.insert("p2p_chat", null, values);
				}
				cursor.close();
				// The peer is cached even when the row already existed, so isP2pChatExist turns
				// true after the first save.
				mP2pIDCache.put(user.getId(), user.getId());
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	
	/**
	 * Renames an existing p2p conversation only. A missing row is not created, and an empty
	 * nickname leaves a values set holding just the id, which rewrites the same key.
	 */
	public void updateP2pChat(User user) {
		if (db == null) {
			return;
		}

		try {
			db.beginTransaction();

			String selectQuery = "SELECT 1 FROM p2p_chat WHERE id='"
					+ user.getId() + "'";
			Log.d(TAG, "updateP2pChat - Select SQL: "+selectQuery);
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.getCount() > 0) {
				ContentValues values = new ContentValues();

				values.put("id", user.getId());

				if (user.getNickname() != null
						&& !(user.getNickname().equals(""))) {
					values.put("name", user.getNickname());
				}
				
				db.update("p2p_chat", values,
						"id='" + Long.toString(user.getId()) + "'", null);
				
			} 
			cursor.close();

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	
	/**
	 * Plain update with no insert and no cache change. An unknown peer id changes nothing, and all
	 * three values are always written, including a negative count.
	 */
	public void updateP2pChatLastReadSeq(long id, long sequence, long autoId, long unreadSendCount) {
		if (db == null) {
			return;
		}

		ContentValues values = new ContentValues();

		values.put("l_r_seq", sequence);
		values.put("l_r_auto", autoId);
		values.put("unread_send_count", unreadSendCount);
		db.update("p2p_chat", values, "id=" + id, null);
	}
	
	/**
	 * Returns a new list. For the HashMap used here, values() is a view and not a List, so the
	 * else branch copies it; the Group objects inside are the cached ones, not copies.
	 */
	public List<Group> getGroupsInCache(){
		List<Group> groups = null;
		
		Collection<Group> coll = mGroupCache.values();
		
		if (coll instanceof List) {
			groups = (List<Group>)coll;
		}
		else {
			groups = new ArrayList<Group>(coll);
		}
		
		return groups; 
	}
	
	/**
	 * Serves the cached group and otherwise loads it from the tables. Only found groups are
	 * cached, so each miss for an unknown id queries again.
	 */
	public Group getGroupInCache(long groupId) {
		Group group = mGroupCache.get(groupId);
		
		if (group == null) {
			group = getGroup(groupId);
			// The id check means only a row for exactly this id enters the cache.
			if (group != null && group.getId() == groupId) {
				mGroupCache.put(groupId, group);
			}
		}
		
		
		return group;
	}

	/**
	 * Loads one group with all its member rows; the result is null when no row matches or no
	 * database is open. It does not touch the cache; getGroupInCache stores the result.
	 */
	private Group getGroup(long groupId) {

		if (db == null) {
			return null;
		}
		
		Group group = new Group();

		String selectQuery = "SELECT * FROM groups WHERE id="+groupId;
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
				group.setId(cursor.getLong(cursor.getColumnIndex("id")));
				group.setTeamId(cursor.getLong(cursor.getColumnIndex("company_id")));
				group.setName(cursor.getString(cursor.getColumnIndex("name")));
				group.setLastReadAutoMessageSequence(cursor.getLong(cursor
						.getColumnIndex("l_r_auto")));
				group.setLastReadMessageSequence(cursor.getLong(cursor
						.getColumnIndex("l_r_seq")));
				group.setUnreadSendCount(cursor.getLong(cursor
						.getColumnIndex("unread_send_count")));
				group.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				group.setJoinTime(cursor.getLong(cursor.getColumnIndex("join_time")));
				group.setExitTime(cursor.getLong(cursor.getColumnIndex("exit_time")));
				
				int index = cursor.getColumnIndex("group_type");
				if (index >= 0)
					group.setGroupType(cursor.getInt(index));
				
				index = cursor.getColumnIndex("logo_url");
				if (index >= 0) {
				}
				
				FileLog.log("Loaded single group " + group.getId());

				// There is no exit_time filter, so members who left are loaded too;
				// getGroupMemberIds is where that filter applies.
				String memberQuery = "SELECT  * FROM group_members WHERE group_id ='"
						+ group.getId() + "'";
				Cursor memberCursor = db.rawQuery(memberQuery, null);
				if (memberCursor.moveToFirst()) {
					do {
						GroupMember groupMember = new GroupMember();
						groupMember.setUin(memberCursor.getLong(memberCursor
								.getColumnIndex("id")));
						groupMember.setNickName(memberCursor
								.getString(memberCursor
										.getColumnIndex("group_nickname")));

						groupMember.setIdentity(memberCursor.getInt(memberCursor
								.getColumnIndex("identity")));
						groupMember.setJoinTime(memberCursor.getLong(memberCursor
								.getColumnIndex("join_time")));
						groupMember.setExitTime(memberCursor.getLong(memberCursor
								.getColumnIndex("exit_time")));
						group.insertMember(groupMember);

					} while (memberCursor.moveToNext());
				}
				memberCursor.close();
		}
		else {
			group = null;
		}
			
		cursor.close();
		return group;
	}


	/**
	 * Get all groups from database
	 * 
	 * @return List of Group instances
	 */
	public List<Group> getGroup() {
		// The first call with a database open reads every group and its members, caches them and
		// sets mLoadGrouped; later calls return a copy of the cache values instead of querying
		// again.
		String selectQuery = "SELECT * FROM groups";
		List<Group> groups = new ArrayList<Group>();

		if (db == null) {
			return groups;
		}

		// The db check comes first, so after closeDatabase this returns an empty list even when
		// the cache still holds groups.
		if (mLoadGrouped) {
			groups = getGroupsInCache();
			return groups;
		}
		
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				Group group = new Group();
				group.setId(cursor.getLong(cursor.getColumnIndex("id")));
				group.setTeamId(cursor.getLong(cursor.getColumnIndex("company_id")));
				group.setName(cursor.getString(cursor.getColumnIndex("name")));
				group.setLastReadAutoMessageSequence(cursor.getLong(cursor
						.getColumnIndex("l_r_auto")));
				group.setLastReadMessageSequence(cursor.getLong(cursor
						.getColumnIndex("l_r_seq")));
				group.setUnreadSendCount(cursor.getLong(cursor
						.getColumnIndex("unread_send_count")));
				group.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				group.setJoinTime(cursor.getLong(cursor.getColumnIndex("join_time")));
				group.setExitTime(cursor.getLong(cursor.getColumnIndex("exit_time")));
				int index = cursor.getColumnIndex("group_type");
				if (index >= 0)
					group.setGroupType(cursor.getInt(index));
				
				index = cursor.getColumnIndex("logo_url");
				if (index >= 0) {
				}
				
				FileLog.log("Loaded group " + group.getId());
				
				String memberQuery = "SELECT  * FROM group_members WHERE group_id ='"
						+ group.getId() + "'";
				Cursor memberCursor = db.rawQuery(memberQuery, null);
				if (memberCursor.moveToFirst()) {
					do {
						GroupMember groupMember = new GroupMember();
						groupMember.setUin(memberCursor.getLong(memberCursor
								.getColumnIndex("id")));
						groupMember.setNickName(memberCursor
								.getString(memberCursor
										.getColumnIndex("group_nickname")));

						groupMember.setIdentity(memberCursor.getInt(memberCursor
								.getColumnIndex("identity")));
						groupMember.setJoinTime(memberCursor.getLong(memberCursor
								.getColumnIndex("join_time")));
						groupMember.setExitTime(memberCursor.getLong(memberCursor
								.getColumnIndex("exit_time")));
						group.insertMember(groupMember);

					} while (memberCursor.moveToNext());
				}
				memberCursor.close();

				groups.add(group);
				// Each loaded group replaces any object cached earlier by getGroupInCache, so
				// references to the older object obtained before this call stop receiving cache
				// updates.
				mGroupCache.put(group.getId(), group);
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		// Set even when the table was empty, so an empty cache is then served until
		// clearGroupCache resets the flag.
		mLoadGrouped = true;
		FileLog.log("Group loading over");
		
		return groups;
	}
	
	/**
	 * Reads every p2p_chat row, joins the matching users row for the name and the timestamps, and
	 * records each peer in mP2pIDCache. It builds new User objects rather than using mUserCache,
	 * and logo_url is not read.
	 */
	public List<User> getP2pChat() {

		String selectQuery = "SELECT * FROM p2p_chat";
		List<User> users = new ArrayList<User>();

		if (db == null) {
			return users;
		}

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				User user = new User();
				user.setId(cursor.getLong(cursor.getColumnIndex("id")));
				user.setLastReadMessageSequence(cursor.getLong(cursor
						.getColumnIndex("l_r_seq")));
				user.setLastReadMessageAutoId(cursor.getLong(cursor
						.getColumnIndex("l_r_auto")));
				user.setUnreadSendCount(cursor.getLong(cursor
						.getColumnIndex("unread_send_count")));
				
				// A peer with no users row keeps only its id and read markers.
				String userQuery = "SELECT  * FROM users WHERE id ='"
						+ user.getId() + "'";
				Cursor memberCursor = db.rawQuery(userQuery, null);
				if (memberCursor.moveToFirst()) {
					user.setNickname(memberCursor.getString(memberCursor
							.getColumnIndex("name")));
					user.setTimeStamp(memberCursor.getLong(memberCursor
							.getColumnIndex("timestamp")));
					user.setPicTimeStamp(memberCursor.getLong(memberCursor.getColumnIndex("pic_timestamp")));
					user.setBaseTimeStamp(memberCursor.getLong(memberCursor.getColumnIndex("base_timestamp")));
					user.setInfoTimeStamp(memberCursor.getLong(memberCursor.getColumnIndex("info_timestamp")));
					user.setAddressTimeStamp(memberCursor.getLong(memberCursor.getColumnIndex("address_timestamp")));
					user.setCompanyTimeStamp(memberCursor.getLong(memberCursor.getColumnIndex("company_timestamp")));
				}

				users.add(user);
				mP2pIDCache.put(user.getId(), user.getId());
				memberCursor.close();
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		

		return users;
	}

	/**
	 * A null or empty list is a no-op. With bAll true, identity and join/exit times are written
	 * and each member is inserted into the cached group. With false, only nickname, timestamp and
	 * group id are written, and an existing cached member is updated in place. Nothing happens
	 * when no database is open.
	 */
	public void updateGroupMember(long groupId, List<GroupMember> members, boolean bAll) {
		
		if (members == null || members.size() == 0)
			return;
		
		if (db == null) {
			return;
		}
		
		// When the group is neither cached nor stored, a bare Group holding only its id is built;
		// it is placed in the cache at the end.
		Group group = getGroupInCache(groupId);
		if (group == null) {
			group = new Group();
			group.setId(groupId);
		}
		
		try {
			db.beginTransaction();
			
			for (GroupMember groupMember : members) {
				ContentValues values = new ContentValues();
				values.put("id", groupMember.getUin());
				values.put("group_nickname", groupMember.getNickName());
				values.put("group_id", groupId);
				
				// A zero timestamp keeps the stored member timestamp.
				if (groupMember.getTimeStamp() != 0) {
					values.put("timestamp", groupMember.getTimeStamp());
				}
				
				if (bAll) {
					values.put("identity", groupMember.getIdentity());
					values.put("join_time", groupMember.getJoinTime());
					values.put("exit_time", groupMember.getExitTime());
				}

				String selectQuery = "SELECT 1 FROM group_members WHERE id='"
						+ groupMember.getUin() + "'" + " AND group_id='"
						+ groupId + "'";
				Cursor cursor = db.rawQuery(selectQuery, null);
				if (cursor.getCount() > 0) {
					db.update("group_members", values, "id='"
							+ groupMember.getUin() + "'"
							+ " AND group_id='" + groupId + "'",
							null);
				} else {
					db.insert("group_members", null, values);
				}
				
				cursor.close();
				
				// With bAll false, an existing cached member is found by comparing uins across all
				// member values and is updated in place, keeping its identity and times; otherwise
				// the incoming object is inserted.
				if (!bAll) {
					boolean bFound = false;
					for (GroupMember gm : group.getMembers().values()) {
						if (gm.getUin() == groupMember.getUin()) {
							bFound = true;
							gm.setNickName(groupMember.getNickName());
							gm.setTimeStamp(groupMember.getTimeStamp());
							break;
						}
					}
					
					if (!bFound) {
						group.insertMember(groupMember);
					}
				}
				else{
					group.insertMember(groupMember);
				}
				
			} 
		
			mGroupCache.put(groupId, group);
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * -1 for either time means leave it unchanged. A cached member is created, keyed by uin, when
	 * the group is cached but lacks this member. Nothing happens when no database is open.
	 */
	public void updateGroupMemberTime(long lGroupID, long lUin, long lJoinTime, long lExitTime) {
		if (db == null) {
			return;
		}
		
		GroupMember gmCache = null;
		// getGroupInCache can load the group from the table; if the group is neither cached nor
		// stored, gmCache stays null and only the row is written.
		Group group = getGroupInCache(lGroupID);
		if (group != null) {
			ConcurrentMap<Long, GroupMember> mapGm = group.getMembers();
			for (GroupMember gm : mapGm.values()) {
				if (gm.getUin()== lUin) {
					gmCache = gm;
					break;
				}
			}
			
			if (gmCache == null) {
				gmCache = new GroupMember();
				gmCache.setUin(lUin);
				mapGm.put(lUin, gmCache);
			}
		}
	
		
		try {
			db.beginTransaction();
			
				ContentValues values = new ContentValues();
				
				// For example, join 500 and exit -1 writes and caches only join_time = 500 and
				// keeps the stored exit time.
				if (lJoinTime != -1) {
					values.put("join_time", lJoinTime);
					if (gmCache != null) {
						gmCache.setJoinTime(lJoinTime);
					}
				}
				
				if (lExitTime != -1) {
					values.put("exit_time", lExitTime);
					
					if (gmCache != null) {
						gmCache.setExitTime(lExitTime);
					}
				}

				String selectQuery = "SELECT 1 FROM group_members WHERE id='"
						+ lUin + "'" + " AND group_id='"
						+ lGroupID + "'";
				Cursor cursor = db.rawQuery(selectQuery, null);
				if (cursor.getCount() > 0) {
					db.update("group_members", values, "id='"
							+ lUin + "'"
							+ " AND group_id='" + lGroupID + "'",
							null);
				} else {
					// A new row needs both key columns, which the update path already has in its
					// where clause.
					values.put("id", lUin);
					values.put("group_id", lGroupID);
					db.insert("group_members", null, values);
				}
				
				cursor.close();
				
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Upserts one member's nickname and identity without times, then inserts the member into the
	 * cached group, or into a fresh Group when there is none, and caches that group.
	 */
	public void saveGroupMember(long groupId, GroupMember groupMember) {
		if (db == null) {
			return;
		}
				
		Group group = getGroupInCache(groupId);	
		if (group == null) {
			group = new Group();	
			group.setId(groupId);
			
		}
		
		ContentValues values = new ContentValues();
		values.put("id", groupMember.getUin());
		values.put("group_nickname", groupMember.getNickName());
		values.put("identity", groupMember.getIdentity());
		values.put("group_id", groupId);

		String selectQuery = "SELECT 1 FROM group_members WHERE id='"
				+ groupMember.getUin() + "'" + " AND group_id='"
				+ groupId + "'";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.getCount() > 0) {
			db.update("group_members", values, "id='"
					+ groupMember.getUin() + "'"
					+ " AND group_id='" + groupId + "'",
					null);
		} else {
			db.insert("group_members", null, values);
		}
		
		cursor.close();

		// The caller's GroupMember object is inserted, so it is shared with the cache from then
		// on.
		group.insertMember(groupMember);
		mGroupCache.put(groupId, group);
	}

	/**
	 * Returns uins whose exit_time is below join_time, meaning their latest recorded event is a
	 * join. For example, join 200 and exit 100 is included, while join 100 and exit 200 is not.
	 * Rows with a NULL time, such as those from saveGroupMember, compare as NULL and are left out.
	 */
	public List<Long> getGroupMemberIds(long groupId) {
		String selectQuery = "SELECT * FROM group_members WHERE group_id='" + groupId + "' AND exit_time<join_time";
		List<Long> groupMemberIds = new ArrayList<Long>();
		if (db == null) {
			return groupMemberIds;
		}

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
					groupMemberIds.add(cursor.getLong(cursor
							.getColumnIndex("id")));
		
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		return groupMemberIds;
	}
	
	/**
	 * The first row under DESC holds the largest join time; the result is 0 for no members or no
	 * database. SQLite sorts NULL lowest, so members without a join time do not come first unless
	 * all lack one.
	 */
	public long getLastGroupMemberJoinTime(long groupId) {
		String selectQuery = "SELECT * FROM group_members WHERE group_id="+groupId+ " ORDER BY join_time DESC";
				
		long joinTime = 0;
		if (db == null) {
			return joinTime;
		}

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			joinTime = cursor.getLong(cursor
							.getColumnIndex("join_time"));
		
		}
		
		cursor.close();
		return joinTime;
	}
	
	
	/**
	 * Same pattern as getLastGroupMemberJoinTime, for the newest member timestamp.
	 */
	public long getGroupMemberTimeStamp(long groupId) {
		String selectQuery = "SELECT * FROM group_members WHERE group_id="+groupId+ " ORDER BY timestamp DESC";

		long timeStamp = 0;
		if (db == null) {
			return timeStamp;
		}

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			timeStamp = cursor.getLong(cursor
							.getColumnIndex("timestamp"));
		
		}
		
		cursor.close();
		return timeStamp;
	}

    /**
     * Upserts one member's timestamp; the id parameter is the group id and lUin the member. A new
     * row holds only the two keys and the timestamp.
     */
    public void updateGroupMemberUpdateTimeStamp(long id, long lUin,
                                                 long lTimeStamp) {
        String selectQuery = "SELECT 1 FROM group_members WHERE "
                + "group_id=" + id + " AND id=" + lUin;

        if (db != null) {
            try {
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("timestamp", lTimeStamp);

                Cursor cursor = db.rawQuery(selectQuery, null);
                // 当前没有则插入
                if (cursor.getCount() > 0) {
                    db.update("group_members", values, "group_id="
                            + id + " AND id=" + lUin, null);
                } else {
                    values.put("group_id", id);
                    values.put("id", lUin);
                    db.insert("group_members", null, values);
                }
                cursor.close();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Applies the same key and value to matching notification messages in both message tables,
     * each in its own transaction, so one table can succeed while the other rolls back.
     */
    public void updateAttachment(long lUserUin, String strKey, String strValue) {
        updateGroupAttachment(lUserUin, strKey, strValue);
        updateP2pAttachment(lUserUin, strKey, strValue);
    }

    /**
     * Scans every CHANGE_NOTIFY message, parses its attachment, and rewrites those whose inner
     * JSON names this user under u_u. Any exception, such as unparsable JSON or a non-numeric u_u,
     * lands in the empty catch, so setTransactionSuccessful is skipped and all changes of this
     * call are rolled back.
     */
    private void updateGroupAttachment(long lUserUin, String strKey,
                                       String strValue) {
        if (db != null) {
            try {
                db.beginTransaction();
                String selectQuery = "SELECT * FROM chat_messages"
                        + " WHERE payload_type="
                        + ChatEntry.PayloadType.CHANGE_NOTIFY.ordinal();
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        long lID = cursor.getLong(cursor.getColumnIndex("id"));
                        String strAttach = cursor.getString(cursor
                                .getColumnIndex("attachment"));
                        // In a do-while loop, continue jumps to the moveToNext condition, so
                        // skipped rows still advance the cursor.
                        if (strAttach == null || strAttach.equals("")) {
                            continue;
                        }
                        // mData holds JSON encoded as a string, so it is parsed a second time and
                        // written back as a string. For example, an mData of {"u_u":"42"} with key
                        // "nick" and value "A" becomes {"u_u":"42","nick":"A"} for user 42.
                        JSONObject jsonObject = new JSONObject(strAttach);
                        JSONObject jsonData = new JSONObject(
                                jsonObject.getString("mData"));
                        if (!jsonData.has("u_u")) {
                            continue;
                        }

                        // u_u is stored as text and parsed with Long.valueOf before it is compared
                        // with the uin.
                        if (Long.valueOf(jsonData.getString("u_u")) != lUserUin) {
                            continue;
                        }

                        jsonData.put(strKey, strValue);
                        jsonObject.put("mData", jsonData.toString());

                        ContentValues values = new ContentValues();
                        values.put("attachment",
                                jsonObject.toString());
                        db.update("chat_messages", values, "id="
                                + lID, null);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                db.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * The p2p_chat_messages twin of updateGroupAttachment, with the same rollback on any
     * exception.
     */
    private void updateP2pAttachment(long lUserUin, String strKey,
                                     String strValue) {
        if (db != null) {
            try {
                db.beginTransaction();
                String selectQuery = "SELECT * FROM p2p_chat_messages"
                        + " WHERE payload_type="
                        + ChatEntry.PayloadType.CHANGE_NOTIFY.ordinal();
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        long lID = cursor.getLong(cursor.getColumnIndex("id"));
                        String strAttach = cursor.getString(cursor
                                .getColumnIndex("attachment"));
                        if (strAttach == null || strAttach.equals("")) {
                            continue;
                        }
                        JSONObject jsonObject = new JSONObject(strAttach);
                        JSONObject jsonData = new JSONObject(
                                jsonObject.getString("mData"));
                        if (!jsonData.has("u_u")) {
                            continue;
                        }

                        if (Long.valueOf(jsonData.getString("u_u")) != lUserUin) {
                            continue;
                        }

                        jsonData.put(strKey, strValue);
                        jsonObject.put("mData", jsonData.toString());

                        ContentValues values = new ContentValues();
                        values.put("attachment",
                                jsonObject.toString());
                        db.update("p2p_chat_messages", values, "id="
                                + lID, null);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                db.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * The guard reads as db null, or uin 0, or all three of sex -1, age -1 and an empty nickname,
     * because && binds tighter than ||. Past the guard, a non-empty nickname and any nonzero sex
     * or age are written to the row and to the cached user, if any.
     */
    public void updateUser(long uin, String strNickname, int nSex, int nAge) {
        if (db == null || uin == 0 || nSex == -1 && nAge == -1 && (strNickname == null || strNickname.equals(""))) {
            return;
        }

        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("id", uin);

            String selectQuery = "SELECT * FROM users WHERE id=" + uin;
            Cursor cursor = db.rawQuery(selectQuery, null);
            // getUserInCache can load the user into mUserCache, so an existing row's User object
            // is patched as well.
            User user = getUserInCache(uin);

            if (strNickname != null && !strNickname.equals("")) {
                values.put("name", strNickname);
                if (user != null) {
                    user.setNickname(strNickname);
                }

            }

            if (nSex != 0) {
                values.put("sex", nSex);
                if (user != null) {
                    user.setSex(nSex);
                }
            }

            if (nAge != 0) {
                values.put("age", nAge);
                if (user != null) {
                    user.setAge(nAge);
                }
            }

            if (cursor.getCount() > 0) {
                db.update("users", values, "id=" + uin, null);
            } else {
                db.insert("users", null, values);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileLog.log(e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes logo_url and info_timestamp, not pic_timestamp, and always leaves a cached User
     * behind, creating a bare one when needed. Exceptions are logged through FileLog and roll the
     * transaction back.
     */
    public void updateUserIcon(long uin, String url, long timestamp) {
        if (db == null) {
            return;
        }

        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();

            String selectQuery = "SELECT * FROM users WHERE id=" + uin;
            Cursor cursor = db.rawQuery(selectQuery, null);
            User user = getUserInCache(uin);
            if (user == null) {
                user = new User();
                user.setId(uin);
                mUserCache.put(uin, user);
            }
            values.put("logo_url", url);
            values.put("info_timestamp", timestamp);
            user.setLogoUrl(url);
            user.setInfoTimeStamp(timestamp);

            if (cursor.getCount() > 0) {
                db.update("users", values, "id=" + uin, null);
            } else {
                values.put("id", uin);
                db.insert("users", null, values);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileLog.log(e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Applies a batch of profile updates in one transaction. User type and check type are always
     * written; the address, company, info and base parts are written only when their flag is set.
     * Any exception logs and rolls back the whole batch.
     */
    public void updateUser(List<UserInfoUpdate> list) {
        if (list == null || list.size() == 0 || db == null) {
            return;
        }

        try {
            db.beginTransaction();
            for (UserInfoUpdate info : list) {
                ContentValues values = new ContentValues();
                values.put("id", info.getUin());

                String selectQuery = "SELECT * FROM users"
                        + " WHERE id=" + info.getUin();
                Cursor cursor = db.rawQuery(selectQuery, null);
                User user = getUserInCache(info.getUin());
                if (user == null) {
                    user = new User();
                    user.setId(info.getUin());
                    mUserCache.put(info.getUin(), user);
                }

                values.put("type", info.getUserType());
                values.put("user_check", info.getCheckType());
                user.setUserType(info.getUserType());
                user.setCheckType(info.getCheckType());

                if (info.isAddressUpdated()) {
                    values.put("address_timestamp", info.getAddressTimeStamp());
                    values.put("address_data", info.getAddressData());
                    user.setAddressTimeStamp(info.getAddressTimeStamp());
                    user.setAddressData(info.getAddressData());
                }

                if (info.isCompanyUpdated()) {
                    values.put("company_timestamp", info.getCompanyTimeStamp());
                    values.put("company_data", info.getCompanyData());
                    user.setCompanyTimeStamp(info.getCompanyTimeStamp());
                    user.setCompanyData(info.getCompanyData());
                }

                if (info.isInfoUpdated()) {
                    values.put("info_timestamp", info.getInfoTimeStamp());
                    values.put("info_data", info.getInfoData());
                    // The stored info_data text is parsed into a UserInfo for the cache, while the
                    // row keeps the raw text.
                    UserInfo dataInfo = new UserInfo(info.getInfoData());
                    user.setInfoTimeStamp(info.getInfoTimeStamp());
                    user.setUserInfo(dataInfo);
                }

                if (info.isBaseUpdated()) {
                    values.put("base_timestamp", info.getBaseTimeStamp());
                    values.put("name", info.getName());
                    // A zero sex is replaced by the cached sex, which also changes the caller's
                    // UserInfoUpdate. For example, info sex 0 with cached sex 2 stores and keeps
                    // 2.
                    if (info.getSex() == 0) {
                        info.setSex(user.getSex());
                    }
                    values.put("sex", info.getSex());
                    values.put("age", info.getAge());
                    user.setNickname(info.getName());
                    user.setAge(info.getAge());
                    user.setSex(info.getSex());
                    user.setBaseTimeStamp(info.getBaseTimeStamp());
                }

                if (cursor.getCount() > 0) {
                    db.update("users", values, "id="
                            + info.getUin(), null);
                } else {
                    db.insert("users", null, values);
                }
                cursor.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileLog.log(e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts the picture timestamp and puts the User into mUserCache, whether it was already
     * cached, loaded by getUserInCache, or created bare.
     */
    public void updateUserPicStamp(long uin, long timestamp) {
        if (db == null) {
            return;
        }

        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();

            String selectQuery = "SELECT * FROM users WHERE id=" + uin;
            Cursor cursor = db.rawQuery(selectQuery, null);
            User user = getUserInCache(uin);
            if (user == null) {
                user = new User();
                user.setId(uin);
            }
            values.put("pic_timestamp", timestamp);
            user.setPicTimeStamp(timestamp);
            mUserCache.put(uin, user);
            if (cursor.getCount() > 0) {
                db.update("users", values, "id=" + uin, null);
            } else {
                values.put("id", uin);
                db.insert("users", null, values);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileLog.log(e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts a user's name and logo. For an existing row only non-empty values are written, and
     * the cache is patched only when the user is already in mUserCache, because this reads the map
     * directly instead of calling getUserInCache.
     */
    public void saveUser(User user) {
        if (db == null || user == null) {
            return;
        }

        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("id", user.getId());

            String selectQuery = "SELECT * FROM users WHERE "
                    + "id='" + user.getId() + "'";
            Cursor cursor = db.rawQuery(selectQuery, null);

            // 当前已存在则更新
            if (cursor.getCount() > 0) {
                User userCache = mUserCache.get(user.getId());

                if (cursor.moveToFirst()) {
                    if (user.getNickname() != null
                            && !user.getNickname().equals("")) {
                        values.put("name", user.getNickname());
                        if (userCache != null) {
                            userCache.setNickname(user.getNickname());
                        }
                    }
                    if (user.getLogoUrl() != null
                            && !user.getLogoUrl().equals("")) {
                        values.put("logo_url", user.getLogoUrl());
                        if (userCache != null) {
                            userCache.setLogoUrl(user.getLogoUrl());
                        }
                    }
                }
                // When neither name nor logo is set, the values hold just the id, so the update
                // rewrites the key and nothing else.
                db.update("users", values, "id='" + user.getId()
                        + "'", null);

            } else {// 当前没有则插入
                // A new row gets "" instead of NULL for a missing name or logo. Nothing is added
                // to the cache here; the next getUserInCache loads the row.
                values.put("name", user.getNickname() == null ? ""
                        : user.getNickname());
                values.put("logo_url", user.getLogoUrl() == null ? ""
                        : user.getLogoUrl());
                db.insert("users", null, values);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileLog.log(e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The list form of saveUser with the same per-user rules, all in one transaction; a null or
     * empty list writes nothing.
     */
    public void saveUser(List<User> listUser) {
        if (db == null || listUser == null || listUser.size() == 0) {
            return;
        }

        try {
            db.beginTransaction();
            for (User user : listUser) {
                ContentValues values = new ContentValues();
                values.put("id", user.getId());

                String selectQuery = "SELECT * FROM users WHERE "
                        + "id='" + user.getId() + "'";
                Cursor cursor = db.rawQuery(selectQuery, null);

                // 当前已存在则更新
                if (cursor.getCount() > 0) {
                    User userCache = mUserCache.get(user.getId());

                    if (cursor.moveToFirst()) {

                        if (user.getNickname() != null
                                && !user.getNickname().equals("")) {
                            values.put("name", user.getNickname());
                            if (userCache != null) {
                                userCache.setNickname(user.getNickname());
                            }
                        }
                        if (user.getLogoUrl() != null
                                && !user.getLogoUrl().equals("")) {
                            values.put("logo_url", user.getLogoUrl());
                            if (userCache != null) {
                                userCache.setLogoUrl(user.getLogoUrl());
                            }
                        }
                    }
                    db.update("users", values, "id='" + user.getId()
                            + "'", null);
                } else {// 当前没有则插入
                    values.put("name", user.getNickname() == null ? ""
                            : user.getNickname());
                    values.put("logo_url", user.getLogoUrl() == null ? ""
                            : user.getLogoUrl());
                    db.insert("users", null, values);
                }
                cursor.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileLog.log(e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Serves the cached User and otherwise loads the users row and caches it. It returns null when
     * the user is not cached and there is no database or no row, and misses are not remembered, so
     * they query again.
     */
    public User getUserInCache(long id) {
        User user = mUserCache.get(id);

        if (user == null) {
            // Loading needs mContext when the row belongs to Constant.SUPERAPP_ASSIST_UIN, so init
            // must have run before that lookup.
            if (db != null) {
                String selectQuery = "SELECT * FROM users WHERE "
                        + "id='" + id + "'";
                Cursor cursor = db.rawQuery(selectQuery, null);

                if (cursor.moveToFirst()) {
                    user = new User();
                    user.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    user.setNickname(cursor.getString(cursor
                            .getColumnIndex("name")));
                    user.setLogoUrl(cursor.getString(cursor
                            .getColumnIndex("logo_url")));
                    user.setTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("timestamp")));
                    user.setPicTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("pic_timestamp")));
                    user.setBaseTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("base_timestamp")));
                    user.setInfoTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("info_timestamp")));
                    user.setAddressTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("address_timestamp")));
                    user.setCompanyTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("company_timestamp")));
                    user.setCompanyData(cursor.getString(cursor
                            .getColumnIndex("company_data")));
                    user.setAddressData(cursor.getString(cursor
                            .getColumnIndex("address_data")));
                    user.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
                    user.setAge(cursor.getInt(cursor.getColumnIndex("age")));
                    user.setUserType(cursor.getInt(cursor.getColumnIndex("type")));
                    user.setCheckType(cursor.getInt(cursor.getColumnIndex("user_check")));
                    UserInfo userInfo = new UserInfo(cursor.getString(cursor
                            .getColumnIndex("info_data")));
                    user.setUserInfo(userInfo);
                    // the assistant account always shows the localized assistant name
                    if (user.getId() == Constant.SUPERAPP_ASSIST_UIN) {
                        user.setNickname(mContext
                                .getString(R.string.assistant_name));
                    }
                    // 确保缓存存入
                    mUserCache.put(id, user);
                }
                cursor.close();
            }
        }

        return user;
    }

    /**
     * Upserts group profile updates in one transaction and mirrors them onto cached groups,
     * creating a bare cached Group when none exists. company_id is always written; the extend,
     * base and pic parts only when flagged. An exception logs and rolls back the batch.
     */
    public void updateGroupInfo(List<GroupInfoUpdate> list) {
        if (list == null || list.size() == 0 || db == null) {
            return;
        }

        try {
            db.beginTransaction();
            for (GroupInfoUpdate info : list) {
                ContentValues values = new ContentValues();
                values.put("id", info.getGroupID());

                String selectQuery = "SELECT * FROM groups WHERE "
                        + "id=" + info.getGroupID();
                Cursor cursor = db.rawQuery(selectQuery, null);
                // getGroupInCache may load the group from the table before the cursor is even
                // read.
                Group group = getGroupInCache(info.getGroupID());
                if (group == null) {
                    group = new Group();
                    group.setId(info.getGroupID());
                    mGroupCache.put(info.getGroupID(), group);
                }

                group.setTeamId(info.getCompanyId());
                values.put("company_id", info.getCompanyId());
                if (info.isExtendUpdated()) {
                    values.put("info_timestamp", info.getInfoTimeStamp());
                    values.put("info_data", info.getExtendInfo()
                            .toJSONObject().toString());
                    group.setExtendTimeStamp(info.getInfoTimeStamp());
                }

                if (info.isBaseUpdated()) {
                    values.put("base_timestamp", info.getBaseTimeStamp());
                    group.setIconUrl(info.getGroupBaseInfo().getIconUrl());
                    group.setBaseTimeStamp(info.getBaseTimeStamp());
                    values.put("logo_url", info.getGroupBaseInfo()
                            .getIconUrl());
                }

                // The picture timestamp goes only to the row; the cached group keeps its earlier
                // value.
                if (info.isPicUpdated()) {
                    values.put("pic_timestamp", info.getPicTimeStamp());
                }

                if (cursor.getCount() > 0) {
                    db.update("groups", values, "id="
                            + info.getGroupID(), null);

                } else {
                    db.insert("groups", null, values);
                }

                cursor.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileLog.log(e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns one entry per groups row with the timestamp, pic, base and info stamps. The address
     * and company stamps are not read, because the groups table has no such columns.
     */
    public List<UpdateTimeStamp> getGroupTimeStamp() {
        String selectQuery = "SELECT * FROM groups";
        List<UpdateTimeStamp> listTimeStamp = new ArrayList<UpdateTimeStamp>();

        if (db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst()) {
                    do {
                        UpdateTimeStamp timeStamp = new UpdateTimeStamp();
                        timeStamp.setUin(cursor.getLong(cursor
                                .getColumnIndex("id")));
                        timeStamp.setTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("timestamp")));
                        timeStamp.setPicTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("pic_timestamp")));
                        timeStamp.setBaseTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("base_timestamp")));
                        timeStamp.setInfoTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("info_timestamp")));

                        listTimeStamp.add(timeStamp);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }

        return listTimeStamp;
    }

    /**
     * Returns one entry per users row with all six stamps; an empty list means no rows or no
     * database.
     */
    public List<UpdateTimeStamp> getUserTimeStamp() {
        String selectQuery = "SELECT * FROM users";
        List<UpdateTimeStamp> listTimeStamp = new ArrayList<UpdateTimeStamp>();

        if (db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst()) {
                    do {
                        UpdateTimeStamp timeStamp = new UpdateTimeStamp();
                        timeStamp.setUin(cursor.getLong(cursor
                                .getColumnIndex("id")));
                        timeStamp.setTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("timestamp")));
                        timeStamp.setPicTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("pic_timestamp")));
                        timeStamp.setBaseTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("base_timestamp")));
                        timeStamp.setInfoTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("info_timestamp")));
                        timeStamp.setAddressTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("address_timestamp")));
                        timeStamp.setCompanyTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("company_timestamp")));

                        listTimeStamp.add(timeStamp);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }

        return listTimeStamp;
    }


    /**
     * Queries the users given, in order, and skips those with no row, so the result can be shorter
     * than listUser and must be matched by uin, not by position.
     */
    public List<UpdateTimeStamp> getUserTimeStamp(List<User> listUser) {
        List<UpdateTimeStamp> listTimeStamp = new ArrayList<UpdateTimeStamp>();

        if (db != null && listUser != null) {
            for (User user : listUser) {
                String selectQuery = "SELECT * FROM users WHERE "
                        + "id=" + user.getId();
                Cursor cursor = db.rawQuery(selectQuery, null);

                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        UpdateTimeStamp timeStamp = new UpdateTimeStamp();
                        timeStamp.setUin(cursor.getLong(cursor
                                .getColumnIndex("id")));
                        timeStamp.setTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("timestamp")));
                        timeStamp.setPicTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("pic_timestamp")));
                        timeStamp.setBaseTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("base_timestamp")));
                        timeStamp.setInfoTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("info_timestamp")));
                        timeStamp.setAddressTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("address_timestamp")));
                        timeStamp.setCompanyTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("company_timestamp")));

                        listTimeStamp.add(timeStamp);
                    }
                }

                cursor.close();
            }

        }

        return listTimeStamp;
    }

    /**
     * Always returns an object with the uin set. Without a row or a database, its stamps keep the
     * UpdateTimeStamp defaults, so callers cannot tell a missing user from one with stored zeros.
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
     * The same lookup as getUserTimeStampSingle, wrapped in a list that always holds exactly one
     * element.
     */
    public List<UpdateTimeStamp> getUserTimeStamp(long uid) {
        ArrayList<UpdateTimeStamp> listTimeStamp = new ArrayList<UpdateTimeStamp>();
        UpdateTimeStamp uts = new UpdateTimeStamp();
        uts.setUin(uid);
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
        // Returns notices of the group with operation_state 0 whose window holds the current time,
        // both bounds exclusive. There is no ORDER BY.
        List<NoticeItem> listItems = new ArrayList<>();
        if (db != null) {
            // The current time is in seconds, so begin_time and end_time must be in seconds. For
            // example, at 1000 a notice with begin 900 and end 1100 is returned, while one
            // beginning at 1000 is not.
            long lCurTime = System.currentTimeMillis()/1000;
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
     * Returns every stored notice of the group, whatever its state or time window, newest publish
     * time first.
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
     * Upserts notices in one transaction; a null list or a closed database writes nothing. Fields
     * come from mEntry and mDigest when those are set.
     */
    public void saveNotices(long lGroupID, List<NoticeItem> list) {
        if (db != null) {
            if (list != null) {
                try {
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

                        // Notices are matched on group_id plus record_id. Both are also in the
                        // values, so an update rewrites the key with the same numbers.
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
     * Inserts a new application with its status. An existing application with the same object id
     * is overwritten only under the condition below, and has_been_read is not written here.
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
        // application_status is put only for the insert, so an overwrite of an existing row keeps
        // the stored status; updateApplicationStatus and the ByObjectId variant change it.
        if (cursor.getCount() > 0) {
            // an existing application is only overwritten by status 1 or 2
            if(joinGroupApplication.getStatus() == 1
                    || joinGroupApplication.getStatus() == 2)
            {
                db.update("group_verification", values, "object_id="+ joinGroupApplication.getObjectId(), null);
            }
        }else{
            // A new row starts with has_been_read unset until markApplicationRead sets it to 1.
            values.put("application_status", joinGroupApplication.getStatus());
            db.insert("group_verification", null, values);
        }
        cursor.close();
    }

    /**
     * Changes status and approval text of an existing application only; an unknown object id
     * inserts nothing.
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
     * Matches on group_id, so every application row of the group, of any type, gets this status
     * and object id.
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

    /**
     * Status-only update by object id; nothing is inserted when no row matches.
     */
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

    /**
     * Sets has_been_read to 1, which readJoinGroupApplicationFromCursor turns into true.
     */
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
     * Returns the stored status of the first matching row, 99 when no database is open, and 3 when
     * no row matches. There is no ORDER BY, so with several rows the one SQLite yields first
     * decides.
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
     * The application with the highest sequence_id of this type, or null.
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
     * As getTopApplication, narrowed to one group.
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
     * Pages backward by sequence_id. For example, beforeSeqId 30 with limit 10 returns up to ten
     * applications with sequence 29 and lower, newest first.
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

    /**
     * The inverse of saveNewGroupApplication's mapping; has_been_read counts as true for any
     * nonzero value.
     */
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
        joinGroupApplication.setHasBeenRead(cursor.getInt(cursor.getColumnIndex("has_been_read")) != 0);
        return joinGroupApplication;
    }

    /**
     * Rebuilds a notice as a digest plus a ChatEntry. The four time and id columns are read as
     * text and parsed with Long.valueOf, so they must hold numbers, which saveNotices writes from
     * mDigest.
     */
    private NoticeItem readNoticeItemFromCursor(Cursor cursor){
        NoticeItem item = new NoticeItem();
        item.mDigest = new NoticeDigest();
        // record_id fills both the digest's record id and the entry's id.
        item.mDigest.setRecID(Long.valueOf(cursor.getString(cursor.getColumnIndex("record_id"))));
        item.mDigest.setPublishTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("pub_time"))));
        item.mDigest.setBeginTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("begin_time"))));
        item.mDigest.setEndTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("end_time"))));
        item.mEntry = new ChatEntry();
        item.mEntry.setText(cursor.getString(cursor.getColumnIndex("text")));
        if (item.mEntry.getText() == null) {
            item.mEntry.setText("");
        }
        item.mEntry.setMessageType(ChatEntry.MessageType.fromInteger(cursor.getInt(cursor.getColumnIndex("type"))));
        item.mEntry.setPayloadType(ChatEntry.PayloadType.fromInteger(cursor.getInt(cursor.getColumnIndex("payload_type"))));
        item.mEntry.setUin(cursor.getLong(cursor.getColumnIndex("uin")));
        item.mEntry.setId(cursor.getLong(cursor.getColumnIndex("record_id")));
        item.mEntry.setOperationResult(cursor.getInt(cursor.getColumnIndex("operation_state")));
        item.mEntry.setAttachment(cursor.getString(cursor.getColumnIndex("attachment")));
        return item;
    }

    /**
     * An inner, non-static class, so each instance holds a reference to this ChatStorage. uniqueId
     * is the attach_sentence row id used by removeSentence.
     */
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
     * 加载朋友圈最近阅读数据
     */
    public boolean loadFeelingReadInfo() {
        // Adds every stored row to mFeelReadInfoCache without clearing it first, so entries loaded
        // for an earlier account stay until clearFeelingReadCache runs. It returns false only when
        // no database is open.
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
     * Reads the cache only, never the table, so it returns null until loadFeelingReadInfo or
     * updateUserFeelingReadInfo has filled the entry.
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
        // Stores a non-empty sentence under a new id from a counter and returns it as an item, or
        // null when no database is open, the sentence is empty, or the insert fails.
        if (db == null) {
            return null;
        }
        if (sentence == null || sentence.isEmpty()) {
            return null;
        }

        SentenceItem item = new SentenceItem();
        SharedPreferences sp = mContext.getSharedPreferences("unique_id_4_sentences", Context.MODE_PRIVATE);
        // The counter lives in SharedPreferences, not in the per-uin database, so ids keep rising
        // across accounts. For example, a stored 5 gives this sentence id 6 and saves 6.
        long id = sp.getLong("k_sentence_unique_id", 0);
        id++;
        sp.edit().putLong("k_sentence_unique_id", id).apply();
        item.setSentence(sentence);
        item.setUniqueId(id);
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("uin", SupperAppDoctorUtils.getAccountId());
        values.put("sentence", sentence);
        // The counter is saved before the insert, so a failed insert still uses up that id.
        if (-1 == db.insert("attach_sentence", null, values)) {
            return null;
        }
        return item;
    }

    /**
     * Deletes by the item's id and the current account id, so an item loaded under a different
     * account id matches nothing.
     */
    public void removeSentence(SentenceItem item) {
        db.delete("attach_sentence", "id=" + item.getUniqueId() + " AND uin=" + SupperAppDoctorUtils.getAccountId(), null);
    }

    /**
     * Returns the current account's sentences with the highest id first, which is the newest,
     * since ids only grow.
     */
    public List<SentenceItem> loadSentences() {
        List<SentenceItem> sentenceItemList = new ArrayList<SentenceItem>();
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
        // Upserts the last read time and then caches the passed object, replacing any earlier
        // entry for that uin.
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
            mFeelReadInfoCache.put(info.getUin(), info);
            cursor.close();
        }
    }

    /**
     * 更新用户朋友圈最近阅读时间
     */
    public void updateUserFeelingReadInfo(long uin) {
        // Stamps the read time in milliseconds, unlike the notice window, which is compared in
        // seconds.
        FeelingReadInfo info = new FeelingReadInfo();
        info.setUin(uin);
        info.setLastReadTime(System.currentTimeMillis());
        updateUserFeelingReadInfo(info);
    }

    //会话免打扰
    public boolean updateOrInsertConversationConfig(ConversationConfig conversationConfig) {
        // Updates the switch when a row for the id exists and inserts one otherwise. The result is
        // true whenever a cursor was obtained, and the outcome of the update or insert itself is
        // not checked.
        boolean success = false;
        if (db != null) {
            Cursor cursor = getCursorByQueryConversationConfig(conversationConfig.getID());
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ContentValues contentValues = new ContentValues();
                            contentValues.put("switch_donot_disturb", conversationConfig.getSwitchDonotDisturb());

                    String whereClause = "id=?";
                    String whereArgs[] = {String.valueOf(conversationConfig.getID())};
                    // The id is bound as a where argument, so the update matches exactly the row
                    // the lookup found.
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

    /**
     * Returns an open cursor that the caller must close, or null when no database is open.
     */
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
     * Returns the stored config for the id, or null when there is no row or no database; the
     * cursor is closed in both cases.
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
