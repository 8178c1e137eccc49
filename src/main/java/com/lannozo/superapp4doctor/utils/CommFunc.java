/*
 * Static helpers for thread sleeping, uptime counted from the first query, a process-wide task id
 * counter, and JSON getters that return defaults instead of throwing. needTransferNotice holds a
 * per-second throttle in static state.
 */
package com.lannozo.superapp4doctor.utils;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class CommFunc 
{
	private final static String TAG_FILE = "CommFunc.java";
	private static long startTime = 0;
	private static int taskId = 0;
	private static int lastNoticeSec = 0;
	
	/**
	 * Restores the interrupt flag after an interrupt so callers higher up can still see it.
	 */
	public static void mysleep(int iMSec)
    {
        try { 
            Thread.sleep(iMSec); 
        } catch (InterruptedException e) { 
           e.printStackTrace();
           Thread.currentThread().interrupt();
        } 
    }
	
    /**
     * The first call sets the start time and returns 0. Later calls return whole seconds since
     * that first call.
     */
    public static int getAliveSecs()
    {
    	if (startTime == 0)
    		startTime = System.currentTimeMillis(); 
    	long curTime = System.currentTimeMillis();
    	return (int)((curTime- startTime)/1000); 
    }
    
    /**
     * Synchronized so concurrent callers never get the same id. The first call seeds the counter
     * with a random value in 0..9999999, so a seed of 42 yields ids 43, 44, and so on.
     */
    public synchronized  static int getTaskId()
    {
    	if (taskId == 0)
    	{
    		Random r = new Random();
    		taskId = (r.nextInt() +1)%10000000;
    		if(taskId < 0)
    			taskId = -taskId;
    	}
    	taskId++;
    	return taskId;
    }
    
	/**
	 * Returns "" when jsonObj is null or the key is missing. The int and long variants return 0 in
	 * the same cases.
	 */
	public static String getJsonStringValue(JSONObject jsonObj, String name)
	{
		String sRet = "";
		if (jsonObj != null)
		{
			try {
				sRet = jsonObj.getString(name);
			} catch (JSONException e) {
			}
		}
		return sRet;
	}
	
	public static int getJsonIntValue(JSONObject jsonObj, String name)
	{
		int iRet = 0;
		if (jsonObj != null)
		{
			try {
				iRet = jsonObj.getInt(name);
			} catch (JSONException e) {
			}
		}
		return iRet;
	}
	public static long getJsonLongValue(JSONObject jsonObj, String name)
	{
		long iRet = 0;
		if (jsonObj != null)
		{
			try {
				iRet = jsonObj.getLong(name);
			} catch (JSONException e) {
			}
		}
		return iRet;
	}
	
	/**
	 * Returns true only on the first call whose computed second differs from the one stored at the
	 * previous true result. Other calls in that second return false.
	 */
	public static boolean needTransferNotice()
	{
		boolean bRet = false;
    	long curTime = System.currentTimeMillis();
    	int iTmp = (int)curTime/1000;
    	if(iTmp != lastNoticeSec)
    	{
    		lastNoticeSec = iTmp;
    		bRet = true;
    	}
    	return bRet;
	}
}
