/*
 * Plain holder for one comment's fields. It does no checking, conversion or derivation; each
 * setter stores its argument and each getter returns it. ID and RealID, and the head and content
 * storage strings, are separate fields that never affect each other. Any field not set stays at
 * its Java default: 0 or null.
 */
package com.lannozo.superapp4doctor.data;

public class Comment {
    private long mID;
    private long mRealID;
    private long mType;
    private long mUpdateTime;
    private int mStatus;
    private long mPublisher;
    private String mContent;
    private String mHeadStorage;
    private String mContentStorage;
    private String mObject;
    private int mHeadUserType;
    private int mLevel;
    private String mUniqueKey;
    
    /**
     * Stored as given. Nothing here enforces that the key is unique.
     */
    public void setUniqueKey(String strKey){
    	this.mUniqueKey = strKey;
    }
    
    public String getUniqueKey(){
    	return this.mUniqueKey;
    }
    
    public void setObject(String strObject){
    	this.mObject = strObject;
    }
    
    public String getObject(){
    	return this.mObject;
    }
    
    public void setHeadUserType(int nType){
    	this.mHeadUserType = nType;
    }
    
    public int getHeadUserType(){
    	return this.mHeadUserType;
    }

    
    public void setContent(String strContent){
    	this.mContent = strContent;
    }
    
    public String getContent(){
    	return this.mContent;
    }
    
    public void setUpdateTime(long updateTime){
    	this.mUpdateTime = updateTime;
    }
    
    public long getUpdateTime(){
    	return this.mUpdateTime;
    }
    
    /**
     * Independent of mRealID; setting one never changes the other.
     */
    public void setID(long id){
    	this.mID = id;
    }
    
    public long getID(){
    	return this.mID;
    }
    
    public void setRealID(long realId){
    	this.mRealID = realId;
    }
    
    public long getRealID(){
    	return this.mRealID;
    }
    
    public void setType(long lType){
    	this.mType = lType;
    }
    
    public long getType(){
    	return this.mType;
    }
    
    public void setStatus(int nStatus){
    	this.mStatus = nStatus;
    }
    
    /**
     * Widens the int set by setStatus to long, so callers get a long for a value that can only
     * hold the int range.
     */
    public long getStatus(){
    	return this.mStatus;
    }
    
    public void setPublisher(long lPublisher){
    	this.mPublisher = lPublisher;
    }
    
    public long getPublisher(){
    	return this.mPublisher;
    }
    
    public void setLevel(int nLevel){
    	this.mLevel = nLevel;
    }
    
    public int getLevel(){
    	return this.mLevel;
    }
    
    public String getContentStorage() {
		return mContentStorage;
	}

	public void setContentStorage(String mContentStorage) {
		this.mContentStorage = mContentStorage;
	}

	public String getHeadStorage() {
		return mHeadStorage;
	}

	public void setHeadStorage(String mHeadStorage) {
		this.mHeadStorage = mHeadStorage;
	}
}
