/*
 * Encrypts and decrypts packet bytes through one shared CommEncrypt held by a lazily created
 * single instance. setKeyPair, or init which calls it, must run first: it gives the key and the
 * type that decides whether encodePacket encrypts.
 */
package com.lannozo.superapp4doctor.network;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.utils.CommEncrypt;

public class UploadPacketHelper {

	private static UploadPacketHelper mPacketHelper = null;  
	private CommEncrypt mEncrypt;
	private long mUin;
	private int mAesType;

	private UploadPacketHelper() {
		mEncrypt = new CommEncrypt();
	}

	public static UploadPacketHelper instance() {
		if (mPacketHelper == null) {  
			mPacketHelper = new UploadPacketHelper();
		}
		return mPacketHelper;
	}

	public void setKeyPair(long dwUin, String strKey, int nAesType) {
		mEncrypt.setSecretKey(strKey);
		mUin = dwUin;
		mAesType = nAesType;
	}

	public boolean init() {
		setKeyPair(0, "REPLACE_ME_KEY16", 1);
		return true;
	}

	public byte[] encodePacket(byte[] dataIn) {
		byte[] dataOut = dataIn;
		try {
			// Only type 1 encrypts; any other type returns dataIn unchanged. decodePacket decrypts
			// whatever the type.
			if (mAesType == 1) {
				// If encryption throws, dataOut still holds dataIn, so the input goes out as is.
				dataOut = mEncrypt.encrypt(dataIn);
			} 
		} catch(Exception e) {
		}
		return dataOut;
	}

	public byte[] decodePacket(byte[] dataIn) {
		byte[] dataOut = dataIn;
		try {
			dataOut = mEncrypt.decrypt(dataIn);
		} catch (Exception e) {
			FileLog.logError("decodePacketData Exception!!");
		}
		return dataOut;
	}
}
