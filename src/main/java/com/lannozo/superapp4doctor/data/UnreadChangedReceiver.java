/*
 * Callback pair keyed by a session uin, for unread changes and refreshes.
 */
package com.lannozo.superapp4doctor.data;

public interface UnreadChangedReceiver {
	void onUnreadChanged(long lSessionUin);
	void onUnreadRefresh(long lSessionUin);
}
