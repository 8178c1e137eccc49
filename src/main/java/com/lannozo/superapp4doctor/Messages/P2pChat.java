/*
 * Keeps one-to-one chat messages in sequence order for each peer and passes every change to one
 * listener. For each peer it tracks the last contiguous sequence id, a local id counter for
 * pending sends and any in-flight history request. Message lists and bodies come from the shared
 * network wrapper and are grouped in request sets keyed by request id; each response is routed by
 * its set's type (history, notify or empty body). A pushed message whose previous sequence id
 * matches the tracked one is stored and shown at once. Others wait in a per-peer notify cache
 * while a gap request fetches the missing range, and the cache is flushed on timeout. Storage
 * stays null until a nonzero account id is set through init or setAccountReady.
 */
package com.lannozo.superapp4doctor.Messages;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.LastSequenceInfo;
import com.lannozo.superapp4doctor.data.MessageItem;
import com.lannozo.superapp4doctor.data.P2P;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.network.DownIcon;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.network.NotfiyDetector;
import com.lannozo.superapp4doctor.network.RequestMap;
import com.lannozo.superapp4doctor.utils.LocalNotificationManager;

import java.io.File;
import java.io.IOException;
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

public class P2pChat extends BaseChat{

	private static final String TAG = P2pChat.class.getSimpleName();
	
	/**
	 * Detector whose callback asks for up to 10 messages starting at the tracked sequence id of
	 * the detected id; uninit releases it.
	 */
	private NotfiyDetector mDetector;
	
	/**
	 * The UI implements these callbacks. Every private fire method checks mListener for null
	 * first, so events raised with no listener are dropped.
	 */
	public interface P2pChatEventListener {
		void onP2pMessageUpdate(List<LastSequenceInfo> listGroup);
		void onP2pHistoryMessageReceived(long lPeerUin,List<ChatEntry> chatEntry);
		void onP2pMessageReceived(long lPeerUin, ChatEntry chatEntry);
		/**
		 * lOldSeqID and lOldID are the sequence id and local id the entry carried while pending,
		 * which is how the receiver finds the placeholder it drew before sending.
		 */
		void onP2pSendMessageResult(long lPeerUin, int nResult, long lRecID, long lSeqID, long lUnReadSeqID, long lAutoId, long lTime, long lOldSeqID, long lOldID);
		void onP2pUpdateChatEntry(long lPeerUin, ChatEntry updateEntry);
		void onP2pGetFile(long lPeerUin, long lOldID, long OldLocalID, String strFile);
		/**
		 * Fired by tryAddNewSession only when storage had no chat with the peer yet, just before
		 * that chat is saved.
		 */
		void onP2pSessionIn(User user);
		void onP2pSendMessageProgress(long lPeerUin, int nProgress, long lSeqID, long lOldID);
		/**
		 * Carries the two auto ids and the two sequence ids unchanged; callers get them from two
		 * single-message queries or from a pushed entry's own auto id.
		 */
		void onGetUnReadMessageCount(long lPeerUin, long lUnReadAutoID, long lLastAutoID, long lUnReadSeqID, long lLastSeqID);
		void onP2pBeforeSendMessage(long lPeerUin, ChatEntry chatEntry);
		void onP2pMsgUpdateLoaded();
	}
	
	/**
	 * The order matters. The base init stores the account, context and user manager, then the gap
	 * tracker, network handler and detector are set up. Peer tracking state is seeded from storage
	 * only when the account id is already nonzero. Always returns true.
	 */
	public boolean init(long lUin, Context context, P2pChatEventListener listener, UserManager userManager){
		super.init(lUin, context, userManager);
		mListener = listener;
		initGapRequest();
		initNetManager();
		initNotifyDetector();
		// With a zero account id the storage load waits for setAccountReady.
		if(mUin != 0)
			initStorageData(context);
		return true;
	}
	
	/**
	 * Drops pending downloads, sends, request sets, cached pushes and all per-peer trackers, then
	 * zeroes the account id. The storage reference itself is kept.
	 */
	public void uninit(){
		if(mDetector != null){
			mDetector.uninit();
			mDetector = null;
		}
		mRequestMap.clearRequest();
		mSendCache.clear();
		mMessageSetList.uninit();
		mNotifyCache.clear();
		clearLastSeqID();
		mMapRequestID2ChatEntry.clear();
		mUin = 0;
	}
	
	/**
	 * Sets the account id and seeds the per-peer trackers. initStorageData does the seeding only
	 * while no storage is attached yet.
	 */
	public void setAccountReady(long lUin){
		mUin = lUin;
		initStorageData(mContext);
	}
	
	private void initNotifyDetector(){
		mDetector = new NotfiyDetector();
		mDetector.init(new NotfiyDetector.NotifyDetectListener() {
			@Override
			public boolean onDetect(long lGroupID) {
				Log.d(TAG, "onDetect:" + lGroupID);
				// getLocalIDSeqIDInfo creates the tracker from storage if this id has none yet, so
				// ls is never null.
				LocalIDSeqID ls = getLocalIDSeqIDInfo(lGroupID);
				long lRet = mNetManager.getMessageList(lGroupID,
						10, true, false, ls.mSeqID, 0);
				if (ErrorCode.isReturnSuccess(lRet)) {
					// Registered as a notify set, so the response goes through
					// onReceiveNotifyMessages and its ordered cache drain.
					mMessageSetList.addReqeustMessageSet(lRet, lGroupID,
							ls.mSeqID, 0, RequestMessageSet.REQUEST_TYPE_NOTIFY);
				}
				// Returns false whether or not the request could be issued.
				return false;
			}
		});
	}
	
	/**
	 * Runs once per attached storage. Each stored one-to-one chat seeds its tracker from the
	 * newest stored entry, taking both its sequence id and its local id.
	 */
	private void initStorageData(Context context) {
		if (mChatStorage != null) {
			return;
		}
		
		if (mUin != 0) {
			mChatStorage = ChatStorageWrapper.instance();
			List<User> users = mChatStorage.getP2pChat();
			if (users != null) {
				for (User u : users) {
					// Peers without any stored entry get no tracker here; getLocalIDSeqIDInfo
					// creates one on first use.
					ChatEntry entry = mChatStorage.getP2pTopChatEntry(u.getId());
					if (entry != null) {
						LocalIDSeqID ls = new LocalIDSeqID();
						ls.mLocalID = entry.getLocalId();
						ls.mSeqID = entry.getSequenceId();
						putLastSeqID(u.getId(), ls);
					}
				}
			}
			
		}
	}

	/**
	 * The gap tracker calls back to fetch a missing range [lStartSeq, lEndSeq] of up to 1000
	 * messages as a notify set. The returned boolean tells it whether the request went out. On
	 * timeout the peer's cached pushes are shown as they are.
	 */
	public void initGapRequest() {
		mGapRequest = new GapRequest();
		mGapRequest.init(new GapRequest.GapRequestListener() {
			@Override
			public boolean onStartGapRequest(long lPeerUin, long lStartSeq, long lEndSeq) {
				// Counts every attempt, including ones that fail to go out; the counter only
				// appears in log lines.
				mGetMsgTotal++;
				long lRet = mNetManager.getMessageList(mUin, lPeerUin, 1000, false, lStartSeq, lEndSeq);
				if(ErrorCode.isReturnSuccess(lRet)){
					mMessageSetList.addReqeustMessageSet(lRet, lPeerUin, lStartSeq, lEndSeq, RequestMessageSet.REQUEST_TYPE_NOTIFY);
				}
				return ErrorCode.isReturnSuccess(lRet);
			}

			@Override
			public void onGapRequestTimeout(long lPeerUin, long lStartSeq, long lEndSeq) {
				// forceShowNotifyCache does not read the range; it flushes every cached entry of
				// the peer.
				forceShowNotifyCache(lPeerUin, lStartSeq, lEndSeq);
			}
		});
	}
	
	private void initNetManager(){
		mNetManager = NetManagerWrapper.instance();
		// One handler on the shared wrapper receives all traffic for this class: update summaries,
		// message lists, message bodies, pushes, send results and file downloads.
		mNetManager.addNetManagerResponseHandler(new NetManagerResponseHandler() {
			
			@Override
			public void onStateReady(int nResult) {
				if (mUin == 0) {
				}
			}
			
			@Override
			public void onCreateAccount(long lID, int nResult, String strAccount,
					int nAccountType, long lUin, String strKey, int nAesType,
					String strToken, int nTokenTime, String strMonToken) {
				if (mUin != 0) {
				} else {
					if (nResult == 0) {
					}
				}
			}

			@Override
			public void onGetUserMessageUpdate(long lID, int nRet, List<LastSequenceInfo> listGroup, List<LastSequenceInfo> listUser) {
				Log.d(TAG,"onGetUserUpdateInfo:" + nRet);
				if(nRet == 0){
					if(listUser == null || listUser.size() == 0){
						Log.d(TAG,"local is latest");
					} else{
						List<User> arrUsers = new ArrayList<User>();
						for(LastSequenceInfo info : listUser){

							FileLog.logError("onGetUserUpdateInfo:" + info.getID() + "-" + info.getLastSequence());
							User pu = new User();
							pu.setId(info.getID());

							// mChatStorage must be attached here; this callback reads it without a
							// null check.
							User userCache = mChatStorage.getUserInCache(info.getID());
							if (userCache != null) {
								pu.setNickname(userCache.getNickname());
								//如果未下载用户头像则下载
								if (!User.isLogoExist(info.getID())) {
									DownIcon.getInstance().addUserUin(0, info.getID(), 0);
								}
							}
							// A user missing from the cache has no nickname at this point, so a
							// profile fetch is always queued for it.
							if (pu.getNickname() == null || pu.getNickname().equals("")) {
								UserInfoManager.getInstance().postGetUserInfoTask(info.getID(), null);
							}
							
							arrUsers.add(pu);
							LocalIDSeqID ls = getLocalIDSeqIDInfo(info.getID());
							// A peer with no local history starts from the server's read sequence.
							// Example: read 40, last 45, tracked 0 gives a fetch of 40..45, so
							// only unread messages come down.
							if(ls.mSeqID == 0 ){
								ls.mSeqID = info.getReadSequence();
							}
							
							// A nonzero mRequestID marks a history fetch for this peer as still
							// pending; onReceiveHistoryMessages clears it. This stops repeated
							// update summaries from issuing duplicate fetches.
							if(ls.mSeqID < info.getLastSequence() && ls.mRequestID == 0){
								//getMessageList
								long lRet = mNetManager.getMessageList(mNetManager.getUin(), info.getID(), 20, false, ls.mSeqID, info.getLastSequence());
								Log.d(TAG, "after getmessagelist:" + ls.mSeqID + "-" + info.getLastSequence() + ":" + lRet);
								
								if(ErrorCode.isReturnSuccess(lRet)){
									mMessageSetList.addReqeustMessageSet(lRet, info.getID(), ls.mSeqID, info.getLastSequence(), RequestMessageSet.REQUEST_TYPE_HISTORY);
									// The request id is remembered so that only this fetch's
									// response may advance the tracked sequence and report the
									// read position.
									ls.mRequestID = lRet;
								} else{
									Log.e(TAG, "getmessagelist failed!");
								}
								
								tryAddNewSession(info.getID());
								// Skipped for the own account, so a chat with oneself never
								// produces an unread count.
								if(info.getID() != mUin){
									getUnReadMessageCount(info.getID(), info.getReadSequence(), info.getLastSequence());
								}
							} else{
								// Reached both when the peer is up to date and when a fetch is
								// already pending. The last sequence is reported as both last and
								// read.
								setUserMessageUpdate(info.getID(), info.getLastSequence());
							}
						}
						
						fireOnP2pMessageUpdate(listUser);
					}
				}
			}

			@Override
			public void onGetMessageList(long lID, int nResult, long lUinSrc, long lUinDst, ArrayList<MessageItem> listMsgs, ArrayList<MessageItem> listMsgsMore) {

                // listMsgs is dereferenced before any result check, so the wrapper has to deliver
                // a non-null list even on failure.
                Log.d(TAG, "onGetMessageList - p2p message: " + lID + ";" + nResult
                        + " listMsgs size: " + listMsgs.size() + " listMsgsMore size: "
                        + (listMsgsMore != null ? listMsgsMore.size() : 0));

                if (nResult == 0) {
                    long lPeerUin = getPeerUin(lUinSrc, lUinDst);
                    List<Long> recordIdList = new ArrayList<>();
                    List<Long> recordTimeList = new ArrayList<>();
                    Map<Long, Long> recordId2SeqId = new HashMap<>();

                    // 获取完整消息集合的所有messageID
                    int messageCount = listMsgs.size();

                    // 按照对方用户id，自己用户id，消息id，消息时间三个字段来获取完整消息
                    for (int index = 0; index < messageCount; index++) {
                        recordIdList.add(listMsgs.get(index).getRecID());
                        recordTimeList.add(listMsgs.get(index).getTime());
                        recordId2SeqId.put(listMsgs.get(index).getRecID(), listMsgs.get(index).getSeqID());
                    }
                    if (listMsgsMore != null && listMsgsMore.size() > 0) {
                        for (int j = 0; j < listMsgsMore.size(); j++) {
                            recordIdList.add(listMsgsMore.get(j).getRecID());
                            recordTimeList.add(listMsgsMore.get(j).getTime());
                            recordId2SeqId.put(listMsgsMore.get(j).getRecID(), listMsgsMore.get(j).getSeqID());
                        }
                    }

                    // With no ids there is nothing to fetch. onReceiveMessages runs directly with
                    // id -1 and result 0 so the set path and loaded check still run.
                    if (recordIdList.isEmpty()) {
                        mMessageSetList.addReqeustMessageSet(lID, -1, listMsgs, listMsgsMore);
                        onReceiveMessages(-1, 0, lUinSrc, lUinDst, null);
                    } else if (recordIdList.size() < 200) {
                        long lRet = mNetManager.getMessages(lUinSrc, lUinDst, recordIdList, recordTimeList, recordId2SeqId, null);

                        mMessageSetList.addReqeustMessageSet(lID, lRet, listMsgs, listMsgsMore);
                        if (ErrorCode.isReturnSuccess(lRet)) {
                        } else {
                            // When the body request cannot be issued, its failed return value is
                            // passed as the id, with result -1.
                            onReceiveMessages(lRet, -1, lUinSrc, lUinDst, null);
                            Log.w(TAG, "getMessages failed");
                        }
					} else {
                        mMessageSetList.addReqeustMessageSet(lID, -1, listMsgs, listMsgsMore);
						getLargeNumberMessages(lID, lUinSrc, lUinDst, recordIdList, recordTimeList, recordId2SeqId);
					}
				} else {
                    Log.w(TAG, "GetMessageList error:" + nResult);
                    // A failed list is still registered, and then reported through
                    // onReceiveMessages with id -1 and result -1.
                    mMessageSetList.addReqeustMessageSet(lID, -1, listMsgs, listMsgsMore);
                    onReceiveMessages(-1, -1, lUinSrc, lUinDst, null);
				}
			}
			
			@Override
			public void onReceiveMessages(long lID, int nResult, long lSrcUin, long lDstUin, List<ChatEntry> listEntrys) {
                Log.d(TAG, "onReceiveP2p Message: " + lID + "result:" + nResult);
                if (listEntrys != null) {
                    Log.d(TAG, "onReceiveP2p listentrys: " + listEntrys.size());
                } else {
                    Log.d(TAG, "onReceiveP2p listentrys is null");
                }

                long lPeerUin = getPeerUin(lSrcUin, lDstUin);
                LocalIDSeqID ls = getLocalIDSeqIDInfo(lPeerUin);

                RequestMessageSet set = mMessageSetList.addMessageToSet(lID, listEntrys);
                if (set != null) {
                    // Empty-body sets come from checkDownFile, which fetches a single sequence to
                    // get a message's full body. Only TEXT entries are rewritten in storage and
                    // pushed to the UI.
                    if (set.getRequestType() == RequestMessageSet.REQUEST_TYPE_EMPTY) {
                        Log.d(TAG, "Long text messags ");
                    List<ChatEntry> sortEntry = set.getMessageCache();
                    updateLastSeqID(sortEntry);

                    for (ChatEntry entry : sortEntry) {
                        if (entry.getPayloadType() == ChatEntry.PayloadType.TEXT) {
                            mChatStorage.updateP2pChatEntryFile(entry.getSequenceId(),
                                    entry.getLocalId(), entry.getText(), entry.getPayloadType().ordinal());
                                onP2pUpdateChatEntry(lPeerUin, entry);
                        }
                    }
                    mMessageSetList.removeReqeustMessageSet(set);
                        // This return comes before the emptiness check below, so finishing an
                        // empty-body set never fires onP2pMsgUpdateLoaded.
                        return;
                    }
                    if (set.getRequestType() == RequestMessageSet.REQUEST_TYPE_HISTORY) {
                        onReceiveHistoryMessages(lPeerUin, nResult, set, ls);
                    } else if (set.getRequestType() == RequestMessageSet.REQUEST_TYPE_NOTIFY) {
                        onReceiveNotifyMessages(lPeerUin, nResult, set, ls);
					}
				} else {
                    // No matching set: the listener receives a null history list.
                    onP2pHistoryMessageReceived(lPeerUin, null);
				}

				// Runs whether or not a set was found, followed by the check for whether any
				// request sets remain.
				mMessageSetList.removeReqeustMessageSet(set);
				if(mMessageSetList.isEmpty()){
					mUserManager.setGroupLoaded();
					fireOnP2pMsgUpdateLoaded();
				}
				Log.d(TAG, "onReceive end.");
			}

			@Override
			public void onNotifyMessage(long lSrcUin, long lDstUin, ChatEntry entry) {
                Log.d(TAG, "onNotifyMessage :" + lSrcUin + ";" + lDstUin);
				
				if(lSrcUin == lDstUin){
					if(lSrcUin == mUin && entry.getPayloadType() != ChatEntry.PayloadType.CHANGE_NOTIFY){
						return;
					}
				}
				
				mTotalCount++;
				
				long lPeerUin = getPeerUin(lSrcUin, lDstUin);
				LocalIDSeqID ls = getLocalIDSeqIDInfo(lPeerUin);
				Log.d(TAG, "last seqid:" + ls.mSeqID);
				
				if(lSrcUin == lDstUin && entry.getPayloadType() == ChatEntry.PayloadType.CHANGE_NOTIFY){// self device notify
					tryUpdateNotifyObject(entry);
				} else {
					if(tryAddNewSession(lPeerUin)){
						// Only for a session created just now: an auto id above 1 means earlier
						// messages exist. Example: auto id 5 reports 4 and 5, along with the
						// entry's previous and own sequence ids.
						if(entry != null && entry.getAutoID() > 1){
							fireOnGetUnReadMessageCount(lPeerUin, entry.getAutoID() - 1, entry.getAutoID(), 
									entry.getPreviousSeqId(), entry.getSequenceId());
						}
					}
				}
				
				User user = mChatStorage.getUserInCache(lPeerUin);
				P2P p2p = new P2P();
				p2p.setId(lPeerUin);
				if(user != null){
					p2p.setName(user.getNickname());
				}
				
				// In order: the entry links to the tracked sequence, so it is stored with local id
				// 0 and announced, and tracking advances. Example: tracked 10, previous 10,
				// sequence 11 makes tracked 11.
				if(ls.mSeqID == entry.getPreviousSeqId()){
					ls.mSeqID = entry.getSequenceId();
					ls.mLocalID = 0;
					entry.setLocalId(0);
					entry.setGroupId(lPeerUin);
					tryUpdateUserInfo(entry);
                    checkDownFile(lPeerUin, entry);
			    	mChatStorage.createP2pChatEntry(entry);
				
			    	LocalNotificationManager.getInstance().NewMessageNotifyAction(entry, p2p);

					onP2pMessageReceived(lPeerUin, entry);
				} else if (ls.mSeqID >= entry.getSequenceId()) {
					onP2pUpdateChatEntry(lPeerUin, entry);
					Log.d(TAG, "delay notify, update UI chatentry");
				} else {
					// Out of order, so the entry is cached. addNotifyCache returns the sequence of
					// the cached entry it follows, or 0, in which case the tracked sequence bounds
					// the gap. Example: tracked 10, empty cache, entry previous 12, sequence 13
					// gives a gap request of 10..13 because 12 > 10.
					long preEntrySeqID = addNotifyCache(lPeerUin, entry);
					if(preEntrySeqID == 0){
						preEntrySeqID = ls.mSeqID;
					}
					if (entry.getPreviousSeqId() > preEntrySeqID &&
	                    mGapRequest.tryAddGapRequest(lPeerUin, preEntrySeqID, entry.getSequenceId())) {
	                    mGapCount++;
					}
				}
				
                // Runs after every case, showing any cached entries that now link to the tracked
                // sequence and requesting the next gap.
                checkShowNotifyCache(lPeerUin, ls, p2p);
			}

			@Override
			public void onP2pSendMessage(long lID, int nResult, long lRecID, long lSeqID, long lastSeqID, long lAutoID, long lTime) {
                Log.d(TAG, "onSendMessageResult: " + nResult + " lTime: " + lTime);

                ChatEntry entry = mMapRequestID2ChatEntry.remove(lID);
                if (entry != null) {
                    if (nResult == 0) {
                        // update Chatentry
                        long lOldSeqID = entry.getSequenceId();
                        long lOldLocalID = entry.getLocalId();

                        entry.setSequenceId(lSeqID);
                        entry.setId(lRecID);
                        entry.setLocalId(0);
                        entry.setTimestamp(lTime);
                        entry.setAutoID(lAutoID);

						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						// lTime is in seconds and Date takes milliseconds; 60 seconds becomes
						// 60000.
						Date date = new Date(lTime * 1000);
						String strDate = format.format(date);
						entry.setDate(strDate);

						entry.setOperationResult(0); // SENT

						//如果有待确认消息序列
						if(lastSeqID != -1 && lastSeqID != 0){
							entry.setPreviousSeqId(lastSeqID);
						} else{
							entry.setPreviousSeqId(0);
						}

						long lPeerUin = entry.getGroupId();
						LocalIDSeqID ls = getLocalIDSeqIDInfo(lPeerUin);
						// Tracking advances only if the tracked sequence is below the new one and
						// not past the server's previous sequence. Example: tracked 10, lastSeqID
						// 10, lSeqID 11 gives 11. With lastSeqID 0 and tracked 5 it stays 5.
						if(ls != null && ls.mSeqID < lSeqID && ls.mSeqID <= lastSeqID){
							ls.mSeqID = lSeqID;
							ls.mLocalID = 0;
						}

					Log.d(TAG, "onSendMessageResult: [" + lOldSeqID + ": " + lOldLocalID + "]" +
							entry.getSequenceId() + entry.getText());
					
						mChatStorage.updateP2PSendChatEntry(lOldSeqID, lOldLocalID, entry);
						onP2pSendMessageResult(lPeerUin, nResult, lRecID, lSeqID, lastSeqID, lAutoID, lTime, lOldSeqID, lOldLocalID);
					} else {
						// On failure the entry is marked 1 and stored under its current pending
						// ids. Those same ids are reported as the old ids.
						entry.setOperationResult(1);
						mChatStorage.updateP2PSendChatEntry(entry.getSequenceId(), entry.getLocalId(), entry);
						onP2pSendMessageResult(entry.getGroupId(), nResult, lRecID, lSeqID, lastSeqID, lAutoID, lTime, entry.getSequenceId(), entry.getLocalId());
					}

				}
			}


			// Image downloads arrive under a name without an extension and are renamed to .jpg.
			// The stored name gets .jpg whenever the downloaded file exists. A share thumbnail is
			// stored under its downloaded name. Other types leave storage unchanged, but the
			// listener is still told.
			@Override
			public void onGetFiles(long lID, int nResult, long lSrcUin, long lDstUin, String strFile, int nType) {
				long lPeerUin = lSrcUin != mNetManager.getUin() ?  lSrcUin : lDstUin;
				// Only downloads recorded in mRequestMap by checkDownFile are handled; each is
				// removed once handled.
				EntryFile ef = mRequestMap.removeRequest(lID);
				if (ef != null) {
					Log.d(TAG, "type=" + ef.mType);
					String tmpFile = "" + strFile;
					if (ef.mType == ChatEntry.PayloadType.IMAGE.ordinal()) {
	                    File f = new File(Constant.TEMP_STORAGE_PATH + tmpFile);
	                    File target = new File(Constant.TEMP_STORAGE_PATH + tmpFile + ".jpg");
	                    // Both the downloaded path and the renamed path must resolve inside the
	                    // temp directory. A name that escapes it through path segments is rejected
	                    // before anything is renamed, stored or reported.
	                    if (!isInTempStorage(f) || !isInTempStorage(target)) {
	                    	Log.e(TAG, "invalid file name: " + tmpFile);
	                    	return;
	                    }
	                    if (f.exists()) {
	                    	tmpFile = tmpFile + ".jpg";
	                        if (f.renameTo(target)) {
	                        	Log.d(TAG, "rename to " + f.getPath());
	                        }
	                    } else {
	                    	Log.e(TAG, f.getPath() + " is not exist");
	                    }
	                    
					    mChatStorage.updateP2pChatEntryFile(ef.lSeqID, ef.lLocalID, tmpFile, ChatEntry.PayloadType.IMAGE.ordinal());
					} else if (ef.mType == ChatEntry.PayloadType.SHARE.ordinal()) {
					    mChatStorage.updateP2pChatEntryFile(ef.lSeqID, ef.lLocalID, tmpFile, ef.mType);
					} else {
						Log.d(TAG, "something else?");
					}
					
					onP2pGetFile(lPeerUin, ef.lSeqID, ef.lLocalID, tmpFile);
				}
			}
		});
	}
	
	public long getMessages(long lPeerUin, long lSeqBegin, long lSeqIDEnd, int nCount){
		// Requests [lSeqBegin, lSeqIDEnd] for a peer. It returns -1 without a request if that
		// range is already pending. On success it returns the request id and records the set. On
		// failure the listener gets an empty history list at once.
		Log.e(TAG, "getMessages: " + lPeerUin + ", " + lSeqBegin + "-" + lSeqIDEnd + "," + nCount);
		long lRet = -1;
		if(mMessageSetList != null && mMessageSetList.isRequestExist(lPeerUin, lSeqBegin, lSeqIDEnd)){
			Log.e(TAG, "getMessages request exist");
			return -1;
		}
		
		lRet = mNetManager.getMessageList(mNetManager.getUin(), lPeerUin, nCount, false, lSeqBegin, lSeqIDEnd);
		if(ErrorCode.isReturnSuccess(lRet)){
			if(mMessageSetList != null){
				LocalIDSeqID ls = getLocalIDSeqIDInfo(lPeerUin);
				int nType = RequestMessageSet.REQUEST_TYPE_HISTORY;
				// The type depends on the tracked sequence. Example with tracked 50: range 30..40
				// is history, 45..60 is notify and goes through the ordered cache drain. With
				// tracked 0 it is always history.
				if(lSeqIDEnd > ls.mSeqID && ls.mSeqID != 0){
					nType = RequestMessageSet.REQUEST_TYPE_NOTIFY;
				}
				mMessageSetList.addReqeustMessageSet(lRet, lPeerUin, lSeqBegin, lSeqIDEnd, nType);
			}
		} else{
			Log.e(TAG, "getMessages failed!");

			List<ChatEntry> sortEntry = new ArrayList<ChatEntry>();
			onP2pHistoryMessageReceived(lPeerUin, sortEntry);
		}

		return lRet;
	}

	/**
	 * Sends one entry. The entry is stamped with the own id, the current time in seconds, the
	 * tracked sequence, the next local id and SENDING, and the listener sees it before any network
	 * call. Entries that need no upload are sent at once. The others are uploaded first and sent
	 * from the upload callback. Returns the send id, or the upload id when an upload started.
	 */
	public long sendMessage(long lDstUin, ChatEntry chatEntry) {
		Log.d(TAG, "sendMessage to Uin: " + lDstUin);

        chatEntry.setUin(mNetManager.getUin());
        long lTime = System.currentTimeMillis() / 1000;
        chatEntry.setTimestamp(lTime);

        LocalIDSeqID ls = getLocalIDSeqIDInfo(lDstUin);
        if (ls != null) {
            // Pending sends after the same tracked sequence are told apart by local id. Example:
            // tracked 10, local 2 gives this entry sequence 10, local id 3. Local ids restart at 0
            // whenever tracking advances.
            ls.mLocalID++;
        }
        chatEntry.setSequenceId(ls.mSeqID);
        chatEntry.setLocalId(ls.mLocalID);

        chatEntry.setOperationResult(2); // SENDING

		long opId = -1;
		onP2pBeforeSendMessage(lDstUin, chatEntry);

			boolean bNeedUpload = isNeedUploadFile(chatEntry);

			if (!bNeedUpload) {
				opId = mNetManager.sendMessage(
					mNetManager.getUin(), lDstUin, chatEntry, null);
			Log.d(TAG, "sendmessage :" + opId);
				if (opId >= 0) {
                // Mapped before storing, so onP2pSendMessage can find the entry by request id and
                // update the stored row.
                mMapRequestID2ChatEntry.put(opId, chatEntry);

					chatEntry.setId(0);
					chatEntry.setPreviousSeqId(0);
					chatEntry.setOperationResult(2);
					chatEntry.setGroupId(lDstUin);
					mChatStorage.createP2pChatEntry(chatEntry);
				} else {
					// The send could not be issued. The entry is stored as failed and the listener
					// gets result -1 at once.
					chatEntry.setOperationResult(1);
					chatEntry.setGroupId(lDstUin);
					mChatStorage.createP2pChatEntry(chatEntry);
					onP2pSendMessageResult(lDstUin, -1, 0, 0, chatEntry.getPreviousSeqId(),
							0, 0, chatEntry.getSequenceId(), chatEntry.getLocalId());
				}
			} else {

				// Image and share upload as PIC and audio as AUDIO; any other uploaded type keeps
				// the PIC default.
				String strFileType = "PIC";
				if (chatEntry.getPayloadType().equals(ChatEntry.PayloadType.SHARE) ||
					chatEntry.getPayloadType().equals(ChatEntry.PayloadType.IMAGE)) {
					strFileType = "PIC";
				} else if (chatEntry.getPayloadType().equals(ChatEntry.PayloadType.AUDIO)) {
					strFileType = "AUDIO";
				}

				// A share uploads its thumbnail path; other types upload the path held in the
				// entry's text.
				String strFile = chatEntry.getText();
				if (chatEntry.getPayloadType().equals(ChatEntry.PayloadType.SHARE)) {
					strFile = chatEntry.getShareObject().getThumbnail();
				}
				opId = mNetManager.uploadFile(strFile, strFileType,
					lDstUin, new NetManagerResponseHandler() {
					@Override
					public void onUploadFile(long lID, int nRet, String strUrl) {
						// On a successful upload the URL goes into the entry, or into the share
						// object's file URL for shares. After the branch, setUrl runs for every
						// type and result, and the message is then sent either way.
						super.onUploadFile(lID, nRet, strUrl);
						if (ErrorCode.isResultFailed(nRet)) {
                            Log.e(TAG, "uploadFile Failed!");
						} else {
							if (chatEntry.getPayloadType().equals(ChatEntry.PayloadType.IMAGE) ||
								chatEntry.getPayloadType().equals(ChatEntry.PayloadType.AUDIO)) {
								chatEntry.setUrl(strUrl);
							} else if (chatEntry.getPayloadType()
                                    .equals(ChatEntry.PayloadType.SHARE)) {
								ChatEntry.ShareObject so = chatEntry.getShareObject();
								chatEntry.setShareObject(
									so.getTitle(),
									so.getBrief(),
									so.getLink(),
									so.getThumbnail(),
									so.getThumbMd5(),
									strUrl);
							}
						}

						chatEntry.setUrl(strUrl);

						// Same send-and-store steps as the direct path, with this callback's own
						// send request id.
						long opId = mNetManager.sendMessage(
								mNetManager.getUin(), lDstUin, chatEntry, null);
						if (opId >= 0) {
                            mMapRequestID2ChatEntry.put(opId, chatEntry);
	
							chatEntry.setId(0);
							chatEntry.setPreviousSeqId(0);
							chatEntry.setOperationResult(2);
							chatEntry.setGroupId(lDstUin);
							mChatStorage.createP2pChatEntry(chatEntry);
						} else {
							chatEntry.setOperationResult(1);
							chatEntry.setGroupId(lDstUin);
							mChatStorage.createP2pChatEntry(chatEntry);
							onP2pSendMessageResult(lDstUin, -1, 0, 0, 
									chatEntry.getPreviousSeqId(), 0, 0, 
									chatEntry.getSequenceId(), chatEntry.getLocalId());
						}
					}

					@Override
					public void onRequestProgress(long lID, int nProgress) {
						fireOnP2pSendMessageProgress(lDstUin, nProgress, 
								chatEntry.getSequenceId(), chatEntry.getLocalId());
					}
				});
				// The upload could not start, so the message is sent without an uploaded URL and
				// opId becomes the send id.
				if (ErrorCode.isReturnFailed(opId)) {

					opId = mNetManager.sendMessage(mNetManager.getUin(), lDstUin, chatEntry, null);
					if (opId >= 0) {
                        mMapRequestID2ChatEntry.put(opId, chatEntry);

						chatEntry.setId(0);
						chatEntry.setPreviousSeqId(0);
						chatEntry.setOperationResult(2);
						chatEntry.setGroupId(lDstUin);
						mChatStorage.createP2pChatEntry(chatEntry);
					} else {
						chatEntry.setOperationResult(1);
						chatEntry.setGroupId(lDstUin);
						mChatStorage.createP2pChatEntry(chatEntry);
						onP2pSendMessageResult(lDstUin, -1, 0, 0, 
								chatEntry.getPreviousSeqId(), 0, 0, 
								chatEntry.getSequenceId(), chatEntry.getLocalId());
					}
				}

			}

		return opId;
	}



	/**
	 * On success it links previous sequence ids, then updates the matching pending row or creates
	 * a new one for each entry, queues file downloads and reports the list. Only the set recorded
	 * in mRequestID advances tracking, reports the read position and clears the pending marker. On
	 * failure the marker is cleared and null is reported.
	 */
	private void onReceiveHistoryMessages(long lPeerUin, int nResult, RequestMessageSet set, LocalIDSeqID ls){
		if (nResult == 0) {
			Log.d(TAG, "onReceiveHistoryMessages:" + ls.mRequestID);
			List<ChatEntry> sortEntry = set.getMessageCache();
			updateLastSeqID(sortEntry);
			
			List<ChatEntry> listDup = null;
			if(sortEntry != null && sortEntry.size() > 0){
				// Local rows from the first fetched sequence on, used by tryUpdateLocalEntry to
				// match pending own sends.
				listDup = mChatStorage.getP2pLocalChatEntrys(lPeerUin, sortEntry.get(0).getSequenceId());
			}

			boolean bHasChatMsg = false;
			boolean bUserTask = false;
			
			// Above 100 entries the rows are written by UpdateP2pDataBaseTask instead of one by
			// one. Example: 150 entries go to the task, 100 do not.
			if(sortEntry != null && sortEntry.size() > 100){
				bUserTask = true;
			}

			for (ChatEntry entry : sortEntry) {
				if(entry.getPayloadType() != ChatEntry.PayloadType.CHANGE_NOTIFY){
					bHasChatMsg = true;
				} else{
					tryUpdateNotifyObject(entry);
				}

				tryUpdateUserInfo(entry);
				entry.setGroupId(lPeerUin);
                entry.setOperationResult(0); // SENT
                entry.setLocalId(0);
				// When bUserTask is set (more than 100 entries), entries that match no local row
				// are not created here: UpdateP2pDataBaseTask writes them all after this loop has
				// set their peer, state and local id.
				if(!tryUpdateLocalEntry(listDup, entry) && !bUserTask){
			    	mChatStorage.createP2pChatEntry(entry);
                }
            }
			if(bUserTask){
				new UpdateP2pDataBaseTask().execute(sortEntry);
			}
			
			if(bHasChatMsg == true){
				// A session is added only if at least one entry is a real message rather than a
				// change notice.
				tryAddNewSession(lPeerUin);
			}
			
			if(sortEntry != null && sortEntry.size() > 0){
				Log.d(TAG, "onReceiveP2p sortEntry:" + sortEntry.size());
				ChatEntry entry = sortEntry.get(0);
				ChatEntry lastEntry = sortEntry.get(sortEntry.size() -1);

				checkDownFile(lPeerUin, sortEntry);

				onP2pHistoryMessageReceived(lPeerUin, sortEntry);
				// A history set from getMessages for an older range is not the recorded request,
				// so it never moves tracking.
				if(set != null && set.getID() == ls.mRequestID && ls.mSeqID < lastEntry.getSequenceId()){
					ls.mSeqID = lastEntry.getSequenceId();
					ls.mLocalID = 0;
				}
				
				Log.d(TAG, "p2p lastseqid:" + ls.mSeqID + "-" + ls.mRequestID + "-" + set.getID());
				if(set.getID() == ls.mRequestID){
					setUserMessageUpdate(lPeerUin, lastEntry.getSequenceId());
					ls.mRequestID = 0;
				}
			} else{
				if(set.getID() == ls.mRequestID){
					ls.mRequestID = 0;
				}
				onP2pHistoryMessageReceived(lPeerUin, sortEntry);
			}
		} else {
			if(set.getID() == ls.mRequestID){
				ls.mRequestID = 0;
			}
			onP2pHistoryMessageReceived(lPeerUin, null);
			Log.e(TAG, "Get NULL historyMessage List");
        }
	}
	
	/**
	 * Like history handling, but each entry also enters the notify cache, and the cache is then
	 * drained in sequence order. Cached entries behind tracking with a nonzero previous sequence
	 * are collected and sent as UI updates. A failed result flushes the whole peer cache.
	 */
	private void onReceiveNotifyMessages(long lPeerUin, int nResult, RequestMessageSet set, LocalIDSeqID ls){
		if (nResult == 0) {
			if(set == null){
				return;
			}
            // mGetMsgSucc only counts sets whose id is in mReoprtList; the counts appear only in
            // log lines.
            if (mReoprtList.contains(set.getID())) {
                    mGetMsgSucc++;
                    mReoprtList.remove(set.getID());
                Log.d(TAG, "Report List :" + mReoprtList.size() + ";" + mGetMsgSucc + "/" + mGetMsgTotal);
			}
            List<ChatEntry> sortEntry = set.getMessageCache();
            updateLastSeqID(sortEntry);

            List<ChatEntry> listDup = null;
            if (sortEntry != null && sortEntry.size() > 0) {
                listDup = mChatStorage.getP2pLocalChatEntrys(lPeerUin, sortEntry.get(0).getSequenceId());
            }

			boolean bHasChatMsg = false;
			for (ChatEntry entry : sortEntry) {

				
				if(entry.getPayloadType() != ChatEntry.PayloadType.CHANGE_NOTIFY){
					bHasChatMsg = true;
				} else{
					tryUpdateNotifyObject(entry);
				}
					tryUpdateUserInfo(entry);
					entry.setGroupId(lPeerUin);
                    entry.setOperationResult(0); // SENT
                    entry.setLocalId(0);

					if(!tryUpdateLocalEntry(listDup, entry)){
			    	mChatStorage.createP2pChatEntry(entry);
                }
					
					// Cached so that the drain loop below announces fetched entries in sequence
					// order with onP2pMessageReceived.
					addNotifyCache(lPeerUin, entry);
                }
			
			if(bHasChatMsg == true){
				tryAddNewSession(lPeerUin);
			}
			
			if(sortEntry != null && sortEntry.size() > 0){
				ChatEntry entry = sortEntry.get(0);
				ChatEntry entry1 = sortEntry.get(sortEntry.size() -1);

					List<ChatEntry> listDupEntry = null;
					ChatEntry nextEntry = findFirstNotifyCache(lPeerUin);

                while (nextEntry != null) {
                    // Linked to tracking: announced, stored, removed from the cache, and tracking
                    // moves to its sequence.
                    if (nextEntry.getPreviousSeqId() == ls.mSeqID) {
                            ls.mSeqID = nextEntry.getSequenceId();
                            ls.mLocalID = 0;
                            nextEntry.setLocalId(0);
                            tryUpdateUserInfo(nextEntry);
                            P2P p2p = new P2P();
                            p2p.setId(lPeerUin);
							LocalNotificationManager.getInstance().NewMessageNotifyAction(nextEntry, p2p);
                            onP2pMessageReceived(lPeerUin, nextEntry);
                            checkDownFile(lPeerUin, nextEntry);

                            nextEntry.setGroupId(lPeerUin);
                            mChatStorage.createP2pChatEntry(nextEntry);
                            removeNotifyCache(lPeerUin, nextEntry);
                            nextEntry = findFirstNotifyCache(lPeerUin);
                    } else if (nextEntry.getPreviousSeqId() < ls.mSeqID) {
                        if (nextEntry.getPreviousSeqId() != 0) {
							if(listDupEntry == null){
								listDupEntry = new ArrayList<ChatEntry>();
							}
							listDupEntry.add(nextEntry);
							removeNotifyCache(lPeerUin, nextEntry);
							nextEntry = findFirstNotifyCache(lPeerUin);
                        } else if (nextEntry.getSequenceId() <= ls.mSeqID) {
							removeNotifyCache(lPeerUin, nextEntry);
							nextEntry = findFirstNotifyCache(lPeerUin);
                        } else {
                            break;
                        }
					} else{
                        break;
					}
                }
				
				if(listDupEntry != null && listDupEntry.size() > 0){
					for(ChatEntry ceu : listDupEntry){
						onP2pUpdateChatEntry(lPeerUin, ceu);
                }
				}

					// The gap tracker gets the new tracked sequence. If this peer still has cached
					// entries, a gap from tracking to the first cached entry is requested.
					mGapRequest.tryRemoveGapRequest(lPeerUin, ls.mSeqID);

					// This counts the cached lists of all peers; the peer lookup below handles a
					// peer with none.
					if (mNotifyCache.size() > 0) {
						nextEntry = findFirstNotifyCache(lPeerUin);
                    if (nextEntry != null) {
                        if (mGapRequest.tryAddGapRequest(lPeerUin, ls.mSeqID, nextEntry.getSequenceId())) {
                        mGapCount++;
						Log.d(TAG, "find msg gap:" + mGapCount + "/" + mTotalCount);
					}
                    }
				}
				Log.d(TAG, "group lastsewqid:" + ls.mSeqID);
            }
        } else {
			// A failed fetch shows every cached entry of the peer regardless of gaps.
			forceShowNotifyCache(lPeerUin, -1, -1);
			Log.d(TAG, "group lastseqid:" + ls.mSeqID);
        }
    }

				
	/**
	 * The side that is not the own account. Example: src 7, dst own id gives 7; src own id, dst 9
	 * gives 9. A chat with oneself yields the own id.
	 */
	private long getPeerUin(long lSrcUin, long lDstUin){
		return lSrcUin != mUin ? lSrcUin : lDstUin;
	}
	
	private void onP2pGetFile(long lPeerUin, long lSeqID, long lLocalID, String strFile) {
		if(mListener != null){
			mListener.onP2pGetFile(lPeerUin, lSeqID, lLocalID, strFile);
		}
	}

	private void onP2pUpdateChatEntry(long lPeerUin, ChatEntry updateEntry) {
		if(mListener != null){
			mListener.onP2pUpdateChatEntry(lPeerUin, updateEntry);
		}
	}
	
	private void onP2pSessionIn(User user) {
		if(mListener != null){
			mListener.onP2pSessionIn(user);
		}
	}

	private void onP2pBeforeSendMessage(long lPeerUin, ChatEntry chatEntry) {
		if(mListener != null){
			mListener.onP2pBeforeSendMessage(lPeerUin, chatEntry);
		}
	}

	/**
	 * Two chained single-message queries, ending at the read sequence and at the last sequence,
	 * give the auto id at each point. Both go to the listener. A failed or empty response at
	 * either step ends the chain silently.
	 */
	private void getUnReadMessageCount(final long lPeerUin, final long lUnReadSeqID, final long lLastSeqID){
		mNetManager.getMessageList(mUin, lPeerUin, 1, false, 0, lUnReadSeqID, new NetManagerResponseHandler(){
			@Override
			public void onGetMessageList(long lID, int nResult, long lSrcUin,
					long lDstUin, ArrayList<MessageItem> listMsgs, ArrayList<MessageItem> listMsgsMore) {
				super.onGetMessageList(lID, nResult, lSrcUin, lDstUin,
						listMsgs, listMsgsMore);
				
				if(ErrorCode.isResultFailed(nResult) || listMsgs.size() == 0){
					return;
				}
				
				final long lUnReadAutoID = listMsgs.get(0).getAutoID();
				// The second query uses the source and destination ids returned by the first.
				mNetManager.getMessageList(lSrcUin, lDstUin, 1, false, 0, lLastSeqID, new NetManagerResponseHandler(){
					@Override
					public void onGetMessageList(long lID, int nResult,
							long lSrcUin, long lDstUin,
							ArrayList<MessageItem> listMsgs,
							ArrayList<MessageItem> listMsgsMore) {
						super.onGetMessageList(lID, nResult, lSrcUin, lDstUin,
								listMsgs, listMsgsMore);
						
						if(ErrorCode.isResultFailed(nResult)){
							return;
						}
						
						long lPeerUin = getPeerUin(lSrcUin, lDstUin);
						if(listMsgs.size() == 0){
							return;
		}
		
						long lLastAutoID = listMsgs.get(0).getAutoID();
						
						fireOnGetUnReadMessageCount(lPeerUin, lUnReadAutoID, lLastAutoID, lUnReadSeqID, lLastSeqID);
	}
				});
			}
		});
	}
	
	private void fireOnGetUnReadMessageCount(long lGroupID, long lUnReadAutoID, long lLastAutoID, long lUnReadSeqID, long lLastSeqID) {
		if(mListener != null){
			mListener.onGetUnReadMessageCount(lGroupID, lUnReadAutoID, lLastAutoID, lUnReadSeqID, lLastSeqID);
		}
	}
	
	private void fireOnP2pMessageUpdate(List<LastSequenceInfo> listGroup) {
		if(mListener != null){
			mListener.onP2pMessageUpdate(listGroup);
		}
	}

	private void onP2pMessageReceived(long lPeerUin, ChatEntry chatEntry) {
		Log.d(TAG, "onP2pMessageReceived:" + lPeerUin);
		if(mListener != null){
			mListener.onP2pMessageReceived(lPeerUin, chatEntry);
		}
	}

	private void onP2pHistoryMessageReceived(long lPeerUin,  List<ChatEntry> chatEntry) {
		if(mListener != null){
			mListener.onP2pHistoryMessageReceived(lPeerUin, chatEntry);
		}
	}

	private void onP2pSendMessageResult(long lPeerUin, int nResult, long lRecID, long lSeqID, long lPreSeqID, long lAutoID, long lTime, long lOldSeqID, long lOldID) {
		if(mListener != null){
			mListener.onP2pSendMessageResult(lPeerUin, nResult, lRecID, lSeqID, lPreSeqID, lAutoID, lTime, lOldSeqID, lOldID);
		}
	}
	
	private void fireOnP2pSendMessageProgress(long lPeerUin, int nProgress, long lOldSeqID, long lOldLocalID) {
		if(mListener != null){
			mListener.onP2pSendMessageProgress(lPeerUin, nProgress, lOldSeqID, lOldLocalID);
		}
	}

	/**
	 * Sets each entry's previous sequence to the entry before it in the list. Example: 11, 12, 14
	 * get previous 11 for 12 and 12 for 14. The first entry takes its previous sequence from the
	 * stored row with the same record id, if one exists.
	 */
	private void updateLastSeqID(List<ChatEntry> listEntry){
		if (listEntry == null || listEntry.size() == 0) {
			return;
		}

		if (listEntry.size() > 1) {
			int nSize = listEntry.size();
			for (int i = 1; i < nSize; i++) {
				listEntry.get(i).setPreviousSeqId(listEntry.get(i - 1).getSequenceId());
			}
		}
		
		ChatEntry firstEntry = mChatStorage.getP2pChatEntryByRecordId(listEntry.get(0).getId());
		if(firstEntry != null){
			listEntry.get(0).setPreviousSeqId(firstEntry.getPreviousSeqId());
		}
	}

	/**
	 * Detaches the whole cached list of a peer; the caller owns the returned list.
	 */
	private List<ChatEntry> removeNotifyCacheList(long lPeerUin) {
		return mNotifyCache.remove(lPeerUin);
	}

    private List<ChatEntry> findNotifyCacheList(long lPeerUin) {
		return mNotifyCache.get(lPeerUin);
	}

    /**
     * Keeps each peer's cached list in ascending sequence order. Returns the sequence of the
     * cached entry it was placed after. It returns 0 for a new list, an insert at the front or an
     * already-cached sequence. Example: cache 12, 15 with 14 inserted gives 12, 14, 15 and returns
     * 12.
     */
    private long addNotifyCache(long lPeerUin, ChatEntry entry) {
		long lRet = 0;
		List<ChatEntry> list = mNotifyCache.get(lPeerUin);
    	if (list != null) {
    		boolean bUpdate = false;
    		ChatEntry preEntry = null;
    		Iterator<ChatEntry> iter = list.iterator();
    		while (iter.hasNext()) {
    			ChatEntry tmp = iter.next();
    			if (tmp.getSequenceId() < entry.getSequenceId()) {
    				preEntry = tmp;
    				continue;
                } else if (tmp.getSequenceId() == entry.getSequenceId()) {
                    // A duplicate only refreshes the cached previous sequence, and only if the new
                    // one is nonzero; the new entry is not added.
                    if (entry.getPreviousSeqId() != 0) {
                        tmp.setPreviousSeqId(entry.getPreviousSeqId());
					}
                    bUpdate = true;
					break;
				}
				break;				}
    		
    		if (preEntry != null) {
    			if (!bUpdate) {
                    list.add(list.indexOf(preEntry) + 1, entry);
                    lRet = preEntry.getSequenceId();
                }
            } else {
                if (!bUpdate) {
                	// Every list in mNotifyCache is created below as a LinkedList, so this cast
                	// holds.
                	LinkedList<ChatEntry> linkedList = (LinkedList<ChatEntry>) list;
                    linkedList.addFirst(entry);
                }
			}

		} else {
    		list = new LinkedList<ChatEntry>();
    		list.add(entry);
    		mNotifyCache.put(lPeerUin, list);
        }

		return lRet;
	}

    /**
     * The first cached entry has the lowest sequence, so it is the next candidate to show.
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
     * Matches by record id, not sequence. It removes only the first match and breaks at once, so
     * the for-each loop never advances after the removal.
     */
    private void removeNotifyCache(long lPeerUin, ChatEntry entry) {
		List<ChatEntry> list = mNotifyCache.get(lPeerUin);
		if (list != null) {
            for (ChatEntry e : list) {
                if (e.getId() == entry.getId()) {
					list.remove(e);
                    break;
				}
			}
		}
	}

	/**
	 * Only for a peer with no stored chat: it uses the cached user, or a bare user with the peer
	 * id plus icon and profile fetches. It fires session-in and saves the chat. Returns true only
	 * when a chat was added.
	 */
	private boolean tryAddNewSession(long lPeerUin){
		boolean bRet = false;
		if(!mChatStorage.isP2pChatExist(lPeerUin)){
			User user = mChatStorage.getUserInCache(lPeerUin);
			if(user == null){
				user = new User();
				user.setId(lPeerUin);
				tryUpdateUserInfo(lPeerUin);
            }
			onP2pSessionIn(user);
			List<User> arrUsers = new ArrayList<User>();
			arrUsers.add(user);
			mChatStorage.saveP2pChat(arrUsers);
			
			bRet = true;
        }
		return bRet;
	}

	/**
	 * Shows cached entries while their previous sequence equals tracking. Example: tracked 10 with
	 * cached entries (previous 10, seq 11), (previous 11, seq 12), (previous 13, seq 14) shows 11
	 * and 12. Tracking becomes 12, and a gap of 12..14 is requested.
	 */
	private void checkShowNotifyCache(long lPeerUin, LocalIDSeqID ls, P2P p2p){

		ChatEntry nextEntry = findFirstNotifyCache(lPeerUin);
		while (nextEntry != null) {
            if (nextEntry.getPreviousSeqId() == ls.mSeqID) {
				ls.mSeqID = nextEntry.getSequenceId();
				ls.mLocalID = 0;
				nextEntry.setLocalId(0);
				nextEntry.setGroupId(lPeerUin);
				// Names the local notification after the user returned here, or after the peer id
				// as text when none is returned.
				User userTmp = tryUpdateUserInfo(nextEntry);
				
				if(userTmp != null){
					p2p.setName(userTmp.getNickname());
				} else{
					p2p.setName(Long.toString(lPeerUin));
				}

				LocalNotificationManager.getInstance().NewMessageNotifyAction(nextEntry, p2p);
				onP2pMessageReceived(lPeerUin, nextEntry);
				checkDownFile(lPeerUin, nextEntry);
				mChatStorage.createP2pChatEntry(nextEntry);
				removeNotifyCache(lPeerUin, nextEntry);
				nextEntry = findFirstNotifyCache(lPeerUin);
            } else if (nextEntry.getPreviousSeqId() < ls.mSeqID) {
            	// Behind tracking with a nonzero previous sequence: dropped from the cache without
            	// any UI update, unlike the drain in onReceiveNotifyMessages.
            	if (nextEntry.getPreviousSeqId() != 0) {
					removeNotifyCache(lPeerUin, nextEntry);
					nextEntry = findFirstNotifyCache(lPeerUin);
                } else if (nextEntry.getSequenceId() <= ls.mSeqID) {
					removeNotifyCache(lPeerUin, nextEntry);
					nextEntry = findFirstNotifyCache(lPeerUin);
                } else {
                    break;
                }
			} else
                break;
		}

		mGapRequest.tryRemoveGapRequest(lPeerUin, ls.mSeqID);

		if (mNotifyCache.size() > 0) {
			nextEntry = findFirstNotifyCache(lPeerUin);
            if (nextEntry != null) {
                if (mGapRequest.tryAddGapRequest(lPeerUin, ls.mSeqID, nextEntry.getSequenceId())) {
                mGapCount++;
				}
            } else {
                Log.d("P2pChat", "all caches are shown");
            }
        }
	}

	/**
	 * Removes the peer's whole cached list and stores and announces every entry in list order,
	 * whatever gaps remain. Tracking is raised to the highest sequence seen and the gap tracker is
	 * updated.
	 */
	private void forceShowNotifyCache(long lPeerUin, long lStartSeq, long lEndSeq){
		LocalIDSeqID ls = getLocalIDSeqIDInfo(lPeerUin);
		List<ChatEntry> listEntry = removeNotifyCacheList(lPeerUin);
		if(listEntry != null){
			for(ChatEntry nextEntry : listEntry){
				nextEntry.setLocalId(0);
				nextEntry.setGroupId(lPeerUin);
                mChatStorage.createP2pChatEntry(nextEntry);

				tryUpdateUserInfo(nextEntry);
				checkDownFile(lPeerUin, nextEntry);
				if(ls.mSeqID < nextEntry.getSequenceId()){
					ls.mSeqID = nextEntry.getSequenceId();
					ls.mLocalID = 0;
					}

				onP2pMessageReceived(lPeerUin, nextEntry);
		}

			mGapRequest.tryRemoveGapRequest(lPeerUin, ls.mSeqID);
		}
	}
	
	/**
	 * A cached user is refreshed once its timestamp is old enough, with icon and profile fetched
	 * only if missing, and then saved with a new timestamp. An uncached user always triggers both
	 * fetches.
	 */
	private void tryUpdateUserInfo(long lUin){
		User user = mChatStorage.getUserInCache(lUin);
		if (user != null) {
			// Both values are in milliseconds, so the threshold of 86400 is about 86 seconds.
			if ((System.currentTimeMillis() - user.getTimeStamp()) > 86400L) {
				if (!User.isLogoExist(lUin)) {
					mNetManager.getUserIcon(user.getId(), null);
				}
				if (user.getNickname() == null || user.getNickname().equals("")) {
					UserInfoManager.getInstance().postGetUserInfoTask(user.getId(), null);
				}
				//重新设置缓存时间
				user.setTimeStamp(System.currentTimeMillis());

				List<User> listUser = new ArrayList<User> ();
				listUser.add(user);
				mChatStorage.saveUser(listUser);
			}
		} else {
			mNetManager.getUserIcon(lUin, null);
			UserInfoManager.getInstance().postGetUserInfoTask(lUin, null);
		}
	}
	
	/**
	 * Only entries sent by the own account are matched: the first local row with the same text and
	 * a nonzero local id is overwritten with the server entry. Example: a pending "hi" at local id
	 * 3 is replaced when the fetched "hi" arrives. Returns true so the caller does not create a
	 * second row.
	 */
	private boolean tryUpdateLocalEntry(List<ChatEntry> listDup,
			ChatEntry entry) {
		boolean bRet = false;
		if (listDup != null && entry.getUin() == mUin) {
		for (ChatEntry e : listDup) {
			if (e.getText().equals(entry.getText()) && e.getLocalId() != 0) {
					mChatStorage.updateP2PSendChatEntry(e.getSequenceId(), e.getLocalId(), entry);
				bRet = true;
					break;
            }
        }
    }
    return bRet;
}

	/**
	 * Reports one peer's last and read sequence as the same value, with type 1, and returns the
	 * network request id.
	 */
	public long setUserMessageUpdate(long lPeerUin, long lSeq) {
		List<LastSequenceInfo> listUser = new ArrayList<LastSequenceInfo>();
		LastSequenceInfo ls = new LastSequenceInfo();
		ls.setID(lPeerUin);
		ls.setLastSequence(lSeq);
		ls.setReadSequence(lSeq);
		ls.setType(1);
		listUser.add(ls);
		return mNetManager.setUserMessageUpdate(null, listUser);
	}

	/**
	 * Fetches message bodies in chunks of at most 200 ids, so 450 ids become requests of 200, 200
	 * and 50. If a chunk's request cannot be issued, the whole fetch ends as failed and the
	 * remaining chunks are not sent. The chunks are issued while holding the mapID2Count lock, so a
	 * callback on another thread waits until every chunk is registered and the map cannot become
	 * empty too early.
	 */
	private void getLargeNumberMessages(final long lMsgListID, final long lUinSrc, final long lUinDst,
                                         List<Long> recordIdList, List<Long> timeList,
                                         Map<Long, Long> idMap)
	{
        if (recordIdList == null || recordIdList.size() == 0) {
            return;
        }

        final List<ChatEntry> listAll = new ArrayList<ChatEntry>();

        final Map<Long, Integer> mapID2Count = new HashMap<Long, Integer>();

        int nPos = 0;
        synchronized (mapID2Count) {
            while (nPos < recordIdList.size()) {
				// Each chunk carries only its own record-to-sequence pairs.
				Map<Long, Long> mapRecID2SeqID = new HashMap<Long, Long>();
                int nTotal = recordIdList.size() - nPos;
                if(nTotal > 200){
                    nTotal = 200;
				            }
                // subList gives views backed by the caller's lists, so those lists must not change
                // while the chunk requests are built.
                List<Long> listID = recordIdList.subList(nPos, nPos + nTotal);
                List<Long> listTime = timeList.subList(nPos, nPos + nTotal);

                nPos += nTotal;

                for (int i = 0; i < listID.size(); i++) {
                    long lRecID = listID.get(i);
                    mapRecID2SeqID.put(lRecID, idMap.get(lRecID));
				            }
                            
                long lRet = -1;
                // The loop body never repeats: success breaks out and failure returns.
                do {
                    lRet = mNetManager.getMessages(lUinSrc, lUinDst, listID, listTime, mapRecID2SeqID,
                                                    new NetManagerResponseHandler() {

                    @Override
                    public void onReceiveMessages(long lID, int nResult, long lSrcUin, long lDstUin, List<ChatEntry> entry) {
                        super.onReceiveMessages(lID, nResult, lSrcUin, lDstUin, entry);
                        synchronized (mapID2Count) {
                            // An empty map means the fetch already ended through failure or
                            // completion, so late responses are ignored.
                            if (mapID2Count.size() == 0) {
								return;
							}
                            mapID2Count.remove(lID);
                            if (ErrorCode.isResultSuccess(nResult)) {
			// Entries are appended in the order responses arrive, not in chunk order.
			listAll.addAll(entry);
                            } else {
                                // One failed chunk clears the map, so delivery happens right away
                                // with the failed result, and later chunks are ignored.
                                mapID2Count.clear();
                            }
                            // The last pending chunk triggers delivery. The collected entries go
                            // into the set registered under the list request id and are routed by
                            // its type with this response's result.
                            if (mapID2Count.size() == 0) {
                                long lPeerUin = getPeerUin(lSrcUin, lDstUin);
                                LocalIDSeqID ls = getLocalIDSeqIDInfo(lPeerUin);

                                RequestMessageSet set = mMessageSetList.findRequestMessageSet(lMsgListID);
                                mMessageSetList.addMessageToSet(set, listAll);
                                if (set != null) {
                                    if (set.getRequestType() == RequestMessageSet.REQUEST_TYPE_HISTORY) {
                                        onReceiveHistoryMessages(lPeerUin, nResult, set, ls);
                                    } else if (set.getRequestType() == RequestMessageSet.REQUEST_TYPE_NOTIFY) {
                                        onReceiveNotifyMessages(lPeerUin, nResult, set, ls);
						}
                                } else {
                                    onP2pHistoryMessageReceived(lPeerUin, null);
						        }

                                mMessageSetList.removeReqeustMessageSet(set);
								Log.d(TAG, "onReceive end.");
                                        }
                                    }
                                }
                            });
                    
                    if(ErrorCode.isReturnSuccess(lRet)){
                        // Only the number of keys matters; the stored chunk size is never read.
                        mapID2Count.put(lRet, nTotal);
                        break;
							}
                    else {
                        Log.e(TAG, "ERRor!!!!!!!!!!!!!!!!!!!!");
                        // Responses already pending see an empty map and return early.
                        mapID2Count.clear();
                        long lPeerUin = getPeerUin(lUinSrc, lUinDst);
                        LocalIDSeqID ls = getLocalIDSeqIDInfo(lPeerUin);
                        RequestMessageSet set = mMessageSetList.findRequestMessageSet(lMsgListID);
                        if (set != null) {
                            if (set.getRequestType() == RequestMessageSet.REQUEST_TYPE_HISTORY) {
                                onReceiveHistoryMessages(lPeerUin, -1, set, ls);
                            } else if (set.getRequestType() == RequestMessageSet.REQUEST_TYPE_NOTIFY) {
                                onReceiveNotifyMessages(lPeerUin, -1, set, ls);
                            }
                        } else {
                            onP2pHistoryMessageReceived(lPeerUin, null);
                        }
                        mMessageSetList.removeReqeustMessageSet(set);
                        return;
                        }
					} while(ErrorCode.isReturnFailed(lRet));
                }
            }
                    
            }

	private void checkDownFile(final long lPeerUin, List<ChatEntry> listEntry){
		if(listEntry != null){
			for(ChatEntry e : listEntry){
				checkDownFile(lPeerUin, e);
			}
		}
	}
	
	/**
	 * Starts any download an entry needs, by payload type. Images and share thumbnails fetched by
	 * md5 are recorded in mRequestMap so onGetFiles can update the row. Audio is fetched over HTTP
	 * and renamed to its md5. Empty-body entries request their single sequence again. Entries that
	 * already have local text are skipped.
	 */
	public void checkDownFile(final long lPeerUin, final ChatEntry chatEntry){
		if(chatEntry == null){
			return;
		}
		if(chatEntry.getPayloadType() == ChatEntry.PayloadType.IMAGE && 
				(chatEntry.getText() == null || chatEntry.getText().equals("")) ){
			String strUrl = chatEntry.getUrl(ChatEntry.UrlType.ORIGINAL);
			if((strUrl == null || strUrl.equals("")) && chatEntry.getMd5() != null && !chatEntry.getMd5().equals("")){
				Log.d(TAG, "checkDownFile: " + chatEntry.getMd5());
				// Only in a chat with the own account is an existing md5.jpg reused instead of
				// downloaded.
				if(lPeerUin == mNetManager.getUin()){
				    String strFile = Constant.TEMP_STORAGE_PATH + chatEntry.getMd5() + ".jpg";
				    if(new File(strFile).exists()){
					    mChatStorage.updateP2pChatEntryFile(chatEntry.getSequenceId(), 
												chatEntry.getLocalId(), chatEntry.getMd5() + ".jpg", 
												chatEntry.getPayloadType().ordinal());
					    onP2pGetFile(lPeerUin, chatEntry.getSequenceId(), chatEntry.getLocalId(), 
						    		chatEntry.getMd5() + ".jpg");
					    return;
				    }
			    }
				if(mNetManager != null){
					long lRet = mNetManager.getFiles(mNetManager.getUin(), lPeerUin, chatEntry.getMd5(), null);
					// Only return values above 0 are recorded as pending downloads.
					if(lRet > 0){
						EntryFile ef = new EntryFile();
						ef.lSeqID = chatEntry.getSequenceId();
						ef.lLocalID = chatEntry.getLocalId();
						ef.mType = chatEntry.getPayloadType().ordinal();
						mRequestMap.addRequest(lRet, ef);
					}
				}
			}
		} else if (chatEntry.getPayloadType() == ChatEntry.PayloadType.AUDIO &&
				(chatEntry.getText() == null || chatEntry.getText().equals(""))) {
			// Audio needs both an md5 for the local name and an original URL to download from.
			if (chatEntry.getMd5() == null || chatEntry.getMd5().equals("") || 
					chatEntry.getUrl(ChatEntry.UrlType.ORIGINAL) == null || 
					chatEntry.getUrl(ChatEntry.UrlType.ORIGINAL).equals("")) {
				return;
			}

			if(lPeerUin == mNetManager.getUin()){
			    String strFile = Constant.TEMP_STORAGE_PATH + chatEntry.getMd5() + ".opus";
				File file = new File(strFile);
			    if(file.exists()){
			    	// The in-memory entry gets the full path, while storage and the listener get
			    	// only the file name.
			    	chatEntry.setText(strFile);

					Log.d("devlog", "checkDownFile " + chatEntry.getMd5() + " size=" + file.length());
				    mChatStorage.updateP2pChatEntryFile(chatEntry.getSequenceId(), 
							chatEntry.getLocalId(), chatEntry.getMd5() + ".opus", 
							chatEntry.getPayloadType().ordinal());
				    onP2pGetFile(lPeerUin, chatEntry.getSequenceId(), chatEntry.getLocalId(), 
					    		chatEntry.getMd5() + ".opus");
				    return;
			    }
		    }

			if (mNetManager != null) {
				// The HTTP download is posted as a task on the network wrapper. The response
				// handler writes the body to a file, which is moved into the temp directory.
				mNetManager.postTask(new Runnable() {
					@Override
					public void run() {
						mNetManager.httpGet(chatEntry.getUrl(ChatEntry.UrlType.ORIGINAL),
								null, new FileAsyncHttpResponseHandler(mContext) {
							@Override
							public void onFailure(int i, Header[] headers,
									Throwable throwable, File file) {
								Log.w(TAG, "failed to download audio!");
							}

							@Override
							public void onSuccess(int i, Header[] headers, File file) {
								File dir = new File(Constant.TEMP_STORAGE_PATH);
								if(!dir.exists()) {
									dir.mkdirs();
								}

								String newName = chatEntry.getMd5() + ".opus";
								File target = new File(Constant.TEMP_STORAGE_PATH + newName);
								// The target must resolve inside the temp directory before the
								// downloaded file is moved there.
								if(!isInTempStorage(target)) {
									Log.w(TAG, "invalid audio file name: " + newName);
									return;
								}
								// Storage and the listener are updated only if the rename
								// succeeds.
								if(file.renameTo(target)) {
									mChatStorage.updateP2pChatEntryFile(chatEntry.getSequenceId(),
											chatEntry.getLocalId(), newName, chatEntry.getPayloadType().ordinal());
									onP2pGetFile(lPeerUin, chatEntry.getSequenceId(),
											chatEntry.getLocalId(), newName);
								}
							}
						});
					}
				});
			}
		} else if (chatEntry.getPayloadType() == ChatEntry.PayloadType.SHARE) {
			ChatEntry.ShareObject so = chatEntry.getShareObject();
			if (so == null) {
				return;
			}
            String strUrl = so.getFileUrl();
            // A share thumbnail is downloaded only when there is no file URL, a thumb md5 exists
            // and no thumbnail path is set yet.
            if ((strUrl == null || strUrl.equals("")) &&
                    so.getThumbMd5() != null && !so.getThumbMd5().equals("")){
				if (so.getThumbnail() == null || so.getThumbnail().equals("")) {
					Log.d(TAG, "checkDownFile: " + so.getThumbMd5());
					if(mNetManager != null){
						long lRet = mNetManager.getFiles(mNetManager.getUin(), lPeerUin,
								so.getThumbMd5(), null);
						if(lRet > 0){
							EntryFile ef = new EntryFile();
							ef.lSeqID = chatEntry.getSequenceId();
							ef.lLocalID = chatEntry.getLocalId();
							ef.mType = chatEntry.getPayloadType().ordinal();
							mRequestMap.addRequest(lRet, ef);
						}
					}
				}
			}
		} else if(chatEntry.getPayloadType() == ChatEntry.PayloadType.EMPTY_BODY){
			// Requests exactly one message at this sequence as an empty-body set, handled by the
			// first branch of onReceiveMessages.
			long lRet =  mNetManager.getMessageList(mUin, lPeerUin, 1, false, 
					chatEntry.getSequenceId(), chatEntry.getSequenceId());
			
			if(ErrorCode.isReturnSuccess(lRet)){
				mMessageSetList.addReqeustMessageSet(lRet, chatEntry.getGroupId(), chatEntry.getSequenceId(),
						chatEntry.getSequenceId(), RequestMessageSet.REQUEST_TYPE_EMPTY);
			} else{
				Log.d(TAG, "Request long test failed");
			}
			
		}
	}

	/**
	 * Returns the peer's tracker and never null. A missing tracker is created from the newest
	 * stored entry's sequence, or 0, with local id 0. This needs mChatStorage to be attached.
	 */
	public LocalIDSeqID getLocalIDSeqIDInfo(long lUin){
		LocalIDSeqID ls = getLastSeqID(lUin);
		if(ls == null){
			ls = new LocalIDSeqID();
			ChatEntry lastEntry = mChatStorage.getTopChatEntry(lUin);
			if(lastEntry != null){
				ls.mSeqID = lastEntry.getSequenceId();
			} else{
				ls.mSeqID = 0;
			}
			ls.mLocalID = 0;
			putLastSeqID(lUin, ls);
		}
		return ls;
	}

	private void fireOnP2pMsgUpdateLoaded() {
		if(mListener != null){
			mListener.onP2pMsgUpdateLoaded();
		}
	}

	/**
	 * Compares canonical paths, so symbolic links and path segments are resolved first. The base
	 * gets a trailing separator so a sibling folder with the same prefix fails. Example: base
	 * /a/tmp rejects /a/tmp2/x. An IOException counts as outside.
	 */
	private static boolean isInTempStorage(File file) {
		try {
			String base = new File(Constant.TEMP_STORAGE_PATH).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The single listener all events go to; null means events are dropped.
	 */
	private P2pChatEventListener mListener;

	private NetManagerWrapper mNetManager;
	private List<ChatEntry> mSendCache = new ArrayList<ChatEntry>();
	//当前请求的集合及相关消息
	RequestMessageSetList mMessageSetList = new RequestMessageSetList();
	private GapRequest mGapRequest;
	/**
	 * Download request id mapped to the sequence id, local id and payload type of the entry being
	 * filled; filled by checkDownFile and consumed by onGetFiles.
	 */
	private RequestMap<EntryFile> mRequestMap = new RequestMap<EntryFile>();
	/**
	 * Gap and push counters used only in log lines.
	 */
	private long mGapCount;
	private long mTotalCount;
	
	// 发送中的请求ID与ChatEntry的映射集合
	private Map<Long, ChatEntry> mMapRequestID2ChatEntry = new TreeMap<Long, ChatEntry>();
	/**
	 * Request ids whose notify results are tallied in mGetMsgSucc; each is removed once counted.
	 */
	private List<Long> mReoprtList = new ArrayList<Long>();
	private long mGetMsgSucc;
	private long mGetMsgTotal;

	private ChatStorage mChatStorage;
	/**
	 * Peer id mapped to a LinkedList, in ascending sequence order, of received entries not yet
	 * shown because they do not link to the tracked sequence.
	 */
	private HashMap<Long, List<ChatEntry>> mNotifyCache = new HashMap<Long, List<ChatEntry>>();

}
