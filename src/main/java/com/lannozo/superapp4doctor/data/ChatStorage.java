package com.lannozo.superapp4doctor.data;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A singleton store that keeps one SQLite database per user uin, plus in-memory caches of users,
 * groups, one-to-one session ids, feeling-log read info and attach sentences. As the DatabaseImpl
 * listener, it receives onCreate and onUpgrade with the open connection. Use order is init, then
 * openDatabase, then reads and writes through db.
 */
public class ChatStorage implements DatabaseImpl.OnDatabaseImplListener {
    private static final String TAG = ChatStorage.class.getSimpleName();

    // 数据库名称和版本号
    private static final String DB_NAME = "byb_med_chat_db";
    /**
     * Any change to this number makes onUpgrade drop and recreate every table. That discards all
     * locally stored messages, groups, users, archives and settings for that user, and oldVersion
     * and newVersion are never checked. A schema edit must still raise the number, because
     * onCreate runs only for a database file that does not exist yet. Every table created in
     * onUpgrade must also be dropped there first, or a later upgrade fails because the table
     * already exists.
     */
    private static final int DB_VERSION = 22;

    private DatabaseImpl mDatabaseImpl;
    private SQLiteDatabase db;

    // USERS表名称以及所有字段名称
    private static final String TABLE_USERS = "users";
    /**
     * These column-name constants are shared by several tables. Renaming one changes that column
     * in every table that uses it, and existing files only pick up the change through a DB_VERSION
     * bump.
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
     * An id declared INTEGER PRIMARY KEY is the SQLite rowid. Inserting an id that already exists
     * conflicts instead of adding a second row. The same holds for every table below that declares
     * id this way.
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
    private static final String COL_JOIN_TIME = "join_time";
    private static final String COL_EXIT_TIME = "exit_time";
    private static final String COL_COMPANY_ID = "company_id";
    private static final String COL_STATUS = "status";
    private static final String COL_LAST_READ_SEQ = "l_r_seq";
    private static final String COL_LAST_READ_AUTOID = "l_r_auto";
    private static final String COL_UNREAD_SEND_COUNT = "unread_send_count";
    private static final String COL_GROUP_TYPE = "group_type";
    /**
     * The stored column name is last_syn_server_time. Only the patient_archives table declares it;
     * the groups table does not.
     */
    private static final String COL_LAST_UPDATE_TIME = "last_syn_server_time";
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
     * The composite key (id, group_id) allows the same user id once per group, so a member of
     * three groups has three rows here. Inserting an existing pair again conflicts.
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
    private static final String COL_RECORD_ID = "record_id";
    private static final String COL_OPERATION_STATE = "operation_state";
    private static final String COL_ATTACHMENT = "attachment";
    private static final String COL_AUTO_ID = "auto_id";
    private static final String COL_SEQUENCE_ID = "sequence_id";
    private static final String COL_LOCAL_ID = "local_id";
    private static final String COL_PREVIOUS_SEQ_ID = "previous_seq_id";

    /**
     * The id column is the rowid. auto_id, sequence_id, local_id and previous_seq_id are separate
     * plain integer columns with no uniqueness constraint.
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
    private static final String COL_PEER_UIN = "peer_uin";
    /**
     * This has the same layout as chat_messages, except that group_id and visible are replaced by
     * peer_uin.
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
    private static final String COL_READ_TIME = "last_read_time";
    private static final String CREATE_TABLE_READ_FEELING_INFO = "CREATE TABLE " +
            TABLE_LAST_READ_FEELING_INFO + "(" +
            COL_ID + " INTEGER PRIMARY KEY," +
            COL_READ_TIME + " INTEGER)";

    // ATTACH_SENTENCE TABLE表名称和所有字段名称
    private static final String TABLE_ATTACH_SENTENCE = "attach_sentence";
    private static final String COL_SENTENCE = "sentence";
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
     * type is declared TEXT in this table, while the other tables declare it INTEGER.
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
     * This table has no primary key, so id repeats with one row for each photo URL of the same
     * record.
     */
    private static final String CREATE_TABLE_MEDICAL_RECORD_PHOTO_LIST = "CREATE TABLE " +
            TABLE_MEDICAL_RECORD_PHOTO_LIST + "(" +
            COL_ID + " INTEGER," +
            COL_FILE_URL + " TEXT)";

    // 会话配置 TABLE表名称和所有字段名称
    private static final String TABLE_CONVERSATION_CONFIG = "conversation_config";
    private static final String COL_SWITCH_DONOT_DISTURB = "switch_donot_disturb";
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
     */
    private volatile boolean mLoadGrouped = false;

    public void clearUserCache(){
        // Only the in-memory copies are dropped; rows in the users table stay.
        mUserCache.clear();

    }

    /**
     * Resetting the flag along with the map makes the next group load run again, instead of
     * treating the now empty cache as already loaded.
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
        // The instance is created lazily on the first call. It holds no Context and no open
        // database until init and openDatabase are called.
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
        mContext = context;
        // Returns false when context is null. The null is stored anyway, replacing any earlier
        // Context.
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
        // The Context is dropped before the database is closed, so init must be called again
        // before a later openDatabase.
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
        // closeDatabase and uninit leave mUin untouched, so a later call with the same uin does
        // not reopen, and db stays null.
        if (mUin != lUin) {
            mUin = lUin;

            // The previous user's connection is closed before the next file is opened, so at most
            // one user database is held at a time.
            closeDatabase();


            // Each user has a separate database file, e.g. uin 10086 gives
            // "10086_byb_med_chat_db". mContext must already have been set by init.
            mDatabaseImpl = new DatabaseImpl(mContext, getDataBaseName(lUin, DB_NAME), DB_VERSION, this);
            if (mDatabaseImpl != null) {
                // The connection kept in db is shared by all later reads and writes until
                // closeDatabase sets it back to null.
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

        // Nothing happens when no database is open, so repeated calls do no harm. Only the
        // connection is released; mUin and the in-memory caches keep their contents.
        if (mDatabaseImpl != null) {
            mDatabaseImpl.close();
            mDatabaseImpl = null;
            db = null;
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
        // For example, uin 42 and name "byb_med_chat_db" give "42_byb_med_chat_db". A negative uin
        // keeps its minus sign in the file name.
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
}
