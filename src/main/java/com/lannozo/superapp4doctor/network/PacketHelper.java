/*
 * Turns client actions into request packets for the server, and turns server replies back into
 * JSON text. Most request methods build a JSON body keyed by the short wire names declared here
 * and pass it to fillHttpParams or fillTcpParams. Both encode the body (encrypting first when the
 * AES type is 1) and add the zip flag, sequence id, AES type, uin and command headers. Replies go
 * through decodeHttpResponse or decodeTcpResponse, which map the command string to a numeric code
 * with getKeyByCmd and undo the encoding in decodePacketData; large icon and file replies are cut
 * apart from raw bytes and streamed into temp files. One CommEncrypt and the uin, AES type, token
 * and mode fields are shared by every call, so init, which sets the mode and a default key pair,
 * must come before setKeyPair.
 */
package com.lannozo.superapp4doctor.network;

import android.util.Base64;
import android.util.Log;

import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.Comment;
import com.lannozo.superapp4doctor.data.FileItem;
import com.lannozo.superapp4doctor.data.LastSequenceInfo;
import com.lannozo.superapp4doctor.data.RegistrationComment;
import com.lannozo.superapp4doctor.data.RegistrationInfo;
import com.lannozo.superapp4doctor.data.RegistrationPatientInfo;
import com.lannozo.superapp4doctor.data.UpdateTimeStamp;
import com.lannozo.superapp4doctor.data.UserAddress;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.data.UserInfo;
import com.lannozo.superapp4doctor.utils.CommEncrypt;
import com.lannozo.superapp4doctor.utils.MessageGZIP;
import com.loopj.android.http.RequestParams;
import com.tencent.qhcommlib.utils.FileLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.io.IOUtils;

// Command-name strings, numeric command codes, the HTTP mode flag and the key-name strings used in packets.
/**
 * Holds the short wire names for packet fields and notify commands, and builds request packets in
 * two forms: HTTP form parameters and a TCP text packet. Each instance keeps its own key, user
 * number, AES type and token.
 *
 * Builds request packets for the TCP or HTTP transport and decodes response payloads. One
 * CommEncrypt instance does all the decryption. mMode 1 selects HTTP; any other value selects TCP.
 *
 * Builds one request per server command as a JSON body. mMode decides how the body is wrapped, and
 * mUin is sent as the acting user in most requests.
 *
 * Builds request packets: each method assembles a JSON body and wraps it either as HTTP
 * RequestParams (mMode == 1) or as a TCP string (any other mode).
 *
 * Builds request packets for messages, groups, files, accounts and user profiles,
 * and computes file checksums and Base64 data.
 */
public class PacketHelper {

    /**
     * Header field names. The "|"-prefixed spellings are the keys written into outgoing packets
     * and searched for in TCP replies ("|c=", "|d=" and so on in decodeTcpResponse). The bare
     * spellings, including the KEY_HEAD_HTTP_* ones, which are the same strings without the bar,
     * are the keys of the JSON object that decodeHttpResponse parses from an HTTP reply.
     */
    public static final String KEY_CMD = "c";
    public static final String KEY_HEAD_CMD = "|c";
    public static final String KEY_HEAD_HTTP_CMD = "" + KEY_CMD;
    public static final String KEY_DATA = "d";
    public static final String KEY_HEAD_DATA = "|" + KEY_DATA;
    public static final String KEY_HEAD_HTTP_DATA = "" + KEY_DATA;
    public static final String KEY_CMD_ID = "s";
    public static final String KEY_HEAD_CMD_ID = "|" + KEY_CMD_ID;
    public static final String KEY_HEAD_HTTP_CMD_ID = "" + KEY_CMD_ID;
    public static final String KEY_HEAD_HTTP_AES_TYPE = "a_t";
    public static final String KEY_HEAD_HTTP_ZIP = "z";
    public static final String KEY_DATE = "d";
    public static final String KEY_INFO = "i";
    /**
     * Numeric codes returned by getKeyByCmd and compared with nCmd in decodeHttpResponse(int,
     * byte[]) to pick a decoder. The numbering has gaps (8, 10, 27, 28 and 73 are not assigned),
     * and a few pairs are declared out of order, such as CODE_ADD_COMMENT (58) after
     * CODE_UPDATE_COMMENT (59), so search by name rather than by position.
     */
    public static final int CODE_HEART_BEAT = 0;
    public static final int CODE_CREATE_ACCOUNT_BY_WEIXIN = 1;
    public static final int CODE_TOKEN = 2;
    public static final int CODE_MSG_SEND = 3;
    public static final int CODE_P2P_MSG_RECV = 4;
    public static final int CODE_MSG_MULTI_RECV = 5;
    public static final int CODE_JOIN_GROUP = 6;
    public static final int CODE_MSG_LIST = 7;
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

    /**
     * Short command strings that go out as the packet's c header and come back in the reply's c
     * field. Some strings appear under two names: u_b_w is both CMD_USER_BING_WEIXIN and
     * CMD_BIND_UIN_BY_WX, and u_b_p is both CMD_USER_BING_PHONE and CMD_BIND_UIN_BY_PHONE, so
     * either name produces the same packet.
     */
    public static final String CMD_USER_BING_QUERY = "u_b_q"; // 查询绑定
    public static final String CMD_USER_BING_WEIXIN = "u_b_w"; // 绑定微信
    public static final String CMD_USER_BING_PHONE = "u_b_p"; // 绑定手机

    public static final String CMD_BIND_UIN_BY_WX = "u_b_w"; // 绑定微信
    public static final String CMD_BIND_UIN_BY_PHONE = "u_b_p"; // 绑定手机
    public static final String CMD_BIND_UIN_BY_SN = "u_b_s"; // 按SN绑定

    public static final String CMD_GET_DOC_UIN_BY_WX = "g_d_u_b_s"; // 按微信获取医生UIN
    public static final String CMD_GET_DOC_UIN_BY_PHONE = "g_d_u_b_p"; // 按手机获取医生UIN
    public static final String CMD_GET_DOC_UIN_BY_SN = "g_d_u_b_s"; // 按SN获取医生UIN

    /**
     * Within this class the request builders and getKeyByCmd spell these command strings out as
     * literals rather than using the constants. A value changed here alone therefore does not
     * change what those methods send or what they match.
     */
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
     * The trailing digit selects the group identity being set: _0 is sent by
     * requestSetUserPatient, _1 by requestSetUserDoctor and _2 by requestSetUserAdmin. All three
     * send the same body shape.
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

    /**
     * CMD_QUERY_REGISTRATION_CONFIGURE and CMD_BYB_JH_CONF_QUERY are the same string, b_j_c_q.
     * requestQueryRegistrationConfigure and requestQueryRegistrationConf both send it. Of the two
     * related numeric codes, getKeyByCmd only ever returns CODE_QUERY_REGISTRATION_CONFIGURE (78)
     * for it, never CODE_QUERY_REGISTRATION_CONF (72).
     */
    public static final String CMD_QUERY_REGISTRATION_CONFIGURE = "b_j_c_q";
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
    /**
     * f_o_a is both CMD_AGREE_FRIEND and CMD_FRIEND_OPT_ADD, and getKeyByCmd maps it to
     * CODE_AGREE_FRIEND (65). The friend request sent by requestAddFriend is f_o_a_r, which maps
     * to CODE_ADD_FRIEND (64).
     */
    public static final String CMD_ADD_FRIEND = "f_o_a_r";
    public static final String CMD_AGREE_FRIEND = "f_o_a";
    public static final String CMD_DELETE_FRIEND = "f_o_d";
    public static final String CMD_QUERY_FRIEND = "f_o_q";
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

    /**
     * JSON keys used inside request and reply bodies. Many short strings carry different meanings
     * depending on the command. c_l is a comment level in comment requests and a content list in
     * message data. i_t is an insert, publish or disease time. u_s is a sex in
     * requestUpdateUserName but the smaller uin of a one-to-one pair in message requests. A key is
     * only unambiguous within one command's body.
     */
    public static final String KEY_INNER_AUTHOR = "author";
    public static final String KEY_INNER_BODY = "body";
    public static final String KEY_BASE_INFO = "b_i";
    public static final String KEY_COMMENT_DETAIL = "c_d";
    public static final String KEY_BASE_TIME = "b_t";
    public static final String KEY_BRIEF = "brief";

    /**
     * These "|"-prefixed spellings match the headers that fillHttpParams and fillTcpParams write.
     * The token header |w_t (KEY_HEAD_HTTP_TOKEN) is added only in the HTTP form, never in the TCP
     * string.
     */
    public static final String KEY_AES_KEY = "a_k";             // AES KEY
    public static final String KEY_AES_TYPE = "a_t";
    public static final String KEY_HEAD_USER_UIN = "|u_u";
    public static final String KEY_HEAD_ZIP = "|z";
    public static final String KEY_HEAD_AES_TYPE = "|a_t";
    public static final String KEY_HEAD_HTTP_USER_UIN = "u_u";
    public static final String KEY_HEAD_HTTP_TOKEN = "|w_t";
    public static final String KEY_FRIEND_TOKEN = "f_t";

    /**
     * More shared strings: KEY_CONFIG_LIST, KEY_CONF_LIST, KEY_COMMENT_LEVEL and KEY_CONTENT_LIST
     * are all c_l. KEY_AGE, KEY_ADDRESS and KEY_AREA are all a. Whichever name is used, the wire
     * sees the same key.
     */
    public static final String KEY_COMMENT_CONTENT = "c_c";
    public static final String KEY_CONFIG_LIST = "c_l";
    public static final String KEY_CONF_LIST = "c_l";
    public static final String KEY_BIRTHDAY = "b";
    public static final String KEY_AGE = "a";
    public static final String KEY_ADDRESS = "a";
    public static final String KEY_COMPANY = "c";
    public static final String KEY_EXIT_FLAG = "e_f";
    public static final String KEY_CHECK_FLAG = "c_f";
    public static final String KEY_CONTAIN_EXIT = "c_e";
    public static final String KEY_IDENTITY = "i";
    public static final String KEY_CREATOR = "c";
    public static final String KEY_GROUP_ID = "g_i";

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
    public static final String KEY_DISEASE_LABEL_LIST = "t_l";

    public static final String KEY_DISEASE_LIST = "i_l";
    public static final String KEY_DISEASE_ID = "i_i";
    public static final String KEY_DISEASE_NAME = "i_n";
    public static final String KEY_DOCTOR_FLAG = "d_f";
    public static final String KEY_DISEASE_TIME = "i_t";
    public static final String KEY_DISEASE_INFO_DESCRIBE = "i_i_d";
    public static final String KEY_DOCTOR_LIST = "d_l";
    public static final String KEY_DOCTOR_UIN = "d_u";
    public static final String KEY_DISEASE_REGISTRATION_DESCRIBE = "i_j_d";
    public static final String KEY_FEELING_LIST = "f_l";
    public static final String KEY_FEELING = "f";

    public static final String KEY_FEATURE_NAME_LIST = "f_n_l";

    public static final String KEY_GROUP_USER_UIN_LIST = "g_u_u_l";
    public static final String KEY_GROUP_TIME = "g_t";

    public static final String KEY_GROUP_USER_UIN = "g_u_u";
    public static final String KEY_GROUP_USER_NICKNAME_LIST = "g_u_n_l";

    public static final String KEY_GROUP_USER_NICKNAME = "g_u_n";

    public static final String KEY_AUTO_MESSAGE_ID = "m_m_n";

    public static final String KEY_DISEASE_DIAGNOSIS = "d_d";

    /**
     * Compared with mMode only by equality. Every other value, including TCP_MODE (0), sends the
     * request down the TCP branch, where fillTcpParams builds a string instead of RequestParams.
     */
    public static final int HTTP_MODE = 1;

    /**
     * Bare header names. fillHttpParams and fillTcpParams prefix each one with "|" to form the
     * keys |z, |s, |u_u and |w_t.
     */
    public static final String KEY_ZIP                      = "z";
    public static final String KEY_SN                       = "s";
    public static final String KEY_USER_UIN                 = "u_u";
    public static final String KEY_WX_TOCKEN                = "w_t";

    /**
     * Longer, readable keys used inside nested objects: the registration object (purpose, tags,
     * images, pic_urls), the company object (DoctorTitle, PatientType and the others) and share or
     * notice payloads (link, brief, thumbnail, title, author). KEY_INNER_JH_* and KEY_INNER_REQ_*
     * reuse short strings already declared above.
     */
    public static final String KEY_INNER_BRIEF = "brief";
    public static final String KEY_INNER_CMD = "cmd";
    public static final String KEY_INNER_DATE = "date";
    public static final String KEY_INNER_DATE_TYPE = "date_type";
    public static final String KEY_INNER_DESCRIPTION = "description";
    public static final String KEY_INNER_DISEASE = "disease";
    public static final String KEY_INNER_DISEASE_ID = "diseaseid";
    public static final String KEY_INNER_DOCTOR_HONOR = "DoctorHonor";
    public static final String KEY_INNER_DOCTOR_HOSPITAL = "DoctorHospital";
    public static final String KEY_INNER_DOCTOR_OFFICE = "DoctorOffice";
    public static final String KEY_INNER_DOCTOR_TITLE = "DoctorTitle";
    public static final String KEY_INNER_DOCTOR_TYPE = "DoctorType";
    public static final String KEY_INNER_END = "end";
    public static final String KEY_INNER_EXPERIENCE = "experience";
    public static final String KEY_INNER_HONOR = "honor";
    public static final String KEY_INNER_HOSPITAL = "hospital";
    public static final String KEY_INNER_IMAGE_LIST = "images";
    public static final String KEY_INNER_JH_DATE = "d";
    public static final String KEY_INNER_JH_NUMBER = "j_n";
    public static final String KEY_INNER_JH_TIME = "t";
    public static final String KEY_INNER_LINK = "link";
    public static final String KEY_INNER_OFFICE = "office";
    public static final String KEY_INNER_PATIENT_DISEASE = "PatientDisease";
    public static final String KEY_INNER_PATIENT_TYPE = "PatientType";
    public static final String KEY_INNER_PIC_URL_LIST = "pic_urls";
    public static final String KEY_INNER_PURPOSE = "purpose";
    public static final String KEY_INNER_REMARK = "remark";
    public static final String KEY_INNER_REQ_BEGIN = "rq_b";
    public static final String KEY_INNER_REQ_END = "rq_e";
    public static final String KEY_INNER_REQ_MAX = "r_m";
    public static final String KEY_INNER_REQ_NUM = "r_n";
    public static final String KEY_INNER_RESP_END = "rp_e";
    public static final String KEY_INNER_SPECIALITY = "speciality";
    public static final String KEY_INNER_START = "start";
    public static final String KEY_INNER_TAG_LIST = "tags";
    public static final String KEY_INNER_THUMBNAIL = "thumbnail";
    public static final String KEY_INNER_TIME = "time";
    public static final String KEY_INNER_TITLE = "title";
    public static final String KEY_INNER_TOKEN = "token";
    public static final String KEY_INNER_USER_TYPE = "user_type";
    public static final String KEY_INSERT_TIME = "i_t";
    public static final String KEY_IS_IN_GROUP = "i_i";
    public static final String KEY_KEY = "k";
    public static final String KEY_LAST_SEQ_ID = "l_s_i";
    public static final String KEY_LINK = "link";
    public static final String KEY_MAX_ROWS = "m_r";
    public static final String KEY_MD5 = "m";
    public static final String KEY_MESSAGE_NO = "m_n";
    public static final String KEY_MORE_ID_LIST = "m_i_l";
    public static final String KEY_MORE_REAL_MESSAGE_AUTO_ID_LIST = "m_m_n_l";
    public static final String KEY_MORE_SEQ_LIST = "m_s_l";
    public static final String KEY_MORE_TIME_LIST = "m_t_l";
    public static final String KEY_MSG_BODY = "m_b";
    public static final String KEY_MSG_GROUP_ID = "m_g_i";
    public static final String KEY_MSG_LAST_SEQ_ID = "m_l_s_i";
    public static final String KEY_MSG_REC_ID = "m_r_i";
    public static final String KEY_MSG_SEQ_BEGIN = "m_s_b";
    public static final String KEY_MSG_SEQ_END = "m_s_e";
    public static final String KEY_MSG_SEQ_ID = "m_s_i";
    public static final String KEY_MSG_TIME = "m_t";
    public static final String KEY_MSG_USER_FROM = "m_u_f";
    public static final String KEY_MSG_USER_TO = "m_u_t";
    public static final String KEY_MSG_USER_UIN = "m_u_u";
    public static final String KEY_MULTI_FLAG = "m_f";
    public static final String KEY_NAME = "n";
    public static final String KEY_NATION_ID = "n_i";
    public static final String KEY_NEED_NUMBER = "n_n";
    public static final String KEY_NODE_LIST = "n_l";
    public static final String KEY_OBJECT = "o";
    public static final String KEY_OBJECT_ADDITION_OBJECT_LIST = "o_s_o_l";
    public static final String KEY_OBJECT_COMMENT_DESC_LIST = "o_c_d_l";
    public static final String KEY_OBJECT_COMMENT_LEVEL_LIST = "o_c_l_l";
    public static final String KEY_OBJECT_COMMENT_TIME_LIST = "o_c_t_l";
    public static final String KEY_OBJECT_ID = "o_i";
    public static final String KEY_OBJECT_ID_LIST = "o_i_l";
    public static final String KEY_OBJECT_LIST = "o_l";
    public static final String KEY_OBJECT_STATUS = "o_s";
    public static final String KEY_OBJECT_STATUS_LIST = "o_s_l";
    public static final String KEY_OBJECT_STATUS_OBJECT = "o_s_o";
    public static final String KEY_OBJECT_STATUS_TIME_LIST = "o_s_t_l";
    public static final String KEY_OBJECT_TIME_LIST = "o_t_l";
    public static final String KEY_OPERATOR = "o";
    public static final String KEY_OPERATOR_LIST = "o_l";
    public static final String KEY_OPT_FLAG_LIST = "o_f_l";
    public static final String KEY_P2P_LIST = "o_l";
    public static final String KEY_PHONE = "p";
    public static final String KEY_PHONE_TOCKEN = "p_t";
    public static final String KEY_PIC = "p";
    public static final String KEY_PIC_URL_LIST = "p_u_l";
    public static final String KEY_PRE_FLAG = "p_f";
    public static final String KEY_PUBLISH_SECONDS_ALIVE = "p_s_a";
    public static final String KEY_PUBLISH_SECONDS_LATER = "p_s_l";
    public static final String KEY_PUBLISH_TIME = "i_t";
    public static final String KEY_PUBLISH_TIME_BEGIN = "b_i_t";
    public static final String KEY_PUBLISH_TIME_LIST = "r_i_t_l";
    public static final String KEY_PURPOSE_FLAG = "p_f";
    public static final String KEY_READ_SEQ_ID = "s_s_i";
    public static final String KEY_REAL_CHAT = "r_c";
    public static final String KEY_REAL_COMMENT_ID = "r_c_i";
    public static final String KEY_REAL_MESSAGE_AUTO_ID_LIST = "r_m_n_l";
    public static final String KEY_REC_DATA_LIST = "r_d_l";
    public static final String KEY_REC_ID = "r_i";
    public static final String KEY_REC_ID_LIST = "r_i_l";
    public static final String KEY_REC_SEQ_LIST = "r_s_l";
    public static final String KEY_REC_TIME = "r_t";
    public static final String KEY_REC_TIME_LIST = "r_t_l";
    public static final String KEY_REGISTRATION_NUM = "j_n";
    public static final String KEY_REGISTRATION_REQUEST_BEGIN = "rq_b";
    public static final String KEY_REGISTRATION_REQUEST_END = "rq_e";
    public static final String KEY_REGISTRATION_RESPONSE_END = "rp_e";
    public static final String KEY_REGISTRATION_TIME = "j_t";
    public static final String KEY_RELATIVE_MEMBER = "r_m";
    public static final String KEY_RELATIVE_NAME = "r_n";
    public static final String KEY_RELATIVE_SEX = "r_s";
    public static final String KEY_REQUEST_INFO = "r_i";
    public static final String KEY_REQUEST_MAX = "r_m";
    public static final String KEY_REQUEST_NUMBER = "r_n";
    public static final String KEY_REQUEST_OBJECT = "r_o";
    public static final String KEY_REQUEST_OBJECT_LIST = "r_o_l";
    public static final String KEY_RESULT = "r";
    public static final String KEY_RET_CODE = "ret_code";
    public static final String KEY_SEQ_ID = "s_i";
    public static final String KEY_SEX = "s";
    public static final String KEY_SHOW = "s";
    public static final String KEY_SIG = "s";
    public static final String KEY_SN_TOCKEN = "s_t";
    public static final String KEY_SORT_TYPE = "s_t";
    public static final String KEY_STATUS = "s";
    public static final String KEY_STATUS_OPERATE_TIME_LIST = "o_s_t_l";
    public static final String KEY_STORE_SEQ_ID = "s_s_i";
    public static final String KEY_TAB_NAME = "t_n";
    public static final String KEY_TEAM_ID = "t_i";
    public static final String KEY_THUMBNAIL = "thumbnail";
    public static final String KEY_TIME = "t";
    public static final String KEY_TIME_LIST = "t_l";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TOTAL_NUMBER = "t_n";
    public static final String KEY_TYPE = "t";
    public static final String KEY_UPDATE_TIME = "u_t";
    public static final String KEY_UPDATE_TIME_ADDRESS_LIST = "u_t_a_l";
    public static final String KEY_UPDATE_TIME_BASE_LIST = "u_t_b_l";
    public static final String KEY_UPDATE_TIME_BEGIN = "u_t_b";
    public static final String KEY_UPDATE_TIME_COMPANY_LIST = "u_t_c_l";
    public static final String KEY_UPDATE_TIME_INFO_LIST = "u_t_i_l";
    public static final String KEY_UPDATE_TIME_LIST = "u_t_l";
    public static final String KEY_UPDATE_TIME_PIC_LIST = "u_t_p_l";
    public static final String KEY_USER_AGE = "u_a";
    public static final String KEY_USER_BIG = "u_b";
    public static final String KEY_USER_EXIT_TIME = "u_e_t";
    public static final String KEY_USER_FRIEND = "u_f";
    public static final String KEY_USER_FRIEND_LIST = "u_f_l";
    public static final String KEY_USER_FROM = "u_f";
    public static final String KEY_USER_ICON = "u_i";
    public static final String KEY_USER_INFO_LIST = "u_i_l";
    public static final String KEY_USER_JOIN_TIME = "u_j_t";
    public static final String KEY_USER_LIST = "u_l";
    public static final String KEY_USER_NAME = "u_n";
    public static final String KEY_USER_RELATIVE_LIST = "u_r_l";
    public static final String KEY_USER_SEX = "u_s";
    public static final String KEY_USER_SMALL = "u_s";
    public static final String KEY_USER_TO = "u_t";
    public static final String KEY_USER_UIN_DOCTOR = "u_u_d";
    public static final String KEY_USER_UIN_DOCTOR_LIST = "u_u_d_l";
    public static final String KEY_USER_UIN_LIST = "u_u_l";
    public static final String KEY_USER_UIN_PATIENT = "u_u_p";
    public static final String KEY_USER_UIN_PUBLISHER = "u_u_p";
    public static final String KEY_USER_UIN_REQUEST_LIST = "u_u_r_l";
    public static final String KEY_USER_UIN_TO = "u_u_t";
    public static final String KEY_VERSION = "v";
    public static final String KEY_WX_ID = "w_i";

    /**
     * Event names kept as plain strings; nothing in this class sends or compares them.
     */
    public static final String NOTIFY_CMD_COMMENT_ADD = "comment_add";
    public static final String NOTIFY_CMD_COMMENT_CHANGE = "comment_change";
    public static final String NOTIFY_CMD_FRIEND_ADD = "friend_add";
    public static final String NOTIFY_CMD_FRIEND_DELETE_RESP = "friend_del_resp";
    public static final String NOTIFY_CMD_FRIEND_OK_RESP = "friend_ok_resp";
    public static final String NOTIFY_CMD_GROUP_CHANGE = "group_change";
    public static final String NOTIFY_CMD_GROUP_CREATE = "group_create";
    public static final String NOTIFY_CMD_GROUP_EXIT = "group_exit";
    public static final String NOTIFY_CMD_GROUP_IDENTITY = "group_identity";
    public static final String NOTIFY_CMD_GROUP_JOIN = "group_join";
    public static final String NOTIFY_CMD_GROUP_NOTICE = "group_notice";
    public static final String NOTIFY_CMD_JOIN_GROUP_STATUS = "group_join_opt";
    public static final String NOTIFY_CMD_JOIN_GROUP_VERIFY = "group_join_req";
    public static final String NOTIFY_CMD_O2O_GROUP_EXIT = "o2o_group_exit";
    public static final String NOTIFY_CMD_O2O_GROUP_JOIN = "o2o_group_join";
    public static final String NOTIFY_CMD_REGISTRATION = "jihao_resp";

    private static final String TAG = PacketHelper.class.getSimpleName();

    /**
     * A single cipher object handles all outgoing encryption and all reply decryption, so the key
     * installed by setKeyPair applies in both directions.
     */
    private CommEncrypt mEncrypt = new CommEncrypt();
    /**
     * When this is 1, the JSON body is encrypted before Base64 encoding; any other value sends it
     * Base64-encoded only. The same number goes out as the |a_t header.
     */
    private int mAesType;
    private int mMode;
    /**
     * The acting user. It is written into every packet's |u_u header and into the body's u_u for
     * most builders. It stays 0 until setKeyPair gives it a value.
     */
    private long mUin;
    /**
     * Sent only by fillHttpParams, as the |w_t header. It stays an empty string until setToken is
     * called.
     */
    private String mToken = "";

    /**
     * Only its difference from HTTP_MODE matters; the builders test mMode == HTTP_MODE and nothing
     * else.
     */
    public static final int TCP_MODE        = 0;

    public static final int RESULT_SUCCESS  = 0;
    public static final int RESULT_FAIL     = 1;

    /**
     * Replaces the key, uin and AES type together. A later init call would reset them to uin 0,
     * the built-in key and type 1, so setKeyPair has to follow init, not precede it.
     */
    public void setKeyPair(long lUin, String strKey, int nAesType) {
        mEncrypt.setSecretKey(strKey);
        mUin = lUin;
        mAesType = nAesType;
    }

    /**
     * The token is read each time fillHttpParams runs, so changing it affects the next HTTP packet
     * built. TCP packets never carry it.
     */
    public void setToken(String strToken) {
        mToken = strToken;
    }

    /**
     * Installs a built-in key with uin 0 and AES type 1, then records the transport. It returns
     * true unconditionally. Any nMode other than 1 means TCP.
     */
    public boolean init(int nMode) {
        setKeyPair(0, "AES_KEY_16_BYTES", 1);
        mMode = nMode;
        return true;
    }

    public void uninit() {
    }

    /**
     * Builds the HTTP form in a fixed order: |z is always 0 (never compressed), |s carries lID,
     * then |a_t, |u_u, |w_t, the command in |c and the encoded body in |d. Replies carry an s
     * field that the decoders store as the session id. If encoding throws, the error is logged and
     * the params come back holding whatever was put before the failure, possibly nothing.
     */
    public RequestParams fillHttpParams(long lID, String strCmd, String strJson) {
        RequestParams params = new RequestParams();

        try {
            String strData;
            // getBytes uses the platform default charset. Type 1 encrypts the bytes with mEncrypt
            // before Base64; every other type, including 0, only Base64-encodes them.
            if (mAesType == 1) {
                strData = mEncrypt.getBase64(mEncrypt.encrypt(strJson.getBytes()));
            } else {
                strData = mEncrypt.getBase64(strJson.getBytes());
            }

            params.put("|" + KEY_ZIP       , 0);
            params.put("|" + KEY_SN        , lID);
            params.put("|a_t"              , mAesType);
            params.put("|" + KEY_USER_UIN  , mUin);
            params.put("|" + KEY_WX_TOCKEN , mToken);
            params.put("|c"                , strCmd);
            params.put("|d"                , strData);
        } catch (Exception ex) {
            FileLog.logError("Exception!! when fill param");
            FileLog.logError(ex.getLocalizedMessage());
        }

        return params;
    }

    /**
     * Same encoding and header order as fillHttpParams, but joined into key=value pairs separated
     * by &, without the token and without a trailing &. Example: lID 7, AES type 0, uin 5, command
     * h_q and data X give |z=0&|s=7&|a_t=0&|u_u=5&|c=h_q&|d=X. finishTcpPacket later adds the
     * closing & that decodeTcpResponse expects after the data field. On failure, whatever had been
     * appended so far is returned.
     */
    private String fillTcpParams(long lID, String strCmd, String strJson) {

        StringBuilder strRet = new StringBuilder();

        try {
            String strData;
            if (mAesType == 1) {
                strData = mEncrypt.getBase64(mEncrypt.encrypt(strJson.getBytes()));
            } else {
                strData = mEncrypt.getBase64(strJson.getBytes());
            }

            strRet.append("|" + KEY_ZIP);
            strRet.append("=");
            strRet.append(0);
            strRet.append("&");
            strRet.append("|" + KEY_SN);
            strRet.append("=");
            strRet.append(lID);
            strRet.append("&");
            strRet.append("|a_t");
            strRet.append("=");
            strRet.append(mAesType);
            strRet.append("&");
            strRet.append("|" + KEY_USER_UIN);
            strRet.append("=");
            strRet.append(mUin);
            strRet.append("&");
            strRet.append("|c");
            strRet.append("=");
            strRet.append(strCmd);
            strRet.append("&");
            strRet.append("|d");
            strRet.append("=");
            strRet.append(strData);

        } catch (Exception ex) {
            FileLog.log("Exception!!" + ex.getLocalizedMessage());
        }

        return strRet.toString();
    }

    // Prefixes the packet with "sz", its nine-digit zero-padded total length and "&"
    // (the 12 extra characters counted in the length).
    public String finishTcpPacket(String strPacket) {
        String strInfo = strPacket + "&";

        // Worked example: packet abc becomes abc& (4 chars); 12 + 4 = 16, which is padded to
        // 000000016, giving sz000000016&abc&, whose total length is exactly 16. A length of ten
        // digits or more loses its leading digits in the substring.
        String strLength = "000000000" + (12 + strInfo.length());
        String strTmp = strLength.substring(strLength.length()-9);
        String strNewPacket = "sz" + strTmp + "&" + strInfo;

        return strNewPacket;
    }

    // Maps a command name to its key code; unknown commands give -1.
    public int getKeyByCmd(String strCmd) {
        // Branches are tested top to bottom with equals, so a null strCmd throws
        // NullPointerException. Some command strings this class sends have no branch here and come
        // back as -1, among them b_c_y_s, b_c_y_g, b_j_f_r, b_j_f_r_t, b_j_o_o_c and u_b_q.
        int nRet = -1;

        if (strCmd.equals("g_o_j")) {
            nRet = CODE_JOIN_GROUP;
        } else if (strCmd.equals("c_g")) {
            nRet = CODE_CREATE_GROUP;
        } else if (strCmd.equals("g_o_e")) {
            nRet = CODE_EXIT_GROUP;
        } else if (strCmd.equals("g_o_m_i_l")) {
            nRet = CODE_P2P_MSG_LIST;
        } else if (strCmd.equals("g_g_m_i_l")) {
            nRet = CODE_MSG_LIST;
        } else if (strCmd.equals("g_g_m_r_l")) {
            nRet = CODE_MSG_MULTI_RECV;
        } else if (strCmd.equals("g_g_f_r_l")) {
            nRet = CODE_GET_FILE;
        } else if (strCmd.equals("p_o_m")) {
            nRet = CODE_P2P_MSG_SEND;
        } else if (strCmd.equals("p_g_m")) {
            nRet = CODE_MSG_SEND;
        } else if (strCmd.equals("g_d_u_b_s")) {
            nRet = CODE_CREATE_ACCOUNT_BY_WEIXIN;
        } else if (strCmd.equals("g_d_u_b_s")) {
            nRet = CODE_CREATE_ACCOUNT_BY_SN;
        } else if (strCmd.equals("g_d_u_b_p")) {
            nRet = CODE_CREATE_ACCOUNT_BY_PHONE;
        } else if (strCmd.equals("c_u_n")) {
            nRet = CODE_UPDATE_USER_NAME;
        } else if (strCmd.equals("g_u_g_l"))   {
            nRet = CODE_GET_USER_GROUP_LIST;
        } else if (strCmd.equals("g_g_u_l")) {
            nRet = CODE_GET_GROUP_MEMBERS;
        } else if (strCmd.equals("h_q"))  {
            nRet = CODE_HEART_BEAT;
        } else if (strCmd.equals("c_u_i")) {
            nRet = CODE_UPDATE_USER_ICON;
        } else if (strCmd.equals("g_u_i")) {
            nRet = CODE_GET_USER_ICON;
        } else if (strCmd.equals("g_u_n")) {
            nRet = CODE_GET_USER_NAME;
        } else if (strCmd.equals("g_m_p")) {
            nRet = CODE_GROUP_MSG_PUSH;
        } else if (strCmd.equals("g_g_n")) {
            nRet = CODE_GET_GROUP_NAME;
        } else if (strCmd.equals("c_g_n")) {
            nRet = CODE_UPDATE_GROUP_NAME;
        }
        else if (strCmd.equals("g_o_i_0") ) {
            nRet = CODE_SET_USER_PATIENT;
        } else if (strCmd.equals("g_o_i_1") ) {
            nRet = CODE_SET_USER_DOCTOR;
        } else if (strCmd.equals("g_o_i_2") ) {
            nRet = CODE_SET_USER_ADMIN;
        }
        else if (strCmd.equals("g_u_l_i"))   {
            nRet = CODE_GET_USER_MESSAGE_UPDATE;
        }
        else if (strCmd.equals("g_o_f_r_l") )   {
            nRet =CODE_GET_P2P_FILE;
        }else if (strCmd.equals("g_o_m_r_l"))   {
            nRet = CODE_P2P_MSG_RECV;
        }
        else if (strCmd.equals("o_m_p") )   {
            nRet = CODE_P2P_MSG_PUSH;
        }
        else if (strCmd.equals("s_u_l_i"))   {
            nRet = CODE_SET_USER_MESSAGE_UPDATE;
        }
        else if (strCmd.equals("p_g_n"))   {
            nRet = CODE_PUBLISH_GROUP_NOTICE;
        }
        else if (strCmd.equals("g_g_n_i_l"))   {
            nRet = CODE_GET_GROUP_NOTICE_LIST;
        }
        else if (strCmd.equals("g_g_n_r_l"))   {
            nRet = CODE_GET_GROUP_NOTICES;
        }
        else if (strCmd.equals("c_u_i_i"))   {
            nRet = CODE_CHANGE_USER_INFO;
        }
        else if (strCmd.equals("c_u_i_c"))   {
            nRet = CODE_CHANGE_USER_COMPANY;
        }
        else if (strCmd.equals("c_u_i_a"))   {
            nRet = CODE_CHANGE_USER_ADDRESS;
        }
        else if (strCmd.equals("g_u_i_b_u"))   {
            nRet = CODE_GET_USER_INFO_UPDATE;
        }
        else if (strCmd.equals("b_j_f_u")) {
            nRet = CODE_UPLOAD_REGISTRATION_FILE;
        }
        else if (strCmd.equals("b_j_r_s")) {
            nRet = CODE_SUBMIT_REGISTRATION;
        }
        else if (strCmd.equals("b_j_r_q")) {
            nRet = CODE_QUERY_REGISTRATION;
        }
        else if (strCmd.equals("b_j_f_d")) {
            nRet = CODE_DOWNLOAD_REGISTRATION_FILE;
        }
        else if (strCmd.equals("u_b_w")) {
            nRet = CODE_BIND_ACCOUNT_BY_WEIXIN;
        }
        else if (strCmd.equals("u_b_s")) {
            nRet = CODE_BIND_ACCOUNT_BY_SN;
        }
        else if (strCmd.equals("u_b_p")) {
            nRet = CODE_BIND_ACCOUNT_BY_PHONE;
        }
        else if (strCmd.equals("b_j_r_q" + "_b_p")) {
            nRet = CODE_QUERY_PATIENT_REGISTRATION;
        }
        else if (strCmd.equals("b_j_p_i_q")) {
            nRet = CODE_QUERY_REGISTRATION_PATIENT_INFO;
        } else if (strCmd.equals("b_j_d_i_q")) {
            nRet = CODE_QUERY_REGISTRATION_DOCTOR_INFO;
        } else if (strCmd.equals("b_j_i_i_q")) {
            nRet = CODE_QUERY_REGISTRATION_DISEASE_INFO;
        }
        else if (strCmd.equals("b_j_p_i_u_b_i")) {
            nRet = CODE_UPDATE_REGISTRATION_PATIENT_BASE_INFO;
        }
        else if (strCmd.equals("b_j_p_i_u_i_l")) {
            nRet = CODE_UPDATE_REGISTRATION_PATIENT_DISEASE_INFO;
        }
        else if (strCmd.equals("b_j_o_o")) {
            nRet = CODE_CHANGE_REGISTRATION_STATUS;
        }
        else if (strCmd.equals("b_c_c_a")) {
            nRet = CODE_ADD_COMMENT;
        }
        else if (strCmd.equals("b_c_c_c")) {
            nRet = CODE_UPDATE_COMMENT;
        }
        else if (strCmd.equals("b_c_c_g_b_o")) {
            nRet = CODE_QUERY_COMMENT_BY_OBJECT;
        }
        else if (strCmd.equals("b_c_c_g_b_p_u")) {
            nRet = CODE_QUERY_COMMENT_BY_PUBLISHER_UNIQUE;
        }
        else if (strCmd.equals("b_c_c_g_b_p_t")) {
            nRet = CODE_QUERY_COMMENT_BY_PUBLISHER_TYPE;
        }
        else if (strCmd.equals("b_c_c_g_b_p_o")) {
            nRet = CODE_QUERY_COMMENT_BY_PUBLISHER_OBJECT;
        }
        else if (strCmd.equals("f_o_a_r")) {
            nRet = CODE_ADD_FRIEND;
        }
        else if (strCmd.equals("f_o_a")) {
            nRet = CODE_AGREE_FRIEND;
        }
        else if (strCmd.equals("f_o_d")) {
            nRet = CODE_DELETE_FRIEND;
        }
        else if (strCmd.equals("f_o_q")) {
            nRet = CODE_QUERY_FRIEND;
        }
        else if (strCmd.equals("b_c_y_a")) {
            nRet = CODE_ADD_CONFIGURE;
        }
        else if (strCmd.equals("b_c_s_c_g_b_o")) {
            nRet = CODE_QUERY_STATISTICS_COMMENT_BY_OBJECT;
        }
        else if (strCmd.equals("b_j_f_d_u")) {
            nRet = CODE_QUERY_FEELING_BY_DOCTOR;
        }
        else if (strCmd.equals("i_u_i_g") ) {
            nRet = CODE_IS_USER_IN_GROUP;
        }
        else if (strCmd.equals("b_s_q_u_u") ) {
            nRet = CODE_SEARCH_USER;
        }
        else if (strCmd.equals("g_o_j_r") ) {
            nRet = CODE_JOIN_GROUP_VERIFY;
        }
        else if (strCmd.equals("b_j_c_q") ) {
            // Its only query is queryRegistrationConfigure, whose reply NetManager handles under
            // this code.
            nRet = CODE_QUERY_REGISTRATION_CONFIGURE;
        }
        else if (strCmd.equals("b_g_r_s") ) {
            nRet = CODE_SUBMIT_JOIN_GROUP_VERIFY;
        }
        else if (strCmd.equals("b_g_o_o") ) {
            nRet = CODE_DISPOSE_JOIN_GROUP_REQUEST;
        }
        else if (strCmd.equals("b_g_o_q" ) ) {
            nRet = CODE_QUERY_JOIN_GROUP_REQUEST;
        }
        else if (strCmd.equals("b_c_y_g_h") ) {
            nRet = CODE_QUERY_CONFIGURE_BY_VERSION;
        } else if (strCmd.equals("g_s_c_n")) {
            nRet = CODE_UPDATE_USER_GROUP_NAME;
        } else if (strCmd.equals("g_s_g_c")) {
            nRet = CODE_CHECK_GROUP_MEMBER_INFO_UPDATE;
        } else if (strCmd.equals("g_s_g_i") ) {
            nRet = CODE_GET_GROUP_MEMBER_INFO;
        }


        return nRet;
    }
	
	/**
	 * Result of the byte-level key search. mOffset is the index of the value's first byte and
	 * mLength the number of bytes up to its terminator. Either field may be null: mOffset when the
	 * key was not found in the bytes searched, mLength when the terminator lies beyond them.
	 */
	class DataOffsetPair {
		Integer mOffset;
		Integer mLength;
	}
	
	/**
	 * Request builders set only one field: RequestParams when mMode is 1, the TCP string
	 * otherwise. Both stay null if building fails.
	 *
	 * After a successful build, exactly one field is set: the RequestParams when mMode is 1, the
	 * string otherwise. Callers must read the field that matches mMode and treat null as a failed
	 * build. As a non-static inner class, each instance keeps a reference to its PacketHelper.
	 *
	 * Holds the result of one request. Only one field is set, matching mMode, and the other stays
	 * null. If building fails, neither is set, so callers must check the field for their mode.
	 *
	 * Holds one request. RequestParams is set when mMode is 1, and the string form is set
	 * otherwise. Both stay null if building the JSON threw.
	 */
	class PacketInfo {
		private RequestParams mRequestParams; //http
		private String mParams; //tcp
		
		public RequestParams getRequestParams() {
			return this.mRequestParams;
		}
		
		public void setRequestParams(RequestParams Params) {
			this.mRequestParams = Params;
		}
		
		public String getParams() {
			return this.mParams;
		}
		
		public void setParams(String strParams) {
			this.mParams = strParams;
		}
	}
	
	private void addDefaultCommand(int nCode, String strCommand) {
	}
	
	private void addHttpCommand(int nCode, String strCommand, String strUrl) {
	}

	/**
	 * Undoes the packet encoding. The Base64 text goes through CommEncrypt.getFromBase64 and
	 * mEncrypt.decrypt, and through MessageGZIP when bZip is set. Null or empty input and any
	 * failure give an empty string rather than null, so an empty result covers both cases.
	 */
	public String decodePacketData(String strData, boolean bZip) {
		String strRet = "";
		
		if( strData == null || strData.equals("") ) return strRet;
		
		try {
			if( bZip ) {
				strRet = MessageGZIP.uncompressToString(mEncrypt.decrypt(CommEncrypt.getFromBase64(strData)));
			} else {
				// Without compression the decrypted bytes become a String in the platform default
				// charset.
				byte[] decryptText = mEncrypt.decrypt(CommEncrypt.getFromBase64(strData));
				strRet = new String(decryptText);
			}
		} catch (Exception e) {
			FileLog.logError("decodePacketData Exception!!");
		} catch (Throwable e) {
			FileLog.logError("decodePacketData Error!!" + e.getLocalizedMessage());
		}
		
		return strRet;
	}
	
	/**
	 * Byte-array variant for large replies. It decodes only data[offset, offset + length), the d
	 * value located by getBytes. Uncompressed results are written by writeRawFile and its
	 * temp-file path is returned; compressed ones return whatever MessageGZIP.uncompressToFile
	 * returns. decodeGetUserIcon and decodeGetFile open the result as a file path. Null or empty
	 * input gives "", an Exception gives null, and any other Throwable leaves "".
	 */
	public String decodePacketData(byte[] data, Integer offset, Integer length, boolean bZip) {
		String strRet = "";
		
		if( data == null || data.length == 0 || offset == null || length == null ) return strRet;
		
		Log.d("HA", "decodePacketData beign");
		
		try {
			if( bZip ) {
				strRet = MessageGZIP.uncompressToFile(mEncrypt.decrypt(CommEncrypt.getFromBase64(data, offset, length)));
			} else {
				strRet = writeRawFile(mEncrypt.decrypt(CommEncrypt.getFromBase64(data, offset, length)));
			}
		} catch (Exception e) {
			strRet = null;
			FileLog.logError("decodePacketData Exception!!");
			Log.e("HA", e.getLocalizedMessage());
		} catch (Throwable e) {
		} finally {
			Log.d("HA", "decodePacketData end");
		}
		
		return strRet;
	}
	
	public RequestParams requestHttpPacket(Command cmd, long lSessionID, Object... objects) {
		return null;
	}
	
	public String requestTcpPacket(Command cmd, long lSessionID, Object... objects) {
		return null;
	}
	
	/**
	 * Reads the decoded reply file and cuts the Base64 value of its "i" key out of the JSON. The
	 * value is decoded into a new ICONTMP_ file under TEMP_STORAGE_PATH, and the remaining JSON is
	 * returned with a "File" key holding that path. Example: {"i":"AAAA","x":1} read in one chunk
	 * gives {"i":"","x":1} plus "File", while the four value bytes are decoded into the icon file.
	 * Any failure returns "".
	 */
	private String decodeGetUserIcon(String strFile) {
		if( strFile == null || strFile.equals("") ) return "";
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		String strRet = "";
		
		try {
			File file = new File(strFile);
			// The random suffix ranges from 0 to 99999999 and becomes part of the path returned
			// under "File".
			String strIcon = Constant.TEMP_STORAGE_PATH + "ICONTMP_" + (long) (Math.random() * 1E08);
			File fileIcon = new File(strIcon);
			
			// Checked before any stream is opened, so a missing or unreadable input returns ""
			// without creating the icon file.
			if( !file.exists() || !file.isFile() || !file.canRead() ) return "";
			
			fis = new FileInputStream(file);
			fos = new FileOutputStream(fileIcon);
			byte[] buffer = new byte[1024];
			byte[] tmp = new byte[4];
			// nStart counts carried bytes at the front of the buffer that the next read must not
			// overwrite. start and length locate the value inside the current buffer. bStarted
			// means the value's opening quote has been passed, and bEnded means its closing quote
			// has been reached.
			int nStart = 0;
			Integer start = null;
			Integer length = null;
			boolean bStarted = false;
			boolean bEnded = false;
			
			// the base64 value of "i" is streamed into the icon file, the rest is kept as json
			while( true ) {
				// Each read appends after the carried bytes, and count is then widened to include
				// them, so buffer[0, count) is always the valid region.
				int count = fis.read(buffer, nStart, 1024 - nStart);
				if( count <= 0 ) break;
				count += nStart;
				
				if( start == null ) {
					// getStringOffset returns a pair with null fields when "i" is not in this
					// chunk, so start stays null and the next chunk is searched again. A key split
					// across two chunks is not found.
					DataOffsetPair pair = getStringOffset(buffer, "i");
					if( pair != null ) {
						start = pair.mOffset;
						length = pair.mLength;
					}
				} else if( length == null ) {
					// the value ends at the closing quote
					for( int i = 0; i < count; i++ ) {
						// The first quote in the chunk ends the value, and its index is the
						// value's length because a continuing value always starts at index 0.
						if( buffer[i] == '"' ) {
							length = i;
							break;
						}
					}
				}
				
				// Three phases. Before the value, text goes to the JSON result. Inside the value,
				// bytes are Base64-decoded into the icon file. After it, text goes to the JSON
				// result again.
				if( !bStarted ) {
					if( start != null ) {
						bStarted = true;
						// Text up to and including the opening quote stays in the JSON, so once
						// the closing part is appended the key holds an empty string.
						strRet += new String(buffer, 0, start);
						if( length != null ) {
							// The whole value fits in this chunk: the text from the closing quote
							// on is kept, the value is decoded in one call and the streaming phase
							// is skipped.
							strRet += new String(buffer, start + length, count - (start + length));
							byte[] b64 = Base64.decode(buffer, start, length, Base64.DEFAULT);
							fos.write(b64, 0, b64.length);
							bEnded = true;
						} else {
							// bytes that do not fill a whole base64 quantum are carried to the next read
							nStart = (count - start) % 4;
							// Example: count 1024 and start 1001 leave 23 value bytes. 23 % 4 = 3,
							// so 20 bytes are decoded now and the last 3 move to buffer[0..2],
							// where the next read extends them.
							byte[] b64 = Base64.decode(buffer, start, count - start - nStart, Base64.DEFAULT);
							fos.write(b64, 0, b64.length);
							if( nStart > 0 ) {
								// At most three bytes are ever carried, which fits the four-byte
								// tmp array.
								System.arraycopy(buffer, count - nStart, tmp, 0, nStart);
								System.arraycopy(tmp, 0, buffer, 0, nStart);
							}
						}
					} else {
						strRet += new String(buffer, 0, count);
					}
				} else if( !bEnded ) {
					// Still inside the value with no closing quote seen: decode every complete
					// four-byte group, counting the carried bytes, and carry the remainder again.
					if( length == null ) {
						nStart = count % 4;
						byte[] b64 = Base64.decode(buffer, 0, count - nStart, Base64.DEFAULT);
						fos.write(b64, 0, b64.length);
						if( nStart > 0 ) {
							System.arraycopy(buffer, count - nStart, tmp, 0, nStart);
							System.arraycopy(tmp, 0, buffer, 0, nStart);
						}
					} else {
						// The closing quote is at index length. The bytes before it finish the
						// value, and the quote plus everything after it go back into the JSON
						// text.
						byte[] b64 = Base64.decode(buffer, 0, length, Base64.DEFAULT);
						fos.write(b64, 0, b64.length);
						bEnded = true;
						if( length < count ) {
							strRet += new String(buffer, length, count - length);
						}
						// Nothing is carried once the value is finished, so the next read fills
						// the buffer from its start.
						nStart = 0;
					}
				} else {
					// After the value, every chunk is plain JSON text and is appended whole.
					strRet += new String(buffer, 0, count);
				}
			}
			
			// The streams are closed explicitly before the input file is deleted. closeQuietly in
			// the finally block covers the paths that leave early with an exception.
			fis.close();
			fos.close();
			file.delete();
			
			// The reassembled text must parse as JSON. A parse error falls to the catch and the
			// method returns "" even though the icon file has already been written and the input
			// deleted.
			JSONObject jsonObject = new JSONObject(strRet);
			jsonObject.put("File", strIcon);
			return jsonObject.toString();
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(fos);
		}
		
		return "";
	}
	
	/**
	 * Same streaming extraction as decodeGetUserIcon, but the value is the array under f_d_l,
	 * found with getArrayOffset. The decoded bytes go to a FILETMP_ file under TEMP_STORAGE_PATH,
	 * whose path is returned under "File". Any failure returns "".
	 */
	private String decodeGetFile(String strFile) {
		if( strFile == null || strFile.equals("") ) return "";
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		String strRet = "";
		
		try {
			File file = new File(strFile);
			String strIcon = Constant.TEMP_STORAGE_PATH + "FILETMP_" + (long) (Math.random() * 1E08);
			File fileIcon = new File(strIcon);
			
			if( !file.exists() || !file.isFile() || !file.canRead() ) return "";
			
			fis = new FileInputStream(file);
			fos = new FileOutputStream(fileIcon);
			byte[] buffer = new byte[1024];
			byte[] tmp = new byte[4];
			int nStart = 0;
			Integer start = null;
			Integer length = null;
			boolean bStarted = false;
			boolean bEnded = false;
			
			// the base64 value of "f_d_l" is streamed into the file, the rest is kept as json
			while( true ) {
				int count = fis.read(buffer, nStart, 1024 - nStart);
				if( count <= 0 ) break;
				count += nStart;
				
				if( start == null ) {
					// getArrayOffset leaves mOffset null when f_d_l is not in this chunk, and
					// returns null when the key is followed by something other than [. In both
					// cases start stays null and the next chunk is searched.
					DataOffsetPair pair = getArrayOffset(buffer, "f_d_l");
					if( pair != null ) {
						start = pair.mOffset;
						length = pair.mLength;
					}
					// The quote test runs only for a first element that begins with a quote.
					// length, when known, shrinks by one to match the moved start, then shrinks
					// further while the byte at start + length is a space, a newline or a quote.
					if( start != null && buffer[start] == '"' ) {
						// skip the opening quote and trim trailing spaces, newlines and quotes
						start = start + 1;
						if( length != null ) {
							length = length - 1;
							while( buffer[start + length] == ' ' || buffer[start + length] == '\n'
									|| buffer[start + length] == '"' ) {
								length = length - 1;
							}
						}
					}
				} else if( length == null ) {
					// the value ends at the closing quote
					for( int i = 0; i < count; i++ ) {
						if( buffer[i] == '"' ) {
							length = i;
							break;
						}
					}
				}
				
				// From here the handling is identical to decodeGetUserIcon: JSON text before the
				// value, Base64 decoding into the file while inside it, and JSON text after it.
				if( !bStarted ) {
					if( start != null ) {
						bStarted = true;
						strRet += new String(buffer, 0, start);
						if( length != null ) {
							strRet += new String(buffer, start + length, count - (start + length));
							byte[] b64 = Base64.decode(buffer, start, length, Base64.DEFAULT);
							fos.write(b64, 0, b64.length);
							bEnded = true;
						} else {
							// bytes that do not fill a whole base64 quantum are carried to the next read
							nStart = (count - start) % 4;
							byte[] b64 = Base64.decode(buffer, start, count - start - nStart, Base64.DEFAULT);
							fos.write(b64, 0, b64.length);
							if( nStart > 0 ) {
								System.arraycopy(buffer, count - nStart, tmp, 0, nStart);
								System.arraycopy(tmp, 0, buffer, 0, nStart);
							}
						}
					} else {
						strRet += new String(buffer, 0, count);
					}
				} else if( !bEnded ) {
					if( length == null ) {
						nStart = count % 4;
						byte[] b64 = Base64.decode(buffer, 0, count - nStart, Base64.DEFAULT);
						fos.write(b64, 0, b64.length);
						if( nStart > 0 ) {
							System.arraycopy(buffer, count - nStart, tmp, 0, nStart);
							System.arraycopy(tmp, 0, buffer, 0, nStart);
						}
					} else {
						byte[] b64 = Base64.decode(buffer, 0, length, Base64.DEFAULT);
						fos.write(b64, 0, b64.length);
						bEnded = true;
						if( length < count ) {
							strRet += new String(buffer, length, count - length);
						}
						nStart = 0;
					}
				} else {
					strRet += new String(buffer, 0, count);
				}
			}
			
			fis.close();
			fos.close();
			file.delete();
			
			JSONObject jsonObject = new JSONObject(strRet);
			jsonObject.put("File", strIcon);
			return jsonObject.toString();
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(fos);
		}
		
		return "";
	}
	

	/**
	 * Writes the bytes to a new PackTmp_ file under TEMP_STORAGE_PATH and returns its path. Random
	 * names are drawn in a loop until File.exists reports none. Null input, or a failure opening
	 * or writing the file, returns null.
	 */
	private String writeRawFile(byte[] bytes) {
		String strRet = null;
		
		if( bytes == null ) return strRet;
		
		File file;
		do {
			strRet = Constant.TEMP_STORAGE_PATH + "PackTmp_" + (long) (Math.random() * 1E08);
			file = new File(strRet);
		} while( file.exists() );
		
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			strRet = null;
		} catch (IOException e) {
			strRet = null;
		}
		
		return strRet;
	}
	
	/**
	 * Heartbeat packet with body {u_u, s_i}, where s_i repeats lServicerID, which is also the
	 * sequence header. It is built in TCP form whatever mMode says, so getRequestParams on the
	 * result is always null.
	 */
	public PacketInfo requestHeartBeat(long lServicerID) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			JSONObject jsonObj = new JSONObject();
			
			jsonObj.put("u_u", mUin);
			jsonObj.put("s_i", lServicerID);
			String strData = jsonObj.toString();
			
			info.setParams( fillTcpParams(lServicerID, "h_q", strData) );
			
			FileLog.logDebug("requestHeartBeat begin : data=" + jsonObj.toString());
			
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}

	/**
	 * Search request: k is the search text and t the search type, both passed through unchanged.
	 * Error handling, shared by the builders that follow this pattern: an OutOfMemoryError clears
	 * both PacketInfo fields, and any other exception is logged. The PacketInfo is returned in
	 * every case, so a failed build shows up as null fields.
	 */
	public PacketInfo requestSearchUser(long lServicerID, String strKey, int nType) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("k", strKey);
				jsonObject.put("t", nType);
				strData = jsonObject.toString();
				
				if( mMode == HTTP_MODE ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_s_q_u_u", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_s_q_u_u", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}

	/**
	 * strJsonData must hold a JSON object. It is parsed and nested under d, so a malformed string
	 * throws JSONException, which is logged and leaves the PacketInfo empty. k carries strKey.
	 */
	public PacketInfo requestAddConfigure(long lServicerID, String strKey, String strJsonData) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			JSONObject jsonData = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("k", strKey);
				jsonData = new JSONObject(strJsonData);
				jsonObject.put("d", jsonData);
				strData = jsonObject.toString();
				
				if( mMode == HTTP_MODE ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_c_y_a", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_c_y_a", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}
	
	/**
	 * Same body as requestAddConfigure plus v, the caller's version, sent as b_c_y_s. getKeyByCmd
	 * has no branch for b_c_y_s, so its reply decodes with code -1.
	 */
	public PacketInfo requestUpdateConfigure(long lServicerID, String strKey, String strJsonData, long lVersion) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			JSONObject jsonData = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("k", strKey);
				jsonObject.put("v", lVersion);
				jsonData = new JSONObject(strJsonData);
				jsonObject.put("d", jsonData);
				strData = jsonObject.toString();
				
				if( mMode == HTTP_MODE ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_c_y_s", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_c_y_s", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}
	
	/**
	 * Queries by key alone with b_c_y_g. The overload below adds v and sends b_c_y_g_h instead.
	 * Only the versioned command maps in getKeyByCmd, to CODE_QUERY_CONFIGURE_BY_VERSION (82);
	 * b_c_y_g gives -1.
	 */
	public PacketInfo requestQueryConfigure(long lServicerID, String strKey) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("k", strKey);
				strData = jsonObject.toString();
				
				if( mMode == HTTP_MODE ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_c_y_g", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_c_y_g", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}
	
	public PacketInfo requestQueryConfigure(long lServicerID, String strKey, long lVersion) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("k", strKey);
				jsonObject.put("v", lVersion);
				strData = jsonObject.toString();
				
				if( mMode == HTTP_MODE ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_c_y_g_h", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_c_y_g_h", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}
	
	/**
	 * Feeling report for doctor d_u with value f, sent as b_j_f_r. The overload below adds t, a
	 * caller-supplied time, and sends b_j_f_r_t. Neither command maps in getKeyByCmd.
	 */
	public PacketInfo requestReportFeeling(long lServicerID, long lDoctorID, int nFeeling) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("d_u", lDoctorID);
				jsonObject.put("f", nFeeling);
				strData = jsonObject.toString();
				
				if( mMode == HTTP_MODE ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_j_f_r", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_j_f_r", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}
	
	public PacketInfo requestReportFeeling(long lServicerID, long lDoctorID, int nFeeling, long lTime) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("d_u", lDoctorID);
				jsonObject.put("f", nFeeling);
				jsonObject.put("t", lTime);
				strData = jsonObject.toString();
				
				if( mMode == HTTP_MODE ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_j_f_r_t", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_j_f_r_t", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}

	/**
	 * Query by doctor uin with b_t and e_t taken from the arguments. Its reply, b_j_f_d_u, maps to
	 * CODE_QUERY_FEELING_BY_DOCTOR (74).
	 */
	public PacketInfo requestQueryFeeling(long lServicerID, long lDoctorID, long lBeginTime, long lEndTime) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("d_u", lDoctorID);
				jsonObject.put("b_t", lBeginTime);
				jsonObject.put("e_t", lEndTime);
				strData = jsonObject.toString();
				
				if( mMode == HTTP_MODE ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_j_f_d_u", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_j_f_d_u", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}
	
	/**
	 * i_t_b carries the caller's timestamp for group g_i. The reply, g_s_g_c, maps to
	 * CODE_CHECK_GROUP_MEMBER_INFO_UPDATE (84). requestGetGroupMemberInfo then asks for specific
	 * members by uin.
	 */
	public PacketInfo requestCheckGroupMemberInfoUpdate(long lServicerID, long lGroupID, long lTimeStamp) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("g_i", lGroupID);
				jsonObject.put("i_t_b", lTimeStamp);
				strData = jsonObject.toString();
				
				if( mMode == HTTP_MODE ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "g_s_g_c", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "g_s_g_c", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
	
		return info;
	}

	// 获取群分组详细信息
	public PacketInfo requestGetGroupMemberInfo(long lID, long lGroupID,
			List<Long> listUins) {
		// new JSONArray(listUins) copies the list's elements into g_u_u_l. Unlike the earlier
		// builders, the OutOfMemoryError catch wraps the whole build here, but the result is the
		// same: both fields are cleared.
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			mainObj.put("u_u", mUin);
			mainObj.put("g_i", lGroupID);

			// 群成员QQ号码
			JSONArray jsonUserArr = new JSONArray(listUins);
			mainObj.put("g_u_u_l", jsonUserArr);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID, "g_s_g_i",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "g_s_g_i",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 查询用户的注册资质配置
	public PacketInfo requestQueryRegistrationConfigure(long lID, long lUin) {
		// The target uin goes under u_u_d, next to the acting u_u. requestQueryRegistrationConf
		// below builds the same body with the same b_j_c_q command.
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			mainObj.put("u_u", mUin);
			mainObj.put("u_u_d", lUin);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID, "b_j_c_q",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_j_c_q",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 设置群成员名片
	public PacketInfo requestUpdateUserGroupName(long lID, long lGroupID,
			long lUin, String strName) {
		// Sets the name shown for member g_u_u inside group g_i. A null strName leaves g_u_n out,
		// because JSONObject.put with a null value removes the key. Its reply, g_s_c_n, maps to
		// CODE_UPDATE_USER_GROUP_NAME (83).
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			mainObj.put("u_u", mUin);
			mainObj.put("g_i", lGroupID);
			mainObj.put("g_u_u", lUin);
			mainObj.put("g_u_n", strName);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID, "g_s_c_n",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "g_s_c_n",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 按对象id查询加群请求
	public PacketInfo requestQueryJoinGroupRequest(long lID, List<Long> listObjectID) {
		// Queries join requests by object id (o_i_l), the same kind of o_i values that
		// requestJoinGroupVerify and requestDisposeJoinGroupRequest send one at a time. Its reply,
		// b_g_o_q, maps to CODE_QUERY_JOIN_GROUP_REQUEST (81).
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			mainObj.put("u_u", mUin);

			// 对象id
			JSONArray jsonOidArr = new JSONArray(listObjectID);
			mainObj.put("o_i_l", jsonOidArr);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID, "b_g_o_q",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_g_o_q",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 确认进群信息
	public PacketInfo requestJoinGroupVerify(long lID, long lGroupID,
			long lObjectID) {
		// Sends g_o_j_r with the group and one object id. It maps back to CODE_JOIN_GROUP_VERIFY
		// (77).
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			mainObj.put("u_u", mUin);
			mainObj.put("g_i", lGroupID);

			// 对象id
			mainObj.put("o_i", lObjectID);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID, "g_o_j_r",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "g_o_j_r",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 进群等请求时供客户端提交留言
	public PacketInfo requestSubmitJoinGroupVerify(long lID, long lGroupID,
			long lUin, String strText) {
		// The text is wrapped as {"c": text} under r_o rather than sent as a bare string. The
		// requester appears only as u_u, the current mUin.
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			mainObj.put("u_u", mUin);
			mainObj.put("g_i", lGroupID);

			// 申请原因的内容或描述
			JSONObject contentObj = new JSONObject();
			contentObj.put("c", strText);
			mainObj.put("r_o", contentObj);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID, "b_g_r_s",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_g_r_s",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}
	
	// 处理加群请求
	public PacketInfo requestDisposeJoinGroupRequest(long lID,
			long lObjectID, int nStatus, String strText) {
		// o_s carries the caller's status code unchanged, and o_s_o wraps the text as {"c": text}.
		// requestChangeRegistrationStatus uses the same o_i / o_s / o_s_o keys with command
		// b_j_o_o instead of b_g_o_o.
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			mainObj.put("u_u", mUin);

			// 对象id
			mainObj.put("o_i", lObjectID);

			// 处理状态
			mainObj.put("o_s", nStatus);

			// 处理内容
			JSONObject descObj = new JSONObject();
			descObj.put("c", strText);
			mainObj.put("o_s_o", descObj);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID, "b_g_o_o",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_g_o_o",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 向对方发出添加好友申请
	public PacketInfo requestAddFriend(long lID, long lFriendUin,
			String strText) {
		// r_i carries the free text of the request. requestAgreeFriend sends the same u_u / u_f
		// pair with an f_t token in place of text.
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 用户ID
			mainObj.put("u_u", mUin);

			// 好友Uin
			mainObj.put("u_f", lFriendUin);

			// 备注
			mainObj.put("r_i", strText);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID, "f_o_a_r",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "f_o_a_r",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 同意对方添加自己为好友
	public PacketInfo requestAgreeFriend(long lID, long lFriendUin,
			String strToken) {
		// strToken goes into f_t. The reply, f_o_a, maps to CODE_AGREE_FRIEND (65).
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 用户ID
			mainObj.put("u_u", mUin);

			// 好友Uin
			mainObj.put("u_f", lFriendUin);

			// 好友token
			mainObj.put("f_t", strToken);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID, "f_o_a",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "f_o_a",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 删除好友
	public PacketInfo requestDeleteFriend(long lID, long lFriendUin) {
		// Same command string f_o_d as getFriendDelParam, which builds the identical body but
		// always as HTTP params with sequence 0.
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 用户ID
			mainObj.put("u_u", mUin);

			// 好友Uin
			mainObj.put("u_f", lFriendUin);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID, "f_o_d",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "f_o_d",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 查询指定用户在某时间点之后的好友
	public PacketInfo requestQueryFriend(long lID, long lUin, long lTimeStamp) {
		// u_u is the lUin argument rather than mUin, so the query can name any user, while the
		// |u_u header still carries mUin. getContactRequestParam and getFriendQueryParam build the
		// same f_o_q body as HTTP params.
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 过滤条件信息
			mainObj.put("u_u", lUin);
			mainObj.put("u_t_b", lTimeStamp);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID, "f_o_q",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "f_o_q",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 评论和点评公共命令
	// 添加评论和点评
	public PacketInfo requestAddComment(long lID, Comment comment) {
		// A publisher of 0 means the current user: getPublisher() 0 with mUin 1001 sends c_p 1001.
		// The head object carries only user_type, and the content object carries only body.
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 用户ID
			mainObj.put("u_u", mUin);

			mainObj.put("c_o", comment.getObject());
			mainObj.put("c_t", comment.getType());

			// 评论者uin，默认是用户自己
			long lPublisher = comment.getPublisher();
			if (lPublisher == 0) {
				lPublisher = mUin;
			}
			mainObj.put("c_p", lPublisher);
			mainObj.put("c_u_k", comment.getUniqueKey());
			mainObj.put("c_l", comment.getLevel());

			// 头像
			JSONObject headObj = new JSONObject();
			headObj.put("user_type", comment.getHeadUserType());
			mainObj.put("c_h", headObj);

			// 评论内容
			JSONObject contentObj = new JSONObject();
			contentObj.put("body", comment.getContent());
			mainObj.put("c_c", contentObj);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID, "b_c_c_a",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_c_c_a",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 修改评论
	public PacketInfo requestUpdateComment(long lID, Comment comment) {
		// Adds c_i, the id of the comment being changed. c_p is sent exactly as stored in the
		// Comment, with none of the fallback to mUin that requestAddComment applies.
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 用户ID
			mainObj.put("u_u", mUin);

			// 评论id
			mainObj.put("c_i", comment.getID());
			mainObj.put("c_o", comment.getObject());
			mainObj.put("c_t", comment.getType());

			// 评论者uin
			mainObj.put("c_p", comment.getPublisher());
			mainObj.put("c_u_k", comment.getUniqueKey());
			mainObj.put("c_l", comment.getLevel());

			// 头像
			JSONObject headObj = new JSONObject();
			headObj.put("user_type", comment.getHeadUserType());
			mainObj.put("c_h", headObj);

			// 评论内容
			JSONObject contentObj = new JSONObject();
			contentObj.put("body", comment.getContent());
			mainObj.put("c_c", contentObj);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID, "b_c_c_c",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_c_c_c",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 按评论对象查询评论
	public PacketInfo requestQueryComment(long lID, List<String> listObjects,
			int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus) {
		// The four query overloads share the paging values b_p, n_n and s_t and the status filter
		// c_s_l, each taken from the arguments unchanged. This one filters by the object list only
		// and sends b_c_c_g_b_o (code 60).
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 过滤条件信息
			mainObj.put("u_u", mUin);

			// 查询条件
			mainObj.put("b_p", nBegin);
			mainObj.put("n_n", nMaxNum);
			mainObj.put("s_t", nSortType);

			// 评论对象
			JSONArray jsonArr = new JSONArray(listObjects);
			mainObj.put("c_o_l", jsonArr);

			// 过滤状态
			JSONArray jsonStatusArr = new JSONArray(listStatus);
			mainObj.put("c_s_l", jsonStatusArr);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID,
						"b_c_c_g_b_o",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID,
						"b_c_c_g_b_o",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 按评论者和评论对象查询评论
	public PacketInfo requestQueryComment(long lID,
			List<String> listObjects, long lPublisher, int nBegin, int nMaxNum,
			int nSortType, List<Integer> listStatus) {
		// Adds c_p, so the filter covers both publisher and objects. Sent as b_c_c_g_b_p_o (code
		// 63).
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 过滤条件信息
			mainObj.put("u_u", mUin);

			// 评论者
			mainObj.put("c_p", lPublisher);

			// 查询条件
			mainObj.put("b_p", nBegin);
			mainObj.put("n_n", nMaxNum);
			mainObj.put("s_t", nSortType);

			// 评论对象
			JSONArray jsonArr = new JSONArray(listObjects);
			mainObj.put("c_o_l", jsonArr);

			// 过滤状态
			JSONArray jsonStatusArr = new JSONArray(listStatus);
			mainObj.put("c_s_l", jsonStatusArr);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID,
						"b_c_c_g_b_p_o",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID,
						"b_c_c_g_b_p_o",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 按评论者和评论类型查询评论
	public PacketInfo requestQueryComment(long lID,
			long lPublisher, int nType, int nBegin, int nMaxNum, int nSortType,
			List<Integer> listStatus) {
		// Filters by publisher and comment type c_t, with no object list. Sent as b_c_c_g_b_p_t
		// (code 62).
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 过滤条件信息
			mainObj.put("u_u", mUin);

			// 评论者
			mainObj.put("c_p", lPublisher);

			// 评论类型
			mainObj.put("c_t", nType);

			// 查询条件
			mainObj.put("b_p", nBegin);
			mainObj.put("n_n", nMaxNum);
			mainObj.put("s_t", nSortType);

			// 过滤状态
			JSONArray jsonStatusArr = new JSONArray(listStatus);
			mainObj.put("c_s_l", jsonStatusArr);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(
						lID,
						"b_c_c_g_b_p_t",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(
						lID,
						"b_c_c_g_b_p_t",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 按评论者、唯一键和评论对象查询评论
	public PacketInfo requestQueryComment(long lID,
			List<String> listObjects, long lPublisher, String strUniqueKey,
			int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus) {
		// Adds the unique key c_u_k to the publisher and object filters. Sent as b_c_c_g_b_p_u
		// (code 61).
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 过滤条件信息
			mainObj.put("u_u", mUin);

			// 唯一键和评论者
			mainObj.put("c_u_k", strUniqueKey);
			mainObj.put("c_p", lPublisher);

			// 评论对象
			JSONArray jsonArr = new JSONArray(listObjects);
			mainObj.put("c_o_l", jsonArr);

			// 过滤状态
			JSONArray jsonStatusArr = new JSONArray(listStatus);
			mainObj.put("c_s_l", jsonStatusArr);

			// 查询条件
			mainObj.put("b_p", nBegin);
			mainObj.put("n_n", nMaxNum);
			mainObj.put("s_t", nSortType);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(
						lID,
						"b_c_c_g_b_p_u",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(
						lID,
						"b_c_c_g_b_p_u",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 按评论对象查询评论统计
	public PacketInfo requestQueryCommentStatistics(long lID,
			List<String> listObjects, List<Integer> listStatus) {
		// Statistics query: only the object list and the status filter, no paging values. Its
		// reply, b_c_s_c_g_b_o, maps to CODE_QUERY_STATISTICS_COMMENT_BY_OBJECT (71).
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 过滤条件信息
			mainObj.put("u_u", mUin);

			// 评论对象
			JSONArray jsonArr = new JSONArray(listObjects);
			mainObj.put("c_o_l", jsonArr);

			// 过滤状态
			JSONArray jsonStatusArr = new JSONArray(listStatus);
			mainObj.put("c_s_l", jsonStatusArr);

			if (mMode == HTTP_MODE) {
				params = fillHttpParams(lID,
						"b_c_s_c_g_b_o",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(
						lID,
						"b_c_s_c_g_b_o",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}
	
	// 上传注册文件
	public PacketInfo requestUploadRegistrationFile(long lID, FileItem fileItem) {
		// Puts the whole image inside the request: m is the item's stored md5, n the last path
		// segment, and f the file Base64-encoded by getFileBase64, so the packet grows with the
		// file. A missing file still sends the entry, with n taken from the path and f empty. An
		// OutOfMemoryError clears both fields.
		PacketInfo packetInfo = new PacketInfo();

		try {
			JSONObject mainObj = new JSONObject();
			
			JSONArray jsonFileList = new JSONArray();
			
			JSONObject jsonFile1 = new JSONObject();
		    jsonFile1.put("m", fileItem.getMd5());
		    // 文件类型，固定为jpg
		    jsonFile1.put("t", "jpg");
		    // 文件名称
		    jsonFile1.put("n", getFileName(fileItem.getFile()));
		    // 文件内容base64二进制数组字符串
		    jsonFile1.put("f", getFileBase64(fileItem.getFile()));
			
			
		    jsonFileList.put(jsonFile1);
		    
		    
		    mainObj.put("u_u", mUin);
		    mainObj.put("f_l", jsonFileList);
			

			if (mMode == HTTP_MODE) {
				RequestParams params = fillHttpParams(lID, "b_j_f_u",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_j_f_u",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 下载注册文件
	public PacketInfo requestDownloadRegistrationFile(long lID, long lUin, String strMd5) {
		// Asks for one stored file by md5 (f_m) on behalf of lUin, which takes the place of mUin
		// in u_u. Its reply, b_j_f_d, maps to CODE_DOWNLOAD_REGISTRATION_FILE (47).
		PacketInfo packetInfo = new PacketInfo();

		try {
			JSONObject mainObj = new JSONObject();
			mainObj.put("u_u", lUin);
			
			mainObj.put("f_m", strMd5);
			

			if (mMode == HTTP_MODE) {
				RequestParams params = fillHttpParams(lID, "b_j_f_d",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_j_f_d",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	/**
	 * Comments on registration lRegID: o_i names it, c_l is the level, and c_d wraps the detail as
	 * {"c": detail}. b_j_o_o_c has no branch in getKeyByCmd, so its reply decodes with code -1.
	 */
	public PacketInfo requestSubmitRegistrationComment(long lID, long lRegID, RegistrationComment comment) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("u_u", mUin);
			jsonObject.put("o_i", lRegID);
			jsonObject.put("c_l", comment.getLevel());
			
			JSONObject jsonComment = new JSONObject();
			jsonComment.put("c", comment.getDetail());
			
			jsonObject.put("c_d", jsonComment);
			
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "b_j_o_o_c", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_o_o_c", jsonObject.toString()));
			}
			
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	/**
	 * Books with doctor u_u_d. d and t carry the date string and date type passed here, and o
	 * holds the object from formatRegistrationObject, which also carries its own date and
	 * date_type read from regInfo. A null regInfo leaves o as an empty object.
	 */
	public PacketInfo requestSubmitRegistration(long lID, long lDoctorUin, String strDate, int nDateType, RegistrationInfo regInfo) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("u_u", mUin);
			jsonObject.put("u_u_d", lDoctorUin);
			jsonObject.put("d", strDate);
			jsonObject.put("t", nDateType);
			
			JSONObject jsonObjectObject = new JSONObject();
			formatRegistrationObject(jsonObjectObject, regInfo);
			jsonObject.put("o", jsonObjectObject);
			
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "b_j_r_s", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_r_s", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}		
		return info;
	}	

	/**
	 * Lists registrations for doctor u_u_d (b_j_r_q, code 46). requestQueryPatientRegistration is
	 * the counterpart keyed by patient.
	 */
	public PacketInfo requestQueryDoctorRegistration(long lID, long lDoctorUin) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("u_u_d", lDoctorUin);
			
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "b_j_r_q", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_r_q", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}		
		return info;
	}

	/**
	 * Same body and command string as requestQueryRegistrationConfigure. The reply therefore maps
	 * to code 78, like that method's.
	 */
	public PacketInfo requestQueryRegistrationConf(long lID, long lDoctorUin) {
		PacketInfo info = new PacketInfo();
		RequestParams params = new RequestParams();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("u_u_d", lDoctorUin);
			
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "b_j_c_q", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_c_q", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}		
		return info;
	}

	/**
	 * The body is only u_u = lUin, the patient being asked about, in place of the acting user.
	 */
	public PacketInfo requestQueryPatientRegistration(long lID, long lUin) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", lUin);
			
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "b_j_r_q_b_p", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_r_q_b_p", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}

	/**
	 * Patient info: the target uin goes under u_u_p (b_j_p_i_q, code 52).
	 */
	public PacketInfo requestQueryRegistrationPatientInfo(long lID, long lUin) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("u_u_p", lUin);
			
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "b_j_p_i_q", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_p_i_q", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}

	/**
	 * Doctor info: the target uin goes under u_u_d (b_j_d_i_q, code 53).
	 */
	public PacketInfo requestQueryRegistrationDoctorInfo(long lID, long lUin) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("u_u_d", lUin);
			
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "b_j_d_i_q", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_d_i_q", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}

	/**
	 * The second argument is sent under i_i, the key requestUpdateRegistrationPatientDiseaseInfo
	 * uses for each disease's id. Sent as b_j_i_i_q (code 54).
	 */
	public PacketInfo requestQueryRegistrationDiseaseInfo(long lID, long lUin) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("i_i", lUin);
			
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "b_j_i_i_q", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_i_i_q", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}

	/**
	 * Base info nested under b_i: n, s, n_i (from getNationID), p and the relative fields r_n, r_m
	 * and r_s. The boolean isRelativeMember() goes out as 1 or 0, not as true or false.
	 */
	public PacketInfo requestUpdateRegistrationPatientBaseInfo(long lID, long lUin, RegistrationPatientInfo patientInfo) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("u_u_p", lUin);
			
			JSONObject jsonBaseInfo = new JSONObject();
			jsonBaseInfo.put("n", patientInfo.getName());
			jsonBaseInfo.put("s", patientInfo.getSex());
			jsonBaseInfo.put("n_i", patientInfo.getNationID());
			jsonBaseInfo.put("p", patientInfo.getPhone());
			jsonBaseInfo.put("r_n", patientInfo.getRelativeName());
			jsonBaseInfo.put("r_m", patientInfo.isRelativeMember()?1:0);
			jsonBaseInfo.put("r_s", patientInfo.getRelativeSex());
			
			jsonObject.put("b_i", jsonBaseInfo);
			
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "b_j_p_i_u_b_i", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_p_i_u_b_i", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	/**
	 * o_s_o is whatever getStatusObject returns, put into the JSON as it is. Its reply, b_j_o_o,
	 * maps to CODE_CHANGE_REGISTRATION_STATUS (86).
	 */
	public PacketInfo requestChangeRegistrationStatus(long lID, RegistrationInfo registrationInfo) {
		PacketInfo info = new PacketInfo();
		RequestParams params = new RequestParams();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("o_i", registrationInfo.getID());
			jsonObject.put("o_s", registrationInfo.getStatus());
			jsonObject.put("o_s_o", registrationInfo.getStatusObject());
			
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "b_j_o_o", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_o_o", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}

	/**
	 * Builds {"i_l": {"i_l": [...]}}: the outer key holds an object whose own i_l is the disease
	 * array. Each disease carries i_i, i_i_d, d_d, an f_l array of {m: md5, t: "jpg"} entries and
	 * a p_u_l array of {f_u: url} entries. Example: one disease with two radiograph md5s and no
	 * URLs gives an f_l of two entries and an empty p_u_l. A null list throws
	 * NullPointerException, which is logged and leaves the PacketInfo empty.
	 */
	public PacketInfo requestUpdateRegistrationPatientDiseaseInfo(long lID, long lUin, RegistrationPatientInfo patientInfo) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("u_u_p", lUin);
			
			JSONObject jsonDiseaseList = new JSONObject();
			JSONArray arrDisease = new JSONArray();
			List<RegistrationPatientInfo.DiseaseInfo> infoList = patientInfo.getLDiseaseInfoList();
			for (RegistrationPatientInfo.DiseaseInfo diseaseInfo : infoList) {
				JSONObject jsonInfo = new JSONObject();
				
				jsonInfo.put("i_i", diseaseInfo.getID());
				jsonInfo.put("i_i_d", diseaseInfo.getDescribe());
				jsonInfo.put("d_d", diseaseInfo.getDiagnosis());
				
				JSONArray arrFile = new JSONArray();
				List<String> listGraph = diseaseInfo.getRadioGraphsList();
				for (String strFileMd5 : listGraph) {
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("m", strFileMd5);
					jsonItem.put("t", "jpg");
					arrFile.put(jsonItem);
				}
				jsonInfo.put("f_l", arrFile);

				JSONArray jsonArrayUrl = new JSONArray();
				List<String> listPicUrl = diseaseInfo.getPicUrlList();
				for (String strUrl : listPicUrl) {
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("f_u", strUrl);
					jsonArrayUrl.put(jsonItem);
				}
				jsonInfo.put("p_u_l", jsonArrayUrl);
				
				arrDisease.put(jsonInfo);
			}
			jsonDiseaseList.put("i_l", arrDisease);
			jsonObject.put("i_l", jsonDiseaseList);
			
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "b_j_p_i_u_i_l", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_p_i_u_i_l", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	/**
	 * d holds the six company fields as JSON text (the object's toString) rather than as a nested
	 * object. u_u is the lUin argument.
	 */
	public PacketInfo requestChangeUserCompany(long lID, long lUin, UserCompany userInfo) {
		PacketInfo info = new PacketInfo();
		
		try {
			JSONObject jsonObject = new JSONObject();
			
			JSONObject jsonDataObject = new JSONObject();
			formatUserCompanyObject(userInfo, jsonDataObject);
			
			jsonObject.put("u_u", lUin);
			jsonObject.put("d", jsonDataObject.toString());
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "c_u_i_c", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "c_u_i_c", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}

	/**
	 * u_u is the lUin argument. d is the object filled by formatUserAddressObject, which puts u_u
	 * = mUin into it.
	 */
	public PacketInfo requestChangeUserAddress(long lID, long lUin, UserAddress userInfo) {
		PacketInfo info = new PacketInfo();
		
		try {
			JSONObject jsonObject = new JSONObject();
			
			JSONObject jsonDataObject = new JSONObject();
			formatUserAddressObject(userInfo, jsonDataObject);
			
			jsonObject.put("u_u", lUin);
			jsonObject.put("d", jsonDataObject);
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "c_u_i_a", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "c_u_i_a", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	/**
	 * Same shape as the address request: u_u from lUin, and d from formatUserInfoObject, which
	 * holds u_u = mUin.
	 */
	public PacketInfo requestChangeUserInfo(long lID, long lUin, UserInfo userInfo) {
		PacketInfo info = new PacketInfo();
		
		try {
			JSONObject jsonObject = new JSONObject();
			
			JSONObject jsonDataObject = new JSONObject();
			formatUserInfoObject(userInfo, jsonDataObject);
			
			jsonObject.put("u_u", lUin);
			jsonObject.put("d", jsonDataObject);
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "c_u_i_i", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "c_u_i_i", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	/**
	 * The notice body is {i, f}, like a group message. i comes from formatNoticeInfoObject and
	 * adds the p_s_l and p_s_a values to the group header; f comes from formatFileObject and
	 * carries any inline image or thumbnail. There is no top-level u_u; it sits inside i.
	 */
	public PacketInfo requestPublishNotice(long lID, long lGroupID, long lPubTime, long lLifeSpan, ChatEntry element) {
		PacketInfo info = new PacketInfo();
		
		try {
			JSONObject jsonObject = new JSONObject();
			
			JSONObject jsonInfo = new JSONObject();
			JSONObject jsonFile = new JSONObject();
			
			formatNoticeInfoObject(lGroupID, lPubTime, lLifeSpan, jsonInfo, element);
			formatFileObject(jsonFile, element);
			
			jsonObject.put("i", jsonInfo);
			jsonObject.put("f", jsonFile);
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "p_g_n", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "p_g_n", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		} 
		return info;		
	}
	
	/**
	 * Pages the notices of group g_i: b_i_t is the begin time passed in and m_r the row limit. Its
	 * reply, g_g_n_i_l, maps to CODE_GET_GROUP_NOTICE_LIST (38).
	 */
	public PacketInfo requestGetNoticeList(long lID, long lGroupID, long lBeginTime, int nMaxRows) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("g_i", lGroupID);
			jsonObject.put("m_r", nMaxRows);
			jsonObject.put("b_i_t", lBeginTime);
			
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "g_g_n_i_l", jsonObject.toString()));			
			} else {
				info.setParams(fillTcpParams(lID, "g_g_n_i_l", jsonObject.toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	/**
	 * Fetches specific notices by id (r_i_l). Unboxing a null element throws NullPointerException,
	 * which is logged and leaves the packet empty.
	 */
	public PacketInfo requestGetNotices(long lID, long lGroupID, List<Long> listRecIDs) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("g_i", lGroupID);
			
			JSONArray jsonArrRecIDs = new JSONArray();
			for (Long l : listRecIDs) {
				long lRecID = l;
				jsonArrRecIDs.put(lRecID);
			}
			
			jsonObject.put("r_i_l", jsonArrRecIDs);
			
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "g_g_n_r_l", jsonObject.toString()));
			} else {
				info.setParams(fillTcpParams(lID, "g_g_n_r_l", jsonObject.toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;		
	}
	
	/**
	 * Flattens the stamps into seven parallel arrays aligned by index: entry k of u_u_l is the
	 * user whose times are entry k of u_t_l, u_t_p_l, u_t_b_l, u_t_i_l, u_t_a_l and u_t_c_l.
	 * Example: stamps for users 11 and 12 give u_u_l [11,12] and each time list two entries long.
	 * An empty list sends seven empty arrays.
	 */
	public PacketInfo requestGetUserInfoUpdate(long lID, List<UpdateTimeStamp> listTimeStamp) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			
			JSONArray jsonArrUins = new JSONArray();
			JSONArray jsonArrTimes = new JSONArray();
			JSONArray jsonArrPicTimes = new JSONArray();
			JSONArray jsonArrBaseTimes = new JSONArray();
			JSONArray jsonArrInfoTimes = new JSONArray();
			JSONArray jsonArrAddressTimes = new JSONArray();
			JSONArray jsonArrCompanyTimes = new JSONArray();
			
			for (UpdateTimeStamp timeStamp : listTimeStamp) {
				jsonArrUins.put(timeStamp.getUin());
				jsonArrTimes.put(timeStamp.getTimeStamp());
				jsonArrPicTimes.put(timeStamp.getPicTimeStamp());
				jsonArrBaseTimes.put(timeStamp.getBaseTimeStamp());
				jsonArrInfoTimes.put(timeStamp.getInfoTimeStamp());
				jsonArrAddressTimes.put(timeStamp.getAddressTimeStamp());
				jsonArrCompanyTimes.put(timeStamp.getCompanyTimeStamp());
			}
			
			jsonObject.put("u_u_l", jsonArrUins);
			jsonObject.put("u_t_l", jsonArrTimes);
			jsonObject.put("u_t_p_l", jsonArrPicTimes);
			jsonObject.put("u_t_b_l", jsonArrBaseTimes);
			jsonObject.put("u_t_i_l", jsonArrInfoTimes);
			jsonObject.put("u_t_a_l", jsonArrAddressTimes);
			jsonObject.put("u_t_c_l", jsonArrCompanyTimes);
			
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "g_u_i_b_u", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "g_u_i_b_u", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	/**
	 * Only u_u is sent. Its reply, g_u_l_i, maps to CODE_GET_USER_MESSAGE_UPDATE (31);
	 * requestSetUserMessageUpdate below reports positions back with s_u_l_i.
	 */
	public PacketInfo requestGetUserMessageUpdate(long lID) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);

			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "g_u_l_i", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "g_u_l_i", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	/**
	 * Reports read positions. Each group entry is {g_i, s_s_i}. Each one-to-one entry names the
	 * pair as u_s (the smaller uin) and u_b (the larger) plus s_s_i, the same ordering the
	 * message-list requests use. Example: mUin 500 with peer 300 gives u_s 300 and u_b 500. A null
	 * list sends an empty array.
	 */
	public PacketInfo requestSetUserMessageUpdate(long lID, List<LastSequenceInfo> listGroup, List<LastSequenceInfo> listUser) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			
			JSONArray arrGroup = new JSONArray();
			if (listGroup != null) {
				for (LastSequenceInfo ig : listGroup) {
					JSONObject jLS = new JSONObject();
					jLS.put("g_i", ig.getID());
					jLS.put("s_s_i", ig.getLastSequence());
					
					arrGroup.put(jLS);
				}				
			}
			jsonObject.put("g_l", arrGroup);
			
			JSONArray arrUser = new JSONArray();
			if (listUser != null) {
				for (LastSequenceInfo iu : listUser) {
					JSONObject jLS = new JSONObject();
					long lSmall = mUin;
					long lLarge = iu.getID();
					if (lSmall > lLarge) {
						long lTmp = lLarge;
						lLarge = lSmall;
						lSmall = lTmp;
					}
					
					jLS.put("u_s", lSmall);
					jLS.put("u_b", lLarge);
					jLS.put("s_s_i", iu.getLastSequence());
					
					arrUser.put(jLS);
				}
			}
			jsonObject.put("g_l", arrGroup);
			jsonObject.put("o_l", arrUser);
			
			if (mMode == HTTP_MODE) {
				info.setRequestParams(fillHttpParams(lID, "s_u_l_i", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "s_u_l_i", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}

    /**
     * Identity change for group members: o is the operator (mUin), g_i the group and u_l the users
     * changed, in list order. requestSetUserDoctor and requestSetUserAdmin differ only in their
     * command strings.
     */
    public PacketInfo requestSetUserPatient(long lID, long lGroupID, List<Long> listUin) {
        PacketInfo packetInfo = new PacketInfo();

        RequestParams params = new RequestParams();
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("o", mUin);
            jsonObject.put("g_i", lGroupID);

            JSONArray arrUser = new JSONArray();
            for (Long uin : listUin) {
                arrUser.put(uin);
            }
            jsonObject.put("u_l", arrUser);

            if (mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lID, "g_o_i_0", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "g_o_i_0", jsonObject.toString()));
            }

            FileLog.logDebug("requestSetUserPatient: data=" + jsonObject.toString());
            FileLog.logDebug("requestSetUserPatient: param=" + params.toString());

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    public PacketInfo requestSetUserDoctor(long lID, long lGroupID, List<Long> listUin) {
        PacketInfo packetInfo = new PacketInfo();

        RequestParams params = new RequestParams();
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("o", mUin);
            jsonObject.put("g_i", lGroupID);

            JSONArray arrUser = new JSONArray();
            for (Long uin : listUin) {
                arrUser.put(uin);
            }
            jsonObject.put("u_l", arrUser);

            if (mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lID, "g_o_i_1", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "g_o_i_1", jsonObject.toString()));
            }

            FileLog.logDebug("requestSetUserDoctor: data=" + jsonObject.toString());
            FileLog.logDebug("requestSetUserDoctor: param=" + params.toString());

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    public PacketInfo requestSetUserAdmin(long lID, long lGroupID, List<Long> listUin) {
        PacketInfo packetInfo = new PacketInfo();

        RequestParams params = new RequestParams();
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("o", mUin);
            jsonObject.put("g_i", lGroupID);

            JSONArray arrUser = new JSONArray();
            for (Long uin : listUin) {
                arrUser.put(uin);
            }
            jsonObject.put("u_l", arrUser);

            if (mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lID, "g_o_i_2", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "g_o_i_2", jsonObject.toString()));
            }

            FileLog.logDebug("requestSetUserAdmin: data=" + jsonObject.toString());
            FileLog.logDebug("requestSetUserAdmin: param=" + params.toString());

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    /**
     * Renames group g_i to g_n. Its reply, c_g_n, maps to CODE_UPDATE_GROUP_NAME (32).
     */
    public PacketInfo requestUpdateGroupName(long lID, long lGroupID, String strGroupName) {
        PacketInfo packetInfo = new PacketInfo();

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", mUin);
            jsonObject.put("g_i", lGroupID);
            jsonObject.put("g_n", strGroupName);

            if (mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lID, "c_g_n", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "c_g_n", jsonObject.toString()));
            }

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    /**
     * Asks whether lUin is in group lGroupID. Here u_u is the user being checked, which need not
     * be mUin. The reply, i_u_i_g, maps to CODE_IS_USER_IN_GROUP (75).
     */
    public PacketInfo requestIsUserInGroup(long lID, long lUin, long lGroupID) {
        PacketInfo packetInfo = new PacketInfo();

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("g_i", lGroupID);
            jsonObject.put("u_u", lUin);

            if (mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lID, "i_u_i_g", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "i_u_i_g", jsonObject.toString()));
            }

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    /**
     * The creator is c = mUin and n is the group name. u_l lists the members exactly as given; the
     * current user is not added to it automatically.
     */
    public PacketInfo requestCreateGroup(long lID, String strGroupName, List<Long> listUsers) {
        PacketInfo packetInfo = new PacketInfo();

        RequestParams params = new RequestParams();
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("c", mUin);

            jsonObject.put("n", strGroupName);

            JSONArray arrUser = new JSONArray();
            for (Long uin : listUsers) {
                arrUser.put(uin);
            }
            jsonObject.put("u_l", arrUser);

            if (mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lID, "c_g", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "c_g", jsonObject.toString()));
            }

            FileLog.logDebug("createGroup: data=" + jsonObject.toString());
            FileLog.logDebug("createGroup: param=" + params.toString());

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    /**
     * Operator o = mUin adds the users in u_l to group g_i. requestExitGroup below uses the same
     * shape with command g_o_e.
     */
    public PacketInfo requestJoinGroup(long lID, long lGroupID, List<Long> listUsers) {
        PacketInfo packetInfo = new PacketInfo();

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("g_i", lGroupID);
            jsonObject.put("o", mUin);

            JSONArray arrUser = new JSONArray();
            for (Long uin : listUsers) {
                arrUser.put(uin);
            }
            jsonObject.put("u_l", arrUser);

            if (mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lID, "g_o_j", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "g_o_j", jsonObject.toString()));
            }

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    /**
     * Removes the listed users from group g_i, with mUin as operator o. Its reply, g_o_e, maps to
     * CODE_EXIT_GROUP (14).
     */
    public PacketInfo requestExitGroup(long lID, long lGroupID, List<Long> listUsers) {
        PacketInfo packetInfo = new PacketInfo();

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("g_i", lGroupID);
            jsonObject.put("o", mUin);

            JSONArray arrUser = new JSONArray();
            for (Long uin : listUsers) {
                arrUser.put(uin);
            }
            jsonObject.put("u_l", arrUser);

            if (mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lID, "g_o_e", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "g_o_e", jsonObject.toString()));
            }

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    /**
     * Describes one chat entry as a one-element c_l array. Every supported type sets t, c, f_r_m
     * and f_c_m, and f_c_m is always empty. Text puts its @-list under o. Image adds md5, URL,
     * size and dimensions when known, plus a name. Audio adds md5 and URL. Share and knowledge
     * entries put their thumbnail md5 in f_r_m and a link object under o.
     */
    private void formatInfoDataObject(JSONObject jsonDataObject, ChatEntry entry) {
        try {
            JSONArray jsonArrContentList = new JSONArray();
            JSONObject jsonEntryObject = new JSONObject();

            if (entry.getPayloadType() == ChatEntry.PayloadType.TEXT) {
                jsonEntryObject.put("t", "txt");
                jsonEntryObject.put("c", entry.getText());
                jsonEntryObject.put("f_r_m", "");
                jsonEntryObject.put("f_c_m", "");

                JSONObject jsonTxtObject = new JSONObject();
                formatTxtObject(jsonTxtObject, entry.getAttachment());
                jsonEntryObject.put("o", jsonTxtObject);

            } else if (entry.getPayloadType() == ChatEntry.PayloadType.IMAGE) {

                jsonEntryObject.put("t", "jpg");
                jsonEntryObject.put("c", "");
                jsonEntryObject.put("f_r_m", entry.getMd5());
                jsonEntryObject.put("f_c_m", "");
                jsonEntryObject.put("f_u", entry.getUrl(ChatEntry.UrlType.ORIGINAL));

                ChatEntry.ImagePayloadInfo ipi =  entry.getImagePayloadInfo();
                if (ipi != null) {
                    jsonEntryObject.put("f_s", ipi.getSize());
                    jsonEntryObject.put("f_w", ipi.getWidth());
                    jsonEntryObject.put("f_h", ipi.getHeight());

                }

                // An image with no name falls back to the last path segment of entry.getText(),
                // the same string formatFileObject reads the image file from.
                String strName = entry.getName();
                if (strName == null || strName.equals("")) {
                    strName = getFileName(entry.getText());
                }

                jsonEntryObject.put("f_n", strName);
            } else if (entry.getPayloadType() == ChatEntry.PayloadType.AUDIO) {
                Log.d("packetdebug", "audio info is packeted");
                jsonEntryObject.put("t", "audio");
                jsonEntryObject.put("c", "");
                jsonEntryObject.put("f_r_m", entry.getMd5());
                jsonEntryObject.put("f_c_m", "");
                jsonEntryObject.put("f_u", entry.getUrl(ChatEntry.UrlType.ORIGINAL));

            } else if (entry.getPayloadType() == ChatEntry.PayloadType.SHARE) {

                JSONObject jsonShareObject = new JSONObject();
                formatShareObject(jsonShareObject, entry.getShareObject());

                jsonEntryObject.put("t", "share");
                jsonEntryObject.put("c", entry.getText());
                jsonEntryObject.put("f_r_m", entry.getShareObject().getThumbMd5());
                jsonEntryObject.put("f_c_m", "");
                jsonEntryObject.put("o", jsonShareObject);

            } else if (entry.getPayloadType() == ChatEntry.PayloadType.KNOWLEDGE_NOTICE) {

                JSONObject jsonNoticeObject = new JSONObject();
                formatKnowledgeNoticeObject(jsonNoticeObject, entry.getNoticeObject());

                jsonEntryObject.put("t", "knowledge");
                jsonEntryObject.put("c", entry.getText());
                jsonEntryObject.put("f_r_m", entry.getNoticeObject().getThumbMd5());
                jsonEntryObject.put("f_c_m", "");
                jsonEntryObject.put("o", jsonNoticeObject);

            } else {
                // An unsupported type is logged, yet the empty entry object is still added to c_l
                // below.
                FileLog.logError("unsupport file type :" + entry.getPayloadType());
            }

            jsonArrContentList.put(jsonEntryObject);
            jsonDataObject.put("c_l", jsonArrContentList);
        } catch (Exception e) {
            FileLog.logError("format info Data Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    /**
     * Like the share object, but it also carries author. A null object leaves jsonObject
     * untouched.
     */
    private void formatKnowledgeNoticeObject(JSONObject jsonObject, ChatEntry.NoticeObject so) {
        if (so != null) {
            try {
                jsonObject.put("link", so.getLink());
                jsonObject.put("brief", so.getBrief());
                jsonObject.put("thumbnail", so.getThumbMd5());
                jsonObject.put("title", so.getTitle());
                jsonObject.put("author", so.getAuthor());
                jsonObject.put("f_u", so.getFileUrl());
            } catch (Exception e) {
                FileLog.logError("format Noticeobject Exception!!");
                FileLog.logError(e.getLocalizedMessage());
            }
        }
    }

    /**
     * atAttachment must be JSON array text; it becomes {"at": {"i": [...]}}. A null value leaves
     * the object empty, and text that does not parse is logged and also leaves it empty.
     */
    private void formatTxtObject(JSONObject jsonObject, String atAttachment) {
        if (atAttachment != null) {
            try {
                JSONObject jsonAt = new JSONObject();
                jsonAt.put("i", new JSONArray(atAttachment));
                jsonObject.put("at", jsonAt);
            } catch (JSONException e) {
                FileLog.logError("format TxtObject Exception!!");
                FileLog.logError(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Writes link, brief, title, the thumbnail md5 and the file URL. A null object writes nothing.
     */
    private void formatShareObject(JSONObject jsonObject, ChatEntry.ShareObject so) {
        if (so != null) {
            try {
                jsonObject.put("link", so.getLink());
                jsonObject.put("brief", so.getBrief());
                jsonObject.put("title", so.getTitle());
                jsonObject.put("thumbnail", so.getThumbMd5());
                jsonObject.put("f_u", so.getFileUrl());
            } catch (Exception e) {
                FileLog.logError("format shareobject Exception!!");
                FileLog.logError(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Copies the scalar fields, then turns tags, image md5s and picture URLs into arrays. A null
     * list becomes an empty array rather than a missing key, and a null regInfo leaves the object
     * empty.
     */
    private void formatRegistrationObject(JSONObject jsonObject, RegistrationInfo regInfo) {
        if (regInfo != null) {
            try {
                jsonObject.put("purpose", regInfo.getPurpose());
                jsonObject.put("description", regInfo.getDescription());
                jsonObject.put("remark", regInfo.getRemark());
                jsonObject.put("disease", regInfo.getDisease());
                jsonObject.put("diseaseid", regInfo.getDiseaseID());
                jsonObject.put("date", regInfo.getDate());
                jsonObject.put("date_type", regInfo.getDateType());

                JSONArray arrTags = new JSONArray();
                if (regInfo.getTags() != null) {
                    for (String strTags : regInfo.getTags()) {
                        arrTags.put(strTags);
                    }
                }
                jsonObject.put("tags", arrTags);

                JSONArray arrImage = new JSONArray();
                if (regInfo.getImageMd5s() != null) {
                    for (String strImage : regInfo.getImageMd5s()) {
                        arrImage.put(strImage);
                    }
                }
                jsonObject.put("images", arrImage);

                JSONArray arrUrl = new JSONArray();
                if (regInfo.getPicUrlList() != null) {
                    for (String strUrl : regInfo.getPicUrlList()) {
                        arrUrl.put(strUrl);
                    }
                }
                jsonObject.put("pic_urls", arrUrl);

            } catch (Exception e) {
                FileLog.logError("format Exception!!");
                FileLog.logError(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Six keys with capitalised names. A null userInfo throws NullPointerException, which is
     * caught and logged here, so requestChangeUserCompany then sends d as the text of an empty
     * object.
     */
    private void formatUserCompanyObject(UserCompany userInfo, JSONObject jsonObject) {
        try {
            jsonObject.put("DoctorTitle", userInfo.getDoctorTitle());
            jsonObject.put("DoctorType", userInfo.getDoctorType());
            jsonObject.put("DoctorOffice", userInfo.getDoctorOffice());
            jsonObject.put("DoctorHospital", userInfo.getDoctorHospital());
            jsonObject.put("PatientDisease", userInfo.getPatientDisease());
            jsonObject.put("PatientType", userInfo.getPatientType());
        } catch (Exception e) {
            FileLog.logError("format info Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    private void formatUserAddressObject(UserAddress userInfo, JSONObject jsonObject) {
        try {
            jsonObject.put("u_u", mUin);
        } catch (Exception e) {
            FileLog.logError("format info Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    private void formatUserInfoObject(UserInfo userInfo, JSONObject jsonObject) {
        try {
            jsonObject.put("u_u", mUin);
        } catch (Exception e) {
            FileLog.logError("format info Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    /**
     * Group header (u_u, g_i) plus the two notice times, p_s_l and p_s_a, with the entry's content
     * nested under d by formatInfoDataObject.
     */
    private void formatNoticeInfoObject(long lGroupID, long lPubTime, long lLifeSpan, JSONObject jsonObject, ChatEntry entry) {
        try {
            jsonObject.put("u_u", mUin);
            jsonObject.put("g_i", lGroupID);

            jsonObject.put("p_s_l", lPubTime);
            jsonObject.put("p_s_a", lLifeSpan);
            JSONObject jsonDataObject = new JSONObject();
            formatInfoDataObject(jsonDataObject, entry);
            jsonObject.put("d", jsonDataObject);
        } catch (Exception e) {
            FileLog.logError("format info Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    /**
     * Group message header: u_u, g_i, and d holding the c_l content array from
     * formatInfoDataObject.
     */
    private void formatInfoObject(long lGroupID, JSONObject jsonObject, ChatEntry entry) {
        try {
            jsonObject.put("u_u", mUin);
            jsonObject.put("g_i", lGroupID);
            JSONObject jsonDataObject = new JSONObject();
            formatInfoDataObject(jsonDataObject, entry);
            jsonObject.put("d", jsonDataObject);
        } catch (Exception e) {
            FileLog.logError("format info Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    /**
     * One-to-one header: u_f falls back to mUin when lSrcUin is 0, and u_t is the target. Example:
     * lSrcUin 0, lDstUin 42 and mUin 100 give u_f 100 and u_t 42.
     */
    private void formatInfoObject(long lSrcUin, long lDstUin, JSONObject jsonObject, ChatEntry entry) {
        try {
            jsonObject.put("u_u", mUin);
            if (lSrcUin == 0) {
                jsonObject.put("u_f", mUin);
            } else {
                jsonObject.put("u_f", lSrcUin);
            }
            jsonObject.put("u_t", lDstUin);
            JSONObject jsonDataObject = new JSONObject();
            formatInfoDataObject(jsonDataObject, entry);
            jsonObject.put("d", jsonDataObject);
        } catch (Exception e) {
            FileLog.logError("format info Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    /**
     * Adds a non-text entry's file into the packet: images read their file from entry.getText(),
     * shares and knowledge notices read their thumbnail path. Text and audio entries, and shares
     * or notices without their object, leave jsonObject empty, so the packet's f part is {}.
     */
    private void formatFileObject(JSONObject jsonObject, ChatEntry entry) {
        try {
            JSONArray jsonArrFileList = new JSONArray();
            JSONObject jsonEntryObject = new JSONObject();

            if (entry.getPayloadType() != ChatEntry.PayloadType.TEXT) {
                if (entry.getPayloadType() == ChatEntry.PayloadType.IMAGE) {

                    jsonEntryObject.put("m", entry.getMd5());
                    jsonEntryObject.put("t", "jpg");
                    jsonEntryObject.put("n", getFileName(entry.getText()));
                    jsonEntryObject.put("f", getFileBase64(entry.getText()));

                    jsonArrFileList.put(jsonEntryObject);
                    jsonObject.put("f_l", jsonArrFileList);

                } else if (entry.getPayloadType() == ChatEntry.PayloadType.SHARE) {

                    ChatEntry.ShareObject so = entry.getShareObject();
                    if (so != null) {
                        jsonEntryObject.put("m", so.getThumbMd5());
                        jsonEntryObject.put("t", "jpg");
                        jsonEntryObject.put("n", getFileName(so.getThumbnail()));
                        jsonEntryObject.put("f", getFileBase64(so.getThumbnail()));

                        jsonArrFileList.put(jsonEntryObject);
                        jsonObject.put("f_l", jsonArrFileList);
                    }
                } else if (entry.getPayloadType() == ChatEntry.PayloadType.KNOWLEDGE_NOTICE) {

                    ChatEntry.NoticeObject so = entry.getNoticeObject();
                    if (so != null) {
                        jsonEntryObject.put("m", so.getThumbMd5());
                        jsonEntryObject.put("t", "jpg");
                        jsonEntryObject.put("n", getFileName(so.getThumbnail()));
                        jsonEntryObject.put("f", getFileBase64(so.getThumbnail()));

                        jsonArrFileList.put(jsonEntryObject);
                        jsonObject.put("f_l", jsonArrFileList);
                    }

                }
            }

        } catch (Exception e) {
            FileLog.logError("format file Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    /**
     * Returns the part after the last separator: /a/b/c.jpg gives c.jpg. A name with no separator
     * comes back unchanged, and null or empty gives "".
     */
    private String getFileName(String strPath) {
        if (strPath != null && !strPath.equals("")) {
            int separatorIndex = strPath.lastIndexOf(File.separator);
            if (separatorIndex >= 0) {
                strPath = strPath.substring(separatorIndex + 1, strPath.length());
            }
        } else {
            strPath = "";
        }
        return strPath;
    }

    /**
     * Returns the file as Base64 text. Returns "" when the path is null or empty, the file is
     * missing, not a regular file or unreadable, or memory runs out.
     */
    private String getFileBase64(String strFile)
    {

        String strRet = "";

        if (strFile == null || strFile.equals(""))
        {
            return "";
        }

        File file = null;

        try
        {
            // A bare file name is looked up in the temporary storage folder
            if (strFile.lastIndexOf(File.separator) < 0)
            {
                strFile = Constant.TEMP_STORAGE_PATH + strFile;
            }

            file = new File(strFile);
        }
        catch(Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
            ex.printStackTrace();
            return "";
        }

        if (!file.exists() || !file.isFile() || !file.canRead())
        {
            return "";
        }

        try {
            // Capacity estimate of four thirds of the file size plus 4; for example, a 3000-byte
            // file reserves 4004 chars. The line breaks that Base64.DEFAULT inserts are not
            // counted, so the builder may still grow.
            int nLen = (int) file.length() * 4 / 3 + 4;

            StringBuilder strBuilder = new StringBuilder(nLen);

            try {
                FileInputStream input = new FileInputStream(file);

                // 1800 is a multiple of 3, so every full chunk encodes to whole four-character
                // groups with no padding, and the encoded chunks can be appended one after
                // another.
                byte[] buffer = new byte[1800];

                int nCount = 0;

                while((nCount = input.read(buffer)) > 0)
                {
                    strBuilder.append(Base64.encodeToString(buffer, 0, nCount, Base64.DEFAULT));
                }

                input.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                FileLog.logError("Exception!!" + ex.getLocalizedMessage());
            }

            // Whatever was encoded before a read error is still returned
            strRet = strBuilder.toString();

        }catch(OutOfMemoryError ex)
        {
            // Too large to encode; an empty string is returned
        }

        return strRet;
    }

    /**
     * Hex MD5 of the whole file, which is first read completely into memory. Returns "" for a
     * null, empty, missing or unreadable path, and also when reading fails, because byteArray is
     * then still null.
     */
    private String getFileMd5(String strFile)
    {

        String strRet = "";

        if (strFile == null || strFile.equals(""))
        {
            return "";
        }

        File file = null;

        try
        {
            // A bare file name is looked up in the temporary storage folder
            if (strFile.lastIndexOf(File.separator) < 0)
            {
                strFile = Constant.TEMP_STORAGE_PATH + strFile;
            }

            file = new File(strFile);
        }
        catch(Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
            ex.printStackTrace();
            return "";
        }

        if (!file.exists() || !file.isFile() || !file.canRead())
        {
            return "";
        }


        byte[] byteArray = null;
        try {

            FileInputStream input = new FileInputStream(file);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            int nCount = 0;

            while ((nCount = input.read(buffer)) > 0) {
                stream.write(buffer, 0, nCount);
            }

            byteArray = stream.toByteArray();

            input.close();
            stream.flush();
            stream.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        if (byteArray != null) {
            strRet = getMD5(byteArray);
        }

        return strRet;

    }

    /**
     * Lowercase hex, two digits per byte: 0x0a becomes 0a through the leading-zero check, and the
     * byte -1 becomes ff through the 0xFF mask. Returns null if the MD5 algorithm is unavailable.
     */
    private String getMD5(byte[] buf)
    {
        byte[] bytes = null;

        try {
            bytes = MessageDigest.getInstance("MD5").digest(buf);
        }
        catch (NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
            return null;
        }

        StringBuilder hexString = new StringBuilder(bytes.length * 2);

        for (byte aByte : bytes)
        {
            if((aByte & 0xff) < 0x10)
            {
                hexString.append("0");
            }

            hexString.append(Integer.toHexString(0xFF & aByte));
        }


        return hexString.toString();
    }

    /**
     * Same hex form as getMD5(byte[]), computed over the string's UTF-8 bytes. Returns null when
     * MD5 or UTF-8 is unavailable.
     */
    private String getMD5(String string)
    {
        byte[] bytes = null;

        try {
            bytes = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        }
        catch (NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
            return null;
        }
        catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
            return null;
        }

        StringBuilder hexString = new StringBuilder(bytes.length * 2);

        for (byte aByte : bytes)
        {
            if((aByte & 0xff) < 0x10)
            {
                hexString.append("0");
            }

            hexString.append(Integer.toHexString(0xFF & aByte));
        }


        return hexString.toString();
    }

    /**
     * A zero uin on either side means the current user. The pair is then sent ordered, u_s smaller
     * and u_b larger, the same form requestSetUserMessageUpdate uses. Example: src 0, dst 42 and
     * mUin 100 give u_s 42 and u_b 100. Equal uins take the else branch and send the same value
     * twice.
     */
    public PacketInfo requestGetMessageList(long lId, long lUinSrc, long lUinDst, int nMaxRows, boolean bForward, long lSeqIDBegin, long lSeqIDEnd)
    {
        PacketInfo packetInfo = new PacketInfo();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", mUin);
            if(lUinDst == 0)
            {
                lUinDst = mUin;
            }

            if(lUinSrc == 0)
            {
                lUinSrc = mUin;
            }

            long lUinSmall = lUinSrc;
            long lUinBig = lUinDst;

            if(lUinDst > lUinSrc)
            {
                lUinSmall = lUinSrc;
                lUinBig = lUinDst;
            }
            else
            {
                lUinSmall = lUinDst;
                lUinBig = lUinSrc;
            }

            jsonObject.put("u_s", lUinSmall);
            jsonObject.put("u_b", lUinBig);
            jsonObject.put("m_r", nMaxRows);
            // p_f is the negation of bForward, so a forward request goes out with p_f false.
            jsonObject.put("p_f", !bForward);

            jsonObject.put("m_s_b", lSeqIDBegin);
            jsonObject.put("m_s_e", lSeqIDEnd);

            if(mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_o_m_i_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_o_m_i_l", jsonObject.toString()));
            }

        }catch(Exception ex)
        {
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    /**
     * Group variant with no uin pair: r_c passes bReal through, and paging works through m_r,
     * m_s_b and m_s_e as in the one-to-one overload. Its reply, g_g_m_i_l, maps to CODE_MSG_LIST
     * (7).
     */
    public PacketInfo requestGetMessageList(long lId, long lGroupID, int nMaxRows, boolean bForward, boolean bReal, long lSeqIDBegin, long lSeqIDEnd)
    {
        PacketInfo packetInfo = new PacketInfo();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", mUin);
            jsonObject.put("g_i", lGroupID);
            jsonObject.put("m_r", nMaxRows);
            jsonObject.put("p_f", !bForward);
            jsonObject.put("r_c", bReal);
            jsonObject.put("m_s_b", lSeqIDBegin);
            jsonObject.put("m_s_e", lSeqIDEnd);

            if(mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_g_m_i_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_g_m_i_l", jsonObject.toString()));
            }

        }catch(Exception ex)
        {
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;
    }

    /**
     * Record ids and timestamps go out as two separate arrays, each copied from its own list in
     * order. Unboxing a null element in either list throws NullPointerException, which is logged.
     * The reply, g_g_m_r_l, maps to CODE_MSG_MULTI_RECV (5).
     */
    public PacketInfo requestGetMessages(long lId, long lGroupID, List<Long> listRecordIDs, List<Long> listTimeStamps)
    {
        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", mUin);
            jsonObject.put("g_i", lGroupID);

            JSONArray jsonArrayRecordIDs = new JSONArray();
            JSONArray jsonArrayTimeStamps = new JSONArray();

            for(long lRecordID : listRecordIDs)
            {
                jsonArrayRecordIDs.put(lRecordID);
            }

            for(long lTimeStamp : listTimeStamps)
            {
                jsonArrayTimeStamps.put(lTimeStamp);
            }

            jsonObject.put("r_i_l", jsonArrayRecordIDs);
            jsonObject.put("r_t_l", jsonArrayTimeStamps);

            if(mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_g_m_r_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_g_m_r_l", jsonObject.toString()));
            }

        }catch(Exception ex)
        {
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;
    }

    /**
     * Orders the pair like the list overload but does not replace 0 with mUin, so a 0 here is sent
     * as 0. The reply, g_o_m_r_l, maps to CODE_P2P_MSG_RECV (4).
     */
    public PacketInfo requestGetMessages(long lId, long lUinSrc, long lUinDst, List<Long> listRecordIDs, List<Long> listTimeStamps)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", mUin);
            if(lUinSrc < lUinDst)
            {
                jsonObject.put("u_s", lUinSrc);
                jsonObject.put("u_b", lUinDst);
            }
            else
            {
                jsonObject.put("u_s", lUinDst);
                jsonObject.put("u_b", lUinSrc);
            }

            JSONArray jsonArrayRecordIDs = new JSONArray();
            JSONArray jsonArrayTimeStamps = new JSONArray();

            for(long lRecordID : listRecordIDs)
            {
                jsonArrayRecordIDs.put(lRecordID);
            }

            for(long lTimeStamp : listTimeStamps)
            {
                jsonArrayTimeStamps.put(lTimeStamp);
            }

            jsonObject.put("r_i_l", jsonArrayRecordIDs);
            jsonObject.put("r_t_l", jsonArrayTimeStamps);

            if(mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_o_m_r_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_o_m_r_l", jsonObject.toString()));
            }

        }catch(Exception ex)
        {
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }


    /**
     * Looks up names for the group ids in g_l. The reply, g_g_n, maps to CODE_GET_GROUP_NAME (24).
     */
    public PacketInfo requestGetGroupsName(long lId, List<Long> listGroups)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", mUin);

            JSONArray jsonArrayGroups = new JSONArray();

            for(Long lGroupID : listGroups)
            {
                jsonArrayGroups.put(lGroupID);
            }

            jsonObject.put("g_l", jsonArrayGroups);

            if(mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_g_n", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_g_n", jsonObject.toString()));
            }

        }catch(Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    /**
     * Asks for one file of group g_i by md5, wrapped as a one-element f_m_l array. The reply,
     * g_g_f_r_l, maps to CODE_GET_FILE (17), the code for which decodeHttpResponse(int, byte[])
     * streams the data into a file.
     */
    public PacketInfo requestGetFiles(long lId, long lGroupID, String strFileMd5)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", mUin);
            jsonObject.put("g_i", lGroupID);

            JSONArray jsonFileMd5Array = new JSONArray();

            jsonFileMd5Array.put(strFileMd5);

            jsonObject.put("f_m_l", jsonFileMd5Array);

            if(mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_g_f_r_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_g_f_r_l", jsonObject.toString()));
            }
        }
        catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    /**
     * One-to-one variant: the pair is ordered small then big, with no zero substitution. g_o_f_r_l
     * maps to CODE_GET_P2P_FILE (35), which decodeHttpResponse(int, byte[]) does not stream.
     */
    public PacketInfo requestGetFiles(long lId, long lSrcUin, long lDstUin, String strFileMd5)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", mUin);
            if(lSrcUin < lDstUin)
            {
                jsonObject.put("u_s", lSrcUin);
                jsonObject.put("u_b", lDstUin);
            }else
            {
                jsonObject.put("u_s", lDstUin);
                jsonObject.put("u_b", lSrcUin);
            }

            JSONArray jsonFileMd5Array = new JSONArray();

            jsonFileMd5Array.put(strFileMd5);

            jsonObject.put("f_m_l", jsonFileMd5Array);

            if(mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_o_f_r_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_o_f_r_l", jsonObject.toString()));
            }
        }
        catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    /**
     * The body is {i, f}: i comes from formatInfoObject and holds sender, target and content; f
     * comes from formatFileObject and holds any inline file. The formatters catch and log their
     * own errors, so a packet is still produced with whatever parts were filled.
     */
    public PacketInfo requestSendMessage(long lId, long lSrcUin, long lDstUin, ChatEntry chatElement)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();
            JSONObject jsonInfo = new JSONObject();
            JSONObject jsonObjectFiles = new JSONObject();

            formatInfoObject(lSrcUin, lDstUin, jsonInfo, chatElement);
            formatFileObject(jsonObjectFiles, chatElement);

            jsonObject.put("i", jsonInfo);
            jsonObject.put("f", jsonObjectFiles);

            if(mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "p_o_m", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "p_o_m", jsonObject.toString()));
            }

        }catch(Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;
    }

    /**
     * Same {i, f} body as the one-to-one send, with the group header from
     * formatInfoObject(lGroupID, ...). The reply, p_g_m, maps to CODE_MSG_SEND (3).
     */
    public PacketInfo requestSendMessage(long lId, long lGroupID, ChatEntry chatElement)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();
            JSONObject jsonInfo = new JSONObject();
            JSONObject jsonObjectFiles = new JSONObject();

            formatInfoObject(lGroupID, jsonInfo, chatElement);
            formatFileObject(jsonObjectFiles, chatElement);

            jsonObject.put("i", jsonInfo);
            jsonObject.put("f", jsonObjectFiles);

            if(mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "p_g_m", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "p_g_m", jsonObject.toString()));
            }

        }catch(Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;
    }


    /**
     * Account lookup sends only credentials, w_i and w_t, with no u_u in the body. The |u_u header
     * carries mUin, which is 0 until setKeyPair gives it a value.
     */
    public PacketInfo requestCreateAccountByWeiXin(long lId, String strWeiXinID, String strAccessToken)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("w_i", strWeiXinID);
            jsonObject.put("w_t", strAccessToken);

            if (mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_d_u_b_s", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lId, "g_d_u_b_s", jsonObject.toString()));
            }

        }catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    /**
     * SN variant: s and s_t in the body, sent with the command string g_d_u_b_s.
     */
    public PacketInfo requestCreateAccountBySN(long lId, String strSN, String strSNToken)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("s", strSN);
            jsonObject.put("s_t", strSNToken);

            if (mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_d_u_b_s", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lId, "g_d_u_b_s", jsonObject.toString()));
            }

        }catch (Exception ex) {
            FileLog.log("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    /**
     * Phone variant: the number under p and the verification code under p_t.
     * getUinByPhoneRequestParam builds the same body as HTTP params.
     */
    public PacketInfo requestCreateAccountByPhone(long lId, String strPhoneNumber, String strVerificationCode)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("p", strPhoneNumber);
            jsonObject.put("p_t", strVerificationCode);

            if (mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_d_u_b_p", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lId, "g_d_u_b_p", jsonObject.toString()));
            }

        }catch (Exception ex) {
            FileLog.log("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    /**
     * u_s here is the sex value, not the smaller uin it means in message requests. u_u is the lUin
     * argument.
     */
    public PacketInfo requestUpdateUserName(long lId, long lUin, String strNickName, int nAge, int nSex)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", lUin);
            jsonObject.put("u_n", strNickName);
            jsonObject.put("u_a", nAge);
            jsonObject.put("u_s", nSex);

            if(mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "c_u_n", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "c_u_n", jsonObject.toString()));
            }

        }catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    /**
     * Both values come from the same path: u_i is the Base64 image and i_m its hex MD5. An
     * unreadable file sends both as empty strings.
     */
    public PacketInfo requestUpdateUserIcon(long lId, long lUin, String strPath)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", lUin);
            jsonObject.put("u_i", getFileBase64(strPath));
            jsonObject.put("i_m", getFileMd5(strPath));

            if(mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "c_u_i", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "c_u_i", jsonObject.toString()));
            }

        }catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    /**
     * b_j_t is fixed at 0, and c_e is 1 when bExit is true, otherwise 0. The reply, g_u_g_l, maps
     * to CODE_GET_USER_GROUP_LIST (12).
     */
    public PacketInfo requestGetUserGroupsList(long lId, boolean bExit)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", mUin);
            jsonObject.put("b_j_t", 0);
            jsonObject.put("c_e", bExit ? 1 : 0);

            if(mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_u_g_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_u_g_l", jsonObject.toString()));
            }

        }catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }


    /**
     * lVersion travels as b_j_t, the key requestGetUserGroupsList fixes at 0; c_e works as in that
     * method. The reply, g_g_u_l, maps to CODE_GET_GROUP_MEMBERS (9).
     */
    public PacketInfo requestGetGroupMembers(long lId, long lGroupID, long lVersion, boolean bExit)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", mUin);
            jsonObject.put("g_i", lGroupID);
            jsonObject.put("c_e", bExit ? 1 : 0);
            jsonObject.put("b_j_t", lVersion);

            if(mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_g_u_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_g_u_l", jsonObject.toString()));
            }

        }catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    /**
     * Asks for one user's icon as a one-element u_l array. The reply, g_u_i, maps to
     * CODE_GET_USER_ICON (22), which decodeHttpResponse(int, byte[]) extracts into a file.
     */
    public PacketInfo requestGetUserIcon(long lId, long lUIN)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", mUin);
            JSONArray jsonArray = new JSONArray();

            jsonArray.put(lUIN);

            jsonObject.put("u_l", jsonArray);

            if(mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_u_i", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_u_i", jsonObject.toString()));
            }

        }catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    /**
     * Several uins in one u_l array. The reply, g_u_n, maps to CODE_GET_USER_NAME (21).
     */
    public PacketInfo requestGetUserName(long lId, List<Long> listUIN)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", mUin);
            JSONArray jsonArray = new JSONArray();
            for(Long lUin : listUIN)
            {
                jsonArray.put(lUin);
            }

            jsonObject.put("u_l", jsonArray);

            if(mMode == HTTP_MODE) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_u_n", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_u_n", jsonObject.toString()));
            }

        }catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    /**
     * HTTP form used by the helper builders below. It encodes like fillHttpParams, but the
     * sequence header |s is always 0 and no |w_t token is added. Failures are logged and the
     * params come back filled only as far as they got.
     */
    private RequestParams getHttpReqParams(String strCmd, String strJson){
        RequestParams params = new RequestParams();
        try {
            String strData;
            if(mAesType==1) {
                strData = CommEncrypt.getBase64(mEncrypt.encrypt(strJson.getBytes()));
            }
            else{
                strData = CommEncrypt.getBase64(strJson.getBytes());
            }
            params.put("|z", 0);
            params.put("|s", 0);
            params.put("|a_t", mAesType);
            params.put("|u_u", mUin);
            params.put("|c", strCmd);
            params.put("|d", strData);

        }catch(Exception ex){
            FileLog.log("Exception!!"+ex.getLocalizedMessage());
        }

        return params;
    }

    /**
     * Decodes the d field of an HTTP reply that is already parsed; only z equal to 1 counts as
     * compressed. A missing field, a failed decode (decodePacketData then returns "") or text that
     * is not JSON all yield an empty JSONObject, never null.
     */
    public JSONObject decodeDataFromHttpResp(JSONObject Resp){
        JSONObject jsonObject;

        try{
            String data;
            int zip = Resp.getInt("z");
            boolean bZip = (zip==1);
            String encodeData = Resp.getString("d");
            data = decodePacketData(encodeData, bZip);

            jsonObject = new JSONObject(data);

        }catch(Exception ex){
            FileLog.log("Exception!!"+ex.getLocalizedMessage());
            jsonObject = new JSONObject();
        }

        return jsonObject;

    }

    /** Bind phone */

    private JSONObject getBindPhone(long uin, String phone_num, String token){

        // Body for u_b_p: the uin to bind, the phone number under p and its token under p_t, the
        // same keys requestCreateAccountByPhone uses.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u_u", uin);
            jsonObject.put("p", phone_num);
            jsonObject.put("p_t", token);
        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;
    }

    /** Bind WeiXin*/

    private JSONObject getBindWeiXin(long uin, String weixin_id, String token){

        // Body for u_b_w: the uin plus w_i and w_t, the same keys requestCreateAccountByWeiXin
        // uses.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u_u", uin);
            jsonObject.put("w_i", weixin_id);
            jsonObject.put("w_t", token);
        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;
    }

    /** Bind query */

    private JSONObject getBindQuery(long uin){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u_u", uin);

        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;
    }

    /**
     * Same body as requestUpdateUserIcon, except that the caller supplies the Base64 text and the
     * MD5 directly instead of a file path.
     */
    private JSONObject getUpdateUserIcon(long uin, String iconBase64, String md5){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u_u", uin);
            jsonObject.put("u_i", iconBase64);
            jsonObject.put("i_m", md5);

        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;
    }

    /**
     * Sets only u_n; requestUpdateUserName also sends age and sex under the same command c_u_n.
     */
    private JSONObject getUpdateUserNickName(long uin, String nickName){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u_u", uin);
            jsonObject.put("u_n", nickName);

        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;
    }
    /**
     * u_f is the user named by uniAdd. getFriendAddParam sends this body with command f_o_a.
     */
    private JSONObject getFriendAdd(long uin, long uniAdd){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u_u", uin);
            jsonObject.put("u_f", uniAdd);

        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;

    }
    private JSONObject getFriendDel(long uin, long uniDel){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u_u", uin);
            jsonObject.put("u_f", uniDel);

        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;
    }
    private JSONObject getFriendQuery(long uin, long updateTime){
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u_u", uin);
            jsonObject.put("u_t_b", updateTime);

        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;
    }

    /**
     * Each of these wraps one body helper with getHttpReqParams, so they always produce HTTP
     * params with |s 0, whatever mMode is.
     */
    public RequestParams getBindPhoneHttpReqParam(long uin, String phone_num, String token){
        return getHttpReqParams("u_b_p", getBindPhone(uin,phone_num,token).toString());
    }

    public RequestParams getBindWeiXinHttpReqParam(long uin, String weixin_id, String token){
        return getHttpReqParams("u_b_w", getBindWeiXin(uin,weixin_id,token).toString());
    }

    public RequestParams  getBindQueryHttpReqParam(long uin){
        return getHttpReqParams("u_b_q", getBindQuery(uin).toString());
    }

    public RequestParams getUpdateUserIconHttpReqParam(long uin, String iconBase64, String md5){
        return getHttpReqParams("c_u_i", getUpdateUserIcon(uin, iconBase64, md5).toString());
    }

    public RequestParams getUpdateUserNickNameHttpReqParam(long uin, String nickName){
        return getHttpReqParams("c_u_n", getUpdateUserNickName(uin, nickName).toString());
    }
    /**
     * Sends f_o_a, which getKeyByCmd maps to CODE_AGREE_FRIEND (65), with u_u and u_f but no f_t.
     */
    public RequestParams getFriendAddParam(long uin, long uniAdd){
        return getHttpReqParams("f_o_a", getFriendAdd(uin,uniAdd).toString());
    }
    public RequestParams getFriendDelParam(long uin, long uniDel){
        return getHttpReqParams("f_o_d", getFriendDel(uin,uniDel).toString());
    }
    public RequestParams getFriendQueryParam(long uin, long updateTime){
        return getHttpReqParams("f_o_q", getFriendQuery(uin,updateTime).toString());
    }

    /**
     * Only a quoted value is found, because getValue goes through getStringOffset. "s":"7" gives
     * 7, while an unquoted "s":7 or a missing key gives 0. Non-numeric text throws
     * NumberFormatException.
     */
    long getLong(byte[] data, String strKey){
        String strLong = getValue(data,strKey);

        long nReturn = 0;

        if(strLong!=null){
            nReturn = Long.valueOf(strLong);
        }

        return nReturn;
    }

    /**
     * Same rules as getLong: quoted digits are parsed, a missing or unquoted value gives 0, and
     * non-numeric text throws NumberFormatException.
     */
    int getInt(byte[] data, String strKey){
        String strInt = getValue(data,strKey);

        int nReturn = 0;

        if(strInt!=null){
            nReturn = Integer.valueOf(strInt);
        }

        return nReturn;
    }
    /**
     * Locates the quoted value of strKey without copying it. decodeHttpResponse(int, byte[]) uses
     * it to find d.
     */
    DataOffsetPair getBytes(byte[] data, String strKey) {
        return getStringOffset(data, strKey);
    }

    String getString(byte[] data, String strKey){
        return getValue(data,strKey);
    }

    /**
     * Finds the offset of the value that follows "strKey": in raw json bytes, or -1.
     */
    private int getOffset(byte []data, String strKey){
        // Blanks here mean only space (0x20) and line feed (0xA); a tab or carriage return before
        // or after the colon makes the search fail.
        int nOffset = -1;
        if(data==null || strKey==null){
            return nOffset;
        }

        if(data.length==0||strKey.length()==0){
            return nOffset;
        }

        Log.d("HA","getOffset begin");

        // Only the first occurrence of the quoted key is examined. If it is not followed by a
        // colon, -1 is returned without searching further. Example: for {"s" : 12, with key s, the
        // match at index 1 moves i to 4, the space is skipped to the colon at 5, the space at 6 is
        // skipped, and 7 is returned.
        String strTmp = "\"";
        strTmp += strKey;
        strTmp += "\"";
        byte []bytesTmp = strTmp.getBytes();

        //Match strTmp
        for(int i = 0; i+bytesTmp.length<data.length;i++){
            boolean bFound = true;
            for(int k=0;k<bytesTmp.length;k++){
                if(bytesTmp[k]!=data[i+k]){
                    bFound = false;
                    break;
                }
            }
            if(bFound){
                i+=bytesTmp.length;
                //Skip space and \n
                while(data[i]==0x20 || data[i]==0xA){
                    ++i;
                }
                //Check the char, it must be ':'
                if(data[i]!=':'){
                    return nOffset;
                }
                ++i;
                //Skip space and \n
                while(data[i]==0x20 || data[i]==0xA){
                    ++i;
                }
                nOffset = i;
                break;
            }

        }

        return nOffset;
    }
    /**
     * Returns null when the value does not start with a quote. Otherwise mOffset is just after the
     * opening quote and mLength counts bytes up to the next quote, less any line feeds right
     * before it. A missing key gives a pair with both fields null, and an unterminated string
     * leaves mLength null. The first quote ends the value, escaped or not. Example: {"c":"h_q"}
     * yields offset 6 and length 3.
     */
    private DataOffsetPair getStringOffset(byte []data, String strKey) {
        DataOffsetPair offsetPair = null;
        if(data==null || strKey==null){
            return offsetPair;
        }

        if(data.length==0||strKey.length()==0){
            return offsetPair;
        }

        Log.d("HA","getOffset begin");
        offsetPair = new DataOffsetPair();

        String strTmp;
        strTmp = "\"";
        strTmp += strKey;
        strTmp += "\"";
        byte []bytesTmp = strTmp.getBytes();

        int i = getOffset(data,strKey);

        if(i!=-1) {
            if(data[i]!='\"'){
                //Bad json file format.
                offsetPair = null;
                return offsetPair;
            }
            i+=1;

            offsetPair.mOffset = new Integer(i);

            for(int j=i;j<data.length;j++){
                if(data[j]=='\"'){//string end.
                    //skip last 0XA.
                    while(data[j-1]==0xA){
                        --j;
                    }
                    offsetPair.mLength = new Integer((j-i));
                    Log.d("HA","getOffset end:"+j);
                    return offsetPair;
                }
            }
        }
        Log.d("HA","getOffset end");
        return offsetPair;
    }

    /**
     * Array variant: the value must start with [. mOffset skips the [ and any spaces or line feeds
     * after it, and mLength runs to the first ], less any line feeds right before it. A missing
     * key gives both fields null, no [ gives null, and no ] within data leaves mLength null. A
     * nested array ends at its first ].
     */
    private DataOffsetPair getArrayOffset(byte []data, String strKey) {
        DataOffsetPair offsetPair = null;
        if(data==null || strKey==null){
            return offsetPair;
        }

        if(data.length==0||strKey.length()==0){
            return offsetPair;
        }

        Log.d("HA","getOffset begin");
        offsetPair = new DataOffsetPair();

        String strTmp;
        strTmp = "\"";
        strTmp += strKey;
        strTmp += "\"";
        byte []bytesTmp = strTmp.getBytes();

        int i = getOffset(data,strKey);

        if(i!=-1) {
            if(data[i]!='['){
                //Bad json file format.
                offsetPair = null;
                return offsetPair;
            }
            i+=1;
            //skip 0XA and 0x20
            while(data[i]==0xA||data[i]==0x20){
                ++i;
            }

            offsetPair.mOffset = new Integer(i);

            for(int j=i;j<data.length;j++){
                if(data[j]==']'){//array end.
                    //skip last 0XA.
                    while(data[j-1]==0xA){
                        --j;
                    }
                    offsetPair.mLength = new Integer((j-i));
                    Log.d("HA","getOffset end:"+j);
                    return offsetPair;
                }
            }
        }
        Log.d("HA","getOffset end");
        return offsetPair;
    }


    /**
     * Copies the quoted value into a String byte by byte, casting each byte to char, so only ASCII
     * comes out as written. Returns null when the key, the opening quote or the closing quote is
     * missing.
     */
    String getValue(byte []data, String key){

        String strValue = "";
        Integer offset=null,length=null;
        DataOffsetPair offsetPair = null;
        offsetPair = getStringOffset(data, key);
        if(offsetPair != null) {
            offset = offsetPair.mOffset;
            length = offsetPair.mLength;
        }

        if(offset != null && length != null) {
            //Generate string.
            for(int i=0;i<length;i++){
                strValue += (char)(data[offset+i]);
            }
        }
        else{
            strValue = null;
        }

        return strValue;
    }

    /**
     * Decoded reply handed from the decode methods to their callers. The session id and numeric
     * code start at -1 and the JSON text at null, so any field a decoder never reached keeps those
     * values. mRawData stays true except in decodeHttpResponse(int, byte[]), whose JSON text comes
     * from the file-extraction path.
     */
    class ResponseData{
        private long mSessionID = -1;
        private int mCmd = -1;
        private String mJsonString = null;
        private Command mCommand;
        private int mRetCode;
        private boolean mRawData = true;

        public void setRetCode(int nCode){
            mRetCode = nCode;
        }

        public int getRetCode(){
            return mRetCode;
        }

        public void setRawData(boolean bRawData){
            mRawData = bRawData;
        }

        public boolean isRawData(){
            return mRawData;
        }

        public void setSessionID(long lSessionID){
            mSessionID = lSessionID;
        }

        public long getSessionID(){
            return mSessionID;
        }

        public void setCmd(int nCmd){
            mCmd = nCmd;
        }

        public int getCmd(){
            return mCmd;
        }

        public void setCommand(Command cmd){
            mCommand = cmd;
        }

        public Command getCommand(){
            return mCommand;
        }

        public void setJsonString(String strString){
            mJsonString = strString;
        }

        public String getJsonString(){
            return mJsonString;
        }
    }
    /**
     * Parses the whole HTTP reply as JSON and fills the record in order: s, z (any value above 0
     * means compressed), the numeric code from c, the decoded d text, the Command for c, and
     * ret_code. A missing field throws, and whatever was set before it stays set: a reply without
     * ret_code still carries its session id, code and JSON text, with ret code 0.
     */
    ResponseData decodeHttpResponse(String strPacket){
        ResponseData stData = new ResponseData();
        try {
            JSONObject returnedData = new JSONObject(strPacket);
            //{"c": (用户输入的命令),
            //"s": (服务器端的session id),
            //"z": 0/1 (0-表示d没压缩,1-表示d压缩过),
            // "d": AES_CBSV(json(json as abvoe stucture))使用与发送相同的AES密钥}

            long lSessionID = returnedData.getLong("s");
            stData.setSessionID(lSessionID);
            int nZiped = returnedData.getInt("z");
            boolean bZiped = false;
            if(nZiped>0){
                bZiped = true;
            }

            // getKeyByCmd and Command.getCommand both receive the same c string, so the record
            // holds the numeric code and the Command for one command.
            stData.setCmd(getKeyByCmd(returnedData.getString("c")));
            String strData = returnedData.getString("d");
            String strJson = decodePacketData(strData, bZiped);
            stData.setJsonString(strJson);
            stData.setCommand(Command.getCommand(returnedData.getString("c")));
            stData.setRetCode(returnedData.getInt("ret_code"));

        } catch(OutOfMemoryError outOfMemoryError){
            FileLog.logError("Exception!! outofmemory"+outOfMemoryError.getLocalizedMessage());
        } catch(Exception ex) {
            FileLog.logError("Exception!! when parse Http receive packet" + ex.getLocalizedMessage());
        }
        return stData;
    }

    /**
     * Byte-level decoder for large replies that are not parsed as a whole. s, z and c are read
     * with getLong, getInt and getString, and d is located in place. The nCmd argument, not the
     * reply's c, chooses the handling: CODE_GET_USER_ICON and CODE_GET_FILE go through
     * decodePacketData to a temp file and are then split into JSON and file; any other code leaves
     * the JSON text null.
     */
    ResponseData decodeHttpResponse(int nCmd, byte[] data){
        boolean bZiped = false;
        ResponseData stData = new ResponseData();
        stData.setRawData(false);
        try {
            //{"c": (用户输入的命令),
            //"s": (服务器端的session id),
            //"z": 0/1 (0-表示d没压缩,1-表示d压缩过),
            // "d": AES_CBSV(json(json as abvoe stucture))使用与发送相同的AES密钥}

            long lSessionID = getLong(data,"s");
            stData.setSessionID(lSessionID);
            int nZiped = getInt(data, "z");
            if(nZiped>0){
                bZiped = true;
            }

            // A reply without a quoted c makes getKeyByCmd receive null and throw. The catch then
            // sets the JSON text to "" and returns the partly filled record.
            stData.setCmd(getKeyByCmd(getString(data, "c")));
            DataOffsetPair offsetPair = null;
            offsetPair = getBytes(data, "d");
            Integer offset=null,length=null;
            if(offsetPair != null) {
                offset = offsetPair.mOffset;
                length = offsetPair.mLength;
            }

            if(nCmd == CODE_GET_USER_ICON){
                String strJson = decodePacketData(data, offset, length, bZiped);
                stData.setJsonString(decodeGetUserIcon(strJson));
            }
            else if(nCmd == CODE_GET_FILE){
                String strJson = decodePacketData(data, offset, length, bZiped);
                stData.setJsonString(decodeGetFile(strJson));
            }

        } catch(Exception ex) {
            FileLog.logError("Exception!! when parse Http receive packet" + ex.getLocalizedMessage());
            stData.setJsonString("");
        }
        return stData;
    }

    /**
     * Decode Tcp response packet for communicate with server.
     *
     * @param strPacket
     * @return
     */
    ResponseData decodeTcpResponse(String strPacket){
        ResponseData stData = new ResponseData();
        String strZipKey = "|z=";
        String strDataKey = "|d=";
        String strCmdKey = "|c=";
        String strCmdIDKey = "|s=";
        // Each field is found by its first |key= and ends at the next &. A match at index 0 is
        // ignored because of the > 0 tests, which suits packets that begin sz...&. Example:
        // sz000000034&|z=0&|s=7&|c=h_q&|d=X& gives session 7, no compression, code 0 (heartbeat)
        // and data X.
        int nCmdIDBegin = strPacket.indexOf(strCmdIDKey);
        if(nCmdIDBegin>0) {
            String strTmp = strPacket.substring(nCmdIDBegin+strCmdIDKey.length());
            int nCmdIDEnd = strTmp.indexOf("&");
            if(nCmdIDEnd>0) {
                String strCmdID = strTmp.substring(0,nCmdIDEnd);
                // Long.valueOf throws NumberFormatException on a non-numeric id. Nothing in this
                // method catches it, so it reaches the caller.
                long lSessionID = Long.valueOf(strCmdID);
                stData.setSessionID(lSessionID);
            }
        }

        boolean bZiped = false;
        int nZiped = strPacket.indexOf(strZipKey);
        if(nZiped>0){
            String strTmp = strPacket.substring(nZiped + strZipKey.length());
            int nZipEnd = strTmp.indexOf("&");
            if(nZipEnd>0){
                String strZip = strTmp.substring(0,nZipEnd);
                int nZip = Integer.valueOf(strZip);
                if(nZip > 0){
                    bZiped = true;
                }
            }
        }

        int nCmdBegin = strPacket.indexOf(strCmdKey);
        if(nCmdBegin>0) {
            String strTmp = strPacket.substring(nCmdBegin + strCmdKey.length());
            int nCmdEnd = strTmp.indexOf("&");
            if(nCmdEnd>0) {
                int nCmd = getKeyByCmd(strTmp.substring(0, nCmdEnd));
                stData.setCmd(nCmd);
                stData.setCommand(Command.getCommand(strTmp.substring(0, nCmdEnd)));
            }
        }

        // The data field must be followed by &. finishTcpPacket appends one, and Base64 text
        // contains no &. Without it the packet is logged and returned with null JSON text. Once
        // the data field is found, the return in the finally block means no exception from
        // decoding leaves this method.
        int nDataBegin = strPacket.indexOf(strDataKey);
        if(nDataBegin>0) {
            String strTmp = strPacket.substring(nDataBegin + strDataKey.length());
            int nDataEnd = strTmp.indexOf("&");
            if(nDataEnd>0){
                String strData = strTmp.substring(0, nDataEnd);
                try {
                    String strJson = decodePacketData(strData, bZiped);
                    stData.setJsonString(strJson);
                } catch(Exception ex){
                    ex.printStackTrace();
                    FileLog.logError("Exception!! when parse receive packet");
                } finally {
                    return stData;
                }
            }
            else{
                FileLog.logError("Packet error: can not find data-end mark");
                FileLog.logError(strPacket);
                Log.e("SA", "Packet error: can not find data-end mark");
            }
        }
        else{
            FileLog.logError("Packet error: can not find data key");
            FileLog.logError(strPacket);
            Log.e("SA", "Packet error: can not find data key");
        }

        return stData;
    }

    /**
     * HTTP-only helpers. getContactRequestParam sends the same f_o_q body as requestQueryFriend,
     * and getUserIconRequestParam reuses the user-name body with u_l holding the given array.
     */
    public RequestParams getContactRequestParam(long uin, long updateTime){
        return getHttpReqParams("f_o_q", getContactReqJson(uin, updateTime).toString());
    }

    public RequestParams getUinByPhoneRequestParam(String phone, String phoneToken){
        return getHttpReqParams("g_d_u_b_p", getUinByPhoneReqJson(phone, phoneToken).toString());
    }

    public RequestParams getUserNameRequestParam(long uin,JSONArray userList){
        return getHttpReqParams("g_u_n", getUserNameReqJson(uin, userList).toString());
    }

    public RequestParams getUserIconRequestParam(long uin,JSONArray userList){
        return getHttpReqParams("g_u_i", getUserNameReqJson(uin,userList).toString());
    }

    private JSONObject getContactReqJson(long uin, long updateTime){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("u_u",uin);
            jsonObject.put("u_t_b",updateTime);
        }
        catch(Exception ex){
            ex.printStackTrace();

        }
        return jsonObject;
    }

    /**
     * No u_u here: the phone number and its token are the only fields, as in
     * requestCreateAccountByPhone.
     */
    private JSONObject getUinByPhoneReqJson(String phone, String phoneToken){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("p",phone);
            jsonObject.put("p_t",phoneToken);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * Shared by the user-name and user-icon helpers. userList is stored as given under u_l, and
     * u_u is the uin argument.
     */
    private JSONObject getUserNameReqJson(long uin, JSONArray userList){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("u_u",uin);
            jsonObject.put("u_l",userList);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return jsonObject;
    }
}
