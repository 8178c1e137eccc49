package com.lannozo.superapp4doctor.network;
import android.util.Log;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.MessageItem;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses command responses, hands the results to the response listener and pushes change notices
 * to the notify listener.
 */
public class NetManager
		implements HttpAgent.OnHttpAgentListener, TcpAgent.OnTcpAgentListener, BaseAgent.OnAgentListener, NetStateReceiver.OnNetStateListener {

	/**
	 * getClass() makes a subclass log under its own name.
	 */
	private final String TAG = this.getClass().getSimpleName();

	private NetManagerNotifyHandler mNotifyListener;
	private NetManagerResponseHandler mResponseListener;

	/**
	 * Own user ID; parsed entries whose sender equals it are marked SEND, all others RECV. While
	 * it is still 0, entries from sender 0 count as SEND.
	 */
	private long mUin = 0;

	/**
	 * Any exception, including a bad cast of a content item, is caught and turns the result into
	 * -1. The listener then still gets the entries parsed before the failure, unless a retry takes
	 * over.
	 */
	private void onCmdReceiveGroupMessages(long lID, int nResult, JSONObject jsonObject) {

		int nRet = nResult;
		long lGroupID = 0;
		ArrayList<ChatEntry> listReturn = new ArrayList<>();

		try {
			if (0 == nResult) {
				nRet = jsonObject.getInt("r");
				lGroupID = optLong(jsonObject.get("g_i"));
				if (0 == nRet) {
					// The two arrays are parallel. The loop runs over the data array, so an ID
					// array shorter than it throws and fails the batch.
					JSONArray arrId = jsonObject.getJSONArray("r_i_l");
					JSONArray arrData = jsonObject.getJSONArray("r_d_l");
					int nArrLen = arrData.length();
					for (int i = 0; i < nArrLen; i++) {
						ChatEntry element = new ChatEntry();
						// Each data element is a JSON string, parsed again here.
						JSONObject jsonInfoData = new JSONObject(arrData.getString(i));
						element.setUin(optLong(jsonInfoData.get("u_u")));
						element.setId(optLong(arrId.get(i)));
						if (element.getUin() == this.mUin) {
							element.setMessageType(ChatEntry.MessageType.SEND);
						} else {
							element.setMessageType(ChatEntry.MessageType.RECV);
						}
						element.setPreviousSeqId(0);
						element.setGroupId(lGroupID);
						// This parser reads no time or sequence from the response, so these stay
						// 0.
						element.setTimestamp(0L);
						element.setSequenceId(0L);
						// Here "d" must be a nested object. The p2p parser also accepts it as a
						// string.
						JSONObject jsonMsgObject = jsonInfoData.getJSONObject("d");
						JSONArray jsonContentListArray = jsonMsgObject.getJSONArray("c_l");
						// Every content item overwrites the text and payload type, so the entry
						// keeps the last item's values.
						for (int j = 0; j < jsonContentListArray.length(); j++) {
							JSONObject jsonMsgOne = (JSONObject) jsonContentListArray.get(j);
							element.setText(jsonMsgOne.optString("c"));
							if (jsonMsgOne.getString("t").equals("txt")) {
								element.setPayloadType(ChatEntry.PayloadType.TEXT);
								dealAt(jsonMsgOne, element);
							} else if (jsonMsgOne.getString("t").equals("jpg")) {
								element.setPayloadType(ChatEntry.PayloadType.IMAGE);
								// "f_r_m" is required, and a missing one fails the batch. The
								// other file fields fall back to empty.
								element.setMd5(jsonMsgOne.getString("f_r_m"));
								element.setUrl(jsonMsgOne.optString("f_u"));
								element.setFileName(jsonMsgOne.optString("f_n"));
								// Width and height are read only when a size is present and
								// default to 0.
								if(jsonMsgOne.has("f_s")){
									ChatEntry.ImagePayloadInfo ipi = new ChatEntry.ImagePayloadInfo(jsonMsgOne.optInt("f_w"),
										jsonMsgOne.optInt("f_h"),jsonMsgOne.optInt("f_s"));
									element.setImagePayloadInfo(ipi);
								}
							} else if (jsonMsgOne.getString("t").equals("audio")) {
								Log.d(TAG, "onCmdReceviceGroupMessages audio");
								element.setPayloadType(ChatEntry.PayloadType.AUDIO);
								element.setMd5(jsonMsgOne.getString("f_r_m"));
								element.setUrl(jsonMsgOne.optString("f_u"));
							} else if (jsonMsgOne.getString("t").equals("share")) {
								JSONObject jsonShareObject = new JSONObject(jsonMsgOne.getString("o"));
								element.setPayloadType(ChatEntry.PayloadType.SHARE);
								// Missing share fields become empty strings here. The p2p parser
								// requires them.
								element.setShareObject(jsonShareObject.optString("title"),
										jsonShareObject.optString("brief"),
										jsonShareObject.optString("link"), "",
										jsonShareObject.optString("thumbnail"),
										jsonShareObject.optString("f_u") );
							} else if (jsonMsgOne.getString("t").equals("notice")) {
								element.setPayloadType(ChatEntry.PayloadType.CHANGE_NOTIFY);
								element.setShowType(jsonMsgOne.optInt("s"));

								long lCNSeqID = 0;
								// The sequence ID comes from the original request's parameters
								// (slot 3 here, slot 4 for p2p). It stays 0 when the map or the
								// entry is missing.
								Object[] objects = getRequestParam(lID);
								if(objects != null){
									Map<Long, Long> mapRecID2SeqID = (Map<Long, Long>)objects[3];
									if( mapRecID2SeqID != null ){
										Long lSID = mapRecID2SeqID.get(element.getId());
										if( lSID != null ){
											lCNSeqID = lSID;
										}
									}
								}

								if(jsonMsgOne.has("o")){
									// getString also returns a nested object as text, so "o" may
									// be a string or an object.
									JSONObject jsonChangeNotifyObject = new JSONObject(jsonMsgOne.getString("o"));
									if(jsonChangeNotifyObject.has("cmd")){
										element.setNotifyObject(lCNSeqID,
												jsonChangeNotifyObject.getString("cmd"),
												jsonMsgOne.getString("o"));
									} else {
										element.setNotifyObject(lCNSeqID, "", "");
									}
								}

								// Fires for every notice, even when "o" was absent and no notify
								// object was set here.
								if(null != mNotifyListener){
									mNotifyListener.onChangeNotify(element.getNotifyObject());
								}
							} else {
								element.setPayloadType(ChatEntry.PayloadType.UNKNOWN);
							}
						}

						listReturn.add(element);
					}

				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			FileLog.logError("Exception!!!" + e.getLocalizedMessage());
			nRet = -1;
		}finally {
			// Runs before the retry check, so each attempt is reported, retried or not.
			DataReport.requestEnd(lID, nRet);

			// The listener is keyed by getRequestID(lID), not by lID.
			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nRet, 5)) {
				if (null != mResponseListener){
					mResponseListener.onReceiveMessages(lOriginID, nRet, lGroupID, listReturn);
				}
			} else {
				// the request is being retried: nothing is reported or rethrown
				return;
			}
		}
	}

	private void onCmdReceiveP2pMessages(long lID, int nResult, JSONObject jsonObject) {

		int nRet = nResult;
		long lSrcUin = 0;
		long lDstUin = 0;

		ArrayList<ChatEntry> listReturn = new ArrayList<>();

		try {
			if (0 == nResult) {
				nRet = jsonObject.getInt("r");
				if (0 == nRet) {
					long lUinS = optLong(jsonObject.get("u_s"));
					long lUinB = optLong(jsonObject.get("u_b"));
					// When the first party is this user, the other party is reported as source and
					// this user as destination.
					if( lUinS == mUin) {
						lSrcUin = lUinB;
						lDstUin = lUinS;
					}else{
						lSrcUin = lUinS;
						lDstUin = lUinB;
					}

					JSONArray arrId = jsonObject.getJSONArray("r_i_l");
					JSONArray arrData = jsonObject.getJSONArray("r_d_l");
					int nArrLen = arrData.length();
					for (int i = 0; i < nArrLen; i++) {
						ChatEntry element = new ChatEntry();
						JSONObject jsonInfoData = new JSONObject(arrData.getString(i));
						element.setUin(optLong(jsonInfoData.get("u_f")));
						element.setId(optLong(arrId.get(i)));
						if (element.getUin() == this.mUin) {
							element.setMessageType(ChatEntry.MessageType.SEND);
						} else {
							element.setMessageType(ChatEntry.MessageType.RECV);
						}
						element.setPreviousSeqId(0);
						element.setGroupId(0);
						element.setTimestamp(0L);
						element.setSequenceId(0L);

						// "d" may be a JSON string or a nested object.
						JSONObject jsonMsgObject = new JSONObject(jsonInfoData.getString("d"));
						JSONArray jsonContentListArray = jsonMsgObject.getJSONArray("c_l");
						for (int j = 0; j < jsonContentListArray.length(); j++) {
							JSONObject jsonMsgOne = (JSONObject) jsonContentListArray.get(j);
							element.setText(jsonMsgOne.optString("c"));
							if (jsonMsgOne.getString("t").equals("txt")) {
								element.setPayloadType(ChatEntry.PayloadType.TEXT);
								dealAt(jsonMsgOne, element);
							} else if (jsonMsgOne.getString("t").equals("jpg")) {
								element.setPayloadType(ChatEntry.PayloadType.IMAGE);
								element.setMd5(jsonMsgOne.getString("f_r_m"));
								element.setUrl(jsonMsgOne.optString("f_u"));
								element.setFileName(jsonMsgOne.optString("f_n"));
								if(jsonMsgOne.has("f_s")){
									ChatEntry.ImagePayloadInfo ipi = new ChatEntry.ImagePayloadInfo(jsonMsgOne.optInt("f_w"),
										jsonMsgOne.optInt("f_h"),jsonMsgOne.optInt("f_s"));
									element.setImagePayloadInfo(ipi);
								}
							} else if (jsonMsgOne.getString("t").equals("audio")) {
								Log.d(TAG, "onCmdReceiveP2pMessages audio");
								element.setPayloadType(ChatEntry.PayloadType.AUDIO);
								element.setMd5(jsonMsgOne.getString("f_r_m"));
								element.setUrl(jsonMsgOne.optString("f_u"));
							} else if (jsonMsgOne.getString("t").equals("share")) {
								JSONObject jsonShareObject = new JSONObject(jsonMsgOne.getString("o"));
								element.setPayloadType(ChatEntry.PayloadType.SHARE);
								// Title, brief, link and thumbnail are required here. A missing
								// one fails the whole batch with -1.
								element.setShareObject(jsonShareObject.getString("title"),
										jsonShareObject.getString("brief"),
										jsonShareObject.getString("link"), "",
										jsonShareObject.getString("thumbnail"),
										jsonShareObject.optString("f_u") );
							} else if (jsonMsgOne.getString("t").equals("notice")) {
								element.setPayloadType(ChatEntry.PayloadType.CHANGE_NOTIFY);
								element.setShowType(jsonMsgOne.optInt("s"));

								if(jsonMsgOne.has("o")){
									long lCNSeqID = 0;
									Object[] objects = getRequestParam(lID);
									if(objects != null){
										Map<Long, Long> mapRecID2SeqID = (Map<Long, Long>)objects[4];
										if( mapRecID2SeqID != null ){
											Long lSID = mapRecID2SeqID.get(element.getId());
											if( lSID != null ){
												lCNSeqID = lSID;
											}
										}
									}

									// Here "o" must be a nested object, and its serialized form is
									// stored as the notice body.
									JSONObject jsonChangeNotifyObject = jsonMsgOne.getJSONObject("o");
									if(jsonChangeNotifyObject.has("cmd")) {
										element.setNotifyObject(lCNSeqID, jsonChangeNotifyObject.getString("cmd"),
												jsonMsgOne.getString("o"));
									}else{
										element.setNotifyObject(lCNSeqID, "", "");
									}
								}
								if(null != mNotifyListener){
									mNotifyListener.onChangeNotify(element.getNotifyObject());
								}
							} else {
								element.setPayloadType(ChatEntry.PayloadType.UNKNOWN);
							}
						}

						listReturn.add(element);
					}

				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			FileLog.logError("Exception!!!" + e.getLocalizedMessage());
			nRet = -1;
		}finally {
			DataReport.requestEnd(lID, nRet);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nRet, 4)) {
				if (null != mResponseListener){
					mResponseListener.onReceiveMessages(lOriginID, nRet, lSrcUin, lDstUin, listReturn);
				}
			} else {
				// the request is being retried: nothing is reported or rethrown
				return;
			}
		}
	}

	/**
	 * Only JSONException is caught here. A non-zero transport result skips parsing and reports
	 * empty lists with group ID 0.
	 */
	private void onCmdMsgList(long lID, int nResult, JSONObject jsonObject) {

		int nRet = nResult;
		ArrayList<MessageItem> listMsgs = new ArrayList<>();
		ArrayList<MessageItem> listMsgsMore = new ArrayList<>();
		long lGroupID = 0;

		if (0 == nResult) {
			try {
				nRet = jsonObject.getInt("r");
				if (0 == nRet) {
					// The group ID is optional and stays 0 for non-group lists.
					if (jsonObject.has("g_i")) {
						lGroupID = optLong(jsonObject.get("g_i"));
					}

					JSONArray arrID = jsonObject.getJSONArray("r_i_l");
					// Sequence and auto-ID arrays are parallel to the ID array and must be at
					// least as long, or parsing fails with -1 and partial lists.
					JSONArray arrSeq = jsonObject.getJSONArray("r_s_l");
					JSONArray arrAutoID = jsonObject.getJSONArray("r_m_n_l");
					if( arrID != null )
						Log.d("SA", "GetMsgList size:"+arrID.length());
					else
						Log.d("SA", "GetMsgList size is 0!!!");
					JSONArray arrTime = null;
					// Times are optional. Without them, the items keep their default time.
					if (jsonObject.has("r_t_l")) {
						arrTime = jsonObject.getJSONArray("r_t_l");
					}
					JSONArray arrMoreID = jsonObject.getJSONArray("m_i_l");
					JSONArray arrMoreTime = null;
					if (jsonObject.has("m_t_l")) {
						arrMoreTime = jsonObject.getJSONArray("m_t_l");
					}
					JSONArray arrMoreSeq = jsonObject.getJSONArray("m_s_l");
					JSONArray arrMoreAutoID = jsonObject.getJSONArray("m_m_n_l");

					for (int i = 0; i < arrID.length(); i++) {
						MessageItem digest = new MessageItem();

						digest.setRecID(optLong(arrID.get(i)));
						digest.setSeqID(optLong(arrSeq.get(i)));
						if (arrAutoID != null) {
							digest.setAutoID(optLong(arrAutoID.get(i)));
						}
						if (arrTime != null) {
							digest.setTime(optLong(arrTime.get(i)));
						}

						listMsgs.add(digest);
					}

					for (int i = 0; i < arrMoreID.length(); i++) {
						MessageItem digest = new MessageItem();

						digest.setRecID(optLong(arrMoreID.get(i)));
						digest.setSeqID(optLong(arrMoreSeq.get(i)));
						if (arrMoreAutoID != null) {
							digest.setAutoID(optLong(arrMoreAutoID.get(i)));
						}
						if (arrMoreTime != null) {
							digest.setTime(optLong(arrMoreTime.get(i)));
						}

						listMsgsMore.add(digest);
					}
				}
			} catch (JSONException e) {
				FileLog.logError("onHttpResult Key exception: " + e.getLocalizedMessage());
				nRet = -1;
			} finally {
				DataReport.requestEnd(lID, nRet);

				long lOriginID = getRequestID(lID);
				if (!checkRetry(lID, nRet, 7)) {
					if (null != mResponseListener) {
						mResponseListener.onGetMessageList(lOriginID, nRet, lGroupID, listMsgs, listMsgsMore);
					}
				} else {
					// the request is being retried: nothing is reported or rethrown
					return;
				}
			}
		} else {
			DataReport.requestEnd(lID, nRet);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nRet, 7)) {
				if (null != mResponseListener) {
					mResponseListener.onGetMessageList(lOriginID, nRet, lGroupID, listMsgs, listMsgsMore);
				}
			}
		}
	}
}
