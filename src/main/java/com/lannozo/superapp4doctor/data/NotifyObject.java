/*
 * Wraps one notification as a command string, a JSON payload string and a numeric id, and turns it
 * into typed holder objects. An instance is either built from its own serialized text, because the
 * constructor reads the three keys that toString writes, or filled through setters; put can then
 * add keys to the payload. Callers test the kind with an is method, then call the matching get
 * method. That method returns null on a command mismatch and otherwise parses mData into a fresh
 * inner-class holder. Parsing is lenient: a JSONException stops filling at the first missing or
 * malformed key, and the holder comes back with the remaining fields at zero or null. Each holder
 * is a non-static inner class, so it keeps a reference to the NotifyObject that created it.
 */
package com.lannozo.superapp4doctor.data;

import com.lannozo.superapp4doctor.model.UserInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyObject {
    /**
     * Command values that mCmd is compared against with case-sensitive String.equals, so a value
     * differing only in case or spacing matches no is method. The constant names and the wire
     * strings do not always match word for word, so comparisons must use the constant rather than
     * a string built from its name.
     */
    public static final String NOTIFY_CMD_REGISTRATION = "jihao_resp";
    public static final String NOTIFY_CMD_COMMENT_ADD = "comment_add";
    public static final String NOTIFY_CMD_COMMENT_CHANGE = "comment_change";
    public static final String NOTIFY_CMD_O2O_GROUP_EXIT = "o2o_group_exit";
    public static final String NOTIFY_CMD_O2O_GROUP_JOIN = "o2o_group_join";
    public static final String NOTIFY_CMD_FRIEND_OK_RESP = "friend_ok_resp";
    public static final String NOTIFY_CMD_FRIEND_DELETE_RESP = "friend_del_resp";
    public static final String NOTIFY_CMD_FRIEND_ADD = "friend_add";

    /**
     * Group and team commands. GROUP_CREATE is matched by both isCreateGroupNotify and
     * isGroupNotifyCreate, and GROUP_JOIN by both isJoinGroupNotify and isGroupNotifyJoin. A
     * notification with either command can therefore be read into two different holder types.
     */
    public static final String NOTIFY_CMD_GROUP_CREATE = "group_create";
    public static final String NOTIFY_CMD_GROUP_JOIN = "group_join";
    public static final String NOTIFY_CMD_JOIN_TEAM = "team_join";
    public static final String NOTIFY_CMD_GROUP_EXIT = "group_exit";
    public static final String NOTIFY_CMD_GROUP_IDENTITY = "group_identity";
    public static final String NOTIFY_CMD_GROUP_CHANGE = "group_change";
    public static final String NOTIFY_CMD_GROUP_NOTICE = "group_notice";
    public static final String NOTIFY_CMD_JOIN_GROUP_VERIFY = "group_join_req";
    public static final String NOTIFY_CMD_JOIN_GROUP_STATUS = "group_join_opt";

    /**
     * Identifier carried through serialization; no parse method reads it, and it only goes into
     * and out of the "mID" key.
     */
    private long mID;
    /**
     * JSON object text holding the command-specific fields under short keys. Every get method
     * re-parses it from scratch, so nothing parsed is cached between calls and later put calls are
     * seen by the next get.
     */
    private String mData;
    /**
     * Selects which typed view applies. Each is method calls mCmd.equals, so mCmd must be non-null
     * before any is or get method runs.
     */
    private String mCmd;

    public void setID(long id) {
        mID = id;
    }

    public long getID() {
        return mID;
    }

    public void setData(String strData) {
        mData = strData;
    }

    public String getData() {
        return mData;
    }

    public void setCmd(String strCmd) {
        mCmd = strCmd;
    }

    public String getCmd() {
        return mCmd;
    }

    /**
     * Adds or replaces one integer key by parsing mData, putting the value and writing the whole
     * object back as text. For example, with mData equal to {"g_i":"5"}, put("s", 2) leaves an
     * object holding both g_i and s. If mData is not a JSON object, the JSONException is swallowed
     * and mData stays as it was. Key order in the rewritten text should not be relied on.
     */
    public void put(String strKey, int nValue) {
        try {
            JSONObject json = new JSONObject(mData);
            json.put(strKey, nValue);
            mData = json.toString();
        }
        catch (JSONException ex){

        }
    }

    /**
     * Same rewrite as the int overload but stores a string value. Most get methods read fields
     * with getString and then parse them, so an id put as decimal text such as "42" parses back
     * with Long.valueOf.
     */
    public void put(String strKey, String strValue) {
        try {
            JSONObject json = new JSONObject(mData);
            json.put(strKey, strValue);
            mData = json.toString();
        }
        catch (JSONException ex){

        }
    }

    /**
     * Rebuilds an instance from the text that toString produces. A null argument gives an empty
     * command and id 0, while mData stays null. Otherwise the keys are read in the order mCmd,
     * mData, mID, and a JSONException at any key skips the rest. For example, text lacking "mData"
     * keeps the parsed mCmd but leaves mData null and mID 0, and text that is not JSON at all
     * leaves mCmd null.
     */
    public NotifyObject(String strData) {
        if(strData == null) {
            mCmd = "";
            mID = 0;
        }
        else {
            try{
                JSONObject json = new JSONObject(strData);
                mCmd = json.getString("mCmd");
                mData = json.getString("mData");
                // The id is fetched as a string and then parsed. A value that is not a decimal
                // long makes Long.valueOf throw NumberFormatException, which the JSONException
                // handler does not catch, so it propagates out of the constructor.
                mID = Long.valueOf(json.getString("mID"));
            }
            catch (JSONException ex){

            }
        }
    }

    /**
     * Serializes to a JSON object with keys mCmd, mData and mID. mData is stored as a string
     * value, so the payload appears escaped inside the outer object rather than nested in it. The
     * result feeds back into the String constructor. The method returns null only if building the
     * object throws JSONException, because strRet starts as null.
     */
    @Override
    public String toString() {
        String strRet = null;
        try{
            JSONObject json = new JSONObject();
            json.put("mCmd", mCmd);
            json.put("mData", mData);
            json.put("mID", mID);
            strRet = json.toString();
        }
        catch (JSONException ex){

        }
        return strRet;
    }

    public boolean isExitGroupNotify() {
        return mCmd.equals(NOTIFY_CMD_O2O_GROUP_EXIT);
    }

    /**
     * Reads the fields in the order u_u, o, g_i, u_t, u_n. Because u_n is fetched with getString,
     * a payload without it still yields user, operator, group and time, with only the name left
     * null. A payload missing u_u yields an object with every field at its default.
     */
    public ExitGroupNotify getExitGroupNotify() {
        if(!isExitGroupNotify())
            return null;

        ExitGroupNotify notify = new ExitGroupNotify();
        try{
            JSONObject json = new JSONObject(mData);
            // Each numeric field is fetched as a string and converted with Long.valueOf.
            // Non-numeric text throws NumberFormatException, which escapes the method because only
            // JSONException is caught. The same pattern repeats in the get methods below.
            notify.setUserUin(Long.valueOf(json.getString("u_u")));
            notify.setOperatorUin(Long.valueOf(json.getString("o")));
            notify.setGroupID(Long.valueOf(json.getString("g_i")));
            notify.setUpdateTime(Long.valueOf(json.getString("u_t")));
            notify.setUserName(json.getString("u_n"));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    public boolean isRegistrationNotify() {
        return mCmd.equals(NOTIFY_CMD_REGISTRATION);
    }

    /**
     * Reads o_i, u_u_d and u_u_p into the registration id, doctor and patient fields. With the
     * payload {"o_i":"9","u_u_d":"100","u_u_p":"200"}, the holder's getters return 9, 100 and 200.
     */
    public RegistrationNotify getRegistrationNotify() {
        if(!isRegistrationNotify())
            return null;

        RegistrationNotify notify = new RegistrationNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setRegistrationID(Long.valueOf(json.getString("o_i")));
            notify.setDoctorUin(Long.valueOf(json.getString("u_u_d")));
            notify.setPatientUin(Long.valueOf(json.getString("u_u_p")));
        }
        catch (JSONException ex){

        }
        return notify;
    }


    public boolean isAddFriendOKNotify() {
        return mCmd.equals(NOTIFY_CMD_FRIEND_OK_RESP);
    }

    /**
     * Reads u_f as the source user and u_u as the destination user. getDeleteFriendNotify and
     * getAddFriendNotify use the same two keys for the same roles.
     */
    public AddFriendOKNotify getAddFriendOKNotify() {
        if(!isAddFriendOKNotify())
            return null;

        AddFriendOKNotify notify = new AddFriendOKNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setSrcUin(Long.valueOf(json.getString("u_f")));
            notify.setDstUin(Long.valueOf(json.getString("u_u")));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    public boolean isDeleteFriendNotify() {
        return mCmd.equals(NOTIFY_CMD_FRIEND_DELETE_RESP);
    }

    /**
     * Same key layout as the friend-OK payload, u_f then u_u, mapped into a separate holder type
     * so callers can tell the two commands apart by type.
     */
    public DeleteFriendNotify getDeleteFriendNotify() {
        if(!isDeleteFriendNotify())
            return null;

        DeleteFriendNotify notify = new DeleteFriendNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setSrcUin(Long.valueOf(json.getString("u_f")));
            notify.setDstUin(Long.valueOf(json.getString("u_u")));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    public boolean isJoinGroupVerifyNotify() {
        return mCmd.equals(NOTIFY_CMD_JOIN_GROUP_VERIFY);
    }

    /**
     * Fills the group, user and object ids from g_i, u_u and o_i, in that order. A missing u_u
     * leaves the object id at 0 even if o_i is present.
     */
    public JoinGroupVerifyNotify getJoinGroupVerifyNotify() {
        if(!isJoinGroupVerifyNotify())
            return null;

        JoinGroupVerifyNotify notify = new JoinGroupVerifyNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setGroupID(Long.valueOf(json.getString("g_i")));
            notify.setUserUin(Long.valueOf(json.getString("u_u")));
            notify.setObjectID(Long.valueOf(json.getString("o_i")));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    public boolean isAddFriendNotify() {
        return mCmd.equals(NOTIFY_CMD_FRIEND_ADD);
    }

    /**
     * Beyond the two user keys shared with the other friend payloads, this reads f_t into the
     * token and r_i into the text. Both strings are fetched with getString: a missing f_t leaves
     * both token and text null, while the two ids are already set.
     */
    public AddFriendNotify getAddFriendNotify() {
        if(!isAddFriendNotify())
            return null;

        AddFriendNotify notify = new AddFriendNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setSrcUin(Long.valueOf(json.getString("u_f")));
            notify.setDstUin(Long.valueOf(json.getString("u_u")));
            notify.setFriendToken(json.getString("f_t"));
            notify.setText(json.getString("r_i"));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    public boolean isJoinGroupNotify() {
        return mCmd.equals(NOTIFY_CMD_GROUP_JOIN);
    }

    /**
     * Shares its command with getGroupNotifyJoin but requires the ids: u_u and o must be present,
     * so a payload missing u_u fills nothing. The name uses optString, which gives an empty string
     * instead of failing when u_n is absent.
     */
    public JoinGroupNotify getJoinGroupNotify() {
        if(!isJoinGroupNotify())
            return null;

        JoinGroupNotify notify = new JoinGroupNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setUserUin(Long.valueOf(json.getString("u_u")));
            notify.setOperatorUin(Long.valueOf(json.getString("o")));
            notify.setGroupID(Long.valueOf(json.getString("g_i")));
            notify.setUpdateTime(Long.valueOf(json.getString("u_t")));
            notify.setUserName(json.optString("u_n"));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    public boolean isJoinGroupStatusNotify() {
        return mCmd.equals(NOTIFY_CMD_JOIN_GROUP_STATUS);
    }

    /**
     * Reads u_u, o, o_i and g_i, then the status s with getInt rather than as a parsed string, and
     * finally the name via optString. The numeric ids come first, so a missing or non-numeric
     * status leaves the ids set and the name null.
     */
    public JoinGroupStatusNotify getJoinGroupStatusNotify() {
        if(!isJoinGroupStatusNotify())
            return null;

        JoinGroupStatusNotify notify = new JoinGroupStatusNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setUserUin(Long.valueOf(json.getString("u_u")));
            notify.setOperatorUin(Long.valueOf(json.getString("o")));
            notify.setObjectID(Long.valueOf(json.getString("o_i")));
            notify.setGroupID(Long.valueOf(json.getString("g_i")));
            notify.setStatus(json.getInt("s"));
            notify.setUserName(json.optString("u_n"));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    public boolean isAddCommentNotify() {
        return mCmd.equals(NOTIFY_CMD_COMMENT_ADD);
    }

    /**
     * Reads the comment id c_i, target u_u_t, publisher u_u_p and object o_i. The key u_u_p also
     * appears in the registration payload, where it fills the patient field, so a key's meaning
     * depends on the command.
     */
    public AddCommentNotify getAddCommentNotify() {
        if(!isAddCommentNotify())
            return null;

        AddCommentNotify notify = new AddCommentNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setCommentID(Long.valueOf(json.getString("c_i")));
            notify.setTargetUin(Long.valueOf(json.getString("u_u_t")));
            notify.setPublisherUin(Long.valueOf(json.getString("u_u_p")));
            notify.setObjectID(Long.valueOf(json.getString("o_i")));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    public boolean isChangeCommentNotify() {
        return mCmd.equals(NOTIFY_CMD_COMMENT_CHANGE);
    }

    /**
     * Same four keys and order as the add-comment payload, placed in a distinct holder type that
     * the comment_change command selects.
     */
    public ChangeCommentNotify getChangeCommentNotify() {
        if(!isChangeCommentNotify())
            return null;

        ChangeCommentNotify notify = new ChangeCommentNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setCommentID(Long.valueOf(json.getString("c_i")));
            notify.setTargetUin(Long.valueOf(json.getString("u_u_t")));
            notify.setPublisherUin(Long.valueOf(json.getString("u_u_p")));
            notify.setObjectID(Long.valueOf(json.getString("o_i")));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    public boolean isCreateGroupNotify() {
        return mCmd.equals(NOTIFY_CMD_GROUP_CREATE);
    }

    /**
     * Reads only g_i and u_t. The holder's user, operator and name fields stay at 0 and null
     * because no keys are read for them.
     */
    public CreateGroupNotify getCreateGroupNotify() {
        if(!isCreateGroupNotify())
            return null;

        CreateGroupNotify notify = new CreateGroupNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setGroupID(Long.valueOf(json.getString("g_i")));
            notify.setUpdateTime(Long.valueOf(json.getString("u_t")));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    /**
     * A second predicate for the same command as isCreateGroupNotify, returning true in exactly
     * the same cases.
     */
    public boolean isGroupNotifyCreate() {
        return mCmd.equals(NOTIFY_CMD_GROUP_CREATE);
    }

    /**
     * Returns the create command as a GroupNotify rather than a CreateGroupNotify. It guards with
     * isCreateGroupNotify, which tests the same constant as isGroupNotifyCreate, and fills only
     * the group id and update time.
     */
    public GroupNotify getGroupNotifyCreate() {
        if(!isCreateGroupNotify())
            return null;

        GroupNotify notify = new GroupNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setGroupID(Long.valueOf(json.getString("g_i")));
            notify.setUpdateTime(Long.valueOf(json.getString("u_t")));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    public boolean isGroupNotifyJoin() {
        return mCmd.equals(NOTIFY_CMD_GROUP_JOIN);
    }

    /**
     * Group id and time are required. u_u and o are read only when has() finds them, so a join
     * without an operator leaves that field 0 instead of aborting. u_n is read last with
     * getString, so a missing name only leaves mUserName null, which GroupNotify.getUserName may
     * still replace from the cache.
     */
    public GroupNotify getGroupNotifyJoin() {
        if(!isGroupNotifyJoin())
            return null;

        GroupNotify notify = new GroupNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setGroupID(Long.valueOf(json.getString("g_i")));
            notify.setUpdateTime(Long.valueOf(json.getString("u_t")));
            if(json.has("u_u"))
                notify.setUserUin(Long.valueOf(json.getString("u_u")));
            if(json.has("o"))
                notify.setOperatorUin(Long.valueOf(json.getString("o")));
            notify.setUserName(json.getString("u_n"));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    public boolean isJoinTeamNotify() {
        return mCmd.equals(NOTIFY_CMD_JOIN_TEAM);
    }

    /**
     * Team variant of the lenient join parse. The id comes from t_i through Integer.valueOf, so a
     * value outside the int range, such as 3000000000, throws NumberFormatException, which is not
     * caught here.
     */
    public JoinTeamNotify getJoinTeamNotify() {
        if(!isJoinTeamNotify())
            return null;

        JoinTeamNotify notify = new JoinTeamNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setTeamID(Integer.valueOf(json.getString("t_i")));
            notify.setUpdateTime(Long.valueOf(json.getString("u_t")));
            if(json.has("u_u"))
                notify.setUserUin(Long.valueOf(json.getString("u_u")));
            if(json.has("o"))
                notify.setOperatorUin(Long.valueOf(json.getString("o")));
            notify.setUserName(json.getString("u_n"));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    public boolean isGroupNotifyExit() {
        return mCmd.equals(NOTIFY_CMD_GROUP_EXIT);
    }

    /**
     * All four numeric keys g_i, u_t, u_u and o are required for an exit. A missing o leaves the
     * operator at 0 and the name null, while the keys read before it are kept.
     */
    public GroupNotify getGroupNotifyExit() {
        if(!isGroupNotifyExit())
            return null;

        GroupNotify notify = new GroupNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setGroupID(Long.valueOf(json.getString("g_i")));
            notify.setUpdateTime(Long.valueOf(json.getString("u_t")));
            notify.setUserUin(Long.valueOf(json.getString("u_u")));
            notify.setOperatorUin(Long.valueOf(json.getString("o")));
            notify.setUserName(json.optString("u_n"));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    public boolean isGroupNotifyIdentity() {
        return mCmd.equals(NOTIFY_CMD_GROUP_IDENTITY);
    }

    /**
     * Identity changes use the GroupNotify shape, with group, time, user and operator required.
     * The name is optional through optString, which yields "" rather than null when u_n is absent.
     */
    public GroupNotify getGroupNotifyIdentity() {
        if(!isGroupNotifyIdentity())
            return null;

        GroupNotify notify = new GroupNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setGroupID(Long.valueOf(json.getString("g_i")));
            notify.setUpdateTime(Long.valueOf(json.getString("u_t")));
            notify.setUserUin(Long.valueOf(json.getString("u_u")));
            notify.setUpdateTime(Long.valueOf(json.getString("u_t")));
            notify.setOperatorUin(Long.valueOf(json.getString("o")));
            notify.setUserName(json.optString("u_n"));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    public boolean isGroupNotifyChange() {
        return mCmd.equals(NOTIFY_CMD_GROUP_CHANGE);
    }

    /**
     * Only the group id and update time are read for a group change. User and operator stay 0, so
     * getUserName on this holder looks up uin 0 in the cache.
     */
    public GroupNotify getGroupNotifyChange() {
        if(!isGroupNotifyChange())
            return null;

        GroupNotify notify = new GroupNotify();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setGroupID(Long.valueOf(json.getString("g_i")));
            notify.setUpdateTime(Long.valueOf(json.getString("u_t")));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    public boolean isGroupNotifyNotice() {
        return mCmd.equals(NOTIFY_CMD_GROUP_NOTICE);
    }

    /**
     * Reads g_i, then the three times i_t, b_t and e_t, then u_u and r_i. Here r_i is parsed as a
     * long record id, while the add-friend payload uses the same key for free text.
     */
    public GroupNotifyNotice getGroupNotifyNotice() {
        if(!isGroupNotifyNotice())
            return null;

        GroupNotifyNotice notify = new GroupNotifyNotice();
        try{
            JSONObject json = new JSONObject(mData);
            notify.setGroupID(Long.valueOf(json.getString("g_i")));
            notify.setInsertTime(Long.valueOf(json.getString("i_t")));
            notify.setBeginTime(Long.valueOf(json.getString("b_t")));
            notify.setEndTime(Long.valueOf(json.getString("e_t")));
            notify.setUserUin(Long.valueOf(json.getString("u_u")));
            notify.setRecID(Long.valueOf(json.getString("r_i")));
        }
        catch (JSONException ex){

        }
        return notify;
    }

    /**
     * Holder filled by getRegistrationNotify. Its setters only store values, with no range checks,
     * so any field not reached before a parse failure stays 0.
     */
    public class RegistrationNotify {
        private long mRegistrationID;
        private long mDoctorUin;
        private long mPatientUin;

        public long getDoctorUin() {
            return mDoctorUin;
        }

        public void setDoctorUin(long doctorUin) {
            mDoctorUin = doctorUin;
        }

        public long getPatientUin() {
            return mPatientUin;
        }

        public void setPatientUin(long patientUin) {
            mPatientUin = patientUin;
        }

        public long getRegistrationID() {
            return mRegistrationID;
        }

        public void setRegistrationID(long registrationID) {
            mRegistrationID = registrationID;
        }
    }

    /**
     * Friend-accept holder; the source comes from key u_f and the destination from u_u.
     */
    public class AddFriendOKNotify {
        private long mSrcUin;
        private long mDstUin;

        public long getSrcUin() {
            return mSrcUin;
        }

        public void setSrcUin(long srcUin) {
            mSrcUin = srcUin;
        }

        public long getDstUin() {
            return mDstUin;
        }

        public void setDstUin(long dstUin) {
            mDstUin = dstUin;
        }
    }

    /**
     * Friend-delete holder with the same source and destination mapping as AddFriendOKNotify, kept
     * as its own type.
     */
    public class DeleteFriendNotify {
        private long mSrcUin;
        private long mDstUin;

        public long getSrcUin() {
            return mSrcUin;
        }

        public void setSrcUin(long srcUin) {
            mSrcUin = srcUin;
        }

        public long getDstUin() {
            return mDstUin;
        }

        public void setDstUin(long dstUin) {
            mDstUin = dstUin;
        }
    }


    /**
     * Friend-request holder. The token and text strings stay null until their setters run, and
     * getAddFriendNotify calls those setters only after both ids parse.
     */
    public class AddFriendNotify {
        private long mSrcUin;
        private long mDstUin;
        private String mFriendToken;
        private String mText;

        public void setText(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }

        public void setFriendToken(String friendToken) {
            mFriendToken = friendToken;
        }

        public String getFriendToken() {
            return mFriendToken;
        }

        public long getSrcUin() {
            return mSrcUin;
        }

        public void setSrcUin(long srcUin) {
            mSrcUin = srcUin;
        }

        public long getDstUin() {
            return mDstUin;
        }

        public void setDstUin(long dstUin) {
            mDstUin = dstUin;
        }
    }

    /**
     * Join-verification holder built by getJoinGroupVerifyNotify from the group, user and object
     * ids.
     */
    public class JoinGroupVerifyNotify {
        private long mGroupID;
        private long mUserUin;
        private long mObjectID;
        private String mUserName;

        public void setUserName(String strName) {
            mUserName = strName;
        }

        public String getUserName() {
            return mUserName;
        }

        public long getUserUin() {
            return mUserUin;
        }

        public void setUserUin(long userUin) {
            mUserUin = userUin;
        }

        public long getObjectID() {
            return mObjectID;
        }

        public void setObjectID(long objectID) {
            mObjectID = objectID;
        }

        public long getGroupID() {
            return mGroupID;
        }

        public void setGroupID(long groupID) {
            mGroupID = groupID;
        }
    }

    /**
     * Join-status holder. mStatus is an int copied from key s, and mUserName is "" rather than
     * null when the payload has no name but parsing reached that step.
     */
    public class JoinGroupStatusNotify {
        private long mObjectID;
        private long mGroupID;
        private long mUserUin;
        private long mOperatorUin;
        private int  mStatus;
        private String mUserName;

        public void setStatus(int status) {
            mStatus = status;
        }

        public int getStatus() {
            return mStatus;
        }

        public void setObjectID(long objectID) {
            mObjectID = objectID;
        }

        public long getObjectID() {
            return mObjectID;
        }

        public void setUserName(String strName) {
            mUserName = strName;
        }

        public String getUserName() {
            return mUserName;
        }

        public long getUserUin() {
            return mUserUin;
        }

        public void setUserUin(long userUin) {
            mUserUin = userUin;
        }

        public long getOperatorUin() {
            return mOperatorUin;
        }

        public void setOperatorUin(long operatorUin) {
            mOperatorUin = operatorUin;
        }

        public long getGroupID() {
            return mGroupID;
        }

        public void setGroupID(long groupID) {
            mGroupID = groupID;
        }
    }

    /**
     * Built by getJoinGroupNotify. mUserName is "" when u_n is missing, and null only if an
     * earlier key failed.
     */
    public class JoinGroupNotify {
        private long mUserUin;
        private long mOperatorUin;
        private long mGroupID;
        private long mUpdateTime;
        private String mUserName;

        public void setUserName(String strName) {
            mUserName = strName;
        }

        public String getUserName() {
            return mUserName;
        }

        public long getUserUin() {
            return mUserUin;
        }

        public void setUserUin(long userUin) {
            mUserUin = userUin;
        }

        public long getOperatorUin() {
            return mOperatorUin;
        }

        public void setOperatorUin(long operatorUin) {
            mOperatorUin = operatorUin;
        }

        public long getGroupID() {
            return mGroupID;
        }

        public void setGroupID(long groupID) {
            mGroupID = groupID;
        }

        public long getUpdateTime() {
            return mUpdateTime;
        }

        public void setUpdateTime(long updateTime) {
            mUpdateTime = updateTime;
        }
    }

    /**
     * Comment-add holder; the target and publisher are separate uins taken from u_u_t and u_u_p.
     */
    public class AddCommentNotify {
        private long mCommentID;
        private long mTargetUin;
        private long mPublisherUin;
        private long mObjectID;

        public long getCommentID() {
            return mCommentID;
        }

        public void setCommentID(long commentID) {
            mCommentID = commentID;
        }

        public long getTargetUin() {
            return mTargetUin;
        }

        public void setTargetUin(long targetUin) {
            mTargetUin = targetUin;
        }

        public long getPublisherUin() {
            return mPublisherUin;
        }

        public void setPublisherUin(long publisherUin) {
            mPublisherUin = publisherUin;
        }

        public long getObjectID() {
            return mObjectID;
        }

        public void setObjectID(long objectID) {
            mObjectID = objectID;
        }
    }

    /**
     * Same shape as AddCommentNotify, kept separate so the two commands yield different types.
     */
    public class ChangeCommentNotify {
        private long mCommentID;
        private long mTargetUin;
        private long mPublisherUin;
        private long mObjectID;

        public long getCommentID() {
            return mCommentID;
        }

        public void setCommentID(long commentID) {
            mCommentID = commentID;
        }

        public long getTargetUin() {
            return mTargetUin;
        }

        public void setTargetUin(long targetUin) {
            mTargetUin = targetUin;
        }

        public long getPublisherUin() {
            return mPublisherUin;
        }

        public void setPublisherUin(long publisherUin) {
            mPublisherUin = publisherUin;
        }

        public long getObjectID() {
            return mObjectID;
        }

        public void setObjectID(long objectID) {
            mObjectID = objectID;
        }
    }

    /**
     * Built by getCreateGroupNotify, which sets only the group id and update time.
     */
    public class CreateGroupNotify {
        private long mUserUin;
        private long mOperatorUin;
        private long mGroupID;
        private long mUpdateTime;
        private String mUserName;

        public void setUserName(String strName) {
            mUserName = strName;
        }

        public String getUserName() {
            return mUserName;
        }

        public long getUserUin() {
            return mUserUin;
        }

        public void setUserUin(long userUin) {
            mUserUin = userUin;
        }

        public long getOperatorUin() {
            return mOperatorUin;
        }

        public void setOperatorUin(long operatorUin) {
            mOperatorUin = operatorUin;
        }

        public long getGroupID() {
            return mGroupID;
        }

        public void setGroupID(long groupID) {
            mGroupID = groupID;
        }

        public long getUpdateTime() {
            return mUpdateTime;
        }

        public void setUpdateTime(long updateTime) {
            mUpdateTime = updateTime;
        }
    }

    /**
     * Unlike the group holders, the team id is an int, matching the Integer.valueOf parse in
     * getJoinTeamNotify.
     */
    public class JoinTeamNotify {
        private long mUserUin;
        private long mOperatorUin;
        private int mTeamID;
        private long mUpdateTime;
        private String mUserName;

        public void setUserName(String strName) {
            mUserName = strName;
        }

        public String getUserName() {
            return mUserName;
        }

        public long getUserUin() {
            return mUserUin;
        }

        public void setUserUin(long userUin) {
            mUserUin = userUin;
        }

        public long getOperatorUin() {
            return mOperatorUin;
        }

        public void setOperatorUin(long operatorUin) {
            mOperatorUin = operatorUin;
        }

        public int getTeamID() {
            return mTeamID;
        }

        public void setTeamID(int teamID) {
            mTeamID = teamID;
        }

        public long getUpdateTime() {
            return mUpdateTime;
        }

        public void setUpdateTime(long updateTime) {
            mUpdateTime = updateTime;
        }
    }

    /**
     * Built by getExitGroupNotify for the o2o_group_exit command. mUserName is null when u_n is
     * absent, unlike in the holders filled through optString.
     */
    public class ExitGroupNotify {
        private long mUserUin;
        private long mOperatorUin;
        private long mGroupID;
        private long mUpdateTime;
        private String mUserName;

        public void setUserName(String strName) {
            mUserName = strName;
        }

        public String getUserName() {
            return mUserName;
        }

        public long getUserUin() {
            return mUserUin;
        }

        public void setUserUin(long userUin) {
            mUserUin = userUin;
        }

        public long getOperatorUin() {
            return mOperatorUin;
        }

        public void setOperatorUin(long operatorUin) {
            mOperatorUin = operatorUin;
        }

        public long getGroupID() {
            return mGroupID;
        }

        public void setGroupID(long groupID) {
            mGroupID = groupID;
        }

        public long getUpdateTime() {
            return mUpdateTime;
        }

        public void setUpdateTime(long updateTime) {
            mUpdateTime = updateTime;
        }
    }

    /**
     * Shared holder for the create, join, exit, identity and change group commands; which fields
     * are filled depends on the method that built it. Its name getter is the only accessor in the
     * file with side effects.
     */
    public class GroupNotify {
        private long mUserUin;
        private long mOperatorUin;
        private long mGroupID;
        private long mUpdateTime;
        private String mUserName;

        public void setUserName(String strName) {
            mUserName = strName;
        }

        // Prefers the cached nickname; otherwise requests the user info in the background.
        public String getUserName() {
            // The lookup uses mUserUin as set at parse time. When it is 0 because no u_u was read,
            // the cache is asked for uin 0.
            User usrInfo = ChatStorageWrapper.instance().getUserInCache(mUserUin);
            if(usrInfo != null) {
                // A cache hit overwrites the stored name, so once a user is cached the parsed u_n
                // is no longer returned. The overwrite persists for later calls even if the cache
                // entry goes away.
                mUserName = usrInfo.getNotNullNickName();
            }
            else {
                // On a miss the stored name is returned unchanged, and no callback is passed, so
                // this call itself never updates mUserName. A later call is needed to see a name
                // from the cache.
                UserInfoManager.getInstance().postGetUserInfoTask(mUserUin, null);
            }
            return mUserName;
        }

        public long getUserUin() {
            return mUserUin;
        }

        public void setUserUin(long userUin) {
            mUserUin = userUin;
        }

        public void setOperatorUin(long operatorUin) {
            mOperatorUin = operatorUin;
        }

        public long getOperatorUin() {
            return mOperatorUin;
        }

        public long getGroupID() {
            return mGroupID;
        }

        public void setGroupID(long groupID) {
            mGroupID = groupID;
        }

        public long getUpdateTime() {
            return mUpdateTime;
        }

        public void setUpdateTime(long updateTime) {
            mUpdateTime = updateTime;
        }
    }


    /**
     * Notice holder with three separate timestamps; all six fields are longs parsed by
     * getGroupNotifyNotice.
     */
    public class GroupNotifyNotice {
        private long mGroupID;
        private long mInsertTime;
        private long mBeginTime;
        private long mEndTime;
        private long mUserUin;
        private long mRecID;

        public long getRecID() {
            return mRecID;
        }

        /**
         * The parameter shadows the field of the same name, which is why this setter needs "this."
         * to assign it.
         */
        public void setRecID(long mRecID) {
            this.mRecID = mRecID;
        }

        public long getGroupID() {
            return mGroupID;
        }

        public void setGroupID(long groupID) {
            mGroupID = groupID;
        }

        public long getInsertTime() {
            return mInsertTime;
        }

        public void setInsertTime(long insertTime) {
            mInsertTime = insertTime;
        }

        public long getBeginTime() {
            return mBeginTime;
        }

        public void setBeginTime(long beginTime) {
            mBeginTime = beginTime;
        }

        public long getEndTime() {
            return mEndTime;
        }

        public void setEndTime(long endTime) {
            mEndTime = endTime;
        }

        public long getUserUin() {
            return mUserUin;
        }

        public void setUserUin(long userUin) {
            mUserUin = userUin;
        }
    }
}
