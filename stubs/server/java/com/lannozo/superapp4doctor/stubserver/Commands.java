// Stand-in for the app's server: the answer to each command, computed from State and from what
// the client sent. Each handler is written from the client's builder of the request and its
// parser of the reply (file:line in the comment above it; gaps/network.md has the table).
// The same handler answers over TCP and HTTP. To add a command: one on("cmd", "method") line
// in the constructor and a method JSONObject method(long headerUin, JSONObject request).
package com.lannozo.superapp4doctor.stubserver;

import com.lannozo.superapp4doctor.stubserver.State.Group;
import com.lannozo.superapp4doctor.stubserver.State.Member;
import com.lannozo.superapp4doctor.stubserver.State.Team;
import com.lannozo.superapp4doctor.stubserver.State.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Commands {

    /** "r" values: ErrorCode.RESULT_* (network/ErrorCode.java). */
    static final int OK = 0;
    static final int FAIL = -1;
    static final int INVALID_TOKEN = -5;

    /** Lifetime of the HTTP token w_t, in seconds (w_t_s). */
    static final int TOKEN_SECONDS = 7200;

    private final State mState;
    private final StubServer mServer;
    private final Map<String, Method> mHandlers = new HashMap<String, Method>();

    Commands(State state, StubServer server) {
        mState = state;
        mServer = server;
        // account and session
        on("h_q", "heartBeat");
        on("g_d_u_b_p", "getUinByPhone");
        on("g_d_u_b_s", "getUinBySnOrWeChat");
        on("c_u_u_t", "updateToken");
        on("u_b_p", "bindPhone");
        on("u_b_s", "bindSn");
        on("u_b_w", "bindWeChat");
        on("u_b_q", "bindQuery");
        // utils.ClientSmsRequest: phone login, SMS code, account creation, password reset
        on("g_p_t_b_p", "phoneTokenByPassword");
        on("s_s_c", "sendSmsCode");
        on("c_p_a_b_s", "createAccountBySms");
        on("g_p_t_b_s", "phoneTokenBySms");
        on("c_p_a_b_t", "setPasswordByToken");
        // users
        on("g_u_i_b_u", "getUserInfoUpdate");
        on("c_u_n", "changeUserName");
        on("c_u_i", "changeUserIcon");
        on("g_u_n", "getUserName");
        on("g_u_i", "getUserIcon");
        on("c_u_i_i", "changeUserInfo");
        on("c_u_i_c", "changeUserCompany");
        on("c_u_i_a", "changeUserAddress");
        on("c_u_i_c_b_o", "changeOtherUserCompany");
        // message sequences, groups of the user
        on("g_u_l_i", "getUserMessageUpdate");
        on("s_u_l_i", "setUserMessageUpdate");
        on("g_u_g_l", "getUserGroupsList");
        // config, teams, client report, video signature
        on("b_j_g_u_c", "cloudConfig");
        on("b_j_g_t_i_b_u_u", "getTeamIdByUin");
        on("b_j_r_c_i", "reportClientInfo");
        on("b_j_g_t_s", "getTlsSig");
        // patients and medical records
        on("b_d_d_r_s", "addPatientArchives");
        on("b_d_d_o_d_o", "updatePatientArchives");
        on("b_d_d_r_q_b_a", "queryPatientArchivesList");
        on("b_d_d_r_q_b_t", "queryPatientArchivesByTeam");
        on("b_d_d_r_q_o", "queryPatientArchives");
        on("b_d_d_o_o", "modifyPatientArchivesStatus");
        on("b_j_w_q_g", "queryGroupidByTeamidOpenid");
        on("b_j_w_q_o", "queryOpenidByUinTeamid");
        on("b_d_b_r_s", "addPatientMedicalRecord");
        on("b_d_b_r_q_b_d", "queryPatientMedicalRecordList");
        on("b_d_b_r_q_o", "queryPatientMedicalRecord");
        on("b_d_b_o_d_o", "updatePatientMedicalRecord");
        on("b_d_b_o_o", "modifyPatientMedicalRecordStatus");
        on("b_j_f_u", "jhFileUpload");
        on("b_j_f_d", "jhFileDownload");
        // groups and discussions
        on("c_g", "groupsCreate");
        on("g_o_j", "groupsJoin");
        on("g_o_e", "groupsExit");
        on("c_g_n", "groupsRename");
        on("g_s_c_n", "groupsSetCardName");
        on("g_s_g_c", "groupsIdentityList");
        on("g_s_g_i", "groupsMemberCards");
        on("g_o_i_0", "groupsSetPatient");
        on("g_o_i_1", "groupsSetDoctor");
        on("g_o_i_2", "groupsSetAdmin");
        on("i_u_i_g", "groupsIsUserIn");
        on("c_g_i_b", "groupsSetBaseInfo");
        on("c_g_i_i", "groupsSetExtendInfo");
        on("g_g_i_b_u", "groupsInfoUpdate");
        on("g_o_j_r", "groupsJoinVerify");
        on("b_g_r_s", "groupsSubmitJoinRequest");
        on("b_g_o_o", "groupsDisposeJoinRequest");
        on("b_g_o_q", "groupsQueryJoinRequests");
        on("p_g_n", "groupsPostNotice");
        on("g_g_n_i_l", "groupsNoticeIds");
        on("g_g_n_r_l", "groupsNoticeRecords");
        // contacts
        on("f_o_q", "queryFriend");
        on("f_o_a_r", "addFriend");
        on("f_o_a", "agreeFriend");
        on("f_o_d", "deleteFriend");
        on("b_s_q_u_u", "searchUser");
        // sugar, visits, self-check, appointments
        on("b_d_t_q_t", "sugarTotalInfo");
        on("b_d_t_q_d", "sugarRecordData");
        on("b_j_f_d_u", "queryFeelingByDoctor");
        on("b_c_c_a", "addComment");
        on("b_c_c_c", "updateComment");
        on("b_c_c_g_b_o", "queryCommentByObject");
        on("b_c_c_g_b_p_u", "queryCommentByPublisherUnique");
        on("b_c_c_g_b_p_t", "queryCommentByPublisherType");
        on("b_c_c_g_b_p_o", "queryCommentByPublisherObject");
        on("b_j_r_q", "queryDoctorRegistration");
        on("b_j_r_q_b_p", "queryPatientRegistration");
        on("b_j_p_i_q", "queryRegistrationPatientInfo");
        on("b_j_d_i_q", "queryRegistrationDoctorInfo");
        on("b_j_i_i_q", "queryRegistrationDiseaseInfo");
        on("b_j_o_o", "changeRegistrationStatus");
        on("b_j_c_q", "queryRegistrationConfigure");
        on("b_j_p_i_u_b_i", "updateRegistrationPatientBase");
        on("b_j_p_i_u_i_l", "updateRegistrationPatientIllness");
        // the mine tab: doctor profile, teams
        on("b_j_d_i_u_b_i", "updateDoctorProfile");
        on("b_j_c_t", "createTeam");
        on("b_j_g_t_c", "getTeamConfig");
        on("b_j_e_t", "exitUserFromTeam");
        on("b_j_s_u_t_i", "setUserTeamIdentify");
        on("b_j_s_u_t_c_s", "setUserTeamCustomService");
        // chat
        on("p_g_m", "sendGroupMessage");
        on("p_o_m", "sendP2pMessage");
        on("g_g_m_i_l", "getGroupMessageList");
        on("g_o_m_i_l", "getP2pMessageList");
        on("g_g_m_r_l", "getGroupMessages");
        on("g_o_m_r_l", "getP2pMessages");
        on("g_g_f_r_l", "getGroupFiles");
        on("g_o_f_r_l", "getP2pFiles");
        on("g_g_n", "getGroupsName");
        on("g_g_u_l", "getGroupMembers");
        // WeChat fans groups, my WeChat, statistics
        on("w_g_g_i", "wxGroupList");
        on("w_g_c", "wxGroupCreate");
        on("w_g_c_n", "wxGroupRename");
        on("w_g_d", "wxGroupDelete");
        on("w_g_g_l", "wxFansList");
        on("w_g_m_l", "wxFansMove");
        on("w_g_o_i", "wxFansInfo");
        on("w_g_q_g", "wxFanGroup");
        on("s_m_m", "sendModelMsg");
        on("b_s_t_b_i", "wxGeneralStatistic");
        on("b_s_q_n", "wxDetailStatistic");
        on("b_j_g_t_i", "teamDoctorList");
    }

    private void on(String cmd, String method) {
        try {
            mHandlers.put(cmd, Commands.class.getDeclaredMethod(method, long.class, JSONObject.class));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("no handler method " + method + " for " + cmd, e);
        }
    }

    boolean has(String cmd) {
        return mHandlers.containsKey(cmd);
    }

    /** Runs the handler under the state's lock; a handler that throws answers r = -1. */
    JSONObject dispatch(String cmd, long headerUin, JSONObject request) {
        synchronized (mState) {
            try {
                return (JSONObject) mHandlers.get(cmd).invoke(this, headerUin, request);
            } catch (InvocationTargetException e) {
                StubServer.log(cmd + " failed: " + e.getCause());
                return result(FAIL);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static JSONObject result(int r) {
        try {
            return new JSONObject().put("r", r);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The version check GET (VersionChecker.getServerVerCode, VersionChecker.java:398-421). */
    JSONObject version() throws JSONException {
        synchronized (mState) {
            JSONObject v = new JSONObject();
            v.put("ver_code", String.valueOf(mState.version.optInt("ver_code", 0)));
            v.put("version", mState.version.optString("version"));
            v.put("download_url", mState.version.optString("download_url"));
            return v;
        }
    }

    // ---------------------------------------------------------------- account and session

    // HeartBeat.java:33-46 {u_u, s_i}; reply read only as r (HeartBeat.java:48, TcpAgent.java:2254).
    JSONObject heartBeat(long headerUin, JSONObject req) throws JSONException {
        return result(OK);
    }

    /** The login reply GetUinByPhone/BySN/ByWeChat read (GetUinByPhone.java:75-111). */
    private JSONObject login(User user) throws JSONException {
        if (user.key == null) {
            user.key = mState.randomText(16);
        }
        if (user.monthToken.isEmpty()) {
            user.monthToken = mState.randomText(32);
        }
        user.webToken = mState.randomText(32);
        JSONObject json = result(OK);
        json.put("a_k", user.key);
        json.put("a_t", user.aesType);
        json.put("u_u", user.uin);
        json.put("p", user.phone);
        json.put("s", user.sn);
        json.put("w_i", user.wxId);
        json.put("w_t", user.webToken);
        json.put("w_m_t", user.monthToken);
        json.put("w_t_s", TOKEN_SECONDS);
        return json;
    }

    // GetUinByPhone.java:57 {p, p_t}: p_t is a phone token this stand-in handed out
    // (ClientSmsRequest commands below, or the seed).
    JSONObject getUinByPhone(long headerUin, JSONObject req) throws JSONException {
        String phone = req.optString("p");
        User user = mState.userByPhone(phone);
        if (user == null) {
            return result(FAIL);
        }
        if (!mState.isPhoneToken(phone, req.optString("p_t"))) {
            return result(INVALID_TOKEN);
        }
        return login(user);
    }

    // GetUinBySN.java:57 {s, s_t} and GetUinByWeChat.java:57 {w_i, w_t} share "g_d_u_b_s"; the
    // fields tell them apart. An unknown SN or WeChat id gets a new account. The reply carries
    // both "s" and "w_i": over TCP Command.getCommand picks GetUinByWeChat for either.
    JSONObject getUinBySnOrWeChat(long headerUin, JSONObject req) throws JSONException {
        boolean wx = req.has("w_i");
        String id = wx ? req.optString("w_i") : req.optString("s");
        String token = wx ? req.optString("w_t") : req.optString("s_t");
        if (id.isEmpty() || token.isEmpty()) {
            return result(INVALID_TOKEN);
        }
        User user = wx ? mState.userByWx(id) : mState.userBySn(id);
        if (user == null) {
            user = mState.createUser();
            user.doctor = 1;
            if (wx) {
                user.wxId = id;
                user.wxToken = token;
            } else {
                user.sn = id;
                user.snToken = token;
            }
        }
        String known = wx ? user.wxToken : user.snToken;
        if (!known.isEmpty() && !known.equals(token)) {
            return result(INVALID_TOKEN);
        }
        return login(user);
    }

    // UpdateToken.java:42 {u_u, w_m_t}; reply UpdateToken.java:58 {r, w_t, w_m_t, w_t_s}.
    JSONObject updateToken(long headerUin, JSONObject req) throws JSONException {
        User user = mState.user(req.optLong("u_u"));
        if (user == null || user.monthToken.isEmpty() || !user.monthToken.equals(req.optString("w_m_t"))) {
            return result(INVALID_TOKEN);
        }
        user.webToken = mState.randomText(32);
        JSONObject json = result(OK);
        json.put("w_t", user.webToken);
        json.put("w_m_t", user.monthToken);
        json.put("w_t_s", TOKEN_SECONDS);
        return json;
    }

    // BindAccountByPhone.java:40 {u_u, p, p_t}; ClientHttpRequest.bindPhone/unbindPhone (GET,
    // PacketHelper.getBindPhone): p "" unbinds. Reply: r.
    JSONObject bindPhone(long headerUin, JSONObject req) throws JSONException {
        User user = mState.user(req.optLong("u_u"));
        String phone = req.optString("p");
        if (user == null) {
            return result(FAIL);
        }
        if (phone.isEmpty()) {
            user.phone = "";
            return result(OK);
        }
        User other = mState.userByPhone(phone);
        if (other != null && other != user) {
            return result(FAIL);
        }
        if (!mState.isPhoneToken(phone, req.optString("p_t"))) {
            return result(INVALID_TOKEN);
        }
        user.phone = phone;
        return result(OK);
    }

    // BindAccountBySN.java:39 {u_u, s, s_t}. Reply: r.
    JSONObject bindSn(long headerUin, JSONObject req) throws JSONException {
        User user = mState.user(req.optLong("u_u"));
        String sn = req.optString("s");
        if (user == null) {
            return result(FAIL);
        }
        User other = mState.userBySn(sn);
        if (other != null && other != user) {
            return result(FAIL);
        }
        user.sn = sn;
        user.snToken = sn.isEmpty() ? "" : req.optString("s_t");
        return result(OK);
    }

    // BindAccountByWeChat.java:39 {u_u, w_i, w_t}; ClientHttpRequest.bindWeiXin/unbindWeiXin
    // (GET, PacketHelper.getBindWeiXin): w_i "" unbinds. Reply: r.
    JSONObject bindWeChat(long headerUin, JSONObject req) throws JSONException {
        User user = mState.user(req.optLong("u_u"));
        String wxId = req.optString("w_i");
        if (user == null) {
            return result(FAIL);
        }
        User other = mState.userByWx(wxId);
        if (other != null && other != user) {
            return result(FAIL);
        }
        user.wxId = wxId;
        user.wxToken = wxId.isEmpty() ? "" : req.optString("w_t");
        return result(OK);
    }

    // ClientHttpRequest.bindQuery (GET, PacketHelper.getBindQuery {u_u}); reads r, p, w_i
    // (ClientHttpRequest.java:193-212).
    JSONObject bindQuery(long headerUin, JSONObject req) throws JSONException {
        User user = mState.user(req.optLong("u_u"));
        if (user == null) {
            return result(FAIL);
        }
        JSONObject json = result(OK);
        json.put("p", user.phone);
        json.put("w_i", user.wxId);
        json.put("s", user.sn);
        return json;
    }

    // ---------------------------------------------------------------- ClientSmsRequest
    // utils/ClientSmsRequest.java: {p, p_w (MD5 of the password), s_c (SMS code), p_t} ->
    // {r, c_f (1: the password, code or token checked out), p_t (a phone token for g_d_u_b_p)}.

    private JSONObject phoneToken(String phone) throws JSONException {
        String token = mState.randomText(32);
        mState.addPhoneToken(phone, token);
        JSONObject json = result(OK);
        json.put("c_f", 1);
        json.put("p_t", token);
        return json;
    }

    private static JSONObject checkFailed() throws JSONException {
        JSONObject json = result(OK);
        json.put("c_f", 0);
        return json;
    }

    /** True once per code: a right code is used up. */
    private boolean takeSmsCode(String phone, String code) {
        String sent = mState.smsCodes.get(phone);
        if (sent == null || !sent.equals(code)) {
            return false;
        }
        mState.smsCodes.remove(phone);
        return true;
    }

    // ClientSmsRequest.requestLogin(phone, md5): LoginActivity.java:216, SettingsActivity.java:203.
    JSONObject phoneTokenByPassword(long headerUin, JSONObject req) throws JSONException {
        String phone = req.optString("p");
        User user = mState.userByPhone(phone);
        if (user == null || user.passwordMd5.isEmpty() || !user.passwordMd5.equalsIgnoreCase(req.optString("p_w"))) {
            return checkFailed();
        }
        return phoneToken(phone);
    }

    // ClientSmsRequest.requestSms(phone): RegisterActivity.java:162, CheckPhoneActivity.java:117.
    // The code is "sent" by printing it; StubServer.smsCode(phone) gives it to tests.
    JSONObject sendSmsCode(long headerUin, JSONObject req) throws JSONException {
        String phone = req.optString("p");
        if (!phone.matches("\\+?[0-9]{5,20}")) {
            return result(FAIL);
        }
        String code = mState.randomDigits(6);
        mState.smsCodes.put(phone, code);
        mServer.sms(phone, code);
        return result(OK);
    }

    // ClientSmsRequest.requestCreateAccount(phone, sms, md5): RegisterActivity.java:192. A phone
    // that already has an account answers r = -1.
    JSONObject createAccountBySms(long headerUin, JSONObject req) throws JSONException {
        String phone = req.optString("p");
        String md5 = req.optString("p_w").toLowerCase();
        if (mState.userByPhone(phone) != null) {
            JSONObject json = checkFailed();
            json.put("r", FAIL);
            return json;
        }
        if (md5.isEmpty() || !takeSmsCode(phone, req.optString("s_c"))) {
            return checkFailed();
        }
        User user = mState.createUser();
        user.phone = phone;
        user.passwordMd5 = md5;
        user.doctor = 1;
        return phoneToken(phone);
    }

    // ClientSmsRequest.requestTokenBySms(phone, sms): CheckPhoneActivity.java:58.
    JSONObject phoneTokenBySms(long headerUin, JSONObject req) throws JSONException {
        String phone = req.optString("p");
        if (!takeSmsCode(phone, req.optString("s_c"))) {
            return checkFailed();
        }
        return phoneToken(phone);
    }

    // ClientSmsRequest.requestCreateAccountBySmsToken(phone, token, md5):
    // ModifyPasswordActivity.java:56. Sets the password (making the account if the phone has
    // none) when the token is one handed out for that phone.
    JSONObject setPasswordByToken(long headerUin, JSONObject req) throws JSONException {
        String phone = req.optString("p");
        String md5 = req.optString("p_w").toLowerCase();
        if (md5.isEmpty() || !mState.isPhoneToken(phone, req.optString("p_t"))) {
            return checkFailed();
        }
        User user = mState.userByPhone(phone);
        if (user == null) {
            user = mState.createUser();
            user.phone = phone;
            user.doctor = 1;
        }
        user.passwordMd5 = md5;
        return phoneToken(phone);
    }

    // ---------------------------------------------------------------- users

    /** The user a request is about: JSON "u_u" (the builders put the target there). */
    private User target(JSONObject req, String key) {
        return mState.user(req.optLong(key));
    }

    private static JSONObject updated(long time) throws JSONException {
        JSONObject json = result(OK);
        json.put("u_t", time);
        return json;
    }

    private static JSONObject part(long time, String data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("u_t", time);
        json.put("d", data);
        return json;
    }

    // PacketHelper.requestGetUserInfoUpdate (PacketHelper.java:2974) sends parallel u_u_l and the
    // client's times u_t_l, u_t_p_l, u_t_b_l, u_t_i_l, u_t_a_l, u_t_c_l; NetManager.onCmdGetUserInfoUpdate
    // (NetManager.java:3935) reads u_i_l[{u_u, u_t, f_p, p{i_m,u_t}, f_b, b{u_t,n,a,s}, f_i,
    // i:"{u_t,d}", f_a, a:"{u_t,d}", f_c, c{u_t,d}, d_f, c_f}]; a part is sent when it is newer.
    JSONObject getUserInfoUpdate(long headerUin, JSONObject req) throws JSONException {
        JSONArray uins = req.getJSONArray("u_u_l");
        JSONArray list = new JSONArray();
        for (int i = 0; i < uins.length(); i++) {
            User u = mState.user(uins.getLong(i));
            if (u == null) {
                continue;
            }
            JSONObject e = new JSONObject();
            e.put("u_u", u.uin);
            e.put("u_t", u.updateTime());
            boolean pic = u.picTime > time(req, "u_t_p_l", i);
            e.put("f_p", pic ? 1 : 0);
            if (pic) {
                JSONObject p = new JSONObject();
                p.put("i_m", u.iconMd5);
                p.put("u_t", u.picTime);
                e.put("p", p);
            }
            boolean base = u.baseTime > time(req, "u_t_b_l", i);
            e.put("f_b", base ? 1 : 0);
            if (base) {
                JSONObject b = new JSONObject();
                b.put("u_t", u.baseTime);
                b.put("n", u.name);
                b.put("a", u.age);
                b.put("s", u.sex);
                e.put("b", b);
            }
            boolean info = u.infoTime > time(req, "u_t_i_l", i);
            e.put("f_i", info ? 1 : 0);
            if (info) {
                e.put("i", part(u.infoTime, u.info).toString());
            }
            boolean address = u.addressTime > time(req, "u_t_a_l", i);
            e.put("f_a", address ? 1 : 0);
            if (address) {
                e.put("a", part(u.addressTime, u.address).toString());
            }
            boolean company = u.companyTime > time(req, "u_t_c_l", i);
            e.put("f_c", company ? 1 : 0);
            if (company) {
                e.put("c", part(u.companyTime, u.company));
            }
            e.put("d_f", u.doctor);
            e.put("c_f", u.checked);
            list.put(e);
        }
        JSONObject json = result(OK);
        json.put("u_i_l", list);
        return json;
    }

    private static long time(JSONObject req, String key, int index) {
        JSONArray arr = req.optJSONArray(key);
        return arr == null ? 0 : arr.optLong(index);
    }

    // PacketHelper.requestUpdateUserName (PacketHelper.java:4389) {u_u, u_n, u_a, u_s};
    // NetManager.onCmdUpdateUserName (NetManager.java:5084) reads r, u_t.
    JSONObject changeUserName(long headerUin, JSONObject req) throws JSONException {
        User u = target(req, "u_u");
        if (u == null) {
            return result(FAIL);
        }
        u.name = req.optString("u_n");
        u.age = req.optInt("u_a");
        u.sex = req.optInt("u_s");
        u.baseTime = mState.tick();
        return updated(u.baseTime);
    }

    // PacketHelper.requestUpdateUserIcon (PacketHelper.java:4421) and
    // ClientHttpRequest.updateUserIcon {u_u, u_i = Base64 of the file, i_m = its MD5};
    // NetManager.onCmdUpdateUserIcon (NetManager.java:5107) reads r, u_t.
    JSONObject changeUserIcon(long headerUin, JSONObject req) throws JSONException {
        User u = target(req, "u_u");
        byte[] icon;
        try {
            icon = Base64.getMimeDecoder().decode(req.optString("u_i"));
        } catch (IllegalArgumentException e) {
            icon = null;
        }
        if (u == null || icon == null || icon.length == 0) {
            return result(FAIL);
        }
        u.icon = icon;
        u.iconMd5 = req.has("i_m") ? req.getString("i_m") : State.md5(icon);
        u.picTime = mState.tick();
        return updated(u.picTime);
    }

    // PacketHelper.requestGetUserName (PacketHelper.java:4552) {u_u, u_l}; NetManager.onCmdGetUserName
    // (NetManager.java:4944) needs u_l and reads i_l[{u_u, u_n}].
    JSONObject getUserName(long headerUin, JSONObject req) throws JSONException {
        JSONArray uins = req.getJSONArray("u_l");
        JSONArray list = new JSONArray();
        for (int i = 0; i < uins.length(); i++) {
            User u = mState.user(uins.getLong(i));
            if (u != null) {
                JSONObject e = new JSONObject();
                e.put("u_u", u.uin);
                e.put("u_n", u.name);
                list.put(e);
            }
        }
        JSONObject json = result(OK);
        json.put("u_l", uins);
        json.put("i_l", list);
        return json;
    }

    // PacketHelper.requestGetUserIcon (PacketHelper.java:4517) {u_u, u_l}; NetManager.onCmdGetUserIcon
    // (NetManager.java:4989) needs u_l and reads i_l[{u_u, i = Base64 image or ""}].
    JSONObject getUserIcon(long headerUin, JSONObject req) throws JSONException {
        JSONArray uins = req.getJSONArray("u_l");
        JSONArray list = new JSONArray();
        for (int i = 0; i < uins.length(); i++) {
            User u = mState.user(uins.getLong(i));
            if (u != null) {
                JSONObject e = new JSONObject();
                e.put("u_u", u.uin);
                e.put("i", Base64.getEncoder().encodeToString(u.icon));
                list.put(e);
            }
        }
        JSONObject json = result(OK);
        json.put("u_l", uins);
        json.put("i_l", list);
        return json;
    }

    // PacketHelper.requestChangeUserInfo (PacketHelper.java:2870, d an object) and
    // UpdateUserInfo.java:43 (d a string) {u_u, d}; read r, u_t (NetManager.java:4031,
    // UpdateUserInfo.java:59).
    JSONObject changeUserInfo(long headerUin, JSONObject req) throws JSONException {
        User u = target(req, "u_u");
        if (u == null) {
            return result(FAIL);
        }
        u.info = State.text(req.opt("d"));
        u.infoTime = mState.tick();
        return updated(u.infoTime);
    }

    // PacketHelper.requestChangeUserCompany (PacketHelper.java:2822) and UpdateUserCompany.java:44
    // {u_u, d = UserCompany JSON as a string}; read r, u_t (NetManager.java:4089).
    JSONObject changeUserCompany(long headerUin, JSONObject req) throws JSONException {
        User u = target(req, "u_u");
        if (u == null) {
            return result(FAIL);
        }
        u.company = State.text(req.opt("d"));
        u.companyTime = mState.tick();
        return updated(u.companyTime);
    }

    // PacketHelper.requestChangeUserAddress (PacketHelper.java:2848) and UpdateUserAddress.java:46
    // {u_u, d}; read r, u_t (NetManager.java:4060, UpdateUserAddress.java:64).
    JSONObject changeUserAddress(long headerUin, JSONObject req) throws JSONException {
        User u = target(req, "u_u");
        if (u == null) {
            return result(FAIL);
        }
        u.address = State.text(req.opt("d"));
        u.addressTime = mState.tick();
        return updated(u.addressTime);
    }

    // UpdateOtherUserCompany.java:44 {u_u (self), o_u_u (the user changed), d = UserCompany JSON
    // string}; reads r, u_t (:66).
    JSONObject changeOtherUserCompany(long headerUin, JSONObject req) throws JSONException {
        User self = target(req, "u_u");
        User u = target(req, "o_u_u");
        if (self == null || u == null) {
            return result(FAIL);
        }
        u.company = State.text(req.opt("d"));
        u.companyTime = mState.tick();
        return updated(u.companyTime);
    }

    // ---------------------------------------------------------------- sequences, groups of a user

    private long lastSeq(String p2pKey) {
        List<JSONObject> list = mState.p2p.get(p2pKey);
        return list == null ? 0 : list.size();
    }

    private static long readSeq(User u, String key) {
        Long seq = u == null ? null : u.readSeq.get(key);
        return seq == null ? 0 : seq;
    }

    // PacketHelper.requestGetUserMessageUpdate (PacketHelper.java:3019) {u_u};
    // NetManager.onCmdGetUserMessageUpdate (NetManager.java:4339) reads g_l[{g_i, l_s_i, s_s_i}],
    // o_l[{u_s, u_b, l_s_i, s_s_i}].
    JSONObject getUserMessageUpdate(long headerUin, JSONObject req) throws JSONException {
        long uin = req.optLong("u_u");
        User user = mState.user(uin);
        JSONArray gl = new JSONArray();
        for (Group g : mState.groups.values()) {
            if (g.member(uin) != null) {
                JSONObject e = new JSONObject();
                e.put("g_i", g.id);
                e.put("l_s_i", g.messages.size());
                e.put("s_s_i", readSeq(user, "g:" + g.id));
                gl.put(e);
            }
        }
        JSONArray ol = new JSONArray();
        for (String key : mState.p2p.keySet()) {
            String[] pair = key.split(":");
            long small = Long.parseLong(pair[0]);
            long big = Long.parseLong(pair[1]);
            if (small == uin || big == uin) {
                JSONObject e = new JSONObject();
                e.put("u_s", small);
                e.put("u_b", big);
                e.put("l_s_i", lastSeq(key));
                e.put("s_s_i", readSeq(user, "o:" + key));
                ol.put(e);
            }
        }
        JSONObject json = result(OK);
        json.put("g_l", gl);
        json.put("o_l", ol);
        return json;
    }

    // PacketHelper.requestSetUserMessageUpdate (PacketHelper.java:3040) {u_u, g_l[{g_i, s_s_i}],
    // o_l[{u_s, u_b, s_s_i}]}; NetManager.onCmdSetUserMessageUpdate (NetManager.java:4313) reads r.
    JSONObject setUserMessageUpdate(long headerUin, JSONObject req) throws JSONException {
        User user = target(req, "u_u");
        if (user == null) {
            return result(FAIL);
        }
        JSONArray gl = req.optJSONArray("g_l");
        for (int i = 0; gl != null && i < gl.length(); i++) {
            JSONObject e = gl.getJSONObject(i);
            user.readSeq.put("g:" + e.getLong("g_i"), e.getLong("s_s_i"));
        }
        JSONArray ol = req.optJSONArray("o_l");
        for (int i = 0; ol != null && i < ol.length(); i++) {
            JSONObject e = ol.getJSONObject(i);
            String key = State.p2pKey(e.getLong("u_s"), e.getLong("u_b"));
            user.readSeq.put("o:" + key, e.getLong("s_s_i"));
        }
        return result(OK);
    }

    // PacketHelper.requestGetUserGroupsList (PacketHelper.java:4453) {u_u, b_j_t, c_e};
    // NetManager.onCmdGetGroupUserIn (NetManager.java:4865) reads g_l[{g_i, u_j_t, u_e_t?}].
    // c_e = 1 also lists the groups the user has left (with u_e_t).
    JSONObject getUserGroupsList(long headerUin, JSONObject req) throws JSONException {
        long uin = req.optLong("u_u");
        boolean withExit = req.optInt("c_e") != 0;
        long since = req.optLong("b_j_t");
        JSONArray gl = new JSONArray();
        for (Group g : mState.groups.values()) {
            Member m = g.members.get(uin);
            if (m == null || m.joinTime < since || (m.exitTime != 0 && !withExit)) {
                continue;
            }
            JSONObject e = new JSONObject();
            e.put("g_i", g.id);
            e.put("u_j_t", m.joinTime);
            if (m.exitTime != 0) {
                e.put("u_e_t", m.exitTime);
            }
            gl.put(e);
        }
        JSONObject json = result(OK);
        json.put("g_l", gl);
        return json;
    }

    // ---------------------------------------------------------------- config, teams

    /** The teams uin is in: as a doctor, or as a patient. */
    private JSONArray teamsOf(long uin, boolean doctor) throws JSONException {
        JSONArray ids = new JSONArray();
        for (Team t : mState.teams.values()) {
            if (doctor ? t.doctors.containsKey(uin) : t.patients.contains(uin)) {
                ids.put(t.id);
            }
        }
        return ids;
    }

    /** A team's CloudData JSON (qhcommlib/Config/CloudData.java:18-27): its config plus its ids. */
    private JSONObject teamCloud(Team t) throws JSONException {
        JSONObject c = new JSONObject(t.config.toString());
        c.put("teamID", t.id);
        if (!c.has("groupID")) {
            c.put("groupID", t.groupId);
        }
        if (!c.has("doctorID")) {
            c.put("doctorID", t.creator);
        }
        if (!c.has("module_list")) {
            c.put("module_list", new JSONArray());
        }
        return c;
    }

    // CloudConfig.java:44 {u_u, o_u_u, o_v, o_t}; reads r, o_c = CloudData JSON as a string (:60).
    // The config is that of the last team o_u_u is a doctor (else a patient) in, else the seed's
    // "cloud". Its module_list switches the workbench items (plugins/TodoPluginManager.java).
    JSONObject cloudConfig(long headerUin, JSONObject req) throws JSONException {
        long uin = req.has("o_u_u") ? req.optLong("o_u_u") : req.optLong("u_u");
        JSONArray ids = teamsOf(uin, true);
        if (ids.length() == 0) {
            ids = teamsOf(uin, false);
        }
        JSONObject cloud;
        if (ids.length() > 0) {
            cloud = teamCloud(mState.teams.get(ids.getLong(ids.length() - 1)));
        } else {
            cloud = new JSONObject(mState.cloud.toString());
            if (!cloud.has("module_list")) {
                cloud.put("module_list", new JSONArray());
            }
        }
        JSONObject json = result(OK);
        json.put("o_c", cloud.toString());
        return json;
    }

    // GetTeamIdByUin.java:54-66 {u_u, u_u_f_s, i_d}; reads r, t_i_l[ids], t_c_l[CloudData JSON
    // strings] (:80-125). i_d = 1 asks for the teams u_u_f_s is a doctor in, 0 a patient in.
    JSONObject getTeamIdByUin(long headerUin, JSONObject req) throws JSONException {
        JSONArray ids = teamsOf(req.optLong("u_u_f_s"), req.optInt("i_d") != 0);
        JSONArray configs = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            configs.put(teamCloud(mState.teams.get(ids.getLong(i))).toString());
        }
        JSONObject json = result(OK);
        json.put("t_i_l", ids);
        json.put("t_c_l", configs);
        return json;
    }

    // ReportClientInfo.java:37 {u_u, c_i{o_t, o_n, o_v, c_t, c_v}}; reads r (:56).
    JSONObject reportClientInfo(long headerUin, JSONObject req) throws JSONException {
        User u = target(req, "u_u");
        if (u == null || !req.has("c_i")) {
            return result(FAIL);
        }
        u.clientInfo = req.getJSONObject("c_i");
        return result(OK);
    }

    // GetTlsSig.java:40 {u_u, e, s, ac, ap, i}; reads r, s (:57). The signature is Base64 of the
    // fields it signs (the video SDK is a stand-in too); the stand-in keeps each one it hands out.
    JSONObject getTlsSig(long headerUin, JSONObject req) throws JSONException {
        User u = target(req, "u_u");
        if (u == null || req.optString("i").isEmpty()) {
            return result(FAIL);
        }
        JSONObject sig = new JSONObject();
        sig.put("identifier", req.optString("i"));
        sig.put("sdkappid", req.optString("s"));
        sig.put("acctype", req.optString("ac"));
        sig.put("appid3rd", req.optString("ap"));
        sig.put("expire", req.optString("e"));
        sig.put("time", mState.now());
        mState.tlsSigs.add(sig);
        JSONObject json = result(OK);
        json.put("s", Base64.getEncoder().encodeToString(sig.toString().getBytes(StandardCharsets.UTF_8)));
        return json;
    }

    // ---- patients and medical records ----

    private static JSONObject copy(JSONObject o) throws JSONException {
        return o == null ? new JSONObject() : new JSONObject(o.toString());
    }

    private State.Archive archive(JSONObject req) {
        return mState.archives.get(req.optLong("o_i"));
    }

    /** The archives' abstracts as the parallel arrays QueryPatientArchivesList/ByTeam read. */
    private JSONObject archiveLists(List<State.Archive> list, boolean withAddition) throws JSONException {
        JSONArray p = new JSONArray(), d = new JSONArray(), s = new JSONArray(), st = new JSONArray();
        JSONArray id = new JSONArray(), ot = new JSONArray(), t = new JSONArray(), oi = new JSONArray();
        JSONArray add = new JSONArray();
        for (State.Archive a : list) {
            p.put(a.patientUin);
            d.put(a.doctorUin);
            s.put(a.status);
            st.put(a.statusTime);
            id.put(a.id);
            ot.put(a.objectTime);
            t.put(a.teamId);
            oi.put(a.openId);
            JSONObject extra = new JSONObject();
            long last = 0;
            for (State.Record r : mState.records.values()) {
                if (r.archiveId == a.id && r.status != 1) {
                    last = Math.max(last, r.objectTime);
                }
            }
            if (last != 0) {
                // the client reads it as a date-time (DateTimeUtil.getEpochTimeByLastVisitString)
                extra.put("l_v_t", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new java.util.Date(last * 1000)));
            }
            add.put(extra);
        }
        JSONObject json = result(OK);
        json.put("u_u_p_l", p);
        json.put("u_u_d_l", d);
        json.put("o_s_l", s);
        json.put("o_s_t_l", st);
        json.put("o_i_l", id);
        json.put("o_t_l", ot);
        json.put("t_i_l", t);
        json.put("s_o_i_l", oi);
        if (withAddition) {
            json.put("o_s_o_l", add);
        }
        return json;
    }

    // AddPatientArchivesObject.java:45 {u_u, t_i, s_o_i, u_u_d, u_u_p, o = PatientArchives JSON};
    // reads r, o_i, t (:63). The archive belongs to team t_i and must name a patient.
    JSONObject addPatientArchives(long headerUin, JSONObject req) throws JSONException {
        if (target(req, "u_u") == null || (req.optLong("u_u_p") == 0 && req.optString("s_o_i").isEmpty())) {
            return result(FAIL);
        }
        State.Archive a = new State.Archive(mState.newObjectId());
        a.teamId = req.optLong("t_i");
        a.openId = req.optString("s_o_i");
        a.doctorUin = req.optLong("u_u_d");
        a.patientUin = req.optLong("u_u_p");
        a.object = copy(req.optJSONObject("o"));
        a.objectTime = mState.tick();
        a.statusTime = a.objectTime;
        mState.archives.put(a.id, a);
        JSONObject json = result(OK);
        json.put("o_i", a.id);
        json.put("t", a.objectTime);
        return json;
    }

    // UpdatePatientArchives.java:44 {u_u, s_o_i, u_u_p, o_i, o}; reads r (:66).
    JSONObject updatePatientArchives(long headerUin, JSONObject req) throws JSONException {
        State.Archive a = archive(req);
        if (a == null || target(req, "u_u") == null) {
            return result(FAIL);
        }
        a.object = copy(req.optJSONObject("o"));
        if (req.optLong("u_u_p") != 0) {
            a.patientUin = req.optLong("u_u_p");
        }
        if (!req.optString("s_o_i").isEmpty()) {
            a.openId = req.optString("s_o_i");
        }
        a.objectTime = mState.tick();
        return result(OK);
    }

    // QueryPatientArchivesList.java:48 {q_t (1 open id, 2 uin, 3 both), u_u, t_i, s_o_i, u_u_p,
    // t_b, t_e}; reads r and the parallel lists (:72), keeping the last entry.
    JSONObject queryPatientArchivesList(long headerUin, JSONObject req) throws JSONException {
        int type = req.optInt("q_t");
        long uin = req.optLong("u_u_p");
        String openId = req.optString("s_o_i");
        List<State.Archive> list = new java.util.ArrayList<State.Archive>();
        for (State.Archive a : mState.archives.values()) {
            boolean byUin = uin != 0 && a.patientUin == uin;
            boolean byOpenId = !openId.isEmpty() && openId.equals(a.openId);
            boolean match = type == 1 ? byOpenId : type == 2 ? byUin : (byUin || byOpenId);
            if (match && a.teamId == req.optLong("t_i") && inTime(a.objectTime, req)) {
                list.add(a);
            }
        }
        return archiveLists(list, false);
    }

    private static boolean inTime(long time, JSONObject req) {
        return time >= req.optLong("t_b") && (!req.has("t_e") || time <= req.optLong("t_e"));
    }

    // QueryPatientArchivesByTeam.java:49 {u_u, t_i, t_b, t_e}; reads r, the parallel lists and
    // o_s_o_l[{l_v_t}] (:69). Only a doctor of the team gets its archives.
    JSONObject queryPatientArchivesByTeam(long headerUin, JSONObject req) throws JSONException {
        Team team = mState.teams.get(req.optLong("t_i"));
        if (team == null || !team.doctors.containsKey(req.optLong("u_u"))) {
            return result(FAIL);
        }
        List<State.Archive> list = new java.util.ArrayList<State.Archive>();
        for (State.Archive a : mState.archives.values()) {
            if (a.teamId == team.id && inTime(a.objectTime, req)) {
                list.add(a);
            }
        }
        return archiveLists(list, true);
    }

    // QueryPatientArchives.java:47 {u_u, o_i}; reads r, o, t_i, s_o_i, u_u_d, u_u_p, s, o_s_t,
    // o_s_o, o_i, o_t (:66).
    JSONObject queryPatientArchives(long headerUin, JSONObject req) throws JSONException {
        State.Archive a = archive(req);
        if (a == null) {
            return result(FAIL);
        }
        JSONObject json = result(OK);
        json.put("o", copy(a.object));
        json.put("t_i", a.teamId);
        json.put("s_o_i", a.openId);
        json.put("u_u_d", a.doctorUin);
        json.put("u_u_p", a.patientUin);
        json.put("s", a.status);
        json.put("o_s_t", a.statusTime);
        if (a.statusObject != null) {
            json.put("o_s_o", a.statusObject);
        }
        json.put("o_i", a.id);
        json.put("o_t", a.objectTime);
        return json;
    }

    // ModifyPatientArchivesStatus.java:51 {u_u, o_i, o_s, o_s_o}; reads r (:74).
    JSONObject modifyPatientArchivesStatus(long headerUin, JSONObject req) throws JSONException {
        State.Archive a = archive(req);
        if (a == null) {
            return result(FAIL);
        }
        a.status = req.optInt("o_s");
        a.statusObject = req.optJSONObject("o_s_o");
        a.statusTime = mState.tick();
        return result(OK);
    }

    // QueryGroupidByTeamidOpenid.java:53 {u_u, t_i, o}; reads r, d?{u_u, g_i} (:72): the uin
    // that the team's archives give the open id, and the team's group.
    JSONObject queryGroupidByTeamidOpenid(long headerUin, JSONObject req) throws JSONException {
        Team team = mState.teams.get(req.optLong("t_i"));
        String openId = req.optString("o");
        JSONObject json = result(OK);
        for (State.Archive a : mState.archives.values()) {
            if (team != null && a.teamId == team.id && !openId.isEmpty() && openId.equals(a.openId)) {
                JSONObject d = new JSONObject();
                d.put("u_u", a.patientUin);
                d.put("g_i", team.groupId);
                json.put("d", d);
            }
        }
        return json;
    }

    // QueryOpenidByUinTeamid.java:49 {u_u, t_i, o_u_u}; reads r, d?{o, g_i} (:69): the open id
    // the team's archives give the patient, and the team's group.
    JSONObject queryOpenidByUinTeamid(long headerUin, JSONObject req) throws JSONException {
        Team team = mState.teams.get(req.optLong("t_i"));
        long uin = req.optLong("o_u_u");
        JSONObject json = result(OK);
        for (State.Archive a : mState.archives.values()) {
            if (team != null && a.teamId == team.id && uin != 0 && a.patientUin == uin && !a.openId.isEmpty()) {
                JSONObject d = new JSONObject();
                d.put("o", a.openId);
                d.put("g_i", team.groupId);
                json.put("d", d);
            }
        }
        return json;
    }

    private State.Record record(JSONObject req) {
        return mState.records.get(req.optLong("o_i"));
    }

    // AddPatientMedicalRecord.java:45 {u_u, d_o_i (the archive), o = MedicalRecord JSON}; reads
    // r, o_i, t (:60).
    JSONObject addPatientMedicalRecord(long headerUin, JSONObject req) throws JSONException {
        if (target(req, "u_u") == null || !mState.archives.containsKey(req.optLong("d_o_i"))) {
            return result(FAIL);
        }
        State.Record r = new State.Record(mState.newObjectId(), req.optLong("d_o_i"));
        r.object = copy(req.optJSONObject("o"));
        r.objectTime = mState.tick();
        r.statusTime = r.objectTime;
        mState.records.put(r.id, r);
        JSONObject json = result(OK);
        json.put("o_i", r.id);
        json.put("t", r.objectTime);
        return json;
    }

    // QueryPatientMedicalRecordList.java:46 {u_u, d_o_i, t_b, t_e}; reads r and the parallel
    // d_o_i_l, o_s_l, o_s_t_l, o_i_l, o_t_l (:63).
    JSONObject queryPatientMedicalRecordList(long headerUin, JSONObject req) throws JSONException {
        long archiveId = req.optLong("d_o_i");
        JSONArray d = new JSONArray(), s = new JSONArray(), st = new JSONArray();
        JSONArray id = new JSONArray(), ot = new JSONArray();
        for (State.Record r : mState.records.values()) {
            if (r.archiveId == archiveId && inTime(r.objectTime, req)) {
                d.put(r.archiveId);
                s.put(r.status);
                st.put(r.statusTime);
                id.put(r.id);
                ot.put(r.objectTime);
            }
        }
        JSONObject json = result(OK);
        json.put("d_o_i_l", d);
        json.put("o_s_l", s);
        json.put("o_s_t_l", st);
        json.put("o_i_l", id);
        json.put("o_t_l", ot);
        return json;
    }

    // QueryPatientMedicalRecord.java:42 {u_u, o_i}; reads r, o, d_o_i, o_s, o_s_t, o_s_o?, o_i,
    // o_t (:57).
    JSONObject queryPatientMedicalRecord(long headerUin, JSONObject req) throws JSONException {
        State.Record r = record(req);
        if (r == null) {
            return result(FAIL);
        }
        JSONObject json = result(OK);
        json.put("o", copy(r.object));
        json.put("d_o_i", r.archiveId);
        json.put("o_s", r.status);
        json.put("o_s_t", r.statusTime);
        if (r.statusObject != null) {
            json.put("o_s_o", r.statusObject);
        }
        json.put("o_i", r.id);
        json.put("o_t", r.objectTime);
        return json;
    }

    // UpdatePatientMedicalRecord.java:40 {u_u, o_i (the record), o{name, type, text, abstract,
    // date, publisher, creator, photolist[]}}; reads r (:73). The fields sent replace the old.
    JSONObject updatePatientMedicalRecord(long headerUin, JSONObject req) throws JSONException {
        State.Record r = record(req);
        JSONObject o = req.optJSONObject("o");
        if (r == null || o == null) {
            return result(FAIL);
        }
        java.util.Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            r.object.put(key, o.get(key));
        }
        r.objectTime = mState.tick();
        return result(OK);
    }

    // ModifyPatientMedicalRecordStatus.java:58 {u_u, o_i, o_s (1 deletes), o_s_o}; reads r (:81).
    JSONObject modifyPatientMedicalRecordStatus(long headerUin, JSONObject req) throws JSONException {
        State.Record r = record(req);
        if (r == null) {
            return result(FAIL);
        }
        r.status = req.optInt("o_s");
        r.statusObject = req.optJSONObject("o_s_o");
        r.statusTime = mState.tick();
        return result(OK);
    }

    // PacketHelper.java:2459 {u_u, f_l[{m, t:"jpg", n, f = Base64 of the file}]}; NetManager
    // reads r. Each file is kept by its MD5 when the MD5 matches its content.
    JSONObject jhFileUpload(long headerUin, JSONObject req) throws JSONException {
        JSONArray fl = req.optJSONArray("f_l");
        if (target(req, "u_u") == null || fl == null || fl.length() == 0) {
            return result(FAIL);
        }
        for (int i = 0; i < fl.length(); i++) {
            JSONObject f = fl.getJSONObject(i);
            byte[] data = Base64.getDecoder().decode(f.optString("f"));
            if (!State.md5(data).equalsIgnoreCase(f.optString("m"))) {
                return result(FAIL);
            }
            mState.files.put(f.optString("m").toLowerCase(), data);
        }
        return result(OK);
    }

    // PacketHelper b_j_f_d {u_u, f_m}; NetManager.java:3200 reads r, f_d = Base64 of the file.
    JSONObject jhFileDownload(long headerUin, JSONObject req) throws JSONException {
        byte[] data = mState.files.get(req.optString("f_m").toLowerCase());
        if (data == null) {
            return result(FAIL);
        }
        JSONObject json = result(OK);
        json.put("f_d", Base64.getEncoder().encodeToString(data));
        return json;
    }

    // ---- groups and discussions ----

    private Group groupOf(JSONObject req) {
        return mState.groups.get(req.optLong("g_i"));
    }

    private String memberName(Group g, long uin) {
        Member m = g.members.get(uin);
        if (m != null && !m.nick.isEmpty()) {
            return m.nick;
        }
        User u = mState.user(uin);
        return u == null ? "" : u.name;
    }

    /**
     * Puts a change notice (a "notice" item whose o carries cmd, NotifyObject reads its numbers as
     * strings) into the group's messages and pushes it as g_m_p (NetManager's group push parser)
     * to each uin given.
     */
    private void groupsNotify(Group g, Iterable<Long> uins, JSONObject o) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("t", "notice");
        item.put("s", 0);
        item.put("o", o.toString());
        JSONObject content = new JSONObject().put("c_l", new JSONArray().put(item));
        JSONObject body = new JSONObject().put("d", content.toString());
        JSONObject msg = new JSONObject();
        msg.put("m_g_i", g.id);
        msg.put("m_l_s_i", g.messages.size());
        msg.put("m_r_i", g.messages.size() + 1);
        msg.put("m_s_i", g.messages.size() + 1);
        msg.put("m_t", mState.now());
        msg.put("m_u_u", o.optLong("o", g.creator));
        msg.put("m_b", body.toString());
        g.messages.add(msg);
        for (Long uin : uins) {
            mServer.push(uin, "g_m_p", msg);
        }
    }

    /**
     * Puts a change notice from uin "from" to uin "to" into their p2p messages and pushes it as
     * o_m_p (NetManager's p2p push parser) to "to": join requests and their answers travel this
     * way (MessengerService.onP2pMessageReceived hands them to processChangeNotify).
     */
    private void groupsNotifyP2p(long from, long to, JSONObject o) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("t", "notice");
        item.put("s", 0);
        item.put("o", o.toString());
        JSONObject content = new JSONObject().put("c_l", new JSONArray().put(item));
        String key = State.p2pKey(from, to);
        List<JSONObject> list = mState.p2p.get(key);
        if (list == null) {
            list = new java.util.ArrayList<JSONObject>();
            mState.p2p.put(key, list);
        }
        JSONObject msg = new JSONObject();
        msg.put("m_u_f", from);
        msg.put("m_u_t", to);
        msg.put("m_u_u", from);
        msg.put("m_l_s_i", list.size());
        msg.put("m_r_i", list.size() + 1);
        msg.put("m_s_i", list.size() + 1);
        msg.put("m_t", mState.now());
        msg.put("m_b", new JSONObject().put("d", content.toString()).toString());
        list.add(msg);
        mServer.push(to, "o_m_p", msg);
    }

    private List<Long> groupsInside(Group g) {
        List<Long> list = new java.util.ArrayList<Long>();
        for (Member m : g.members.values()) {
            if (m.exitTime == 0) {
                list.add(m.uin);
            }
        }
        return list;
    }

    private static List<Long> longs(JSONArray arr) throws JSONException {
        List<Long> list = new java.util.ArrayList<Long>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            list.add(arr.getLong(i));
        }
        return list;
    }

    private JSONObject groupsChange(Group g, String cmd, long uin, long operator) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("cmd", cmd);
        o.put("g_i", String.valueOf(g.id));
        o.put("u_t", String.valueOf(mState.tick()));
        if (uin != 0) {
            o.put("u_u", String.valueOf(uin));
            o.put("o", String.valueOf(operator));
            o.put("u_n", memberName(g, uin));
        }
        return o;
    }

    // CreateGroup.java:59 {c (creator), n, t, u_l (members; DiscussionController adds the creator)};
    // CreateGroup.java:85 reads r, g_i. The members get group_create.
    JSONObject groupsCreate(long headerUin, JSONObject req) throws JSONException {
        long creator = req.optLong("c", headerUin);
        if (mState.user(creator) == null || req.optString("n").isEmpty()) {
            return result(FAIL);
        }
        Group g = mState.createGroup(req.optString("n"), req.optInt("t"), creator);
        List<Long> uins = longs(req.optJSONArray("u_l"));
        if (!uins.contains(creator)) {
            uins.add(0, creator);
        }
        for (Long uin : uins) {
            mState.joinGroup(g, uin, uin == creator ? 99 : 0);
        }
        groupsNotify(g, uins, groupsChange(g, "group_create", 0, creator));
        return result(OK).put("g_i", g.id);
    }

    // JoinGroup.java:51 {g_i, o (operator), u_l}; reads r (:74). Only a member may add others;
    // group_join goes to every member for each uin added.
    JSONObject groupsJoin(long headerUin, JSONObject req) throws JSONException {
        Group g = groupOf(req);
        long operator = req.optLong("o", headerUin);
        if (g == null || g.member(operator) == null) {
            return result(FAIL);
        }
        for (Long uin : longs(req.optJSONArray("u_l"))) {
            if (g.member(uin) == null && mState.user(uin) != null) {
                mState.joinGroup(g, uin, 0);
                groupsNotify(g, groupsInside(g), groupsChange(g, "group_join", uin, operator));
            }
        }
        return result(OK);
    }

    // PacketHelper g_o_e / ExitGroup.java:52 {g_i, o, u_l}; reads r. A member may take itself
    // out; taking out others needs the creator or an admin. group_exit goes to the members and
    // to those who left.
    JSONObject groupsExit(long headerUin, JSONObject req) throws JSONException {
        Group g = groupOf(req);
        long operator = req.optLong("o", headerUin);
        Member op = g == null ? null : g.member(operator);
        if (op == null) {
            return result(FAIL);
        }
        for (Long uin : longs(req.optJSONArray("u_l"))) {
            Member m = g.member(uin);
            if (m == null || (uin != operator && op.identity != 99 && op.identity != 2)) {
                continue;
            }
            List<Long> told = groupsInside(g);
            m.exitTime = mState.tick();
            groupsNotify(g, told, groupsChange(g, "group_exit", uin, operator));
        }
        return result(OK);
    }

    // PacketHelper c_g_n {u_u, g_i, g_n}; NetManager reads r. group_change to the members.
    JSONObject groupsRename(long headerUin, JSONObject req) throws JSONException {
        Group g = groupOf(req);
        if (g == null || g.member(req.optLong("u_u", headerUin)) == null || req.optString("g_n").isEmpty()) {
            return result(FAIL);
        }
        g.name = req.getString("g_n");
        groupsNotify(g, groupsInside(g), groupsChange(g, "group_change", 0, req.optLong("u_u", headerUin)));
        return result(OK);
    }

    // PacketHelper g_s_c_n {u_u, g_i, g_u_u, g_u_n}: a member's nickname in the group; reads r.
    JSONObject groupsSetCardName(long headerUin, JSONObject req) throws JSONException {
        Group g = groupOf(req);
        Member m = g == null ? null : g.member(req.optLong("g_u_u"));
        if (m == null || g.member(req.optLong("u_u", headerUin)) == null) {
            return result(FAIL);
        }
        m.nick = req.optString("g_u_n");
        mState.groupCardTimes.put(g.id + ":" + m.uin, mState.tick());
        return result(OK);
    }

    // PacketHelper g_s_g_c {u_u, g_i, i_t_b}; NetManager.java:2008 reads parallel g_u_u_l, i_t_l:
    // the members whose group nickname was set after i_t_b.
    JSONObject groupsIdentityList(long headerUin, JSONObject req) throws JSONException {
        Group g = groupOf(req);
        if (g == null) {
            return result(FAIL);
        }
        JSONArray ul = new JSONArray();
        JSONArray tl = new JSONArray();
        for (Member m : g.members.values()) {
            Long t = mState.groupCardTimes.get(g.id + ":" + m.uin);
            if (m.exitTime == 0 && t != null && t > req.optLong("i_t_b")) {
                ul.put(m.uin);
                tl.put(t);
            }
        }
        return result(OK).put("g_u_u_l", ul).put("i_t_l", tl);
    }

    // PacketHelper g_s_g_i {u_u, g_i, g_u_u_l}; NetManager.java:2060 reads parallel g_u_u_l,
    // g_u_n_l, i_t_l and needs i_l.
    JSONObject groupsMemberCards(long headerUin, JSONObject req) throws JSONException {
        Group g = groupOf(req);
        if (g == null) {
            return result(FAIL);
        }
        JSONArray ul = new JSONArray();
        JSONArray nl = new JSONArray();
        JSONArray tl = new JSONArray();
        JSONArray il = new JSONArray();
        for (Long uin : longs(req.optJSONArray("g_u_u_l"))) {
            Member m = g.members.get(uin);
            if (m != null) {
                Long t = mState.groupCardTimes.get(g.id + ":" + uin);
                ul.put(uin);
                nl.put(m.nick);
                tl.put(t == null ? m.joinTime : t);
                il.put(m.identity);
            }
        }
        return result(OK).put("g_u_u_l", ul).put("g_u_n_l", nl).put("i_t_l", tl).put("i_l", il);
    }

    /** SetUserPatient/Doctor/Admin {o, g_i, u_l}; read r. The creator or an admin sets them. */
    private JSONObject groupsSetIdentity(long headerUin, JSONObject req, int identity) throws JSONException {
        Group g = groupOf(req);
        long operator = req.optLong("o", headerUin);
        Member op = g == null ? null : g.member(operator);
        if (op == null || (op.identity != 99 && op.identity != 2)) {
            return result(FAIL);
        }
        for (Long uin : longs(req.optJSONArray("u_l"))) {
            Member m = g.member(uin);
            if (m != null && m.identity != 99) {
                m.identity = identity;
                groupsNotify(g, groupsInside(g), groupsChange(g, "group_identity", uin, operator));
            }
        }
        return result(OK);
    }

    // SetUserPatient.java:52 (g_o_i_0): identity 0.
    JSONObject groupsSetPatient(long headerUin, JSONObject req) throws JSONException {
        return groupsSetIdentity(headerUin, req, 0);
    }

    // SetUserDoctor.java:52 (g_o_i_1): identity 1.
    JSONObject groupsSetDoctor(long headerUin, JSONObject req) throws JSONException {
        return groupsSetIdentity(headerUin, req, 1);
    }

    // SetUserAdmin.java:53 (g_o_i_2): identity 2.
    JSONObject groupsSetAdmin(long headerUin, JSONObject req) throws JSONException {
        return groupsSetIdentity(headerUin, req, 2);
    }

    // IsUserInGroup.java:57 / PacketHelper i_u_i_g {g_i, u_u}; reads r, i_i (1 = in the group).
    JSONObject groupsIsUserIn(long headerUin, JSONObject req) throws JSONException {
        Group g = groupOf(req);
        return result(OK).put("i_i", g != null && g.member(req.optLong("u_u", headerUin)) != null ? 1 : 0);
    }

    private JSONObject groupsSetInfo(long headerUin, JSONObject req, Map<Long, String> into) throws JSONException {
        Group g = groupOf(req);
        if (g == null || g.member(req.optLong("u_u", headerUin)) == null) {
            return result(FAIL);
        }
        into.put(g.id, State.text(req.opt("d")));
        long t = mState.tick();
        mState.groupInfoTimes.put(g.id, t);
        groupsNotify(g, groupsInside(g), groupsChange(g, "group_change", 0, req.optLong("u_u", headerUin)));
        return result(OK).put("u_t", t);
    }

    // UpdateGroupBaseInfo.java:51 {u_u, g_i, d}; reads r, u_t (:74).
    JSONObject groupsSetBaseInfo(long headerUin, JSONObject req) throws JSONException {
        return groupsSetInfo(headerUin, req, mState.groupBaseInfo);
    }

    // UpdateGroupExtendInfo.java:51 {u_u, g_i, d}; reads r, u_t (:73).
    JSONObject groupsSetExtendInfo(long headerUin, JSONObject req) throws JSONException {
        return groupsSetInfo(headerUin, req, mState.groupExtendInfo);
    }

    // GetGroupInfoUpdate.java:52 {u_u, g_i_l, u_t_l, ...}; reads g_d_l[{g_i, c_i, u_t, f_p, f_b,
    // b{d}, f_i, i{}}] (:82): a part is sent when newer than the client's time.
    JSONObject groupsInfoUpdate(long headerUin, JSONObject req) throws JSONException {
        JSONArray gl = req.optJSONArray("g_i_l");
        JSONArray tl = req.optJSONArray("u_t_l");
        JSONArray out = new JSONArray();
        for (int i = 0; gl != null && i < gl.length(); i++) {
            long gid = gl.getLong(i);
            Group g = mState.groups.get(gid);
            if (g == null) {
                continue;
            }
            Long t = mState.groupInfoTimes.get(gid);
            long known = tl != null ? tl.optLong(i) : 0;
            boolean newer = t != null && t > known;
            JSONObject e = new JSONObject();
            e.put("g_i", gid);
            e.put("c_i", g.teamId);
            e.put("u_t", t == null ? 0 : t);
            e.put("f_p", 0);
            e.put("f_b", newer && mState.groupBaseInfo.containsKey(gid) ? 1 : 0);
            if (newer && mState.groupBaseInfo.containsKey(gid)) {
                e.put("b", new JSONObject().put("d", mState.groupBaseInfo.get(gid)));
            }
            e.put("f_i", newer && mState.groupExtendInfo.containsKey(gid) ? 1 : 0);
            if (newer && mState.groupExtendInfo.containsKey(gid)) {
                String d = mState.groupExtendInfo.get(gid);
                e.put("i", d.startsWith("{") ? new JSONObject(d) : new JSONObject());
            }
            out.put(e);
        }
        return result(OK).put("g_d_l", out);
    }

    // PacketHelper.requestJoinGroupVerify g_o_j_r {u_u, g_i, o_i}: the applicant joins with an
    // approved request; reads r.
    JSONObject groupsJoinVerify(long headerUin, JSONObject req) throws JSONException {
        State.JoinRequest r = mState.joinRequests.get(req.optLong("o_i"));
        Group g = groupOf(req);
        if (r == null || g == null || r.groupId != g.id || r.status != 1) {
            return result(FAIL);
        }
        if (g.member(r.uin) == null) {
            mState.joinGroup(g, r.uin, 0);
            groupsNotify(g, groupsInside(g), groupsChange(g, "group_join", r.uin, r.operator));
        }
        return result(OK);
    }

    // PacketHelper.requestSubmitJoinGroupVerify b_g_r_s {u_u, g_i, r_o{c}}; reads r, t, o_i.
    // The creator and admins get group_join_req {g_i, u_u, o_i} from the applicant.
    JSONObject groupsSubmitJoinRequest(long headerUin, JSONObject req) throws JSONException {
        Group g = groupOf(req);
        long uin = req.optLong("u_u", headerUin);
        if (g == null || mState.user(uin) == null) {
            return result(FAIL);
        }
        JSONObject ro = req.optJSONObject("r_o");
        State.JoinRequest r = mState.addJoinRequest(uin, g.id, ro == null ? "" : ro.optString("c"));
        List<Long> admins = new java.util.ArrayList<Long>();
        for (Member m : g.members.values()) {
            if (m.exitTime == 0 && (m.identity == 99 || m.identity == 2)) {
                admins.add(m.uin);
            }
        }
        JSONObject o = new JSONObject();
        o.put("cmd", "group_join_req");
        o.put("g_i", String.valueOf(g.id));
        o.put("u_u", String.valueOf(uin));
        o.put("o_i", String.valueOf(r.id));
        for (Long admin : admins) {
            groupsNotifyP2p(uin, admin, o);
        }
        return result(OK).put("t", r.time).put("o_i", r.id);
    }

    // PacketHelper.requestDisposeJoinGroupRequest b_g_o_o {u_u, o_i, o_s (1 approve, 2 reject),
    // o_s_o{c}}; reads r. The creator or an admin decides once; the applicant gets group_join_opt.
    JSONObject groupsDisposeJoinRequest(long headerUin, JSONObject req) throws JSONException {
        State.JoinRequest r = mState.joinRequests.get(req.optLong("o_i"));
        long operator = req.optLong("u_u", headerUin);
        Group g = r == null ? null : mState.groups.get(r.groupId);
        Member op = g == null ? null : g.member(operator);
        int status = req.optInt("o_s");
        if (op == null || (op.identity != 99 && op.identity != 2) || r.status != 0 || (status != 1 && status != 2)) {
            return result(FAIL);
        }
        r.status = status;
        r.operator = operator;
        r.disposeTime = mState.now();
        JSONObject so = req.optJSONObject("o_s_o");
        r.disposeText = so == null ? "" : so.optString("c");
        JSONObject o = new JSONObject();
        o.put("cmd", "group_join_opt");
        o.put("u_u", String.valueOf(r.uin));
        o.put("o", String.valueOf(operator));
        o.put("o_i", String.valueOf(r.id));
        o.put("g_i", String.valueOf(g.id));
        o.put("s", String.valueOf(status));
        o.put("u_n", memberName(g, r.uin));
        groupsNotifyP2p(operator, r.uin, o);
        return result(OK);
    }

    // PacketHelper b_g_o_q {u_u, o_i_l}; NetManager.java:2165 reads parallel u_u_l, g_i_l, o_i_l,
    // o_s_l, o_l, o_s_t_l, o_s_o_l[{c}], r_o_l[{c}], t_l.
    JSONObject groupsQueryJoinRequests(long headerUin, JSONObject req) throws JSONException {
        JSONArray uu = new JSONArray(), gi = new JSONArray(), oi = new JSONArray(), os = new JSONArray();
        JSONArray ol = new JSONArray(), ost = new JSONArray(), oso = new JSONArray(), ro = new JSONArray();
        JSONArray tl = new JSONArray();
        for (Long id : longs(req.optJSONArray("o_i_l"))) {
            State.JoinRequest r = mState.joinRequests.get(id);
            if (r == null) {
                continue;
            }
            uu.put(r.uin);
            gi.put(r.groupId);
            oi.put(r.id);
            os.put(r.status);
            ol.put(r.operator);
            ost.put(r.disposeTime);
            oso.put(new JSONObject().put("c", r.disposeText));
            ro.put(new JSONObject().put("c", r.text));
            tl.put(r.time);
        }
        JSONObject json = result(OK);
        json.put("u_u_l", uu).put("g_i_l", gi).put("o_i_l", oi).put("o_s_l", os).put("o_l", ol);
        json.put("o_s_t_l", ost).put("o_s_o_l", oso).put("r_o_l", ro).put("t_l", tl);
        return json;
    }

    private List<JSONObject> groupsNoticesOf(long gid) {
        List<JSONObject> list = mState.groupNotices.get(gid);
        if (list == null) {
            list = new java.util.ArrayList<JSONObject>();
            mState.groupNotices.put(gid, list);
        }
        return list;
    }

    // PacketHelper.requestPublishNotice p_g_n {"i":{u_u, g_i, p_s_l (start, unix s; 0 = now),
    // p_s_a (seconds it lasts), d:{c_l}}, "f":{...}}; NetManager.java:4289 reads r, r_i, i_t, b_t,
    // e_t. The members get group_notice {g_i, i_t, b_t, e_t, u_u, r_i}.
    JSONObject groupsPostNotice(long headerUin, JSONObject req) throws JSONException {
        JSONObject info = req.optJSONObject("i");
        Group g = info == null ? null : mState.groups.get(info.optLong("g_i"));
        long uin = info == null ? 0 : info.optLong("u_u", headerUin);
        if (g == null || g.member(uin) == null) {
            return result(FAIL);
        }
        List<JSONObject> list = groupsNoticesOf(g.id);
        JSONObject n = new JSONObject();
        n.put("r_i", list.size() + 1);
        n.put("i_t", mState.tick());
        n.put("b_t", info.optLong("p_s_l") > 0 ? info.optLong("p_s_l") : mState.now());
        n.put("e_t", n.getLong("b_t") + info.optLong("p_s_a"));
        n.put("u_u", uin);
        n.put("d", State.text(info.opt("d")));
        list.add(n);
        JSONObject o = new JSONObject();
        o.put("cmd", "group_notice");
        for (String k : new String[] {"g_i", "i_t", "b_t", "e_t", "u_u", "r_i"}) {
            o.put(k, k.equals("g_i") ? String.valueOf(g.id) : String.valueOf(n.get(k)));
        }
        o.put("o", String.valueOf(uin));
        groupsNotify(g, groupsInside(g), o);
        JSONObject json = result(OK);
        for (String k : new String[] {"r_i", "i_t", "b_t", "e_t"}) {
            json.put(k, n.get(k));
        }
        return json;
    }

    // PacketHelper.requestGetNoticeList g_g_n_i_l {u_u, g_i, m_r, b_i_t}; NetManager.java:4239
    // reads g_i and parallel r_i_l, r_i_t_l, r_b_t_l, r_e_t_l: up to m_r notices published after
    // b_i_t.
    JSONObject groupsNoticeIds(long headerUin, JSONObject req) throws JSONException {
        Group g = groupOf(req);
        if (g == null) {
            return result(FAIL);
        }
        JSONArray il = new JSONArray(), tl = new JSONArray(), bl = new JSONArray(), el = new JSONArray();
        int max = req.optInt("m_r", Integer.MAX_VALUE);
        for (JSONObject n : groupsNoticesOf(g.id)) {
            if (n.getLong("i_t") > req.optLong("b_i_t") && il.length() < max) {
                il.put(n.get("r_i"));
                tl.put(n.get("i_t"));
                bl.put(n.get("b_t"));
                el.put(n.get("e_t"));
            }
        }
        return result(OK).put("g_i", g.id).put("r_i_l", il).put("r_i_t_l", tl).put("r_b_t_l", bl).put("r_e_t_l", el);
    }

    // PacketHelper.requestGetNotices g_g_n_r_l {u_u, g_i, r_i_l}; NetManager.java:4131 reads g_i,
    // r_i_l and r_d_l[{u_u, d (JSON text {c_l})}] matched by index.
    JSONObject groupsNoticeRecords(long headerUin, JSONObject req) throws JSONException {
        Group g = groupOf(req);
        if (g == null) {
            return result(FAIL);
        }
        JSONArray il = new JSONArray(), dl = new JSONArray();
        List<JSONObject> list = groupsNoticesOf(g.id);
        for (Long id : longs(req.optJSONArray("r_i_l"))) {
            if (id >= 1 && id <= list.size()) {
                JSONObject n = list.get((int) (id - 1));
                il.put(id);
                dl.put(new JSONObject().put("u_u", n.get("u_u")).put("d", n.get("d")));
            }
        }
        return result(OK).put("g_i", g.id).put("r_i_l", il).put("r_d_l", dl);
    }

    // ---- contacts ----

    /**
     * A change notice from one user to another (NetManager.onCmdP2pMsgPush, NetManager.java:4629-4720):
     * kept as the next message of their p2p conversation and pushed as "o_m_p" to the receiver.
     * The notice item is {t:"notice", s, o: JSON text with "cmd"}; its sequence is the notice's id.
     */
    private void pushNotice(long from, long to, JSONObject notice) throws JSONException {
        String key = State.p2pKey(from, to);
        List<JSONObject> list = mState.p2p.get(key);
        if (list == null) {
            list = new java.util.ArrayList<JSONObject>();
            mState.p2p.put(key, list);
        }
        JSONObject item = new JSONObject();
        item.put("t", "notice");
        item.put("s", 0);
        item.put("c", "");
        item.put("o", notice.toString());
        JSONObject content = new JSONObject();
        content.put("c_l", new JSONArray().put(item));
        JSONObject body = new JSONObject();
        body.put("d", content.toString());
        long seq = list.size() + 1;
        JSONObject m = new JSONObject();
        m.put("m_u_f", from);
        m.put("m_u_t", to);
        m.put("m_u_u", from);
        m.put("m_l_s_i", seq - 1);
        m.put("m_r_i", seq);
        m.put("m_s_i", seq);
        m.put("m_t", mState.now());
        m.put("m_b", body.toString());
        list.add(m);
        mServer.push(to, "o_m_p", m);
    }

    /** A friend notice's data (NotifyObject.getAddFriendNotify/getAddFriendOKNotify: u_f source, u_u receiver). */
    private static JSONObject friendNotice(String cmd, long source, long receiver) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("cmd", cmd);
        o.put("u_f", String.valueOf(source));
        o.put("u_u", String.valueOf(receiver));
        return o;
    }

    // PacketHelper.requestQueryFriend (PacketHelper.java:2086) {u_u, u_t_b}; NetManager.onCmdQueryFriend
    // (NetManager.java:2824) reads r and the parallel u_f_l, u_t_l, o_f_l (0 added, 1 removed), from
    // which ContactsManager.onContactsUpdate rebuilds the whole list.
    JSONObject queryFriend(long headerUin, JSONObject req) throws JSONException {
        long uin = req.optLong("u_u");
        long since = req.optLong("u_t_b");
        if (mState.user(uin) == null) {
            return result(FAIL);
        }
        JSONArray uins = new JSONArray();
        JSONArray times = new JSONArray();
        JSONArray flags = new JSONArray();
        for (Map.Entry<Long, Long> e : mState.friendsOf(uin).entrySet()) {
            if (e.getValue() >= since) {
                uins.put(e.getKey());
                times.put(e.getValue());
                flags.put(0);
            }
        }
        for (Map.Entry<Long, Long> e : mState.friendsRemovedOf(uin).entrySet()) {
            if (e.getValue() >= since) {
                uins.put(e.getKey());
                times.put(e.getValue());
                flags.put(1);
            }
        }
        JSONObject json = result(OK);
        json.put("u_f_l", uins);
        json.put("u_t_l", times);
        json.put("o_f_l", flags);
        return json;
    }

    // PacketHelper.requestAddFriend (PacketHelper.java:1980) {u_u, u_f, r_i}; onCmdAddFriend reads r.
    // The request waits under a token; u_f gets a "friend_add" notice {u_f: requester, u_u, f_t, r_i}.
    JSONObject addFriend(long headerUin, JSONObject req) throws JSONException {
        long uin = req.optLong("u_u");
        long friend = req.optLong("u_f");
        if (mState.user(uin) == null || mState.user(friend) == null || uin == friend) {
            return result(FAIL);
        }
        String token = mState.randomText(16);
        mState.friendRequestsTo(friend).put(uin, token);
        JSONObject notice = friendNotice("friend_add", uin, friend);
        notice.put("f_t", token);
        notice.put("r_i", req.optString("r_i"));
        pushNotice(uin, friend, notice);
        return result(OK);
    }

    // PacketHelper.requestAgreeFriend (PacketHelper.java:2016) {u_u, u_f, f_t}; onCmdAgreeFriend reads r.
    // The token must be the one of u_f's request to u_u; u_f gets "friend_ok_resp" {u_f: u_u, u_u: u_f}.
    JSONObject agreeFriend(long headerUin, JSONObject req) throws JSONException {
        long uin = req.optLong("u_u");
        long friend = req.optLong("u_f");
        Map<Long, String> waiting = mState.friendRequestsTo(uin);
        String token = waiting.get(friend);
        if (token == null || !token.equals(req.optString("f_t"))) {
            return result(FAIL);
        }
        waiting.remove(friend);
        mState.friendsRemovedOf(uin).remove(friend);
        mState.friendsRemovedOf(friend).remove(uin);
        mState.addFriend(uin, friend);
        pushNotice(uin, friend, friendNotice("friend_ok_resp", uin, friend));
        return result(OK);
    }

    // PacketHelper.requestDeleteFriend (PacketHelper.java:2052) and ClientHttpRequest.delFriend
    // (PacketHelper.getFriendDelParam) {u_u, u_f}; read r. Both lose each other; u_f gets
    // "friend_del_resp" {u_f: u_u, u_u: u_f}.
    JSONObject deleteFriend(long headerUin, JSONObject req) throws JSONException {
        long uin = req.optLong("u_u");
        long friend = req.optLong("u_f");
        if (mState.friendsOf(uin).remove(friend) == null) {
            return result(FAIL);
        }
        mState.friendsOf(friend).remove(uin);
        long t = mState.now();
        mState.friendsRemovedOf(uin).put(friend, t);
        mState.friendsRemovedOf(friend).put(uin, t);
        pushNotice(uin, friend, friendNotice("friend_del_resp", uin, friend));
        return result(OK);
    }

    // SearchUser.java:44-58 {u_u, k, t}; reads r, d[{u_u, t, f}] (SearchUser.java:60-75). k matches a
    // uin or phone exactly, or is part of a name; f is the user's doctor flag, t the search type asked.
    JSONObject searchUser(long headerUin, JSONObject req) throws JSONException {
        String k = req.optString("k").trim();
        JSONArray d = new JSONArray();
        for (User u : mState.users.values()) {
            if (k.isEmpty()) {
                break;
            }
            if (k.equals(String.valueOf(u.uin)) || k.equals(u.phone) || u.name.contains(k)) {
                JSONObject e = new JSONObject();
                e.put("u_u", u.uin);
                e.put("t", req.optInt("t"));
                e.put("f", u.doctor);
                d.put(e);
            }
        }
        JSONObject json = result(OK);
        json.put("d", d);
        return json;
    }

    // ---- sugar, visits, self-check, appointments ----

    /**
     * A change notice to uin: an "o_m_p" push (NetManager.java:4610-4730) from "from" whose m_b
     * carries one {t: "notice", o: JSON text with cmd and the notice's fields as strings}. It is
     * not kept as a conversation message (m_s_i 0).
     */
    private void notice(long uin, long from, String cmd, String[] keys, long[] values) throws JSONException {
        JSONObject o = new JSONObject().put("cmd", cmd);
        for (int i = 0; i < keys.length; i++) {
            o.put(keys[i], String.valueOf(values[i]));
        }
        JSONObject item = new JSONObject().put("t", "notice").put("c", "").put("s", 0).put("o", o.toString());
        String body = new JSONObject().put("c_l", new JSONArray().put(item)).toString();
        JSONObject push = new JSONObject();
        push.put("m_u_f", from);
        push.put("m_u_t", uin);
        push.put("m_u_u", from);
        push.put("m_l_s_i", 0);
        push.put("m_r_i", mState.tick());
        push.put("m_s_i", 0);
        push.put("m_t", mState.now());
        push.put("m_b", new JSONObject().put("d", body).toString());
        mServer.push(uin, "o_m_p", push);
    }

    private static List<String> strings(JSONArray arr) throws JSONException {
        List<String> list = new java.util.ArrayList<String>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            list.add(arr.getString(i));
        }
        return list;
    }

    // SugarQueryTdfTotalInfo.java:60 {u_u, s_o_i_l}; reads r, d_l[{s_o_i, d{n_0..n_5, t_d_b, t_d_e}}]
    // (:83-146): n_k = the number of records of level t_l = k, t_d_b/t_d_e the first and last date.
    JSONObject sugarTotalInfo(long headerUin, JSONObject req) throws JSONException {
        JSONArray dl = new JSONArray();
        for (String id : strings(req.optJSONArray("s_o_i_l"))) {
            List<JSONObject> records = mState.sugar.get(id);
            if (records == null || records.isEmpty()) {
                continue;
            }
            int[] counts = new int[6];
            String first = null;
            String last = null;
            for (JSONObject r : records) {
                int level = r.optInt("t_l");
                if (level >= 0 && level < counts.length) {
                    counts[level]++;
                }
                String d = r.optString("d");
                first = (first == null || d.compareTo(first) < 0) ? d : first;
                last = (last == null || d.compareTo(last) > 0) ? d : last;
            }
            JSONObject d = new JSONObject();
            for (int k = 0; k < counts.length; k++) {
                d.put("n_" + k, counts[k]);
            }
            d.put("t_d_b", first);
            d.put("t_d_e", last);
            dl.put(new JSONObject().put("s_o_i", id).put("d", d));
        }
        JSONObject json = result(dl.length() == 0 ? FAIL : OK);
        json.put("d_l", dl);
        return json;
    }

    // SugarQueryTdfRecordData.java:65 {u_u, s_o_i_l, d_b, d_e}; reads r,
    // d_l[{s_o_i, d_l[{d, t_t, t_t_r, t_r, t_l, t_f, t_u_t}]}] (:93-174). Dates compare as text.
    JSONObject sugarRecordData(long headerUin, JSONObject req) throws JSONException {
        String begin = req.optString("d_b");
        String end = req.optString("d_e");
        JSONArray dl = new JSONArray();
        for (String id : strings(req.optJSONArray("s_o_i_l"))) {
            List<JSONObject> records = mState.sugar.get(id);
            JSONArray list = new JSONArray();
            for (int i = 0; records != null && i < records.size(); i++) {
                String d = records.get(i).optString("d");
                if ((begin.isEmpty() || d.compareTo(begin) >= 0) && (end.isEmpty() || d.compareTo(end) <= 0)) {
                    list.put(records.get(i));
                }
            }
            if (list.length() > 0) {
                dl.put(new JSONObject().put("s_o_i", id).put("d_l", list));
            }
        }
        JSONObject json = result(dl.length() == 0 ? FAIL : OK);
        json.put("d_l", dl);
        return json;
    }

    // PacketHelper.requestQueryFeeling (PacketHelper.java:1677) {u_u, d_u, b_t, e_t};
    // NetManager.onCmdQueryFeelingByDoctor (NetManager.java:2481) reads u_u_l[uin] and, per uin,
    // f_l[[feeling]], d_l[[doctor]], t_l[[time]]: the feelings given to doctor d_u in [b_t, e_t].
    JSONObject queryFeelingByDoctor(long headerUin, JSONObject req) throws JSONException {
        long doctor = req.optLong("d_u");
        long begin = req.optLong("b_t");
        long end = req.optLong("e_t");
        Map<Long, JSONArray[]> byUser = new java.util.LinkedHashMap<Long, JSONArray[]>();
        for (JSONObject f : mState.feelings) {
            long t = f.getLong("t");
            if (f.getLong("d_u") != doctor || t < begin || t > end) {
                continue;
            }
            JSONArray[] lists = byUser.get(f.getLong("u_u"));
            if (lists == null) {
                lists = new JSONArray[] {new JSONArray(), new JSONArray(), new JSONArray()};
                byUser.put(f.getLong("u_u"), lists);
            }
            lists[0].put(f.getInt("f"));
            lists[1].put(doctor);
            lists[2].put(t);
        }
        JSONArray ul = new JSONArray();
        JSONArray fl = new JSONArray();
        JSONArray dl = new JSONArray();
        JSONArray tl = new JSONArray();
        for (Map.Entry<Long, JSONArray[]> e : byUser.entrySet()) {
            ul.put(e.getKey());
            fl.put(e.getValue()[0]);
            dl.put(e.getValue()[1]);
            tl.put(e.getValue()[2]);
        }
        JSONObject json = result(OK);
        json.put("u_u_l", ul);
        json.put("f_l", fl);
        json.put("d_l", dl);
        json.put("t_l", tl);
        return json;
    }

    // PacketHelper.requestAddComment (PacketHelper.java:2115) {u_u, c_o, c_t, c_p, c_u_k, c_l,
    // c_h{user_type}, c_c{body}}; NetManager.onCmdAddComment (NetManager.java:3163) reads r, c_i.
    JSONObject addComment(long headerUin, JSONObject req) throws JSONException {
        if (req.optString("c_o").isEmpty() || !req.has("c_c")) {
            return result(FAIL);
        }
        long publisher = req.optLong("c_p") != 0 ? req.optLong("c_p") : req.optLong("u_u");
        JSONObject c = mState.addComment(req.getString("c_o"), req.optInt("c_t"), publisher, req.optString("c_u_k"),
                req.optInt("c_l"), req.optJSONObject("c_h"), req.getJSONObject("c_c"));
        String object = req.getString("c_o");
        if (object.matches("ZC_[0-9]+")) {
            // comment_add {c_i, u_u_t, u_u_p, o_i} to the patient the comment is about ("ZC_<uin>").
            long patient = Long.parseLong(object.substring(3));
            notice(patient, publisher, "comment_add", new String[] {"c_i", "u_u_t", "u_u_p", "o_i"},
                    new long[] {c.getLong("c_i"), patient, publisher, c.getLong("c_i")});
        }
        JSONObject json = result(OK);
        json.put("c_i", c.getLong("c_i"));
        return json;
    }

    // PacketHelper.requestUpdateComment (PacketHelper.java:2167) {u_u, c_i, c_o, c_t, c_p, c_u_k,
    // c_l, c_h, c_c}; NetManager.onCmdUpdateComment reads r, c_i.
    JSONObject updateComment(long headerUin, JSONObject req) throws JSONException {
        for (JSONObject c : mState.comments) {
            if (c.getLong("c_i") == req.optLong("c_i")) {
                for (String k : new String[] {"c_o", "c_t", "c_p", "c_u_k", "c_l", "c_h", "c_c"}) {
                    if (req.has(k)) {
                        c.put(k, req.get(k));
                    }
                }
                c.put("c_u_t", mState.tick());
                JSONObject json = result(OK);
                json.put("c_i", c.getLong("c_i"));
                return json;
            }
        }
        return result(FAIL);
    }

    /**
     * The comments matching the filters the request carries (c_o_l, c_s_l, c_p, c_u_k, c_t), newest
     * first for s_t = 0, from b_p, at most n_n; reply {r, b_p, t_n (all matches), o_l}.
     */
    private JSONObject commentPage(JSONObject req) throws JSONException {
        List<String> objects = req.has("c_o_l") ? strings(req.getJSONArray("c_o_l")) : null;
        JSONArray statusArr = req.optJSONArray("c_s_l");
        List<JSONObject> hits = new java.util.ArrayList<JSONObject>();
        for (JSONObject c : mState.comments) {
            boolean statusOk = statusArr == null || statusArr.length() == 0;
            for (int i = 0; statusArr != null && i < statusArr.length(); i++) {
                statusOk |= statusArr.getInt(i) == c.getInt("c_s");
            }
            if (!statusOk || (objects != null && !objects.contains(c.getString("c_o")))
                    || (req.has("c_p") && req.getLong("c_p") != c.getLong("c_p"))
                    || (req.has("c_u_k") && !req.getString("c_u_k").equals(c.getString("c_u_k")))
                    || (req.has("c_t") && req.getInt("c_t") != c.getInt("c_t"))) {
                continue;
            }
            hits.add(c);
        }
        if (req.optInt("s_t") == 0) {
            java.util.Collections.reverse(hits);
        }
        int begin = Math.max(0, req.optInt("b_p"));
        int max = req.has("n_n") ? req.getInt("n_n") : hits.size();
        JSONArray ol = new JSONArray();
        for (int i = begin; i < hits.size() && ol.length() < max; i++) {
            ol.put(hits.get(i));
        }
        JSONObject json = result(OK);
        json.put("b_p", String.valueOf(begin));
        json.put("t_n", String.valueOf(hits.size()));
        json.put("o_l", ol);
        return json;
    }

    // PacketHelper.requestQueryComment (PacketHelper.java:2216) {u_u, b_p, n_n, s_t, c_o_l, c_s_l};
    // NetManager.onCmdQueryCommentByObject (NetManager.java:3066) reads r, b_p, t_n, o_l[...].
    JSONObject queryCommentByObject(long headerUin, JSONObject req) throws JSONException {
        return commentPage(req);
    }

    // PacketHelper "b_c_c_g_b_p_u" {.., c_u_k, c_p, c_o_l}; NetManager.java:2875, same reply.
    JSONObject queryCommentByPublisherUnique(long headerUin, JSONObject req) throws JSONException {
        return commentPage(req);
    }

    // PacketHelper "b_c_c_g_b_p_t" (PacketHelper.java:2342) {.., c_p, c_t}; NetManager.java:2947.
    JSONObject queryCommentByPublisherType(long headerUin, JSONObject req) throws JSONException {
        return commentPage(req);
    }

    // PacketHelper "b_c_c_g_b_p_o" (PacketHelper.java:2293) {.., c_p, c_o_l}; NetManager.java:3006.
    JSONObject queryCommentByPublisherObject(long headerUin, JSONObject req) throws JSONException {
        return commentPage(req);
    }

    /** The parallel arrays NetManager.onCmdQueryDoctorRegistration (NetManager.java:3271) reads. */
    private JSONObject registrationLists(boolean byPatient, long uin) throws JSONException {
        String[] keys = {"u_u_r_l", "u_u_d_l", "o_s_l", "o_l", "o_i_l", "o_t_l", "o_s_o_l", "o_s_t_l", "o_c_l_l",
                "o_c_d_l", "o_c_t_l"};
        String[] fields = {"u_u_p", "u_u_d", "o_s", "o", "o_i", "o_t", "o_s_o", "o_s_t", "o_c_l", "o_c_d", "o_c_t"};
        JSONObject json = result(OK);
        for (String k : keys) {
            json.put(k, new JSONArray());
        }
        for (JSONObject r : mState.registrations.values()) {
            if (r.getLong(byPatient ? "u_u_p" : "u_u_d") != uin) {
                continue;
            }
            for (int i = 0; i < keys.length; i++) {
                json.getJSONArray(keys[i]).put(r.get(fields[i]));
            }
        }
        return json;
    }

    // PacketHelper.requestQueryDoctorRegistration (PacketHelper.java:2591) {u_u, u_u_d}: the
    // registrations made to doctor u_u_d.
    JSONObject queryDoctorRegistration(long headerUin, JSONObject req) throws JSONException {
        return registrationLists(false, req.optLong("u_u_d"));
    }

    // PacketHelper.requestQueryPatientRegistration (PacketHelper.java:2628) {u_u}: the registrations
    // patient u_u made; its parser (NM.7:24) reads u_u_d_l besides the arrays above.
    JSONObject queryPatientRegistration(long headerUin, JSONObject req) throws JSONException {
        return registrationLists(true, req.optLong("u_u"));
    }

    // PacketHelper.requestQueryRegistrationPatientInfo (PacketHelper.java:2649) {u_u, u_u_p};
    // NetManager.onCmdQueryRegistrationPatientInfo (NetManager.java:3599)
    // reads r, b_t, i_t, b_i{n, n_i, s, a, b, p, r_m, r_n, r_s}, i_l{i_l[{i_i, i_i_d, d_d, f_l[{m}], p_u_l[{f_u}]}]}.
    JSONObject queryRegistrationPatientInfo(long headerUin, JSONObject req) throws JSONException {
        JSONObject p = mState.regPatients.get(req.optLong("u_u_p"));
        if (p == null) {
            return result(FAIL);
        }
        JSONObject json = new JSONObject(p.toString());
        json.put("r", OK);
        return json;
    }

    // PacketHelper.requestQueryRegistrationDoctorInfo (PacketHelper.java:2667) {u_u, u_u_d};
    // NetManager.onCmdQueryRegistrationDoctorInfo (NetManager.java:3682)
    // reads b_t, i_t, i_l (JSON text {i_l[{i_i}]}), b_i (JSON text {office, hospital, honor,
    // experience, speciality, title}), taken from the doctor's company (DoctorOffice, ...).
    JSONObject queryRegistrationDoctorInfo(long headerUin, JSONObject req) throws JSONException {
        User d = mState.user(req.optLong("u_u_d"));
        if (d == null) {
            return result(FAIL);
        }
        JSONObject company = d.company.isEmpty() ? new JSONObject() : new JSONObject(d.company);
        JSONObject base = new JSONObject();
        base.put("office", company.optString("DoctorOffice"));
        base.put("hospital", company.optString("DoctorHospital"));
        base.put("honor", company.optString("DoctorHonor"));
        base.put("experience", company.optString("DoctorExperience"));
        base.put("speciality", company.optString("DoctorSpeciality"));
        base.put("title", company.optString("DoctorTitle"));
        if (mState.doctorProfiles.containsKey(d.uin)) {
            // a profile the doctor saved (b_j_d_i_u_b_i) stands over the company data
            base = mState.doctorProfiles.get(d.uin).getJSONObject("b_i");
        }
        JSONArray illness = new JSONArray();
        for (Team t : mState.teams.values()) {
            if (t.doctors.containsKey(d.uin) && t.config.has("illnessID")) {
                illness.put(new JSONObject().put("i_i", t.config.getLong("illnessID")));
            }
        }
        JSONObject json = result(OK);
        json.put("b_t", d.companyTime);
        json.put("i_t", d.companyTime);
        json.put("i_l", new JSONObject().put("i_l", illness).toString());
        json.put("b_i", base.toString());
        return json;
    }

    // PacketHelper.requestQueryRegistrationDiseaseInfo (PacketHelper.java:2688) {u_u, i_i};
    // NetManager.onCmdQueryRegistrationDiseaseInfo (NetManager.java:3739)
    // reads i_n, j_t, i_t, i_j_d {t_l[{p_f, m_f, t_n, n_l}]}, i_i_d {t_l[{t_n, n_l}]}: the labels
    // are those used by the registrations of that disease.
    JSONObject queryRegistrationDiseaseInfo(long headerUin, JSONObject req) throws JSONException {
        long illness = req.optLong("i_i");
        JSONArray names = new JSONArray();
        String disease = "";
        for (JSONObject r : mState.registrations.values()) {
            JSONObject o = new JSONObject(r.getString("o"));
            if (o.optLong("diseaseid") != illness) {
                continue;
            }
            disease = o.optString("disease");
            JSONArray tags = o.optJSONArray("tags");
            for (int i = 0; tags != null && i < tags.length(); i++) {
                names.put(tags.getString(i));
            }
        }
        if (disease.isEmpty()) {
            return result(FAIL);
        }
        JSONObject label = new JSONObject().put("t_n", disease).put("n_l", names);
        JSONObject json = result(OK);
        json.put("i_n", disease);
        json.put("j_t", 0);
        json.put("i_t", 0);
        json.put("i_j_d", new JSONObject().put("t_l", new JSONArray().put(new JSONObject(label.toString())
                .put("p_f", 0).put("m_f", 1))).toString());
        json.put("i_i_d", new JSONObject().put("t_l", new JSONArray().put(label)).toString());
        return json;
    }

    // PacketHelper.requestChangeRegistrationStatus (PacketHelper.java:2744) {u_u, o_i, o_s,
    // o_s_o{time{start, end}}}; NetManager.onCmdChangeRegistrationStatus (NetManager.java:3907)
    // reads r. Only the doctor the registration was made to may change it.
    JSONObject changeRegistrationStatus(long headerUin, JSONObject req) throws JSONException {
        JSONObject r = mState.registrations.get(req.optLong("o_i"));
        if (r == null || r.getLong("u_u_d") != req.optLong("u_u")) {
            return result(FAIL);
        }
        r.put("o_s", req.optInt("o_s"));
        r.put("o_s_o", req.has("o_s_o") ? req.get("o_s_o") : new JSONObject());
        r.put("o_s_t", mState.tick());
        // jihao_resp {o_i, u_u_d, u_u_p} to the patient.
        notice(r.getLong("u_u_p"), r.getLong("u_u_d"), "jihao_resp", new String[] {"o_i", "u_u_d", "u_u_p"},
                new long[] {r.getLong("o_i"), r.getLong("u_u_d"), r.getLong("u_u_p")});
        return result(OK);
    }

    // PacketHelper.requestQueryRegistrationConfigure (PacketHelper.java:1775) {u_u, u_u_d};
    // NetManager.onCmdQueryRegistrationConfigure (NetManager.java:2225)
    // reads c_l[{d, t, j_n, r_m, r_n, rq_b, rq_e, rp_e}]: one entry per date and half-day that
    // the doctor's registrations ask for (r_n of them, j_n accepted), answers due by the latest rp_e.
    JSONObject queryRegistrationConfigure(long headerUin, JSONObject req) throws JSONException {
        Map<String, JSONObject> slots = new java.util.LinkedHashMap<String, JSONObject>();
        for (JSONObject r : mState.registrations.values()) {
            if (r.getLong("u_u_d") != req.optLong("u_u_d")) {
                continue;
            }
            JSONObject o = new JSONObject(r.getString("o"));
            String key = o.optString("date") + "/" + o.optInt("date_type");
            JSONObject c = slots.get(key);
            if (c == null) {
                c = new JSONObject().put("d", o.optString("date")).put("t", o.optInt("date_type")).put("j_n", 0)
                        .put("r_m", 0).put("r_n", 0).put("rq_b", 0).put("rq_e", 0).put("rp_e", 0);
                slots.put(key, c);
            }
            c.put("r_n", c.getInt("r_n") + 1);
            c.put("r_m", c.getInt("r_n"));
            c.put("rp_e", Math.max(c.getLong("rp_e"), r.optLong("rp_e")));
            if (r.getInt("o_s") == 1) {
                c.put("j_n", c.getInt("j_n") + 1);
            }
        }
        JSONObject json = result(OK);
        json.put("c_l", new JSONArray(slots.values()));
        return json;
    }

    // PH.5:230 {u_u, u_u_p, b_i{n, s, n_i, p, r_n, r_m, r_s}}; reads r (NM.7:381).
    JSONObject updateRegistrationPatientBase(long headerUin, JSONObject req) throws JSONException {
        long uin = req.optLong("u_u_p");
        JSONObject p = mState.regPatients.get(uin);
        if (p == null) {
            p = new JSONObject().put("i_l", new JSONObject().put("i_l", new JSONArray()));
            p.put("i_t", mState.tick());
            mState.regPatients.put(uin, p);
        }
        p.put("b_i", req.getJSONObject("b_i"));
        p.put("b_t", mState.tick());
        return result(OK);
    }

    // PH.5:285 {u_u, u_u_p, i_l{i_l[{i_i, i_i_d, d_d, f_l[{m, t}], p_u_l[{f_u}]}]}}; reads r (NM.7:412).
    JSONObject updateRegistrationPatientIllness(long headerUin, JSONObject req) throws JSONException {
        long uin = req.optLong("u_u_p");
        JSONObject p = mState.regPatients.get(uin);
        if (p == null) {
            p = new JSONObject().put("b_i", new JSONObject()).put("b_t", mState.tick());
            mState.regPatients.put(uin, p);
        }
        p.put("i_l", req.getJSONObject("i_l"));
        p.put("i_t", mState.tick());
        return result(OK);
    }

    // ---- the mine tab ----

    // UpdateDoctorProfileBaseInfo.java:54 {u_u, u_u_d, b_i{name, title, office, hospital,
    // speciality, experience, honor}}; reads r (:83).
    JSONObject updateDoctorProfile(long headerUin, JSONObject req) throws JSONException {
        User u = target(req, "u_u_d");
        JSONObject baseInfo = req.optJSONObject("b_i");
        if (u == null || baseInfo == null) {
            return result(FAIL);
        }
        JSONObject profile = new JSONObject();
        profile.put("b_t", mState.tick());
        profile.put("b_i", baseInfo);
        mState.doctorProfiles.put(u.uin, profile);
        return result(OK);
    }

    /** The uins of a d_l list: a JSON array, or its text (CreateTeam.java:79 puts a List). */
    private static JSONArray uinList(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        return value == null ? new JSONArray() : new JSONArray(value.toString());
    }

    // CreateTeam.java:64 {u_u, t_n, t_c (creator), d_l[uins]}; reads r, t_i, g_i (:90). The team
    // gets its own group (type 0) with the doctors in it; the creator has identity 1 (creator).
    JSONObject createTeam(long headerUin, JSONObject req) throws JSONException {
        User creator = target(req, "t_c");
        String name = req.optString("t_n");
        if (creator == null || name.isEmpty()) {
            return result(FAIL);
        }
        long teamId = 300;
        for (Long id : mState.teams.keySet()) {
            teamId = Math.max(teamId, id + 1);
        }
        long groupId = 5000;
        for (Long id : mState.groups.keySet()) {
            groupId = Math.max(groupId, id + 1);
        }
        Team team = mState.addTeam(teamId);
        team.name = name;
        team.creator = creator.uin;
        team.groupId = groupId;
        team.config = new JSONObject(mState.cloud.toString());
        Group group = mState.addGroup(groupId);
        group.name = name;
        group.creator = creator.uin;
        group.teamId = teamId;
        group.createTime = mState.now();
        JSONArray doctors = uinList(req.opt("d_l"));
        if (!doctors.toString().contains(String.valueOf(creator.uin))) {
            doctors.put(creator.uin);
        }
        for (int i = 0; i < doctors.length(); i++) {
            long uin = doctors.getLong(i);
            if (mState.user(uin) == null) {
                continue;
            }
            JSONObject role = new JSONObject();
            role.put("i_t", uin == creator.uin ? 1 : 0);
            role.put("i_c_s", 0);
            team.doctors.put(uin, role);
            Member m = new Member(uin);
            m.identity = uin == creator.uin ? 99 : 0;
            m.joinTime = group.createTime;
            group.members.put(uin, m);
        }
        JSONObject json = result(OK);
        json.put("t_i", team.id);
        json.put("g_i", group.id);
        return json;
    }

    // GetTeamConfig.java:42 {u_u, t_i}; reads r and hands the whole body on (:64): the team's
    // CloudData under o_c, as b_j_g_u_c.
    JSONObject getTeamConfig(long headerUin, JSONObject req) throws JSONException {
        Team team = mState.teams.get(req.optLong("t_i"));
        if (team == null) {
            return result(FAIL);
        }
        JSONObject json = result(OK);
        json.put("o_c", teamCloud(team).toString());
        return json;
    }

    /** True when uin may change others in the team: its creator (i_t 1) or an admin (i_t 2). */
    private static boolean managesTeam(Team team, long uin) {
        JSONObject role = team.doctors.get(uin);
        return role != null && (role.optInt("i_t") == 1 || role.optInt("i_t") == 2);
    }

    // ExitUserFromTeam.java:47 {u_u, t_i, e_u}; reads r (:67). A doctor may leave; the creator or
    // an admin may take others out (not the creator). The doctor leaves the team's group too.
    JSONObject exitUserFromTeam(long headerUin, JSONObject req) throws JSONException {
        Team team = mState.teams.get(req.optLong("t_i"));
        long asker = req.optLong("u_u");
        long out = req.optLong("e_u");
        if (team == null || !team.doctors.containsKey(out) || out == team.creator
                || (asker != out && !managesTeam(team, asker))) {
            return result(FAIL);
        }
        team.doctors.remove(out);
        Group group = mState.groups.get(team.groupId);
        Member m = group == null ? null : group.member(out);
        if (m != null) {
            m.exitTime = mState.tick();
        }
        return result(OK);
    }

    // UpdateUserTeamIdentify.java:37 {u_u, t_i, i_t, s_u_u}; reads r (:53). The creator's role
    // stays; only the creator or an admin changes roles.
    JSONObject setUserTeamIdentify(long headerUin, JSONObject req) throws JSONException {
        Team team = mState.teams.get(req.optLong("t_i"));
        long uin = req.optLong("s_u_u");
        if (team == null || !team.doctors.containsKey(uin) || uin == team.creator
                || !managesTeam(team, req.optLong("u_u"))) {
            return result(FAIL);
        }
        team.doctors.get(uin).put("i_t", req.optInt("i_t"));
        return result(OK);
    }

    // UpdateUserTeamCustomService.java:37 {u_u, t_i, i_c_s, s_u_u}; reads r (:53).
    JSONObject setUserTeamCustomService(long headerUin, JSONObject req) throws JSONException {
        Team team = mState.teams.get(req.optLong("t_i"));
        long uin = req.optLong("s_u_u");
        if (team == null || !team.doctors.containsKey(uin) || !managesTeam(team, req.optLong("u_u"))) {
            return result(FAIL);
        }
        team.doctors.get(uin).put("i_c_s", req.optInt("i_c_s"));
        return result(OK);
    }

    /**
     * The image at a team's MPQRCodeURL (WechatQrcode.java:159): a PNG QR code of the team's
     * QRCodeStrURL, the text a patient's WeChat scan opens; null when no team has that path.
     */
    byte[] teamQrcodeImage(String path) {
        synchronized (mState) {
            for (Team t : mState.teams.values()) {
                String url = t.config.optString("MPQRCodeURL");
                String text = t.config.optString("QRCodeStrURL");
                if (url.isEmpty() || text.isEmpty() || !path.equals(java.net.URI.create(url).getPath())) {
                    continue;
                }
                try {
                    com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
                            .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 240, 240);
                    java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(
                            m.getWidth(), m.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
                    for (int y = 0; y < m.getHeight(); y++) {
                        for (int x = 0; x < m.getWidth(); x++) {
                            img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
                        }
                    }
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    javax.imageio.ImageIO.write(img, "png", out);
                    return out.toByteArray();
                } catch (Exception e) {
                    StubServer.log("qrcode failed: " + e);
                    return null;
                }
            }
            return null;
        }
    }

    // ---- chat ----

    /**
     * Stores a message sent by p_g_m/p_o_m ({"i":{u_u, g_i | u_f,u_t, d:{c_l}}, "f":{f_l:[{m,t,n,f}]}},
     * PacketHelper.requestSendMessage, PacketHelper.java:4240-4300) with its record id, sequence and
     * time; keeps the files sent inline by their md5.
     */
    private JSONObject storeMessage(List<JSONObject> list, long sender, JSONObject req) throws JSONException {
        JSONObject info = req.getJSONObject("i");
        JSONObject files = req.optJSONObject("f");
        JSONArray fl = files == null ? null : files.optJSONArray("f_l");
        for (int i = 0; fl != null && i < fl.length(); i++) {
            JSONObject f = fl.getJSONObject(i);
            mState.files.put(f.getString("m"), Base64.getMimeDecoder().decode(f.getString("f")));
        }
        JSONObject msg = new JSONObject();
        msg.put("r_i", mState.nextRecordId++);
        msg.put("s_i", list.size() + 1);
        msg.put("l_s_i", list.size());
        msg.put("t", mState.now());
        msg.put("m_n", msg.getLong("r_i"));
        msg.put("u_u", sender);
        msg.put("d", info.getJSONObject("d"));
        list.add(msg);
        return msg;
    }

    /** The reply NetManager.onCmdSendMsg/onCmdP2pSendMsg read (NetManager.java:5630-5690). */
    private static JSONObject sent(JSONObject msg) throws JSONException {
        JSONObject json = result(OK);
        json.put("r_i", msg.getLong("r_i"));
        json.put("s_i", msg.getLong("s_i"));
        json.put("l_s_i", msg.getLong("l_s_i"));
        json.put("r_t", msg.getLong("t"));
        json.put("m_n", msg.getLong("m_n"));
        return json;
    }

    /** The push fields both push parsers read (NetManager.onCmdGroupMsgPush/onCmdP2pMsgPush, :4500/:4629). */
    private static JSONObject pushOf(JSONObject msg) throws JSONException {
        JSONObject push = new JSONObject();
        push.put("m_l_s_i", msg.getLong("l_s_i"));
        push.put("m_r_i", msg.getLong("r_i"));
        push.put("m_s_i", msg.getLong("s_i"));
        push.put("m_t", msg.getLong("t"));
        push.put("m_m_n", msg.getLong("m_n"));
        push.put("m_u_u", msg.getLong("u_u"));
        // m_b is a JSON string whose "d" is a JSON string again.
        push.put("m_b", new JSONObject().put("d", msg.getJSONObject("d").toString()).toString());
        return push;
    }

    // p_g_m: stores the message in the group and pushes g_m_p to every member still in it, the sender too.
    JSONObject sendGroupMessage(long headerUin, JSONObject req) throws JSONException {
        JSONObject info = req.getJSONObject("i");
        long sender = info.getLong("u_u");
        Group g = mState.groups.get(info.getLong("g_i"));
        if (g == null || g.member(sender) == null) {
            return result(FAIL);
        }
        JSONObject msg = storeMessage(g.messages, sender, req);
        JSONObject push = pushOf(msg);
        push.put("m_g_i", g.id);
        for (Member m : g.members.values()) {
            if (m.exitTime == 0) {
                mServer.push(m.uin, "g_m_p", push);
            }
        }
        return sent(msg);
    }

    // p_o_m: stores the message under the uin pair and pushes o_m_p to the receiver.
    JSONObject sendP2pMessage(long headerUin, JSONObject req) throws JSONException {
        JSONObject info = req.getJSONObject("i");
        long from = info.getLong("u_f");
        long to = info.getLong("u_t");
        if (mState.user(from) == null || mState.user(to) == null) {
            return result(FAIL);
        }
        String key = State.p2pKey(from, to);
        List<JSONObject> list = mState.p2p.get(key);
        if (list == null) {
            list = new java.util.ArrayList<JSONObject>();
            mState.p2p.put(key, list);
        }
        JSONObject msg = storeMessage(list, from, req);
        msg.put("u_f", from);
        msg.put("u_t", to);
        JSONObject push = pushOf(msg);
        push.put("m_u_f", from);
        push.put("m_u_t", to);
        mServer.push(to, "o_m_p", push);
        return sent(msg);
    }

    /**
     * The id lists onCmdMsgList/onCmdP2pMsgList read (NetManager.java:5437/5537) for the request's
     * {m_r, p_f, m_s_b, m_s_e} (PacketHelper.java:3927-4020): the messages with m_s_b <= seq <= m_s_e
     * (m_s_e 0 = the last), at most m_r of them, the last ones when p_f is true, else the first.
     */
    private JSONObject messageList(List<JSONObject> list, JSONObject req) throws JSONException {
        long begin = req.optLong("m_s_b");
        long end = req.optLong("m_s_e");
        int max = req.optInt("m_r", 20);
        if (end <= 0 || end > list.size()) {
            end = list.size();
        }
        List<JSONObject> range = new java.util.ArrayList<JSONObject>();
        for (JSONObject m : list) {
            long seq = m.getLong("s_i");
            if (seq >= begin && seq <= end) {
                range.add(m);
            }
        }
        if (max > 0 && range.size() > max) {
            range = req.optBoolean("p_f") ? range.subList(range.size() - max, range.size()) : range.subList(0, max);
        }
        JSONArray ids = new JSONArray();
        JSONArray seqs = new JSONArray();
        JSONArray autos = new JSONArray();
        JSONArray times = new JSONArray();
        for (JSONObject m : range) {
            ids.put(m.getLong("r_i"));
            seqs.put(m.getLong("s_i"));
            autos.put(m.getLong("m_n"));
            times.put(m.getLong("t"));
        }
        JSONObject json = result(OK);
        json.put("r_i_l", ids);
        json.put("r_s_l", seqs);
        json.put("r_m_n_l", autos);
        json.put("r_t_l", times);
        json.put("m_i_l", new JSONArray());
        json.put("m_s_l", new JSONArray());
        json.put("m_m_n_l", new JSONArray());
        json.put("m_t_l", new JSONArray());
        return json;
    }

    private List<JSONObject> p2pList(JSONObject req) {
        List<JSONObject> list = mState.p2p.get(State.p2pKey(req.optLong("u_s"), req.optLong("u_b")));
        return list == null ? new java.util.ArrayList<JSONObject>() : list;
    }

    // g_g_m_i_l {u_u, g_i, m_r, p_f, r_c, m_s_b, m_s_e}.
    JSONObject getGroupMessageList(long headerUin, JSONObject req) throws JSONException {
        Group g = mState.groups.get(req.optLong("g_i"));
        if (g == null || g.members.get(req.optLong("u_u")) == null) {
            return result(FAIL);
        }
        return messageList(g.messages, req).put("g_i", g.id);
    }

    // g_o_m_i_l {u_u, u_s, u_b, m_r, p_f, m_s_b, m_s_e}.
    JSONObject getP2pMessageList(long headerUin, JSONObject req) throws JSONException {
        return messageList(p2pList(req), req).put("u_s", req.optLong("u_s")).put("u_b", req.optLong("u_b"));
    }

    /** r_i_l and r_d_l (JSON strings {from, d:{c_l}}) of the asked record ids. */
    private JSONObject records(List<JSONObject> list, JSONObject req, String fromKey) throws JSONException {
        JSONArray asked = req.optJSONArray("r_i_l");
        JSONArray ids = new JSONArray();
        JSONArray data = new JSONArray();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            for (JSONObject m : list) {
                if (m.getLong("r_i") == asked.getLong(i)) {
                    ids.put(m.getLong("r_i"));
                    data.put(new JSONObject().put(fromKey, m.getLong("u_u")).put("d", m.getJSONObject("d")).toString());
                }
            }
        }
        JSONObject json = result(OK);
        json.put("r_i_l", ids);
        json.put("r_d_l", data);
        return json;
    }

    // g_g_m_r_l {u_u, g_i, r_i_l, r_t_l}; onCmdReceiveGroupMessages (NetManager.java:5156) reads
    // r, g_i, r_i_l, r_d_l["{u_u, d:{c_l}}"].
    JSONObject getGroupMessages(long headerUin, JSONObject req) throws JSONException {
        Group g = mState.groups.get(req.optLong("g_i"));
        if (g == null) {
            return result(FAIL);
        }
        return records(g.messages, req, "u_u").put("g_i", g.id);
    }

    // g_o_m_r_l {u_u, u_s, u_b, r_i_l, r_t_l}; onCmdReceiveP2pMessages (NetManager.java:5298) reads
    // r, u_s, u_b, r_i_l, r_d_l["{u_f, d}"].
    JSONObject getP2pMessages(long headerUin, JSONObject req) throws JSONException {
        return records(p2pList(req), req, "u_f").put("u_s", req.optLong("u_s")).put("u_b", req.optLong("u_b"));
    }

    /** f_m_l and f_d_l (Base64) of the asked md5s the stand-in keeps (onCmdGetFile, NetManager.java:4750). */
    private JSONObject files(JSONObject req) throws JSONException {
        JSONArray asked = req.optJSONArray("f_m_l");
        JSONArray md5s = new JSONArray();
        JSONArray data = new JSONArray();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            byte[] file = mState.files.get(asked.getString(i));
            if (file != null) {
                md5s.put(asked.getString(i));
                data.put(Base64.getEncoder().encodeToString(file));
            }
        }
        JSONObject json = result(md5s.length() == 0 ? FAIL : OK);
        json.put("f_m_l", md5s);
        json.put("f_d_l", data);
        return json;
    }

    // g_g_f_r_l {u_u, g_i, f_m_l[md5]} (PacketHelper.java:4162).
    JSONObject getGroupFiles(long headerUin, JSONObject req) throws JSONException {
        return files(req);
    }

    // g_o_f_r_l {u_u, u_s, u_b, f_m_l[md5]} (PacketHelper.java:4197).
    JSONObject getP2pFiles(long headerUin, JSONObject req) throws JSONException {
        return files(req).put("u_s", req.optLong("u_s")).put("u_b", req.optLong("u_b"));
    }

    // g_g_n {u_u, g_l[gid]} (PacketHelper.java:4126); onCmdGetGroupsName (NetManager.java:4445)
    // reads i_l[{g_i, g_n, t, g_t, g_c, l_s_i}].
    JSONObject getGroupsName(long headerUin, JSONObject req) throws JSONException {
        JSONArray asked = req.optJSONArray("g_l");
        JSONArray il = new JSONArray();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            Group g = mState.groups.get(asked.getLong(i));
            if (g != null) {
                JSONObject e = new JSONObject();
                e.put("g_i", g.id);
                e.put("g_n", g.name);
                e.put("t", g.type);
                e.put("g_t", g.createTime);
                e.put("g_c", g.creator);
                e.put("l_s_i", g.messages.size());
                il.put(e);
            }
        }
        JSONObject json = result(OK);
        json.put("i_l", il);
        return json;
    }

    // g_g_u_l {u_u, g_i, c_e, b_j_t} (PacketHelper.java:4486); onCmdGetGroupMembers
    // (NetManager.java:5046) reads g_i, u_l[{u_u, u_n, i (int as string), u_j_t, u_e_t?}].
    JSONObject getGroupMembers(long headerUin, JSONObject req) throws JSONException {
        Group g = mState.groups.get(req.optLong("g_i"));
        if (g == null) {
            return result(FAIL);
        }
        boolean withExit = req.optInt("c_e") != 0;
        JSONArray ul = new JSONArray();
        for (Member m : g.members.values()) {
            if (m.exitTime != 0 && !withExit) {
                continue;
            }
            User u = mState.user(m.uin);
            JSONObject e = new JSONObject();
            e.put("u_u", m.uin);
            e.put("u_n", !m.nick.isEmpty() ? m.nick : (u != null ? u.name : ""));
            e.put("i", String.valueOf(m.identity));
            e.put("u_j_t", m.joinTime);
            if (m.exitTime != 0) {
                e.put("u_e_t", m.exitTime);
            }
            ul.put(e);
        }
        JSONObject json = result(OK);
        json.put("g_i", g.id);
        json.put("u_l", ul);
        return json;
    }

    // ---- WeChat fans, my WeChat, statistics ----

    /** Page size of w_g_g_l (WeChat's own is 10000; small here so that paging is used). */
    static final int WX_FANS_PAGE = 100;
    /** WeChat's errcode for an account that has not authorized the API. */
    static final int WX_UNAUTHORIZED = 48001;

    /** The WeChat account of team t_i when u_u is one of its doctors, else null. */
    private State.WxAccount wxOf(JSONObject req, String teamKey) {
        Team t = mState.teams.get(req.optLong(teamKey));
        if (t == null || !t.doctors.containsKey(req.optLong("u_u"))) {
            return null;
        }
        State.WxAccount a = mState.wx.get(t.id);
        if (a == null) {
            a = new State.WxAccount(t.id);
            a.groups.put(0, "未分组");
            mState.wx.put(t.id, a);
        }
        return a;
    }

    /** The reply of the wx.php commands: r, r_o{errcode, ...} (e.g. WxGroupCreateFunsGroup.java:65-85). */
    private static JSONObject wxReply(int errcode, JSONObject ro) throws JSONException {
        JSONObject json = result(OK);
        ro.put("errcode", errcode);
        if (errcode != 0) {
            ro.put("errmsg", errcode == WX_UNAUTHORIZED ? "api unauthorized" : "invalid request");
        }
        json.put("r_o", ro);
        return json;
    }

    /** r = -1 for no such team/doctor, errcode 48001 while the account is not bound, else null. */
    private JSONObject wxRefusal(State.WxAccount a) throws JSONException {
        if (a == null) {
            return result(FAIL);
        }
        return a.bound ? null : wxReply(WX_UNAUTHORIZED, new JSONObject());
    }

    // WxGroupGetGroupInfoList.java:54 {u_u, t_i}; reads r_o{errcode?, groups[{count, id, name}]} (:72).
    JSONObject wxGroupList(long headerUin, JSONObject req) throws JSONException {
        State.WxAccount a = wxOf(req, "t_i");
        JSONObject refused = wxRefusal(a);
        if (refused != null) {
            return refused;
        }
        JSONArray groups = new JSONArray();
        for (Map.Entry<Integer, String> g : a.groups.entrySet()) {
            JSONObject e = new JSONObject();
            e.put("id", g.getKey());
            e.put("name", g.getValue());
            e.put("count", a.fansIn(g.getKey()));
            groups.put(e);
        }
        return wxReply(0, new JSONObject().put("groups", groups));
    }

    /** A group name that is blank or already used in the account (WeChat refuses both). */
    private static boolean badGroupName(State.WxAccount a, String name, int exceptId) {
        if (name.trim().isEmpty()) {
            return true;
        }
        for (Map.Entry<Integer, String> g : a.groups.entrySet()) {
            if (g.getKey() != exceptId && g.getValue().equals(name)) {
                return true;
            }
        }
        return false;
    }

    // WxGroupCreateFunsGroup.java:46 {u_u, t_i, g_n}; reads r_o{errcode?} (:65). New ids start at 100.
    JSONObject wxGroupCreate(long headerUin, JSONObject req) throws JSONException {
        State.WxAccount a = wxOf(req, "t_i");
        JSONObject refused = wxRefusal(a);
        if (refused != null) {
            return refused;
        }
        String name = req.optString("g_n");
        if (badGroupName(a, name, -1)) {
            return wxReply(-1, new JSONObject());
        }
        int id = 100;
        for (Integer gid : a.groups.keySet()) {
            id = Math.max(id, gid + 1);
        }
        a.groups.put(id, name);
        return wxReply(0, new JSONObject().put("group", new JSONObject().put("id", id).put("name", name)));
    }

    // WxGroupChangeFunsGroupName.java:51 {u_u, t_i, i, n}; reads r_o{errcode?} (:72).
    JSONObject wxGroupRename(long headerUin, JSONObject req) throws JSONException {
        State.WxAccount a = wxOf(req, "t_i");
        JSONObject refused = wxRefusal(a);
        if (refused != null) {
            return refused;
        }
        int id = req.optInt("i", -1);
        String name = req.optString("n");
        if (id == 0 || !a.groups.containsKey(id) || badGroupName(a, name, id)) {
            return wxReply(-1, new JSONObject());
        }
        a.groups.put(id, name);
        return wxReply(0, new JSONObject());
    }

    // WxGroupDeleteFunsGroup.java:50 {u_u, t_i, i}; reads r_o{errcode?} (:69). Its fans go back to 0.
    JSONObject wxGroupDelete(long headerUin, JSONObject req) throws JSONException {
        State.WxAccount a = wxOf(req, "t_i");
        JSONObject refused = wxRefusal(a);
        if (refused != null) {
            return refused;
        }
        int id = req.optInt("i", -1);
        if (id == 0 || a.groups.remove(id) == null) {
            return wxReply(-1, new JSONObject());
        }
        for (State.WxFan f : a.fans.values()) {
            if (f.groupId == id) {
                f.groupId = 0;
            }
        }
        return wxReply(0, new JSONObject());
    }

    // WxGroupGetFunsList.java:59 {u_u, t_i, n_o}; reads r_o{errcode?, total, next_openid,
    // data{openid[]}} (:80). As WeChat: the page after n_o ("" = first), next_openid = its last id.
    JSONObject wxFansList(long headerUin, JSONObject req) throws JSONException {
        State.WxAccount a = wxOf(req, "t_i");
        JSONObject refused = wxRefusal(a);
        if (refused != null) {
            return refused;
        }
        String after = req.optString("n_o");
        boolean started = after.isEmpty();
        JSONArray ids = new JSONArray();
        for (String openid : a.fans.keySet()) {
            if (started && ids.length() < WX_FANS_PAGE) {
                ids.put(openid);
            }
            started = started || openid.equals(after);
        }
        JSONObject ro = new JSONObject();
        ro.put("total", a.fans.size());
        ro.put("count", ids.length());
        ro.put("data", new JSONObject().put("openid", ids));
        ro.put("next_openid", ids.length() == 0 ? "" : ids.getString(ids.length() - 1));
        return wxReply(0, ro);
    }

    // WxGroupMoveFuns.java:51 {u_u, t_i, t_g, o_l[openid]}; reads r_o{errcode?} (:73).
    JSONObject wxFansMove(long headerUin, JSONObject req) throws JSONException {
        State.WxAccount a = wxOf(req, "t_i");
        JSONObject refused = wxRefusal(a);
        if (refused != null) {
            return refused;
        }
        int to = req.optInt("t_g", -1);
        JSONArray ol = req.optJSONArray("o_l");
        if (!a.groups.containsKey(to) || ol == null) {
            return wxReply(-1, new JSONObject());
        }
        for (int i = 0; i < ol.length(); i++) {
            if (!a.fans.containsKey(ol.getString(i))) {
                return wxReply(-1, new JSONObject());
            }
        }
        for (int i = 0; i < ol.length(); i++) {
            a.fans.get(ol.getString(i)).groupId = to;
        }
        return wxReply(0, new JSONObject());
    }

    // WxGroupGetFunsUserInfo.java:59 {u_u, t_i, o_l[openid]}; reads r_o{errcode?,
    // user_info_list[{openid, groupid, headimgurl, nickname, remark, unionid}]} (:80).
    JSONObject wxFansInfo(long headerUin, JSONObject req) throws JSONException {
        State.WxAccount a = wxOf(req, "t_i");
        JSONObject refused = wxRefusal(a);
        if (refused != null) {
            return refused;
        }
        JSONArray list = new JSONArray();
        JSONArray ol = req.optJSONArray("o_l");
        for (int i = 0; ol != null && i < ol.length(); i++) {
            State.WxFan f = a.fans.get(ol.getString(i));
            if (f == null) {
                continue;
            }
            JSONObject e = new JSONObject();
            e.put("subscribe", 1);
            e.put("openid", f.openid);
            e.put("groupid", f.groupId);
            e.put("headimgurl", f.headimgurl);
            e.put("nickname", f.nickname);
            e.put("remark", f.remark);
            e.put("unionid", f.unionid);
            list.put(e);
        }
        return wxReply(0, new JSONObject().put("user_info_list", list));
    }

    // WxGroupQueryFunsGroupInfo.java:57 {u_u, t_i, o}; reads r_o{errcode?, groupid} (:73).
    JSONObject wxFanGroup(long headerUin, JSONObject req) throws JSONException {
        State.WxAccount a = wxOf(req, "t_i");
        JSONObject refused = wxRefusal(a);
        if (refused != null) {
            return refused;
        }
        State.WxFan f = a.fans.get(req.optString("o"));
        if (f == null) {
            return wxReply(-1, new JSONObject());
        }
        return wxReply(0, new JSONObject().put("groupid", f.groupId));
    }

    // SendModelMsg.java:38 {u_u, m_i (model), m_s (sender), m_r (receiver), m_k_l[], m_v_l[]};
    // reads r (:67). Kept in the state; keys and values must pair up.
    JSONObject sendModelMsg(long headerUin, JSONObject req) throws JSONException {
        JSONArray keys = req.optJSONArray("m_k_l");
        JSONArray values = req.optJSONArray("m_v_l");
        if (target(req, "u_u") == null || !req.has("m_i") || mState.user(req.optLong("m_r")) == null
                || (keys == null ? 0 : keys.length()) != (values == null ? 0 : values.length())) {
            return result(FAIL);
        }
        JSONObject m = new JSONObject();
        m.put("m_i", req.getLong("m_i"));
        m.put("m_s", req.optLong("m_s"));
        m.put("m_r", req.getLong("m_r"));
        m.put("m_k_l", keys == null ? new JSONArray() : keys);
        m.put("m_v_l", values == null ? new JSONArray() : values);
        m.put("time", mState.now());
        mState.modelMessages.add(m);
        return result(OK);
    }

    // GetTeamWeChatGeneralStatistic.java:33 {u_u, t_i}; reads r, b_i{t_u logo, t_n name, t_w
    // WeChat id, n_g_z followers, n_f_w visitors, n_z_x consulting} (:47). Followers = its fans.
    JSONObject wxGeneralStatistic(long headerUin, JSONObject req) throws JSONException {
        State.WxAccount a = wxOf(req, "t_i");
        if (a == null || !a.bound) {
            return result(FAIL);
        }
        JSONObject b = new JSONObject();
        b.put("t_u", a.logo);
        b.put("t_n", a.name);
        b.put("t_w", a.wechatId);
        b.put("n_g_z", a.fans.size());
        b.put("n_f_w", a.visitors);
        b.put("n_z_x", a.consulting);
        JSONObject json = result(OK);
        json.put("b_i", b);
        return json;
    }

    // GetTeamWeChatDetailStatistic.java:42 {u_u, t_i, q_t (1 followers, 2 visitors, 3 consulting),
    // t_b, t_e (seconds)}; reads r, d_l["yyyy-MM-dd" GMT], n_l[number] of equal length (:59):
    // the days from t_b's day to t_e that have a number, in date order.
    JSONObject wxDetailStatistic(long headerUin, JSONObject req) throws JSONException {
        State.WxAccount a = wxOf(req, "t_i");
        if (a == null || !a.bound || req.optLong("t_e") < req.optLong("t_b")) {
            return result(FAIL);
        }
        String from = java.time.LocalDate.ofEpochDay(Math.floorDiv(req.optLong("t_b"), 86400L)).toString();
        String to = java.time.LocalDate.ofEpochDay(Math.floorDiv(req.optLong("t_e"), 86400L)).toString();
        JSONArray dl = new JSONArray();
        JSONArray nl = new JSONArray();
        java.util.TreeMap<String, Long> days = a.daily.get(req.optInt("q_t"));
        if (days != null) {
            for (Map.Entry<String, Long> d : days.subMap(from, true, to, true).entrySet()) {
                dl.put(d.getKey());
                nl.put(d.getValue());
            }
        }
        JSONObject json = result(OK);
        json.put("d_l", dl);
        json.put("n_l", nl);
        return json;
    }

    // GetTeamDoctorList.java:51 {u_u, t}; reads r, t_n, i_a (the team's WeChat account is
    // authorized: TodoFragment shows "my WeChat" while it is 0), t_d_l[{d_u, i_t, i_c_s, i_d, p}] (:73).
    JSONObject teamDoctorList(long headerUin, JSONObject req) throws JSONException {
        Team t = mState.teams.get(req.optLong("t"));
        if (t == null || !(t.doctors.containsKey(req.optLong("u_u")) || t.patients.contains(req.optLong("u_u")))) {
            return result(FAIL);
        }
        JSONArray dl = new JSONArray();
        for (Map.Entry<Long, JSONObject> d : t.doctors.entrySet()) {
            User u = mState.user(d.getKey());
            JSONObject e = new JSONObject();
            e.put("d_u", d.getKey());
            e.put("i_t", d.getValue().optInt("i_t"));
            e.put("i_c_s", d.getValue().optInt("i_c_s"));
            e.put("i_d", u == null ? 0 : u.doctor);
            e.put("p", u == null ? "" : u.phone);
            dl.put(e);
        }
        State.WxAccount a = mState.wx.get(t.id);
        JSONObject json = result(OK);
        json.put("t_n", t.name);
        json.put("i_a", a != null && a.bound ? 1 : 0);
        json.put("t_d_l", dl);
        return json;
    }
}
