/*
 * Holds per-request settings: a retry flag that starts true, the Command, the Protocols.Mode and a
 * URL, as plain fields with getters and setters; the other three fields start null.
 */
package com.lannozo.superapp4doctor.network;

class Properties {
	
	// 记录，是否重试
	private boolean mRetry = true;
	public void setRetry(boolean bRetry) { mRetry = bRetry; }
	public boolean getRetry() { return mRetry; }
	
	private Command mCmd;
	public void setCommand(Command cmd) { mCmd = cmd; }
	public Command getCommand() { return mCmd; }
	//接入环境
	private Protocols.Mode mMode;
	public void setMode(Protocols.Mode mode) { mMode = mode; }
	public Protocols.Mode getMode() { return mMode; }
	
	private String mUrl;	
	public void setUrl(String strUrl) { mUrl = strUrl; }
	public String getUrl() { return mUrl; }
	
}
