package com.lannozo.superapp4doctor.network;

import android.util.Log;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.LastSequenceInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns server command results and pushes into data objects and listener callbacks. Every handler
 * reports the request to DataReport, even when parsing fails.
 */
public class NetManager implements HttpAgent.OnHttpAgentListener, TcpAgent.OnTcpAgentListener,
		BaseAgent.OnAgentListener,
		NetStateReceiver.OnNetStateListener {

	private final String TAG = getClass().getSimpleName();

	private NetManagerResponseHandler mResponseListener;
	private NetManagerNotifyHandler mNotifyListener;

	/**
	 * This is our own uin. Pushes compare sender uins against it to choose SEND or RECV and to
	 * find the peer, so it must be set before pushes arrive.
	 */
	private long mUin = 0;

	// set user message ack
	private void onCmdSetUserMessageUpdate(long lPendingID, int nResult, JSONObject data) {
		// A non-zero transport result is passed on as is, and the server's "r" field is not read.
		int nRet = nResult;
		if (nResult == 0) {
			try {
				nRet = data.getInt("r");
			} catch (JSONException e) {
				nRet = -1;
				FileLog.logError("Exception!!" + e.getLocalizedMessage());
			} finally {
				DataReport.requestEnd(lPendingID, nRet);
				if (checkRetry(lPendingID, nRet, 36)) {
					return;
				}
			}
		} else {
			DataReport.requestEnd(lPendingID, nRet);
			if (checkRetry(lPendingID, nRet, 36)) {
				return;
			}
		}

		return;
	}

	// user message push
	private void onCmdGetUserMessageUpdate(long lPendingID, int nResult, JSONObject data) {
		int nRet = nResult;
		// The lists exist before parsing, so the callback never gets null. After a JSONException
		// partway through, it gets the entries parsed so far together with nRet -1.
		List<LastSequenceInfo> groupInfos = new ArrayList<LastSequenceInfo>();
		List<LastSequenceInfo> userInfos = new ArrayList<LastSequenceInfo>();

		if (nResult == 0) {
			try {
				nRet = data.getInt("r");
				if (nRet == 0) {
					JSONArray groupInfoArray = data.getJSONArray("g_l");
					for (int i = 0; i < groupInfoArray.length(); i++) {
						JSONObject group = (JSONObject) groupInfoArray.get(i);

						LastSequenceInfo groupInfo = new LastSequenceInfo();
						// Group entries are type 0 and peer entries are type 1.
						groupInfo.setType(0);

						groupInfo.setID(optLong(group.get("g_i")));

						groupInfo.setLastSequence(optLong(group.get("l_s_i")));
						groupInfo.setReadSequence(optLong(group.get("s_s_i")));
						groupInfos.add(groupInfo);
					}

					JSONArray userInfoArray = data.getJSONArray("o_l");
					for (int i = 0; i < userInfoArray.length(); i++) {
						JSONObject user = (JSONObject) userInfoArray.get(i);

						LastSequenceInfo userInfo = new LastSequenceInfo();
						userInfo.setType(1);
						long suin = optLong(user.get("u_s"));
						long duin = optLong(user.get("u_b"));

						// the peer is whichever of the two uins is not ours
						if (suin == mUin) {
							userInfo.setID(duin);
						} else {
							userInfo.setID(suin);
						}
						userInfo.setLastSequence(optLong(user.get("l_s_i")));
						userInfo.setReadSequence(optLong(user.get("s_s_i")));
						userInfos.add(userInfo);
					}
				}
			} catch (JSONException e) {
				nRet = -1;
				FileLog.logError("Exception!!" + e.getLocalizedMessage());
			} finally {
				DataReport.requestEnd(lPendingID, nRet);
				// A true checkRetry ends the handler here, so the listener is called only when no
				// retry happens.
				long lOriginID = getRequestID(lPendingID);
				if (checkRetry(lPendingID, nRet, 31)) {
					return;
				}
				// This is inside finally, so the listener also hears about parse failures.
				if (mResponseListener != null)
					mResponseListener.onGetUserMessageUpdate(lOriginID, nRet, groupInfos, userInfos);
			}
		} else {
			DataReport.requestEnd(lPendingID, nRet);
			long lOriginID = getRequestID(lPendingID);
			if (checkRetry(lPendingID, nRet, 31)) {
				return;
			}
			if (mResponseListener != null)
				mResponseListener.onGetUserMessageUpdate(lOriginID, nRet, groupInfos, userInfos);
		}

		return;
	}

	// update group name
	private void onCmdUpdateGroupName(long lPendingID, int nResult, JSONObject data) {
		int nRet = nResult;
		if (nResult == 0) {
			try {
				nRet =  data.getInt("r");
			} catch (JSONException e) {
				nRet = -1;
				FileLog.logError("Exception!!" + e.getLocalizedMessage());
			} finally {
				DataReport.requestEnd(lPendingID, nRet);
				long lOriginID = getRequestID(lPendingID);
				if (checkRetry(lPendingID, nRet, 32)) {
					return;
				}
				if (mResponseListener != null)
					mResponseListener.onUpdateGroupName(lOriginID, nRet);
			}
		} else {
			DataReport.requestEnd(lPendingID, nRet);
			long lOriginID = getRequestID(lPendingID);
			if (checkRetry(lPendingID, nRet, 32)) {
				return;
			}
			if (mResponseListener != null)
				mResponseListener.onUpdateGroupName(lOriginID, nRet);
		}

		return;
	}

	// get group name  -- get group info
	private void onCmdGetGroupsName(long lPendingID, int nResult, JSONObject data) {
		int nRet = nResult;
		ArrayList<Group> groupInfos = new ArrayList<Group>();
		if (nResult == 0) {
			try {
				nRet = data.getInt("r");

				if (nRet == 0) {
					JSONArray groupInfoArray = data.getJSONArray("i_l");
					for (int i = 0; i < groupInfoArray.length(); i++) {
						JSONObject groupTmp = (JSONObject) groupInfoArray.get(i);

						long groupXciId = optLong(groupTmp.get("g_i"));
						// A cached Group is updated in place, so the cache sees the new values
						// right away. If a later getter throws, the setters before it stay
						// applied.
						Group groupInf = ChatStorage.instance().getGroupInCache(groupXciId);
						if (groupInf == null) {
							groupInf = new Group();
						}
						groupInf.setId(optLong(groupTmp.get("g_i")));
						groupInf.setName(groupTmp.getString("g_n"));
						groupInf.setGroupType(groupTmp.getInt("t"));
						groupInf.setCreateTime(optLong(groupTmp.get("g_t")));
						groupInf.setCreator(optLong(groupTmp.get("g_c")));
						groupInf.setLatestMessageSequence(optLong(groupTmp.get("l_s_i")));
						groupInfos.add(groupInf);
					}
				}
			} catch (JSONException e) {
				nRet = -1;
				FileLog.logError("Exception!!" + e.getLocalizedMessage());
			} finally {
				DataReport.requestEnd(lPendingID, nRet);
				long lOriginID = getRequestID(lPendingID);
				if (checkRetry(lPendingID, nRet, 24)) {
					return;
				}
				if (mResponseListener != null)
					mResponseListener.onGetGroupsName(lOriginID, nRet, groupInfos);
			}
		} else {
			DataReport.requestEnd(lPendingID, nRet);
			long lOriginID = getRequestID(lPendingID);
			if (checkRetry(lPendingID, nRet, 24)) {
				return;
			}
			if (mResponseListener != null)
				mResponseListener.onGetGroupsName(lOriginID, nRet, groupInfos);
		}

		return;
	}

	// 群消息
	private void onCmdGroupMsgPush(long lPendingID, int nResult, JSONObject data) {
		// The entry is built before any parsing, so the listener always gets one. It is empty on a
		// transport failure and partly filled after an exception.
		ChatEntry pushEntry = new ChatEntry();
		if (nResult == 0) {
			try {
				pushEntry.setGroupId(optLong(data.get("m_g_i")));

				pushEntry.setPreviousSeqId(optLong(data.get("m_l_s_i")));
				pushEntry.setId(optLong(data.get("m_r_i")));
				pushEntry.setSequenceId(optLong(data.get("m_s_i")));
				pushEntry.setTimestamp(optLong(data.get("m_t")));

				if (data.has("m_m_n"))
					pushEntry.setAutoID(optLong(data.get("m_m_n")));

				// The formatter is local because SimpleDateFormat is not thread-safe. It formats
				// in the device's default time zone.
				SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm");
				// m_t is in seconds. For example, 1500000000 s becomes 1500000000000 ms, and the
				// 1000L keeps the product in long.
				Date date = new Date(pushEntry.getTimestamp() * 1000L);
				String timeStr = sdf.format(date);
				pushEntry.setDate(timeStr);

				pushEntry.setUin(optLong(data.get("m_u_u")));
				if(pushEntry.getUin() == mUin){
					pushEntry.setMessageType(ChatEntry.MessageType.SEND);
				}else{
					pushEntry.setMessageType(ChatEntry.MessageType.RECV);
				}

				// getString throws when m_b is absent, and that case goes to the catch. Only an
				// empty string gives EMPTY_BODY.
				if (data.getString("m_b") == null || data.getString("m_b").equals("")) {
					Log.d("SA", "push null to service");
					pushEntry.setPayloadType(ChatEntry.PayloadType.EMPTY_BODY);
				} else {
					// The type stays UNKNOWN for an unrecognised "t" or when parsing fails before
					// a branch sets it.
					pushEntry.setPayloadType(ChatEntry.PayloadType.UNKNOWN);
					// m_b holds JSON as a string, and its "d" field is JSON as a string too. Only
					// the first element of c_l is used, and an empty c_l throws into the catch.
					JSONObject msg = new JSONObject(data.getString("m_b"));
					JSONObject content = new JSONObject(msg.getString("d"));
					JSONObject text = (JSONObject) content.getJSONArray("c_l").get(0);
					pushEntry.setText(text.optString("c"));
					if (text.getString("t").equals("txt")) {
						pushEntry.setPayloadType(ChatEntry.PayloadType.TEXT);
						//assemble group at
						dealAt(text, pushEntry);
					} else if (text.getString("t").equals("jpg")) {
						pushEntry.setPayloadType(ChatEntry.PayloadType.IMAGE);
						pushEntry.setMd5(text.getString("f_r_m"));
						pushEntry.setUrl(text.optString("f_u"));
						pushEntry.setFileName(text.optString("f_n"));

						// Dimensions are attached only when f_s is present. A missing f_w or f_h
						// becomes 0.
						if (text.has("f_s")) {
							ChatEntry.ImagePayloadInfo ipi = new ChatEntry.ImagePayloadInfo(text.optInt("f_w"),
									text.optInt("f_h"),
									text.optInt("f_s"));
							pushEntry.setImagePayloadInfo(ipi);
						}

					} else if (text.getString("t").equals("audio")) {
						Log.d(TAG, "onCmdGroupMsgPush audio");
						pushEntry.setPayloadType(ChatEntry.PayloadType.AUDIO);
						pushEntry.setUrl(text.optString("f_u"));
						pushEntry.setMd5(text.getString("f_r_m"));

					} else if (text.getString("t").equals("share")) {
						JSONObject shareObj = new JSONObject(text.getString("o"));
						pushEntry.setPayloadType(ChatEntry.PayloadType.SHARE);
						pushEntry.setMd5(text.getString("f_r_m"));
						pushEntry.setShareObject(shareObj.getString("title"), shareObj.getString("brief"),
								shareObj.getString("link"), "",
								shareObj.getString("thumbnail"), shareObj.optString("f_u"));

					}
					else if (text.getString("t").equals("notice")) {
						pushEntry.setPayloadType(ChatEntry.PayloadType.CHANGE_NOTIFY);
						pushEntry.setShowType(text.optInt("s"));

						// Without "o", setNotifyObject is never called, but the notify listener
						// below still runs with whatever the entry holds.
						if(text.has("o")){
							JSONObject detail = new JSONObject(text.getString("o"));
							if(detail.has("cmd")){
								// The raw "o" string is stored, not the parsed object.
								pushEntry.setNotifyObject(pushEntry.getSequenceId(), detail.getString("cmd"), text.getString("o"));
							}
							else{
								pushEntry.setNotifyObject(pushEntry.getSequenceId(), "", "");
							}
						}
						if (mNotifyListener != null) {
							mNotifyListener.onChangeNotify(pushEntry.getNotifyObject());
						}
					}
				}
			} catch (Exception e) {

				// The catch covers every Exception, including a failed cast. The partly built
				// entry is still pushed in finally.
				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
			} finally {
				// Pushes are reported without a result code.
				DataReport.requestEnd(lPendingID);
				if (mResponseListener != null) {
					Log.d("SA", "push notify to service");
					// Group pushes are keyed by group id. That id is 0 if m_g_i was never read.
					mResponseListener.onNotifyMessage(pushEntry.getGroupId(), pushEntry);
				}
			}
		} else {
			DataReport.requestEnd(lPendingID);
			// local callback
			if (mResponseListener != null) {
				Log.d("SA", "push notify to service");
				mResponseListener.onNotifyMessage(pushEntry.getGroupId(), pushEntry);
			}
		}

		return;
	}

	private void onCmdP2pMsgPush(long lPendingID, int nResult, JSONObject data) {
		ChatEntry pushEntry = new ChatEntry();
		// These stay 0 on a transport failure or an early parse failure, and the listener receives
		// them as they are.
		long suin = 0;
		long duin = 0;
		if (nResult == 0) {
			try {
				suin = optLong(data.get("m_u_f"));
				duin = optLong(data.get("m_u_t"));

				pushEntry.setUin(optLong(data.get("m_u_u")));

				long lPreviousSeqId = optLong(data.get("m_l_s_i"));
				// A negative previous sequence becomes 0, so -1 is stored as 0.
				if (lPreviousSeqId < 0) {
					lPreviousSeqId = 0;
				}
				pushEntry.setPreviousSeqId(lPreviousSeqId);
				pushEntry.setId(optLong(data.get("m_r_i")));
				pushEntry.setSequenceId(optLong(data.get("m_s_i")));
				pushEntry.setTimestamp(optLong(data.get("m_t")));

				if (data.has("m_m_n"))
					pushEntry.setAutoID(optLong(data.get("m_m_n")));

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date date = new Date(pushEntry.getTimestamp() * 1000L);
				String timeStr = sdf.format(date);
				pushEntry.setDate(timeStr);

				// The conversation id is the peer: the receiver when we sent the message,
				// otherwise the sender.
				if(suin == mUin){
					pushEntry.setMessageType(ChatEntry.MessageType.SEND);
					pushEntry.setGroupId(duin);
				}else{
					pushEntry.setMessageType(ChatEntry.MessageType.RECV);
					pushEntry.setGroupId(suin);
				}

				if (data.getString("m_b") == null || data.getString("m_b").equals("")) {
					Log.d("SA", "push null to service");
					pushEntry.setPayloadType(ChatEntry.PayloadType.EMPTY_BODY);
				} else {
					pushEntry.setPayloadType(ChatEntry.PayloadType.UNKNOWN);
					JSONObject msg = new JSONObject(data.getString("m_b"));
					JSONObject content = new JSONObject(msg.getString("d"));
					JSONObject text = (JSONObject) content.getJSONArray("c_l").get(0);
					pushEntry.setText(text.optString("c"));
					if (text.getString("t").equals("txt")) {
						pushEntry.setPayloadType(ChatEntry.PayloadType.TEXT);
						dealAt(text, pushEntry);
					} else if (text.getString("t").equals("jpg")) {
						pushEntry.setPayloadType(ChatEntry.PayloadType.IMAGE);
						String md5 = text.getString("f_r_m");
						pushEntry.setMd5(md5);
						pushEntry.setUrl(text.optString("f_u"));
						pushEntry.setFileName(text.optString("f_n"));

						if (text.has("f_s")) {
							ChatEntry.ImagePayloadInfo ipi = new ChatEntry.ImagePayloadInfo(text.optInt("f_w"),
									text.optInt("f_h"),
									text.optInt("f_s"));
							pushEntry.setImagePayloadInfo(ipi);
						}
					} else if (text.getString("t").equals("audio")) {
						pushEntry.setPayloadType(ChatEntry.PayloadType.AUDIO);
						String audioMd5 = text.getString("f_r_m");
						pushEntry.setUrl(text.optString("f_u"));
						pushEntry.setMd5(audioMd5);

					} else if (text.getString("t").equals("share")) {
						JSONObject shareObj = new JSONObject(text.getString("o"));
						pushEntry.setPayloadType(ChatEntry.PayloadType.SHARE);
						pushEntry.setShareObject(shareObj.getString("title"), shareObj.getString("brief"),
								shareObj.getString("link"), "",
								shareObj.getString("thumbnail"), shareObj.optString("f_u"));
						pushEntry.setUrl(text.optString("f_u"));
						pushEntry.setFileName(text.optString("f_n"));

					} else if (text.getString("t").equals("notice")) {
						pushEntry.setPayloadType(ChatEntry.PayloadType.CHANGE_NOTIFY);
						pushEntry.setShowType(text.optInt("s"));

						if(text.has("o")){
							JSONObject detail = new JSONObject(text.getString("o"));
							if(detail.has("cmd")){
								pushEntry.setNotifyObject(pushEntry.getSequenceId(), detail.getString("cmd"), text.getString("o"));
							}
							else{
								pushEntry.setNotifyObject(pushEntry.getSequenceId(), "", "");
							}
						}
						if (mNotifyListener != null) {
							mNotifyListener.onChangeNotify(pushEntry.getNotifyObject());
						}
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
			} finally {
				if (mResponseListener != null) {
					Log.d("SA", "push notify to service");
					// P2P pushes pass both raw uins instead of a conversation id.
					mResponseListener.onNotifyMessage(suin, duin, pushEntry);
				}
			}
		} else {
			// local callback
			if (mResponseListener != null) {
				Log.d("SA", "push notify to service");
				mResponseListener.onNotifyMessage(suin, duin, pushEntry);
			}
		}

		return;
	}

}
