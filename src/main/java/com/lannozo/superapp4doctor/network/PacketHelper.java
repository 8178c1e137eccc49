package com.lannozo.superapp4doctor.network;

// Command-name strings, numeric command codes, the HTTP mode flag and the key-name strings used in packets.
public class PacketHelper {

    public static final String KEY_CMD = "c";
    public static final String KEY_HEAD_CMD = "|c";
    /**
     * "" + KEY_CMD is a constant expression, so this is a compile-time constant equal to KEY_CMD
     * and is inlined into every class that reads it. Changing any value in this class means
     * rebuilding those readers too. The HTTP forms are the bare keys, and the KEY_HEAD_ forms add
     * a leading "|".
     */
    public static final String KEY_HEAD_HTTP_CMD = "" + KEY_CMD;
    public static final String KEY_DATA = "d";
    public static final String KEY_HEAD_DATA = "|" + KEY_DATA;
    public static final String KEY_HEAD_HTTP_DATA = "" + KEY_DATA;
    public static final String KEY_CMD_ID = "s";
    public static final String KEY_HEAD_CMD_ID = "|" + KEY_CMD_ID;
    public static final String KEY_HEAD_HTTP_CMD_ID = "" + KEY_CMD_ID;
    /**
     * Same string as KEY_AES_TYPE. Like the other HTTP forms, it has no "|" prefix, while
     * KEY_HEAD_AES_TYPE carries one.
     */
    public static final String KEY_HEAD_HTTP_AES_TYPE = "a_t";
    public static final String KEY_HEAD_HTTP_ZIP = "z";
    /**
     * Same string as KEY_DATA, "d", so both names address one field of an object.
     */
    public static final String KEY_DATE = "d";
    public static final String KEY_INFO = "i";
    public static final int CODE_HEART_BEAT = 0;
    public static final int CODE_CREATE_ACCOUNT_BY_WEIXIN = 1;
    public static final int CODE_TOKEN = 2;
    public static final int CODE_MSG_SEND = 3;
    public static final int CODE_P2P_MSG_RECV = 4;
    public static final int CODE_MSG_MULTI_RECV = 5;
    public static final int CODE_JOIN_GROUP = 6;
    public static final int CODE_MSG_LIST = 7;
    /**
     * Codes 8, 10, 27, 28 and 73 are not assigned in this class. Every code shown is distinct, and
     * because they are compile-time constants, a duplicate used as a case label in one switch
     * would not compile. Check a gap is free before reusing it.
     */
    public static final int CODE_GET_GROUP_MEMBERS = 9;
    public static final int CODE_DOWNLOAD_LOGO = 11;
    public static final int CODE_GET_USER_GROUP_LIST = 12;
    public static final int CODE_CREATE_GROUP = 13;
    public static final int CODE_EXIT_GROUP = 14;
    public static final int CODE_P2P_MSG_SEND = 15;
    public static final int CODE_P2P_MSG_LIST = 16;
    public static final int CODE_GET_FILE = 17;
    public static final int CODE_STATE_READY = 18;
    public static final int CODE_UPDATE_USER_NAME = 19;
    public static final int CODE_UPDATE_USER_ICON = 20;
    public static final int CODE_GET_USER_NAME = 21;
    public static final int CODE_GET_USER_ICON = 22;
    public static final int CODE_GROUP_MSG_PUSH = 23;
    public static final int CODE_GET_GROUP_NAME = 24;
    public static final int CODE_CREATE_ACCOUNT_BY_SN = 25;
    public static final int CODE_CREATE_ACCOUNT_BY_PHONE = 26;
    public static final int CODE_SET_USER_DOCTOR = 29;
    public static final int CODE_SET_USER_ADMIN = 30;
    public static final int CODE_GET_USER_MESSAGE_UPDATE = 31;
    public static final int CODE_UPDATE_GROUP_NAME = 32;
    public static final int CODE_SET_USER_PATIENT = 33;
    public static final int CODE_P2P_MSG_PUSH = 34;
    public static final int CODE_GET_P2P_FILE = 35;
    public static final int CODE_SET_USER_MESSAGE_UPDATE = 36;
    public static final int CODE_PUBLISH_GROUP_NOTICE = 37;
    public static final int CODE_GET_GROUP_NOTICE_LIST = 38;
    public static final int CODE_GET_GROUP_NOTICES = 39;
    public static final int CODE_CHANGE_USER_INFO = 40;
    public static final int CODE_CHANGE_USER_COMPANY = 41;
    public static final int CODE_CHANGE_USER_ADDRESS = 42;
    public static final int CODE_GET_USER_INFO_UPDATE = 43;
    public static final int CODE_UPLOAD_REGISTRATION_FILE = 44;
    public static final int CODE_SUBMIT_REGISTRATION = 45;
    public static final int CODE_QUERY_REGISTRATION = 46;
    public static final int CODE_DOWNLOAD_REGISTRATION_FILE = 47;
    public static final int CODE_BIND_ACCOUNT_BY_WEIXIN = 48;
    public static final int CODE_BIND_ACCOUNT_BY_PHONE = 49;
    public static final int CODE_BIND_ACCOUNT_BY_SN = 50;
    public static final int CODE_QUERY_PATIENT_REGISTRATION = 51;
    public static final int CODE_QUERY_REGISTRATION_PATIENT_INFO = 52;
    public static final int CODE_QUERY_REGISTRATION_DOCTOR_INFO = 53;
    public static final int CODE_QUERY_REGISTRATION_DISEASE_INFO = 54;
    public static final int CODE_UPDATE_REGISTRATION_PATIENT_BASE_INFO = 55;
    public static final int CODE_UPDATE_REGISTRATION_PATIENT_DISEASE_INFO = 56;
    public static final int CODE_SUBMIT_REGISTRATION_COMMENT = 57;
    /**
     * Declared out of numeric order: 59 comes before 58 here, and the same happens with 61/60 and
     * 63/62 below. Only the values matter, not the declaration order.
     */
    public static final int CODE_UPDATE_COMMENT = 59;
    public static final int CODE_ADD_COMMENT = 58;
    public static final int CODE_QUERY_COMMENT_BY_PUBLISHER_UNIQUE = 61;
    public static final int CODE_QUERY_COMMENT_BY_OBJECT = 60;
    public static final int CODE_QUERY_COMMENT_BY_PUBLISHER_OBJECT = 63;
    public static final int CODE_QUERY_COMMENT_BY_PUBLISHER_TYPE = 62;
    public static final int CODE_ADD_FRIEND = 64;
    public static final int CODE_AGREE_FRIEND = 65;
    public static final int CODE_DELETE_FRIEND = 66;
    public static final int CODE_QUERY_FRIEND = 67;
    public static final int CODE_ADD_CONFIGURE = 68;
    public static final int CODE_UPDATE_CONFIGURE = 69;
    public static final int CODE_QUERY_CONFIGURE = 70;
    public static final int CODE_QUERY_STATISTICS_COMMENT_BY_OBJECT = 71;
    public static final int CODE_QUERY_REGISTRATION_CONF = 72;
    public static final int CODE_QUERY_FEELING_BY_DOCTOR = 74;
    public static final int CODE_IS_USER_IN_GROUP = 75;
    public static final int CODE_SEARCH_USER = 76;
    public static final int CODE_JOIN_GROUP_VERIFY = 77;
    public static final int CODE_QUERY_REGISTRATION_CONFIGURE = 78;
    public static final int CODE_SUBMIT_JOIN_GROUP_VERIFY = 79;
    public static final int CODE_DISPOSE_JOIN_GROUP_REQUEST = 80;
    public static final int CODE_QUERY_JOIN_GROUP_REQUEST = 81;
    public static final int CODE_QUERY_CONFIGURE_BY_VERSION = 82;
    public static final int CODE_UPDATE_USER_GROUP_NAME = 83;
    public static final int CODE_CHECK_GROUP_MEMBER_INFO_UPDATE = 84;
    public static final int CODE_GET_GROUP_MEMBER_INFO = 85;
    public static final int CODE_CHANGE_REGISTRATION_STATUS = 86;

    public static final String CMD_USER_BING_QUERY = "u_b_q"; // 查询绑定
    public static final String CMD_USER_BING_WEIXIN = "u_b_w"; // 绑定微信
    public static final String CMD_USER_BING_PHONE = "u_b_p"; // 绑定手机

    /**
     * Same strings as CMD_USER_BING_WEIXIN and CMD_USER_BING_PHONE above, so either name sends and
     * matches the same command.
     */
    public static final String CMD_BIND_UIN_BY_WX = "u_b_w"; // 绑定微信
    public static final String CMD_BIND_UIN_BY_PHONE = "u_b_p"; // 绑定手机
    public static final String CMD_BIND_UIN_BY_SN = "u_b_s"; // 按SN绑定

    public static final String CMD_GET_DOC_UIN_BY_WX = "g_d_u_b_s"; // 按微信获取医生UIN
    public static final String CMD_GET_DOC_UIN_BY_PHONE = "g_d_u_b_p"; // 按手机获取医生UIN
    public static final String CMD_GET_DOC_UIN_BY_SN = "g_d_u_b_s"; // 按SN获取医生UIN

    public static final String CMD_TCP_HEART_BEAT = "h_q";
    public static final String CMD_P2P_MSG_PUSH = "o_m_p";
    public static final String CMD_GROUP_MSG_PUSH = "g_m_p";

    public static final String CMD_GET_GROUP_NOTICES = "g_g_n_r_l";
    public static final String CMD_GET_GROUP_NOTICE_LIST = "g_g_n_i_l";
    public static final String CMD_PUBLISH_GROUP_NOTICE = "p_g_n";

    public static final String CMD_PUB_GROUP_MSG = "p_g_m";
    public static final String CMD_GET_GROUP_MSG_ID_LIST = "g_g_m_i_l";
    public static final String CMD_GET_GROUP_MSG_REC_LIST = "g_g_m_r_l";

    public static final String CMD_PUB_O2O_MSG = "p_o_m";
    public static final String CMD_GET_O2O_MSG_ID_LIST = "g_o_m_i_l";
    public static final String CMD_GET_O2O_MSG_REC_LIST = "g_o_m_r_l";

    public static final String CMD_GET_P2P_FILE_REC_LIST = "g_o_f_r_l";
    public static final String CMD_GET_GROUP_FILE_REC_LIST = "g_g_f_r_l";

    public static final String CMD_CREATE_GROUP = "c_g";
    public static final String CMD_UPDATE_GROUP_NAME = "c_g_n";
    public static final String CMD_GET_GROUP_NAME = "g_g_n";
    public static final String CMD_GET_USER_GROUP_LIST = "g_u_g_l";
    public static final String CMD_GET_USER_NAME = "g_u_n";
    public static final String CMD_GET_USER_ICON = "g_u_i";
    public static final String CMD_GET_GROUP_USER_LIST = "g_g_u_l";
    public static final String CMD_EXIT_GROUP = "g_o_e";
    public static final String CMD_GROUP_OPT_JOIN = "g_o_j";
    public static final String CMD_JOIN_GROUP_VERIFY = "g_o_j_r";
    public static final String CMD_CHANGE_USER_NAME = "c_u_n";
    public static final String CMD_UPDATE_USER_ICON = "c_u_i";

    /**
     * These three role commands differ only in the last character, so a slip in that digit
     * silently selects a different one.
     */
    public static final String CMD_SET_USER_DOCTOR = "g_o_i_1";
    public static final String CMD_SET_USER_PATIENT = "g_o_i_0";
    public static final String CMD_SET_USER_ADMIN = "g_o_i_2";
    public static final String CMD_GET_USER_UPDATE_INFO = "g_u_l_i";
    public static final String CMD_SET_USER_MESSAGE_UPDATE = "s_u_l_i";
    public static final String CMD_GET_USER_INFO_UPDATE = "g_u_i_b_u";

    public static final String CMD_CHANGE_USER_INFO = "c_u_i_i";

    public static final String CMD_CHANGE_USER_COMPANY = "c_u_i_c";
    public static final String CMD_CHANGE_USER_ADDRESS = "c_u_i_a";

    public static final String CMD_QUERY_REGISTRATION_CONFIGURE = "b_j_c_q";
    /**
     * Same value as CMD_QUERY_REGISTRATION_CONFIGURE, so both names select one command.
     */
    public static final String CMD_BYB_JH_CONF_QUERY = "b_j_c_q";
    public static final String CMD_BYB_JH_OBJECT_OPT = "b_j_o_o";
    public static final String CMD_BYB_JH_FILE_UPLOAD = "b_j_f_u";
    public static final String CMD_BYB_JH_REQ_SUBMIT = "b_j_r_s";
    public static final String CMD_REPORT_FEELING = "b_j_f_r";
    public static final String CMD_REPORT_FEELING_WITH_TIME = "b_j_f_r_t";
    public static final String CMD_BYB_JH_REQ_QUERY_BY_PATIENT = "b_j_r_q_b_p";
    public static final String CMD_QUERY_FEELING_BY_PATIENT = "b_j_f_q";
    public static final String CMD_QUERY_FEELING_BY_DOCTOR = "b_j_f_d_u";
    public static final String CMD_BYB_JH_PATIENT_INFO_QUERY = "b_j_p_i_q";
    public static final String CMD_BYB_JH_DOCTOR_INFO_QUERY = "b_j_d_i_q";
    public static final String CMD_BYB_JH_DISEASE_INFO_QUERY = "b_j_i_i_q";
    public static final String CMD_BYB_JH_REQ_QUERY = "b_j_r_q";
    public static final String CMD_BYB_JH_FILE_DOWNLOAD = "b_j_f_d";
    public static final String CMD_BYB_JH_UPDATE_PATIENT_BASE_INFO = "b_j_p_i_u_b_i";
    public static final String CMD_BYB_JH_UPDATE_PATIENT_DISEASE_INFO = "b_j_p_i_u_i_l";
    public static final String CMD_BYB_JH_OBJECT_OPT_COMMENT = "b_j_o_o_c";
    public static final String CMD_ADD_COMMENT = "b_c_c_a";
    public static final String CMD_UPDATE_COMMENT = "b_c_c_c";
    public static final String CMD_QUERY_COMMENT_BY_OBJECT = "b_c_c_g_b_o";
    public static final String CMD_QUERY_COMMENT_BY_PUBLISHER_UNIQUE = "b_c_c_g_b_p_u";
    public static final String CMD_QUERY_STATISTICS_COMMENT_BY_OBJECT = "b_c_s_c_g_b_o";
    public static final String CMD_QUERY_COMMENT_BY_PUBLISHER_TYPE = "b_c_c_g_b_p_t";
    public static final String CMD_QUERY_COMMENT_BY_PUBLISHER_OBJECT = "b_c_c_g_b_p_o";
    public static final String CMD_ADD_FRIEND = "f_o_a_r";
    public static final String CMD_AGREE_FRIEND = "f_o_a";
    public static final String CMD_DELETE_FRIEND = "f_o_d";
    public static final String CMD_QUERY_FRIEND = "f_o_q";
    /**
     * These three repeat CMD_AGREE_FRIEND, CMD_DELETE_FRIEND and CMD_QUERY_FRIEND. CMD_ADD_FRIEND
     * is the separate "f_o_a_r", not "f_o_a".
     */
    public static final String CMD_FRIEND_OPT_ADD = "f_o_a";
    public static final String CMD_FRIEND_OPT_DEL = "f_o_d";
    public static final String CMD_FRIEND_OPT_QUERY = "f_o_q";
    public static final String CMD_ADD_CONFIGURE = "b_c_y_a";
    public static final String CMD_UPDATE_CONFIGURE = "b_c_y_s";
    public static final String CMD_QUERY_CONFIGURE = "b_c_y_g";
    public static final String CMD_QUERY_CONFIGURE_BY_VERSION = "b_c_y_g_h";
    public static final String CMD_SEARCH_USER = "b_s_q_u_u";
    public static final String CMD_SUBMIT_JOIN_GROUP_VERIFY = "b_g_r_s";
    public static final String CMD_DISPOSE_JOIN_GROUP_REQUEST = "b_g_o_o";
    public static final String CMD_QUERY_JOIN_GROUP_REQUEST = "b_g_o_q";
    public static final String CMD_UPDATE_USER_GROUP_NAME = "g_s_c_n";
    public static final String CMD_CHECK_GROUP_MEMBER_INFO_UPDATE = "g_s_g_c";
    public static final String CMD_GET_GROUP_MEMBER_INFO = "g_s_g_i";
    public static final String CMD_IS_USER_IN_GROUP = "i_u_i_g";

    public static final String KEY_INNER_AUTHOR = "author";
    public static final String KEY_INNER_BODY = "body";
    public static final String KEY_BASE_INFO = "b_i";
    public static final String KEY_COMMENT_DETAIL = "c_d";
    public static final String KEY_BASE_TIME = "b_t";
    public static final String KEY_BRIEF = "brief";

    public static final String KEY_AES_KEY = "a_k";             // AES KEY
    public static final String KEY_AES_TYPE = "a_t";
    public static final String KEY_HEAD_USER_UIN = "|u_u";
    public static final String KEY_HEAD_ZIP = "|z";
    public static final String KEY_HEAD_AES_TYPE = "|a_t";
    /**
     * HTTP form of KEY_HEAD_USER_UIN above, which is the same key without the leading "|".
     */
    public static final String KEY_HEAD_HTTP_USER_UIN = "u_u";
    public static final String KEY_HEAD_HTTP_TOKEN = "|w_t";
    public static final String KEY_FRIEND_TOKEN = "f_t";

    public static final String KEY_COMMENT_CONTENT = "c_c";
    public static final String KEY_CONFIG_LIST = "c_l";
    /**
     * "c_l" is shared with KEY_CONFIG_LIST, KEY_COMMENT_LEVEL and KEY_CONTENT_LIST. If two of
     * these are put into the same object, they refer to one field and the later write wins.
     */
    public static final String KEY_CONF_LIST = "c_l";
    public static final String KEY_BIRTHDAY = "b";
    public static final String KEY_AGE = "a";
    /**
     * "a" is shared with KEY_AGE and KEY_AREA, so these three cannot coexist as separate fields in
     * one object.
     */
    public static final String KEY_ADDRESS = "a";
    public static final String KEY_COMPANY = "c";
    public static final String KEY_EXIT_FLAG = "e_f";
    public static final String KEY_CHECK_FLAG = "c_f";
    public static final String KEY_CONTAIN_EXIT = "c_e";
    /**
     * "i" is shared with KEY_INFO, KEY_AT_INFO and KEY_ICON.
     */
    public static final String KEY_IDENTITY = "i";
    /**
     * "c" is shared with KEY_CMD, KEY_COMPANY and KEY_CONTENT. Inside a packet body this does not
     * clash with the command key only as long as body and head are separate objects.
     */
    public static final String KEY_CREATOR = "c";
    public static final String KEY_GROUP_ID = "g_i";

    /**
     * Same value as KEY_INNER_AUTHOR, so either name reads the same field.
     */
    public static final String KEY_AUTHOR = "author";

    public static final String KEY_GROUP_ID_LIST = "g_i_l";
    public static final String KEY_GROUP_TYPE = "g_t";
    public static final String KEY_GROUP_LIST = "g_l";
    public static final String KEY_GROUP_NAME = "g_n";

    public static final String KEY_FILE_HEIGHT = "f_h";
    public static final String KEY_FILE_WIDTH = "f_w";
    public static final String KEY_FILE_MD5 = "f_m";
    public static final String KEY_FILE_REAL_MD5 = "f_r_m";
    public static final String KEY_FILE_URL = "f_u";
    /**
     * Same string as KEY_BIRTHDAY, "b".
     */
    public static final String KEY_BASE = "b";
    public static final String KEY_COMMENT_LEVEL = "c_l";
    public static final String KEY_CONTENT_LIST = "c_l";
    public static final String KEY_FILE = "f";
    public static final String KEY_FILE_NAME = "f_n";
    public static final String KEY_FILE_SIZE = "f_s";
    public static final String KEY_FILE_DATA = "f_d";
    public static final String KEY_FILE_DATA_LIST = "f_d_l";

    public static final String KEY_HEART_ID = "s_i";

    public static final String KEY_CONTENT = "c";
    public static final String KEY_FROM = "f";

    /**
     * Same string as KEY_BASE_TIME, "b_t".
     */
    public static final String KEY_BEGIN_TIME = "b_t";
    public static final String KEY_END_TIME = "e_t";
    public static final String KEY_INFO_TIME_LIST = "i_t_l";
    public static final String KEY_BEGIN_JOIN_TIME = "b_j_t";
    public static final String KEY_FILE_COMPRESS_MD5 = "f_c_m";
    public static final String KEY_BEGIN_POS = "b_p";
    public static final String KEY_AT_INFO = "i";
    public static final String KEY_AT = "at";

    public static final String KEY_INFO_LIST = "i_l";
    public static final String KEY_INFO_TIME_BEGIN = "i_t_b";
    public static final String KEY_FILE_LIST = "f_l";
    public static final String KEY_FILE_MD5_LIST = "f_m_l";
    public static final String KEY_ICON = "i";
    public static final String KEY_ICON_MD5 = "i_m";

    public static final String KEY_GROUP_CREATOR = "g_c";
    public static final String KEY_BEGIN_TIME_LIST = "r_b_t_l";
    public static final String KEY_END_TIME_LIST = "r_e_t_l";
    public static final String KEY_DISPOSE_OBJECT_LIST = "o_s_o_l";
    public static final String KEY_FLAG_BASE = "f_b";
    public static final String KEY_FLAG_ADDRESS = "f_a";
    public static final String KEY_FLAG_COMPANY = "f_c";
    public static final String KEY_FLAG_PIC = "f_p";
    public static final String KEY_FLAG_INFO = "f_i";
    public static final String KEY_FLAG_LIST = "o_f_l";
    public static final String KEY_AREA = "a";
    public static final String KEY_COMMENT_STATUS = "c_s";
    public static final String KEY_COMMENT_HEAD = "c_h";
    public static final String KEY_COMMENT_ID = "c_i";
    public static final String KEY_COMMENT_UNIQUE_KEY = "c_u_k";
    public static final String KEY_COMMENT_OBJECT = "c_o";
    public static final String KEY_COMMENT_TYPE = "c_t";
    public static final String KEY_COMMENT_OBJECT_LIST = "c_o_l";
    public static final String KEY_COMMENT_PUBLISHER = "c_p";
    public static final String KEY_COMMENT_UPDATE_TIME = "c_u_t";
    public static final String KEY_COMMENT_STATUS_LIST = "c_s_l";
    public static final String KEY_COMMENT_DOCTOR_TOTAL_NUMBER = "d_t_n";
    public static final String KEY_COMMENT_PATIENT_TOTAL_NUMBER = "p_t_n";

    public static final String KEY_COMMENT_TOTAL_LEVEL = "t_l";
    /**
     * Same string as KEY_COMMENT_TOTAL_LEVEL, "t_l".
     */
    public static final String KEY_DISEASE_LABEL_LIST = "t_l";

    /**
     * Same string as KEY_INFO_LIST, "i_l".
     */
    public static final String KEY_DISEASE_LIST = "i_l";
    public static final String KEY_DISEASE_ID = "i_i";
    public static final String KEY_DISEASE_NAME = "i_n";
    public static final String KEY_DOCTOR_FLAG = "d_f";
    public static final String KEY_DISEASE_TIME = "i_t";
    public static final String KEY_DISEASE_INFO_DESCRIBE = "i_i_d";
    public static final String KEY_DOCTOR_LIST = "d_l";
    public static final String KEY_DOCTOR_UIN = "d_u";
    public static final String KEY_DISEASE_REGISTRATION_DESCRIBE = "i_j_d";
    /**
     * "f_l" is shared with KEY_FILE_LIST, and KEY_FEELING's "f" is shared with KEY_FILE and
     * KEY_FROM.
     */
    public static final String KEY_FEELING_LIST = "f_l";
    public static final String KEY_FEELING = "f";

    public static final String KEY_FEATURE_NAME_LIST = "f_n_l";

    public static final String KEY_GROUP_USER_UIN_LIST = "g_u_u_l";
    /**
     * Same string as KEY_GROUP_TYPE, "g_t".
     */
    public static final String KEY_GROUP_TIME = "g_t";

    public static final String KEY_GROUP_USER_UIN = "g_u_u";
    public static final String KEY_GROUP_USER_NICKNAME_LIST = "g_u_n_l";

    public static final String KEY_GROUP_USER_NICKNAME = "g_u_n";

    public static final String KEY_AUTO_MESSAGE_ID = "m_m_n";

    public static final String KEY_DISEASE_DIAGNOSIS = "d_d";

    public static final int HTTP_MODE = 1;
}
