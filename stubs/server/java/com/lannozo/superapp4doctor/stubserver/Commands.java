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
