/*
 * Builds the share-target grid inside an activity's layout and shows or hides the layout that
 * contains it. initialize must run before show, hide or isVisible, because it looks up the views
 * those methods use. It fills mShareItems in a fixed order: WeChat session, WeChat timeline, QQ,
 * Qzone, Weibo. An entry is skipped when its NAME_ constant is in the exclude list, and the WeChat
 * and QQ entries also need the matching app to be installed. The NAME_ constants serve both as the
 * labels shown and as the keys accepted in the exclude list.
 */
package com.lannozo.superapp4doctor.ui.common;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.ui.chatting.adapter.SimpleImageWithTextAdapter;
import com.lannozo.superapp4doctor.utils.OpenQQNativeSDKWrapper;
import com.lannozo.superapp4doctor.utils.WXNativeSDKWrapper;
import com.lannozo.superapp4doctor.views.CustomGridView;

import java.util.ArrayList;
import java.util.List;

public class ShareWidget {
	public static final String NAME_WECHAT_SESSION = "微信好友";
	public static final String NAME_WECHAT_TIMELINE = "朋友圈";
	public static final String NAME_QQ = "QQ";
	public static final String NAME_QZONE = "QQ空间";
	public static final String NAME_WEIBO= "微博";
	
	private LinearLayout mShareLayout;
	private CustomGridView mGvShare;
	private SimpleImageWithTextAdapter mShareAdapter;
	/**
	 * Created empty in the constructor and only appended to by initialize, so each call adds its
	 * entries after any already present.
	 */
	private List<SimpleImageWithTextAdapter.Item> mShareItems;
	
	public ShareWidget() {
		mShareItems = new ArrayList<SimpleImageWithTextAdapter.Item>();
	}
	
	/**
	 * 初始化分享条目控件。
	 * @param activity activity 调用此函数的activity对象
	 * @param excludeItem 不想显示的分享条目列表
	 */
	public void initialize(Activity activity, List<String> excludeItem) {
		mShareLayout = (LinearLayout)activity.findViewById(R.id.share_layout);
		mGvShare = (CustomGridView)activity.findViewById(R.id.share_grid);
		
		// A null exclude list excludes nothing. Both WeChat entries depend on the same installed
		// check.
		if ((excludeItem == null || !excludeItem.contains(NAME_WECHAT_SESSION)) && WXNativeSDKWrapper.isWeixinInstalled(activity)) {
			SimpleImageWithTextAdapter.Item item = new SimpleImageWithTextAdapter.Item();
			// The icon is given as a "res" scheme Uri whose path is the drawable's resource id
			// written as a decimal string; the adapter receives every icon in this form.
			item.setImageUri(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.to_wechat_conversation)).build());
			item.setText(NAME_WECHAT_SESSION);
			mShareItems.add(item);
		}
		if ((excludeItem == null || !excludeItem.contains(NAME_WECHAT_TIMELINE)) && WXNativeSDKWrapper.isWeixinInstalled(activity)) {
			SimpleImageWithTextAdapter.Item item = new SimpleImageWithTextAdapter.Item();
			item.setImageUri(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.to_wechat_timeline)).build());
			item.setText(NAME_WECHAT_TIMELINE);
			mShareItems.add(item);
		}
		if ((excludeItem == null || !excludeItem.contains(NAME_QQ)) && OpenQQNativeSDKWrapper.isQQInstalled(activity)) {
			SimpleImageWithTextAdapter.Item item = new SimpleImageWithTextAdapter.Item();
			item.setImageUri(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.to_qq)).build());
			item.setText(NAME_QQ);
			mShareItems.add(item);
		}
		if ((excludeItem == null || !excludeItem.contains(NAME_QZONE)) && OpenQQNativeSDKWrapper.isQQInstalled(activity)) {
			SimpleImageWithTextAdapter.Item item = new SimpleImageWithTextAdapter.Item();
			item.setImageUri(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.to_qzone)).build());
			item.setText(NAME_QZONE);
			mShareItems.add(item);
		}
		// Unlike the other four entries, Weibo has no installed-app check and depends only on the
		// exclude list.
		if (excludeItem == null || !excludeItem.contains(NAME_WEIBO)) {
			SimpleImageWithTextAdapter.Item item = new SimpleImageWithTextAdapter.Item();
			item.setImageUri(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.to_weibo)).build());
			item.setText(NAME_WEIBO);
			mShareItems.add(item);
		}
		
		// mShareItems is handed to the adapter, and it is also the list getShareItems returns.
		mShareAdapter = new SimpleImageWithTextAdapter(activity, mShareItems);
		mShareAdapter.setImageWidth(60);
		mShareAdapter.setImageHeight(60);
		mShareAdapter.setTextSize(14);
		mShareAdapter.setTextColor(R.color.gray);
		mShareAdapter.setTextTopMargin(5);
		mGvShare.setAdapter(mShareAdapter);
	}
	
	/**
	 * 获取显示在gridview里的分享条目
	 */
	public List<SimpleImageWithTextAdapter.Item> getShareItems() {
		return mShareItems;
	}
	
	/**
	 * 获取显示条目控件对应的adapter
	 */
	public SimpleImageWithTextAdapter getShareAdapter() {
		return mShareAdapter;
	}
	
	/**
	 * 显示分享控件条目
	 */
	public void show() {
		// Needs initialize to have run first, since mShareLayout is assigned only there.
		mShareLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 隐藏分享控件条目
	 */
	public void hide() {
		mShareLayout.setVisibility(View.GONE);
	}
	
	/**
	 * 判断分享控件条目当前是否显示
	 */
	public boolean isVisible() {
		return mShareLayout.getVisibility() == View.VISIBLE;
	}
}
