/*
 * Creates a discussion group of type 1 on a scheduler task. It picks a name and asks the network
 * to create the group. On success it builds a local Group with its members, draws its logo, saves
 * it and tells the attached Channel. The Channel is cast to Activity so results can be posted on
 * its UI thread, so it must be an Activity. Each posted runnable checks mChannel again, so a
 * detachChannel call before it runs drops the callback.
 */
package com.lannozo.superapp4doctor.controller;

import android.app.Activity;
import android.content.Context;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.utils.image.GroupLogoMaker;
import com.lannozo.superapp4doctor.utils.scheduler.SchedulerTask;
import com.lannozo.superapp4doctor.utils.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

public class DiscussionController {

	/**
	 * Set by attachChannel and cleared by detachChannel. It is read both in the network handler
	 * and inside the posted runnables.
	 */
	private Channel mChannel;

	public void attachChannel(Channel channel) {
		this.mChannel = channel;
	}

	public void detachChannel() {
		this.mChannel = null;
	}

	public void createDiscussionGroup(final Context context, final List<Long> uinList, final String discussName) {
		SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {

			@Override
			public void run() {
				final NetManagerWrapper netManagerWrapper = NetManagerWrapper.instance();
				final ChatStorage chatStorage = ChatStorageWrapper.instance();

				String discussionName = discussName;
				// When no name is given, one is built from cached nicknames joined by 、. Members
				// missing from the user cache are skipped, so if none are cached the name ends up
				// empty.
				if (discussName == null || discussName.isEmpty()) {
					StringBuilder nickNameBuilder = new StringBuilder();
					for (int i = 0; i < uinList.size(); i++) {
						long uin = uinList.get(i);
						User user = chatStorage.getUserInCache(uin);
						if (user != null) {
							nickNameBuilder.append(user.getNickname()).append("、");
							// Stops adding names once the text passes 20 characters. Example:
							// nicknames of 5, 3 and 11 characters give running lengths 6, 10 and
							// 22, so the loop breaks at 22.
							if (nickNameBuilder.length() > 20) {
								break;
							}
						}
					}
					if (nickNameBuilder.length() > 20) {
						// Text over 20 characters keeps its first 17 characters plus three dots,
						// 20 in all. The trailing 、 is removed only in the shorter case.
						discussionName = nickNameBuilder.substring(0, 17);
						discussionName += "...";
					} else {
						discussionName = nickNameBuilder.toString();
						if (discussionName.endsWith("、")) {
							discussionName = discussionName.substring(0, discussionName.length() - 1);
						}
					}
				}
				final String finalName = discussionName;
				// The own uin comes from local storage. Without it the value stays 0, so no member
				// is marked with identity 99.
				String selfUin = LocalStorage.getCoreData("uin");
				long selfUinNumber = 0;
				if (selfUin != null) {
					selfUinNumber = Long.parseLong(selfUin);
				}
				final long finalSelfUin = selfUinNumber;
				final long returnValue = netManagerWrapper.createGroup(finalName, 1, uinList, new NetManagerResponseHandler() {
					@Override
					public void onCreateGroup(long lID, final int nRet, long lGroupID) {
						if (ErrorCode.isResultSuccess(nRet)) {
							final Group group = new Group();
							final long lGroupID1 = lGroupID;
							group.setId(lGroupID1);
							group.setGroupType(1);
							group.setName(finalName);
							for (int i = 0; i < uinList.size(); i++) {
								long uin = uinList.get(i);
								GroupMember groupMember = new GroupMember();
								groupMember.setUin(uin);
								// Only the member whose uin equals the own uin gets identity 99.
								// If the own uin is not in uinList, no member gets it.
								if (uin == finalSelfUin) {
									groupMember.setIdentity(99);
								}
								group.insertMember(groupMember);
							}
							// The logo is square, using the same dimension for width and height,
							// and it is made before the group is saved.
							GroupLogoMaker.makeGroupLogo(context, group, (int) context.getResources().getDimension(R.dimen.logo_icon_width_tall), (int) context
									.getResources().getDimension(R.dimen.logo_icon_width_tall));
							List<Group> groupList = new ArrayList<>();
							groupList.add(group);
							chatStorage.saveGroup(groupList);
							// The outer check avoids casting a null channel. The inner check,
							// inside the runnable, catches a detach between posting and running.
							if (mChannel != null) {
								((Activity) mChannel).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (mChannel != null) {
											mChannel.onCreateDiscussionSuccess(nRet, lGroupID1, finalName);
										}
									}
								});
							}
						} else {
							if (mChannel != null) {
								((Activity) mChannel).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (mChannel != null) {
											mChannel.onCreateDiscussionFailed(nRet);
										}
									}
								});
							}

						}
					}
				});
				// If the create call itself returns a failed code, that long code is reported
				// through the same failure callback as a failed reply.
				if (ErrorCode.isReturnFailed(returnValue) && mChannel != null) {
					((Activity) mChannel).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mChannel != null) {
								mChannel.onCreateDiscussionFailed(returnValue);
							}
						}
					});
				}
			}
		};
		TaskScheduler.getInstance().executeTask(task);
	}

	public interface Channel {

		void onCreateDiscussionSuccess(long lResult, long lGroupID, String name);

		void onCreateDiscussionFailed(long lResult);
	}
}
