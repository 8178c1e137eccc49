/*
 * Lazily creates and starts one NioSocketThread shared by all callers; if that throws, null is
 * returned and the next call tries again.
 */
package com.lannozo.superapp4doctor.network;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.network.socket.NioSocketThread;

public class SocketThread
{
    private static NioSocketThread mSocketThread=null;
    
    public static synchronized NioSocketThread instance()
    {
		try{
			if(mSocketThread==null)
			{
				mSocketThread=new NioSocketThread();
				mSocketThread.start();
			}
		}
		catch (Exception ex){
			mSocketThread=null;
			FileLog.logFatal("Exception!! init socketthread");
		}
        return mSocketThread;
    }
}
