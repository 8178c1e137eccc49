// Stand-in for the app's server: its state, in memory only, loaded at start from a seed JSON
// (stubs/server/seed.json is the README's; tests give their own). Accounts and users, friends,
// groups with members and messages, teams with their cloud config, phone tokens and SMS codes.
// Commands.java reads and changes it; every answer is computed from it.
//
// Seed form (every key optional except the ids):
// {"users":[{"uin":10001,"phone":"...","password":"plain" | "password_md5":"hex","phone_token":"...",
//            "wx_id","wx_token","sn","sn_token","key":"16 chars (a_k)","name","age","sex",
//            "doctor":1,"checked":1,"icon":"base64","info":{},"address":{},"company":{},"friends":[uin]}],
//  "groups":[{"id","name","type","creator","team","members":[{"uin","nick","identity","exit_time"}]}],
//  "teams":[{"id","name","creator","group","doctors":[{"uin","identity","custom_service"}],"patients":[uin],
//            "config":{CloudData JSON: module_list, homeURL, MPQRCodeURL, QRCodeStrURL, ...}}],
//  "cloud":{the CloudData of a user in no team}, "version":{"ver_code","version","download_url"},
//  "archives":[{"id","team","open_id","doctor","patient","object":{PatientArchives JSON}}],
//  "records":[{"id","archive","object":{MedicalRecord JSON}}]}
package com.lannozo.superapp4doctor.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {

    public static class User {
        public final long uin;
        public String phone = "";
        public String passwordMd5 = "";     // lowercase hex MD5, as CommEncrypt.getMD5 sends it
        public String wxId = "";
        public String wxToken = "";
        public String sn = "";
        public String snToken = "";
        public String key;                  // a_k: made at the first login unless the seed gives one
        public int aesType = 1;
        public String webToken = "";        // w_t
        public String monthToken = "";      // w_m_t
        public String name = "";
        public int age;
        public int sex;
        public long baseTime;
        public byte[] icon = new byte[0];
        public String iconMd5 = "";
        public long picTime;
        public String info = "";            // JSON text (UserInfo: IconUrl)
        public long infoTime;
        public String address = "";
        public long addressTime;
        public String company = "";         // JSON text (UserCompany: DoctorTitle, ...)
        public long companyTime;
        public int doctor;                  // d_f
        public int checked;                 // c_f
        public JSONObject clientInfo;       // last b_j_r_c_i
        /** Read sequences (s_s_i) by conversation: "g:<gid>" or "o:<small>:<big>". */
        public final Map<String, Long> readSeq = new HashMap<String, Long>();

        User(long uin) {
            this.uin = uin;
        }

        public long updateTime() {
            return Math.max(Math.max(Math.max(baseTime, picTime), Math.max(infoTime, addressTime)), companyTime);
        }
    }

    public static class Member {
        public final long uin;
        public String nick = "";
        public int identity;                // 0 member, 2 admin, 99 creator
        public long joinTime;
        public long exitTime;               // 0 while in the group

        Member(long uin) {
            this.uin = uin;
        }
    }

    public static class Group {
        public final long id;
        public String name = "";
        public int type;
        public long creator;
        public long createTime;
        public long teamId;
        public final Map<Long, Member> members = new LinkedHashMap<Long, Member>();
        /** Messages in sequence order; a message's sequence is its index + 1. */
        public final List<JSONObject> messages = new ArrayList<JSONObject>();

        Group(long id) {
            this.id = id;
        }

        public Member member(long uin) {
            Member m = members.get(uin);
            return (m != null && m.exitTime == 0) ? m : null;
        }
    }

    public static class Team {
        public final long id;
        public String name = "";
        public long creator;
        public long groupId;
        /** Doctors by uin: {"i_t": identity, "i_c_s": custom service}. */
        public final Map<Long, JSONObject> doctors = new LinkedHashMap<Long, JSONObject>();
        public final Set<Long> patients = new LinkedHashSet<Long>();
        public JSONObject config = new JSONObject();

        Team(long id) {
            this.id = id;
        }
    }

    public final Map<Long, User> users = new LinkedHashMap<Long, User>();
    public final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
    public final Map<Long, Team> teams = new LinkedHashMap<Long, Team>();
    /** Friends: uin -> (friend uin -> time added). */
    public final Map<Long, Map<Long, Long>> friends = new HashMap<Long, Map<Long, Long>>();
    /** P2P messages by "small:big" uin pair, in sequence order. */
    public final Map<String, List<JSONObject>> p2p = new LinkedHashMap<String, List<JSONObject>>();
    /** Phone tokens handed out for each phone number (ClientSmsRequest replies, seed). */
    public final Map<String, Set<String>> phoneTokens = new HashMap<String, Set<String>>();
    /** The last SMS code made for each phone number. */
    public final Map<String, String> smsCodes = new HashMap<String, String>();
    /** TLS signatures handed out (b_j_g_t_s). */
    public final List<JSONObject> tlsSigs = new ArrayList<JSONObject>();
    public JSONObject cloud = new JSONObject();
    public JSONObject version = new JSONObject();

    private final SecureRandom mRandom = new SecureRandom();
    private long mClock;

    State(JSONObject seed) throws JSONException {
        JSONArray arr = seed.optJSONArray("users");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            loadUser(arr.getJSONObject(i));
        }
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject u = arr.getJSONObject(i);
            JSONArray fl = u.optJSONArray("friends");
            for (int k = 0; fl != null && k < fl.length(); k++) {
                addFriend(u.getLong("uin"), fl.getLong(k));
            }
        }
        arr = seed.optJSONArray("groups");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            loadGroup(arr.getJSONObject(i));
        }
        arr = seed.optJSONArray("teams");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            loadTeam(arr.getJSONObject(i));
        }
        if (seed.has("cloud")) {
            cloud = seed.getJSONObject("cloud");
        }
        if (seed.has("version")) {
            version = seed.getJSONObject("version");
        }
        loadArchives(seed);
        loadCheckups(seed);
        loadWx(seed.optJSONArray("wx"));
    }

    private void loadUser(JSONObject u) throws JSONException {
        User user = new User(u.getLong("uin"));
        users.put(user.uin, user);
        user.phone = u.optString("phone");
        user.passwordMd5 = u.has("password") ? md5(u.getString("password").getBytes(StandardCharsets.UTF_8))
                : u.optString("password_md5").toLowerCase();
        if (u.has("phone_token") && !user.phone.isEmpty()) {
            addPhoneToken(user.phone, u.getString("phone_token"));
        }
        user.wxId = u.optString("wx_id");
        user.wxToken = u.optString("wx_token");
        user.sn = u.optString("sn");
        user.snToken = u.optString("sn_token");
        user.key = u.has("key") ? u.getString("key") : null;
        user.aesType = u.optInt("aes_type", 1);
        user.name = u.optString("name");
        user.age = u.optInt("age");
        user.sex = u.optInt("sex");
        user.baseTime = tick();
        user.doctor = u.optInt("doctor");
        user.checked = u.optInt("checked");
        if (u.has("icon")) {
            user.icon = Base64.getDecoder().decode(u.getString("icon"));
            user.iconMd5 = md5(user.icon);
            user.picTime = tick();
        }
        if (u.has("info")) {
            user.info = text(u.get("info"));
            user.infoTime = tick();
        }
        if (u.has("address")) {
            user.address = text(u.get("address"));
            user.addressTime = tick();
        }
        if (u.has("company")) {
            user.company = text(u.get("company"));
            user.companyTime = tick();
        }
    }

    private void loadGroup(JSONObject g) throws JSONException {
        Group group = new Group(g.getLong("id"));
        groups.put(group.id, group);
        group.name = g.optString("name");
        group.type = g.optInt("type");
        group.creator = g.optLong("creator");
        group.teamId = g.optLong("team");
        group.createTime = g.has("create_time") ? g.getLong("create_time") : now();
        JSONArray ml = g.optJSONArray("members");
        for (int i = 0; ml != null && i < ml.length(); i++) {
            JSONObject m = ml.optJSONObject(i);
            Member member = new Member(m != null ? m.getLong("uin") : ml.getLong(i));
            member.nick = m != null ? m.optString("nick") : "";
            member.identity = m != null ? m.optInt("identity", member.uin == group.creator ? 99 : 0)
                    : (member.uin == group.creator ? 99 : 0);
            member.joinTime = m != null && m.has("join_time") ? m.getLong("join_time") : group.createTime;
            member.exitTime = m != null ? m.optLong("exit_time") : 0;
            group.members.put(member.uin, member);
        }
    }

    private void loadTeam(JSONObject t) throws JSONException {
        Team team = new Team(t.getLong("id"));
        teams.put(team.id, team);
        team.name = t.optString("name");
        team.creator = t.optLong("creator");
        team.groupId = t.optLong("group");
        JSONArray dl = t.optJSONArray("doctors");
        for (int i = 0; dl != null && i < dl.length(); i++) {
            JSONObject d = dl.optJSONObject(i);
            long uin = d != null ? d.getLong("uin") : dl.getLong(i);
            JSONObject role = new JSONObject();
            role.put("i_t", d != null ? d.optInt("identity") : 0);
            role.put("i_c_s", d != null ? d.optInt("custom_service") : 0);
            team.doctors.put(uin, role);
        }
        JSONArray pl = t.optJSONArray("patients");
        for (int i = 0; pl != null && i < pl.length(); i++) {
            team.patients.add(pl.getLong(i));
        }
        if (t.has("config")) {
            team.config = t.getJSONObject("config");
        }
    }

    // ---------------------------------------------------------------- lookups

    public synchronized User user(long uin) {
        return users.get(uin);
    }

    public synchronized User userByPhone(String phone) {
        for (User u : users.values()) {
            if (!phone.isEmpty() && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User userByWx(String wxId) {
        for (User u : users.values()) {
            if (!wxId.isEmpty() && wxId.equals(u.wxId)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User userBySn(String sn) {
        for (User u : users.values()) {
            if (!sn.isEmpty() && sn.equals(u.sn)) {
                return u;
            }
        }
        return null;
    }

    /** The session key (a_k) of uin, or null before its first login. */
    public synchronized String sessionKey(long uin) {
        User u = users.get(uin);
        return u == null ? null : u.key;
    }

    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized User createUser() {
        long uin = 10001;
        for (Long id : users.keySet()) {
            uin = Math.max(uin, id + 1);
        }
        User user = new User(uin);
        user.baseTime = tick();
        users.put(uin, user);
        return user;
    }

    public synchronized void addFriend(long a, long b) {
        long t = now();
        friendsOf(a).put(b, t);
        friendsOf(b).put(a, t);
    }

    public synchronized Map<Long, Long> friendsOf(long uin) {
        Map<Long, Long> m = friends.get(uin);
        if (m == null) {
            m = new LinkedHashMap<Long, Long>();
            friends.put(uin, m);
        }
        return m;
    }

    public synchronized void addPhoneToken(String phone, String token) {
        Set<String> set = phoneTokens.get(phone);
        if (set == null) {
            set = new LinkedHashSet<String>();
            phoneTokens.put(phone, set);
        }
        set.add(token);
    }

    public synchronized boolean isPhoneToken(String phone, String token) {
        Set<String> set = phoneTokens.get(phone);
        return set != null && !token.isEmpty() && set.contains(token);
    }

    public static String p2pKey(long a, long b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    // ---------------------------------------------------------------- values

    /** Unix seconds, rising by at least one on every call, for update times (u_t). */
    public synchronized long tick() {
        mClock = Math.max(System.currentTimeMillis() / 1000, mClock + 1);
        return mClock;
    }

    public long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Letters and digits: a 16-character a_k (CommEncrypt needs exactly 16) or a token. */
    public synchronized String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public synchronized String randomDigits(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(mRandom.nextInt(10));
        }
        return sb.toString();
    }

    /** Lowercase hex MD5, as CommEncrypt.getMD5. */
    public static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON value kept as text: objects and arrays as their JSON, strings as they are. */
    public static String text(Object value) {
        return (value == null || value == JSONObject.NULL) ? "" : value.toString();
    }

    // ---- patients and medical records ----

    /** A patient archive (data/PatientArchives.java): its abstract fields and its object "o". */
    public static class Archive {
        public final long id;           // o_i
        public long teamId;             // t_i
        public String openId = "";      // s_o_i
        public long doctorUin;          // u_u_d
        public long patientUin;         // u_u_p
        public JSONObject object = new JSONObject();
        public long objectTime;         // o_t
        public int status;              // o_s / s
        public long statusTime;         // o_s_t
        public JSONObject statusObject; // o_s_o

        Archive(long id) {
            this.id = id;
        }
    }

    /** A diagnosis of an archive (data/MedicalRecord.java): its object "o" and abstract fields. */
    public static class Record {
        public final long id;           // o_i
        public final long archiveId;    // d_o_i
        public JSONObject object = new JSONObject();
        public long objectTime;         // o_t
        public int status;              // o_s: 0 new, 1 deleted, 2 changed (the client's values)
        public long statusTime;         // o_s_t
        public JSONObject statusObject; // o_s_o

        Record(long id, long archiveId) {
            this.id = id;
            this.archiveId = archiveId;
        }
    }

    public final Map<Long, Archive> archives = new LinkedHashMap<Long, Archive>();
    public final Map<Long, Record> records = new LinkedHashMap<Long, Record>();
    /** Files posted with b_j_f_u, by MD5. */
    public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private long mLastObjectId = 900000;

    /**
     * Seeded archives and records were filed this many seconds before the stand-in started: clients
     * ask for them up to their own clock, which may run a little behind (Robolectric's does).
     */
    static final long SEEDED_AGO = 600;

    /**
     * Loads the "archives" of a seed, [{"id","team","open_id","doctor","patient","object":{}}],
     * and its "records" (diagnoses), [{"id","archive","object":{MedicalRecord JSON}}].
     */
    public synchronized void loadArchives(JSONObject seed) throws JSONException {
        JSONArray arr = seed.optJSONArray("archives");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject a = arr.getJSONObject(i);
            Archive archive = new Archive(a.has("id") ? a.getLong("id") : newObjectId());
            mLastObjectId = Math.max(mLastObjectId, archive.id);
            archive.teamId = a.optLong("team");
            archive.openId = a.optString("open_id");
            archive.doctorUin = a.optLong("doctor");
            archive.patientUin = a.optLong("patient");
            archive.object = a.has("object") ? a.getJSONObject("object") : new JSONObject();
            archive.objectTime = tick() - SEEDED_AGO;
            archive.statusTime = archive.objectTime;
            archives.put(archive.id, archive);
        }
        arr = seed.optJSONArray("records");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject r = arr.getJSONObject(i);
            Record record = new Record(r.has("id") ? r.getLong("id") : newObjectId(), r.getLong("archive"));
            mLastObjectId = Math.max(mLastObjectId, record.id);
            record.object = r.has("object") ? r.getJSONObject("object") : new JSONObject();
            record.objectTime = tick() - SEEDED_AGO;
            record.statusTime = record.objectTime;
            records.put(record.id, record);
        }
    }

    /** A new id for an archive or a record. */
    public synchronized long newObjectId() {
        return ++mLastObjectId;
    }

    // ---- groups and discussions ----

    /** A request to join a group (b_g_r_s); status 0 waiting, 1 approved, 2 rejected (b_g_o_o). */
    public static class JoinRequest {
        public final long id;
        public long uin;
        public long groupId;
        public int status;
        public String text = "";
        public String disposeText = "";
        public long operator;
        public long time;
        public long disposeTime;

        JoinRequest(long id) {
            this.id = id;
        }
    }

    /** Join requests by object id (o_i). */
    public final Map<Long, JoinRequest> joinRequests = new LinkedHashMap<Long, JoinRequest>();
    /** Times members' group nicknames were set (g_s_c_n), by "gid:uin". */
    public final Map<String, Long> groupCardTimes = new HashMap<String, Long>();
    /** Group base info (c_g_i_b) and extend info (c_g_i_i) as JSON text, with their times, by gid. */
    public final Map<Long, String> groupBaseInfo = new HashMap<Long, String>();
    public final Map<Long, String> groupExtendInfo = new HashMap<Long, String>();
    public final Map<Long, Long> groupInfoTimes = new HashMap<Long, Long>();

    /** Group notices (p_g_n) by gid, in publish order: {r_i, i_t, b_t, e_t, u_u, d (JSON text)}. */
    public final Map<Long, List<JSONObject>> groupNotices = new HashMap<Long, List<JSONObject>>();

    public synchronized Group createGroup(String name, int type, long creator) {
        long id = 5001;
        for (Long g : groups.keySet()) {
            id = Math.max(id, g + 1);
        }
        Group group = new Group(id);
        group.name = name;
        group.type = type;
        group.creator = creator;
        group.createTime = now();
        groups.put(id, group);
        return group;
    }

    /** Adds uin to the group (again, if it had left); returns the member. */
    public synchronized Member joinGroup(Group group, long uin, int identity) {
        Member m = new Member(uin);
        m.identity = identity;
        m.joinTime = tick();
        group.members.put(uin, m);
        return m;
    }

    public synchronized JoinRequest addJoinRequest(long uin, long groupId, String text) {
        JoinRequest r = new JoinRequest(joinRequests.size() + 1);
        r.uin = uin;
        r.groupId = groupId;
        r.text = text;
        r.time = now();
        joinRequests.put(r.id, r);
        return r;
    }

    // ---- contacts ----

    /** Friend requests waiting for an answer: target uin -> (requester uin -> token f_t). */
    public final Map<Long, Map<Long, String>> friendRequests = new HashMap<Long, Map<Long, String>>();
    /** Friends removed: uin -> (former friend uin -> time removed). */
    public final Map<Long, Map<Long, Long>> friendsRemoved = new HashMap<Long, Map<Long, Long>>();

    public synchronized Map<Long, String> friendRequestsTo(long uin) {
        Map<Long, String> m = friendRequests.get(uin);
        if (m == null) {
            m = new LinkedHashMap<Long, String>();
            friendRequests.put(uin, m);
        }
        return m;
    }

    public synchronized Map<Long, Long> friendsRemovedOf(long uin) {
        Map<Long, Long> m = friendsRemoved.get(uin);
        if (m == null) {
            m = new LinkedHashMap<Long, Long>();
            friendsRemoved.put(uin, m);
        }
        return m;
    }

    // ---- sugar, visits, self-check, appointments ----
    // Seed keys: "feelings":[{"uin","doctor","feeling","time" | "ago" (seconds before start)}],
    //  "comments":[{"c_o","c_t","c_p","c_u_k","c_l","body","user_type"}],
    //  "registrations":[{"id","patient","doctor","status","request_time","response_end_in" (seconds
    //    from start until the doctor's answer is due, negative when past; absent: 0),"object":{purpose,
    //    description,remark,disease,date,date_type,diseaseid,tags,images,pic_urls}}],
    //  "reg_patients":[{"uin","b_i":{n,n_i,s,a,b,p,r_m,r_n,r_s},"i_l":[{i_i,i_i_d,d_d,f_l,p_u_l}]}],
    //  "sugar":{s_o_i: [{d | days_ago,t_t (date-time, or "HH:mm" with days_ago),t_t_r,t_r,t_l,t_f,t_u_t}]}.

    /** Self-test feelings: {u_u, d_u, f, t}. */
    public final List<JSONObject> feelings = new ArrayList<JSONObject>();
    /** Comments (b_c_c_*), as the reply's o_l items: {c_i, r_c_i, c_t, c_s, c_p, c_u_k, c_o, c_l, c_u_t, c_h, c_c}. */
    public final List<JSONObject> comments = new ArrayList<JSONObject>();
    /** Registrations ("jihao") by id: {o_i, u_u_p, u_u_d, o_s, o_s_o, o_s_t, o (JSON text), o_t, o_c_l, o_c_d, o_c_t, rp_e}. */
    public final Map<Long, JSONObject> registrations = new LinkedHashMap<Long, JSONObject>();
    /** Registration patient info by uin: {b_t, i_t, b_i{}, i_l{i_l:[]}}. */
    public final Map<Long, JSONObject> regPatients = new LinkedHashMap<Long, JSONObject>();
    /** Sugar (TDF) records by s_o_i. */
    public final Map<String, List<JSONObject>> sugar = new LinkedHashMap<String, List<JSONObject>>();
    public long nextCommentId = 1;

    private void loadCheckups(JSONObject seed) throws JSONException {
        JSONArray arr = seed.optJSONArray("feelings");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject f = arr.getJSONObject(i);
            JSONObject e = new JSONObject();
            e.put("u_u", f.getLong("uin"));
            e.put("d_u", f.getLong("doctor"));
            e.put("f", f.getInt("feeling"));
            e.put("t", f.has("time") ? f.getLong("time") : now() - f.optLong("ago"));
            feelings.add(e);
        }
        arr = seed.optJSONArray("comments");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject c = arr.getJSONObject(i);
            addComment(c.optString("c_o"), c.optInt("c_t"), c.optLong("c_p"), c.optString("c_u_k"),
                    c.optInt("c_l"), new JSONObject().put("user_type", c.optInt("user_type")),
                    new JSONObject().put("body", c.optString("body")));
        }
        arr = seed.optJSONArray("registrations");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject r = arr.getJSONObject(i);
            JSONObject e = new JSONObject();
            e.put("o_i", r.getLong("id"));
            e.put("u_u_p", r.getLong("patient"));
            e.put("u_u_d", r.getLong("doctor"));
            e.put("o_s", r.optInt("status"));
            e.put("o_s_o", new JSONObject());
            e.put("o_s_t", 0);
            e.put("o", r.optJSONObject("object") == null ? "{}" : r.getJSONObject("object").toString());
            e.put("o_t", r.has("request_time") ? r.getLong("request_time") : now());
            e.put("o_c_l", 0);
            e.put("o_c_d", "{}");
            e.put("o_c_t", 0);
            e.put("rp_e", r.has("response_end_in") ? now() + r.getLong("response_end_in") : 0);
            registrations.put(r.getLong("id"), e);
        }
        arr = seed.optJSONArray("reg_patients");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject p = arr.getJSONObject(i);
            JSONObject e = new JSONObject();
            e.put("b_t", tick());
            e.put("i_t", tick());
            e.put("b_i", p.optJSONObject("b_i") == null ? new JSONObject() : p.getJSONObject("b_i"));
            e.put("i_l", new JSONObject().put("i_l", p.optJSONArray("i_l") == null ? new JSONArray() : p.getJSONArray("i_l")));
            regPatients.put(p.getLong("uin"), e);
        }
        JSONObject sugarSeed = seed.optJSONObject("sugar");
        if (sugarSeed != null) {
            for (java.util.Iterator<String> it = sugarSeed.keys(); it.hasNext();) {
                String id = it.next();
                List<JSONObject> list = new ArrayList<JSONObject>();
                JSONArray records = sugarSeed.getJSONArray(id);
                for (int i = 0; i < records.length(); i++) {
                    JSONObject r = records.getJSONObject(i);
                    if (r.has("days_ago")) {
                        // a date relative to the start, as "yyyy-MM-dd" (the form the client sends)
                        r.put("d", java.time.LocalDate.now().minusDays(r.getInt("days_ago")).toString());
                        r.remove("days_ago");
                        if (r.optString("t_t").length() == 5) {
                            // "HH:mm" on that day, as the date-time the client reads
                            r.put("t_t", r.getString("d") + " " + r.getString("t_t") + ":00");
                        }
                    }
                    list.add(r);
                }
                sugar.put(id, list);
            }
        }
    }

    /** Stores a new comment and returns it (c_i = r_c_i, status 0, c_u_t now). */
    public synchronized JSONObject addComment(String object, int type, long publisher, String uniqueKey, int level,
            JSONObject head, JSONObject content) throws JSONException {
        JSONObject c = new JSONObject();
        long id = nextCommentId++;
        c.put("c_i", id);
        c.put("r_c_i", id);
        c.put("c_t", type);
        c.put("c_s", 0);
        c.put("c_p", publisher);
        c.put("c_u_k", uniqueKey);
        c.put("c_o", object);
        c.put("c_l", level);
        c.put("c_u_t", tick());
        c.put("c_h", head == null ? new JSONObject() : head);
        c.put("c_c", content == null ? new JSONObject() : content);
        comments.add(c);
        return c;
    }

    // ---- the mine tab ----

    /** Doctor profiles (b_j_d_i_u_b_i) by uin: {"b_t": update time, "b_i": {office, hospital, ...}}. */
    public final Map<Long, JSONObject> doctorProfiles = new HashMap<Long, JSONObject>();

    public synchronized Team addTeam(long id) {
        Team team = new Team(id);
        teams.put(id, team);
        return team;
    }

    public synchronized Group addGroup(long id) {
        Group group = new Group(id);
        groups.put(id, group);
        return group;
    }

    // ---- chat ----

    /** The next message record id (r_i), unique over groups and uin pairs. */
    public long nextRecordId = 1;

    // ---- WeChat fans, my WeChat, statistics ----
    // Seed: "wx":[{"team":301,"bound":1,"logo","name","wechat_id","visitors","consulting",
    //   "groups":[{"id","name"}] (0 = ungrouped), "fans":[{"openid","group","nickname","headimgurl",
    //   "remark","unionid"}], "daily":{"<q_t: 1 followers, 2 visitors, 3 consulting>":{"yyyy-MM-dd":n}}}]

    public static class WxFan {
        public final String openid;
        public int groupId;
        public String nickname = "";
        public String headimgurl = "";
        public String remark = "";
        public String unionid = "";

        WxFan(String openid) {
            this.openid = openid;
        }
    }

    /** A team's WeChat public account: its fans groups and fans, and its statistics. */
    public static class WxAccount {
        public final long teamId;
        public boolean bound;
        public String logo = "";
        public String name = "";
        public String wechatId = "";
        public long visitors;
        public long consulting;
        /** Fans groups by id, in creation order. */
        public final Map<Integer, String> groups = new LinkedHashMap<Integer, String>();
        public final Map<String, WxFan> fans = new LinkedHashMap<String, WxFan>();
        /** Daily numbers by statistic type (q_t), then by "yyyy-MM-dd" (kept in date order). */
        public final Map<Integer, java.util.TreeMap<String, Long>> daily = new HashMap<Integer, java.util.TreeMap<String, Long>>();

        WxAccount(long teamId) {
            this.teamId = teamId;
        }

        public int fansIn(int groupId) {
            int n = 0;
            for (WxFan f : fans.values()) {
                if (f.groupId == groupId) {
                    n++;
                }
            }
            return n;
        }
    }

    /** WeChat public accounts by team id. */
    public final Map<Long, WxAccount> wx = new LinkedHashMap<Long, WxAccount>();
    /** Model (template) messages sent (s_m_m): {m_i, m_s, m_r, m_k_l, m_v_l, time}. */
    public final List<JSONObject> modelMessages = new ArrayList<JSONObject>();

    private void loadWx(JSONArray arr) throws JSONException {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject w = arr.getJSONObject(i);
            WxAccount a = new WxAccount(w.getLong("team"));
            wx.put(a.teamId, a);
            a.bound = w.optInt("bound", 1) != 0;
            a.logo = w.optString("logo");
            a.name = w.optString("name");
            a.wechatId = w.optString("wechat_id");
            a.visitors = w.optLong("visitors");
            a.consulting = w.optLong("consulting");
            a.groups.put(0, "未分组");
            JSONArray gl = w.optJSONArray("groups");
            for (int k = 0; gl != null && k < gl.length(); k++) {
                a.groups.put(gl.getJSONObject(k).getInt("id"), gl.getJSONObject(k).optString("name"));
            }
            JSONArray fl = w.optJSONArray("fans");
            for (int k = 0; fl != null && k < fl.length(); k++) {
                JSONObject f = fl.getJSONObject(k);
                WxFan fan = new WxFan(f.getString("openid"));
                fan.groupId = f.optInt("group");
                fan.nickname = f.optString("nickname");
                fan.headimgurl = f.optString("headimgurl");
                fan.remark = f.optString("remark");
                fan.unionid = f.optString("unionid");
                a.fans.put(fan.openid, fan);
            }
            JSONObject daily = w.optJSONObject("daily");
            java.util.Iterator<String> types = daily == null ? null : daily.keys();
            while (types != null && types.hasNext()) {
                String type = types.next();
                java.util.TreeMap<String, Long> days = new java.util.TreeMap<String, Long>();
                JSONObject d = daily.getJSONObject(type);
                java.util.Iterator<String> keys = d.keys();
                while (keys.hasNext()) {
                    String day = keys.next();
                    days.put(day, d.getLong(day));
                }
                a.daily.put(Integer.valueOf(type), days);
            }
        }
    }
}
