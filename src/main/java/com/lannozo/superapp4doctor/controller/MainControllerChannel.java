/*
 * Callbacks a screen implements to receive MainController's relayed account and messenger events;
 * all except onMsgUpdateComplete arrive on the screen's UI thread.
 */
package com.lannozo.superapp4doctor.controller;

import android.net.Uri;

import com.lannozo.superapp4doctor.data.Group;

import java.util.List;

public interface MainControllerChannel {
    void onGetUserIcon(long uin);
    void onUserInfoUpdate();
    void onGroupUserInReceived(final List<Group> groups);
    void onHeadImageReady(Uri uri);
    void onNickName(String name);
    void onAccountReady(final long lUin);
    void onError(int nCode);
    void onMsgUpdateComplete(boolean completed);
}
