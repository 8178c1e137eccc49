/*
 * Static helpers convert bytes to and from Base64 and hex, build an MD5 hex digest, and gzip data
 * through MessageGZIP. One instance holds a secret key string, set with setSecretKey, that keys
 * AES encryption and decryption in encrypt and decrypt. Only those two methods read instance
 * state. The static helpers can be used without an instance.
 */
package com.lannozo.superapp4doctor.utils;

import android.util.Base64;

import com.tencent.qhcommlib.utils.FileLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CommEncrypt 
{
	final private static String TAG = CommEncrypt.class.getSimpleName();
	private String secretKey = "";
	
	public static String getBase64(byte[] data)
    {
    	return Base64.encodeToString(data, Base64.NO_WRAP).replaceAll("\r|\n", "");
    }
	
	/**
	 * Returns null instead of throwing when decoding fails, for example on malformed Base64, after
	 * logging the error through LogFile.
	 */
	public static byte[] getFromBase64(String data)
	{
		byte[] bRet = null;
		try {
			bRet = Base64.decode(data, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			LogFile.e(TAG, e.getLocalizedMessage());
		}
		return bRet;
	}
	
	/**
	 * Decodes only len bytes starting at index in data, and returns null if decoding throws.
	 */
	public static byte[] getFromBase64(byte[] data, int index, int len)
	{
		byte[] bRet = null;
		try {
			bRet = Base64.decode(data, index, len, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			FileLog.log("Exception!!" + e.getLocalizedMessage());
		}
		return bRet;
	}

    /**
     * Each byte becomes two lowercase hex digits, so the result is twice the input length; for
     * example {0x0A, 0xFF} gives "0aff". A null array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return "";

        String result = "";
        int count = bytes.length;
        for (int i = 0; i < count; i++) {
            // Values below 16 would print as one digit, so a leading "0" keeps every byte two
            // characters wide.
            if ((bytes[i] & 0xFF) < 16) {
                result = result + "0"
                        + Integer.toHexString(0xFF & bytes[i]);
            } else {
                result = result + Integer.toHexString(0xFF & bytes[i]);
            }
        }
        return result;
    }

    /**
     * Null or empty input gives an empty array. The length is halved with integer division, so an
     * odd trailing character is dropped; for example "0aFF" is lowercased and gives {0x0A, 0xFF}.
     */
    public static byte[] hexToBytes(String hexStr) {
        if (hexStr == null)
            return new byte[0];

        int count = hexStr.length();
        if (count == 0)
            return new byte[0];

        hexStr = hexStr.toLowerCase();
        byte[] bytes = new byte[hexStr.length() / 2];
        byte high;
        byte low;
        for (int i = 0, k = 0; i < bytes.length; i++, k++, k++) {
            high = (byte) (Character.digit(hexStr.charAt(k), 16) & 0xFF);
            low = (byte) (Character.digit(hexStr.charAt(k + 1), 16) & 0xFF);
            // Shifts the first digit into the upper nibble; for "ff", 15 << 4 is 0xF0, and OR with
            // 15 gives 0xFF.
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }
    
    public String getSecretKey() {
		return secretKey;
	}
    public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
    
    /**
     * Returns an empty array without throwing unless the key has exactly 16 characters. The key
     * bytes come from the platform default charset. PKCS5 padding rounds the output up to the next
     * multiple of 16, so 20 input bytes give 32.
     */
    public byte[] encrypt(byte[] orgData) throws Exception
    {
    	byte[] bRet = new byte[0];
    	if (secretKey.length() == 16) {
    		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        	Key key = new SecretKeySpec(secretKey.getBytes(), "AES");
        	cipher.init(Cipher.ENCRYPT_MODE, key);
        	bRet = cipher.doFinal(orgData);
    	}
    	return bRet;
    }
    
    /**
     * Like encrypt, this returns an empty array when the key is not 16 characters. Otherwise
     * doFinal's exceptions, such as bad padding or an input length that is not a multiple of 16,
     * reach the caller.
     */
    public byte[] decrypt(byte[] data) throws Exception
    {
    	byte[] bRet = new byte[0];
    	if (secretKey.length() == 16) {
	    	Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
	    	Key key = new SecretKeySpec(secretKey.getBytes(), "AES");
	    	cipher.init(Cipher.DECRYPT_MODE, key);
	    	bRet = cipher.doFinal(data);
    	}
    	return bRet;
    }
    
    /**
     * Round-trips through a String, so the decompressed text is re-encoded with the platform
     * default charset.
     */
    public static byte[] uncompress(byte[] data) throws IOException
	{
		MessageGZIP mGzip = new MessageGZIP();
		return mGzip.uncompressToString(data).getBytes();
	}
	/**
	 * Decodes the input as a String with the platform default charset before compressing.
	 */
	public static byte[] compress(byte[] data) throws IOException
	{
		MessageGZIP mGzip = new MessageGZIP();
		return mGzip.compressToByte(new String(data));
	}
    
    /**
     * Hashes the UTF-8 bytes of info and returns 32 lowercase hex characters. It returns "" if MD5
     * or UTF-8 is unavailable. A null info throws NullPointerException, which is not caught.
     */
    public static String getMD5(String info) 
    { 
        String s = ""; 
        try 
        { 
            MessageDigest md5 = MessageDigest.getInstance("MD5"); 
            md5.update(info.getBytes("UTF-8")); 
            byte[] encryption = md5.digest();      
            StringBuffer strBuf = new StringBuffer(); 
            for (int i = 0; i < encryption.length; i++) 
            { 
                // Pads single-digit values with "0" so that each of the 16 digest bytes adds two
                // characters.
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) 
                {
                    strBuf.append("0").append(Integer.toHexString(0xff & encryption[i])); 
                } 
                else 
                {
                    strBuf.append(Integer.toHexString(0xff & encryption[i])); 
                } 
            } 
            s = strBuf.toString(); 
        } 
        catch (NoSuchAlgorithmException e)
        { 
        } 
        catch (UnsupportedEncodingException e) 
        { 
        } 
        return s;
    } 
}
