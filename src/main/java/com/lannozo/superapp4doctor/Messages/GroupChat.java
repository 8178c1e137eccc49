/*
 * Keeps the user's group chats in step with the server and sends their outgoing messages. It
 * registers a response handler on the shared network manager and turns group list, group name,
 * member and message-list replies into storage writes and listener events. Each group's progress
 * is held in a LocalIDSeqID record: the last contiguous sequence id shown, a local counter for
 * unsent entries, and the id of any pending catch-up request. Pushed messages that arrive out of
 * order wait in a per-group notify cache sorted by sequence id, and a gap between the last shown
 * id and the cached head starts a GapRequest fetch; on timeout the cache is shown anyway. Message
 * lists arrive in two steps, record ids first and then bodies (in batches of 200 when large),
 * collected in a RequestMessageSet keyed by request id and handled as history, notify or long-text
 * refill. init must run first, and storage-backed state loads only once the account uin is
 * nonzero, at init or through setAccountReady.
 */
package com.lannozo.superapp4doctor.Messages;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.Messages.GapRequest.GapRequestListener;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatEntry.PayloadType;
import com.lannozo.superapp4doctor.data.ChatEntry.ShareObject;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupInfoUpdate;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.LastSequenceInfo;
import com.lannozo.superapp4doctor.data.MessageItem;
import com.lannozo.superapp4doctor.data.UpdateTimeStamp;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.network.NotfiyDetector;
import com.lannozo.superapp4doctor.network.NotfiyDetector.NotifyDetectListener;
import com.lannozo.superapp4doctor.network.RequestMap;
import com.lannozo.superapp4doctor.utils.LocalNotificationManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;

public class GroupChat extends BaseChat {
	private static final String TAG = GroupChat.class.getSimpleName();
	/**
	 * Maps the operation id returned by mNetManager.sendMessage to the outgoing entry, so
	 * onSendMessage can find the entry and patch in the server-assigned ids; unknown ids are
	 * ignored there.
	 */
	private Map<Long, ChatEntry> mOperationIdGroupIdMap = new TreeMap<Long, ChatEntry>();
	/**
	 * Per group, a LinkedList of pushed entries sorted ascending by sequence id that wait until
	 * their previous sequence id matches the group's last shown sequence id. addNotifyCache casts
	 * these lists to LinkedList, so every list stored here must be one.
	 */
	private HashMap<Long, List<ChatEntry>> mNotifyCache = new HashMap<Long, List<ChatEntry>>();
	/**
	 * Pending message-list requests keyed by request id; when a reply empties it, group loading is
	 * reported as finished.
	 */
	RequestMessageSetList mMessageSetList = new RequestMessageSetList();
	private NetManagerWrapper mNetManager;
	private ChatStorage mChatStorage;
	/**
	 * Own messages pushed by the server before their send confirmation, kept when no stored row
	 * matched them; onSendMessage pulls them back by sequence id.
	 */
	private List<ChatEntry> mSendCache = new ArrayList<ChatEntry>();
	private NotfiyDetector mDetector;

	/**
	 * mTotalCount counts pushes for groups the user is still in and mGapCount counts gap requests
	 * accepted by mGapRequest; both only feed log lines.
	 */
	private GapRequest mGapRequest;
	private long mTotalCount;
	private long mGapCount;
	private GroupChatEventListener mListener;
	/**
	 * Links each file download request id to the sequence id, local id and payload type of its
	 * entry, so onGetFiles knows which row to update.
	 */
	private RequestMap<EntryFile> mRequestMap = new RequestMap<EntryFile>();
	private boolean mReconnected;
	/**
	 * Request ids of gap fetches still outstanding; together with mGetMsgTotal and mGetMsgSucc
	 * they are only used for logging success counts.
	 */
	private List<Long> mReoprtList = new ArrayList<Long>();
	private long mGetMsgTotal;
	private long mGetMsgSucc;
	/**
	 * The last per-group sequence list from onGetUserMessageUpdate; an item is removed once the
	 * catch-up history for that group reaches its last sequence and is reported back.
	 */
	private List<LastSequenceInfo> mListUpdate;

	/**
	 * Callbacks toward the UI layer; every fire method checks for a null listener first, so
	 * nothing is delivered after uninit clears it.
	 */
	public interface GroupChatEventListener {
		void onGroupUserInReceived(List<Group> groups);

		void onHistoryMessageReceived(List<ChatEntry> chatEntry);

		/**
		 * lOldSeqID and lOldLocalID are the pair the entry carried when onBeforeSendMessage showed
		 * it, since a successful send replaces both values.
		 */
		void onSendMessageResult(int nResult, long lGroupID, long lRecID,
				long lSeqID, long lLastSeqID, long lAutoID, long lTime,
				long lOldSeqID, long lOldLocalID);

		void onSendMessageProgress(long lGroupID, int nProgress,
				long lOldSeqID, long lOldLocalID);

		void onBeforeSendMessage(ChatEntry chatEntry);

		void onNewMessageReceived(ChatEntry chatEntry);

		void onGetFile(long lSeqID, long lLocalID, String strFile);

		void onGetGroupMembers(long lID, int nResult, long groupId, List<GroupMember> members);

		void onUpdateChatEntry(ChatEntry updateEntry);

		void onGroupNeedVerifyReceived(List<Group> listGroups);

		void onGroupInfoUpdate(Group group);

		void onGroupMessageUpdate(List<LastSequenceInfo> listGroup);
		
		void onGetLastMessageAutoID(long lGroupID, long lLastAutoID, long lLastSeqID);

		void onGetUnReadMessageCount(long lGroupID, long lUnreadAutoID, long lLastAutoID, long lUnReadSeqID, long lLastSeqID);

		void onGroupMsgUpdateLoaded();
	}

	/**
	 * Creates the gap tracker and notify detector alongside the network handler that calls into
	 * them, and always returns true. With a zero uin the storage is not read here; setAccountReady
	 * loads it later.
	 */
	public boolean init(long lUin, Context context,
			GroupChatEventListener listener, UserManager userManager) {
		super.init(lUin, context, userManager);
		this.mListener = listener;
		initGapRequest();
		initNetManager();
		initNotifyDetector();
		mReconnected = false;
		if (mUin != 0) {
			this.initStorageData(mContext);
		}
		return true;
	}

	/**
	 * Clears the per-group sequence records, caches and listener; setting mUin to 0 makes
	 * onStateReady and onCreateAccount return early from then on. mChatStorage is kept, so
	 * initStorageData will not reload, and the sequence records are rebuilt lazily from storage by
	 * getLocalIDSeqIDInfo.
	 */
	public void uninit() {
		mNetManager = null;
		mContext = null;
		mListener = null;
		mMessageSetList.uninit();
		mRequestMap.uninit();
		mSendCache.clear();
		clearLastSeqID();
		mOperationIdGroupIdMap.clear();
		mNotifyCache.clear();
		mUin = 0;
		mReconnected = false;
		mGapRequest.uninit();
		if(mDetector != null) {
			mDetector.uninit();
			mDetector = null;
		}
	}

	/**
	 * Stores the logged-in uin and loads the storage-backed sequence records if that has not
	 * happened yet.
	 */
	public void setAccountReady(long lUin) {
		mUin = lUin;
		this.initStorageData(mContext);
	}

	/**
	 * Builds one placeholder Group per id with status 3 and join time 0; a null list gives null
	 * and an empty list gives an empty list.
	 */
	List<Group> convertToGroup(List<Long> listInfo) {
		if (listInfo == null) {
			return null;
		}

		List<Group> listGroups = new ArrayList<Group>();
		for (long info : listInfo) {
			Group group = new Group();
			group.setStatus(3);
			group.setId(info);
			group.setJoinTime(0);
			listGroups.add(group);
		}
		return listGroups;
	}

	private void initNotifyDetector() {
		// The detector's callback always returns false and asks for up to 10 messages from the
		// group's last shown sequence id, filed as a notify request so the reply drains the notify
		// cache.
		mDetector = new NotfiyDetector();
		mDetector.init(new NotifyDetectListener() {

			@Override
			public boolean onDetect(long lGroupID) {
				// getLocalIDSeqIDInfo never returns null, so mSeqID can be read directly.
				final LocalIDSeqID ls = getLocalIDSeqIDInfo(lGroupID);
				Log.d(TAG, "onDetect:" + lGroupID + "-" + ls.mSeqID);

				long lRet = mNetManager.getMessageList(lGroupID, 10, true,
						false, ls.mSeqID, 0);
				if (ErrorCode.isReturnSuccess(lRet)) {
					mMessageSetList.addReqeustMessageSet(lRet, lGroupID,
							ls.mSeqID, 0,
							RequestMessageSet.REQUEST_TYPE_NOTIFY);
				}
				return false;
			}

		});
	}

	/**
	 * Runs once, guarded by mChatStorage being null: for each stored group it seeds the sequence
	 * record from the newest stored entry. Groups with no stored entry get a record later from
	 * getLocalIDSeqIDInfo.
	 */
	private void initStorageData(Context context) {
		if (mChatStorage == null && mUin != 0) {
			mChatStorage = ChatStorageWrapper.instance();
			List<Group> groups = mChatStorage.getGroup();
			if (groups != null) {
				for (Group g : groups) {
					ChatEntry entry = mChatStorage.getTopChatEntry(g.getId());
					if (entry != null) {
						LocalIDSeqID ls = new LocalIDSeqID();
						ls.mLocalID = entry.getLocalId();
						ls.mSeqID = entry.getSequenceId();
						putLastSeqID(g.getId(), ls);
					}
				}
			}
		}
	}

	public void initGapRequest() {
		// onStartGapRequest fetches up to 100 messages between the two sequence ids as a notify
		// request, so the reply goes through onReceiveNotifyMessages and drains the cache; its
		// return value tells GapRequest whether the request went out. On timeout the cache is
		// shown regardless of order.
		mGapRequest = new GapRequest();
		mGapRequest.init(new GapRequestListener() {

			@Override
			public boolean onStartGapRequest(long lGroupID, long lStartSeq,
					long lEndSeq) {
				mGetMsgTotal++;
				Log.d("GroupChat", "onStartGapRequest:" + lStartSeq + "-"
						+ lEndSeq);
				long lRet = mNetManager.getMessageList(lGroupID, 100, false,
						true, lStartSeq, lEndSeq);
				if (ErrorCode.isReturnSuccess(lRet)) {
					mMessageSetList.addReqeustMessageSet(lRet, lGroupID,
							lStartSeq, lEndSeq,
							RequestMessageSet.REQUEST_TYPE_NOTIFY);
					mReoprtList.add(lRet);
				}
				return ErrorCode.isReturnSuccess(lRet);
			}

			@Override
			public void onGapRequestTimeout(long lGroupID, long lStartSeq,
					long lEndSeq) {
				Log.d("GroupChat", "onGapRequestTimeout:" + lStartSeq + "-"
						+ lEndSeq);
				forceShowNotifyCache(lGroupID, lStartSeq, lEndSeq);
			}

		});
	}

	private void initNetManager() {
		// The handler is added to a shared singleton, so every response it handles arrives through
		// these overrides.
		mNetManager = NetManagerWrapper.instance();
		mNetManager.addNetManagerResponseHandler(new NetManagerResponseHandler() {

			@Override
			public void onStateReady(int nResult) {
				// A zero uin means no account is ready or uninit has run, so nothing is fetched.
				if (mUin == 0)
					return;
				if (nResult == 0) {
					FileLog.logError("" + "onStateReady, thread:"
							+ Thread.currentThread() + ", mReconnected:"
							+ mReconnected);
					// mReconnected is cleared just before the test, so this path fetches the group
					// list and checks user info; checkGroupInfoUpdate then runs when the group
					// list reply reaches onGetGroupUserIn.
					mReconnected = false;
					if (!mReconnected) {
						mNetManager.getUserGroupsList(false, null);
						mUserManager.checkUserInfoUpdate();
					} else {
						checkGroupInfoUpdate();
					}
				} else {
					Log.w(TAG, "onStateReady : not ready");
				}
			}

			// After an account is created the group list is requested; its reply continues in
			// onGetGroupUserIn.
			@Override
			public void onCreateAccount(long lID, int nResult, String strAccount,
					int nAccountType, long lUin, String strKey, int nAesType,
					String strToken, int nTokenTime, String strMonToken) {
				FileLog.logError("" + "onCreateAccount, thread:"
						+ Thread.currentThread() + ", mReconnected:"
						+ mReconnected);

				if (mUin == 0)
					return;
				if (nResult == 0) {
					if (ErrorCode.isReturnFailed(mNetManager
							.getUserGroupsList(false, null))) {
						Log.e(TAG, "getUserGroupsList failed");
					}
				} else {
					Log.e(TAG, "createaccount failed");
				}
			}

			// Stores names and join times of the groups the user is in, asks for the names of all
			// of them, then checks stored groups missing from this list and requests group info
			// updates. A failed result only logs.
			@Override
			public void onGetGroupUserIn(long lID, int nResult, List<Group> groups) {
				final List<Long> groupIds = new ArrayList<Long>();

				if (nResult == 0) {
					if (mChatStorage != null) {
						mChatStorage.saveGroupNameAndJoinTime(groups);
					}

					for (Group group : groups) {
						groupIds.add(group.getId());
					}

					if (ErrorCode.isReturnFailed(mNetManager.getGroupsName(
							groupIds, null))) {
						Log.e(TAG, "getGroupsName failed");
					}

					checkExitGroups(groups);
					checkGroupInfoUpdate();
				} else {
					Log.e(TAG, "onGetGroupUserIn failed");
				}
			}

			// Writes every update to storage, but only groups with an extend, picture or base
			// change are re-read from the cache and passed to the listener.
			@Override
			public void onGetGroupInfoUpdate(long lID, int nResult,
					List<GroupInfoUpdate> listUpdates) {
				if (!ErrorCode.isResultFailed(nResult)) {
					ChatStorage.instance().updateGroupInfo(listUpdates);
					for (GroupInfoUpdate update : listUpdates) {
						if (update.isExtendUpdated() || update.isPicUpdated()
								|| update.isBaseUpdated()) {
							Group group = ChatStorage.instance()
									.getGroupInCache(update.getGroupID());
							fireOnGroupInfoUpdate(group);
						}
					}
				}
			}

			// For each named group, merges the stored join time, fills an empty name from storage,
			// asks for members that joined after the newest stored member, keeps the cached member
			// map, and resolves the last message's auto id. The list is saved before the listener
			// sees it, and mReconnected becomes true.
			@Override
			public void onGetGroupsName(long lID, int nResult, List<Group> listGroups) {
				Log.d(TAG, "onGetGroupsName: " + nResult);
				if (nResult == 0) {
					mReconnected = true;

					for (Group group : listGroups) {
						Group gTmp = mChatStorage
								.getGroupNameAndJoinTime(group.getId());
						if (gTmp != null) {
							group.setJoinTime(gTmp.getJoinTime());
							if (group.getName() == null
									|| group.getName().equals("")) {
								group.setName(gTmp.getName());
							}
						}
						long lTimeStamp = mChatStorage
								.getLastGroupMemberJoinTime(group.getId());
						mNetManager
								.getGroupMembers(group.getId(), lTimeStamp,true, null);
						Group groupOld = mChatStorage.getGroupInCache(group
								.getId());
						group.setMembers(groupOld.getMembers());
						getGroupLastMessageAutoID(group.getId(), group.getLastMessageSequence());
					}
					mChatStorage.saveGroup(listGroups); // 成功获取群名字，把本地
														// 的群信息(包括群名字，群成员)保存到本地数据库中。
					fireOnGroupUserInReceived(listGroups);
				} else {
					Log.e(TAG, "Failed to get groups name, result is: "
							+ nResult);
				}

			}

			// Compares each group's server read and last sequence with the local last shown
			// sequence, and either starts one catch-up history fetch or reports the local position
			// when it is ahead.
			@Override
			public void onGetUserMessageUpdate(long lID, int nRet,
					List<LastSequenceInfo> listGroup,
					List<LastSequenceInfo> listUser) {
				Log.d(TAG, "onGetUserUpdateInfo:" + nRet);

				if (nRet == 0) {
					if (!(listGroup != null && listGroup.size() != 0)) {
						Log.d(TAG, "local is latest");
					} else {
						for (LastSequenceInfo info : listGroup) {
							Log.d(TAG,
									"onGetUserMessageUpdate:" + info.getID()
											+ ":" + info.getReadSequence()
											+ "-" + info.getLastSequence());
							LocalIDSeqID ls = getLocalIDSeqIDInfo(info.getID());

							if (ls.mSeqID == 0) { // 第一次登陆，本地
							// 数据库为空，将
							// readSequence当作
							// 本地最大的SeqID；
								ls.mSeqID = info.getReadSequence();
							}

							// Fetches when behind and no catch-up is pending; storing the request
							// id in mRequestID stops a second update from starting a duplicate.
							// Example: local 40, server read 45 and last 50 gives a request from
							// 40 to 50; with local 0 the read sequence is used, giving 45 to 50.
							// Unread counts are looked up alongside.
							if (ls.mSeqID < info.getLastSequence()
									&& ls.mRequestID == 0) {
								long lRet = mNetManager.getMessageList(
										info.getID(), 20, false, true,
										ls.mSeqID, info.getLastSequence());
								Log.d("SA", "after getMesageList:" + lRet);
								if (ErrorCode.isReturnSuccess(lRet)) {
									mMessageSetList.addReqeustMessageSet(
											lRet, info.getID(), ls.mSeqID,
											info.getLastSequence(),
											RequestMessageSet.REQUEST_TYPE_HISTORY);
									ls.mRequestID = lRet;
								}
								getUnreadMessageCount(info.getID(), info.getReadSequence(), info.getLastSequence());
								continue;
							} else if (ls.mSeqID > info.getReadSequence()) {
								List<LastSequenceInfo> listUpdate = new ArrayList<LastSequenceInfo>();
								LastSequenceInfo LSTmp = new LastSequenceInfo();
								LSTmp.setLastSequence(ls.mSeqID);
								LSTmp.setReadSequence(ls.mSeqID);
								LSTmp.setID(info.getID());
								listUpdate.add(LSTmp);
								mNetManager.setUserMessageUpdate(listUpdate,
										null);
							}

							Log.d(TAG, "Requetid is not null:" + ls.mRequestID);
						}
						// Kept so onReceiveHistoryMessages can report a group's position once its
						// catch-up history arrives.
						mListUpdate = listGroup;
						fireOnGroupMessageUpdate(listGroup);
					}
				}
			}

			// First step of a fetch: the reply carries record ids, times and sequence ids,
			// gathered from both lists into parallel lists plus a record-to-sequence map used to
			// request the bodies.
			@Override
			public void onGetMessageList(long lID, int nResult, long lGroupID,
					ArrayList<MessageItem> listMsgs,
					ArrayList<MessageItem> listMsgsMore) {
				Log.d(TAG, "onGetMessageList - group message: " + nResult
						+ " listMsgs size: " + listMsgs.size()
						+ " listMsgsMore size: "
						+ (listMsgsMore != null ? listMsgsMore.size() : 0) + "---"
						+ lID);

				if (nResult == 0) {
					List<Long> recordIdList = new ArrayList<Long>();
					List<Long> timeList = new ArrayList<Long>();
					Map<Long, Long> idMap = new HashMap<Long, Long>();
					int messageCount = listMsgs.size();
					for (int i = 0; i < messageCount; ++i) {
						recordIdList.add(listMsgs.get(i).getRecID());
						timeList.add(listMsgs.get(i).getTime());
						idMap.put(listMsgs.get(i).getRecID(), listMsgs.get(i)
								.getSeqID());
					}
					if (listMsgsMore != null && listMsgsMore.size() > 0) {
						for (int j = 0; j < listMsgsMore.size(); ++j) {
							recordIdList.add(listMsgsMore.get(j).getRecID());
							timeList.add(listMsgsMore.get(j).getTime());
							idMap.put(listMsgsMore.get(j).getRecID(),
									listMsgsMore.get(j).getSeqID());
						}
					}

					// 200 or more ids go through getLargeNumberMessages in batches. In each branch
					// the second argument to addReqeustMessageSet is the follow-up getMessages
					// request id when exactly one was issued, and -1 otherwise. Example: 250 ids
					// gives batches of 200 and 50.
					if (!recordIdList.isEmpty()
							&& !(recordIdList.size() < 200)) {
						mMessageSetList.addReqeustMessageSet(lID, -1, listMsgs,
								listMsgsMore);
						Log.e(TAG, "getLargeNumberMessages beign");
						getLargeNumberMessages(lID, lGroupID, recordIdList,
								timeList, idMap);

					} else if (!recordIdList.isEmpty()) {
						// Fewer than 200 ids need one body request; if it cannot be issued, the
						// reply path is driven at once with result -1 under the returned id.
						long lRet = mNetManager.getMessages(lGroupID,
								recordIdList, timeList, idMap, null);
						mMessageSetList.addReqeustMessageSet(lID, lRet,
								listMsgs, listMsgsMore);
						if (!ErrorCode.isReturnSuccess(lRet)) {
							onReceiveMessages(lRet,
									-1, lGroupID,
									null);
							Log.w(TAG, "getMessages failed");
						}
					} else {
						// No ids means nothing to fetch, so the reply path runs with id -1, result
						// 0 and an empty list.
						mMessageSetList.addReqeustMessageSet(lID, -1, listMsgs,
								listMsgsMore);
						onReceiveMessages(-1,
								0, lGroupID, null);
					}

				} else {
					// A failed list request is passed on with id -1 and result -1.
					Log.w(TAG, "GetMessageList error:" + nResult);
					mMessageSetList.addReqeustMessageSet(lID, -1, listMsgs,
							listMsgsMore);
					onReceiveMessages(-1, -1,
							lGroupID, null);
				}
			}

			// Second step: the bodies are added to the pending set found by request id and handled
			// by the set's type. A null list becomes empty so the set still completes.
			@Override
			public void onReceiveMessages(long lID, int nResult, long lGroupID,
					List<ChatEntry> listEntrys) {
				if (listEntrys == null) {
					listEntrys = new ArrayList<ChatEntry>();
				}

				Log.d(TAG, "onReceive start: " + nResult + ":" + lID + " size:"
						+ listEntrys.size());
				RequestMessageSet set = mMessageSetList.addMessageToSet(lID,
						listEntrys);
				LocalIDSeqID ls = getLocalIDSeqIDInfo(lGroupID);
				if (set != null && ls != null) {
					// A long-text refill requested by checkDownFile for an EMPTY_BODY entry: only
					// text entries are written back and shown again, and the method returns before
					// the loaded check below.
					if (set.getRequestType() == RequestMessageSet.REQUEST_TYPE_EMPTY) {
						Log.d(TAG, "Long text messags ");
						List<ChatEntry> sortEntry = set.getMessageCache();
						updateLastSeqID(sortEntry);
						for (ChatEntry entry : sortEntry) {
							if (entry.getPayloadType() == PayloadType.TEXT) {
								mChatStorage.updateChatEntryFile(
										entry.getSequenceId(),
										entry.getLocalId(), entry.getText(),
										entry.getPayloadType().ordinal());
								fireOnUpdateChatEntry(entry);
							}
						}
						mMessageSetList.removeReqeustMessageSet(set);
						return;
					}else if (set.getRequestType() == RequestMessageSet.REQUEST_TYPE_HISTORY) {
						onReceiveHistoryMessages(lGroupID, nResult, set, ls);
					} else if (set.getRequestType() == RequestMessageSet.REQUEST_TYPE_NOTIFY) {
						onReceiveNotifyMessages(lGroupID, nResult, set, ls);
					}
				}

				// Once no message-list request is pending, the user manager is told group messages
				// are loaded and the listener is notified.
				mMessageSetList.removeReqeustMessageSet(set);

				if (mMessageSetList.isEmpty()) {
					mUserManager.setGroupLoaded();
					fireOnGroupMsgUpdateLoaded();
				}
				Log.d(TAG, "onReceive end");
			}

			// The stored member timestamp is read before updateGroupMember writes the new list,
			// and that earlier value is passed to checkGroupMemberInfoUpate. Each member is also
			// saved as a User with its identity as user type, then user info is checked for
			// updates.
			@Override
			public void onGetGroupMembers(long lID, int nResult, long groupId, List<GroupMember> members) {
				Log.d(TAG, "onGetGroupMembers: " + groupId + " Size: " + members.size());
				long lTimeStamp = ChatStorage.instance()
				.getGroupMemberTimeStamp(groupId);
				ChatStorage.instance().updateGroupMember(groupId, members, true);
				mNetManager.checkGroupMemberInfoUpate(groupId, lTimeStamp, null);
				List<User> listUsers = new ArrayList<User>();
				for (GroupMember member : members) {
					User user = new User();
					user.setUserType(member.getIdentity());
					user.setId(member.getUin());
					listUsers.add(user);
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					// Join times are in seconds, so they are multiplied by 1000 for Date; the
					// formatted value is only logged.
					Date date = new Date(member.getJoinTime() * 1000L);
					String strDate = format.format(date);
					
					Log.v(TAG, "onGetGroupMembers: " + user.getId() + "- 进群时间："+strDate);

				}
				mChatStorage.saveUser(listUsers);
				fireOnGetGroupMembers(lID, nResult, groupId, members);
				mUserManager.checkUserInfoUpdate(listUsers);
			}

			// Member details are requested only for the uins the server reports as changed.
			@Override
			public void onCheckGroupMemberInfoUpdate(long lID, int nRet,
					long lGroupID, List<Long> listUins, List<Long> listTimeStamp) {
				super.onCheckGroupMemberInfoUpdate(lID, nRet, lGroupID, listUins,
						listTimeStamp);
				if (listUins.size() != 0) {
					mNetManager.getGroupMemberInfo(lGroupID, listUins, null);
				}
			}

			@Override
			public void onGetGroupMemberInfo(long lID, int nRet, long lGroupID,
					List<GroupMember> listInfos) {
				super.onGetGroupMemberInfo(lID, nRet, lGroupID, listInfos);
				ChatStorage.instance().updateGroupMember(lGroupID, listInfos, false);
				fireOnGetGroupMembers(lID, nRet, lGroupID, listInfos);
			}

			// Handles a pushed message; pushes for groups the user has left are ignored. Example
			// with last shown 10: previous 10 and sequence 11 is shown and last becomes 11;
			// sequence 9 only refreshes the UI; previous 12 and sequence 13 is cached and, with
			// nothing lower cached, a gap from 10 to 13 is requested.
			@Override
			public void onNotifyMessage(long lGroupID, ChatEntry entry) {
				Log.d(TAG, "onNotifyMessage :" + lGroupID + "SeqID:"
						+ entry.getSequenceId() + "-" + entry.getPreviousSeqId());
				if (!isExitGroup(lGroupID)) {
					mDetector.updateDetect(lGroupID);
					mTotalCount++;

					if (mChatStorage != null) {

						// An own message pushed back updates the stored sent row at this sequence
						// id with local id 0; if no row matched, the send confirmation has not
						// arrived yet, so the entry waits in the send cache.
						if (entry.getUin() == mUin) {
							boolean bRet = mChatStorage.updateSendChatEntry(
									entry.getSequenceId(), 0, entry);
							if (!bRet) {
								addSendCache(entry);
							}
						}

						tryUpdateNotifyObject(entry);

						Group group = mChatStorage.getGroupInCache(lGroupID);
						LocalIDSeqID ls = getLocalIDSeqIDInfo(lGroupID);
						Log.d(TAG, "last seqid:" + ls.mSeqID);

						if (ls.mSeqID == entry.getPreviousSeqId()) {
							ls.mSeqID = entry.getSequenceId();
							ls.mLocalID = 0;
							// A local id of 0 marks an entry as confirmed by the server.
							entry.setLocalId(0);

							tryUpdateUserInfo(entry);

							LocalNotificationManager.getInstance()
									.NewMessageNotifyAction(entry, group);
							if (entry.getUin() != mNetManager.getUin()) {
								fireOnNewMessageReceived(entry);
							}

							checkDownFile(entry);

							// Own messages are not created again, as sendMessage already stored
							// them.
							if (entry.getUin() != mUin) {
								mChatStorage.createChatEntry(entry);
							}
						} else if (ls.mSeqID >= entry.getSequenceId()) {
							Log.d(TAG,
									"delay notify, update UI chatentry");
							fireOnUpdateChatEntry(entry);
						} else {
							// 消息体需要放入本地缓存;对消息体进行排序
							long preEntrySeqID = addNotifyCache(entry);
							// A return of 0 means no lower entry is cached, so the gap is measured
							// from the last shown sequence id.
							if (preEntrySeqID == 0) {
								preEntrySeqID = ls.mSeqID;
							}
							// 判断是否有消息gap:
							// 上条消息的SeqID和当前Chatentry的PreSeqID做比较
							if (entry.getPreviousSeqId() > preEntrySeqID) {
								boolean bRet = mGapRequest.tryAddGapRequest(
										lGroupID, preEntrySeqID,
										entry.getSequenceId());
								if (bRet) {
									mGapCount++;
									Log.d(TAG, "has msg gap:" + mGapCount + "/"
											+ mTotalCount);
								}
							} else {
								Log.d(TAG, "msg is continue");
							}
						}

						// Shows whatever cached entries now continue the sequence, then refreshes
						// gap requests.
						checkShowNotifyCache(lGroupID, ls, group);
					}
				}
			}

			// A change notice sent from the user to the user with command o2o_group_join refreshes
			// the group list.
			@Override
			public void onNotifyMessage(long lSrcUin, long lDstUin,
					ChatEntry entry) {
				if (lSrcUin == mUin && lDstUin == mUin
						&& entry != null
						&& entry.getPayloadType() == PayloadType.CHANGE_NOTIFY
						&& (entry.getNotifyObject().getCmd()
								.equals("o2o_group_join"))) {
					mNetManager.getUserGroupsList(false, null);
				}
			}

			// Matches the reply to its entry by operation id. Values from a matching send-cache
			// entry are copied first; on success they are overwritten by the server's previous
			// sequence id and auto id, so they only remain on failure.
			@Override
			public void onSendMessage(long lID, int nResult, long lRecID,
					long lSeqID, long lLastSeqID, long lAutoID, long lTime) {
				Log.d(TAG, "onSendMessageResult: " + nResult + " lTime: "
						+ lTime);
				ChatEntry entry = mOperationIdGroupIdMap.remove(lID);
				if (entry != null) {
					ChatEntry ce = removeSendCache(lSeqID);
					if (ce != null) {
						entry.setPreviousSeqId(ce.getPreviousSeqId());
						entry.setAutoID(ce.getAutoID());
					}
					if (nResult == 0) {
						// The old pair is captured before overwriting so the stored row can be
						// found and the UI can match its pending bubble.
						long lOldSeqID = entry.getSequenceId();
						long lOldLocalID = entry.getLocalId();
						entry.setSequenceId(lSeqID);
						entry.setId(lRecID);
						entry.setLocalId(0);
						entry.setAutoID(lAutoID);
						entry.setPreviousSeqId(lLastSeqID);
						entry.setTimestamp(lTime);
						// lTime is in seconds and is converted to milliseconds for the date text.
						SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
						Date date = new Date(lTime * 1000L);
						String strDate = format.format(date);
						entry.setDate(strDate);
						Log.d(TAG, "onSendMessageResult: [" + lOldSeqID + ": "
								+ lOldLocalID + "]" + entry.getSequenceId());
						mChatStorage.updateSendChatEntry(lOldSeqID, lOldLocalID,
								entry);
						fireOnSendMessageResult(nResult, entry.getGroupId(),
								lRecID, lSeqID, lLastSeqID, lAutoID, lTime,
								lOldSeqID, lOldLocalID);
					} else {
						// Operation result 1 marks a failed send, matching the 2 for sending and 0
						// for sent used in sendMessage.
						entry.setOperationResult(1);
						mChatStorage.updateSendChatEntry(entry.getSequenceId(),
								entry.getLocalId(), entry);
						fireOnSendMessageResult(nResult, entry.getGroupId(),
								lRecID, lSeqID, lLastSeqID, lAutoID, lTime,
								entry.getSequenceId(), entry.getLocalId());
					}
				}
			}

			@Override
			public void onUpdateGroupName(long lID, int nRet) {

			}

			// Completes a download started by checkDownFile, found by request id. Concatenating
			// with "" turns a null name into the text "null"; isPlainFileName keeps the name a
			// single entry inside the temp directory.
			@Override
			public void onGetFiles(long lID, int nResult, long lGroupID,
					String strFile, int nType) {
				if (nResult == 0) {
					EntryFile ef = mRequestMap.removeRequest(lID);
					if (ef != null) {
						Log.d(TAG, "type=" + ef.mType);
						String tmpFile = "" + strFile;
						if (ef.mType == PayloadType.IMAGE.ordinal()
								&& isPlainFileName(tmpFile)) {
							File f = new File(Constant.TEMP_STORAGE_PATH
									+ tmpFile);
							// When the downloaded file exists, .jpg is appended to the name and a
							// rename to it is attempted; that name is what gets stored and
							// reported.
							if (f.exists()) {
								tmpFile += ".jpg";
								if (f.renameTo(new File(
										Constant.TEMP_STORAGE_PATH + tmpFile))) {
									Log.d(TAG, "rename to " + f.getPath());
								}
							} else {
								Log.e(TAG, f.getPath() + " is not exist");
							}
							mChatStorage.updateChatEntryFile(ef.lSeqID,
									ef.lLocalID, tmpFile,
									PayloadType.IMAGE.ordinal());
							fireOnGetFile(ef.lSeqID, ef.lLocalID, tmpFile);
						} else if (ef.mType == PayloadType.SHARE.ordinal()) {
							mChatStorage.updateChatEntryFile(ef.lSeqID,
									ef.lLocalID, tmpFile, ef.mType);
							fireOnGetFile(ef.lSeqID, ef.lLocalID, tmpFile);
						}
					}
				}
			}

		});
	}
	
	/**
	 * 将消息ID列表按每批最多200条分多次调用getMessages
	 * @param lMsgListID : 消息列表请求ID
	 * @param lGroupID :请求的消息列表所属群ID
	 * @param recordIdList : 需要查询的消息ID列表
	 * @param timeList : 需要查询的消息发送时间列表
	 * @param idMap : 需要查询的消息SequenceID列表
	 */
	private void getLargeNumberMessages(final long lMsgListID, final long lGroupID, final List<Long> recordIdList, final List<Long> timeList, final Map<Long, Long> idMap){
		// mapID2Count holds the request ids of batches still outstanding. Each reply removes its
		// id and appends its entries; a failed reply clears the map, so the dispatch runs at once
		// with that failing result and later replies return early. Example: 450 ids are sent as
		// 200, 200 and 50, with nPos going 0, 200, 400, 450.
		if (recordIdList == null || recordIdList.size() == 0) {
			return;
		}
		final List<ChatEntry> listAll = new ArrayList<ChatEntry>();
		final Map<Long, Integer> mapID2Count = new HashMap<Long, Integer>();
		// All batches are issued while holding the lock that replies also take, so a reply handled
		// on another thread waits until the map holds every batch.
		synchronized(mapID2Count){
			for (int nPos = 0; nPos < recordIdList.size(); ) {
				Map<Long, Long> mapRecID2SeqID = new HashMap<Long, Long>();
				int nTotal = recordIdList.size() - nPos;
				if (nTotal > 200) {
					nTotal = 200;
				}
				// subList returns views of the caller's lists, so these lists must not be changed
				// while the batches are issued.
				List<Long> listID = recordIdList.subList(nPos, nPos + nTotal);
				List<Long> listTime = timeList.subList(nPos, nPos + nTotal);
				nPos += nTotal;

				for (int i = 0; i < listID.size(); ++i) {
					long lRecID = listID.get(i);
					mapRecID2SeqID.put(lRecID, idMap.get(lRecID));
				}					
				// Both branches below leave the loop, so its body runs once per batch.
				long lRet = -1;
				// If a batch's request can't be issued, the whole fetch is ended as failed and the
				// remaining batches are not sent.
				do{
					lRet = mNetManager.getMessages(lGroupID,
							listID, listTime, mapRecID2SeqID, new NetManagerResponseHandler(){
						@Override
						public void onReceiveMessages(long lID, int nResult,
								long lGroupID, List<ChatEntry> entry){
							super.onReceiveMessages(lID, nResult, lGroupID, entry);						
							synchronized(mapID2Count){
								if (mapID2Count.size() == 0){
									return;
								}
								mapID2Count.remove(lID);
								if (ErrorCode.isResultSuccess(nResult)){
									listAll.addAll(entry);
								}else{
									mapID2Count.clear();
								}
															
								Log.e(TAG, "getLargeNumberMessages onReceiveMessages :" + listAll.size());
								
								if (mapID2Count.size() == 0){
									Log.e(TAG, "getLargeNumberMessages onReceiveMessages finished:" + listAll.size());
									RequestMessageSet set  = mMessageSetList.findRequestMessageSet(lMsgListID);
									mMessageSetList.addMessageToSet(set, listAll);
									LocalIDSeqID ls = getLocalIDSeqIDInfo(lGroupID);																													
									if (set != null && ls != null) {
										if (set.getRequestType() == RequestMessageSet.REQUEST_TYPE_HISTORY) {
											// The result passed on is the one from the reply that
											// emptied the map.
											onReceiveHistoryMessages(lGroupID, nResult, set, ls);
										} else if(set.getRequestType() == RequestMessageSet.REQUEST_TYPE_NOTIFY){
											onReceiveNotifyMessages(lGroupID, nResult, set, ls);
										}
									}
									mMessageSetList.removeReqeustMessageSet(set);
									Log.e(TAG, "getLargeNumberMessages onReceiveMessages finished end--------:");									
								}
							}	
						}
					});
					if (ErrorCode.isReturnSuccess(lRet)){
						// Only the presence of the key is used; the stored batch size is never
						// read.
						mapID2Count.put(lRet, nTotal);
						break;
					}else{
						Log.e(TAG,  "ERRor!!!!!!!!!!!!!!!!!!!!");
						// Responses already pending see an empty map and return early.
						mapID2Count.clear();
						// The whole set is handled as failed: history fires a null list and a
						// notify set shows the cache as it stands.
						RequestMessageSet set = mMessageSetList.findRequestMessageSet(lMsgListID);
						LocalIDSeqID ls = getLocalIDSeqIDInfo(lGroupID);
						if (set != null && ls != null) {
							if (set.getRequestType() == RequestMessageSet.REQUEST_TYPE_HISTORY) {
								onReceiveHistoryMessages(lGroupID, -1, set, ls);
							} else if (set.getRequestType() == RequestMessageSet.REQUEST_TYPE_NOTIFY) {
								onReceiveNotifyMessages(lGroupID, -1, set, ls);
							}
						}
						mMessageSetList.removeReqeustMessageSet(set);
						return;
					}
				}while(ErrorCode.isReturnFailed(lRet));
			}
		}
		Log.e(TAG,  "getLargeNumberMessages end");	
	}



	/**
	 * Reports one group's read and last sequence as the same value and returns the network request
	 * id.
	 */
	public long setUserMessageUpdate(long lGroupID, long lSeqID) {
		List<LastSequenceInfo> listGroup = new ArrayList<LastSequenceInfo>();
		LastSequenceInfo LSTmp = new LastSequenceInfo();
		LSTmp.setID(lGroupID);
		LSTmp.setLastSequence(lSeqID);
		LSTmp.setReadSequence(lSeqID);
		LSTmp.setType(0); // 0 为群
		listGroup.add(LSTmp);
		return mNetManager.setUserMessageUpdate(listGroup, null);
	}
	
	/**
	 * Sends the stored group timestamps in chunks of 50, removing each sent item from the returned
	 * list, and sends the remainder last. Example: 120 gives 50, 50, then 20; exactly 100 gives 50
	 * in the loop and 50 after it; an empty list sends nothing.
	 */
	private void checkGroupInfoUpdate(){
		FileLog.logError("" + "checkGroupInfoUpdate, thread:"
				+ Thread.currentThread() + ", mReconnected:"
				+ mReconnected);
		List<UpdateTimeStamp> listTimeStamp = ChatStorage.instance()
				.getGroupTimeStamp();
		int nMaxCount = 50;
		Iterator<UpdateTimeStamp> iterator = listTimeStamp.iterator();
		int nSize = listTimeStamp.size();
		while (nSize > nMaxCount) {
			nSize -= nMaxCount;
			List<UpdateTimeStamp> listTmp = new ArrayList<UpdateTimeStamp>();
			int nCurrent = 0;
			while (nCurrent < nMaxCount && iterator.hasNext()) {
				UpdateTimeStamp uTmp = iterator.next();
				listTmp.add(uTmp);
				iterator.remove();
				nCurrent++;
			}
			mNetManager.getGroupInfoUpdate(listTmp, null);
		}

		if (listTimeStamp.size() > 0) {
			mNetManager.getGroupInfoUpdate(listTimeStamp, null);
		}
	}

	/**
	 * Returns -1 without a request when the same group and range is already pending. The request
	 * is filed as notify when it reaches past the local last shown id and that id is nonzero,
	 * otherwise as history. Example: last 30, range 20 to 35 is notify, 10 to 25 is history.
	 */
	public long getMessages(long groupID, long lSeqBegin, long lSeqIDEnd,int nCount) {
		FileLog.logError(TAG
				+ "getMessages: " + groupID + ", " + lSeqBegin + "-" + lSeqIDEnd + "," + nCount);
		long lRet = -1;
		if (mMessageSetList != null && mMessageSetList.isRequestExist(groupID, lSeqBegin, lSeqIDEnd)) {
			Log.e(TAG, "getMessages request exist");
		} else {
			lRet = mNetManager.getMessageList(groupID, nCount, false, false,
					lSeqBegin, lSeqIDEnd);
			if (ErrorCode.isReturnSuccess(lRet)) {
				if (mMessageSetList != null) {
					LocalIDSeqID ls = getLocalIDSeqIDInfo(groupID);

					int nType = RequestMessageSet.REQUEST_TYPE_HISTORY;
					if (lSeqIDEnd > ls.mSeqID && ls.mSeqID != 0) {
						nType = RequestMessageSet.REQUEST_TYPE_NOTIFY;
					}
					mMessageSetList.addReqeustMessageSet(lRet, groupID,
							lSeqBegin, lSeqIDEnd, nType);
				}
			} else {
				// An empty list is fired so the listener stops waiting on the failed request.
				Log.e(TAG, "getMessages failed!");
				List<ChatEntry> sortEntry = new ArrayList<ChatEntry>();
				fireOnHistoryMessageReceived(sortEntry);
			}
		}
		return lRet;
	}

	/**
	 * The entry takes the group's last shown sequence id plus an incremented per-group local id,
	 * and that pair marks it until the server replies. Example: last 40 and local 2 gives the pair
	 * 40 and 3. Returns the operation id or a negative value; for uploads it is the upload request
	 * id.
	 */
	public long sendMessage(final long lGroupID, final ChatEntry chatEntry) {
		Log.d(TAG, "sendMessage to group: " + chatEntry.getGroupId());
		long opId = -1;
		chatEntry.setUin(mUin);
		chatEntry.setTimestamp(System.currentTimeMillis() / 1000);

		LocalIDSeqID ls = getLocalIDSeqIDInfo(chatEntry.getGroupId());

		// getLocalIDSeqIDInfo never returns null, so this check always passes.
		if (ls != null) {
			ls.mLocalID++;
		}

		chatEntry.setSequenceId(ls.mSeqID);
		chatEntry.setLocalId(ls.mLocalID);
		chatEntry.setOperationResult(2);

		fireOnBeforeSendMessage(chatEntry);//发送前调用，为了显示发送中

		// A group the user has left gets no network request: the entry is stored as failed and
		// result -1 is reported.
		if (isExitGroup(lGroupID)) {
			chatEntry.setOperationResult(1);
			if (mChatStorage != null) {
				mChatStorage.createChatEntry(chatEntry);
			}
			fireOnSendMessageResult(-1, lGroupID, 0, 0, 0, 0, 0,
					chatEntry.getSequenceId(), chatEntry.getLocalId());
		} else {
			if (isNeedUploadFile(chatEntry) == false) {
				// On a non-negative operation id the entry is mapped for onSendMessage, its record
				// and previous ids are cleared, and it is stored as sent.
				opId = mNetManager.sendMessage(lGroupID, chatEntry, null);
				Log.d(TAG, "sendmessage :" + opId);
				if (opId >= 0) {
					mOperationIdGroupIdMap.put(opId, chatEntry);
					chatEntry.setId(0);
					chatEntry.setPreviousSeqId(0);
					chatEntry.setOperationResult(0);
					if (mChatStorage != null)
						mChatStorage.createChatEntry(chatEntry);
				} else {
					chatEntry.setOperationResult(1);
					if (mChatStorage != null)
						mChatStorage.createChatEntry(chatEntry);
					fireOnSendMessageResult(-1, lGroupID, 0, 0, 0, 0, 0,
							chatEntry.getSequenceId(), chatEntry.getLocalId());
				}
			} else {
				// Images and shares upload as PIC, audio as AUDIO, and any other type also
				// defaults to PIC. Shares upload their thumbnail path; other types upload the path
				// held in the entry text.
				String strFileType = "PIC";
				if (chatEntry.getPayloadType().equals(PayloadType.SHARE)
						|| chatEntry.getPayloadType().equals(
								PayloadType.IMAGE)) {
					strFileType = "PIC";
				} else if (chatEntry.getPayloadType().equals(
						PayloadType.AUDIO)) {
					strFileType = "AUDIO";
				}
				
				String strFile = chatEntry.getText();
				if (chatEntry.getPayloadType().equals(PayloadType.SHARE)) {
					strFile = chatEntry.getShareObject().getThumbnail();
				}

				opId = mNetManager.uploadFile(strFile, strFileType, lGroupID,
						new NetManagerResponseHandler() {

							@Override
							public void onUploadFile(long lID, int nRet,
									String strUrl) {
								// After an upload, successful or not, the message is still sent;
								// the returned URL is set on images and audio, or as the share
								// object's file URL.
								super.onUploadFile(lID, nRet, strUrl);
								if (ErrorCode.isResultFailed(nRet)) {
									Log.e(TAG, "uploadFile Failed!");
								}else {
									if (chatEntry.getPayloadType().equals(PayloadType.IMAGE)
											|| chatEntry.getPayloadType().equals(PayloadType.AUDIO)){
										chatEntry.setUrl(strUrl);
									}else if (chatEntry.getPayloadType().equals(
											PayloadType.SHARE)){
										ShareObject so = chatEntry.getShareObject();
										chatEntry.setShareObject(so.getTitle(),
												so.getBrief(), so.getLink(),
												so.getThumbnail(), so.getThumbMd5(), strUrl);
									}
								}

								long opId = mNetManager.sendMessage(
										lGroupID, chatEntry, null);
								if (opId >= 0) {
									mOperationIdGroupIdMap.put(opId,
											chatEntry);
									chatEntry.setId(0);
									chatEntry.setPreviousSeqId(0);
									chatEntry
											.setOperationResult(0);
									if (mChatStorage != null)
										mChatStorage
												.createChatEntry(chatEntry);
								} else {
									chatEntry
											.setOperationResult(1);
									if (mChatStorage != null)
										mChatStorage
												.createChatEntry(chatEntry);
									fireOnSendMessageResult(-1,
											lGroupID, 0, 0, 0, 0, 0,
											chatEntry.getSequenceId(),
											chatEntry.getLocalId());
								}
							}

							@Override
							public void onRequestProgress(long lID,
									int nProgress) {
										// Progress is keyed by the pair shown before sending, as
										// the server ids are not known yet.
										fireOnSendMessageProgress(
												chatEntry.getGroupId(),
												nProgress,
												chatEntry.getSequenceId(),
												chatEntry.getLocalId());
							}

						});
				// If the upload could not start, the message is sent without a URL using the same
				// bookkeeping.
				if(ErrorCode.isReturnFailed(opId)){
					opId = mNetManager.sendMessage(
							lGroupID, chatEntry, null);
					if (opId >= 0) {
						mOperationIdGroupIdMap.put(opId,
								chatEntry);
						chatEntry.setId(0);
						chatEntry.setPreviousSeqId(0);
						chatEntry
								.setOperationResult(0);
						if (mChatStorage != null)
							mChatStorage
									.createChatEntry(chatEntry);
					} else {
						chatEntry
								.setOperationResult(1);
						if (mChatStorage != null)
							mChatStorage
									.createChatEntry(chatEntry);
						fireOnSendMessageResult(-1,
								lGroupID, 0, 0, 0, 0, 0,
								chatEntry.getSequenceId(),
								chatEntry.getLocalId());
					}
				}
			}
		}
		return opId;
	}

	/**
	 * 更新连续message对象的前一条SequenceID
	 * 
	 * @param listEntry
	 *            :需要更新的消息列表
	 */
	private void updateLastSeqID(final List<ChatEntry> listEntry) {
		// Assumes ascending order: each entry after the first takes its predecessor's sequence id,
		// and the first takes the previous id of the stored row with the same record id, if there
		// is one. Example: sequence ids 5, 6 and 8 give 6 a previous of 5 and 8 a previous of 6.
		if (listEntry == null || listEntry.size() == 0) {
			return;
		}

		if (listEntry.size() > 1) {
			int nSize = listEntry.size();
			for (int i = 1; i < nSize; i++) {
				listEntry.get(i).setPreviousSeqId(
						listEntry.get(i - 1).getSequenceId());
			}
		}

		if (mChatStorage != null) {
			ChatEntry firstEntry = mChatStorage.getChatEntryByRecordId(listEntry.get(0).getId());
			if (firstEntry != null) {
				listEntry.get(0).setPreviousSeqId(
						firstEntry.getPreviousSeqId());
			}
		}
	}

	/**
	 * Stores, enriches and fires fetched history. More than 100 entries are written by
	 * UpdateDataBaseTask instead of one by one in the loop.
	 */
	private void onReceiveHistoryMessages(final long lGroupID, final int nResult,
			RequestMessageSet set, LocalIDSeqID ls) {
		Log.d(TAG, "onReceiveHistoryMessages:" + lGroupID);
		if (nResult == 0) {
			List<ChatEntry> sortEntry = set.getMessageCache();

			updateLastSeqID(sortEntry);
			boolean bUseTask = false;
			if (sortEntry != null && sortEntry.size() > 100) {
				bUseTask = true;
				new UpdateDataBaseTask().execute(sortEntry);
			}
			Log.e(TAG, "onReceiveHistoryMessages after createChatEntrys:" + lGroupID);
			Iterator<ChatEntry> iter = sortEntry.iterator();
			while (iter.hasNext()) {
				ChatEntry entry = iter.next();
				if (!bUseTask) {
					mChatStorage.createChatEntry(entry);
				}
				tryUpdateUserInfo(entry);
				tryUpdateNotifyObject(entry);
			}

			if (sortEntry != null && sortEntry.size() > 0) {
				ChatEntry entry = sortEntry.get(0);

				ChatEntry lastEntry = sortEntry.get(sortEntry.size() - 1);

				checkDownFile(sortEntry);
				fireOnHistoryMessageReceived(sortEntry);

				// Only the catch-up request recorded in onGetUserMessageUpdate moves the last
				// shown id, so fetches for older history leave it alone. Example: last 40 and a
				// reply ending at 50 gives 50.
				if (set != null && set.getID() == ls.mRequestID) {
					if (ls.mSeqID < lastEntry.getSequenceId()) {
						ls.mSeqID = lastEntry.getSequenceId();
						ls.mLocalID = 0;
					}				
				}
				Log.d(TAG, "group lastseqid:" + ls.mSeqID + "-" + ls.mRequestID
						+ "-" + set.getID());
				if (set.getID() == ls.mRequestID) {
					// When the fetched history reaches the server's last sequence for this group,
					// that group's item is reported back and removed from mListUpdate.
					if (mListUpdate != null) {
						Iterator<LastSequenceInfo> iterator = mListUpdate
								.iterator();
						while (iterator.hasNext()) {
							LastSequenceInfo LSTmp = iterator.next();
							if (LSTmp.getID() == lGroupID) {
								if (LSTmp.getLastSequence() <= lastEntry
										.getSequenceId()) {
									List<LastSequenceInfo> listGroup = new ArrayList<LastSequenceInfo>();
									mListUpdate.remove(LSTmp);
									listGroup.add(LSTmp);
									mNetManager.setUserMessageUpdate(listGroup,
											null);
									Log.d(TAG, "lastest history message OK:"
											+ lGroupID);
								}
								break;
							}
						}
					}
					// Clearing the request id lets the next update start another catch-up fetch.
					ls.mRequestID = 0;
				}
			}else{
				if (set.getID() == ls.mRequestID) {
					ls.mRequestID = 0;
				}
				fireOnHistoryMessageReceived(sortEntry);
			}
		} else {
			if (set.getID() == ls.mRequestID) {
				ls.mRequestID = 0;
			}
			fireOnHistoryMessageReceived(null);
			Log.e(TAG, "Get NULL historyMessage List");
		}
	}

	/**
	 * Stores each fetched entry and merges it into the notify cache, then drains the cache from
	 * its head. Unlike checkShowNotifyCache, own messages are announced and stored here too. Heads
	 * with previous id 0 are dropped when already covered and otherwise stop the drain; heads
	 * behind the last shown id are shown again as updates. A failed fetch shows the cache as it
	 * stands.
	 */
	private void onReceiveNotifyMessages(long lGroupID,
			final int nResult, RequestMessageSet set,
			LocalIDSeqID ls) {
		Log.d(TAG, "onReceiveNotifyMessages:" + ls.mSeqID);
		if (nResult == 0) {
			if (mReoprtList.contains(set.getID())) {
				mGetMsgSucc++;
				mReoprtList.remove(set.getID());
				Log.d(TAG, "Report List :" + mReoprtList.size() + ";"
						+ mGetMsgSucc + "/" + mGetMsgTotal);
			}
			List<ChatEntry> sortEntry = set.getMessageCache();

			updateLastSeqID(sortEntry);
			Iterator<ChatEntry> iter = sortEntry.iterator();
			while (iter.hasNext()) {
				ChatEntry entry = iter.next();

				mChatStorage.createChatEntry(entry);

				addNotifyCache(entry);

				tryUpdateNotifyObject(entry);
			}
			if (sortEntry != null && sortEntry.size() > 0) {
				ChatEntry entry = sortEntry.get(0);
				ChatEntry entry1 = sortEntry.get(sortEntry.size() - 1);
				
				List<ChatEntry> listDupEntry = null;

				ChatEntry nextEntry = findFirstNotifyCache(lGroupID);
				while (nextEntry != null) {
					// Example: last shown 10 and cached entries with previous ids 10 and 11 show
					// both, leaving last shown at 12.
					if (nextEntry.getPreviousSeqId() == ls.mSeqID) {
						ls.mSeqID = nextEntry.getSequenceId();
						ls.mLocalID = 0;
						nextEntry.setLocalId(0);
						Group group = mChatStorage.getGroupInCache(lGroupID);
						LocalNotificationManager.getInstance()
								.NewMessageNotifyAction(nextEntry, group);
						fireOnNewMessageReceived(nextEntry);
						mChatStorage.createChatEntry(nextEntry);
						tryUpdateUserInfo(nextEntry);
						checkDownFile(nextEntry);
						removeNotifyCache(nextEntry);
						nextEntry = findFirstNotifyCache(nextEntry
								.getGroupId());
					} else if (nextEntry.getPreviousSeqId() < ls.mSeqID) {
						if (nextEntry.getPreviousSeqId() == 0){
							if (nextEntry.getSequenceId() <= ls.mSeqID){
								removeNotifyCache(nextEntry);
								nextEntry = findFirstNotifyCache(nextEntry
										.getGroupId());
								continue;
							}else{
								break;
							}
						}
						if (listDupEntry == null){
							listDupEntry = new ArrayList<ChatEntry>();
						}
						listDupEntry.add(nextEntry);
						removeNotifyCache(nextEntry);
						nextEntry = findFirstNotifyCache(nextEntry
								.getGroupId());
					} else {
						break;
					}
				}
				
				if (listDupEntry != null && listDupEntry.size() > 0){
					for (Iterator<ChatEntry> iterator = listDupEntry.iterator(); iterator
					.hasNext();) {
						ChatEntry ceu = iterator.next();
						fireOnUpdateChatEntry(ceu);
					}
				}

				// Gap requests covered up to the new last id are dropped, and a remaining head
				// opens a gap from the last id to that head.
				mGapRequest.tryRemoveGapRequest(lGroupID, ls.mSeqID);
				if (mNotifyCache.size() > 0) {
					nextEntry = findFirstNotifyCache(lGroupID);
					if (nextEntry != null) {
						boolean bRet = mGapRequest.tryAddGapRequest(
								lGroupID, ls.mSeqID, nextEntry.getSequenceId());
						if (bRet) {
							mGapCount++;
							Log.d(TAG, "find msg gap:" + mGapCount + "/"
									+ mTotalCount);
						}
					}
				}
				Log.d(TAG, "group lastsewqid:" + ls.mSeqID);
			}
		}else {
			forceShowNotifyCache(lGroupID, -1, -1);
			Log.d(TAG, "group lastseqid:" + ls.mSeqID);
		}
		
	}

	/**
	 * Shows cached heads that continue the sequence, drops heads that fall behind it, and stops at
	 * the first gap. Example: last 10 and cached entries with previous ids 10, 11 and 14 show
	 * sequence 11 and 12, then request a gap from 12 to 15.
	 */
	private void checkShowNotifyCache(long lGroupID, LocalIDSeqID ls, Group group) {
		Log.d(TAG, "checkShowNotifyCache:" + lGroupID);
		ChatEntry nextEntry = findFirstNotifyCache(lGroupID);
		while (nextEntry != null) {
			if (nextEntry.getPreviousSeqId() == ls.mSeqID) {
				ls.mSeqID = nextEntry.getSequenceId();
				ls.mLocalID = 0;
				nextEntry.setLocalId(0);

				tryUpdateUserInfo(nextEntry);

				LocalNotificationManager.getInstance().NewMessageNotifyAction(
						nextEntry, group);
				if (nextEntry.getUin() != mNetManager.getUin()) {
					fireOnNewMessageReceived(nextEntry);
				}
				checkDownFile(nextEntry);

				if (nextEntry.getUin() != mUin) {
					mChatStorage.createChatEntry(nextEntry);
				}
				removeNotifyCache(nextEntry);
				nextEntry = findFirstNotifyCache(nextEntry
						.getGroupId());
			} else if (nextEntry.getPreviousSeqId() < ls.mSeqID) {
				removeNotifyCache(nextEntry);
				nextEntry = findFirstNotifyCache(nextEntry
						.getGroupId());
			} else {
				break;
			}
		}
		mGapRequest.tryRemoveGapRequest(lGroupID, ls.mSeqID);
		// mNotifyCache.size() counts groups, so this checks that any group has a cache before
		// looking up this one.
		if (mNotifyCache.size() > 0) {
			nextEntry = findFirstNotifyCache(
					lGroupID);
			if (nextEntry != null) {
				boolean bRet = mGapRequest.tryAddGapRequest(lGroupID,
						ls.mSeqID, nextEntry.getSequenceId());
				if (bRet) {
					mGapCount++;
					Log.d(TAG, "find msg gap:" + mGapCount + "/"
							+ mTotalCount);
				}
			}
		}
	}

	/**
	 * Takes the group's whole cache and shows each entry in cache order regardless of gaps,
	 * raising the last shown id to the highest one seen; the start and end ids are only logged.
	 */
	private void forceShowNotifyCache(final long lGroupID, long lStartSeq,
			long lEndSeq) {
		Log.d(TAG, "forceShowNotifyCache:" + lStartSeq + "-" + lEndSeq);
		LocalIDSeqID ls = getLocalIDSeqIDInfo(lGroupID);
		List<ChatEntry> listEntry = removeNotifyCacheList(lGroupID);
		if (listEntry != null) {
			for (Iterator<ChatEntry> iterator = listEntry.iterator(); iterator
					.hasNext();) {
				ChatEntry nextEntry = iterator.next();
				mChatStorage.createChatEntry(nextEntry);
				tryUpdateUserInfo(nextEntry);
				checkDownFile(nextEntry);

				if (ls.mSeqID < nextEntry.getSequenceId()) {
					ls.mSeqID = nextEntry.getSequenceId();
					ls.mLocalID = 0;
				}
				Group group = mChatStorage.getGroupInCache(lGroupID);

				LocalNotificationManager.getInstance().NewMessageNotifyAction(
						nextEntry, group);
				fireOnNewMessageReceived(nextEntry);
			}
			mGapRequest.tryRemoveGapRequest(lGroupID, ls.mSeqID);
		}
	}
	

	/**
	 * 按SequenceID顺序缓存通知消息，返回前一条缓存消息的SequenceID，没有则返回0。
	 * 
	 * @param object
	 */
	private long addNotifyCache(ChatEntry object) {
		// Walks the sorted list: an equal sequence id inserts nothing and only copies a nonzero
		// previous id; otherwise the entry goes after the last lower one. Example: with 5 and 9
		// cached, 7 gives 5, 7, 9 and returns 5; 3 is put first and returns 0; 9 again changes
		// nothing and returns 5.
		long lRet = 0;

		List<ChatEntry> list = mNotifyCache.get(object.getGroupId());
		if (list != null) {
			boolean bUpdate = false;
			ChatEntry preEntry = null;
			Iterator<ChatEntry> iter = list.iterator();
			while (iter.hasNext()) {
				ChatEntry entry = iter.next();
				if (entry.getSequenceId() < object.getSequenceId()) {
					preEntry = entry;
				} else if (entry.getSequenceId() == object.getSequenceId()) {
					if (object.getPreviousSeqId() != 0){
						entry.setPreviousSeqId(object.getPreviousSeqId());
					}				
					bUpdate = true;
					break;
				} else {
					break;
				}
			}
			if (preEntry != null) {
				if (!bUpdate) {
					list.add(list.indexOf(preEntry) + 1, object);
				}	
				lRet = preEntry.getSequenceId();
			} else {
				// addFirst needs the LinkedList that is created for each new group.
				if (!bUpdate) {
					((LinkedList<ChatEntry>) list).addFirst(object);
				}				
			}
		} else {
			list = new LinkedList<ChatEntry>();
			list.add(object);
			mNotifyCache.put(object.getGroupId(), list);
		}
		return lRet;
	}

	private List<ChatEntry> removeNotifyCacheList(long groupid) {
		return mNotifyCache.remove(groupid);
	}

	private List<ChatEntry> findNotifyCacheList(long groupid) {
		return mNotifyCache.get(groupid);
	}

	/**
	 * Returns the lowest cached sequence id for the group, or null if none is cached.
	 */
	private ChatEntry findFirstNotifyCache(long groupid) {
		List<ChatEntry> list = mNotifyCache.get(groupid);
		ChatEntry ret = null;
		if (list != null && list.size() > 0) {
			ret = list.get(0);
		}
		return ret;
	}

	/**
	 * Matches by record id rather than sequence id and removes only the first match; breaking
	 * right after list.remove keeps the iterator from advancing after the change.
	 */
	private void removeNotifyCache(ChatEntry entry) {
		List<ChatEntry> list = mNotifyCache.get(entry.getGroupId());
		if (list != null) {
			Iterator<ChatEntry> iter = list.iterator();
			while (iter.hasNext()) {
				ChatEntry e = iter.next();
				if (e.getId() == entry.getId()) {
					list.remove(e);
					break;
				}
			}
		}
	}

	private void checkDownFile(List<ChatEntry> listEntry){
		if (listEntry != null){
			Iterator<ChatEntry> iter = listEntry.iterator();
			while (iter.hasNext()) {
				checkDownFile(iter.next());
			}
		}
	}
	
	/**
	 * 这里是下载文件模块，主要是下载thumbmail，图片，语音
	 */
	public void checkDownFile(final ChatEntry chatEntry) {
		// Image and audio entries with no text have no local file yet. Own messages first reuse a
		// file named by their MD5 in the temp directory; other files are requested and the request
		// id is linked to the entry for onGetFiles. An EMPTY_BODY entry is fetched again alone as
		// a long-text refill.
		if (chatEntry == null) {
			return;
		}

		//下载图片，url为空，MD5不为空
		if (chatEntry.getPayloadType() == PayloadType.IMAGE
				&& (chatEntry.getText() == null || chatEntry.getText()
						.equals(""))) 
		{
			String strUrl = chatEntry
					.getUrl(ChatEntry.UrlType.ORIGINAL);
			if ((strUrl == null || strUrl.equals("")) && chatEntry.getMd5() != null
					&& !chatEntry.getMd5().equals("")
					&& isPlainFileName(chatEntry.getMd5())) {
				Log.d(TAG, "checkDownFile: " + chatEntry.getMd5());
				if (chatEntry.getUin() == mNetManager.getUin()) {
					String strFile = Constant.TEMP_STORAGE_PATH
							+ chatEntry.getMd5() + ".jpg";
					File file = new File(strFile);
					if (file.exists()) {
						if (mChatStorage != null) {
							mChatStorage.updateChatEntryFile(
									chatEntry.getSequenceId(),
									chatEntry.getLocalId(),
									chatEntry.getMd5() + ".jpg",
									chatEntry.getPayloadType().ordinal());
						}
						fireOnGetFile(chatEntry.getSequenceId(),
								chatEntry.getLocalId(),
								chatEntry.getMd5() + ".jpg");
						return;
					}
				}

				if (mNetManager != null) {
					long lRet = mNetManager.getFiles(
							chatEntry.getGroupId(), chatEntry.getMd5(),
							null);
					// Only a positive request id is recorded for the download.
					if (lRet > 0) {
						EntryFile ef = new EntryFile();
						ef.lSeqID = chatEntry.getSequenceId();
						ef.lLocalID = chatEntry.getLocalId();
						ef.mType = chatEntry.getPayloadType().ordinal();
						mRequestMap.addRequest(lRet, ef);
					}
				}
			}
		} else if (chatEntry.getPayloadType() == PayloadType.AUDIO
				&& (chatEntry.getText() == null || chatEntry.getText()
						.equals(""))) { //获取音频文件，如果文件不存在，去url下载。
			if (chatEntry.getMd5() != null
					&& !chatEntry.getMd5().equals("")
					&& isPlainFileName(chatEntry.getMd5())
					&& (chatEntry.getUrl(ChatEntry.UrlType.ORIGINAL) != null && !chatEntry
							.getUrl(ChatEntry.UrlType.ORIGINAL).equals(""))) { 
				if (chatEntry.getUin() == mNetManager.getUin()) {
					String strFile = Constant.TEMP_STORAGE_PATH
							+ chatEntry.getMd5() + ".opus";
					File file = new File(strFile);
					if (file.exists()) {
						chatEntry.setText(strFile);
						Log.d(TAG, "checkDownFile local audio"
								+ chatEntry.getMd5() + " size="
								+ file.length());
						
						if (mChatStorage != null) {
							mChatStorage.updateChatEntryFile(
									chatEntry.getSequenceId(),
									chatEntry.getLocalId(),
									chatEntry.getMd5() + ".opus",
									chatEntry.getPayloadType().ordinal());
						}
						fireOnGetFile(chatEntry.getSequenceId(),
								chatEntry.getLocalId(),
								chatEntry.getMd5() + ".opus");
						
						return;
					}
				}
 
				if (mNetManager != null) {
					// The audio download runs as a posted task; on success the temp directory is
					// created if needed and the file is renamed to the MD5 name with .opus before
					// it is stored and reported. A failure only logs.
					mNetManager.postTask(new Runnable() {

						@Override
						public void run() {
							mNetManager.httpGet(
									chatEntry.getUrl(ChatEntry.UrlType.ORIGINAL), 
									null, 
									new FileAsyncHttpResponseHandler((mContext)){

										@Override
										public void onFailure(
												int i,
												Header[] headers,
												Throwable throwable,
												File file) {
									
											Log.w(TAG, "failed to download audio!");
										}

										@Override
										public void onSuccess(
												int i,
												Header[] headers,
												File file) {
											
											File dir = new File(Constant.TEMP_STORAGE_PATH);
											if (!dir.exists()){
												dir.mkdirs();
											}
											String newName = chatEntry.getMd5() + ".opus";
											
											if (file.renameTo(new File(Constant.TEMP_STORAGE_PATH+ newName))){
												mChatStorage.updateChatEntryFile(
														chatEntry.getSequenceId(),
														chatEntry.getLocalId(),
														newName,
														ChatEntry.PayloadType.AUDIO.ordinal());
												
												fireOnGetFile(chatEntry.getSequenceId(),
														chatEntry.getLocalId(),
														newName);
											}
										}
								
							});
						}
					});
					
				}
			}
		} else if (chatEntry.getPayloadType() == PayloadType.SHARE) {
			ShareObject so = chatEntry.getShareObject();
			if (so != null) {
				final String strUrl = so.getFileUrl();
				if ((strUrl == null || strUrl.equals(""))
						&& (so.getThumbnail() == null || so.getThumbnail()
								.equals("")) && so.getThumbMd5() != null
						&& !so.getThumbMd5().equals("")) {
					Log.d(TAG, "checkDownFile: " + so.getThumbMd5());
					if (mNetManager != null) {
						long lRet = mNetManager.getFiles(chatEntry.getGroupId(), 
														 so.getThumbMd5(),
														 null);
						if (lRet > 0) {
							EntryFile ef = new EntryFile();
							ef.lSeqID = chatEntry.getSequenceId();
							ef.lLocalID = chatEntry.getLocalId();
							ef.mType = chatEntry.getPayloadType().ordinal();
							mRequestMap.addRequest(lRet, ef);
						}
					}
				}
			}
		} else if (chatEntry.getPayloadType() == PayloadType.EMPTY_BODY) {
			long lRet = mNetManager.getMessageList(
					chatEntry.getGroupId(), 1, false, false,
					chatEntry.getSequenceId(), chatEntry.getSequenceId());
			if (ErrorCode.isReturnSuccess(lRet)) {
				mMessageSetList.addReqeustMessageSet(lRet,
						chatEntry.getGroupId(),
						chatEntry.getSequenceId(),
						chatEntry.getSequenceId(),
						RequestMessageSet.REQUEST_TYPE_EMPTY);
			} else {
				Log.d(TAG, "Request long test failed");
			}
		}
	}

	/**
	 * True for a non-null name with no slash or backslash that is not "." or "..". Example: "abc"
	 * passes and "a/b" fails.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && !name.equals("..")
				&& !name.equals(".");
	}

	/**
	 * Finds the user's own member record in the cached group; an exit time later than the join
	 * time means the user has left, so rejoining counts as in. Example: join 100 and exit 200 is
	 * left, a later join at 300 is in. An uncached group or a missing member gives false.
	 */
	private boolean isExitGroup(long lGroupID) {
		Group groupCache = ChatStorage.instance().getGroupInCache(lGroupID);
		if (groupCache != null) {
			for (GroupMember groupMember : groupCache.getMembers().values()) {
				if (mUin == groupMember.getUin()) {
					if (groupMember.getExitTime() > groupMember.getJoinTime()) {
						return true;
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Never returns null: a missing record is created from the newest stored entry's sequence id,
	 * or 0, and registered, so callers change a shared record in place.
	 */
	public LocalIDSeqID getLocalIDSeqIDInfo(long lGroupID) {
		LocalIDSeqID ls = getLastSeqID(lGroupID);
		if (ls == null) {
			ls = new LocalIDSeqID();
			ChatEntry lastEntry = null;
			if (mChatStorage != null) {
				lastEntry = mChatStorage.getTopChatEntry(lGroupID);
			}

			if (lastEntry != null) {
				ls.mSeqID = lastEntry.getSequenceId();
			} else {
				ls.mSeqID = 0;
			}
			ls.mLocalID = 0;
			putLastSeqID(lGroupID, ls);
		}
		return ls;
	}

	/**
	 * Stored groups absent from the server's list are each checked with the server; a null or
	 * empty stored list skips the check.
	 */
	private void checkExitGroups(List<Group> groups) {
		List<Group> listCSGroup = ChatStorage.instance().getGroup();
		if (listCSGroup == null || listCSGroup.size() == 0) {
			return;
		}

		for (Group gcs : listCSGroup) {
			boolean bNotFound = true;
			for (Group gn : groups) {
				if (gcs.getId() == gn.getId()) {
					bNotFound = false;
					break;
				}
			}
			if (bNotFound) {
				// 本地存在而新获取的列表中没有的group
				checkExitGroup(gcs.getId());
			}
		}
	}
	
	/**
	 * Uses the stored newest entry when it already has the server's last sequence id; otherwise
	 * fetches the single message ending at that id and reports its auto id and sequence id.
	 */
	private void getGroupLastMessageAutoID(final long lGroupID, final long lLastSeqID) {
		ChatEntry entry = ChatStorage.instance().getTopChatEntry(lGroupID);
		if (entry != null && entry.getSequenceId() == lLastSeqID){
			fireOnGetLastMessageAutoID(lGroupID, entry.getAutoID(), lLastSeqID);
		}else{
			mNetManager.getMessageList(lGroupID, 1, false, false, 0, lLastSeqID,  new NetManagerResponseHandler() {
				@Override
				public void onGetMessageList(long lID, int nResult,
						long lGroupID, ArrayList<MessageItem> listMsgs,
						ArrayList<MessageItem> listMsgsMore) {
					super.onGetMessageList(lID, nResult, lGroupID, listMsgs, listMsgsMore);
					if (ErrorCode.isResultFailed(nResult) || listMsgs.size() == 0)
						return;
					fireOnGetLastMessageAutoID(lGroupID, listMsgs.get(0).getAutoID(), listMsgs.get(0).getSeqID());
				}
			});
		}
	}

	/**
	 * Two chained single-message fetches give the auto ids at the read sequence and at the last
	 * sequence; the listener gets both only if each lookup succeeds and returns a message.
	 */
	private void getUnreadMessageCount(final long lGroupID, final long lUnReadSeqID, final long lLastSeqID){
		mNetManager.getMessageList(lGroupID, 1, false, false, 0, lUnReadSeqID,  new NetManagerResponseHandler() {
			@Override
			public void onGetMessageList(long lID, int nResult,
					long lGroupID, ArrayList<MessageItem> listMsgs,
					ArrayList<MessageItem> listMsgsMore) {
				super.onGetMessageList(lID, nResult, lGroupID, listMsgs, listMsgsMore);
				if (ErrorCode.isResultFailed(nResult) || listMsgs.size() == 0)
					return;
				final long lUnReadAutoID = listMsgs.get(0).getAutoID();
				
				mNetManager.getMessageList(lGroupID, 1, false, false, 0, lLastSeqID,  new NetManagerResponseHandler() {
					@Override
					public void onGetMessageList(long lID, int nResult,
							long lGroupID, ArrayList<MessageItem> listMsgs,
							ArrayList<MessageItem> listMsgsMore) {
						super.onGetMessageList(lID, nResult, lGroupID, listMsgs, listMsgsMore);
						if (ErrorCode.isResultFailed(nResult) || listMsgs.size() == 0)
							return;
						long lLastAutoID = listMsgs.get(0).getAutoID();
						
						Log.d(TAG, "getUnreadMessageCount, lGroupID="+lGroupID+" lUnReadAutoID="+lUnReadAutoID+" lLastAutoID="+lLastAutoID+" lUnReadSeqID="+lUnReadSeqID+" lLastSeqID="+lLastSeqID);
						
						fireOnGetUnReadMessageCount(lGroupID, lUnReadAutoID, lLastAutoID, lUnReadSeqID, lLastSeqID); 
						
					}
				});
				
			}
		});
	}
	
	/**
	 * When the server says the user is not in the group and the cached exit time is below the join
	 * time, an exit time of join plus 1 is written, the smallest value later than the join time.
	 * Example: join 500 gives exit 501.
	 */
	private void checkExitGroup(final long lGroupID) {
		mNetManager.isUserInGroup(mUin, lGroupID,
				new NetManagerResponseHandler() {

					@Override
					public void onIsUserInGroup(long lID, int nRet,
							boolean isInGroup) {
						super.onIsUserInGroup(lID, nRet, isInGroup);
						if (!ErrorCode.isResultFailed(nRet)) {
							if (!isInGroup) {
								Group g = ChatStorage.instance()
										.getGroupInCache(lGroupID);
								if (g != null) {
									if (g.getExitTime() < g.getJoinTime()) {
										Group newGroup = new Group();
										newGroup.setId(lGroupID);
										newGroup.setExitTime(g.getJoinTime() + 1);
										ChatStorage.instance().updateGroupTime(
												newGroup);
									}
								}
							}
						}
					}
				});
	}

	private void addSendCache(ChatEntry entry) {
		if (mSendCache != null) {
			mSendCache.add(entry);
		}
	}

	/**
	 * Removes and returns the first cached entry with this sequence id, or null if none matches.
	 */
	private ChatEntry removeSendCache(long lSeqID) {
		if (mSendCache != null) {
			for (int i = 0; i < mSendCache.size(); i++) {
				if (mSendCache.get(i).getSequenceId() == lSeqID) {
					return mSendCache.remove(i);
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Each fire method forwards to the listener only while one is set.
	 */
	private void fireOnGetLastMessageAutoID(final long lGroupID, final long lLastAutoID, final long lLastSeqID) {
		if (mListener != null) {
			mListener.onGetLastMessageAutoID(lGroupID, lLastAutoID, lLastSeqID);
		}
	}

	private void fireOnGetUnReadMessageCount(final long lGroupID, final long lUnreadAutoID, final long lLastAutoID, final long lUnReadSeqID, final long lLastSeqID) {
		if (mListener != null) {
			mListener.onGetUnReadMessageCount(lGroupID, lUnreadAutoID, lLastAutoID, lUnReadSeqID, lLastSeqID);
		}
	}

	private void fireOnBeforeSendMessage(final ChatEntry chatEntry) {
		if (mListener != null) {
			mListener.onBeforeSendMessage(chatEntry);
		}
	}

	private void fireOnNewMessageReceived(final ChatEntry chatEntry) {
		Log.d(TAG, "onNewMessageReceived");
		if (mListener != null) {
			mListener.onNewMessageReceived(chatEntry);
		}
	}

	/**
	 * For a group the user has left, only entries timestamped at or before the group's exit time
	 * are passed on. Example: exit 1000 with entries at 900 and 1100 passes only 900. Null and
	 * empty lists pass through unchanged.
	 */
	private void fireOnHistoryMessageReceived(final List<ChatEntry> chatEntry) {
		Log.d(TAG, "onHistoryMessageReceived");
		if (chatEntry != null && chatEntry.size() > 0) {
			long lGroupID = chatEntry.get(0).getGroupId();
			if (isExitGroup(lGroupID)) {
				Group group = ChatStorage.instance().getGroupInCache(lGroupID);
				List<ChatEntry> list = new ArrayList<ChatEntry>();
				for (ChatEntry c : chatEntry) {
					if (c.getTimestamp() <= group.getExitTime()) {
						list.add(c);
					}
				}
				if (mListener != null) {
					mListener.onHistoryMessageReceived(list);
				}
				return;
			}
		}

		if (mListener != null) {
			mListener.onHistoryMessageReceived(chatEntry);
		}
	}

	private void fireOnGetGroupMembers(final long lID, final int nResult, final long groupId, final List<GroupMember> members) {
		if (mListener != null) {
			mListener.onGetGroupMembers(lID, nResult, groupId, members);
		}
	}

	private void fireOnSendMessageResult(final int nResult, final long lGroupID,
			final long lRecID, final long lSeqID, final long lLastSeqID,
			final long lAutoID, final long lTime, final long lOldSeqID,
			final long lOldLocalID) {
		if (mListener != null) {
			mListener.onSendMessageResult(nResult, lGroupID, lRecID, lSeqID,
					lLastSeqID, lAutoID, lTime, lOldSeqID, lOldLocalID);
		}
	}

	private void fireOnSendMessageProgress(final long lGroupID, final int nProgress,
			final long lOldSeqID, final long lOldLocalID) {
		if (mListener != null) {
			mListener.onSendMessageProgress(lGroupID, nProgress, lOldSeqID,
					lOldLocalID);
		}
	}

	private void fireOnGroupUserInReceived(final List<Group> groups) {
		if (mListener != null) {
			mListener.onGroupUserInReceived(groups);
		}
	}

	private void fireOnGetFile(final long lSeqID, final long lLocalID,
			final String strFile) {
		if (mListener != null) {
			mListener.onGetFile(lSeqID, lLocalID, strFile);
		}
	}

	private void fireOnUpdateChatEntry(final ChatEntry updateEntry) {
		if (mListener != null) {
			mListener.onUpdateChatEntry(updateEntry);
		}
	}

	private void fireOnGroupNeedVerifyReceived(final List<Group> listGroups) {
		if (mListener != null) {
			Log.e(TAG, "fireOnGroupNeedVerifyReceived:" + listGroups.size());
			mListener.onGroupNeedVerifyReceived(listGroups);
		}
	}

	private void fireOnGroupInfoUpdate(final Group group) {
		if (mListener != null) {
			mListener.onGroupInfoUpdate(group);
		}
	}

	private void fireOnGroupMessageUpdate(final List<LastSequenceInfo> listGroup) {
		if (mListener != null) {
			mListener.onGroupMessageUpdate(listGroup);
		}
	}

	private void fireOnGroupMsgUpdateLoaded() {
		if (mListener != null) {
			mListener.onGroupMsgUpdateLoaded();
		}
	}

}
