package com.lannozo.superapp4doctor.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lannozo.superapp4doctor.ActivityLifecycleHandler;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.data.CTeamDoctorInfo;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Conversation;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.LocalStorageUser;
import com.lannozo.superapp4doctor.data.NotifyObject;
import com.lannozo.superapp4doctor.data.P2P;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.utils.badger.ShortcutBadger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds process-wide notification state: unread counts per conversation, notification ids and the
 * launcher badge total. initialize must run before any notify path, since each one reads mContext.
 */
public class LocalNotificationManager {

	/**
	 * Example: unreadCount 3 and message "hi" give "[3条]hi".
	 */
	private static final String NOTIFICATION_TEMPLATE = "[%d条]%s";
	private Context mContext;
	private Notification.Builder mBuilder;
	private Map<Long, Notification.Builder> mBuilderMap = new TreeMap<>();
	private int mTotalUnreadMessageCount;
	private boolean mInitialized = false;
	private Map<Long, NotificationInfo> mNotificationInfoMap = new TreeMap<>();
	/**
	 * Shared by conversation and join-team notifications, so their ids never collide. It starts at
	 * 1 and is pre-incremented, so the first id handed out is 2.
	 */
	private int mNextNotificationId;

	public boolean ismShowStatusBar() {
		return mShowStatusBar;
	}

	public void setShowStatusBar(boolean mShowStatusBar) {
		this.mShowStatusBar = mShowStatusBar;
	}

	private ChatStorage mChatStorage = null;
	private boolean mShowStatusBar;
	/**
	 * Time a sound or vibration was last considered on the quiet path. See the 3000 ms throttle
	 * below.
	 */
	private long mLastNotifyTime;


	/**
	 * The holder class delays creating the instance until getInstance is first called. Class
	 * initialization makes that creation thread-safe.
	 */
	private static class Holder {
		static final LocalNotificationManager INSTANCE = new LocalNotificationManager();
	}

	public static LocalNotificationManager getInstance() {
		return Holder.INSTANCE;
	}

	public LocalNotificationManager() {
		mNextNotificationId = 1;
		mShowStatusBar = true;
		mLastNotifyTime = 0;
	}

	public void initialize(Context context) {
		mContext = context;
	}

	/**
	 * Builds the notification for one conversation. notificationID is also the PendingIntent
	 * request code. unreadCount is this conversation's count, used in the text and the Xiaomi
	 * badge.
	 */
	private Notification generateMessageNotification(Conversation conversation, String newMessage, int unreadCount, boolean isSound, boolean isVibrate,
														int notificationID) {
		Notification.Builder builder;
		if (mBuilderMap.containsKey(conversation.getId())) {
			builder = mBuilderMap.get(conversation.getId());
		}
		else {
			builder = new Notification.Builder(mContext)
					.setSmallIcon(R.drawable.logo)
					.setContentTitle(mContext.getResources().getString(R.string.app_name));

			// This call is made by reflection. On builds without the method, the exception is
			// swallowed and the builder is used as is.
			try {
				Class<?> clazz = Class.forName("android.app.Notification$Builder");
				Method setInternalAppMethod = clazz.getDeclaredMethod("setInternalApp", int.class);
				setInternalAppMethod.invoke(builder, 1);
			} catch (Exception e) {
			}

			Intent resultIntent = new Intent(mContext, MainActivity.class);
			resultIntent.setAction("conversation.start.action");
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			resultIntent.putExtra("conversation_name", conversation.getName());
			resultIntent.putExtra("conversation_id", conversation.getId());
			// Any conversation that is not P2P must be a Group, or the cast below throws.
			if (conversation instanceof P2P) {
				resultIntent.putExtra("conversation_type", 1);
			}
			else {
				resultIntent.putExtra("conversation_type", 0);
				resultIntent.putExtra("group_type", ((Group) conversation).getGroupType());
			}

			resultIntent.putExtra("group_join_time", conversation.getJoinTime());

			// Intents that differ only in extras match as the same PendingIntent. A distinct
			// request code per notification keeps each conversation's extras apart, and
			// FLAG_UPDATE_CURRENT refreshes them when a code is reused.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					mContext,
					notificationID,
					resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT
			);

			builder.setContentIntent(resultPendingIntent);
		}

		builder.setContentTitle(conversation.getName());
		builder.setContentText(String.format(NOTIFICATION_TEMPLATE, unreadCount, newMessage));

		Notification notification;
		// build() exists only from API 16; older levels use getNotification().
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.getNotification();
		} else {
			notification = builder.build();
		}

		// This assignment replaces any flags the builder set. defaults is cleared so that only the
		// enabled sound and vibration apply.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = 0;

		if (isSound)
		{
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		if (isVibrate)
		{
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		if (CommonUtils.isApiLevelGE(16)) {
			notification.priority = Notification.PRIORITY_HIGH;
		}

		// On Xiaomi the badge carries this conversation's count. On other makers it carries the
		// global total.
		if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			setXiaoMiBadge(notification, unreadCount);
		} else {
			ShortcutBadger.setBadge(mContext.getApplicationContext(), mTotalUnreadMessageCount);
		}

		return notification;
	}

	private Notification generateJoinTeamNotification(int notificationID, String newMessage, long lannozoID, boolean isSound, boolean isVibrate) {
		Notification.Builder builder = new Notification.Builder(mContext)
				.setSmallIcon(R.drawable.logo)
				.setContentTitle(mContext.getResources().getString(R.string.app_name));

		try {
			Class<?> clazz = Class.forName("android.app.Notification$Builder");
			Method setInternalAppMethod = clazz.getDeclaredMethod("setInternalApp", int.class);
			setInternalAppMethod.invoke(builder, 1);
		} catch (Exception e) {
		}

		Intent resultIntent = new Intent(mContext, MainActivity.class);
		resultIntent.setAction("myteam.show.action");
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		resultIntent.putExtra("conversation_id", lannozoID);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				mContext,
				notificationID,
				resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT
		);

		builder.setContentIntent(resultPendingIntent);
		builder.setContentText(newMessage);

		Notification notification;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.getNotification();
		} else {
			notification = builder.build();
		}

		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = 0;

		if (isSound)
		{
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		if (isVibrate)
		{
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		if (CommonUtils.isApiLevelGE(16)) {
			notification.priority = Notification.PRIORITY_HIGH;
		}

		return notification;
	}

	private Notification generateNotification(String title, String content, PendingIntent pendingIntent, boolean isSound, boolean isVibrate) {
		Notification.Builder builder = new Notification.Builder(mContext)
				.setSmallIcon(R.drawable.logo)
				.setContentTitle(mContext.getResources().getString(R.string.app_name));

		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setContentIntent(pendingIntent);


		Notification notification;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.getNotification();
		} else {
			notification = builder.build();
		}

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		return notification;
	}

	/**
	 * Sets the count through the notification's extraNotification field. If any reflective step
	 * fails, it falls back to a broadcast carrying the global total instead of count.
	 */
	private void setXiaoMiBadge(Notification notification, int count) {
		try {
			Field field = notification.getClass().getDeclaredField("extraNotification");
			Object extraNotification = field.get(notification);
			Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
			method.invoke(extraNotification, count);

		} catch (Exception e) {
			Intent localIntent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
			localIntent.putExtra("android.intent.extra.update_application_component_name",
					mContext.getPackageName() + "/" + ShortcutBadger.getEntryActivityName());
			localIntent.putExtra("android.intent.extra.update_application_message_text", mTotalUnreadMessageCount);
			mContext.sendBroadcast(localIntent);
		}
	}

	/**
	 * Called once per message to be shown, and always bumps the global total. An existing chat
	 * keeps its notification id, so the new notification replaces the old one. Example: the first
	 * chat gets id 2 with count 1, and its next message gives count 2 under the same id.
	 */
	private NotificationInfo getNotificationInfo(long chatID) {
		mTotalUnreadMessageCount ++;
		NotificationInfo notificationInfo;
		if (mNotificationInfoMap.containsKey(chatID)) {
			notificationInfo = mNotificationInfoMap.get(chatID);
			notificationInfo.setMessageCount(notificationInfo.getMessageCount() + 1);
		}
		else {
			mNextNotificationId ++;
			notificationInfo = new NotificationInfo();
			notificationInfo.setNotificationId(mNextNotificationId);
			notificationInfo.setMessageCount(1);
			mNotificationInfoMap.put(chatID, notificationInfo);
		}
		return notificationInfo;
	}

	/**
	 * Subtracts this conversation's count from the total and cancels its notification. The entry
	 * stays with count 0, so the conversation keeps its id. Unknown ids are ignored.
	 */
	public void removeNotificationCount(long conversationID) {
		if (mNotificationInfoMap.containsKey(conversationID)) {
			NotificationInfo notificationInfo = mNotificationInfoMap.get(conversationID);
			mTotalUnreadMessageCount -= notificationInfo.getMessageCount();
			notificationInfo.setMessageCount(0);
			mNotificationInfoMap.put(conversationID, notificationInfo);

			NotificationManager notifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyMgr.cancel(notificationInfo.getNotificationId());
		}
	}

	/**
	 * Counts are zeroed even without a context. The total, the shown notifications and the badge
	 * are reset only once initialize has run. Entries are kept, so ids stay stable.
	 */
	public void removeAllNotificationCount() {
		for (Map.Entry<Long, NotificationInfo> pair:mNotificationInfoMap.entrySet()) {
			NotificationInfo notificationInfo = pair.getValue();
			notificationInfo.setMessageCount(0);
		}

		if (mContext != null) {
			NotificationManager notifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyMgr.cancelAll();
			mTotalUnreadMessageCount = 0;
			ShortcutBadger.setBadge(mContext.getApplicationContext(), mTotalUnreadMessageCount);
		}
	}

	private void calculateTotalUnreadCount() {
		int nTotalCount = 0;
		if (mNotificationInfoMap != null) {
			for (NotificationInfo notificationInfo : mNotificationInfoMap.values()) {
				nTotalCount += notificationInfo.getMessageCount();
			}
		}
		mTotalUnreadMessageCount = nTotalCount;
	}

	/**
	 * Acts only on a group-join notice about the current user. The group type is fetched
	 * asynchronously, so counts change only when a successful reply arrives.
	 */
	private void checkShowJoinServiceGroupNotification(final ChatEntry chatEntry, final Conversation conversation) {
		if (chatEntry != null) {
			if (chatEntry.getPayloadType() == ChatEntry.PayloadType.CHANGE_NOTIFY) {
				NotifyObject notifyObject = chatEntry.getNotifyObject();
				if (notifyObject.isGroupNotifyJoin() && notifyObject.getGroupNotifyJoin().getUserUin() == NetManagerWrapper.instance().getUin()) {
					boolean newmsg = LocalStorageUser.isSwitchOn("switch_newmsg");
					final boolean sound = LocalStorageUser.isSwitchOn("switch_sound");
					final boolean vibrate = LocalStorageUser.isSwitchOn("switch_vibrate");

					if (newmsg && mShowStatusBar) {
						List<Long> listArr = new ArrayList<>();
						listArr.add(notifyObject.getGroupNotifyJoin().getGroupID());
						NetManagerWrapper.instance().getGroupsName(listArr, new NetManagerResponseHandler() {
							@Override
							public void onGetGroupsName(long reqSN, int result, List<Group> groups) {
								if (!ErrorCode.isResultFailed(result)) {
									if (groups != null && !groups.isEmpty()) {
										Group join_group = groups.get(0);
										// group type 2: service group
										if (join_group.getGroupType() == 2) {
											String strName = groups.get(0).getName();
											String strTemplate = "您被邀请加入%s的服务组";
											String notificationText = String.format(strTemplate, strName);
											NotificationManager notifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
											// Keyed by the group id, so this notice shares the
											// conversation's notification id and unread count with
											// ordinary messages.
											NotificationInfo notificationInfo = getNotificationInfo(chatEntry.getGroupId());
											notifyMgr.notify(notificationInfo.notificationId,
													generateMessageNotification(conversation, notificationText, notificationInfo.getMessageCount(),
															sound, vibrate, notificationInfo.notificationId));
										}
									}
								}
							}
						});
					}
					else {
						// Quiet path: no status-bar notification, only sound or vibration at most
						// once per 3000 ms. mLastNotifyTime is updated even when skipped, so
						// messages arriving every 2000 ms ring only for the first.
						long timeNow = System.currentTimeMillis();
						if (timeNow - mLastNotifyTime > 3000) {
							if (sound) {
								CommonMethod.playSound(mContext);
							}

							if (vibrate) {
								CommonMethod.playVibrate(mContext);
							}
						}
						mLastNotifyTime = System.currentTimeMillis();
					}
				}
			}
		}
	}

	/**
	 * Acts only while the app is in the background and the conversation has do-not-disturb off.
	 * CHANGE_NOTIFY with show type 0 goes to both join checks, and each one filters its own case.
	 * Everything else, including other CHANGE_NOTIFY entries, is treated as a normal message.
	 */
	public void NewMessageNotifyAction(ChatEntry chatEntry, Conversation conversation) {
		if (!ActivityLifecycleHandler.isApplicationInForeground()) {
			if (chatEntry != null && null != conversation) {
				if (CommonUtils.isSwitchOnDonotDisturb(conversation.getId())) {
					return;
				}
				else if (chatEntry.getPayloadType() == ChatEntry.PayloadType.CHANGE_NOTIFY &&
						chatEntry.getShowType() == 0) {
					checkShowJoinServiceGroupNotification(chatEntry, conversation);
					checkShowJoinTeamNotification(chatEntry);
				}
				else {
					boolean newmsg = LocalStorageUser.isSwitchOn("switch_newmsg");
					boolean sound = LocalStorageUser.isSwitchOn("switch_sound");
					boolean vibrate = LocalStorageUser.isSwitchOn("switch_vibrate");

					if (newmsg && mShowStatusBar) {
						NotificationManager notifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
						NotificationInfo notificationInfo = getNotificationInfo(chatEntry.getGroupId());
						String notificationText = getDescriptionText(chatEntry);
						notifyMgr.notify(notificationInfo.notificationId,
								generateMessageNotification(conversation, notificationText, notificationInfo.getMessageCount(),
										sound, vibrate, notificationInfo.notificationId));
					}
					else {
						long timeNow = System.currentTimeMillis();
						if (timeNow - mLastNotifyTime > 3000) {
							if (sound) {
								CommonMethod.playSound(mContext);
							}

							if (vibrate) {
								CommonMethod.playVibrate(mContext);
							}
						}
						mLastNotifyTime = System.currentTimeMillis();
					}
				}
			}
		}
	}

	/**
	 * The user name is looked up in this order: the notice's own user name, the cached nickname,
	 * the server, then the cache's non-null nickname. The notification is shown only if the team
	 * list request succeeds.
	 */
	public void checkShowJoinTeamNotification(final ChatEntry chatEntry) {
		if (chatEntry != null) {
			if (chatEntry.getPayloadType() == ChatEntry.PayloadType.CHANGE_NOTIFY) {
				final NotifyObject notifyObject = chatEntry.getNotifyObject();
				if (notifyObject.isJoinTeamNotify()) {
					boolean newmsg = LocalStorageUser.isSwitchOn("switch_newmsg");
					final boolean sound = LocalStorageUser.isSwitchOn("switch_sound");
					final boolean vibrate = LocalStorageUser.isSwitchOn("switch_vibrate");
					if (newmsg && mShowStatusBar) {
						final int nTeamID = notifyObject.getJoinTeamNotify().getTeamID();
						NetManagerWrapper.instance().getTeamDoctorList(NetManagerWrapper.instance().getUin(), nTeamID, new NetManagerResponseHandler(){
							@Override
							public void onGetTeamDoctorInfoList(long lID, int nRet, List<CTeamDoctorInfo> pDoctorList, final String strTeamName, boolean bAuthorize) {
								super.onGetTeamDoctorInfoList(lID, nRet, pDoctorList, strTeamName, bAuthorize);
								if (!ErrorCode.isResultFailed(nRet)) {
									NotificationManager systemService = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
									String strUserName = notifyObject.getJoinTeamNotify().getUserName();
									if (strUserName == null || strUserName.equals(""))
									{
										User theEntry = ChatStorage.instance().getUserInCache(notifyObject.getJoinTeamNotify().getUserUin());
										if (theEntry != null)
										{
											strUserName = theEntry.getNickname();
										}
									}

									if (strUserName == null || strUserName.equals(""))
									{
										// A send failure reported by the return value is handled
										// below from the cache, without waiting for the callback.
										long nRet1 = NetManagerWrapper.instance().getUserName(notifyObject.getJoinTeamNotify().getUserUin(), new NetManagerResponseHandler(){
											@Override
											public void onGetUserName(long lRegID, int nResult, List<User> pList) {
												// Starts empty, so a failed lookup still shows the
												// notification with an empty name.
												String strName = "";
												if (!ErrorCode.isResultFailed(nResult) && !pList.isEmpty()) {
													strName = pList.get(0).getNickname();
													if (strName == null || strName.equals(""))
													{
														User user = ChatStorage.instance().getUserInCache(notifyObject.getJoinTeamNotify().getUserUin());
														if (user != null)
														{
															strName = user.getNotNullNickName();
														}
													}
													showJoinTeamNotification(strTeamName, strName, nTeamID, sound, vibrate);
												}
												else {
													User user = ChatStorage.instance().getUserInCache(notifyObject.getJoinTeamNotify().getUserUin());
													if (user != null) {
														strName = user.getNotNullNickName();
													}
													showJoinTeamNotification(strTeamName, strName, nTeamID, sound, vibrate);
												}
											}
										});
										if (ErrorCode.isReturnFailed(nRet1)) {
											User user = ChatStorage.instance().getUserInCache(notifyObject.getJoinTeamNotify().getUserUin());
											if (user != null) {
												strUserName = user.getNotNullNickName();
											}
											showJoinTeamNotification(strTeamName, strUserName, nTeamID, sound, vibrate);
										}
									}
									else
									{
										showJoinTeamNotification(strTeamName, strUserName, nTeamID, sound, vibrate);
									}


								}
							}
						});
					}
					else {
						long timeNow = System.currentTimeMillis();
						if (timeNow - mLastNotifyTime > 3000) {
							if (sound) {
								CommonMethod.playSound(mContext);
							}

							if (vibrate) {
								CommonMethod.playVibrate(mContext);
							}
						}
						mLastNotifyTime = System.currentTimeMillis();
					}
				}
			}
		}
	}

	/**
	 * Join-team notifications change neither the unread counts nor the badge.
	 */
	private void showJoinTeamNotification(String strTeamName, String strUserName, int nTeamID, boolean bSound, boolean bVibrate)
	{
		NotificationManager notifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		String strTemplate = "%s已经加入%s团队";
		String notificationText = String.format(strTemplate, strUserName, strTeamName);
		// The pre-increment is evaluated before the second argument, so the notification and its
		// PendingIntent share the new id. Each call takes a fresh id, so these notifications never
		// replace each other.
		notifyMgr.notify(++mNextNotificationId,
				generateJoinTeamNotification(mNextNotificationId, notificationText, nTeamID, bSound, bVibrate));
	}

	/**
	 * Builds "sender: text". Example: name "X" and description "hello" give "X: hello". An empty
	 * entry name falls back to the cached nickname, and the prefix is dropped if none is found.
	 * The entry name and the nickname must be non-null.
	 */
	private String getDescriptionText(ChatEntry chatEntry) {
		String des = "";
		if (chatEntry != null) {
			// Storage is bound lazily, and only once a uin has been stored. Until then no nickname
			// lookup is made.
			if (mChatStorage == null) {
				String uin = LocalStorage.getCoreData("uin");
				if (uin != null && !uin.equals("")) {
					mChatStorage = ChatStorageWrapper.instance();
				}
			}

			if (chatEntry.getName().equals("")) {
				if (mChatStorage != null) {
					User theEntry = mChatStorage.getUserInCache(chatEntry.getUin());
					if (theEntry != null) {
						des = theEntry.getNickname();
						if (!des.equals("")) {
							des = des + ":";
							des = des + " ";
						}
					}
				}
			}
			else {
				des = des + chatEntry.getName() + ":";
				des = des + " ";
			}
			des = des + chatEntry.getDescriptionText();
		}
		return des;
	}

	private class NotificationInfo {
		private int messageCount;
		private int notificationId;

		public int getMessageCount() {
			return messageCount;
		}

		public void setMessageCount(int messageCount) {
			this.messageCount = messageCount;
		}

		public int getNotificationId() {
			return notificationId;
		}

		public void setNotificationId(int notificationId) {
			this.notificationId = notificationId;
		}
	}

}
