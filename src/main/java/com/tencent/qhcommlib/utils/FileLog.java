/*
 * Static logging entry points for several severity levels, plus static settings for a folder, the
 * last file timestamp and the number of days of log files to keep. Each method takes the message
 * text and returns without producing output.
 */
package com.tencent.qhcommlib.utils;

public class FileLog {
	private final static boolean DEBUG = false;
    private static String mFolder = "Log"; 	
	private static String mStamp = "";		// 记录上一个文件时间戳
	private static int mKeepDay = 3;		// 保留X天的Log文件
	
    public static void log(String strText) {
    }

    public static void logWarn(String strText) {
    }

    public static void logDebug(String strText) {
    }  
    
    public static void logInfo(String strText) {
    }  
    
    public static void logError(String strText) {
    }  
    
    public static void logFatal(String strText) {
    }
}
