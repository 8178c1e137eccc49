/*
 * Sends the app's requests to fixed HTTP endpoints through one shared asynchronous client and
 * tracks each request by a session ID taken from mRequestMap. There are two ways in. invoke()
 * looks up a Protocols entry for a Command, wraps its JSON into Base64 (optionally encrypted) form
 * parameters and posts them to the protocol's URL. The many named methods instead get finished
 * parameters from PacketHelper and post them to one of the class's endpoints. Both paths go
 * through sendRequest, whose handler removes the tracking entry, decodes the reply and reports the
 * outcome once: either through fireEventOnInvoke with the protocol's parsed result, or to
 * OnHttpAgentListener with a command code and JSONObject. init must run before any request, and
 * setKeyPair after login replaces the bootstrap credentials init installs.
 */
package com.lannozo.superapp4doctor.network;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.tencent.qhcommlib.utils.FileLog;
import com.tencent.qhcommlib.utils.FileUtils;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.Comment;
import com.lannozo.superapp4doctor.data.FileItem;
import com.lannozo.superapp4doctor.data.LastSequenceInfo;
import com.lannozo.superapp4doctor.data.RegistrationComment;
import com.lannozo.superapp4doctor.data.RegistrationInfo;
import com.lannozo.superapp4doctor.data.RegistrationPatientInfo;
import com.lannozo.superapp4doctor.data.UpdateTimeStamp;
import com.lannozo.superapp4doctor.data.UserAddress;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.data.UserInfo;
import com.lannozo.superapp4doctor.network.PacketHelper.PacketInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Http上传、下载、post请求封装
 * 
 */
public class HttpAgent extends BaseAgent {
	/**
	 * Computed at run time from the concrete class, so an instance of a subclass would carry the
	 * subclass's simple name.
	 */
	private String TAG = getClass().getSimpleName();
	
	/**
	 * Static, so every HttpAgent instance and the postRequest/getRequest pass-throughs share one
	 * client and its thread pool; this is why uninit's cancelAllRequests stops requests started by
	 * any of them.
	 */
	private static AsyncHttpClient msHttpClient = new AsyncHttpClient();
	
	/**
	 * Supplies the Looper that sendRequest's response handler is bound to, so onSuccess and
	 * onFailure run on that handler's thread; it is set only by init and must be present before
	 * any tracked request is sent.
	 */
	private Handler mHandler;
	/**
	 * Builds the parameters for every named request method and decodes every tracked reply; it
	 * receives the same uin, key and AES type as the base class through setKeyPair, plus the
	 * session token.
	 */
	private PacketHelper mPacketHelper;
	
	/**
	 * Default endpoint for group, friend, message, notice, file, icon, user-profile and account
	 * requests; the registration, comment, search and configure families each post to their own
	 * endpoint below, while invoke() uses the URL held in the protocol's properties instead.
	 */
	private final String REQUEST_URL = "http://api.example/user00/zz.php";
	private final String REGISTRATION_URL = "http://api.example/user00/jh.php";
	private final String COMMENT_URL = "http://api.example/user00/cmt.php";
	private final String SEARCH_URL = "http://api.example/user00/search.php";
	private final String CONFIGURE_URL = "http://api.example/user00/conf.php";
	
	/**
	 * Pending tracked requests keyed by session ID, and also the source of every session ID
	 * through getNextID, including downloadFile's. An entry is added only after a non-null handle
	 * comes back, and removed by onSuccess, onFailure or cancelRequest. Null until init runs.
	 */
	private RequestMap<RequestData> mRequestMap;
	
	/**
	 * Receives results for entries that are not routed through a Protocols handler: when
	 * isSupported rejects the entry's Command, or when the reply finds no entry in mRequestMap.
	 * Nothing checks for it being set except the callbacks, which skip reporting when it is null.
	 */
	private OnHttpAgentListener mResponseListener;
	
	/**
	 * Leaves mRequestMap null, so init must run before any request method, cancelRequest or
	 * uninit, all of which dereference it.
	 */
	public HttpAgent() {
		mPacketHelper = new PacketHelper();
		mRequestMap = null;
	}
	
	public void setHttpAgentListener(OnHttpAgentListener listener) {
		mResponseListener = listener;
	}

	/**
	 * Pushes the logged-in identity into both places that need it: the base state that
	 * requestHttpPacket reads through getUin and getToken, and mPacketHelper, which builds the
	 * named requests. Calling it after init replaces the bootstrap key pair that init installs.
	 */
	@Override
	public void setKeyPair(long lUin, String strKey, int nAesType, String strToken) {
		super.setKeyPair(lUin, strKey,nAesType, strToken);
		mPacketHelper.setKeyPair(lUin, strKey, nAesType);
		mPacketHelper.setToken(strToken);
	}

	/**
	 * Synchronized against uninit. Installs a fixed bootstrap key pair with uin 0 and AES type 1
	 * so packets can be built before a real login calls setKeyPair, switches the helper to HTTP
	 * mode, creates a fresh request map and stores the handler. Always returns true; calling it
	 * again replaces the old map without cancelling the requests it held.
	 */
	public boolean init(Handler handler) {
		synchronized (this) {
			mPacketHelper.setKeyPair(0L, "YOUR_AES_KEY_16B", 1);
			
			mPacketHelper.init(PacketHelper.HTTP_MODE);
			mRequestMap = new RequestMap<RequestData>();
			mHandler = handler;
			if(mRequestMap != null) {
				mRequestMap.init();
			}
			
			return true;
		}
		
	}

	/**
	 * Cancels every request on the shared static client, including those of other instances and of
	 * postRequest/getRequest, then empties the map, so any callback that still arrives for these
	 * IDs finds no entry and can only report to the listener with nCmd 0.
	 */
	public void uninit() {
		synchronized (this) {
			msHttpClient.cancelAllRequests(true);
			mRequestMap.clearRequest();
		}
		
	}
	
	/**
	 * Removes the entry first and then cancels its handle with interruption allowed. Returns false
	 * when the ID is unknown, already finished (both callbacks remove the entry) or came from
	 * downloadFile, whose handle is never stored in mRequestMap.
	 */
	public boolean cancelRequest(long lID) {
		boolean bRet = false;
		RequestData rd = mRequestMap.removeRequest(lID);
		if(rd != null) {
			bRet = rd.mRequestHandle.cancel(true);
		}
		return bRet;
	}

	/**
	 * Only the default and HTTP transport modes are handled by this agent.
	 */
	@Override
	public boolean onSupported(Protocols.Mode mode) {
		return (mode == Protocols.Mode.DEFAULT_MODE || mode == Protocols.Mode.HTTP_MODE);
	}
	
	
	
	/**
	 * A download Command takes obj[0] as the URL; any other Command is looked up in ProtocolSet,
	 * serialized by protocol.request(obj), wrapped by requestHttpPacket and posted to the
	 * protocol's own URL. Returns the session ID, or -1 when no protocol exists, sendRequest gives
	 * no handle, or an OutOfMemoryError is thrown while sending.
	 */
	public long invoke(Command cmd, Object... obj) {
		long lSessionID = -1;

		// Command is an enum, so this matches CMD_DOWNLOAD_FILE alone; obj must then hold at least
		// one element, and its first element must be a String, or the cast or index throws.
		if(cmd.equals(Command.CMD_DOWNLOAD_FILE)) {           //文件下载

			lSessionID = downloadFile((String) obj[0]);
		}

		else {
			Protocols protocol = ProtocolSet.instance().getProtocol(cmd);
		
			if(protocol == null) {
				return -1;
			}
			
			// Taken before sending because requestHttpPacket writes it into the session parameter
			// and sendRequest's handler later looks the entry up by this same ID.
			lSessionID = mRequestMap.getNextID();     //获得当前调用接口在系统中的序号
			
			// The cast requires every protocol's request method to return a String; that string
			// becomes the JSON payload wrapped below.
			String strData = (String)protocol.request(obj);
			
			RequestParams params = requestHttpPacket(lSessionID,cmd, strData);     //构建基于HTTP 协议的请求参数
			
			try {
				RequestHandle handle = sendRequest(lSessionID, params, protocol.getProperties().getUrl());
				if(handle != null) {
					RequestData data = new RequestData();
					// Both forms are stored: the ordinal is the nCmd a listener would receive, and
					// mCommand lets the callbacks hand the reply back to this protocol's response
					// parser when isSupported accepts it.
					data.mCmd = cmd.ordinal();
					data.mCommand = cmd;
					data.mSessionID = lSessionID;
					data.mRequestHandle = handle;
					mRequestMap.addRequest(lSessionID, data);
					return lSessionID;
				}
			} catch(OutOfMemoryError oome) {
				
			} finally {
				
			}
			
			// Reached when no handle came back or an OutOfMemoryError was swallowed above; the
			// entry was never added, so the caller gets -1 and nothing will be reported for this
			// ID.
			lSessionID = -1;
		}
		
		return lSessionID;
	}
	
	/**
	 * 根据请求ID号、请求命令字以及Json包数据构造Http请求的请求参数
	 * @param lID 请求ID号
	 * @param cmd 请求命令字
	 * @param strJsonData json包数据字符串
	 * @return 返回请求参数
	 */
	public RequestParams requestHttpPacket(long lID, Command cmd, String strJsonData) {
		RequestParams params = new RequestParams();
		try {
			String strData;
			// With encryption on, the platform-charset bytes are encrypted and then
			// Base64-encoded; otherwise they are only Base64-encoded, so the payload parameter is
			// always text. A null strJsonData throws here, inside the try, before any parameter is
			// put.
			if(isNeedEncrypt()) {
				strData = getBase64(encryptData(strJsonData.getBytes()));
			} else {
				strData = getBase64(strJsonData.getBytes());
			}
			// |z is always 0 and |s carries the session ID; |a_t mirrors isNeedEncrypt as 1 or 0
			// so it always agrees with how |d was produced just above, and |u_u and |w_t carry the
			// identity set through setKeyPair.
			params.put("|z", 0);
			params.put("|s", lID);
			params.put("|a_t", isNeedEncrypt() ? 1 : 0);
			params.put("|u_u", getUin());
			params.put("|w_t", getToken());

			params.put("|c", cmd.getValue());
			params.put("|d", strData);
		} catch(Exception e) {
			FileLog.logError("Exception!! when fill param");
			FileLog.logError(e.getLocalizedMessage());
		}
		return params;
	}
	
	/**
	 * 文件下载
	 * @param strUrl 文件链接
	 * @return 任务序列号，返回-1表示下载失败
	 */
	private long downloadFile(String strUrl) {
		
		// Shares the ID sequence with tracked requests, but the download is never added to
		// mRequestMap; its outcome is reported only through fireEventOnProgress and
		// fireEventOnInvoke. Declared final so the anonymous handler can capture it.
		final long lDownloadID = mRequestMap.getNextID();
		
		File dir = new File(Constant.TEMP_STORAGE_PATH);
		// Ensures the temp directory exists; if it still does not, createTempFile below throws
		// IOException, which is logged and ends in -1.
		FileUtils.mkdirs(dir);
		
		try {
			// createTempFile picks a name that does not yet exist in dir, so parallel downloads
			// each get their own target file.
			File tempFile = File.createTempFile("temp_", "_downloaded", dir);

			RequestHandle handle = msHttpClient.get(strUrl, new FileAsyncHttpResponseHandler(tempFile){
				
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					super.onProgress(bytesWritten, totalSize);
					// The percentage is computed in long because bytesWritten × 100 overflows int
					// past about 21 MB (30,000,000 × 100 = 3,000,000,000). Example: 512 of 2048
					// bytes gives 51200 / 2048 = 25. An unknown or zero total reports 0 instead of
					// dividing by zero.
					int nProgress = totalSize > 0 ? (int)(bytesWritten * 100L / totalSize) : 0;
					fireEventOnProgress(lDownloadID, nProgress);
				}
			
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, File file) {
					// A failed download reports result -1 with an empty string in place of the
					// path.
					fireEventOnInvoke(lDownloadID, -1, Command.CMD_DOWNLOAD_FILE, "");
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, File file) {
					// Success reports 0 and the path of the temp file holding the body; nothing in
					// this class deletes that file afterwards.
					fireEventOnInvoke(lDownloadID, 0, Command.CMD_DOWNLOAD_FILE, file.getPath());
				}
			});
			
			// A non-null handle means the GET was queued; otherwise, or when the temp file could
			// not be created, the method returns -1.
			if(handle != null) {
				return lDownloadID;
			}
		} catch (IOException e) {
			FileLog.logError("exception: " + e.getLocalizedMessage());
		}
		
		return -1;
	}
	
	/**
	 * 批量检查群成员是否更新信息
	 * @param lGroupID 群ID
	 * @param lTimeStamp 群成员信息修改的最后时间戳
	 * @return 任务序列号
	 */
	public long checkGroupMemberInfoUpdate(long lGroupID, long lTimeStamp) {
		// Same steps as every named request below: take an ID, let PacketHelper build the form,
		// post it, and only for a non-null handle record an entry tagged with a PacketHelper code;
		// onSuccess uses that code to choose binary decoding and passes it to the listener.
		// Returns -1 when the post gave no handle or threw OutOfMemoryError.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestCheckGroupMemberInfoUpdate(lSessionID, lGroupID, lTimeStamp);
		
		try {
			// pi is used without a check, so PacketHelper must return a PacketInfo; a null
			// parameter set makes sendRequest return null and this method return -1.
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				// mCommand stays null here, unlike in invoke(), so how the reply is routed in
				// onSuccess and onFailure depends on what isSupported answers for that value.
				data.mCmd = PacketHelper.CODE_CHECK_GROUP_MEMBER_INFO_UPDATE;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 批量获取群成员信息
	 * @param lGroupID 群ID
	 * @param includeMoreUins uin列表
	 * @return 任务序列号
	 */
	public long getGroupMemberInfo(long lGroupID, List<Long> includeMoreUins) {
		// The uin list is handed to PacketHelper as given and the entry is tagged
		// CODE_GET_GROUP_MEMBER_INFO, the nCmd the listener sees unless the reply names another
		// command.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetGroupMemberInfo(lSessionID, lGroupID, includeMoreUins);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_GET_GROUP_MEMBER_INFO;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		
		return -1;
	}
	
	/**
	 * 查询注册配置项
	 * @param lUin 进行查询的doctor账号uin
	 * @return 任务序列号
	 */
	public long queryRegistrationConfigure(long lUin) {
		// Posts to REGISTRATION_URL, like the other registration queries and queryFeeling, rather
		// than to REQUEST_URL.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestQueryRegistrationConfigure(lSessionID, lUin);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REGISTRATION_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_QUERY_REGISTRATION_CONFIGURE;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 更新用户群内名字
	 * @param lGroupID 群ID
	 * @param lUin 用户账号uin
	 * @param strUserName 在该群中的新的名字
	 * @return 任务序列号
	 */
	public long updateUserGroupName(long lGroupID, long lUin, String strUserName) {
		// The new name is forwarded to PacketHelper as given, with no null or length check here;
		// the tag is CODE_UPDATE_USER_GROUP_NAME.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestUpdateUserGroupName(lSessionID, lGroupID, lUin, strUserName);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_UPDATE_USER_GROUP_NAME;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 查询加群申请消息
	 * @param listObjectID 索引下标
	 * @return 任务序列号
	 */
	public long queryJoinGroupRequest(List<Long> listObjectID) {
		// All requested join-request object IDs go out in one packet and come back under one
		// session ID tagged CODE_QUERY_JOIN_GROUP_REQUEST.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestQueryJoinGroupRequest(lSessionID, listObjectID);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_QUERY_JOIN_GROUP_REQUEST;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 加群审核
	 * @param lGroupID 需要加入的群ID
	 * @param lUin 当前申请加群的对象ID
	 * @return 任务序列号
	 */
	public long joinGroupVerify(long lGroupID, long lUin) {
		// Verification of a join by lUin into lGroupID, tagged CODE_JOIN_GROUP_VERIFY so its reply
		// is told apart from the submit variant below.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestJoinGroupVerify(lSessionID, lGroupID, lUin);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_JOIN_GROUP_VERIFY;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 提交加群信息
	 * @param lGroupID 需要加入的群ID
	 * @param lUin 当前申请加群的用户uin
	 * @param strReason 申请加群的附加信息
	 * @return 任务序列号
	 */
	public long submitJoinGroupVerify(long lGroupID, long lUin, String strReason) {
		// Differs from joinGroupVerify by the reason text and by the CODE_SUBMIT_JOIN_GROUP_VERIFY
		// tag, which is how a listener tells the two replies apart through nCmd.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestSubmitJoinGroupVerify(lSessionID, lGroupID, lUin, strReason);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_SUBMIT_JOIN_GROUP_VERIFY;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 处理加群请求
	 * @param lObjectID 请求ID
	 * @param nStatus 处理操作
	 * @param strDesc 附加说明
	 * @return 任务序列号
	 */
	public long disposeJoinGroupRequest(long lObjectID, int nStatus, String strDesc) {
		// nStatus and strDesc are passed to PacketHelper unchecked; the tag
		// CODE_DISPOSE_JOIN_GROUP_REQUEST identifies the reply.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestDisposeJoinGroupRequest(lSessionID, lObjectID, nStatus, strDesc);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_DISPOSE_JOIN_GROUP_REQUEST;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 搜索用户
	 * @param strContent 搜索内容
	 * @param nType 搜索条件类型
	 * @return 任务序列号
	 */
	public long searchUser(String strContent, int nType) {
		// The only request posted to SEARCH_URL; strContent and nType are forwarded unchecked to
		// PacketHelper.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestSearchUser(lSessionID, strContent, nType);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), SEARCH_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_SEARCH_USER;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 查询医生感谢数
	 * @param lDoctorUin 需要查询的医生账号uin
	 * @param lBeginTime 查询的起始时间戳
	 * @param lEndTime 查询的结束时间戳
	 * @return 任务序列号
	 */
	public long queryFeeling(long lDoctorUin, long lBeginTime, long lEndTime) {
		// Posts to REGISTRATION_URL rather than an endpoint of its own; the time range is passed
		// as given, with no check that the begin time precedes the end time.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestQueryFeeling(lSessionID, lDoctorUin, lBeginTime, lEndTime);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REGISTRATION_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_QUERY_FEELING_BY_DOCTOR;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 添加配置存储
	 * @param strKey 存储键值
	 * @param strData 存储数据
	 * @return 任务序列号
	 */
	public long addConfigure(String strKey, String strData) {
		// Every configure call posts to CONFIGURE_URL; this one stores strData under strKey and is
		// tagged CODE_ADD_CONFIGURE.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestAddConfigure(lSessionID, strKey, strData);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), CONFIGURE_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_ADD_CONFIGURE;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 查询配置存储，根据版本号
	 * @param strKey 存储键值
	 * @param lVersion 版本号
	 * @return 任务序列号
	 */
	public long queryConfigure(String strKey, long lVersion) {
		// Versioned overload, tagged CODE_QUERY_CONFIGURE_BY_VERSION so its reply is
		// distinguishable from that of the key-only queryConfigure below.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestQueryConfigure(lSessionID, strKey, lVersion);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), CONFIGURE_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_QUERY_CONFIGURE_BY_VERSION;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 查询配置存储
	 * @param strKey 存储键值
	 * @return 任务序列号
	 */
	public long queryConfigure(String strKey) {
		// Key-only overload, tagged CODE_QUERY_CONFIGURE; it uses the PacketHelper overload
		// without a version.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestQueryConfigure(lSessionID, strKey);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), CONFIGURE_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_QUERY_CONFIGURE;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 更新配置存储
	 * @param strKey 存储键值
	 * @param strData 存储数据
	 * @param lVersion 版本号
	 * @return 任务序列号
	 */
	public long updateConfigure(String strKey, String strData, long lVersion) {
		// Key, data and version travel in one packet to CONFIGURE_URL, tagged
		// CODE_UPDATE_CONFIGURE.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestUpdateConfigure(lSessionID, strKey, strData, lVersion);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), CONFIGURE_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_UPDATE_CONFIGURE;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 添加好友
	 * @param lFriendUin 被添加好友的uin
	 * @param strInfo 用户输入的附加信息
	 * @return 任务序列号
	 */
	public long addFriend(long lFriendUin, String strInfo) {
		// Friend requests go to REQUEST_URL; strInfo is forwarded exactly as entered, tagged
		// CODE_ADD_FRIEND.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestAddFriend(lSessionID, lFriendUin, strInfo);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_ADD_FRIEND;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 同意加好友
	 * @param lFriendUin 需要同意加好友的uin
	 * @param strToken token
	 * @return 任务序列号
	 */
	public long agreeFriend(long lFriendUin, String strToken) {
		// strToken here is a per-call argument passed to PacketHelper, separate from the session
		// token installed by setKeyPair.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestAgreeFriend(lSessionID, lFriendUin, strToken);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_AGREE_FRIEND;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 删除好友
	 * @param lFriendUin 需要删除的好友的uin
	 * @return 任务序列号
	 */
	public long deleteFriend(long lFriendUin) {
		// Only the friend's uin is sent; the reply is tagged CODE_DELETE_FRIEND.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestDeleteFriend(lSessionID, lFriendUin);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_DELETE_FRIEND;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 查询好友关系
	 * @param lFriendUin 好友的uin
	 * @param lTimeStamp 时间戳
	 * @return 任务序列号
	 */
	public long queryFriend(long lFriendUin, long lTimeStamp) {
		// The timestamp is forwarded together with the friend uin; tag CODE_QUERY_FRIEND.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestQueryFriend(lSessionID, lFriendUin, lTimeStamp);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_QUERY_FRIEND;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 添加评论
	 * @param info 需要添加的评论数据
	 * @return 任务序列号
	 */
	public long addComment(Comment info) {
		// Comment writes and queries all post to COMMENT_URL; PacketHelper builds the packet from
		// the whole Comment object.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestAddComment(lSessionID, info);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), COMMENT_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_ADD_COMMENT;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 更新评论
	 * @param info 需要更新的评论数据
	 * @return 任务序列号
	 */
	public long updateComment(Comment info) {
		// Same endpoint and object type as addComment; only the PacketHelper call and the
		// CODE_UPDATE_COMMENT tag differ.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestUpdateComment(lSessionID, info);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), COMMENT_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_UPDATE_COMMENT;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 查询评论(指定对象)
	 * @param listObjectID 评论对象ID
	 * @param nBegin 起始点
	 * @param nMaxNum 需要获取数量
	 * @param nSortType 排序方式
	 * @param listStatus 评论状态列表
	 * @return 任务序列号
	 */
	public long queryComment(List<String> listObjectID, int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus) {
		// The four queryComment overloads differ in which PacketHelper overload builds the filter
		// and in their tag. This one filters by object IDs alone (CODE_QUERY_COMMENT_BY_OBJECT);
		// nBegin, nMaxNum, nSortType and listStatus are passed on as given.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestQueryComment(lSessionID, listObjectID, nBegin, nMaxNum, nSortType, listStatus);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), COMMENT_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_QUERY_COMMENT_BY_OBJECT;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 查询评论(指定对象)
	 * @param listObjectID 评论对象ID
	 * @param lPublisher 发表人ID
	 * @param strUniqueKey 唯一键值
	 * @param nBegin 起始点
	 * @param nMaxNum 需要获取数量
	 * @param nSortType 排序方式
	 * @param listStatus 评论状态列表
	 * @return 任务序列号
	 */
	public long queryComment(List<String> listObjectID, long lPublisher, String strUniqueKey, int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus) {
		// Adds publisher and unique key to the object-ID filter; tag
		// CODE_QUERY_COMMENT_BY_PUBLISHER_UNIQUE.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestQueryComment(lSessionID, listObjectID, lPublisher, strUniqueKey, nBegin, nMaxNum, nSortType, listStatus);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), COMMENT_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_UNIQUE;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 查询评论(对象无限制)
	 * @param lPublisher 发表人ID
	 * @param nType 查询类型
	 * @param nBegin 起始点
	 * @param nMaxNum 需要获取数量
	 * @param nSortType 排序方式
	 * @param listStatus 评论状态列表
	 * @return 任务序列号
	 */
	public long queryComment(long lPublisher, int nType, int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus) {
		// Has no object list: filters by publisher and nType; tag
		// CODE_QUERY_COMMENT_BY_PUBLISHER_TYPE.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestQueryComment(lSessionID, lPublisher, nType, nBegin, nMaxNum, nSortType, listStatus);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), COMMENT_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_TYPE;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 查询评论(指定对象)
	 * @param listObjectID 评论对象ID
	 * @param lPublisher 发表人ID
	 * @param nBegin 起始点
	 * @param nMaxNum 需要获取数量
	 * @param nSortType 排序方式
	 * @param listStatus 评论状态列表
	 * @return 任务序列号
	 */
	public long queryComment(List<String> listObjectID, long lPublisher, int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus) {
		// Object IDs plus publisher, without the unique key; tag
		// CODE_QUERY_COMMENT_BY_PUBLISHER_OBJECT. Java picks this overload rather than the
		// unique-key one because the String argument is absent.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestQueryComment(lSessionID, listObjectID, lPublisher, nBegin, nMaxNum, nSortType, listStatus);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), COMMENT_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_OBJECT;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 上传注册文件
	 * @param file 需要上传的文件
	 * @return 任务序列号
	 */
	public long uploadRegistrationFile(FileItem file) {
		// PacketHelper turns the FileItem into the form parameters posted here, so the whole
		// upload is one tracked POST to REGISTRATION_URL under CODE_UPLOAD_REGISTRATION_FILE.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestUploadRegistrationFile(lSessionID, file);
		
		try {
			RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REGISTRATION_URL);
		
			if(handle != null) {
				RequestData data = new RequestData();
				data.mCmd = PacketHelper.CODE_UPLOAD_REGISTRATION_FILE;
				data.mSessionID = lSessionID;
				data.mRequestHandle = handle;
				mRequestMap.addRequest(lSessionID, data);
				return lSessionID;
			}
			
		} catch(OutOfMemoryError oome) {
			
		} finally {
			
		}
		return -1;
	}
	
	/**
	 * 下载注册文件
	 * @param lUin 用户账号uin
	 * @param strMD5 需要下载的文件的MD5
	 * @return 任务序列号
	 */
	public long downloadRegistrationFile(long lUin, String strMD5) {
		// From here on the methods have no OutOfMemoryError catch: one thrown while building or
		// posting propagates to the caller instead of turning into -1. A null handle still yields
		// -1.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestDownloadRegistrationFile(lSessionID, lUin, strMD5);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REGISTRATION_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_DOWNLOAD_REGISTRATION_FILE;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 提交注册评论
	 * @param lID 注册记录ID
	 * @param comment 评论信息
	 * @return 任务序列号
	 */
	public long submitRegistrationComment(long lID, RegistrationComment comment) {
		// Posts the comment for registration record lID to REGISTRATION_URL.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestSubmitRegistrationComment(lSessionID, lID, comment);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REGISTRATION_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = 46;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 医生查询注册信息
	 * @param lDoctorUin 医生uin
	 * @return 任务序列号
	 */
	public long queryDoctorRegistration(long lDoctorUin) {
		// Doctor-side lookup; the patient-side twin below differs only in its PacketHelper call
		// and in its tag.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestQueryDoctorRegistration(lSessionID, lDoctorUin);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REGISTRATION_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_QUERY_REGISTRATION;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 患者查询注册信息
	 * @param lPatientUin 患者uin
	 * @return 任务序列号
	 */
	public long queryPatientRegistration(long lPatientUin) {
		// Patient-side lookup, tagged CODE_QUERY_PATIENT_REGISTRATION.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestQueryPatientRegistration(lSessionID, lPatientUin);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REGISTRATION_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_QUERY_PATIENT_REGISTRATION;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 查询注册患者信息
	 * @param lUin 用户账号uin
	 * @return 任务序列号
	 */
	public long queryRegistrationPatientInfo(long lUin) {
		// Tagged CODE_QUERY_REGISTRATION_PATIENT_INFO; only the uin is sent.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestQueryRegistrationPatientInfo(lSessionID, lUin);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REGISTRATION_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_QUERY_REGISTRATION_PATIENT_INFO;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 查询注册医生信息
	 * @param lUin 用户账号uin
	 * @return 任务序列号
	 */
	public long queryRegistrationDoctorInfo(long lUin) {
		// Tagged CODE_QUERY_REGISTRATION_DOCTOR_INFO; the doctor-info counterpart of the query
		// above.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestQueryRegistrationDoctorInfo(lSessionID, lUin);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REGISTRATION_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_QUERY_REGISTRATION_DOCTOR_INFO;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 查询并获取注册病案信息
	 * @param lID 病案记录ID
	 * @return 任务序列号
	 */
	public long queryRegistrationDiseaseInfo(long lID) {
		// Looks up one record by lID; tag CODE_QUERY_REGISTRATION_DISEASE_INFO.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestQueryRegistrationDiseaseInfo(lSessionID, lID);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REGISTRATION_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_QUERY_REGISTRATION_DISEASE_INFO;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 更改注册患者基本信息
	 * @param lID 患者记录ID
	 * @param patientInfo 患者基本信息
	 * @return 任务序列号
	 */
	public long updateRegistrationPatientBaseInfo(long lID, RegistrationPatientInfo patientInfo) {
		// This base-info update and the disease-info update below take the same
		// RegistrationPatientInfo; the PacketHelper call decides what is sent, and the tag lets
		// the two replies be told apart.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestUpdateRegistrationPatientBaseInfo(lSessionID, lID, patientInfo);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REGISTRATION_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_UPDATE_REGISTRATION_PATIENT_BASE_INFO;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 变更注册状态
	 * @param registrationInfo 注册信息
	 * @return 任务序列号
	 */
	public long changeRegistrationStatus(RegistrationInfo registrationInfo) {
		// Takes no separate status argument: PacketHelper builds the packet from the
		// RegistrationInfo alone.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestChangeRegistrationStatus(lSessionID, registrationInfo);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REGISTRATION_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_CHANGE_REGISTRATION_STATUS;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 更改注册患者病情信息
	 * @param lID 患者记录ID
	 * @param patientInfo 患者病情信息
	 * @return 任务序列号
	 */
	public long updateRegistrationPatientDiseaseInfo(long lID, RegistrationPatientInfo patientInfo) {
		// Tagged CODE_UPDATE_REGISTRATION_PATIENT_DISEASE_INFO; record ID and info are passed as
		// given.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestUpdateRegistrationPatientDiseaseInfo(lSessionID, lID, patientInfo);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REGISTRATION_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_UPDATE_REGISTRATION_PATIENT_DISEASE_INFO;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 更改用户职业信息
	 * @param lUin 用户账号uin
	 * @param userInfo 职业信息
	 * @return 任务序列号
	 */
	public long changeUserCompany(long lUin, UserCompany userInfo) {
		// The three user-profile changes (company, address, basic info) post to REQUEST_URL, not
		// REGISTRATION_URL.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestChangeUserCompany(lSessionID, lUin, userInfo);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_CHANGE_USER_COMPANY;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 更改用户住址信息
	 * @param lUin 用户账号uin
	 * @param userInfo 住址信息
	 * @return 任务序列号
	 */
	public long changeUserAddress(long lUin, UserAddress userInfo) {
		// Address counterpart of changeUserCompany, tagged CODE_CHANGE_USER_ADDRESS.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestChangeUserAddress(lSessionID, lUin, userInfo);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_CHANGE_USER_ADDRESS;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 更改用户基本信息
	 * @param lUin 用户账号uin
	 * @param userInfo 基本信息
	 * @return 任务序列号
	 */
	public long changeUserInfo(long lUin, UserInfo userInfo) {
		// Basic-info counterpart, tagged CODE_CHANGE_USER_INFO.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestChangeUserInfo(lSessionID, lUin, userInfo);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_CHANGE_USER_INFO;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 发布公告
	 * @param lGroupID 群ID
	 * @param lPubTime 发布日期(时间戳)
	 * @param lLifeSpan 生存时间(时间戳)
	 * @param message 公告数据
	 * @return 任务序列号
	 */
	public long publishNotice(long lGroupID, long lPubTime, long lLifeSpan, ChatEntry message) {
		// The notice body is a ChatEntry, the same type sendMessage posts; lPubTime and lLifeSpan
		// are forwarded unchecked.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestPublishNotice(lSessionID, lGroupID, lPubTime, lLifeSpan, message);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_PUBLISH_GROUP_NOTICE;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 获取公告列表
	 * @param lGroupID 群ID
	 * @param lPubTimeBegin 发布日期起始时间戳
	 * @param nMaxRows 最大查询条数
	 * @return 任务序列号
	 */
	public long getNoticeList(long lGroupID, long lPubTimeBegin, int nMaxRows) {
		// nMaxRows is forwarded unchecked; tag CODE_GET_GROUP_NOTICE_LIST.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetNoticeList(lSessionID, lGroupID, lPubTimeBegin, nMaxRows);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_GET_GROUP_NOTICE_LIST;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 获取公告数据
	 * @param lGroupID 群ID
	 * @param listRecIDs 公告ID列表
	 * @return 任务序列号
	 */
	public long getNotices(long lGroupID, List<Long> listRecIDs) {
		// Fetches notice bodies for the given record IDs in one request; tag
		// CODE_GET_GROUP_NOTICES.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetNotices(lSessionID, lGroupID, listRecIDs);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_GET_GROUP_NOTICES;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 获取用户信息更新
	 * @param listTimeStamp 需要查询更新的时间戳
	 * @return 任务序列号
	 */
	public long getUserInfoUpdate(List<UpdateTimeStamp> listTimeStamp) {
		// All timestamps go out in one packet, tagged CODE_GET_USER_INFO_UPDATE.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetUserInfoUpdate(lSessionID, listTimeStamp);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_GET_USER_INFO_UPDATE;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 获取系统更新消息记录的最近一条记录
	 * @return 任务序列号
	 */
	public long getUserMessageUpdate() {
		// Takes no arguments beyond the session ID; the identity comes from the state set by
		// setKeyPair.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetUserMessageUpdate(lSessionID);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_GET_USER_MESSAGE_UPDATE;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 设置系统更新消息记录的最后一条记录
	 * @param listGroup 群列表
	 * @param listUser 用户列表
	 * @return 任务序列号
	 */
	public long setUserMessageUpdate(List<LastSequenceInfo> listGroup, List<LastSequenceInfo> listUser) {
		// Group and user sequence lists are sent together, tagged CODE_SET_USER_MESSAGE_UPDATE.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestSetUserMessageUpdate(lSessionID, listGroup, listUser);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_SET_USER_MESSAGE_UPDATE;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 更改群名称
	 * @param lGroupID 群ID
	 * @param strGroupName 群名称
	 * @return 任务序列号
	 */
	public long updateGroupName(long lGroupID, String strGroupName) {
		// Tag CODE_UPDATE_GROUP_NAME; the name is passed as given.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestUpdateGroupName(lSessionID, lGroupID, strGroupName);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_UPDATE_GROUP_NAME;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 批量获取群名称
	 * @param listGroups 群ID列表
	 * @return 任务序列号
	 */
	public long getGroupsName(List<Long> listGroups) {
		// Batch lookup of names for all listed groups, tagged CODE_GET_GROUP_NAME.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetGroupsName(lSessionID, listGroups);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_GET_GROUP_NAME;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 查询是否为群成员
	 * @param lUin 需要查询的uin
	 * @param lGroupID 群ID
	 * @return 任务序列号
	 */
	public long isUserInGroup(long lUin, long lGroupID) {
		// Tag CODE_IS_USER_IN_GROUP; uin and group ID are forwarded in that order.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestIsUserInGroup(lSessionID, lUin, lGroupID);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_IS_USER_IN_GROUP;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 批量申请加群
	 * @param lGroupID 需要申请加入的群ID
	 * @param listUser uin列表
	 * @return 任务序列号
	 */
	public long joinGroup(long lGroupID, List<Long> listUser) {
		// Every uin in listUser goes in a single packet, tagged CODE_JOIN_GROUP.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestJoinGroup(lSessionID, lGroupID, listUser);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_JOIN_GROUP;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 批量退群
	 * @param lGroupID 退出的群ID
	 * @param listUser uin列表
	 * @return 任务序列号
	 */
	public long exitGroup(long lGroupID, List<Long> listUser) {
		// Batch counterpart of joinGroup, tagged CODE_EXIT_GROUP.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestExitGroup(0, lGroupID, listUser);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_EXIT_GROUP;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 批量获取私聊信息
	 * @param lUinSrc uin1
	 * @param lUinDst uin2
	 * @param nMaxRows 条数
	 * @param bAfter 是否向最新处查询
	 * @param lSeqBegin 起始点
	 * @param lSeqEnd 结束点
	 * @return 任务序列号
	 */
	public long getMessageList(long lUinSrc, long lUinDst, int nMaxRows, boolean bAfter, long lSeqBegin, long lSeqEnd) {
		// Point-to-point history between two uins, tagged CODE_P2P_MSG_LIST; the group overload
		// below differs in its parameter types, so the two cannot be confused at compile time.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetMessageList(0, lUinSrc, lUinDst, nMaxRows, bAfter, lSeqBegin, lSeqEnd);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_P2P_MSG_LIST;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 批量获取群信息
	 * @param lGroupID 群ID
	 * @param nMaxRows 条数
	 * @param bAfter 是否向最新处查询
	 * @param bReal 是否请求时间的添加
	 * @param lSeqBegin 起始点
	 * @param lSeqEnd 结束点
	 * @return 任务序列号
	 */
	public long getMessageList(long lGroupID, int nMaxRows, boolean bAfter, boolean bReal, long lSeqBegin, long lSeqEnd) {
		// Group history, tagged CODE_MSG_LIST; bReal and the sequence range are forwarded
		// unchecked.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetMessageList(0, lGroupID, nMaxRows, bAfter, bReal, lSeqBegin, lSeqEnd);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_MSG_LIST;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 获取消息内容
	 * @param lGroupID 群ID
	 * @param listRecIDs 记录ID
	 * @param listTimes 时间列表
	 * @return 任务序列号
	 */
	public long getMessages(long lGroupID, List<Long> listRecIDs, List<Long> listTimes) {
		// Group variant, tagged CODE_MSG_MULTI_RECV; the record-ID and time lists are passed as
		// given, with no check that their sizes match.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetMessages(0, lGroupID, listRecIDs, listTimes);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_MSG_MULTI_RECV;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 获取消息内容
	 * @param lSrcUin 源uinID
	 * @param lDstUin 目的uinID
	 * @param listRecIDs 记录ID
	 * @param listTimes 时间列表
	 * @return 任务序列号
	 */
	public long getMessages(long lSrcUin, long lDstUin, List<Long> listRecIDs, List<Long> listTimes) {
		// Point-to-point variant, tagged CODE_P2P_MSG_RECV.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetMessages(0, lSrcUin, lDstUin, listRecIDs, listTimes);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_P2P_MSG_RECV;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 获取文件
	 * @param lGroupID 群ID
	 * @param strMD5 文件MD5值
	 * @return 任务序列号
	 */
	public long getFiles(long lGroupID, String strMD5) {
		// Tagged CODE_GET_FILE, one of the three codes for which onSuccess decodes replies above 1
		// MiB straight from bytes instead of from a String.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetFiles(lSessionID, lGroupID, strMD5);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_GET_FILE;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 获取文件
	 * @param lSrcUin 源uinID
	 * @param lDstUin 目的uinID
	 * @param strMD5 文件md5值
	 * @return 任务序列号
	 */
	public long getFiles(long lSrcUin, long lDstUin, String strMD5) {
		// Point-to-point file fetch, tagged CODE_GET_P2P_FILE, which also qualifies for the
		// large-reply byte decoding.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetFiles(lSessionID, lSrcUin, lDstUin, strMD5);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_GET_P2P_FILE;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 更新用户昵称
	 * @param lUin 用户uinID
	 * @param strName 昵称
	 * @param nAge 年龄
	 * @param nSex 性别
	 * @return 任务序列号
	 */
	public long updateUserName(long lUin, String strName, int nAge, int nSex) {
		// Name, age and sex are sent together, tagged CODE_UPDATE_USER_NAME.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestUpdateUserName(lSessionID, lUin, strName, nAge, nSex);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_UPDATE_USER_NAME;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 更新用户头像
	 * @param lUin 用户uinID
	 * @param strUrl 头像地址
	 * @return 任务序列号
	 */
	public long updateUserIcon(long lUin, String strUrl) {
		// Sends the icon address, not image data; tag CODE_UPDATE_USER_ICON.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestUpdateUserIcon(lSessionID, lUin, strUrl);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_UPDATE_USER_ICON;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 发送私聊信息
	 * @param lSrcUin 源uinID
	 * @param lDstUin 目的uinID
	 * @param message 发送的内容
	 * @return 任务序列号
	 */
	public long sendMessage(long lSrcUin, long lDstUin, ChatEntry message) {
		// Point-to-point send, tagged CODE_P2P_MSG_SEND; the group overload below takes a group ID
		// instead of two uins.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestSendMessage(lSessionID, lSrcUin, lDstUin, message);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_P2P_MSG_SEND;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 发送信息
	 * @param lGroupID 群ID
	 * @param message 发送的内容
	 * @return 任务序列号
	 */
	public long sendMessage(long lGroupID, ChatEntry message) {
		// Group send, tagged CODE_MSG_SEND.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestSendMessage(lSessionID, lGroupID, message);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_MSG_SEND;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 微信建立账号
	 * @param strWeiXinOpenID 微信Id
	 * @param strToken token
	 * @return 任务序列号
	 */
	public long createAccountByWeiXin(String strWeiXinOpenID, String strToken) {
		// The three account-creation calls differ only in their identifier argument, PacketHelper
		// call and tag; their strToken is a call argument, not the session token.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestCreateAccountByWeiXin(lSessionID, strWeiXinOpenID, strToken);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_CREATE_ACCOUNT_BY_WEIXIN;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 通过序列号建立账号
	 * @param strSN 序列号
	 * @param strToken token
	 * @return 任务序列号
	 */
	public long createAccountBySN(String strSN, String strToken) {
		// Serial-number variant, tagged CODE_CREATE_ACCOUNT_BY_SN.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestCreateAccountBySN(lSessionID, strSN, strToken);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_CREATE_ACCOUNT_BY_SN;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 通过手机号码建立账号
	 * @param strPhoneNum 手机号码
	 * @param strToken token
	 * @return 任务序列号
	 */
	public long createAccountByPhone(String strPhoneNum, String strToken) {
		// Phone-number variant, tagged CODE_CREATE_ACCOUNT_BY_PHONE.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestCreateAccountByPhone(lSessionID, strPhoneNum, strToken);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_CREATE_ACCOUNT_BY_PHONE;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 获取用户所加的群的列表
	 * @param bIncludeExit 是否包含已退出的群
	 * @return 任务序列号
	 */
	public long getUserGroupsList(boolean bIncludeExit) {
		// The flag decides in PacketHelper whether exited groups are included; tag
		// CODE_GET_USER_GROUP_LIST.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetUserGroupsList(lSessionID, bIncludeExit);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_GET_USER_GROUP_LIST;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 获取群成员列表
	 * @param groupID 群ID
	 * @param lTimeStamp 控制检查群成员列表内容的变化的时间戳
	 * @param bIncludeExit 是否包含已退出群成员
	 * @return 任务序列号
	 */
	public long getGroupMembers(long groupID, long lTimeStamp, boolean bIncludeExit) {
		// Group ID, timestamp and flag are passed as given; tag CODE_GET_GROUP_MEMBERS.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetGroupMembers(lSessionID, groupID, lTimeStamp, bIncludeExit);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_GET_GROUP_MEMBERS;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 获取头像
	 * @param uin 用户uinID
	 * @return 任务序列号
	 */
	public long getUserIcon(long uin) {
		// Tagged CODE_GET_USER_ICON, so replies above 1 MiB are decoded from bytes in onSuccess.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetUserIcon(lSessionID, uin);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_GET_USER_ICON;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 获取用户信息
	 * @param users 需要获取信息的uin列表
	 * @return 任务序列号
	 */
	public long getUserName(List<Long> users) {
		// One request for all uins in the list, tagged CODE_GET_USER_NAME.
		long lSessionID = mRequestMap.getNextID();
		PacketInfo pi = mPacketHelper.requestGetUserName(lSessionID, users);
		
		RequestHandle handle = sendRequest(lSessionID, pi.getRequestParams(), REQUEST_URL);
		
		if(handle != null) {
			RequestData data = new RequestData();
			data.mCmd = PacketHelper.CODE_GET_USER_NAME;
			data.mSessionID = lSessionID;
			data.mRequestHandle = handle;
			mRequestMap.addRequest(lSessionID, data);
		} else {
			lSessionID = -1;
		}
		return lSessionID;
	}
	
	/**
	 * 输出字节数组（文件流）
	 * @param bytes 字节数组
	 * @return 输出文件的路径
	 */
	private String writeRawFile(byte[] bytes) {
		// Picks a random name HTTPDOWN_ plus a number in the temp directory, retrying while that
		// file exists, then writes all bytes. TEMP_STORAGE_PATH is concatenated directly, so it
		// must end with a separator. Returns null for null input or when opening or writing fails.
		String strOut = null;
		if(bytes != null) {
		
			File file;
			do {
				// Math.random() lies in [0, 1), so the cast yields 0 to 99,999,999; for example
				// 0.123456789 gives 12,345,678.
				strOut = Constant.TEMP_STORAGE_PATH + "HTTPDOWN_" + (long)(Math.random() * 100000000L);
				file = new File(strOut);
			} while(file.exists());
			
			try {
				OutputStream output = new FileOutputStream(file);
				try {
					output.write(bytes);
				} finally {
					// close runs in the inner finally so the stream is released even when write
					// throws; that IOException still reaches the outer catch, which nulls the
					// result.
					output.close();
				}
			} catch (FileNotFoundException e) {
				strOut = null;
			} catch(IOException ioe) {
				strOut = null;
			}
		}
		return strOut;
	}
	/**
	 * 发送请求
	 * @param lID 请求ID序列号
	 * @param params 请求参数
	 * @param strUrl 请求的Url地址
	 * @return 运行句柄
	 */
	private RequestHandle sendRequest(final long lID, RequestParams params, String strUrl) {
		// Null parameters yield null, which each caller in this class turns into -1.
		if(params == null) {
			return null;
		}
		
		// Binding to mHandler's Looper runs every callback on that handler's thread; mHandler must
		// have been set by init, or this line throws.
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(mHandler.getLooper()) {

			@Override
			public void onStart() {
				// called before request is started
			}
			
			@Override
			public void onRetry(int retryNo) {
				// called when request is retried
				super.onRetry(retryNo);
			}

			// Transfer progress of tracked requests is ignored; only downloadFile reports
			// progress.
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
		
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				Log.d("HA", "onSuccess");
				
				int nRet = -1;
				JSONObject object = null;
				// The entry is removed before decoding, so a cancelRequest for this ID now returns
				// false. When no entry exists, nCmd stays 0, rd is null, and the result can only
				// reach mResponseListener.
				RequestData rd = mRequestMap.removeRequest(lID);	
				int nCmd = 0;
				if(rd != null) {
					nCmd = rd.mCmd;
				}
				
				// 文件及头像请求的数据超过1MB时按命令字自行解码
				boolean bDecodeSelf = false;
				// Only file and icon replies larger than 1 MiB (1,048,576 bytes) are decoded from
				// bytes by command. For example, a 2,000,000-byte CODE_GET_FILE reply takes the
				// byte path, while a 500,000-byte one, or a reply of any size for other commands,
				// is first turned into a String.
				if((nCmd == PacketHelper.CODE_GET_FILE || nCmd == PacketHelper.CODE_GET_P2P_FILE || nCmd == PacketHelper.CODE_GET_USER_ICON) && response.length > 1024 * 1024) {
					bDecodeSelf = true;
				}
				
				// The OutOfMemoryError catch, the general catch and the finally can each report
				// the result; this flag lets only the first of them do it.
				boolean bFireEvent = false; //防止多次抛出事件
				try {
					try {
						PacketHelper.ResponseData rsp = null;
						if(bDecodeSelf) {
							Log.v("HttpAgent", "decode icon start 1");
							rsp = mPacketHelper.decodeHttpResponse(nCmd, response);
							// A null or empty JSON string counts as a failed byte decode and
							// triggers the String decode below; only a non-empty string sets nRet
							// to 0.
							if(rsp.getJsonString() != null && !rsp.getJsonString().equals("")) {
								object = new JSONObject(rsp.getJsonString());
								nRet = 0;
								// When the reply names another command, its code replaces nCmd for
								// the listener, while rd.mCommand, which drives protocol routing,
								// stays unchanged.
								if(nCmd != rsp.getCmd()) {
									Log.e("HttpAgent", "return cmd is ERROR!!" + nCmd + "-" + rsp.getCmd());
									nCmd = rsp.getCmd();
								}
							}
							else {
								Log.e("HttpAgent", "decodeself failed" + nCmd + "-" + rsp.getCmd());
								// Fallback: the same bytes decoded again, this time as a String in
								// the platform charset.
								rsp = mPacketHelper.decodeHttpResponse(new String(response));
								if(rsp.getJsonString() != null && !rsp.getJsonString().equals("")) {
									object = new JSONObject(rsp.getJsonString());
									nRet = 0;
									if(nCmd != rsp.getCmd()) {
										Log.e("HttpAgent", "return cmd is ERROR!!" + nCmd + "-" + rsp.getCmd());
										nCmd = rsp.getCmd();
									}
								}
							}
							
						} else {
							Log.v("HttpAgent", "decode icon start 2");
							rsp = mPacketHelper.decodeHttpResponse(new String(response));
							if(rsp.getJsonString() != null && !rsp.getJsonString().equals("")) {
								object = new JSONObject(rsp.getJsonString());
								nRet = 0;
								if(nCmd != rsp.getCmd()) {
									Log.e("HttpAgent", "return cmd is ERROR!!" + nCmd + "-" + rsp.getCmd());
									nCmd = rsp.getCmd();
								}
							}
						}
						
					} catch(OutOfMemoryError e) {
						// Caught on its own because OutOfMemoryError is not an Exception and would
						// skip the outer catch; the failure is reported here as -1, and bFireEvent
						// keeps the finally from reporting again.
						if(rd != null && isSupported(rd.mCommand)) {
							bFireEvent = true;
							fireEventOnInvoke(rd.mSessionID, -1, rd.mCommand, (Object[])null);
						} else {
							nRet = -1;
							if(mResponseListener != null) {
								bFireEvent = true;
								mResponseListener.onHttpResult(lID, nRet, nCmd, object);
							}
						}
					}
				} catch(Exception e) {
					// Covers a JSONException from malformed JSON and a null rsp from PacketHelper;
					// in both cases nRet was never set to 0, so -1 is reported with a null object.
					e.printStackTrace();
					FileLog.logError("Parse Http json packet exception!!");
					
					if(rd != null && isSupported(rd.mCommand) && !bFireEvent) {
						bFireEvent = true;
						fireEventOnInvoke(lID, nRet, rd.mCommand, (Object[])null);
					}
					
					else if(mResponseListener != null && !bFireEvent) {
						bFireEvent = true;
						mResponseListener.onHttpResult(lID, nRet, nCmd, object);
					}
				} finally {
					// Normal path: for a protocol-routed entry, the object's text, or an empty
					// string when decoding gave nothing, is parsed by protocol.response, whose
					// result code and objects are fired; otherwise the listener gets nRet, nCmd
					// and the raw JSONObject.
					if(rd != null && isSupported(rd.mCommand) && !bFireEvent) {
						Protocols protocol = ProtocolSet.instance().getProtocol(rd.mCommand);
						String strData = "";
						if(object != null) {
							strData = object.toString();
						}
						ResultData data = protocol.response(strData);

						fireEventOnInvoke(lID, data.getResult(), rd.mCommand, data.getObjects());
					}

					else if(mResponseListener != null && !bFireEvent) {
						mResponseListener.onHttpResult(lID, nRet, nCmd, object);
					}
					Log.v("HttpAgent", "decode icon end");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				Log.e("HA", "onFailure");
				// HTTP error statuses and connection failures are reported as -1 with no payload,
				// through the protocol event when the entry is routable and otherwise to the
				// listener; when neither applies, nothing is reported.
				RequestData rd = mRequestMap.removeRequest(lID);
				int nCmd = 0;
				if(rd != null) {
					nCmd = rd.mCmd;
				}
				
				if(rd != null && isSupported(rd.mCommand)) {
					fireEventOnInvoke(lID, -1, rd.mCommand, (Object[])null);
				} else if(mResponseListener != null) {
					mResponseListener.onHttpResult(lID, -1, nCmd, null);
				}
			}
			
		};
		// The POST is queued asynchronously; the handle returned here is what the callers store
		// and what cancelRequest later cancels.
		return msHttpClient.post(strUrl, params, handler);
	}

	/**
	 * Untracked pass-through on the shared client: no session ID, no mRequestMap entry and no
	 * packet decoding, so cancelRequest cannot reach it, though uninit's cancelAllRequests does.
	 */
	public RequestHandle postRequest(String strUrl, RequestParams params, ResponseHandlerInterface handler) {
		return msHttpClient.post(strUrl, params, handler);
	}
	
	/**
	 * GET counterpart of postRequest with the same untracked behaviour; the caller's handler
	 * receives the raw response.
	 */
	public RequestHandle getRequest(Context context, String strUrl, RequestParams params, ResponseHandlerInterface handler) {
		return msHttpClient.get(context, strUrl, params, handler);
	}
	
	/**
	 * One tracked request. mCmd is a PacketHelper code, or a Command ordinal when the request came
	 * from invoke, and drives the decoding choice and listener reports; mCommand is set only by
	 * invoke and enables protocol routing; mRequestHandle is what cancelRequest cancels.
	 */
	class RequestData {
		long mSessionID;
		int mCmd;
		Command mCommand;
		RequestHandle mRequestHandle;
	}
	
	/**
	 * Receives tracked results that are not routed through a Protocols handler, on mHandler's
	 * thread. In onSuccess's normal path nResult is 0 exactly when a JSON body was decoded, and
	 * object is null whenever nResult is -1.
	 */
	public interface OnHttpAgentListener {
		/**
		 * 调用执行结果回调
		 * @param lID 调用的序列号
		 * @param nResult 执行结果
		 * @param nCmd 命令字
		 * @param object 如果成功,Json数据
		 */
		public void onHttpResult(final long lID, int nResult, int nCmd, JSONObject object);
		
		/**
		 * 进度回调
		 * @param lID 调用的序列号
		 * @param nProgress 进度
		 */
		public void onHttpProgress(final long lID, int nProgress);
	}
}
