package com.lannozo.superapp4doctor.network;

import com.loopj.android.http.RequestParams;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.utils.CommEncrypt;

/**
 * Holds the short wire names for packet fields and notify commands, and builds request packets in
 * two forms: HTTP form parameters and a TCP text packet. Each instance keeps its own key, user
 * number, AES type and token.
 */
public class PacketHelper {

    public static final String KEY_ZIP                      = "z";
    public static final String KEY_SN                       = "s";
    public static final String KEY_USER_UIN                 = "u_u";
    public static final String KEY_WX_TOCKEN                = "w_t";

    /**
     * Some inner keys repeat outer strings. REQ_BEGIN, REQ_END and RESP_END match
     * KEY_REGISTRATION_*, REQ_MAX and REQ_NUM match KEY_REQUEST_MAX and KEY_REQUEST_NUMBER, and
     * JH_NUMBER matches KEY_REGISTRATION_NUM. Either name writes the same field.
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
    /**
     * Several constants share one string. KEY_OBJECT and KEY_OPERATOR are both "o", and KEY_SN,
     * KEY_SEX, KEY_SHOW, KEY_SIG and KEY_STATUS are all "s". The key string alone cannot tell
     * these fields apart, and two of them cannot sit in one keyed map without the later put
     * replacing the earlier.
     */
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
     * The token starts as "", so HTTP packets carry an empty token until setToken is called.
     */
    private CommEncrypt mEncrypt = new CommEncrypt();
    private int mAesType;
    private int mMode;
    private long mUin;
    private String mToken = "";

    public static final int TCP_MODE        = 0;

    public static final int RESULT_SUCCESS  = 0;
    public static final int RESULT_FAIL     = 1;

    /**
     * The uin and AES type set here go into the header of every packet built afterwards. Only an
     * AES type of 1 makes the payload encrypted.
     */
    public void setKeyPair(long lUin, String strKey, int nAesType) {
        mEncrypt.setSecretKey(strKey);
        mUin = lUin;
        mAesType = nAesType;
    }

    public void setToken(String strToken) {
        mToken = strToken;
    }

    /**
     * This replaces any earlier key pair with the built-in default: uin 0 and AES type 1. Call
     * setKeyPair after init, not before, or it will be overwritten. Always returns true.
     */
    public boolean init(int nMode) {
        setKeyPair(0, "AES_KEY_16_BYTES", 1);
        mMode = nMode;
        return true;
    }

    public void uninit() {
    }

    /**
     * Builds the HTTP form for one request. lID goes out as the serial field, strCmd as "|c", and
     * the encoded JSON as "|d". The zip field is always 0.
     */
    public RequestParams fillHttpParams(long lID, String strCmd, String strJson) {
        RequestParams params = new RequestParams();

        try {
            String strData;
            // With type 1 the JSON is encrypted, then Base64-encoded. Any other type sends plain
            // Base64 of the JSON. getBytes() uses the platform default charset, so the receiver
            // must decode with the same one.
            if (mAesType == 1) {
                strData = mEncrypt.getBase64(mEncrypt.encrypt(strJson.getBytes()));
            } else {
                strData = mEncrypt.getBase64(strJson.getBytes());
            }

            // Fields are put only after the payload has encoded. A failure while encoding
            // therefore leaves params with no fields at all, not half filled.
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
     * Builds the TCP body as "|key=value" pairs joined by "&", with no trailing "&". It carries
     * the same header as the HTTP form but without the token field. Values are appended without
     * escaping, so strCmd must not contain "&" or "=". The result still needs finishTcpPacket
     * before it is sent.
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
            // On failure this returns whatever was appended before the exception. If encoding the
            // payload failed, that is "".
            FileLog.log("Exception!!" + ex.getLocalizedMessage());
        }

        return strRet.toString();
    }

    // Prefixes the packet with "sz", its nine-digit zero-padded total length and "&"
    // (the 12 extra characters counted in the length).
    public String finishTcpPacket(String strPacket) {
        // The trailing "&" closes the last field, and its character is counted in the length.
        String strInfo = strPacket + "&";

        // The 12 covers "sz" (2), the nine digits (9) and the "&" after them (1). For example, an
        // 88-char packet gives strInfo of 89 chars and a total of 101. That becomes
        // "000000000101", which is cut to "000000101", so the result is "sz000000101&" followed by
        // strInfo, 101 chars in all.
        String strLength = "000000000" + (12 + strInfo.length());
        // Only the last nine digits are kept, so a total of 1,000,000,000 or more would lose its
        // leading digits. The length counts chars, which equals bytes only when the packet is all
        // ASCII.
        String strTmp = strLength.substring(strLength.length()-9);
        String strNewPacket = "sz" + strTmp + "&" + strInfo;

        return strNewPacket;
    }

    // Maps a command name to its key code; unknown commands give -1.
    public int getKeyByCmd(String strCmd) {
        // Returns -1 when no branch matches. strCmd must not be null, since equals is called on
        // it.
        int nRet = -1;

        // Commands are compared by exact equality from top to bottom, and the first matching
        // branch sets the code.
        if (strCmd.equals("g_o_j")) {
            nRet = 6;
        } else if (strCmd.equals("c_g")) {
            nRet = 13;
        } else if (strCmd.equals("g_o_e")) {
            nRet = 14;
        } else if (strCmd.equals("g_o_m_i_l")) {
            nRet = 16;
        } else if (strCmd.equals("g_g_m_i_l")) {
            nRet = 7;
        } else if (strCmd.equals("g_g_m_r_l")) {
            nRet = 5;
        } else if (strCmd.equals("g_g_f_r_l")) {
            nRet = 17;
        } else if (strCmd.equals("p_o_m")) {
            nRet = 15;
        } else if (strCmd.equals("p_g_m")) {
            nRet = 3;
        } else if (strCmd.equals("g_d_u_b_s")) {
            nRet = 1;
        } else if (strCmd.equals("g_d_u_b_s")) {
            nRet = 25;
        } else if (strCmd.equals("g_d_u_b_p")) {
            nRet = 26;
        } else if (strCmd.equals("c_u_n")) {
            nRet = 19;
        } else if (strCmd.equals("g_u_g_l"))   {
            nRet = 12;
        } else if (strCmd.equals("g_g_u_l")) {
            nRet = 9;
        } else if (strCmd.equals("h_q"))  {
            nRet = 0;
        } else if (strCmd.equals("c_u_i")) {
            nRet = 20;
        } else if (strCmd.equals("g_u_i")) {
            nRet = 22;
        } else if (strCmd.equals("g_u_n")) {
            nRet = 21;
        } else if (strCmd.equals("g_m_p")) {
            nRet = 23;
        } else if (strCmd.equals("g_g_n")) {
            nRet = 24;
        } else if (strCmd.equals("c_g_n")) {
            nRet = 32;
        }
        else if (strCmd.equals("g_o_i_0") || strCmd.equals("g_o_i_1") ) {
            nRet = 33;
        } else if (strCmd.equals("g_o_i_2") ) {
            nRet = 30;
        }
        else if (strCmd.equals("g_u_l_i"))   {
            nRet = 31;
        }
        else if (strCmd.equals("g_o_f_r_l") )   {
            nRet =35;
        }else if (strCmd.equals("g_o_m_r_l"))   {
            nRet = 4;
        }
        else if (strCmd.equals("o_m_p") )   {
            nRet = 34;
        }
        else if (strCmd.equals("s_u_l_i"))   {
            nRet = 36;
        }
        else if (strCmd.equals("p_g_n"))   {
            nRet = 37;
        }
        else if (strCmd.equals("g_g_n_i_l"))   {
            nRet = 38;
        }
        else if (strCmd.equals("g_g_n_r_l"))   {
            nRet = 39;
        }
        else if (strCmd.equals("c_u_i_i"))   {
            nRet = 40;
        }
        else if (strCmd.equals("c_u_i_c"))   {
            nRet = 41;
        }
        else if (strCmd.equals("c_u_i_a"))   {
            nRet = 42;
        }
        else if (strCmd.equals("g_u_i_b_u"))   {
            nRet = 43;
        }
        else if (strCmd.equals("b_j_f_u")) {
            nRet = 44;
        }
        else if (strCmd.equals("b_j_r_s")) {
            nRet = 45;
        }
        else if (strCmd.equals("b_j_r_q")) {
            nRet = 46;
        }
        else if (strCmd.equals("b_j_c_q")) {
            nRet = 72;
        }
        else if (strCmd.equals("b_j_f_d")) {
            nRet = 47;
        }
        else if (strCmd.equals("u_b_w")) {
            nRet = 48;
        }
        else if (strCmd.equals("u_b_s")) {
            nRet = 50;
        }
        else if (strCmd.equals("u_b_p")) {
            nRet = 49;
        }
        else if (strCmd.equals("b_j_r_q" + "_b_p")) {
            nRet = 51;
        }
        else if (strCmd.equals("b_j_p_i_q")) {
            nRet = 52;
        } else if (strCmd.equals("b_j_d_i_q")) {
            nRet = 53;
        } else if (strCmd.equals("b_j_i_i_q")) {
            nRet = 54;
        }
        else if (strCmd.equals("b_j_p_i_u_b_i")) {
            nRet = 55;
        }
        else if (strCmd.equals("b_j_p_i_u_i_l")) {
            nRet = 56;
        }
        else if (strCmd.equals("b_j_o_o")) {
            nRet = 86;
        }
        else if (strCmd.equals("b_c_c_a")) {
            nRet = 58;
        }
        else if (strCmd.equals("b_c_c_c")) {
            nRet = 59;
        }
        else if (strCmd.equals("b_c_c_g_b_o")) {
            nRet = 60;
        }
        else if (strCmd.equals("b_c_c_g_b_p_u")) {
            nRet = 61;
        }
        else if (strCmd.equals("b_c_c_g_b_p_t")) {
            nRet = 62;
        }
        else if (strCmd.equals("b_c_c_g_b_p_o")) {
            nRet = 63;
        }
        else if (strCmd.equals("f_o_a_r")) {
            nRet = 64;
        }
        else if (strCmd.equals("f_o_a")) {
            nRet = 65;
        }
        else if (strCmd.equals("f_o_d")) {
            nRet = 66;
        }
        else if (strCmd.equals("f_o_q")) {
            nRet = 67;
        }
        else if (strCmd.equals("b_c_y_a")) {
            nRet = 68;
        }
        else if (strCmd.equals("b_c_s_c_g_b_o")) {
            nRet = 71;
        }
        else if (strCmd.equals("b_j_f_d_u")) {
            nRet = 74;
        }
        else if (strCmd.equals("i_u_i_g") ) {
            nRet = 75;
        }
        else if (strCmd.equals("b_s_q_u_u") ) {
            nRet = 76;
        }
        else if (strCmd.equals("g_o_j_r") ) {
            nRet = 77;
        }
        else if (strCmd.equals("b_j_c_q") ) {
            nRet = 78;
        }
        else if (strCmd.equals("b_g_r_s") ) {
            nRet = 79;
        }
        else if (strCmd.equals("b_g_o_o") ) {
            nRet = 80;
        }
        else if (strCmd.equals("b_g_o_q" ) ) {
            nRet = 81;
        }
        else if (strCmd.equals("b_c_y_g_h") ) {
            nRet = 82;
        } else if (strCmd.equals("g_s_c_n")) {
            nRet = 83;
        } else if (strCmd.equals("g_s_g_c")) {
            nRet = 84;
        } else if (strCmd.equals("g_s_g_i") ) {
            nRet = 85;
        }


        return nRet;
    }

}
