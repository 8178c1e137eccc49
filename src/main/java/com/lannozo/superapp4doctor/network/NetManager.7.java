package com.lannozo.superapp4doctor.network;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.RegistrationDiseaseInfo;
import com.lannozo.superapp4doctor.data.RegistrationDoctorInfo;
import com.lannozo.superapp4doctor.data.RegistrationInfo;
import com.lannozo.superapp4doctor.data.RegistrationPatientInfo;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns agent responses into data objects and hands them, with a result code and the request ID
 * from getRequestID, to mResponseListener if one is set.
 */
public class NetManager implements HttpAgent.OnHttpAgentListener, TcpAgent.OnTcpAgentListener, BaseAgent.OnAgentListener, NetStateReceiver.OnNetStateListener {
	private NetManagerResponseHandler mResponseListener;

	/**
	 * Builds one RegistrationInfo per entry of "u_u_d_l". A nonzero nResult or a nonzero server
	 * "r" is passed through with an empty list. A parse error yields -1.
	 */
	private void onCmdQueryPatientRegistration(long lID, int nResult, JSONObject jsonObject) {
        int nRet = nResult;
		List<RegistrationInfo> listInfos = new ArrayList<RegistrationInfo>();
		if (nResult == 0) {
			try {
				nRet = jsonObject.getInt("r");
				if (nRet == 0) {
					JSONArray arrUins = jsonObject.getJSONArray("u_u_d_l");
					JSONArray arrStatus = jsonObject.getJSONArray("o_s_l");
					JSONArray arrObject = jsonObject.getJSONArray("o_l");
					JSONArray arrObjectID = jsonObject.getJSONArray("o_i_l");
					JSONArray arrObjectTime = jsonObject.getJSONArray("o_t_l");
					JSONArray arrAddition = jsonObject.getJSONArray("o_s_o_l");
					JSONArray arrOperateTime = jsonObject.getJSONArray("o_s_t_l");
					JSONArray arrCommentLevel = jsonObject.getJSONArray("o_c_l_l");
					JSONArray arrCommentDetail = jsonObject.getJSONArray("o_c_d_l");
					JSONArray arrCommentTime = jsonObject.getJSONArray("o_c_t_l");
					
					// The ten arrays are parallel and indexed by i, with arrUins setting the
					// count. Any other array except the comment level one that is shorter than
					// arrUins throws at index i. That ends parsing and reports -1 together with
					// the entries built so far.
					for (int i = 0; i < arrUins.length(); ++i) {
						RegistrationInfo regInfo = new RegistrationInfo();
						regInfo.setID(optLong(arrObjectID.get(i)));
						regInfo.setStatus(arrStatus.getInt(i));
						regInfo.setRequestTime(optLong(arrObjectTime.get(i)));
						regInfo.setPatientUin(optLong(arrUins.get(i)));
						regInfo.setOperateTime(optLong(arrOperateTime.get(i)));
						
						JSONObject jsonAddition = arrAddition.getJSONObject(i);
						if (jsonAddition != null && jsonAddition.has("time")) {
							// The "time" value is a JSON object serialized into a string, so it is
							// parsed a second time.
							JSONObject jsonTime = new JSONObject(jsonAddition.getString("time"));
							try {
								regInfo.setStartTime(optLong(jsonTime.get("start")));
								regInfo.setEndTime(optLong(jsonTime.get("end")));
							} catch (NumberFormatException e) {
								double d = Double.valueOf(jsonTime.getString("start"));
								regInfo.setStartTime((long)d);
								d = optLong(jsonTime.get("end"));
								regInfo.setEndTime((long)d);
							}
						}

						// Each element of "o_l" is likewise a JSON string that holds the
						// registration details.
						JSONObject jsonRegistration = new JSONObject(arrObject.getString(i));
						if (jsonRegistration != null) {
							regInfo.setPurpose(jsonRegistration.optString("purpose"));
							regInfo.setDescription(jsonRegistration.optString("description"));
							regInfo.setRemark(jsonRegistration.optString("remark"));
							regInfo.setDisease(jsonRegistration.optString("disease"));
							// "diseaseid", "tags", "images" and "pic_urls" are optional; when one
							// is absent its setter is not called.
							if(jsonRegistration.has("diseaseid"))
								regInfo.setDiseaseID(optLong(jsonRegistration.get("diseaseid")));
							if (jsonRegistration.has("tags")) {
								JSONArray arrTags = jsonRegistration.getJSONArray("tags");
								List<String> listTags = new ArrayList<String>();
								for (int j = 0; j < arrTags.length(); ++j) {
									listTags.add(arrTags.getString(j));
								}
								regInfo.setTags(listTags);
							}

							if (jsonRegistration.has("images")) {
								JSONArray arrImages = jsonRegistration.getJSONArray("images");
								List<String> listImages = new ArrayList<String>();
								for (int j = 0; j < arrImages.length(); ++j) {
									listImages.add(arrImages.getString(j));
								}
								regInfo.setImageMd5s(listImages);
							}

							if (jsonRegistration.has("pic_urls")) {
								JSONArray arrUrl = jsonRegistration.getJSONArray("pic_urls");
								List<String> listUrl = new ArrayList<String>();
								for (int j = 0; j < arrUrl.length(); ++j) {
									listUrl.add(arrUrl.getString(j));
								}
								regInfo.setPicUrlList(listUrl);
							}

						}

						int nCommentLevel = 0;
						String strCommentDetail = "";
						long lCommentTime = 0;
						if (arrCommentLevel != null)
							nCommentLevel = arrCommentLevel.optInt(i);
						if (arrCommentDetail != null) {
							// Each comment detail is a JSON string, and only its "c" field is
							// kept.
							JSONObject jsonComment = new JSONObject(arrCommentDetail.getString(i));
							if (jsonComment != null) {
								strCommentDetail = jsonComment.optString("c");
							}
						}
						if (arrCommentTime != null) {
							lCommentTime = optLong(arrCommentTime.get(i));
						}
						// The comment fields stay 0, "" and 0 when their arrays supply nothing.
						regInfo.setComment(nCommentLevel, strCommentDetail, lCommentTime);
						listInfos.add(regInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
                DataReport.requestEnd(lID, nRet);
                // The listener receives the ID from getRequestID(lID), not lID itself, and it is
                // resolved before checkRetry runs.
                long lOriginID = getRequestID(lID);
                // When checkRetry returns true the listener is not called for this response. A
                // return inside finally also discards any Throwable the catch did not take, such
                // as an Error.
                if (checkRetry(lID, nRet, 51)) {
                    return;
                }
				if (mResponseListener != null) {
					mResponseListener.onQueryPatientRegistration(lOriginID, nRet, listInfos);
				}
			}
		} else {
            DataReport.requestEnd(lID, nRet);
            long lOriginID = getRequestID(lID);
            // Must pass the same value as the checkRetry in the try branch so that both outcomes
            // are handled alike.
            if (checkRetry(lID, nRet, 51)) {
                return;
            }
			if (mResponseListener != null) {
				mResponseListener.onQueryPatientRegistration(lOriginID, nRet, listInfos);
			}
		}
	}

	/**
	 * A nonzero nResult or server "r" is passed through with an empty info, and a parse error
	 * yields -1. "b_i" and "i_l" must be present as objects, while the inner "i_l" list is
	 * optional.
	 */
	private void onCmdQueryRegistrationPatientInfo(long lID, int nResult, JSONObject jsonObject) {
        int nRet = nResult;
		RegistrationPatientInfo info = new RegistrationPatientInfo();
		if (nResult == 0) {
			try {
				nRet = jsonObject.getInt("r");
				if (nRet == 0) {
					info.setBaseTimeStamp(optLong(jsonObject.get("b_t")));
					info.setDiseaseTimeStamp(optLong(jsonObject.get("i_t")));
					JSONObject jsonBase = jsonObject.getJSONObject("b_i");
					info.setPhone(jsonBase.optString("p"));
					info.setName(jsonBase.optString("n"));
					info.setNationID(jsonBase.optString("n_i"));
					info.setSex(jsonBase.optInt("s"));
					info.setArea(jsonBase.optString("a"));
					info.setBirthday(jsonBase.optString("b"));
					// Only 1 marks a relative member; any other value, or a missing key, gives
					// false.
					info.setRelativeMember(jsonBase.optInt("r_m") == 1);
					info.setRelativeName(jsonBase.optString("r_n"));
					info.setRelativeSex(jsonBase.optInt("r_s"));

					JSONObject jsonIllnessList = jsonObject.getJSONObject("i_l");
					if (jsonIllnessList.has("i_l")) {
						JSONArray arrIllness = jsonIllnessList.getJSONArray("i_l");
						for (int i = 0; i < arrIllness.length(); ++i) {
							JSONObject jsonItem = arrIllness.getJSONObject(i);
							// The entry is added to info before its fields are read. An item that
							// throws midway stays in info, partly filled, alongside the -1 result.
							RegistrationPatientInfo.DiseaseInfo diseaseInfo = info.addDiseaseInfo();
							diseaseInfo.setID(optLong(jsonItem.get("i_i")));
							diseaseInfo.setDescribe(jsonItem.optString("i_i_d"));
							diseaseInfo.setDiagnosis(jsonItem.optString("d_d"));
							// "f_l" is required on every item and each of its elements must carry
							// "m"; "p_u_l" is optional.
							JSONArray arrFile = jsonItem.getJSONArray("f_l");
							for (int j = 0; j < arrFile.length(); ++j) {
								JSONObject jsonFile = arrFile.getJSONObject(j);
								diseaseInfo.addRadioGraphs(jsonFile.getString("m"));
							}

							if (jsonItem.has("p_u_l")) {
								List<String> urlList = new ArrayList<String>();
								JSONArray jsonArrayUrl = jsonItem.getJSONArray("p_u_l");
								for (int j = 0; j < jsonArrayUrl.length(); ++j) {
									JSONObject jsonUrl = jsonArrayUrl.getJSONObject(j);
									urlList.add(jsonUrl.getString("f_u"));
								}
								diseaseInfo.setPicUrlList(urlList);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
                DataReport.requestEnd(lID, nRet);
                long lOriginID = getRequestID(lID);
                if (checkRetry(lID, nRet, 52)) {
                    return;
                }
				if (mResponseListener != null) {
					mResponseListener.onQueryRegistrationPatientInfo(lOriginID, nRet, info);
				}
			}
		} else {
            DataReport.requestEnd(lID, nRet);
            long lOriginID = getRequestID(lID);
            if (checkRetry(lID, nRet, 52)) {
                return;
            }
			if (mResponseListener != null) {
				mResponseListener.onQueryRegistrationPatientInfo(lOriginID, nRet, info);
			}
		}
	}

	/**
	 * Same result-code rules as the patient query; only the disease IDs are read from each illness
	 * item.
	 */
	private void onCmdQueryRegistrationDoctorInfo(long lID, int nResult, JSONObject jsonObject) {
        int nRet = nResult;
        RegistrationDoctorInfo info = new RegistrationDoctorInfo();
		if (nResult == 0) {
			try {
				nRet = jsonObject.getInt("r");
				if (nRet == 0) {
					info.setBaseTimeStamp(optLong(jsonObject.get("b_t")));
					info.setIllnessTimeStamp(optLong(jsonObject.get("i_t")));
					// Unlike the patient query, "i_l" and "b_i" arrive here as JSON strings and
					// are parsed from text.
					JSONObject jsonIllnessList = new JSONObject(jsonObject.getString("i_l"));
					if (jsonIllnessList.has("i_l")) {
						JSONArray arrIllness = jsonIllnessList.getJSONArray("i_l");
						for (int i = 0; i < arrIllness.length(); ++i) {
							RegistrationDoctorInfo.DiseaseInfo diseaseInfo = info.addDiseaseInfo();
							JSONObject object = arrIllness.getJSONObject(i);
							diseaseInfo.setID(optLong(object.get("i_i")));
						}
					}

					JSONObject jsonBaseInfo = new JSONObject(jsonObject.getString("b_i"));
					if (jsonBaseInfo != null) {
						info.setDoctorOffice(jsonBaseInfo.optString("office"));
						info.setDoctorHospital(jsonBaseInfo.optString("hospital"));
						info.setDoctorHonor(jsonBaseInfo.optString("honor"));
						info.setDoctorExperience(jsonBaseInfo.optString("experience"));
						info.setDoctorSpeciality(jsonBaseInfo.optString("speciality"));
						info.setDoctorTitle(jsonBaseInfo.optString("title"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
                DataReport.requestEnd(lID, nRet);
                long lOriginID = getRequestID(lID);
                if (checkRetry(lID, nRet, 53)) {
                    return;
                }
				if (mResponseListener != null) {
					mResponseListener.onQueryRegistrationDoctorInfo(lOriginID, nRet, info);
				}
			}
		} else {
            DataReport.requestEnd(lID, nRet);
            long lOriginID = getRequestID(lID);
            if (checkRetry(lID, nRet, 53)) {
                return;
            }
			if (mResponseListener != null) {
				mResponseListener.onQueryRegistrationDoctorInfo(lOriginID, nRet, info);
			}
		}
	}

	private void onCmdQueryRegistrationDiseaseInfo(long lID, int nResult, JSONObject jsonObject) {
        int nRet = nResult;
		RegistrationDiseaseInfo info = new RegistrationDiseaseInfo();
		if (nResult == 0) {
			try {
				nRet = jsonObject.getInt("r");
				if (nRet == 0) {
					info.setName(jsonObject.getString("i_n"));
					info.setRegistrationTimeStamp(optLong(jsonObject.get("j_t")));
					info.setLabelTimeStamp(optLong(jsonObject.get("i_t")));
					// "i_j_d" and "i_i_d" are JSON strings. "t_l", "t_n", "n_l" and "p_f" are
					// required, so a missing one fails the whole call with -1 and leaves the
					// labels added so far in info.
					JSONObject jsonRegistInfo = new JSONObject(jsonObject.getString("i_j_d"));
					JSONArray arrRegLabel = jsonRegistInfo.getJSONArray("t_l");
					for (int i = 0; i < arrRegLabel.length(); ++i) {
						RegistrationDiseaseInfo.RegistrationLabel label = info.addRegistrationLabel();
						JSONObject jsonRegLabel = arrRegLabel.getJSONObject(i);
						label.setPurposeFlag(jsonRegLabel.getInt("p_f"));
						// Any positive "m_f" means multi-select; 0 or a negative value means
						// single select.
						label.setMultiSelect(jsonRegLabel.getInt("m_f") > 0);
						label.setName(jsonRegLabel.getString("t_n"));
						JSONArray arrayItem = jsonRegLabel.getJSONArray("n_l");
						for (int j = 0; j < arrayItem.length(); ++j) {
							label.addItem(arrayItem.getString(j));
						}
					}

					JSONObject jsonInfo = new JSONObject(jsonObject.getString("i_i_d"));
					JSONArray arrLabel = jsonInfo.getJSONArray("t_l");
					for (int i = 0; i < arrLabel.length(); ++i) {
						RegistrationDiseaseInfo.DiseaseLabel label = info.addDiseaseLabel();
						JSONObject jsonLabel = arrLabel.getJSONObject(i);
						label.setName(jsonLabel.getString("t_n"));
						JSONArray arrayItem = jsonLabel.getJSONArray("n_l");
						for (int j = 0; j < arrayItem.length(); ++j) {
							label.addItem(arrayItem.getString(j));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
                DataReport.requestEnd(lID, nRet);
                long lOriginID = getRequestID(lID);
                if (checkRetry(lID, nRet, 54)) {
                    return;
                }
				if (mResponseListener != null) {
					mResponseListener.onQueryRegistrationDiseaseInfo(lOriginID, nRet, info);
				}
			}
		} else {
            DataReport.requestEnd(lID, nRet);
            long lOriginID = getRequestID(lID);
            if (checkRetry(lID, nRet, 54)) {
                return;
            }
			if (mResponseListener != null) {
				mResponseListener.onQueryRegistrationDiseaseInfo(lOriginID, nRet, info);
			}
		}
	}

	/**
	 * The update and submit handlers read only "r" from the body, and the listener gets no payload
	 * besides the result code.
	 */
	private void onCmdUpdateRegistrationPatientBaseInfo(long lID, int nResult, JSONObject jsonObject) {
        int nRet = nResult;
		if (nResult == 0) {
			try {
				nRet = jsonObject.getInt("r");
			} catch (Exception e) {
				e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
                DataReport.requestEnd(lID, nRet);
                long lOriginID = getRequestID(lID);
                if (checkRetry(lID, nRet, 55)) {
                    return;
                }
				if (mResponseListener != null) {
					mResponseListener.onUpdateRegistrationPatientBaseInfo(lOriginID, nRet);
				}
			}
		} else {
            DataReport.requestEnd(lID, nRet);
            long lOriginID = getRequestID(lID);
            if (checkRetry(lID, nRet, 55)) {
                return;
            }
			if (mResponseListener != null) {
				mResponseListener.onUpdateRegistrationPatientBaseInfo(lOriginID, nRet);
			}
		}
	}

	private void onCmdUpdateRegistrationPatientDiseaseInfo(long lID, int nResult, JSONObject jsonObject) {
        int nRet = nResult;
		if (nResult == 0) {
			try {
				nRet = jsonObject.getInt("r");
			} catch (Exception e) {
				e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
                DataReport.requestEnd(lID, nRet);
                long lOriginID = getRequestID(lID);
                if (checkRetry(lID, nRet, 56)) {
                    return;
                }
				if (mResponseListener != null) {
					mResponseListener.onUpdateRegistrationPatientDiseaseInfo(lOriginID, nRet);
				}
			}
		} else {
            DataReport.requestEnd(lID, nRet);
            long lOriginID = getRequestID(lID);
            if (checkRetry(lID, nRet, 56)) {
                return;
            }
			if (mResponseListener != null) {
				mResponseListener.onUpdateRegistrationPatientDiseaseInfo(lOriginID, nRet);
			}
		}
	}

	private void onCmdSubmitRegistrationComment(long lID, int nResult, JSONObject jsonObject) {
        int nRet = nResult;
		if (nResult == 0) {
			try {
				nRet = jsonObject.getInt("r");
			} catch (Exception e) {
				e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
                DataReport.requestEnd(lID, nRet);
                long lOriginID = getRequestID(lID);
                if (checkRetry(lID, nRet, 57)) {
                    return;
                }
				if (mResponseListener != null) {
					mResponseListener.onSubmitRegistrationComment(lOriginID, nRet);
				}
			}
		} else {
            DataReport.requestEnd(lID, nRet);
            long lOriginID = getRequestID(lID);
            if (checkRetry(lID, nRet, 57)) {
                return;
            }
			if (mResponseListener != null) {
				mResponseListener.onSubmitRegistrationComment(lOriginID, nRet);
			}
		}
	}
}
