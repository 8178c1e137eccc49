package com.lannozo.superapp4doctor.network;

import com.loopj.android.http.RequestParams;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.Comment;
import com.lannozo.superapp4doctor.data.FileItem;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds one request per server command as a JSON body. mMode decides how the body is wrapped, and
 * mUin is sent as the acting user in most requests.
 */
public class PacketHelper {
	private int mMode;
	private long mUin;

	/**
	 * After a successful build, exactly one field is set: the RequestParams when mMode is 1, the
	 * string otherwise. Callers must read the field that matches mMode and treat null as a failed
	 * build. As a non-static inner class, each instance keeps a reference to its PacketHelper.
	 */
	class PacketInfo {
		private RequestParams mRequestParams;
		private String mParams;

		public RequestParams getRequestParams() {
			return mRequestParams;
		}

		public void setRequestParams(RequestParams requestParams) {
			mRequestParams = requestParams;
		}

		public String getParams() {
			return mParams;
		}

		public void setParams(String strParams) {
			mParams = strParams;
		}
	};

	// 获取群分组详细信息
	public PacketInfo requestGetGroupMemberInfo(long lID, long lGroupID,
			List<Long> listUins) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			mainObj.put("u_u", mUin);
			mainObj.put("g_i", lGroupID);

			// 群成员QQ号码
			JSONArray jsonUserArr = new JSONArray(listUins);
			mainObj.put("g_u_u_l", jsonUserArr);

			// Mode 1 selects the RequestParams form. Every other value, including the default 0,
			// selects the string form.
			if (mMode == 1) {
				params = fillHttpParams(lID, "g_s_g_i",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "g_s_g_i",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 查询用户的注册资质配置
	public PacketInfo requestQueryRegistrationConfigure(long lID, long lUin) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			mainObj.put("u_u", mUin);
			// mUin goes in "u_u" as the requester, and the user being queried goes in "u_u_d".
			mainObj.put("u_u_d", lUin);

			if (mMode == 1) {
				params = fillHttpParams(lID, "b_j_c_q",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_j_c_q",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 设置群成员名片
	public PacketInfo requestUpdateUserGroupName(long lID, long lGroupID,
			long lUin, String strName) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			mainObj.put("u_u", mUin);
			mainObj.put("g_i", lGroupID);
			// "u_u" is the acting user and "g_u_u" is the member whose card is changed; the two
			// may differ.
			mainObj.put("g_u_u", lUin);
			// A null strName makes org.json drop the "g_u_n" key instead of sending JSON null.
			mainObj.put("g_u_n", strName);

			if (mMode == 1) {
				params = fillHttpParams(lID, "g_s_c_n",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "g_s_c_n",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 按对象id查询加群请求
	public PacketInfo requestQueryJoinGroupRequest(long lID, List<Long> listObjectID) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			mainObj.put("u_u", mUin);

			// 对象id
			JSONArray jsonOidArr = new JSONArray(listObjectID);
			mainObj.put("o_i_l", jsonOidArr);

			if (mMode == 1) {
				params = fillHttpParams(lID, "b_g_o_q",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_g_o_q",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 确认进群信息
	public PacketInfo requestJoinGroupVerify(long lID, long lGroupID,
			long lObjectID) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			mainObj.put("u_u", mUin);
			mainObj.put("g_i", lGroupID);

			// 对象id
			mainObj.put("o_i", lObjectID);

			if (mMode == 1) {
				params = fillHttpParams(lID, "g_o_j_r",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "g_o_j_r",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 进群等请求时供客户端提交留言
	public PacketInfo requestSubmitJoinGroupVerify(long lID, long lGroupID,
			long lUin, String strText) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			mainObj.put("u_u", mUin);
			mainObj.put("g_i", lGroupID);

			// 申请原因的内容或描述
			JSONObject contentObj = new JSONObject();
			contentObj.put("c", strText);
			mainObj.put("r_o", contentObj);

			if (mMode == 1) {
				params = fillHttpParams(lID, "b_g_r_s",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_g_r_s",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}
	
	// 处理加群请求
	public PacketInfo requestDisposeJoinGroupRequest(long lID,
			long lObjectID, int nStatus, String strText) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			mainObj.put("u_u", mUin);

			// 对象id
			mainObj.put("o_i", lObjectID);

			// 处理状态
			mainObj.put("o_s", nStatus);

			// 处理内容
			JSONObject descObj = new JSONObject();
			descObj.put("c", strText);
			mainObj.put("o_s_o", descObj);

			if (mMode == 1) {
				params = fillHttpParams(lID, "b_g_o_o",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_g_o_o",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 向对方发出添加好友申请
	public PacketInfo requestAddFriend(long lID, long lFriendUin,
			String strText) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 用户ID
			mainObj.put("u_u", mUin);

			// 好友Uin
			mainObj.put("u_f", lFriendUin);

			// 备注
			mainObj.put("r_i", strText);

			if (mMode == 1) {
				params = fillHttpParams(lID, "f_o_a_r",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "f_o_a_r",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 同意对方添加自己为好友
	public PacketInfo requestAgreeFriend(long lID, long lFriendUin,
			String strToken) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 用户ID
			mainObj.put("u_u", mUin);

			// 好友Uin
			mainObj.put("u_f", lFriendUin);

			// 好友token
			mainObj.put("f_t", strToken);

			if (mMode == 1) {
				params = fillHttpParams(lID, "f_o_a",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "f_o_a",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 删除好友
	public PacketInfo requestDeleteFriend(long lID, long lFriendUin) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 用户ID
			mainObj.put("u_u", mUin);

			// 好友Uin
			mainObj.put("u_f", lFriendUin);

			if (mMode == 1) {
				params = fillHttpParams(lID, "f_o_d",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "f_o_d",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 查询指定用户在某时间点之后的好友
	public PacketInfo requestQueryFriend(long lID, long lUin, long lTimeStamp) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 过滤条件信息
			mainObj.put("u_u", lUin);
			mainObj.put("u_t_b", lTimeStamp);

			if (mMode == 1) {
				params = fillHttpParams(lID, "f_o_q",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "f_o_q",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 评论和点评公共命令
	// 添加评论和点评
	public PacketInfo requestAddComment(long lID, Comment comment) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 用户ID
			mainObj.put("u_u", mUin);

			mainObj.put("c_o", comment.getObject());
			mainObj.put("c_t", comment.getType());

			// 评论者uin，默认是用户自己
			long lPublisher = comment.getPublisher();
			if (lPublisher == 0) {
				lPublisher = mUin;
			}
			mainObj.put("c_p", lPublisher);
			// The unique key is passed through unchanged from the Comment.
			mainObj.put("c_u_k", comment.getUniqueKey());
			mainObj.put("c_l", comment.getLevel());

			// 头像
			JSONObject headObj = new JSONObject();
			headObj.put("user_type", comment.getHeadUserType());
			mainObj.put("c_h", headObj);

			// 评论内容
			JSONObject contentObj = new JSONObject();
			contentObj.put("body", comment.getContent());
			mainObj.put("c_c", contentObj);

			if (mMode == 1) {
				params = fillHttpParams(lID, "b_c_c_a",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_c_c_a",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 修改评论
	public PacketInfo requestUpdateComment(long lID, Comment comment) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 用户ID
			mainObj.put("u_u", mUin);

			// 评论id
			mainObj.put("c_i", comment.getID());
			mainObj.put("c_o", comment.getObject());
			mainObj.put("c_t", comment.getType());

			// 评论者uin
			mainObj.put("c_p", comment.getPublisher());
			mainObj.put("c_u_k", comment.getUniqueKey());
			mainObj.put("c_l", comment.getLevel());

			// 头像
			JSONObject headObj = new JSONObject();
			headObj.put("user_type", comment.getHeadUserType());
			mainObj.put("c_h", headObj);

			// 评论内容
			JSONObject contentObj = new JSONObject();
			contentObj.put("body", comment.getContent());
			mainObj.put("c_c", contentObj);

			if (mMode == 1) {
				params = fillHttpParams(lID, "b_c_c_c",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_c_c_c",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 按评论对象查询评论
	public PacketInfo requestQueryComment(long lID, List<String> listObjects,
			int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 过滤条件信息
			mainObj.put("u_u", mUin);

			// 查询条件
			mainObj.put("b_p", nBegin);
			mainObj.put("n_n", nMaxNum);
			mainObj.put("s_t", nSortType);

			// 评论对象
			JSONArray jsonArr = new JSONArray(listObjects);
			mainObj.put("c_o_l", jsonArr);

			// 过滤状态
			JSONArray jsonStatusArr = new JSONArray(listStatus);
			mainObj.put("c_s_l", jsonStatusArr);

			// The four requestQueryComment overloads differ on the wire by command name and by
			// which filter keys they include. This one filters by object list only.
			if (mMode == 1) {
				params = fillHttpParams(lID,
						"b_c_c_g_b_o",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID,
						"b_c_c_g_b_o",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 按评论者和评论对象查询评论
	public PacketInfo requestQueryComment(long lID,
			List<String> listObjects, long lPublisher, int nBegin, int nMaxNum,
			int nSortType, List<Integer> listStatus) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 过滤条件信息
			mainObj.put("u_u", mUin);

			// 评论者
			mainObj.put("c_p", lPublisher);

			// 查询条件
			mainObj.put("b_p", nBegin);
			mainObj.put("n_n", nMaxNum);
			mainObj.put("s_t", nSortType);

			// 评论对象
			JSONArray jsonArr = new JSONArray(listObjects);
			mainObj.put("c_o_l", jsonArr);

			// 过滤状态
			JSONArray jsonStatusArr = new JSONArray(listStatus);
			mainObj.put("c_s_l", jsonStatusArr);

			if (mMode == 1) {
				params = fillHttpParams(lID,
						"b_c_c_g_b_p_o",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID,
						"b_c_c_g_b_p_o",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 按评论者和评论类型查询评论
	public PacketInfo requestQueryComment(long lID,
			long lPublisher, int nType, int nBegin, int nMaxNum, int nSortType,
			List<Integer> listStatus) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 过滤条件信息
			mainObj.put("u_u", mUin);

			// 评论者
			mainObj.put("c_p", lPublisher);

			// 评论类型
			mainObj.put("c_t", nType);

			// 查询条件
			mainObj.put("b_p", nBegin);
			mainObj.put("n_n", nMaxNum);
			mainObj.put("s_t", nSortType);

			// 过滤状态
			JSONArray jsonStatusArr = new JSONArray(listStatus);
			mainObj.put("c_s_l", jsonStatusArr);

			if (mMode == 1) {
				params = fillHttpParams(
						lID,
						"b_c_c_g_b_p_t",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(
						lID,
						"b_c_c_g_b_p_t",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 按评论者、唯一键和评论对象查询评论
	public PacketInfo requestQueryComment(long lID,
			List<String> listObjects, long lPublisher, String strUniqueKey,
			int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 过滤条件信息
			mainObj.put("u_u", mUin);

			// 唯一键和评论者
			mainObj.put("c_u_k", strUniqueKey);
			mainObj.put("c_p", lPublisher);

			// 评论对象
			JSONArray jsonArr = new JSONArray(listObjects);
			mainObj.put("c_o_l", jsonArr);

			// 过滤状态
			JSONArray jsonStatusArr = new JSONArray(listStatus);
			mainObj.put("c_s_l", jsonStatusArr);

			// 查询条件
			mainObj.put("b_p", nBegin);
			mainObj.put("n_n", nMaxNum);
			mainObj.put("s_t", nSortType);

			if (mMode == 1) {
				params = fillHttpParams(
						lID,
						"b_c_c_g_b_p_u",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(
						lID,
						"b_c_c_g_b_p_u",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 按评论对象查询评论统计
	public PacketInfo requestQueryCommentStatistics(long lID,
			List<String> listObjects, List<Integer> listStatus) {
		PacketInfo packetInfo = new PacketInfo();

		RequestParams params = new RequestParams();

		try {
			JSONObject mainObj = new JSONObject();
			// 过滤条件信息
			mainObj.put("u_u", mUin);

			// 评论对象
			JSONArray jsonArr = new JSONArray(listObjects);
			mainObj.put("c_o_l", jsonArr);

			// 过滤状态
			JSONArray jsonStatusArr = new JSONArray(listStatus);
			mainObj.put("c_s_l", jsonStatusArr);

			// Statistics use the same object and status filters as the query, but carry no paging
			// or sort keys.
			if (mMode == 1) {
				params = fillHttpParams(lID,
						"b_c_s_c_g_b_o",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(
						lID,
						"b_c_s_c_g_b_o",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}
	
	// 上传注册文件
	public PacketInfo requestUploadRegistrationFile(long lID, FileItem fileItem) {
		PacketInfo packetInfo = new PacketInfo();

		try {
			JSONObject mainObj = new JSONObject();
			
			JSONArray jsonFileList = new JSONArray();
			
			JSONObject jsonFile1 = new JSONObject();
		    jsonFile1.put("m", fileItem.getMd5());
		    // 文件类型，固定为jpg
		    jsonFile1.put("t", "jpg");
		    // 文件名称
		    jsonFile1.put("n", getFileName(fileItem.getFile()));
		    // 文件内容base64二进制数组字符串
		    jsonFile1.put("f", getFileBase64(fileItem.getFile()));
			
			
		    // The list always holds exactly one file per call.
		    jsonFileList.put(jsonFile1);
		    
		    
		    mainObj.put("u_u", mUin);
		    mainObj.put("f_l", jsonFileList);
			

			if (mMode == 1) {
				RequestParams params = fillHttpParams(lID, "b_j_f_u",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_j_f_u",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (OutOfMemoryError e) {
			packetInfo.setParams(null);
			packetInfo.setRequestParams(null);
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}

	// 下载注册文件
	public PacketInfo requestDownloadRegistrationFile(long lID, long lUin, String strMd5) {
		PacketInfo packetInfo = new PacketInfo();

		try {
			JSONObject mainObj = new JSONObject();
			// "u_u" is the lUin passed in, not mUin.
			mainObj.put("u_u", lUin);
			
			mainObj.put("f_m", strMd5);
			

			if (mMode == 1) {
				RequestParams params = fillHttpParams(lID, "b_j_f_d",
						mainObj.toString());
				packetInfo.setRequestParams(params);
			} else {
				String strParams = fillTcpParams(lID, "b_j_f_d",
						mainObj.toString());
				packetInfo.setParams(strParams);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return packetInfo;
	}
	
}
