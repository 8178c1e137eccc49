/*
 * Holds one user's cached profile, keyed by uin, and notifies registered listeners when a fresh
 * profile arrives. The constructor reads the chat storage cache. asynLoadMineDetail schedules a
 * UserInfoManager request, and its completion re-reads the same cache and then schedules listener
 * notification on the task scheduler. Accessors fall back to defaults while no profile is cached.
 */
package com.lannozo.superapp4doctor.controller;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.qhcommlib.utils.FileLog;
import com.tencent.qhcommlib.utils.scheduler.SchedulerTask;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.model.UserInfoManager;

import java.util.ArrayList;
import java.util.List;

public class UserInfoController {
	
	public interface OnUserInfoListener{
		
		public void onUserDetalInfoLoaded(long uin);
		
	}
	/**
	 * Guarded by synchronizing on the list itself; it holds each listener at most once, compared
	 * by identity.
	 */
	private List<OnUserInfoListener> mListener = new ArrayList<OnUserInfoListener>();
	private long mUin = 0;
	private User mUser = null;
	
	public UserInfoController(long uin) {
		mUin = uin;
		reloadFromCache();
	}
	
	public void reloadFromCache()
	{
		mUser = ChatStorageWrapper.instance().getUserInCache(mUin);
	}
	
	public long getUin()
	{
		return mUin;
	}
	
	/**
	 * True when nothing is cached or the cached type is -1, which tells callers to use
	 * asynLoadMineDetail.
	 */
	public boolean isNeedNetwrokLoad()
	{
		if((null == mUser) || (-1 == getUserType()))
		{
			return true;
		}
		
		return false;
	}
	
	public void addListener(OnUserInfoListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (mListener) {
			
			for (OnUserInfoListener current : mListener) {
				if (listener == current) {
					return;
				}
			}

			mListener.add(listener);
		}
	}

	public void removeListener(OnUserInfoListener listener) {
		if (listener == null) {
			return;
		}
		synchronized (mListener) {
			for (OnUserInfoListener current : mListener) {
				if (listener == current) {
					mListener.remove(listener);
					break;
				}
			}
		}
	}

	private void notifyListenersImp() {
		
		synchronized (mListener) {
			// Iterates a copy, so a listener can add or remove listeners during its callback
			// without a ConcurrentModificationException.
			for (OnUserInfoListener current : new java.util.ArrayList<OnUserInfoListener>(mListener)) {
				current.onUserDetalInfoLoaded(mUin);
			}
		}
		
	}
	
	public void notifyListeners() {

		TaskSchedulerManager.getInstance().push(
				TaskSchedulerManager.getInstance().allocIndex(),
				new SchedulerTask(SchedulerTask.Priority.HIGH) {

					@Override
					public void run() {
						notifyListenersImp();
					}
				});
	}

	public void asynLoadMineDetail() {
		TaskSchedulerManager.getInstance().push(
				1,
				new SchedulerTask(SchedulerTask.Priority.HIGH) {

					@Override
					public void run() {
						loadUserDetail();
					}
				});
	}

	public User getUser() {
		return mUser;
	}
	
	private void loadUserDetail() {
        UserInfoManager.getInstance().postGetUserInfoTask(mUin, new UserInfoManager.IUserManagerTaskListener(){

			@Override
			public void onTaskComplete(int nTaskId, long uin) {
				// The request fills the storage cache, so the profile is read back from there
				// rather than taken from the callback.
				mUser = ChatStorageWrapper.instance().getUserInCache(mUin);
				notifyListeners();
				FileLog.logError("userInfo - onTaskComplete"+"id:"+uin);
			}

			@Override
			public void onListTaskComplete(int nTaskId, List<Long> uins) {
				FileLog.logError("userInfo - onListTaskComplete");				
			}});
	}
	
	/**
	 * Falls back to the uin as text when no user is cached or the nickname is empty; for example,
	 * 12345 becomes "12345".
	 */
	public String getName() 
	{
		String strNickName = "";
		if(null != mUser)
		{
			strNickName = mUser.getNickname();
		}
		
		if(TextUtils.isEmpty(strNickName))
		{
			strNickName = mUin + "";
		}
		return strNickName;
	}
	
	public String getTelphone() 
	{
		return LocalStorage.getCoreData("phone_num");
	}
	/**
	 * -1 marks an unknown type, which isNeedNetwrokLoad treats as needing a network load.
	 */
	public int getUserType()
	{
		if(null != mUser)
		{
			return mUser.getUserType();
		}
		
		return -1;
	}
	
	public Uri getLogoUri()
	{
		if(User.isLogoExist(mUin))
		{
			return User.getLogoUri(mUin);
		}
		
		return null;
	}
	
}
