/*
 * Holds every reply callback as a no-op method: each body is empty, so a subclass overrides only
 * the replies it handles and every other callback does nothing. Most callbacks take a long
 * identifier and an int result code first, then the payload of that reply, such as lists of
 * messages, users, groups, registrations, records or team data. Several names are overloaded, one
 * form keyed by a group ID and another by a source and destination user ID, so an override must
 * copy the exact parameter list; a different list only adds a new overload that is never called in
 * place of this one.
 */
package com.lannozo.superapp4doctor.network;

import com.tencent.qhcommlib.Config.CloudData;
import com.lannozo.superapp4doctor.data.CTeamDoctorInfo;
import com.lannozo.superapp4doctor.data.CTeamInfo;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.Comment;
import com.lannozo.superapp4doctor.data.FeelingInfo;
import com.lannozo.superapp4doctor.data.FileItem;
import com.lannozo.superapp4doctor.data.FriendInfo;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupInfoUpdate;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.JoinGroupInfo;
import com.lannozo.superapp4doctor.data.LastSequenceInfo;
import com.lannozo.superapp4doctor.data.MedicalRecord;
import com.lannozo.superapp4doctor.data.MessageItem;
import com.lannozo.superapp4doctor.data.NoticeDigest;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.data.RegistrationConfig;
import com.lannozo.superapp4doctor.data.RegistrationDiseaseInfo;
import com.lannozo.superapp4doctor.data.RegistrationDoctorInfo;
import com.lannozo.superapp4doctor.data.RegistrationInfo;
import com.lannozo.superapp4doctor.data.RegistrationPatientInfo;
import com.lannozo.superapp4doctor.data.RelativeInfo;
import com.lannozo.superapp4doctor.data.SearchInfo;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserInfoUpdate;
import com.lannozo.superapp4doctor.data.WeChatDetailStatistic;
import com.lannozo.superapp4doctor.data.WeChatGeneralStatistic;
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsGroup;
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsUser;
import com.lannozo.superapp4doctor.plugins.SugarRecord.CTdfSugarRecordData;
import com.lannozo.superapp4doctor.plugins.SugarRecord.CTdfSugarTotalInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Not abstract, so it can be used as is, as a handler that ignores every reply. A callback added
 * here should likewise get an empty body, so existing subclasses that don't override it keep
 * compiling and behaving as before.
 */
public class NetManagerResponseHandler {

	/**
	 * Carries the Command plus a variable number of extra values; params may be empty and its
	 * element types are not fixed by this signature, so an override must check the length and cast
	 * each element itself.
	 */
	public void onInvoke(long lID, int nResult, Command cmd, Object... params) {};

	/**
	 * Carries only a result code, with no identifier, unlike most callbacks here.
	 */
	public void onStateReady(int nResult) {};
	/**
	 * Delivers the account, its type and uin, a key with its AES type, an HTTP token with its
	 * token time and a further token in one call; onUpdateToken also delivers two HTTP tokens and
	 * a token time, so an override that stores tokens should handle both.
	 */
	public void onCreateAccount(long lID,int nResult, String strAccount, int nAccountType, long lUin, 
			String strKey, int nAesType,String strHttpToken, int nTokenTime, String strMonToken) {}
	public void onUpdateToken(long lID, int nResult, String strHttpMonToken, String strHttpToken, int nTokenTime) {};
	/**
	 * Reports readiness as a boolean for a uin, with neither an identifier nor a result code.
	 */
	public void onAccountReady(long lUin, boolean bReady) {};
	public void onBindAccount(long lID, int nResult) {};
	
	/**
	 * Group form, keyed by lGroupID; the next overload of the same name keys the messages by a
	 * source and a destination uin instead.
	 */
	public void onReceiveMessages(long lID,int nResult, long lGroupID, List<ChatEntry> entry) {};
	public void onReceiveMessages(long lID, int nResult, long lSrcUin, long lDstUin, List<ChatEntry> entry) {};
	/**
	 * Single-entry notifications, without identifier or result code, in a group form and a source
	 * and destination uin form.
	 */
	public void onNotifyMessage(long lGroupID, ChatEntry msg) {};
	public void onNotifyMessage(long lSrcUin, long lDstUin, ChatEntry msg) {};
	
	/**
	 * Returns a record ID, a sequence ID, the last sequence ID and a time span; the point-to-point
	 * variant below has the same shape but its sixth argument is an ack source uid rather than an
	 * ack destination uid.
	 */
	public void onSendMessage(long lID, int nResult, long lRecID, long lSeqID, long lLastSeqID, long lAckDstuid, long lTimeSpan) {};
	public void onP2pSendMessage(long lID, int nResult, long lRecID, long lSeqID, long lLastSeqID, long lAckSrcuid, long lTimeSpan){};
	/**
	 * Names its result nRet and returns a group ID alongside it.
	 */
	public void onCreateGroup(long lID, int nRet, long lGroupID) {};
	public void onJoinGroup(long lID, int nResult) {};
	public void onExitGroup(long lID, int nResult) {};
	
	/**
	 * Hands over two lists, listMsgs and listMsgsMore, typed as ArrayList rather than List, in a
	 * group form and a source and destination uin form.
	 */
	public void onGetMessageList(long lID, int nResult, long lGroupID, ArrayList<MessageItem> listMsgs, ArrayList<MessageItem> listMsgsMore) {};
	public void onGetMessageList(long lID, int nResult, long lUinSrc, long lUinDst, ArrayList<MessageItem> listMsgs, ArrayList<MessageItem> listMsgsMore) {};

	public void onUpdateUserName(long lID, int nResult, long lUpdateTime) {};
	public void onUpdateUserIcon(long lID, int nResult, long lUpdateTime, String strUrl) {};
	public void onGetGroupMembers(long lID, int nResult, long lGroupID, List<GroupMember> users) {};
	public void onGetUserName(long lID, int nResult, List<User> users) {};
	public void onGetUserIcon(long lID, int nResult, long lUin, String strFile) {};
	public void onGetGroupUserIn(long lID, int nResult, List<Group> groups) {};
	/**
	 * Returns a file string with an int type, keyed by group here and by source and destination
	 * IDs in the next overload.
	 */
	public void onGetFiles(long lID, int nResult, long lGroupID, String strFile, int nType) {};
	public void onGetFiles(long lID, int nResult, long lSrcID, long lDstID, String strFile, int nType) {};
	public void onGetGroupsName(long lID, int nResult, List<Group> listGroups) {};
	public void onSetUserAdmin(long lID, int nRet) {};
	public void onSetUserDoctor(long lID, int nRet) {};
	public void onSetUserPatient(long lID, int nRet) {};
	/**
	 * Splits LastSequenceInfo into two lists, one for groups and one for users, either of which an
	 * override should be ready to find empty.
	 */
	public void onGetUserMessageUpdate(long lID, int nRet, List<LastSequenceInfo> listGroups, List<LastSequenceInfo> listUsers) {};
	public void onUpdateGroupName(long lID, int nRet) {};

	/**
	 * Returns a record ID, the publish time and a begin and end time.
	 */
	public void onPublishNotice(long lID, int nRet, long lRecID, long lPublishTime,
			long lBeginTime, long lEndTime) {};
	public void onGetNoticeList(long lID, int nResult, long lGroupID, ArrayList<NoticeDigest> listDigest) {};
	public void onGetNotices(long lID, int nRet,long lGroupID, List<ChatEntry> listNotices) {};

	public void onUpdateUserCompany(long lID, int nResult, long lUpdateTime) {};
	public void onUpdateOtherUserCompany(long lID, int nResult, long lUpdateTime) {};
	
	public void onUpdateUserAddress(long lID, int nResult, long lUpdateTime) {};
	public void onUpdateUserInfo(long lID, int nResult, long lUpdateTime) {};
	public void onGetUserInfoUpdate(long lID, int nRet, List<UserInfoUpdate> listUpdate) {};
	
	public void onUploadRegistrationFile(long lID, int nResult) {};
	public void onDownloadRegistrationFile(long lID, int nResult, FileItem fileItem) {};

	public void onSubmitRegistration(long lID, int nResult, long lRegInfoID, long lTime) {};
	public void onQueryDoctorRegistration(long lID, int nResult, List<RegistrationInfo> listInfos) {};
	public void onQueryPatientRegistration(long lID, int nResult, List<RegistrationInfo> listInfos) {};

	public void onQueryRegistrationPatientInfo(long lID, int nResult, RegistrationPatientInfo patientInfo) {};
	public void onQueryRegistrationDoctorInfo(long lID, int nResult, RegistrationDoctorInfo doctorInfo) {};
	public void onQueryRegistrationDiseaseInfo(long lID, int nResult, RegistrationDiseaseInfo diseaseInfo) {};
	public void onUpdateRegistrationPatientBaseInfo(long lID, int nResult) {};
	public void onUpdateRegistrationPatientDiseaseInfo(long lID, int nResult) {};

	public void onSubmitRegistrationComment(long lID, int nResult) {};
	
	public void onAddComment(long lID, int nRet, long lCommentID, long lRealCommentID) {};
	public void onUpdateComment(long lID, int nRet, long lCommentID, long lRealCommentID)  {};
	public void onQueryComment(long lID, int nRet, List<Comment> listComment) {};

	/**
	 * Gives an int progress value for an identifier instead of a result code.
	 */
	public void onRequestProgress(long lID, int nProgress) {};

	public void onAddFriend(long lID, int nRet) {};
	public void onAgreeFriend(long lID, int nRet) {};
	public void onDeleteFriend(long lID, int nRet) {};
	public void onQueryFriend(long lID, int nRet, List<FriendInfo> listFriends) {};

	/**
	 * The configure callbacks take lOriginID instead of lID and report insert time, update time
	 * and version; the query forms, here and onQueryConfigureByVersion, add the configuration as a
	 * string.
	 */
	public void onAddConfigure(long lOriginID, int nRet, long lInsertTime, long lUpdateTime, long lVersion) {};
	public void onUpdateConfigure(long lOriginID, int nRet, long lInsertTime, long lUpdateTime, long lVersion) {};
	public void onQueryConfigure(long lOriginID, int nRet, long lInsertTime, long lUpdateTime, long lVersion, String strConfigs) {};

	public void onQueryFeeling(long lID, int nRet, List<FeelingInfo> listFeelings) {};
	public void onReportFeeling(long lID, int nRet, long lTime) {};

	public void onIsUserInGroup(long lID, int nRet, boolean isInGroup) {};

	public void onSearchUser(long lID, int nRet, List<SearchInfo> listInfos) {};

	public void onJoinGroupVerify(long lID, int nRet) {};
	public void onQueryRegistrationConfigure(long lID, int nRet, List<RegistrationConfig> listConfigs) {};

	/**
	 * Returns an object ID and a time span along with the result.
	 */
	public void onSubmitJoinGroupVerify(long lID, int nRet, long ObjectID, long lTimeSpan) {};
	public void onDisposeJoinGroupRequest(long lID, int nRet) {};
	public void onQueryJoinGroupRequest(long lID, int nRet, List<JoinGroupInfo> listInfos) {};

	public void onQueryConfigureByVersion(long lOriginID, int nRet, long lInsertTime, long lUpdateTime, long lVersion, String strConfigs) {};

	public void onUpdateUserGroupName(long lID, int nRet) {};

	/**
	 * Uins and timestamps arrive as two separate lists of boxed Long, so unboxing a null element
	 * would throw a NullPointerException.
	 */
	public void onCheckGroupMemberInfoUpdate(long lID, int nRet, long lGroupID, List<Long> listUins, List<Long> listTimeStamps) {};
	public void onGetGroupMemberInfo(long lID, int nRet, long lGroupID, List<GroupMember> listInfos) {};

	public void onUploadFile(long lID, int nRet, String strUrl) {};	// 上传文件获取url
	public void onDownloadFile(long lID, int nRet, String strFile) {};		// 下载文件

	public void onUpdateGroupBaseInfo(long lID, int nRet, long lUpdateTime) {};
	public void onUpdateGroupExtendInfo(long lID, int nRet, long lUpdateTime) {};

	public void onGetGroupInfoUpdate(long lID, int nRet, List<GroupInfoUpdate> listUpdate) {};

	public void onReportClientInfo(long lID, int nRet) {};		// 上报客户端信息

	public void onSendModelMsg(long lID, int nRet) {};

	public void onCloudConfig(long lID, int nRet, CloudData cloudData) {};

	/**
	 * Besides the doctor list, carries a team name and an authorization flag.
	 */
	public void onGetTeamDoctorInfoList(long lID, int nRet, List<CTeamDoctorInfo> doctorList, String teamName, boolean bAuthorize){};

	public void onChangeRegistrationStatus(long lID, int nResult) {};

	public void onUpdateDoctorProfile(long lID, int nResult) {};

	public void onAddPatientMedicalRecord(long lID, int nRet, long lObjectID, long lTime){};
	/**
	 * Takes a list of record abstracts, whereas onQueryPatientArchivesList below takes a single
	 * PatientArchives.Abstract.
	 */
	public void onQueryPatientMedicalRecordList(long lID, int nRet, List<MedicalRecord.Abstract> listRecordAbstract){};
	public void onQueryPatientMedicalRecord(long lID, int nRet, MedicalRecord mr){};
	public void onUpdatePatientMedicalRecord(long lID, int nRet){};
	public void onQueryRelativeList(long lID, int nRet, List<RelativeInfo> lstRelative){};
	public void onModifyPatientMedicalRecordStatus(long lID, int nRet){};

	public void onGetTeamInfoList(long lID, int nRet, List<CTeamInfo> teamInfoList){};
	
	public void onGetWeChatGeneralStatistic(long lID, int nRet, WeChatGeneralStatistic weChatGeneralStatistic){};
	public void onGetWeChatDetailStatistic(long lID, int nRet, List<WeChatDetailStatistic> weChatDetailStatisticList){};

	/**
	 * This and the team callbacks that follow name their result parameter Result; onCreateTeam
	 * also returns a CTeamInfo.
	 */
	public void onCreateTeam(long lID, int Result, CTeamInfo teamInfo){};
	public void onGetTlsSig(long lID, int nRet, String sig){};
	public void onUpdateUserTeamIdentify(long lID, int Result){};
	public void onUpdateUserTeamCustomService(long lID, int Result){};
	public void onExitTeam(long lID, int Result){};

	/**
	 * Returns team configuration as a raw string that the override must parse.
	 */
	public void onGetTeamConfig(long lID, int Result, String data){};
	
	public void onAddPatientArchives(long lID, int nResult, long lObjectID, long lTime) {};
	/**
	 * A single abstract object, not a list, unlike the medical record counterpart.
	 */
	public void onQueryPatientArchivesList(long lID, int nRet, PatientArchives.Abstract archivesAbstract) {};
	public void onQueryPatientArchivesByTeam(long lID, int nRet, List<PatientArchives> archivesList) {};
	public void onQueryPatientArchives(long lID, int nRet, PatientArchives archives) {};
	public void onModifyPatientArchivesStatus(long lID, int nRet) {};
	public void onUpdatePatientArchives(long lID, int nRet) {};

	public void onWxGroupGetGroupInfoList(long lID, int nRet, List<CFunsGroup> funsGroups){};
	public void onWxGroupCreate(long lID, int nRet){};
	/**
	 * Returns a list of open ID strings together with an int total and the last open ID as a
	 * string.
	 */
	public void onWxGroupGetFunsList(long lID, int nRet, List<String> openIdList, int total, String lastOpenId){};
	/**
	 * The group ID here is an int, while other group IDs in this class are long.
	 */
	public void onWxGroupQueryGroup(long lID, int nRet, int groupId){};
	public void onWxGroupChangeName(long lID, int nRet){};
	public void onWxGroupMoveGroup(long lID, int nRet){};
	public void onWxGroupDelete(long lID, int nRet){};

	public void onWxGetFunsUserInfo(long lID, int nRet, List<CFunsUser> userInfoList){};

	/**
	 * The two lookups map between a team and open ID and a user and group, returned as longs or an
	 * open ID string.
	 */
	public void onQueryGroupidByTeamidOpenid(long lID, int nRet, long dwUser, long dwGroup){};
	public void onQueryOpenidByUinTeamid(long lID, int nRet, String openid, long dwGroup){};

	/**
	 * Sugar record replies, one with total info per entry and one with the recorded data points.
	 */
	public void onQueryTdfSugarTotalInfo(long lID, int nRet, List<CTdfSugarTotalInfo> tdfTotalInfoList){};
	public void onQueryTdfSugarDataList(long lID, int nRet, List<CTdfSugarRecordData> tdfDataList){};
}
