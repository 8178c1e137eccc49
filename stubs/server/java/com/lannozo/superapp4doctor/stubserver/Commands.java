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
            mState.files.put(f.getString("m"), Base64.getDecoder().decode(f.getString("f")));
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

    // p_g_m: stores the message in the group and pushes g_m_p to the other members.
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
            if (m.exitTime == 0 && m.uin != sender) {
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
}
