/*
 * Holds app-wide constants: intent extra keys and actions, activity request and result codes,
 * report event names, image limits, storage paths, date patterns and fixed ids. Nearly all are
 * compile-time constants, which the compiler copies into each use site, so reading them never
 * initializes this class. The exceptions are TYPE_BIND, TYPE_UNBIND, the three path strings and
 * the two raw image sizes. These get their values when the class initializes, and the paths read
 * the application context at that moment. Two nested classes group the edit-screen request codes
 * and the video or voice chat extra keys.
 */
package com.lannozo.superapp4doctor;

import com.tencent.qhcommlib.os.PackageUtils;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

public class Constant {
    public final static int BRIEF_TEXT_LENGTH = 32;

    public final static String DOC_WECHAT_PUB_URL = "http://weixin.qq.com/r/G0wIEGvE7jaRrS9z9xkJ";

    /**
     * Each prefix is two letters plus an underscore, three characters in all, so substring(3)
     * strips it from a prefixed key.
     */
    public final static String COMMENT_OBJECT_JH = "JH_";
    public final static String COMMENT_OBJECT_YZ = "YZ_";
    public final static String COMMENT_OBJECT_ZC = "ZC_";

    /**
     * This id and the others like it exceed the int range, so they are long and written with the L
     * suffix.
     */
    public final static long SUPERAPP_ASSIST_UIN = 142972206092208591L;

    /**
     * Two consecutive category ids, 67782 and 67783, kept as long so they compare directly with
     * other long ids.
     */
    public final static long DATA_PERFECTION_DISEASE_CATEGORY = 67782L;
    public final static long DATA_PERFECTION_DISEASE_CATEGORY_CAI = 67783L;

    public final static String MAT_APPKEY = "YOUR_MTA_APP_KEY";

    public final static int TYPE_UNKNOWN = 0;
    public final static int TYPE_URL = 0;
    /**
     * Derived from TYPE_URL, giving 1, so changing TYPE_URL shifts this value too.
     */
    public final static int TYPE_LOCAL_URI = TYPE_URL + 1;

    public final static int IMAGE_MAX_WIDTH = 110;
    public final static int IMAGE_MAX_HEIGHT = 178;
    public final static int SCALE_IMAGE_MAX_WIDTH = 40;
    /**
     * Follows IMAGE_MAX_HEIGHT: 178 * 3 / 8 is 534 / 8, which integer division truncates to 66,
     * not 66.75.
     */
    public final static int SCALE_IMAGE_MAX_HEIGHT = IMAGE_MAX_HEIGHT * 3 / 8;
    public final static String IMAGE_STREAM = "image_stream";
    public final static int MAX_IMAGE = 9;
    public final static String SELECT_IMAGE_PREFIX = "select_image_prefix";
    public final static String SELECT_IMAGE_COUNT = "select_image_count";

    /**
     * 12288 is 0x3000, so this code is 0x3010. It sits beside the other 0x3000-range request codes
     * and equals none of them.
     */
    public final static int REQUEST_CODE_FORWARD_MESSAGE = 12288 + 16;

    /**
     * Both are relative names without a leading slash, so a base directory must be joined in front
     * of them.
     */
    public static final String PATH_IMAGES = "images";
    public static final String PATH_QRCODE = "qrcode.png";

    public static final String KEY_UIN = "k_uin";

    // patient relationship
    public final static int PATIENT_RELATIONSHIP_ME = 0;
    public final static int PATIENT_RELATIONSHIP_FAMILY = 1;

    public final static String wechat_pub_url = "wechat_pub_url";

    /**
     * These kinds run from 0 to 2, while FRIEND_ADD and FRIEND_DEL below reuse 0 and 1. One switch
     * cannot list labels from both sets, because the repeated values would be duplicate case
     * labels.
     */
    public static final int NOTIFY_FRIEND_ADD = 0x0;
    public static final int NOTIFY_FRIEND_AGREE = 0x1;
    public static final int NOTIFY_FRIEND_DEL = 0x2;

    public static final int STATUS_DELETED = 1;

    public static final int TYPE_P2P_SESSION = 1;

    public static final int FRIEND_ADD = 0x0;
    public static final int FRIEND_DEL = 0x1;

    /**
     * Only the top bit is set, so as a long this is Long.MIN_VALUE and negative. Test for it with
     * a bitwise AND, not with a sign or size comparison.
     */
    public static final long CONTACT_LIST_NEW_FRIEND_FLAG = 0x8000000000000000L;

    /**
     * Declared long rather than int, so it needs a cast wherever an int menu id is expected.
     */
    public final static long MENU_ITEM_SAVE_PICTURE = 0x1L;

    /**
     * A sender and a receiver see the same extra only if both use the same key string, so pass
     * these constants rather than retyping the text.
     */
    public final static String INTENT_EXTRA_CONTEXT_LIST_ODER = "context_list_order";
    public final static String INTENT_EXTRA_PICTURE = "pic_uri";
    public final static String INTENT_EXTRA_UIN = "uin";
    public final static String INTENT_EXTRA_PHONE_NUMBER = "phone_number";
    public final static String INTENT_EXTRA_TOKEN = "token";
    public final static String INTENT_EXTRA_NATION_ID = "nation_id";
    public final static String INTENT_EXTRA_SICK_DESC = "sick_desc";
    public final static String INTENT_EXTRA_JUMP_TO_TAB = "jump_to_tab";
    public final static String INTENT_EXTRA_ADVICE_PHONE = "advice_phone";
    public final static String INTENT_EXTRA_CONVERSATION_ID = "conversation_id";
    public final static String INTENT_EXTRA_CONVERSATION_TYPE = "conversation_type";
    public final static String INTENT_EXTRA_CONVERSATION_NAME = "conversation_name";
    public final static String INTENT_EXTRA_LATEST_AUTO_ID = "latest_auto_id";
    public final static String INTENT_EXTRA_READ_AUTO_ID = "read_auto_id";
    public final static String INTENT_EXTRA_LATEST_SEQ_ID = "latest_seq_id";
    public final static String INTENT_EXTRA_READ_SEQ_ID = "read_seq_id";
    public final static String INTENT_EXTRA_PICTURE_LIST = "pic_list";
    public final static String INTENT_EXTRA_SELECTED = "selected";
    public final static String INTENT_EXTRA_SELECTOR = "selector";
    public final static String INTENT_EXTRA_IMAGE_SRC_TYPE = "image_src_type";
    public final static String INTENT_EXTRA_WEIBO_ERRCODE = "weibo_errcode";
    public final static String INTENT_EXTRA_PASSWORD = "password";
    public final static String INTENT_EXTRA_REALNAME = "realname";
    public final static String INTENT_EXTRA_USERNAME = "username";
    public final static String INTENT_EXTRA_PHONE = "phone";
    public final static String INTENT_EXTRA_OBJECT_ID = "object_id";
    public final static String INTENT_EXTRA_GROUP_TYPE = "group_type";
    public final static String INTENT_EXTRA_GROUP_NAME = "group_name";
    public final static String INTENT_EXTRA_GROUP_ID = "group_id";
    public final static String INTENT_EXTRA_GROUP_JOIN_MEMBERS = "group_join_members";
    public final static String INTENT_EXTRA_GROUP_JOIN_TIME = "group_join_time";
    public final static String INTENT_EXTRA_GROUP_CREATOR_UIN = "group_creator_uin";
    public final static String INTENT_EXTRA_GROUP_CREATOR_NAME = "group_creator_name";
    public final static String INTENT_EXTRA_GROUP_MEMBER_TYPE = "group_member_type";
    public final static String INTENT_EXTRA_GROUP_MEMBER_LIST = "group_member_list";
    public final static String INTENT_EXTRA_TEAM_NAME = "team_name";
    public final static String INTENT_EXTRA_TEAM_ID = "team_id";
    public final static String INTENT_EXTRA_ZONE = "zone";
    public final static String INTENT_EXTRA_SMS_TOKEN = "sms_token";
    public final static String INTENT_EXTRA_PATIENT_IDENTITY = "patient_id";
    public final static String INTENT_EXTRA_ACTION_TYPE = "action_type";
    public final static String INTENT_EXTRA_STATUS_LIST = "status_list";
    public final static String INTENT_EXTRA_APPLICATION_STATUS = "application_status";
    public final static String INTENT_EXTRA_UIN_SET = "uin_set";
    public final static String INTENT_EXTRA_IS_ADMIN = "admin";
    public final static String INTENT_EXTRA_IS_MINE_CREATOR = "mine_creator";
    public final static String INTENT_EXTRA_IS_CREATOR = "creator";
    public final static String INTENT_EXTRA_IS_SERVICE = "service";
    public final static String INTENT_EXTRA_IS_PATIENT = "is_patient";
    public final static String INTENT_EXTRA_IS_P2P_GROUP = "is_p2p_group";
    public final static String INTENT_EXTRA_IMAGES_PATH = "images_path";
    public final static String INTENT_EXTRA_SYNC_ADVICE = "sync_advice";
    public final static String INTENT_EXTRA_FAILED_PREVIOUS = "login_failed";
    public final static String INTENT_EXTRA_GROUP_JOINED = "joined_group";
    public final static String INTENT_EXTRA_FROM_MY_TEAM = "from_my_team";
    public final static String INTENT_EXTRA_PICK_MESSAGE = "pick_message";
    public final static String INTENT_EXTRA_CLASS_NAME = "class_name";
    /**
     * Holds the same string as INTENT_EXTRA_GROUP_TYPE, so both names read and write one slot in
     * an Intent.
     */
    public final static String INTENT_EXTRA_GROUP_VIEWPOINT = "group_type";

    // 以下为请求码和结果码定义
    public final static int REQUEST_CODE_PHOTO_SELECTOR = 0x1001;
    /**
     * The hex codes 0x1001 through 0x100d, spread across this class, are all distinct. A new code
     * must avoid them, because onActivityResult tells results apart only by this number.
     */
    public final static int REQUEST_CODE_PHOTO_CLIP = 0x1008;
    public final static int REQUEST_CODE_SHOW_MINE_DETAIL = 0x1009;
    public final static int REQUEST_CODE_SHOW_CONTACTS_DETAIL = 0x100a;
    public final static int REQUEST_CODE_SHOW_CONTACTS_SELECTOR = 0x100b;

    /**
     * The results run from 0 to 4, plus -2 for a wrong phone number, which keeps that case apart
     * from the positive sequence.
     */
    public final static int RESULT_SUCCESS = 0;
    public final static int RESULT_FAILED = 1;
    public final static int RESULT_TIMEOUT = 2;
    public final static int RESULT_RETURN_3RD_PARTY = 3;
    public final static int RESULT_OPEN_BYB = 4;
    public final static int RESULT_FAILED_WRONG_PHONE = -2;

    public final static int REQUEST_CODE_SHOW_SHARE_DIALOG = 0x2001;

    public final static String APP_ID = "YOUR_WECHAT_APP_ID";
    public final static String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    public final static String QQ_OPEN_APP_ID = "YOUR_QQ_APP_ID";
    public final static String WEIBO_OPEN_APP_ID = "YOUR_WEIBO_APP_KEY";

    /**
     * Action strings follow no single pattern: some are dotted with an .action suffix, some are
     * plain words and some are upper-case names. A receiver matches only the exact string, so
     * always reference the constant.
     */
    public final static String INTENT_ACTION_ADD_FRIEND = "friend.add.action";
    public final static String INTENT_ACTION_SHOW_MY_TEAM = "myteam.show.action";
    public final static String INTENT_ACTION_HIDE_PATIENT_SETTING = "hide_patient_setting.action";
    // 启动新开的对话
    public final static String INTENT_ACTION_OPEN_CHAT = "open_chat";
    // 启动会话列表中，已存在的对话
    public final static String INTENT_ACTION_START_CONVERSATION = "conversation.start.action";
    public final static String INTENT_ACTION_CONVERSATION_ADDED = "conversation_added";
    public final static String INTENT_ACTION_CONVERSATION_REMOVED = "conversation_removed";
    public final static String INTENT_ACTION_SELF_LOGO_UPDATED = "self_logo_updated";

    public final static String INTENT_ACTION_APPOINTMENT_READY = "appointment_ready.action";
    public final static String INTENT_ACTION_APPOINTMENT_LOADED = "INTENT_ACTION_APPOINTMENT_LOADED";
    public final static String INTENT_ACTION_CONTACT_LOADED = "INTENT_ACTION_CONTACT_LOADED";
    public final static String INTENT_ACTION_APPOINTMENT_TIME = "appointment_time.action";
    public final static String INTENT_ACTION_GROUP_MEMBER_CHANGED = "group_member_changed";
    public final static String INTENT_ACTION_GROUP_MEMBER_EXITED = "group_member_exited";
    public final static String INTENT_ACTION_GROUP_NAME_CHANGED = "group_name_changed";
    public final static String INTENT_ACTION_MAIN_ACTIVITY = "main_activity.broadcast.action";
    /**
     * Only this action and INTENT_ACTION_ALARM carry the app's package name as a prefix.
     */
    public final static String INTENT_ACTION_NOTIFICATION = "com.lannozo.superapp4doctor.notification";
    public final static String INTENT_ACTION_LOGOFF = "logoff";
    public final static String INTENT_ACTION_SHARE_WEIBO_IMAGE = "share_weibo_image";
    public final static String INTENT_ACTION_SHARE_WEIBO_WEB = "share_weibo_web";
    public final static String INTENT_ACTION_ALARM = "com.lannozo.superapp4doctor.alarm_action";
    public final static String INTENT_ACTION_IMAGE_SELECT_STATE = "image_select_state";
    public final static String INTENT_ACTION_DEL_PIC = "pic.del.action";
    public final static String INTENT_ACTION_USER_INFO_CHANGED = "INTENT_ACTION_USER_INFO_CHANGED";
    public final static String INTENT_ACTION_PATIENT_RELATIONSHIP_CHANGED = "patient_relation_changed.broadcast.action";
    public final static String INTENT_ACTION_NATION_ID_CHANGED = "nation_id_changed.broadcast.action";
    public final static String INTENT_ACTION_GROUP_CONFIG_CHANGED = "changed.group.config.action";

    /**
     * P2P is 1 and group is 0; TYPE_P2P_SESSION above also uses 1.
     */
    public final static int CONVERSATION_P2P = 1;
    public final static int CONVERSATION_GROUP = 0;
    public final static int CONVERSATION_GROUP_INFO_NOTICE = 3;

    public final static int TYPE_SERVICE_GROUP_CHAT = 5;
    public final static int TYPE_OPEN_GROUP_CHAT = 6;

    /**
     * These are not final and so not compile-time constants. They cannot serve as switch case
     * labels, and any code may reassign them. They receive 2 and 1 in the static block below.
     */
    public static int TYPE_BIND;
    public static int TYPE_UNBIND;

    public final static int SEX_UNKNOWN = 0;
    public final static int SEX_MALE = 1;
    public final static int SEX_FEMALE = 2;

    public final static long DOCTOR_CAIXIANGDONG_UIN = 143228639388236134L;
    public final static long DOCTOR_CAI_SHOW_UIN = 143566801805234866L;
    public final static long DOCTOR_GROUP_ID = 142979554867323593L;

    /**
     * These keys share the k_ prefix with KEY_UIN above.
     */
    public final static String KEY_GROUP_ID = "k_group_id";
    public final static String KEY_GROUP_NAME = "k_group_name";
    public final static String KEY_PICTURE_ID = "k_pic_id";
    public final static String KEY_PICTURE = "k_pic";
    public final static String KEY_URL = "k_url";
    public final static String KEY_TYPE = "k_type";
    public final static String KEY_LIST = "k_list";

    public final static String INTENT_EXTRA_BUNDLE = "BUNDLE";

    public final static String INTENT_EXTRA_TAB_1 = "tab_1";
    public final static String INTENT_EXTRA_TAB_2 = "tab_2";
    public final static String INTENT_EXTRA_TAB_3 = "tab_3";
    public final static String INTENT_EXTRA_OPEN_MESSAGE_TAB = "open_message_tab";
    public final static String INTENT_EXTRA_TITLE = "title";

    public final static String INTENT_EXTRA_NOTIFICATION_ID = "notification_id";
    /**
     * The notification extras use short keys such as ntype, nc and nt, so sender and receiver
     * agree only when both use these constants.
     */
    public final static String INTENT_EXTRA_NOTIFICATION_TYPE = "ntype";
    public final static String INTENT_EXTRA_NOTIFICATION_CONTENT = "nc";
    public final static String INTENT_EXTRA_NOTIFICATION_TIME = "nt";
    public final static String INTENT_EXTRA_OPEN_ID = "open_id";
    public final static String INTENT_EXTRA_NOTIFICATION_URL = "nurl";
    public final static String INTENT_EXTRA_NOTIFICATION_ACTION_ID = "nacid";
    public final static String INTENT_EXTRA_NOTIFICATION_POSITION = "nvpos";
    public final static String INTENT_EXTRA_NOTIFICATION_ADVICE_ID = "naid";
    public final static String INTENT_EXTRA_NOTIFICATION_INDEX = "nindex";

    /**
     * In the value, each WEIBO_ tag carries a weibo_ prefix and each WX_ tag carries none.
     */
    public final static String WEIBO_REQUEST_SHARE_QRCODE = "weibo_share_qrcode";
    public final static String WEIBO_REQUEST_SHARE_WEB = "weibo_share_web";
    public final static String WX_REQUEST_SHARE_QRCODE = "share_qrcode";
    public final static String WX_REQUEST_SHARE_WEB = "share_web";
    public final static String WX_REQUEST_MY_TEAM = "from_my_team";
    public final static String WX_REQUEST_CREATE_TEAM = "from_create_team";


    // 请求号码
    public final static int REQUEST_CODE_PICK_MESSAGE = 0x3004;

    // 长按对话Item操作的ID
    public static final int POPMENU_ITEM_COPY = 2;
    /**
     * The popup menu ids here run from 2, set by POPMENU_ITEM_COPY, to 5.
     */
    public static final int POPMENU_ITEM_ADD_QUICK_WORDS = 3;
    public static final int POPMENU_ITEM_ADD_MEDICAL_RECORD = 4;
    public static final int POPMENU_ITEM_FORWARD_MESSAGE = 5;

    public final static int EMOTION_SIZE = 18;  // 表情图片尺寸

    static {
        // Static initializers run in text order, so this block runs after the fields above it and
        // before DATA_PATH below.
        TYPE_BIND = 2;
        TYPE_UNBIND = 1;
    }

    /**
     * Built once at class initialization from the package name that PackageUtils returns for
     * SupperAppDoctorUtils.APPLICATION_CONTEXT. Whatever that field holds when any non-constant
     * field here is first read fixes this path, and the result has the form /data/data/ followed
     * by the package.
     */
    public final static String DATA_PATH = "/data/data/"
            + PackageUtils.getAppPackageName(SupperAppDoctorUtils.APPLICATION_CONTEXT);

    // 图片缓存路径
    public final static String LOGO_STORAGE_PATH = DATA_PATH + "/";

    /**
     * Both derived paths end in a slash so a file name can be appended directly: the logo path is
     * DATA_PATH plus "/", and this one is DATA_PATH plus "/temp/".
     */
    public final static String TEMP_STORAGE_PATH = DATA_PATH + "/temp/";

    /**
     * Not final, so other code may change it. At class initialization it is 512 * 1024 = 524288.
     */
    public static long RAW_MAX_BITMAP_IMAGE_SIZE = 512 * 1024;

    /**
     * Computed once, at class initialization, as 524288 * 2 / 5 = 209715, because long division
     * drops the .2. A later change to RAW_MAX_BITMAP_IMAGE_SIZE does not update this value.
     */
    public static long RAW_MAX_IMAGE_SIZE = RAW_MAX_BITMAP_IMAGE_SIZE * 2 / 5;

    /**
     * Four quality levels in falling order: 80, 60, 40 and 10.
     */
    public final static int COMPRESS_QUALITY_HIGH = 80;
    public final static int COMPRESS_QUALITY_MIDDLE = 60;
    public final static int COMPRESS_QUALITY_LOW = 40;
    public final static int COMPRESS_QUALITY_EXTRA_LOW = 10;

    /**
     * In date pattern syntax HH is the 24-hour hour, mm the minutes and MM the month, so a change
     * of case changes which field is printed.
     */
    public final static String TIME_ONLY_FORMAT = "HH:mm"; // 16:53
    public final static String DATE_ONLY_FORMAT = "MM-dd"; // 08-11
    public final static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm"; // 2012-08-11 14:53

    public final static String SP_UNIQUE_ID_4_SENTENCES = "unique_id_4_sentences";
    public final static String KEY_SENTENCES_UNIQUE_ID = "k_sentence_unique_id";
    public final static String SP_SENDING_STATUS = "sending_status";

    /**
     * Length limits of 12 for a user name and 20 for a group name.
     */
    public final static int MAX_USERNAME_LENGTH = 12;
    public final static int MAX_GROUP_NAME_LENGTH = 20;
    public final static String REPORT_KEY_DETAIL = "key_detail";

    /**
     * Edit-screen request codes, decimal 1002 to 1006. They are all below the smallest hex request
     * code in this class, 0x1001 (4097), so the two sets never overlap.
     */
    public static class EditActivityRequest {
        // 请求修改讨论组成员的信息，1004群昵称，1002群名
        public final static int REQUEST_CHANGE_DISCUSS_NAME_CODE = 1003;
        public final static int REQUEST_CHANGE_GROUP_NAME_CODE = 1002;
        public final static int REQUEST_CHANGE_USER_GROUP_NICKNAME_CODE = 1004;
        public final static int REQUEST_GET_REASON_INFO_CODE = 1005;
        public final static int REQUEST_CUSTOM_INPUT_CONTENT = 1006;
    }

    public final static int PAGING_NUMBER = 20;

    /*
     * 群事件记录 真协作上报
     */
    public final static String REPORT_IN_GROUP_SN = "in_group_sn";
    /**
     * Report event names come in _sn and _weixin pairs for the group, login, main service and
     * network events. The main service and network events each add a third variant.
     */
    public final static String REPORT_IN_GROUP_WEIXIN = "in_group_weixin";

    /*
     * 登录界面记录上报
     */
    public final static String REPORT_IN_LOGINACT_SN = "in_login_activity_sn";
    public final static String REPORT_IN_LOGINACT_WEIXIN = "in_login_activity_weixin";

    /*
     * MainService跑跑跑 数据上报
     */
    public final static String REPORT_MAINSERVICE_RUN_SN = "main_service_run_sn";
    public final static String REPORT_MAINSERVICE_RUN_WEIXIN = "main_service_run_weixin";
    public final static String REPORT_MAINSERVICE_RUN = "main_service_run";

    /*
     * 闹钟事件点
     */
    public final static String REPORT_ALARM_ADVICE_TRIGGERED = "alarm_advice_triggered";
    /**
     * The two alarm event names are kept apart from the alarm status key that follows them.
     */
    public final static String REPORT_ALARM_SYNC_TRIGGERED = "alarm_sync_triggered";
    public final static String REPORT_KEY_ALARM_STATUS = "alarm_status";

    /*
     * 网络切换事件点
     */
    public final static String REPORT_NETMANAGER_SN = "netmanager_sn";
    public final static String REPORT_NETMANAGER_WEIXIN = "netmanager_weixin";
    public final static String REPORT_NETMANAGER_PHONE = "netmanager_phone";

    /*
     * 拉取会话
     */
    public static final String REPORT_SYNC_RESULT = "sync_result";
    /**
     * Sync reports use one result name and one for a missing URL, followed by a success and a
     * failure name for advice.
     */
    public static final String REPORT_ERROR_URL_NULL = "error_url_null";

    public static final String REPORT_ADVICE_SUCC = "advice_succ";
    public static final String REPORT_ADVICE_FAIL = "advice_fail";

    /*
     * 空会话
     */
    public static final String REPORT_EMPTY_ADVICE = "empty_advice";

    /*
     * 每次播放症状说明视频的总时长
     */
    public static final String REPORT_ONCE_PLAY_TOTAL_TIME = "once_play_total_time";

    /*
     * 每次播放症状说明视频的平均播放次数
     */
    public static final String REPORT_VIDEO_PLAY_TIMES = "video_play_times";

    /*
     * 一次播放多少个症状说明视频
     */
    public static final String REPORT_ONCE_PLAY_VIDEOS = "once_play_videos";

    /*
     * 会话补洞返回req_num时间
     */
    public static final String REPORT_GAP_FILL_TIME = "gap_fill_time";

    /*
     * push类型消息，补洞工程，包含群会话push的上报
     */
    public static final String REPORT_P2P_GAP_NOTIFY = "p2p_gap_notify";
    /**
     * Push gap reports come as a P2P and group pair, and the query gap reports below form a second
     * pair.
     */
    public static final String REPORT_GROUP_GAP_NOTIFY = "group_gap_notify";

    /*
     * query类型消息，补洞时，有消息缺口时，在query类型消息的补洞上报
     */
    public static final String REPORT_P2P_GAP_GETMSG = "p2p_gap_getmsg";
    public static final String REPORT_GROUP_GAP_GETMSG = "group_gap_getmsg";

    // 视频或语音聊天时使用的标识
    public static class VideoChatConfig {
        /**
         * These extra values mix snake_case and camelCase, such as roomId and isVideo, so each
         * must be used exactly as written.
         */
        public static final String EXTRA_PEER_ICON_URI_PATH = "peer_icon_name";
        public static final String EXTRA_SELF_IDENTIFIER = "selfidentifier";
        public static final String EXTRA_PEER_IDENTIFIER = "peer_identifier";
        public static final String EXTRA_IDENTIFIER_LIST_INDEX = "QQIdentifier";
        public static final String EXTRA_ROOM_ID = "roomId";
        public static final String EXTRA_GROUP_IDENTIFIER = "group_identifier";
        public static final String EXTRA_PEER_NAME = "peer_name";
        public static final String EXTRA_IS_VIDEO = "isVideo";
    }

    public static final String INTENT_EXTRA_DATA_NAME = "name";
    /**
     * INTENT_EXTRA_DATA_UIN and INTENT_EXTRA_UIN both hold "uin", and
     * INTENT_EXTRA_DATA_CONVERSATION_TYPE matches INTENT_EXTRA_CONVERSATION_TYPE. Either name of a
     * pair reads the same extra.
     */
    public static final String INTENT_EXTRA_DATA_UIN = "uin";
    public static final String INTENT_EXTRA_DATA_TYPE = "type";
    public static final String INTENT_EXTRA_DATA_RELATION = "relation";
    public static final String INTENT_EXTRA_DATA_CONVERSATION_TYPE = "conversation_type";
    public static final String INTENT_EXTRA_DATA_APPOINTMENT_ID = "appointment_id";
    public static final String INTENT_EXTRA_DATA_APPOINTMENT_RECORD_ID = "appointment_record_id";
    public static final String INTENT_EXTRA_DATA_LOGO_PATH = "logo_path";

    /**
     * 0x1000 + 12 is 0x100c (4108) and the next code is 0x100d (4109). They continue the 0x1001
     * run without repeating any other code here.
     */
    public static final int REQUEST_CODE_BIND_NATION_ID = 0x1000 + 12;

    public static final int REQUEST_CODE_UNBIND_ADVICE = 0x1000 + 13;

    /**
     * The 0x3000-range codes across this class (0x3001, 0x3002, 0x3003, 0x3004, 0x3005, 0x3007,
     * 0x3009, 0x300e, 0x300f, 0x3010, 0x3050 and 0x3051) are all distinct, so check the full set
     * before adding another.
     */
    public static final int REQUEST_CODE_GET_USER_FOR_GROUP = 0x3001;

    public static final int REQUEST_CODE_LOCATION_ZONE = 0x300e;

    public static final int REQUEST_CODE_CHOOSE_ADMIN_IN_GROUP = 0x3002;

    public static final int REQUEST_CODE_ADD_GROUP_MEMBER = 0x3005;

    public static final int TYPE_UPDATE_ADVICE_TAB = 0x3;

    /**
     * The upload result codes run without gaps from 0x2 to 0xb, that is from 2 to 11.
     */
    public static final int UPLOAD_CODE_SUCCESS = 0x2;
    public static final int UPLOAD_CODE_TIMEOUT = 0x3;
    public static final int UPLOAD_CODE_DISABLED = 0x4;
    public static final int UPLOAD_CODE_GOING_TO_POPUP = 0x5;
    public static final int UPLOAD_CODE_EXPIRED = 0x6;
    public static final int UPLOAD_CODE_FORCE_STOPPING = 0x7;
    public static final int UPLOAD_CODE_ALARM_SET = 0x8;
    public static final int UPLOAD_CODE_FAILED = 0x9;
    public static final int UPLOAD_CODE_SUCCESS_NO_WIFI = 0xa;
    public static final int UPLOAD_CODE_UNKNOWN_TYPE = 0xb;

    public static final int REQUEST_CODE_PHOTO_MUTI_SELECTOR = 0x3051;
    /**
     * These are hex, so 0x1002 to 0x1007 differ from the decimal 1002 to 1006 in
     * EditActivityRequest despite the similar digits.
     */
    public static final int REQUEST_CODE_AUTH_WEIXIN = 0x1002;
    public static final int REQUEST_CODE_BIND_WEIXIN = 0x1003;
    public static final int REQUEST_CODE_SHOW_CONTACTS_NEW = 0x3007;
    public static final int REQUEST_CODE_AUTH_PHONE = 0x1004;
    public static final int REQUEST_CODE_BIND_PHONE = 0x1005;
    public static final int REQUEST_CODE_UNBIND_PHONE = 0x1006;
    public static final int REQUEST_CODE_PHOTO_CAMERA = 0x3003;
    public static final int REQUEST_CODE_UNBIND_WEIXIN = 0x1007;
    public static final int REQUEST_CODE_OPEN_PERSONAL_INFO = 0x3050;
    /**
     * The leading zeros do not change the value: 0x0000300f and 0x00003009 are simply 0x300f and
     * 0x3009.
     */
    public static final int REQUEST_CODE_VIEW_PICTURE_LIST = 0x0000300f;
    public static final int REQUEST_CODE_VIEW_PICTURE = 0x00003009;
}
