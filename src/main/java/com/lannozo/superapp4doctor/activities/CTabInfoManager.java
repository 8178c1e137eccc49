package com.lannozo.superapp4doctor.activities;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理每个Tab的资源信息。Tab文字、ICON、Content。
 */
public class CTabInfoManager {
	public final static int TAB_TODO_PLUG_FRAGMENT = 0;
	public final static int TAB_NEW_MSG_FRAGMENT = 1;
	public final static int TAB_CONTACT_FRAGMENT = 2;
	public final static int TAB_ME_FRAGMENT = 3;

	private List<CTabInfo> mTabInfoList = new ArrayList<CTabInfo>();

	/**
	 * 添加tab信息
	 * @param titleID tab文字ID
	 * @param buttonId tab的button item的ID
	 * @param fragment tab的内容
	 * @param fragmentId tab对应Fragment的ID
	 * @param tabDrawableId tab图标ID
	 */
	public void addTabInfo(int titleID, 
			int buttonId, 
			Fragment fragment,
			int fragmentId, 
			int tabDrawableId) {
		CTabInfo info = new CTabInfo();
		info.mTitleId = titleID;
		info.mButtonId = buttonId;
		info.mFragment = fragment;
		info.mFragmentId = fragmentId;
		info.mTabDrawableId = tabDrawableId;
		info.mIndex = mTabInfoList.size();
		synchronized (mTabInfoList) {
			mTabInfoList.add(info);
		}
	}

	/**
	 * 通过button ID来查找tab信息
	 * @param buttonId tab的button ID
	 * @return tab信息对象
	 */
	public CTabInfo findTabInfoByButtonId(int buttonId) {
		synchronized (mTabInfoList) {
			for (CTabInfo info : mTabInfoList) {
				if (info.mButtonId == buttonId)
					return info;
			}
		}

		return null;
	}

	/**
	 * 通过index来查找tab信息
	 * @param index tab的index
	 * @return tab信息对象
	 */
	public CTabInfo findTabInfoByIndex(int index) {
		synchronized (mTabInfoList) {
			for (CTabInfo info : mTabInfoList) {
				if (info.mIndex == index){
					return info;
				}
			}
		}

		return null;
	}

	/**
	 * 获取总共有多少个tab
	 * @return tab的个数
	 */
	public int getSize(){
		synchronized (mTabInfoList) {
			return mTabInfoList.size();
		}	
	}

	/**
	 * 根据按钮的index获取fragment对象
	 * @param index 按钮的index，从0开始
	 * @return Fragment对象
	 */
	public Fragment getFragmentByIndex(int index){
		synchronized (mTabInfoList) {
			for (CTabInfo info : mTabInfoList) {
				if (info.mIndex == index){
					return info.mFragment;
				}
			}
		}
		return null;	
	}

	/**
	 * 根据FragmentId获取Tab信息对象
	 * @param fragId Fragment的对象ID
	 * @return Fragment对应的Tab信息
	 */
	public CTabInfo getTabInfoByFragmentId(int fragId){
		synchronized (mTabInfoList) {
			for (CTabInfo info : mTabInfoList) {
				if (info.mFragmentId == fragId){
					return info;
				}
			}
		}
		return null;	
	}

	/**
	 * 根据按钮的index获取Tab信息对象
	 * @param index 按钮的index，从0开始
	 * @return Tab信息对象
	 */
	public CTabInfo getTabInfoByIndex(int index){
		synchronized (mTabInfoList) {
			for (CTabInfo info : mTabInfoList) {
				if (info.mIndex == index){
					return info;
				}
			}
		}
		return null;	
	}

	/**
	 * 获取所有tab的按钮item的ID集合
	 * @return tab按钮item的ID集合
	 */
	public List<Integer> getButtonIdList(){
		List<Integer> idList = new ArrayList<Integer>();
		synchronized (mTabInfoList) {
			for (CTabInfo info : mTabInfoList) {
				idList.add(info.mButtonId);	
			}
		}
		return idList;
	}

	/**
	 * 用于描述底部Tab菜单的资源信息
	 */
	public final class CTabInfo 
	{
		public int mIndex;			//按钮的索引
		public int mButtonId; 		//tab的button item的ID
		public int mTitleId;  		//tab的文字标题
		public int mTabDrawableId;  //tab的图标ID
		public Fragment mFragment; 	//tab的Fragment
		public int mFragmentId; 	//tab对应Fragment的ID
	}

}
