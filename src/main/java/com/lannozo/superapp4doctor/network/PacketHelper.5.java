package com.lannozo.superapp4doctor.network;

import com.loopj.android.http.RequestParams;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.LastSequenceInfo;
import com.lannozo.superapp4doctor.data.RegistrationComment;
import com.lannozo.superapp4doctor.data.RegistrationInfo;
import com.lannozo.superapp4doctor.data.RegistrationPatientInfo;
import com.lannozo.superapp4doctor.data.UpdateTimeStamp;
import com.lannozo.superapp4doctor.data.UserAddress;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.data.UserInfo;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds request packets: each method assembles a JSON body and wraps it either as HTTP
 * RequestParams (mMode == 1) or as a TCP string (any other mode).
 */
public class PacketHelper {
	private long mUin;
	private int mMode;
	
	/**
	 * Holds the result of one request. Only one field is set, matching mMode, and the other stays
	 * null. If building fails, neither is set, so callers must check the field for their mode.
	 */
	class PacketInfo {
		private RequestParams mRequestParams;
		private String mParams;
		public RequestParams getRequestParams() {
			return mRequestParams;
		}
		public void setRequestParams(RequestParams mRequestParams) {
			this.mRequestParams = mRequestParams;
		}
		public String getParams() {
			return mParams;
		}
		public void setParams(String params) {
			this.mParams = params;
		}		
	}

	/**
	 * Builds a comment on a registration. The lRegID argument is sent as o_i, and the comment
	 * detail is nested under c_d as {"c": detail}.
	 */
	public PacketInfo requestSubmitRegistrationComment(long lID, long lRegID, RegistrationComment comment) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("u_u", mUin);
			jsonObject.put("o_i", lRegID);
			jsonObject.put("c_l", comment.getLevel());
			
			JSONObject jsonComment = new JSONObject();
			jsonComment.put("c", comment.getDetail());
			
			jsonObject.put("c_d", jsonComment);
			
			// mMode == 1 selects HTTP; every other value falls through to TCP. The same command
			// name goes to both paths, so a change to one name must be made in both branches.
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "b_j_o_o_c", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_o_o_c", jsonObject.toString()));
			}
			
		} catch (Exception e) {
			// Failures are logged and swallowed, not rethrown. The returned PacketInfo then has
			// neither field set, and the same holds in every request method below.
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	/**
	 * Builds a new registration for a doctor. The registration fields are nested under "o" by
	 * formatRegistrationObject.
	 */
	public PacketInfo requestSubmitRegistration(long lID, long lDoctorUin, String strDate, int nDateType, RegistrationInfo regInfo) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("u_u", mUin);
			jsonObject.put("u_u_d", lDoctorUin);
			jsonObject.put("d", strDate);
			jsonObject.put("t", nDateType);
			
			JSONObject jsonObjectObject = new JSONObject();
			formatRegistrationObject(jsonObjectObject, regInfo);
			jsonObject.put("o", jsonObjectObject);
			
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "b_j_r_s", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_r_s", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}		
		return info;
	}	

	public PacketInfo requestQueryDoctorRegistration(long lID, long lDoctorUin) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("u_u_d", lDoctorUin);
			
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "b_j_r_q", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_r_q", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}		
		return info;
	}

	public PacketInfo requestQueryRegistrationConf(long lID, long lDoctorUin) {
		PacketInfo info = new PacketInfo();
		RequestParams params = new RequestParams();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("u_u_d", lDoctorUin);
			
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "b_j_c_q", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_c_q", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}		
		return info;
	}

	public PacketInfo requestQueryPatientRegistration(long lID, long lUin) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			// Here u_u is the uin passed in, not the current user's mUin.
			jsonObject.put("u_u", lUin);
			
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "b_j_r_q_b_p", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_r_q_b_p", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}

	/**
	 * Here u_u_p is the patient being asked about, while u_u stays the current user.
	 */
	public PacketInfo requestQueryRegistrationPatientInfo(long lID, long lUin) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("u_u_p", lUin);
			
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "b_j_p_i_q", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_p_i_q", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}

	public PacketInfo requestQueryRegistrationDoctorInfo(long lID, long lUin) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("u_u_d", lUin);
			
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "b_j_d_i_q", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_d_i_q", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}

	/**
	 * The lUin argument is sent as i_i, not as a user key.
	 */
	public PacketInfo requestQueryRegistrationDiseaseInfo(long lID, long lUin) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("i_i", lUin);
			
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "b_j_i_i_q", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_i_i_q", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}

	/**
	 * Only the base info fields go under b_i. Disease data is sent separately by
	 * requestUpdateRegistrationPatientDiseaseInfo.
	 */
	public PacketInfo requestUpdateRegistrationPatientBaseInfo(long lID, long lUin, RegistrationPatientInfo patientInfo) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("u_u_p", lUin);
			
			JSONObject jsonBaseInfo = new JSONObject();
			jsonBaseInfo.put("n", patientInfo.getName());
			jsonBaseInfo.put("s", patientInfo.getSex());
			jsonBaseInfo.put("n_i", patientInfo.getNationID());
			jsonBaseInfo.put("p", patientInfo.getPhone());
			jsonBaseInfo.put("r_n", patientInfo.getRelativeName());
			// The boolean goes on the wire as 1 or 0, not as a JSON boolean.
			jsonBaseInfo.put("r_m", patientInfo.isRelativeMember()?1:0);
			jsonBaseInfo.put("r_s", patientInfo.getRelativeSex());
			
			jsonObject.put("b_i", jsonBaseInfo);
			
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "b_j_p_i_u_b_i", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_p_i_u_b_i", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	/**
	 * Sends id, status and status object from the same RegistrationInfo. All three must be set
	 * before the call.
	 */
	public PacketInfo requestChangeRegistrationStatus(long lID, RegistrationInfo registrationInfo) {
		PacketInfo info = new PacketInfo();
		RequestParams params = new RequestParams();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("o_i", registrationInfo.getID());
			jsonObject.put("o_s", registrationInfo.getStatus());
			jsonObject.put("o_s_o", registrationInfo.getStatusObject());
			
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "b_j_o_o", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_o_o", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}

	public PacketInfo requestUpdateRegistrationPatientDiseaseInfo(long lID, long lUin, RegistrationPatientInfo patientInfo) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("u_u_p", lUin);
			
			JSONObject jsonDiseaseList = new JSONObject();
			JSONArray arrDisease = new JSONArray();
			List<RegistrationPatientInfo.DiseaseInfo> infoList = patientInfo.getLDiseaseInfoList();
			// A null disease list, radiograph list or picture url list throws and leaves the
			// packet empty.
			for (RegistrationPatientInfo.DiseaseInfo diseaseInfo : infoList) {
				JSONObject jsonInfo = new JSONObject();
				
				jsonInfo.put("i_i", diseaseInfo.getID());
				jsonInfo.put("i_i_d", diseaseInfo.getDescribe());
				jsonInfo.put("d_d", diseaseInfo.getDiagnosis());
				
				JSONArray arrFile = new JSONArray();
				List<String> listGraph = diseaseInfo.getRadioGraphsList();
				for (String strFileMd5 : listGraph) {
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("m", strFileMd5);
					// Every radiograph entry is sent with its type fixed to "jpg", whatever the
					// file.
					jsonItem.put("t", "jpg");
					arrFile.put(jsonItem);
				}
				jsonInfo.put("f_l", arrFile);

				JSONArray jsonArrayUrl = new JSONArray();
				List<String> listPicUrl = diseaseInfo.getPicUrlList();
				for (String strUrl : listPicUrl) {
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("f_u", strUrl);
					jsonArrayUrl.put(jsonItem);
				}
				jsonInfo.put("p_u_l", jsonArrayUrl);
				
				arrDisease.put(jsonInfo);
			}
			// The array is nested twice under the same key, giving {"i_l":{"i_l":[...]}}.
			jsonDiseaseList.put("i_l", arrDisease);
			jsonObject.put("i_l", jsonDiseaseList);
			
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "b_j_p_i_u_i_l", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "b_j_p_i_u_i_l", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	public PacketInfo requestChangeUserCompany(long lID, long lUin, UserCompany userInfo) {
		PacketInfo info = new PacketInfo();
		
		try {
			JSONObject jsonObject = new JSONObject();
			
			JSONObject jsonDataObject = new JSONObject();
			formatUserCompanyObject(userInfo, jsonDataObject);
			
			// u_u is the lUin argument, not mUin, so the changed user can differ from the current
			// one.
			jsonObject.put("u_u", lUin);
			// Here "d" carries the company data as an encoded JSON string, while the address and
			// info requests put a nested object. The receiver sees a quoted string for this one.
			jsonObject.put("d", jsonDataObject.toString());
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "c_u_i_c", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "c_u_i_c", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}

	public PacketInfo requestChangeUserAddress(long lID, long lUin, UserAddress userInfo) {
		PacketInfo info = new PacketInfo();
		
		try {
			JSONObject jsonObject = new JSONObject();
			
			JSONObject jsonDataObject = new JSONObject();
			formatUserAddressObject(userInfo, jsonDataObject);
			
			jsonObject.put("u_u", lUin);
			jsonObject.put("d", jsonDataObject);
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "c_u_i_a", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "c_u_i_a", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	public PacketInfo requestChangeUserInfo(long lID, long lUin, UserInfo userInfo) {
		PacketInfo info = new PacketInfo();
		
		try {
			JSONObject jsonObject = new JSONObject();
			
			JSONObject jsonDataObject = new JSONObject();
			formatUserInfoObject(userInfo, jsonDataObject);
			
			jsonObject.put("u_u", lUin);
			jsonObject.put("d", jsonDataObject);
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "c_u_i_i", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "c_u_i_i", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	public PacketInfo requestPublishNotice(long lID, long lGroupID, long lPubTime, long lLifeSpan, ChatEntry element) {
		PacketInfo info = new PacketInfo();
		
		try {
			JSONObject jsonObject = new JSONObject();
			
			JSONObject jsonInfo = new JSONObject();
			JSONObject jsonFile = new JSONObject();
			
			// The notice info and its file object are both filled from the same ChatEntry.
			formatNoticeInfoObject(lGroupID, lPubTime, lLifeSpan, jsonInfo, element);
			formatFileObject(jsonFile, element);
			
			jsonObject.put("i", jsonInfo);
			jsonObject.put("f", jsonFile);
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "p_g_n", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "p_g_n", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		} 
		return info;		
	}
	
	public PacketInfo requestGetNoticeList(long lID, long lGroupID, long lBeginTime, int nMaxRows) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("g_i", lGroupID);
			jsonObject.put("m_r", nMaxRows);
			jsonObject.put("b_i_t", lBeginTime);
			
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "g_g_n_i_l", jsonObject.toString()));			
			} else {
				info.setParams(fillTcpParams(lID, "g_g_n_i_l", jsonObject.toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	/**
	 * Record ids keep the order of listRecIDs. An empty list sends an empty r_i_l array.
	 */
	public PacketInfo requestGetNotices(long lID, long lGroupID, List<Long> listRecIDs) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			jsonObject.put("g_i", lGroupID);
			
			JSONArray jsonArrRecIDs = new JSONArray();
			// Unboxing a null element throws and aborts the whole packet, not just that entry.
			for (Long l : listRecIDs) {
				long lRecID = l;
				jsonArrRecIDs.put(lRecID);
			}
			
			jsonObject.put("r_i_l", jsonArrRecIDs);
			
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "g_g_n_r_l", jsonObject.toString()));
			} else {
				info.setParams(fillTcpParams(lID, "g_g_n_r_l", jsonObject.toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;		
	}
	
	/**
	 * Sends parallel arrays: index i in every array belongs to the same UpdateTimeStamp. Keep them
	 * filled in one loop so their lengths and order stay equal.
	 */
	public PacketInfo requestGetUserInfoUpdate(long lID, List<UpdateTimeStamp> listTimeStamp) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			
			JSONArray jsonArrUins = new JSONArray();
			JSONArray jsonArrTimes = new JSONArray();
			JSONArray jsonArrPicTimes = new JSONArray();
			JSONArray jsonArrBaseTimes = new JSONArray();
			JSONArray jsonArrInfoTimes = new JSONArray();
			JSONArray jsonArrAddressTimes = new JSONArray();
			JSONArray jsonArrCompanyTimes = new JSONArray();
			
			// A null list throws inside the try, so the request comes back with neither field set.
			// An empty list sends seven empty arrays.
			for (UpdateTimeStamp timeStamp : listTimeStamp) {
				jsonArrUins.put(timeStamp.getUin());
				jsonArrTimes.put(timeStamp.getTimeStamp());
				jsonArrPicTimes.put(timeStamp.getPicTimeStamp());
				jsonArrBaseTimes.put(timeStamp.getBaseTimeStamp());
				jsonArrInfoTimes.put(timeStamp.getInfoTimeStamp());
				jsonArrAddressTimes.put(timeStamp.getAddressTimeStamp());
				jsonArrCompanyTimes.put(timeStamp.getCompanyTimeStamp());
			}
			
			jsonObject.put("u_u_l", jsonArrUins);
			jsonObject.put("u_t_l", jsonArrTimes);
			jsonObject.put("u_t_p_l", jsonArrPicTimes);
			jsonObject.put("u_t_b_l", jsonArrBaseTimes);
			jsonObject.put("u_t_i_l", jsonArrInfoTimes);
			jsonObject.put("u_t_a_l", jsonArrAddressTimes);
			jsonObject.put("u_t_c_l", jsonArrCompanyTimes);
			
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "g_u_i_b_u", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "g_u_i_b_u", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	public PacketInfo requestGetUserMessageUpdate(long lID) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);

			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "g_u_l_i", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "g_u_l_i", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
	
	/**
	 * Group entries carry the group id in g_i. User entries carry the uin pair in u_s and u_b
	 * instead, each with its last sequence in s_s_i.
	 */
	public PacketInfo requestSetUserMessageUpdate(long lID, List<LastSequenceInfo> listGroup, List<LastSequenceInfo> listUser) {
		PacketInfo info = new PacketInfo();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("u_u", mUin);
			
			JSONArray arrGroup = new JSONArray();
			// Unlike the other list parameters, a null list here is allowed and sends an empty
			// array.
			if (listGroup != null) {
				for (LastSequenceInfo ig : listGroup) {
					JSONObject jLS = new JSONObject();
					jLS.put("g_i", ig.getID());
					jLS.put("s_s_i", ig.getLastSequence());
					
					arrGroup.put(jLS);
				}				
			}
			jsonObject.put("g_l", arrGroup);
			
			JSONArray arrUser = new JSONArray();
			if (listUser != null) {
				for (LastSequenceInfo iu : listUser) {
					JSONObject jLS = new JSONObject();
					// Orders the pair so the smaller uin goes in u_s and the larger in u_b, so
					// both sides of a conversation send the same pair. For example, mUin 900 with
					// peer 300 gives u_s 300 and u_b 900; equal uins give the same value in both.
					long lSmall = mUin;
					long lLarge = iu.getID();
					if (lSmall > lLarge) {
						long lTmp = lLarge;
						lLarge = lSmall;
						lSmall = lTmp;
					}
					
					jLS.put("u_s", lSmall);
					jLS.put("u_b", lLarge);
					jLS.put("s_s_i", iu.getLastSequence());
					
					arrUser.put(jLS);
				}
			}
			jsonObject.put("g_l", arrGroup);
			jsonObject.put("o_l", arrUser);
			
			if (mMode == 1) {
				info.setRequestParams(fillHttpParams(lID, "s_u_l_i", jsonObject.toString()));				
			} else {
				info.setParams(fillTcpParams(lID, "s_u_l_i", jsonObject.toString()));
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return info;
	}
}
