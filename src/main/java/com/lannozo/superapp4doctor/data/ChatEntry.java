/*
 * Holds one chat message's fields and keeps all attachment data in a single string,
 * mAttachmentJsonArray, which several views share. The share, notice and notify setters serialize
 * a helper object to JSON in that string, and the matching getters build a fresh object from it.
 * getAtUinList reads the same string as an array of three-element arrays, so the string holds only
 * one of these kinds at a time. Any setter that writes the string replaces what was there before.
 * PayloadType maps its values to and from the integers 0 to 11, and getDescriptionText picks a
 * preview label from the payload type.
 */
package com.lannozo.superapp4doctor.data;

import com.lannozo.superapp4doctor.utils.CommonMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatEntry implements Cloneable {
	private static final String TAG = ChatEntry.class.getSimpleName();
	
	/**
	 * Values for mOperationResult. A new entry starts at OP_SUCCESS.
	 */
	public static final int OP_SUCCESS = 0;
	public static final int OP_FAILED = 1;
	public static final int OP_SENDING = 2;	
	private long mId = 0;
	private boolean HasIgnoreMsg=false;
	private String mName = "";
	private String mDate = "";
	private String mText = "";
	private MessageType mMessageType = MessageType.RECV;
	private PayloadType mPayloadType = PayloadType.UNKNOWN;
	private long mGroupId;	
	
	private long mUin;
	private long mTimestamp;
	private long mAutoID;
	/**
	 * Read and written through setVisible and getVisible; starts at 0.
	 */
	private int mTimeVisible = 0;
	private String mMd5;
	private int mOperationResult = OP_SUCCESS;
	/**
	 * Shared store for share, notice and notify JSON, the mention list, or whatever setAttachment
	 * was given.
	 */
	private String mAttachmentJsonArray;
	private long mLocalId;
	private long mSequenceId;
	private ImagePayloadInfo mImagePayloadInfo;
	private long mPreviousSeqId;
	private int mProgress;
	private String mFileName;
	private int mOwnerIdentity;
	private int mShowType;
	/**
	 * Values for mShowType. The field defaults to 0, which equals SHOW_TYPE_DEFAULT.
	 */
	public static final int SHOW_TYPE_DEFAULT = 0;
	public static final int SHOW_TYPE_UPDATE = 1;
	public ChatEntry(){}
	
	/**
	 * Sets only these five fields. The payload type stays UNKNOWN and the numeric ids stay 0.
	 */
	public ChatEntry(long id, String name, String date, String text, MessageType eType) {
		super();
		this.mId = id;
		this.mName = name;
		this.mDate = date;
		this.mText = text;
		this.mMessageType = eType;
	}
		
	public void setProgress(int progress){
		this.mProgress = progress;
	}
	
	public int getProgress(){
		return this.mProgress;
	}
	 
	public void setHasIgnoreMsg(boolean HasIgnoreMsg){
		this.HasIgnoreMsg=HasIgnoreMsg;
	}
	public boolean getHasIgnoreMsg() {
		return HasIgnoreMsg;
	}
	public enum UrlType{
		ORIGINAL,
		SIZE_160,
		SIZE_120;
				
	}
	
	private String mUrl;
	/**
	 * A null or empty URL is returned as is. For a sized type, the last path segment is replaced
	 * by the size, so "img/42/orig" with SIZE_160 gives "img/42/160". A URL with no '/' comes back
	 * unchanged.
	 */
	public String getUrl(UrlType eUrlType){
		String strReturn = null;
		if (mUrl == null ||  mUrl.equals("")){
			strReturn = mUrl;
		}else{
			if (eUrlType.equals(UrlType.ORIGINAL)){
				strReturn = mUrl;
			}else if(eUrlType.equals(UrlType.SIZE_160)){
				int nIndex = mUrl.lastIndexOf((int)'/');
				if (nIndex != -1){
					 strReturn = mUrl.substring(0, nIndex) + "/160";
				}else{
					strReturn = mUrl;
				}					
			}else if(eUrlType.equals(UrlType.SIZE_120)){
				int nIndex = mUrl.lastIndexOf((int)'/');
				if (nIndex != -1){
					strReturn = mUrl.substring(0, nIndex) + "/120";
				}else{
					strReturn = mUrl;
				}					
			}else{
				strReturn = mUrl;
			}
		}
		
		return strReturn;
	}
	public void setUrl(String strUrl){
		this.mUrl = strUrl;
	}
	
	public String getFileName(){
		return this.mFileName;
	}
	
	public void setFileName(String strFileName){
		this.mFileName = strFileName;
	}
	
	public ImagePayloadInfo getImagePayloadInfo(){
		return this.mImagePayloadInfo;
	}
	
	public void setImagePayloadInfo(ImagePayloadInfo imagePayLoadInfo){
		this.mImagePayloadInfo = imagePayLoadInfo;
	}
	
	public static class ImagePayloadInfo{
		private int width;
		private int height;
		private int size;
		
		public ImagePayloadInfo(int width, int height, int size){
			this.width = width;
			this.height = height;
			this.size = size;
		}
		
		/**
		 * A null or empty string leaves all three values at 0. A parse error or missing key is
		 * swallowed, and values read before it are kept: if width parses but height is missing,
		 * height and size stay 0.
		 */
		public ImagePayloadInfo(String strJsonData){			
			if (!(strJsonData == null || strJsonData.equals(""))){
				try {
					JSONObject object = new JSONObject(strJsonData);
					this.width = object.getInt("width");
					this.height = object.getInt("height");
					this.size = object.getInt("size");
				} catch (JSONException e) {
				}	
			}			
		}
		
		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public int getSize() {
			return size;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}
		
		
		/**
		 * Writes the same three keys that the string constructor reads, so its output can be
		 * passed back to that constructor.
		 */
		public String toJSONString(){
			JSONObject object = new JSONObject();
			try {
				object.put("width", this.width);
				object.put("height", this.height);
				object.put("size", this.size);
			} catch (JSONException e) {
			}			
			return object.toString();
		}		
	}	
	
	/**
	 * Inner, non-static class, so each instance needs an enclosing ChatEntry; getShareObject and
	 * setShareObject create them.
	 */
	public class ShareObject{
		private String mBrief;
		private String mLink;
		private String mThumbnail;
		private String mThumbMd5;
		private String mTitle;
		private String mFileUrl;
		public void setFileUrl(String fileUrl){
			this.mFileUrl = fileUrl;
		}
		/**
		 * Returns a derived URL, not the stored one: "f/9/orig" becomes "f/9/120". A null, empty
		 * or slash-free value is returned as stored. toString writes the raw stored value.
		 */
		public String getFileUrl(){
			if(null == mFileUrl || mFileUrl.equals("")){
				 return mFileUrl;
			}
			int nIndex = mFileUrl.lastIndexOf('/');
			if (nIndex == -1){
				return mFileUrl;
			}
			return mFileUrl.substring(0,nIndex)+"/120";
		}
		/**
		 * The five getString keys are required. The first missing key throws, and the swallowed
		 * exception leaves that field and every later one at null. mFileUrl is read last with
		 * optString and becomes "" when absent. Text that is not a JSON object, such as a mention
		 * array, leaves every field null.
		 */
		public ShareObject(String strData){
			if(strData == null){
				this.mLink = null;
				this.mThumbnail = null;
				this.mThumbMd5 = null;
				this.mBrief = null;
				this.mTitle = null;
				this.mFileUrl = null;
			}else{
				try {
					JSONObject object = new JSONObject(strData);
					
					this.mLink = object.getString("mLink");
					this.mTitle = object.getString("mTitle");
					this.mBrief = object.getString("mBrief");
					this.mThumbMd5 = object.getString("mThumbMd5");
					this.mThumbnail = object.getString("mThumbnail");
					this.mFileUrl = object.optString("mFileUrl");
				} catch (JSONException e) {
				} 
			}			
		}
		
		public void setLink(String link) {
			this.mLink = link;
		}

		public String getLink() {
			return mLink;
		}

		public void setTitle(String strTitle) {
			this.mTitle = strTitle;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setBrief(String strBrief) {
			this.mBrief = strBrief;
		}

		public String getBrief() {
			return mBrief;
		}

		public void setThumbnail(String strThumbnail) {
			this.mThumbnail = strThumbnail;
		}

		public String getThumbnail() {
			return mThumbnail;
		}

		public void setThumbMd5(String strMd5) {
			this.mThumbMd5 = strMd5;
		}

		public String getThumbMd5() {
			return mThumbMd5;
		}
		
		/**
		 * put drops a key whose value is null. The string constructor can then read back every
		 * field only if all five required fields were non-null. Returns null only if building the
		 * JSON throws.
		 */
		public String toString(){
			String strReturn = null;
			try {
				JSONObject object = new JSONObject();
				object.put("mLink", this.mLink);
				object.put("mThumbnail", this.mThumbnail);
				object.put("mTitle", this.mTitle);
				object.put("mBrief", this.mBrief);
				object.put("mThumbMd5", this.mThumbMd5);
				object.put("mFileUrl", this.mFileUrl);
				strReturn = object.toString();
			} catch (JSONException e) {
				
			}		
			
			return strReturn;
		}		
	}
	
	/**
	 * Same JSON scheme as ShareObject, with an extra required mAuthor key. getFileUrl here returns
	 * the stored URL unchanged.
	 */
	public class NoticeObject{
		private String mAuthor;
		private String mBrief;
		private String mLink;
		private String mThumbnail;
		private String mThumbMd5;
		private String mTitle;
		private String mFileUrl;
		public void setFileUrl(String fileUrl){
			this.mFileUrl = fileUrl;
		}
		public String getFileUrl(){
			return mFileUrl;
		}
		public void setAuthor(String author) {
			this.mAuthor = author;
		}

		public String getAuthor() {
			return mAuthor;
		}

		public void setTitle(String title) {
			this.mTitle = title;
		}

		public String getTitle() {
			return mTitle;
		}
		
		public void setLink(String link) {
			this.mLink = link;
		}

		public String getLink() {
			return mLink;
		}
		
		public void setBrief(String strBrief) {
			this.mBrief = strBrief;
		}

		public String getBrief() {
			return mBrief;
		}

		public void setThumbnail(String strThumbnail) {
			this.mThumbnail = strThumbnail;
		}

		public String getThumbnail() {
			return mThumbnail;
		}

		public void setThumbMd5(String strMd5) {
			this.mThumbMd5 = strMd5;
		}

		public String getThumbMd5() {
			return mThumbMd5;
		}
		
		
		/**
		 * Six keys are required, read in this order. A missing key stops reading there, and the
		 * fields after it stay null. mFileUrl becomes "" when absent.
		 */
		public NoticeObject(String strData){
			if(strData == null){
				this.mLink = null;
				this.mThumbnail = null;
				this.mThumbMd5 = null;
				this.mBrief = null;
				this.mTitle = null;
				this.mAuthor = null;
				this.mFileUrl = null;
			}else{
				try {
					JSONObject object = new JSONObject(strData);
					
					this.mLink = object.getString("mLink");
					this.mBrief = object.getString("mBrief");
					this.mThumbMd5 = object.getString("mThumbMd5");
					this.mThumbnail = object.getString("mThumbnail");
					this.mTitle = object.getString("mTitle");
					this.mAuthor = object.getString("mAuthor");
					this.mFileUrl = object.optString("mFileUrl");
				} catch (JSONException e) {
				}
			}			
		}
		
		@Override
		public String toString() {
			String strReturn = null;
			try {
				JSONObject object = new JSONObject();
				object.put("mLink", mLink);
				object.put("mThumbnail", mThumbnail);
				object.put("mBrief", mBrief);
				object.put("mThumbMd5", mThumbMd5);
				object.put("mTitle", mTitle);
				object.put("mAuthor", mAuthor);
				object.put("mFileUrl", mFileUrl);
				strReturn = object.toString();
			} catch (JSONException e) {
				
			}
			
			return strReturn;
		}		
	}
		 
	/**
	 * Builds a NotifyObject with the given command, data and id, and stores its string form,
	 * replacing any previous attachment.
	 */
	public void setNotifyObject(long lID, String strCmd, String strJson) {
		NotifyObject object = new NotifyObject(null);
		object.setCmd(strCmd);
		object.setData(strJson);
		object.setID(lID);
		this.mAttachmentJsonArray = object.toString();
	}
	
	/**
	 * A null argument leaves the current attachment untouched.
	 */
	public void setNotifyObject(NotifyObject oNotifyObject){
		if (oNotifyObject != null){
			this.mAttachmentJsonArray = oNotifyObject.toString();
		}		
	}
	
	/**
	 * Parses a new object on each call. Changes to it are not saved until it is passed back to
	 * setNotifyObject.
	 */
	public NotifyObject getNotifyObject(){
		return new NotifyObject(mAttachmentJsonArray);
	}
	
	/**
	 * Starts from an all-null ShareObject, fills it, and overwrites the attachment with its JSON.
	 * The URL is stored raw, not in the /120 form.
	 */
	public void setShareObject(String strTitle, String strBriefs,
			String strLink, String strThumb, String strThumbMd5,String strFileUrl) {
		ShareObject object = new ShareObject(null);
		object.setBrief(strBriefs);
		object.setLink(strLink);
		object.setTitle(strTitle);
		object.setThumbnail(strThumb);
		object.setThumbMd5(strThumbMd5);
		object.setFileUrl(strFileUrl);
		this.mAttachmentJsonArray = object.toString();
	}
	
	/**
	 * Returns a fresh parse on each call. Edits to the result do not reach this entry, and an
	 * attachment of another kind yields null fields.
	 */
	public ShareObject getShareObject(){
		return new ShareObject(mAttachmentJsonArray);
	}

	/**
	 * Same pattern as setShareObject, with an author. Any earlier attachment is replaced.
	 */
	public void setNoticeObject(String strTitle, String strBriefs,
			String strLink, String strThumb, String strThumbMd5,
			String authors,String strFileUrl) {
		NoticeObject object = new NoticeObject(null);
		object.setBrief(strBriefs);
		object.setLink(strLink);
		object.setThumbnail(strThumb);
		object.setThumbMd5(strThumbMd5);
		object.setTitle(strTitle);
		object.setAuthor(authors);
		object.setFileUrl(strFileUrl);
		this.mAttachmentJsonArray = object.toString();
	}

	public NoticeObject getNoticeObject(){
		return new NoticeObject(mAttachmentJsonArray);
	}
	
	public void setUin(long lUin){
		this.mUin = lUin;
	}
	public long getUin(){
		return this.mUin;
	}
	
	public void setShowType(int nType){
		this.mShowType = nType;
	}
	public int getShowType(){
		return this.mShowType;
	}
	
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public String getDate() {
		return mDate;
	}
	public void setDate(String date) {
		this.mDate = date;
	}
	public String getText() {
		return mText;
	}
	public void setText(String text) {
		this.mText = text;
	}
	public MessageType getMessageType() {
		return mMessageType;
	}
	public void setMessageType(MessageType eType) {
		this.mMessageType = eType;
	}
	public long getGroupId() {
		return mGroupId;
	}
	public void setGroupId(long groupId) {
		this.mGroupId = groupId;
	}
	public PayloadType getPayloadType() {
		return mPayloadType;
	}
	public void setPayloadType(PayloadType payloadType) {
		this.mPayloadType = payloadType;
	}





	public long getTimestamp() {
		return mTimestamp;
	}


	public void setTimestamp(long timestamp) {
		this.mTimestamp = timestamp;
	}


	public long getAutoID() {
		return mAutoID;
	}


	public void setAutoID(long autoID) {
		this.mAutoID = autoID;
	}
	
	public void setVisible(int visible){
		this.mTimeVisible = visible;
	}
	
	public int getVisible(){
		return this.mTimeVisible;
	}

	public enum MessageType{
		RECV,
		SEND;
		/**
		 * 0 maps to RECV and 1 to SEND. Any other value returns null.
		 */
		public static MessageType fromInteger(int value) {
	        switch(value) {
	        case 0:
	            return RECV;
	        case 1:
	            return SEND;
	        }
	        return null;
	    }
	}
	
	public enum PayloadType{
		UNKNOWN,
		TEXT,		
		IMAGE,
		AUDIO,//语音
		VIDEO,//视频
		FILE,//文件
		SHARE, //分享
		COMPOSITE,//复合
		KNOWLEDGE_NOTICE,//公告
		CHANGE_NOTIFY,//通知
		MISS_MASSAGE,
		EMPTY_BODY;//空消息
	    /**
	     * Maps 0 to 11 in declaration order. Values outside that range return null.
	     */
	    public static PayloadType fromInteger(int value) {         
	    	PayloadType myType = null;
	        switch(value) {
		        case 0:
		            myType = UNKNOWN;
		            break;
		        case 1:
		            myType = TEXT;
		            break;
		        case 2:
		            myType = IMAGE;
		            break;
		        case 3:
		        	myType = AUDIO;
		            break;
		        case 4:
		        	myType = VIDEO;
		            break;
		        case 5: 
		        	myType = FILE;
		            break;
		        case 6:
		        	myType = SHARE;
		        	break;
		        case 7:
		        	myType = COMPOSITE;
		        	break;
		        case 8: 
		        	myType = KNOWLEDGE_NOTICE;
		        	break;
		        case 9:
		        	myType = CHANGE_NOTIFY;
		        	break;
		        case 10:
		        	myType = MISS_MASSAGE;
		        	break;
		        case 11:
		        	myType = EMPTY_BODY;
		        	break;
	        }
	        
	        return myType;
	    }
	    /**
	     * Inverse of fromInteger. UNKNOWN gets 0 through the initial value, so
	     * fromInteger(toInteger(x)) gives x back for every constant. A null argument throws
	     * NullPointerException at the switch.
	     */
	    public static int toInteger(PayloadType ePayloadType) {         
	    	int value = 0;
	        switch(ePayloadType) {	        
		        case TEXT:
		            value = 1;
		            break;
		        case IMAGE:
		            value = 2;
		            break;
		        case AUDIO:
		        	value = 3;
		            break;
		        case VIDEO:
		        	value = 4;
		            break;
		        case FILE: 
		        	value = 5;
		            break;
		        case SHARE:
		        	value = 6;
		        	break;
		        case COMPOSITE:
		        	value = 7;
		        	break;
		        case KNOWLEDGE_NOTICE: 
		        	value = 8;
		        	break;
		        case CHANGE_NOTIFY:
		        	value = 9;
		        	break;
		        case MISS_MASSAGE:
		        	value = 10;
		        	break;
		        case EMPTY_BODY:
		        	value = 11;
		        	break;
	        }
	        
	        return value;
	    }
	}

	/**
	 * One mention record. The three fields match the three positions of each inner array in the
	 * attachment JSON.
	 */
	public static class AtUinObject {
		public int start = 0;
		public int length = 0;
		public long uin = 0;
		public AtUinObject(int start, int length, long uin) {
			this.start = start;
			this.length = length;
			this.uin = uin;
		}
		
	}
	
	public void setId(long uId){
		this.mId = uId;
	}

	
	public String getMd5() {
		return mMd5;
	}

	
	public void setMd5(String strMd5) {
		this.mMd5 = strMd5;
	}

	public long getId(){
		return this.mId;
	}

	
	public void setOperationResult(int operationResult) {
		this.mOperationResult = operationResult;
	}
	
	public  int getOperationResult(){
		return this.mOperationResult;
	}
	
	public void setAttachment(String strAttachment){
		this.mAttachmentJsonArray = strAttachment;
	}
	
	public String getAttachment(){
		return this.mAttachmentJsonArray;
	}
	
	public void setLocalId(long uLocalId){
		this.mLocalId = uLocalId;
	}
	
	public long getLocalId(){
		return this.mLocalId;
	}
	
	public void setSequenceId(long seqId){
		this.mSequenceId = seqId;
	}
	
	public long getSequenceId(){
		return this.mSequenceId;
	}
	
	/**
	 * One list, reused and refilled by every getAtUinList call.
	 */
	private List<AtUinObject> lstAtUin = new ArrayList<AtUinObject>();
	/**
	 * Clears and refills the same list, so a list returned earlier changes with each call.
	 * "[[0,5,1001],[6,3,1002]]" gives two objects: (0,5,1001) and (6,3,1002). A JSONException ends
	 * parsing, and the items added before it are kept. An attachment that is not a JSON array
	 * yields an empty list.
	 */
	public List<AtUinObject> getAtUinList(){
		if(false == lstAtUin.isEmpty()){
			lstAtUin.clear();
		}		
		if (!(mAttachmentJsonArray == null || mAttachmentJsonArray.equals(""))){
			try {
				JSONArray jsonArray = new JSONArray(mAttachmentJsonArray);
				for(int i = 0; i < jsonArray.length(); i++){
					JSONArray jsonItem = jsonArray.getJSONArray(i);
					AtUinObject object = new AtUinObject(jsonItem.getInt(0),
							jsonItem.getInt(1), CommonMethod.optLong(jsonItem.get(2)));
					lstAtUin.add(object);
				}
			} catch (JSONException e) {
			}	
		}		
		
		return lstAtUin;		
	}
	
	/**
	 * A null or empty list leaves the attachment unchanged and does not clear any earlier
	 * mentions. An item whose put throws is skipped.
	 */
	public void setAtUinList(List<AtUinObject> lstAtUin){
		if (!(lstAtUin == null || lstAtUin.isEmpty())){
			JSONArray jsonArray = new JSONArray();
			for (AtUinObject item : lstAtUin){
				JSONArray jsonItem = new JSONArray();
				try {
					jsonItem.put(0, item.start);
					jsonItem.put(1, item.length);
					jsonItem.put(2, item.uin);
					jsonArray.put(jsonItem);
				} catch (JSONException e) {
				}
			}			
			this.mAttachmentJsonArray = jsonArray.toString();
		}
	}
	
	public void setPreviousSeqId(long seqId){
		this.mPreviousSeqId = seqId;
	}
	
	public long getPreviousSeqId(){
		return this.mPreviousSeqId;
	}
	
	public void setOwnerIdentity(int nIdentity){
		this.mOwnerIdentity = nIdentity;
	}
	
	public int getOwnerIdentity(){
		return this.mOwnerIdentity;
	}

	/**
	 * TEXT and MISS_MASSAGE fall to the default branch, which shows the text itself. Text of more
	 * than 29 characters is cut to its first 28 plus "...", so 30 characters become 31. Exactly 29
	 * characters are shown whole.
	 */
	public String getDescriptionText(){
		String retStr = " ";
		switch (mPayloadType){
			case UNKNOWN : retStr = "[未知]"; break;	
			case IMAGE: retStr = "[图片]"; break;
			case AUDIO: retStr = "[语音]"; break;
			case VIDEO: retStr = "[视频]"; break;
			case FILE : retStr = "[文件]"; break;
			case SHARE: retStr = "[分享]"; break;
			case COMPOSITE: retStr = "[复合文档]"; break;
			case KNOWLEDGE_NOTICE: retStr = "[公告]"; break;
			case CHANGE_NOTIFY: retStr = "[通知]"; break;
			case EMPTY_BODY: retStr = "[空]"; break;
			default: 
				if (this.mText.length() > 29)
					retStr = this.mText.substring(0, 28) + "...";
				else
					retStr = this.mText;
		}	
		
		return retStr;
	}
	
	/**
	 * super.clone copies fields shallowly. A clone therefore shares lstAtUin and mImagePayloadInfo
	 * with the original, and getAtUinList on either entry refills the list both of them hold.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
