/*
 * Converts between text, gzip-compressed byte arrays and gzip files. The compress methods encode a
 * string to bytes, with the shared encode charset or a given one, and gzip them in memory;
 * compressFile gzips a file on disk to a derived name. The uncompress methods inflate a byte array
 * back into a string, or stream it into a new temporary file while stripping newlines. encode is
 * static, so setEncode on any instance changes the charset for every later one-argument
 * compressToByte call.
 */
package com.lannozo.superapp4doctor.utils;

import android.util.Log;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.Constant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.apache.commons.io.IOUtils;

public class MessageGZIP {

	public static final int BUFFER = 1024;
	public static final String EXT = ".gz";

    private static final String TAG = MessageGZIP.class.getSimpleName();
	// 设置压缩格式为UTF-8
	private static String encode = "utf-8";

	public String getEncode() {
		return encode;
	}

	public void setEncode(String encode) {
		MessageGZIP.encode = encode;
	}

	/**
	 * 压缩并且返回byte
	 * 
	 * @return 返回压缩后的byte[]
	 */
	public static byte[] compressToByte(String pCompress) {
		// Null or empty input yields null rather than an empty gzip stream. If writing fails, the
		// stack trace is printed and the bytes produced so far are returned.
		if (null == pCompress || pCompress.length() == 0) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip;
		try {
			gzip = new GZIPOutputStream(out);
			gzip.write(pCompress.getBytes(encode));
			gzip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	/**
	 * 压缩文件返回gz文件
	 * 
	 * @return 返回压缩后的gz文件路径，失败时返回空串
	 */
	public static String compressFile(String strFile, boolean delete) {
		try {
			String strDstFile = "";
			if(strFile == null)
			{
				return "";
			}
			File file = new File(strFile);
			if(file !=null)
			{
				String strName = file.getName();
				int nIndex = strName.lastIndexOf('.');
				// The target is the source path followed by the file name cut at its last dot,
				// then .gz; a name with no dot is used whole.
				strDstFile = file.getPath() + (nIndex >= 0?strName.substring(0, nIndex):strName);
				strDstFile += EXT;
				File fileOld = new File(strDstFile);
				if (fileOld != null && fileOld.exists()) {
					fileOld.delete();
				}
				FileInputStream fis = new FileInputStream(file);
				FileOutputStream fos = null;
				GZIPOutputStream gos = null;
				try {
					fos = new FileOutputStream(strDstFile);
					gos = new GZIPOutputStream(fos);
					int count;
					byte data[] = new byte[BUFFER];
					while ((count = fis.read(data, 0, BUFFER)) != -1) {
						gos.write(data, 0, count);
					}
					// finish writes the gzip trailer. The quiet closes in finally repeat these
					// closes harmlessly, and they release the streams if copying throws.
					gos.finish();
					gos.flush();
					gos.close();
					fis.close();
					fos.flush();
					fos.close();
				} finally {
					IOUtils.closeQuietly(gos);
					IOUtils.closeQuietly(fos);
					IOUtils.closeQuietly(fis);
				}
				//删除旧的文件
				if(strDstFile != null && !strDstFile.equals("") && delete){
					file.delete();
				}
				return strDstFile;
			}
			else
			{
				return "";
			}
		}catch(IOException e){
			return "";
		}
	}
	public static byte[] compressToByte(String pCompress,String encoding) {
		if (null == pCompress || pCompress.length() == 0) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip;
		try {
			gzip = new GZIPOutputStream(out);
			gzip.write(pCompress.getBytes(encoding));
			gzip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
	
	/**
	 * 解压缩并且返回String
	 * 
	 * @return 返回解压缩后的String
	 */
	public static String uncompressToString(byte[] pUncompress) {
		// The bytes are decoded with the platform default charset, not the encode field. On an
		// IOException the text decoded so far is returned.
		if (null == pUncompress || pUncompress.length == 0) {
			return null;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(pUncompress);
		GZIPInputStream gunzip;
		try {
			gunzip = new GZIPInputStream(in);

			byte[] buffer = new byte[256];
			int n;
			while ((n = gunzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			gunzip.close();
		} catch (IOException e) {
			e.printStackTrace();
            FileLog.log( "Exception!!" + e.getLocalizedMessage());
        }
		return out.toString();
	}


	/**
	 * 解压缩到临时文件，去掉换行符及字符串中的\n转义
	 * 
	 * @return 返回临时文件路径，失败时返回null
	 */
	public static String uncompressToFile(byte[] pUncompress) {
		if (null == pUncompress || pUncompress.length == 0) {
			return null;
		}
		String strRet = "";
		File fileTemp = new File(Constant.TEMP_STORAGE_PATH);
		if (fileTemp != null && !fileTemp.exists()) {
			fileTemp.mkdirs();
		}
        Log.d("HA", "byte len:" + pUncompress.length);
		// Picks a random UNCOMP_ name in the temporary directory from 0 to 99999999, retrying
		// until the name does not exist.
		while (true) {
			int i = (int) (Math.random() * 100000000);
			strRet = Constant.TEMP_STORAGE_PATH + "UNCOMP_" + i;
			File fileTest = new File(strRet);
			if (fileTest != null && !fileTest.exists())
				break;
		}
		OutputStream out = null;
		GZIPInputStream gunzip = null;
		try {
			out = new FileOutputStream(new File(strRet));
			ByteArrayInputStream in = new ByteArrayInputStream(pUncompress);
			gunzip = new GZIPInputStream(in);

			byte[] buffer = new byte[BUFFER];
			int n;
			boolean bInString = false;
			// Each double-quote byte toggles bInString. Inside a string, a backslash followed by n
			// is dropped as a pair, and raw newline bytes are dropped everywhere. The text
			// {"a\nb"}, where \n is a backslash and the letter n, becomes {"ab"}. A backslash that
			// is the last byte of a read is written as is, because its next byte isn't in the
			// buffer yet.
			while ((n = gunzip.read(buffer, 0, BUFFER)) >= 0) {
				for (int i = 0; i < n; i++) {
					if (buffer[i] == '\"') {
						if (!bInString) {
							bInString = true;
						} else {
							bInString = false;
						}
						out.write(buffer[i]);
					} else if (buffer[i] == '\\' && i + 1 < n && buffer[i + 1] == 'n'
							&& bInString) {
						i++;
					} else if (buffer[i] == '\n') {
						// 丢弃换行符
					} else {
						out.write(buffer[i]);
					}
				}
			}
			gunzip.close();
			out.close();

		} catch (FileNotFoundException e) {
			// On failure null is returned, and any partly written file is deleted.
			strRet = null;
		} catch (IOException e) {
			IOUtils.closeQuietly(out);
			new File(strRet).delete();
			strRet = null;
		} finally {
			IOUtils.closeQuietly(gunzip);
			IOUtils.closeQuietly(out);
		}
		return strRet;
	}
	/**
	 * 解压缩并且返回String
	 * 
	 * @return 返回解压缩后的String，失败时返回null
	 */
	public static String uncompressToString(byte[] pUncompress,String encoding) {
		// Unlike the one-argument version, this returns null on any failure, including an unknown
		// charset name, which surfaces as an IOException.
		if (null == pUncompress || pUncompress.length == 0) {
			return null;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(pUncompress);
		GZIPInputStream gunzip = null;
		try {
			gunzip = new GZIPInputStream(in);

			byte[] buffer = new byte[256];
			int n;
			while ((n = gunzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			return out.toString(encoding);
		} catch (IOException e) {
			e.printStackTrace();
            FileLog.log( "Exception!!" + e.getLocalizedMessage());
		} finally {
			IOUtils.closeQuietly(gunzip);
		}
		return null;
	}

}
