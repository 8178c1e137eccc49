/*
 * Process-wide singleton that keeps the current account's name, id and phone in one shared Account
 * object and tracks a logged-in flag that init sets and logout clears. The setters write straight
 * into that Account. reload asks UserInfoManager to fetch the user by id, and when that task
 * completes it stores the cached User, which getUser then returns.
 */
package com.lannozo.superapp4doctor.model.Profile;

import android.text.TextUtils;

import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.model.UserInfoManager;

import java.util.List;

public class AccountManager {

    private static AccountManager INSTANCE = new AccountManager();
    private boolean mStatus = false;
    private Account mAccountMgr = new Account();

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    public void init(){
        mStatus = true;
    }

    public void logout(){
        mStatus = false;
    }

    public void setAccount(String nickName, long accountId, String phone){
        mAccountMgr.mAccountName = nickName;
        mAccountMgr.mUin = accountId;
        mAccountMgr.mPhone = phone;
    }

    public String getNickName(){
        // When the name is null or empty, the numeric id is saved as the name, so an account with
        // id 1234 and no name reports "1234" from then on, and an id of 0 gives "0".
        if(TextUtils.isEmpty(mAccountMgr.mAccountName)){
            mAccountMgr.mAccountName = ""+ mAccountMgr.mUin;
        }
        return mAccountMgr.mAccountName;
    }
    public void setNickName(String strNickName){
        mAccountMgr.mAccountName = strNickName;
    }

    public long getAccountId(){
        return mAccountMgr.mUin;
    }
    public void setAccountId(long lId){
        mAccountMgr.mUin = lId;
    }

    public String getPhone(){
        return mAccountMgr.mPhone;
    }
    public void setPhone(String phone){
        mAccountMgr.mPhone = phone;
    }

    public void reload(){
        // Skips the fetch when no id is set. mUser is filled only later, inside the callback, so
        // right after this call getUser may still return the previous user or null.
        if(mAccountMgr.mUin != 0) {
            UserInfoManager.getInstance().excuteGetUserInfoTask(mAccountMgr.mUin, new UserInfoManager.IUserManagerTaskListener() {
                @Override
                public void onTaskComplete(int nId, long lUserUin) {
                    mAccountMgr.mUser = ChatStorageWrapper.instance().getUserInCache(lUserUin);
                }

                @Override
                public void onListTaskComplete(int i, List<Long> list) {

                }
            });
        }
    }

    public User getUser(){
        return mAccountMgr.mUser;
    }
}
