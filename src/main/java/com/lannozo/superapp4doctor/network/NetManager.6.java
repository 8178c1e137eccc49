package com.lannozo.superapp4doctor.network;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.Comment;
import com.lannozo.superapp4doctor.data.FileItem;
import com.lannozo.superapp4doctor.data.RegistrationInfo;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetManager implements HttpAgent.OnHttpAgentListener,
		TcpAgent.OnTcpAgentListener, BaseAgent.OnAgentListener,
		NetStateReceiver.OnNetStateListener {
	private NetManagerResponseHandler mResponseListener = null;
	/**
	 * The list is created before parsing, so the listener always gets a non-null list. If parsing
	 * fails partway, it holds the comments read so far, and nResult is -1.
	 */
	private void onCmdQueryCommentByObject(long lID, int nResult, JSONObject jsonObject) {
		List<Comment> listComment = new ArrayList<Comment>();

		try {
			// A nonzero nResult on entry skips parsing and is passed on as is. Otherwise the
			// server's "r" field replaces it.
			if (nResult == 0) {
				nResult = jsonObject.getInt("r");
				if (nResult == 0) {

					// 分页信息只做解析，未使用
					Integer.valueOf(jsonObject.getString("b_p")).intValue();
					// These two values are unused, but a missing or non-numeric "b_p" or "t_n"
					// still throws, and the whole response ends as -1.
					Integer.valueOf(jsonObject.getString("t_n")).intValue();

					JSONArray jsonArray = jsonObject.getJSONArray("o_l");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject2 = jsonArray.getJSONObject(i);
						Comment comment = new Comment();
						comment.setID(optLong(jsonObject2.get("c_i")));
						comment.setRealID(optLong(jsonObject2.get("r_c_i")));
						comment.setType(Integer.valueOf(
								jsonObject2.getString("c_t")).intValue());
						comment.setStatus(Integer.valueOf(jsonObject2
								.getString("c_s")));
						comment.setPublisher(optLong(jsonObject2.get("c_p")));
						comment.setUniqueKey(jsonObject2.getString("c_u_k"));
						comment.setObject(jsonObject2.getString("c_o"));
						comment.setLevel(jsonObject2.getInt("c_l"));
						comment.setUpdateTime(optLong(jsonObject2.get("c_u_t")));

						JSONObject jsonObjectHead = jsonObject2.getJSONObject("c_h");
						comment.setHeadStorage(jsonObjectHead.toString());
						comment.setHeadUserType(jsonObjectHead.optInt("user_type"));

						JSONObject jsonObjectContent = jsonObject2.getJSONObject("c_c");
						comment.setContent(jsonObjectContent.optString("body"));
						comment.setContentStorage(jsonObjectContent.toString());

						listComment.add(comment);
					}
				}
			}
		} catch (Exception exception) {
			// Any parse failure, including a null jsonObject when nResult is 0, ends as result -1.
			// The request is still reported and answered in finally.
			exception.printStackTrace();
			FileLog.logError("Exception!!!" + exception.getLocalizedMessage());
			nResult = -1;
		} finally {
			// This runs on every path, so each request is reported exactly once, whatever the
			// outcome.
			DataReport.requestEnd(lID, nResult);

			// Listeners are keyed by the ID that getRequestID returns for lID, not by lID itself.
			long lOriginID = getRequestID(lID);
			// The listener is called only when checkRetry returns false. Each handler passes its
			// own constant here.
			if (!checkRetry(lID, nResult, 60)) {
				if (mResponseListener != null) {
					mResponseListener.onQueryComment(lOriginID, nResult,
							listComment);
				}
			}
		}
	}

	private void onCmdUpdateComment(long lID, int nResult, JSONObject jsonObject) {
		long lNewCommentID = 0;
		long lRealNewCommentID = 0;

		try {
			if (nResult == 0) {
				nResult = jsonObject.getInt("r");
				if (nResult == 0) {
					lNewCommentID = optLong(jsonObject.get("c_i"));
					lRealNewCommentID = optLong(jsonObject.get("c_i"));
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			FileLog.logError("Exception!!!" + exception.getLocalizedMessage());
			nResult = -1;
		} finally {
			DataReport.requestEnd(lID, nResult);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nResult, 59)) {
				if (mResponseListener != null) {
					mResponseListener.onUpdateComment(lOriginID, nResult,
							lNewCommentID, lRealNewCommentID);
				}
			}
		}
	}

	private void onCmdAddComment(long lID, int nResult, JSONObject jsonObject) {
		long lNewCommentID = 0;
		long lRealNewCommentID = 0;

		try {
			if (nResult == 0) {
				nResult = jsonObject.getInt("r");
				if (nResult == 0) {
					lNewCommentID = optLong(jsonObject.get("c_i"));
					lRealNewCommentID = optLong(jsonObject.get("c_i"));
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			FileLog.logError("Exception!!!" + exception.getLocalizedMessage());
			nResult = -1;
		} finally {
			DataReport.requestEnd(lID, nResult);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nResult, 58)) {
				if (mResponseListener != null) {
					mResponseListener.onAddComment(lOriginID, nResult, lNewCommentID,
							lRealNewCommentID);
				}
			}
		}
	}

	private void onCmdDownloadRegistrationFile(long lID, int nResult, JSONObject jsonObject) {
		// The FileItem is handed to the listener even on failure, with no md5 or file set.
		FileItem fileItem = new FileItem();
		try {
			if (nResult == 0) {
				nResult = jsonObject.getInt("r");
				if (nResult == 0) {
					// The md5 must be set first, because it names the saved file: "<md5>.jpg".
					fileItem.setMd5(getBase64RawDataMd5(jsonObject.getString("f_d")));
					fileItem.setFile(saveToFile(jsonObject.getString("f_d"), fileItem.getMd5() + ".jpg"));
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			FileLog.logError("Exception!!!" + exception.getLocalizedMessage());
			nResult = -1;
		} finally {
			DataReport.requestEnd(lID, nResult);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nResult, 47)) {
				if (mResponseListener != null) {
					mResponseListener.onDownloadRegistrationFile(lOriginID, nResult,
							fileItem);
				}
			}
		}
	}

	private void onCmdUploadRegistrationFile(long lID, int nResult, JSONObject jsonObject) {
		try {
			if (nResult == 0) {
				nResult = jsonObject.getInt("r");
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			FileLog.logError("Exception!!!" + exception.getLocalizedMessage());
			nResult = -1;
		} finally {
			DataReport.requestEnd(lID, nResult);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nResult, 44)) {
				if (mResponseListener != null) {
					mResponseListener.onUploadRegistrationFile(lOriginID, nResult);
				}
			}
		}
	}

	private void onCmdSubmitRegistration(long lID, int nResult, JSONObject jsonObject) {
		long lRegistrationID = 0;
		long lTime = 0;

		try {
			if (nResult == 0) {
				nResult = jsonObject.getInt("r");
				if (nResult == 0) {
					lRegistrationID = optLong(jsonObject.get("o_i"));
					lTime = optLong(jsonObject.get("t"));
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			FileLog.logError("Exception!!!" + exception.getLocalizedMessage());
			nResult = -1;
		} finally {
			DataReport.requestEnd(lID, nResult);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nResult, 45)) {
				if (mResponseListener != null) {
					mResponseListener.onSubmitRegistration(lOriginID, nResult,
							lRegistrationID, lTime);
				}
			}
		}
	}

	private void onCmdQueryDoctorRegistration(long lID, int nResult, JSONObject jsonObject) {
		List<RegistrationInfo> listRegistrationInfo = new ArrayList<RegistrationInfo>();
		// This logs before the null check in parsing, so a null response still reaches the catch
		// below.
		if (jsonObject != null) {
			FileLog.logError("registration-org_data:" + jsonObject.toString());
		}
		try {
			if (nResult == 0) {
				nResult = jsonObject.getInt("r");
				if (nResult == 0) {
					JSONArray jsonUinArray = jsonObject.getJSONArray("u_u_r_l");
					JSONArray jsonStatusArray = jsonObject.getJSONArray("o_s_l");
					JSONArray jsonArray = jsonObject.getJSONArray("o_l");

					JSONArray jsonIDArray = jsonObject.getJSONArray("o_i_l");
					JSONArray jsonRequestArray = jsonObject.getJSONArray("o_t_l");

					JSONArray tokenTimeinfoArray = null;//token 和 时间
					if (jsonObject.has("o_s_o_l")) {
						tokenTimeinfoArray = jsonObject.getJSONArray("o_s_o_l");
					}

					JSONArray timeArray = null;//操作时间//
					if (jsonObject.has("o_s_t_l")) {
						timeArray = jsonObject.getJSONArray("o_s_t_l");
					}

					JSONArray commentLevelArray = null;//评论等级//
					if (jsonObject.has("o_c_l_l")) {
						commentLevelArray = jsonObject.getJSONArray("o_c_l_l");
					}

					JSONArray commentDetailArray = null;//评论//
					if (jsonObject.has("o_c_d_l")) {
						commentDetailArray = jsonObject.getJSONArray("o_c_d_l");
					}

					JSONArray commentTimeArray = null;//评论时间//
					if (jsonObject.has("o_c_t_l")) {
						commentTimeArray = jsonObject.getJSONArray("o_c_t_l");
					}

					// The entries in all these arrays line up by index, and "u_u_r_l" sets the
					// count. A shorter required array, or a shorter optional one that is present,
					// throws. The result is then -1 with only the entries read so far.
					for (int i = 0; i < jsonUinArray.length(); i++) {
						long lUin = optLong(jsonUinArray.get(i));

						RegistrationInfo registrationInfo = new RegistrationInfo();
						registrationInfo.setID(optLong(jsonIDArray.get(i)));
						registrationInfo.setStatus(jsonStatusArray.getInt(i));
						if (timeArray != null) {
							registrationInfo.setOperateTime(optLong(timeArray.get(i)));
						}

						registrationInfo.setPatientUin(lUin);

						if (tokenTimeinfoArray != null) {
							JSONObject jsonObject2 = tokenTimeinfoArray.getJSONObject(i);
							if (jsonObject2 != null) {
								registrationInfo.setToken(jsonObject2.optString("token"));

								if (jsonObject2.has("time")) {
									// "time" holds JSON text inside a string, so it is parsed a
									// second time.
									JSONObject jsonObject3 = new JSONObject(jsonObject2.getString("time"));

									// 时间若为科学计数法，则改用 Double 解析
									try {
										registrationInfo.setStartTime(optLong(jsonObject3.get("start")));
										registrationInfo.setEndTime(optLong(jsonObject3.get("end")));
									} catch (NumberFormatException e) {
										// For example, "1.5E9" becomes 1500000000. The cast drops
										// any fraction, and values above 2^53 can lose precision.
										// Start is parsed again here even if only end failed.
										double d = Double.valueOf(jsonObject3.getString("start"));
										long lStart = (long) d;
										registrationInfo.setStartTime(lStart);
										d = Double.valueOf(jsonObject3.getString("end"));
										long lEnd = (long) d;
										registrationInfo.setEndTime(lEnd);
									}
								}
							}
						}

						registrationInfo.setRequestTime(optLong(jsonRequestArray.get(i)));

						// Each "o_l" element is JSON text, not an object, so it is parsed
						// separately.
						JSONObject jsonOld = new JSONObject(jsonArray.getString(i));
							if (jsonOld != null) {
								registrationInfo.setPurpose(jsonOld.optString("purpose"));
								registrationInfo.setDescription(jsonOld.optString("description"));
								registrationInfo.setRemark(jsonOld.optString("remark"));
								registrationInfo.setDisease(jsonOld.optString("disease"));
								registrationInfo.setDate(jsonOld.optString("date"));
								registrationInfo.setDateType(jsonOld.optInt("date_type"));

								// 疾病ID
								if (jsonOld.has("diseaseid")) {
									registrationInfo.setDiseaseID(optLong(jsonOld.get("diseaseid")));
								}

								// When "tags", "images" or "pic_urls" is absent, its setter is not
								// called and RegistrationInfo keeps its default.
								if (jsonOld.has("tags")) {
									JSONArray jsonArray2 = jsonOld.getJSONArray("tags");
									List<String> listTag = new ArrayList<String>();
									for (int j = 0; j < jsonArray2.length(); j++) {
										listTag.add(jsonArray2.getString(j));
									}
									registrationInfo.setTags(listTag);
								}
								if (jsonOld.has("images")) {
									JSONArray jsonArray2 = jsonOld.getJSONArray("images");
									List<String> listImageMd5 = new ArrayList<String>();
									for (int j = 0; j < jsonArray2.length(); j++) {
										listImageMd5.add(jsonArray2.getString(j));
									}
									registrationInfo.setImageMd5s(listImageMd5);
								}
								if (jsonOld.has("pic_urls"))
								{
									JSONArray jsonArray2 = jsonOld.getJSONArray("pic_urls");
									List<String> listPicUrl = new ArrayList<String>();
									for (int j = 0; j < jsonArray2.length(); j++) {
										listPicUrl.add(jsonArray2.getString(j));
									}
									registrationInfo.setPicUrlList(listPicUrl);
								}
							}

						// 评论
						int nLevel = 0;
						long time = 0;
						String description = "";
						if (commentLevelArray != null) {
							// optInt returns 0 past the end of the array, unlike the getString and
							// get calls on the other comment arrays, which throw.
							nLevel = commentLevelArray.optInt(i);
						}

						if (commentDetailArray != null) {
							JSONObject commentJsonObject = new JSONObject(commentDetailArray.getString(i));
							if (commentJsonObject != null) {
								description = commentJsonObject.optString("c");
							}
						}

						if (commentTimeArray != null) {
							time = optLong(commentTimeArray.get(i));
						}

						registrationInfo.setComment(nLevel, description, time);

						listRegistrationInfo.add(registrationInfo);
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			FileLog.logError("Exception!!!" + exception.getLocalizedMessage());
			nResult = -1;
		} finally {
			DataReport.requestEnd(lID, nResult);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nResult, 46)) {
				if (mResponseListener != null) {
					mResponseListener.onQueryDoctorRegistration(lOriginID, nResult,
							listRegistrationInfo);
				}
			}
		}
	}
}
