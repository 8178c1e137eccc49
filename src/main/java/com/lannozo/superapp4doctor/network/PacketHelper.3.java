package com.lannozo.superapp4doctor.network;

import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.utils.CommEncrypt;
import com.lannozo.superapp4doctor.utils.MessageGZIP;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.json.JSONObject;

/**
 * Builds request packets for the TCP or HTTP transport and decodes response payloads. One
 * CommEncrypt instance does all the decryption. mMode 1 selects HTTP; any other value selects TCP.
 */
public class PacketHelper {
	private CommEncrypt mEncrypt = new CommEncrypt();
	private long mUin;
	private int mMode;
	
	/**
	 * Holds the offset and length of a value inside the read buffer. The streaming decoders treat
	 * a null length as a value that runs past the end of the buffer.
	 */
	class DataOffsetPair {
		Integer mOffset;
		Integer mLength;
	}
	
	/**
	 * Request builders set only one field: RequestParams when mMode is 1, the TCP string
	 * otherwise. Both stay null if building fails.
	 */
	class PacketInfo {
		private RequestParams mRequestParams;
		private String mParams;
		
		public RequestParams getRequestParams() {
			return this.mRequestParams;
		}
		
		public void setRequestParams(RequestParams Params) {
			this.mRequestParams = Params;
		}
		
		public String getParams() {
			return this.mParams;
		}
		
		public void setParams(String strParams) {
			this.mParams = strParams;
		}
	}
	
	private void addDefaultCommand(int nCode, String strCommand) {
	}
	
	private void addHttpCommand(int nCode, String strCommand, String strUrl) {
	}

	/**
	 * The steps are base64 decode, then decrypt, then gunzip when bZip is set. Null or empty
	 * input, and any Exception or Error, yield an empty string, never null.
	 */
	public String decodePacketData(String strData, boolean bZip) {
		String strRet = "";
		
		if( strData == null || strData.equals("") ) return strRet;
		
		try {
			if( bZip ) {
				strRet = MessageGZIP.uncompressToString(mEncrypt.decrypt(CommEncrypt.getFromBase64(strData)));
			} else {
				byte[] decryptText = mEncrypt.decrypt(CommEncrypt.getFromBase64(strData));
				// The bytes are turned into text with the platform default charset.
				strRet = new String(decryptText);
			}
		} catch (Exception e) {
			FileLog.logError("decodePacketData Exception!!");
		} catch (Throwable e) {
		}
		
		return strRet;
	}
	
	/**
	 * Returns the path of a file holding the decoded bytes. It returns an empty string for missing
	 * input or when an Error is thrown, and null when an Exception is thrown, so callers must
	 * handle both.
	 */
	public String decodePacketData(byte[] data, Integer offset, Integer length, boolean bZip) {
		String strRet = "";
		
		if( data == null || data.length == 0 || offset == null || length == null ) return strRet;
		
		Log.d("HA", "decodePacketData beign");
		
		try {
			if( bZip ) {
				strRet = MessageGZIP.uncompressToFile(mEncrypt.decrypt(CommEncrypt.getFromBase64(data, offset, length)));
			} else {
				strRet = writeRawFile(mEncrypt.decrypt(CommEncrypt.getFromBase64(data, offset, length)));
			}
		} catch (Exception e) {
			strRet = null;
			FileLog.logError("decodePacketData Exception!!");
			Log.e("HA", e.getLocalizedMessage());
		} catch (Throwable e) {
		} finally {
			Log.d("HA", "decodePacketData end");
		}
		
		return strRet;
	}
	
	public RequestParams requestHttpPacket(Command cmd, long lSessionID, Object... objects) {
		return null;
	}
	
	public String requestTcpPacket(Command cmd, long lSessionID, Object... objects) {
		return null;
	}
	
	/**
	 * Moves the base64 value of "i" out of the JSON file into a temp file. It returns the
	 * remaining JSON with "File" set to that temp path, or an empty string on any failure.
	 */
	private String decodeGetUserIcon(String strFile) {
		if( strFile == null || strFile.equals("") ) return "";
		
		String strRet = "";
		
		try {
			File file = new File(strFile);
			// The name is "ICONTMP_" plus a random number below 100000000.
			String strIcon = Constant.TEMP_STORAGE_PATH + "ICONTMP_" + (long) (Math.random() * 1E08);
			File fileIcon = new File(strIcon);
			
			// This check comes before the output stream is opened, so an unreadable source leaves
			// no temp file behind.
			if( !file.exists() || !file.isFile() || !file.canRead() ) return "";
			
			FileInputStream fis = new FileInputStream(file);
			FileOutputStream fos = new FileOutputStream(fileIcon);
			byte[] buffer = new byte[1024];
			byte[] tmp = new byte[4];
			int nStart = 0;
			Integer start = null;
			Integer length = null;
			boolean bStarted = false;
			boolean bEnded = false;
			
			// the base64 value of "i" is streamed into the icon file, the rest is kept as json
			while( true ) {
				int count = fis.read(buffer, nStart, 1024 - nStart);
				if( count <= 0 ) break;
				// count now also covers the bytes carried from the last read, so every index below
				// count holds data.
				count += nStart;
				
				// The value is searched for only until it is found. After that, reads only look
				// for its end.
				if( start == null ) {
					DataOffsetPair pair = getStringOffset(buffer, "i");
					if( pair != null ) {
						start = pair.mOffset;
						length = pair.mLength;
					}
				} else if( length == null ) {
					// the value ends at the closing quote
					for( int i = 0; i < count; i++ ) {
						if( buffer[i] == '"' ) {
							length = i;
							break;
						}
					}
				}
				
				if( !bStarted ) {
					if( start != null ) {
						bStarted = true;
						// Text before the value is JSON and is kept.
						strRet += new String(buffer, 0, start);
						if( length != null ) {
							// The whole value fits in this read, so the text after it is JSON
							// again.
							strRet += new String(buffer, start + length, count - (start + length));
							byte[] b64 = Base64.decode(buffer, start, length, Base64.DEFAULT);
							fos.write(b64, 0, b64.length);
							bEnded = true;
						} else {
							// bytes that do not fill a whole base64 quantum are carried to the next read
							nStart = (count - start) % 4;
							byte[] b64 = Base64.decode(buffer, start, count - start - nStart, Base64.DEFAULT);
							fos.write(b64, 0, b64.length);
							if( nStart > 0 ) {
								System.arraycopy(buffer, count - nStart, tmp, 0, nStart);
								System.arraycopy(tmp, 0, buffer, 0, nStart);
							}
						}
					} else {
						strRet += new String(buffer);
					}
				} else if( !bEnded ) {
					if( length == null ) {
						// For example, count 1023 gives nStart 3. The first 1020 bytes are
						// decoded, the last 3 move to the front, and the next read fills from
						// index 3.
						nStart = count % 4;
						byte[] b64 = Base64.decode(buffer, 0, count - nStart, Base64.DEFAULT);
						fos.write(b64, 0, b64.length);
						if( nStart > 0 ) {
							System.arraycopy(buffer, count - nStart, tmp, 0, nStart);
							System.arraycopy(tmp, 0, buffer, 0, nStart);
						}
					} else {
						// length is the closing quote's index in this buffer, which includes the
						// carried bytes, so decoding starts at 0.
						byte[] b64 = Base64.decode(buffer, 0, length, Base64.DEFAULT);
						fos.write(b64, 0, b64.length);
						bEnded = true;
						if( length < count ) {
							strRet += new String(buffer, length, count - length);
						}
						// The value is complete, so nothing is carried and the next read fills the
						// buffer from index 0.
						nStart = 0;
					}
				} else {
					// Once the value has ended, every later byte is JSON text.
					strRet += new String(buffer, 0, count);
				}
			}
			
			fis.close();
			fos.close();
			// The source file is removed only after both streams close. If it is not reached, the
			// source stays.
			file.delete();
			
			// If the leftover text is not valid JSON, this throws and the method returns an empty
			// string, though the temp file already exists.
			JSONObject jsonObject = new JSONObject(strRet);
			jsonObject.put("File", strIcon);
			return jsonObject.toString();
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Works the same as decodeGetUserIcon, but for the "f_d_l" value, which may be wrapped in
	 * quotes inside an array.
	 */
	private String decodeGetFile(String strFile) {
		if( strFile == null || strFile.equals("") ) return "";
		
		String strRet = "";
		
		try {
			File file = new File(strFile);
			String strIcon = Constant.TEMP_STORAGE_PATH + "FILETMP_" + (long) (Math.random() * 1E08);
			File fileIcon = new File(strIcon);
			
			if( !file.exists() || !file.isFile() || !file.canRead() ) return "";
			
			FileInputStream fis = new FileInputStream(file);
			FileOutputStream fos = new FileOutputStream(fileIcon);
			byte[] buffer = new byte[1024];
			byte[] tmp = new byte[4];
			int nStart = 0;
			Integer start = null;
			Integer length = null;
			boolean bStarted = false;
			boolean bEnded = false;
			
			// the base64 value of "f_d_l" is streamed into the file, the rest is kept as json
			while( true ) {
				int count = fis.read(buffer, nStart, 1024 - nStart);
				if( count <= 0 ) break;
				count += nStart;
				
				if( start == null ) {
					DataOffsetPair pair = getArrayOffset(buffer, "f_d_l");
					if( pair != null ) {
						start = pair.mOffset;
						length = pair.mLength;
					}
					if( start != null && buffer[start] == '"' ) {
						// skip the opening quote and trim trailing spaces, newlines and quotes
						start = start + 1;
						if( length != null ) {
							// Moving start past the quote shortens the span by one, so the end
							// stays in place.
							length = length - 1;
							while( buffer[start + length] == ' ' || buffer[start + length] == '\n'
									|| buffer[start + length] == '"' ) {
								length = length - 1;
							}
						}
					}
				} else if( length == null ) {
					// the value ends at the closing quote
					for( int i = 0; i < count; i++ ) {
						if( buffer[i] == '"' ) {
							length = i;
							break;
						}
					}
				}
				
				if( !bStarted ) {
					if( start != null ) {
						bStarted = true;
						strRet += new String(buffer, 0, start);
						if( length != null ) {
							strRet += new String(buffer, start + length, count - (start + length));
							byte[] b64 = Base64.decode(buffer, start, length, Base64.DEFAULT);
							fos.write(b64, 0, b64.length);
							bEnded = true;
						} else {
							// bytes that do not fill a whole base64 quantum are carried to the next read
							nStart = (count - start) % 4;
							byte[] b64 = Base64.decode(buffer, start, count - start - nStart, Base64.DEFAULT);
							fos.write(b64, 0, b64.length);
							if( nStart > 0 ) {
								System.arraycopy(buffer, count - nStart, tmp, 0, nStart);
								System.arraycopy(tmp, 0, buffer, 0, nStart);
							}
						}
					} else {
						strRet += new String(buffer);
					}
				} else if( !bEnded ) {
					if( length == null ) {
						nStart = count % 4;
						byte[] b64 = Base64.decode(buffer, 0, count - nStart, Base64.DEFAULT);
						fos.write(b64, 0, b64.length);
						if( nStart > 0 ) {
							System.arraycopy(buffer, count - nStart, tmp, 0, nStart);
							System.arraycopy(tmp, 0, buffer, 0, nStart);
						}
					} else {
						byte[] b64 = Base64.decode(buffer, 0, length, Base64.DEFAULT);
						fos.write(b64, 0, b64.length);
						bEnded = true;
						if( length < count ) {
							strRet += new String(buffer, length, count - length);
						}
						nStart = 0;
					}
				} else {
					strRet += new String(buffer, 0, count);
				}
			}
			
			fis.close();
			fos.close();
			file.delete();
			
			JSONObject jsonObject = new JSONObject(strRet);
			jsonObject.put("File", strIcon);
			return jsonObject.toString();
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Writes bytes to a temp file whose name is not in use yet and returns its path. It returns
	 * null for null input or a failed write.
	 */
	private String writeRawFile(byte[] bytes) {
		String strRet = null;
		
		if( bytes == null ) return strRet;
		
		File file;
		do {
			strRet = Constant.TEMP_STORAGE_PATH + "PackTmp_" + (long) (Math.random() * 1E08);
			file = new File(strRet);
		} while( file.exists() );
		
		try {
			OutputStream out = new FileOutputStream(file);
			out.write(bytes);
			out.close();
		} catch (FileNotFoundException e) {
			strRet = null;
		} catch (IOException e) {
			strRet = null;
		}
		
		return strRet;
	}
	
	/**
	 * The heartbeat always goes over TCP, whatever mMode is.
	 */
	public PacketInfo requestHeartBeat(long lServicerID) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			JSONObject jsonObj = new JSONObject();
			
			jsonObj.put("u_u", mUin);
			jsonObj.put("s_i", lServicerID);
			String strData = jsonObj.toString();
			
			info.setParams( fillTcpParams(lServicerID, "h_q", strData) );
			
			FileLog.logDebug("requestHeartBeat begin : data=" + jsonObj.toString());
			
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}

	/**
	 * Every request carries the user id as "u_u". An OutOfMemoryError clears both fields. Other
	 * exceptions are only logged, and the fields stay null because they are set last.
	 */
	public PacketInfo requestSearchUser(long lServicerID, String strKey, int nType) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("k", strKey);
				jsonObject.put("t", nType);
				strData = jsonObject.toString();
				
				if( mMode == 1 ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_s_q_u_u", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_s_q_u_u", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}

	public PacketInfo requestAddConfigure(long lServicerID, String strKey, String strJsonData) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			JSONObject jsonData = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("k", strKey);
				// strJsonData must be JSON object text, or this throws and the request is left
				// empty. It is nested as an object, not as a string.
				jsonData = new JSONObject(strJsonData);
				jsonObject.put("d", jsonData);
				strData = jsonObject.toString();
				
				if( mMode == 1 ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_c_y_a", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_c_y_a", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}
	
	public PacketInfo requestUpdateConfigure(long lServicerID, String strKey, String strJsonData, long lVersion) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			JSONObject jsonData = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("k", strKey);
				jsonObject.put("v", lVersion);
				// strJsonData must be JSON object text, or the request is left empty.
				jsonData = new JSONObject(strJsonData);
				jsonObject.put("d", jsonData);
				strData = jsonObject.toString();
				
				if( mMode == 1 ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_c_y_s", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_c_y_s", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}
	
	public PacketInfo requestQueryConfigure(long lServicerID, String strKey) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("k", strKey);
				strData = jsonObject.toString();
				
				if( mMode == 1 ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_c_y_g", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_c_y_g", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}
	
	/**
	 * Differs from the overload above by adding "v" and using a different command code.
	 */
	public PacketInfo requestQueryConfigure(long lServicerID, String strKey, long lVersion) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("k", strKey);
				jsonObject.put("v", lVersion);
				strData = jsonObject.toString();
				
				if( mMode == 1 ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_c_y_g_h", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_c_y_g_h", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}
	
	public PacketInfo requestReportFeeling(long lServicerID, long lDoctorID, int nFeeling) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("d_u", lDoctorID);
				jsonObject.put("f", nFeeling);
				strData = jsonObject.toString();
				
				if( mMode == 1 ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_j_f_r", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_j_f_r", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}
	
	/**
	 * Adding "t" changes the command code from the overload above.
	 */
	public PacketInfo requestReportFeeling(long lServicerID, long lDoctorID, int nFeeling, long lTime) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("d_u", lDoctorID);
				jsonObject.put("f", nFeeling);
				jsonObject.put("t", lTime);
				strData = jsonObject.toString();
				
				if( mMode == 1 ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_j_f_r_t", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_j_f_r_t", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}

	public PacketInfo requestQueryFeeling(long lServicerID, long lDoctorID, long lBeginTime, long lEndTime) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("d_u", lDoctorID);
				jsonObject.put("b_t", lBeginTime);
				jsonObject.put("e_t", lEndTime);
				strData = jsonObject.toString();
				
				if( mMode == 1 ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "b_j_f_d_u", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "b_j_f_d_u", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
		
		return info;
	}
	
	public PacketInfo requestCheckGroupMemberInfoUpdate(long lServicerID, long lGroupID, long lTimeStamp) {
		PacketInfo info = new PacketInfo();
		RequestParams reqParams = new RequestParams();
		
		try {
			String strData = "";
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("u_u", mUin);
				jsonObject.put("g_i", lGroupID);
				jsonObject.put("i_t_b", lTimeStamp);
				strData = jsonObject.toString();
				
				if( mMode == 1 ) {//http
					info.setRequestParams( fillHttpParams(lServicerID, "g_s_g_c", strData) );
				} else {
					info.setParams( fillTcpParams(lServicerID, "g_s_g_c", strData) );
				}
			} catch (OutOfMemoryError e) {
				info.setParams( null );
				info.setRequestParams(null);
			}
		} catch (Exception e) {
			FileLog.logError("Exception!!"+e.getLocalizedMessage());
		}
	
		return info;
	}
}
