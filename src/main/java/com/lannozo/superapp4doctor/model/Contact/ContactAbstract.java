/*
 * Represents one contact by user id, holding its display name, head image URI and type, and fills
 * them in from a UserInfoController it listens to. The constructor registers the contact as a
 * listener and starts a detail load only when no logo exists yet. When the load reports back,
 * onUserDetalInfoLoaded unregisters the contact and copies the name and type. compareTo orders
 * contacts by the upper-case first letter from HanyuPinyinHelper, with alphabetic letters first.
 */
package com.lannozo.superapp4doctor.model.Contact;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.qhcommlib.utils.HanyuPinyinHelper;
import com.lannozo.superapp4doctor.controller.UserInfoController;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserCompany;

public class ContactAbstract implements Comparable<ContactAbstract>, UserInfoController.OnUserInfoListener {
    public static final int TYPE_PATIENT = 0;
    public static final int TYPE_DOCTOR = 1;
    public static final int TYPE_ADMIN = 2;
    /**
     * Set in the constructor and kept until updateInfo finds a loaded User.
     */
    public static final int TYPE_UNKNOW = -1;
    public static final int TYPE_CREATOR = 99;

    private long mContactId;
    private String mDisplayName;
    private Uri mHeadUri;
    private int mContactType;
    private UserInfoController mInfoControl;
    /**
     * Guards ansyLoadInfo so it starts at most one load per contact; the constructor's own load
     * does not set it.
     */
    private boolean mIsLoaded;

    public ContactAbstract(long userId) {
        mContactType = TYPE_UNKNOW;
        mIsLoaded = false;
        mContactId = userId;
        mHeadUri = User.getLogoUri(userId);
        mInfoControl = new UserInfoController(mContactId);
        mInfoControl.addListener(this);
        // load the details only when the logo is not there yet
        if (!User.isLogoExist((userId))) {
            mInfoControl.asynLoadMineDetail();
        }
    }

    public long getId() {
        return mContactId;
    }

    public String getmDisplayName() {
        return mDisplayName;
    }

    public void setmDisplayName(String displayName) {
        // Empty or null names fall back to the id as text, e.g. id 1024 gives "1024".
        if (TextUtils.isEmpty(displayName)) {
            mDisplayName = "" + mContactId;
        } else
            this.mDisplayName = displayName;
    }

    public int getmContactType() {
        return mContactType;
    }

    public void setmContactType(int mContactType) {
        this.mContactType = mContactType;
    }

    public Uri getmHeadUri() {
        return mHeadUri;
    }

    public void setmHeadUri(Uri mHeadUri) {
        this.mHeadUri = mHeadUri;
    }

    public char getFirstLetterUpperCase() {
        return HanyuPinyinHelper.getInstance().getFirstLetterUpperCase(mDisplayName);
    }

    public UserCompany getUserCompany(){
        User user = mInfoControl.getUser();
        // Without a cached User this returns null and asks for the details once, so a caller sees
        // the company only on a later call.
        if(user!=null){
            return user.getUserCompany();
        }
        ansyLoadInfo();
        return null;
    }

    @Override
    public int compareTo(ContactAbstract contactAbstract) {
        int ret = 0;
        char lChar = getFirstLetterUpperCase();
        char rChar = contactAbstract.getFirstLetterUpperCase();
        // Non-alphabetic letters sort after alphabetic ones: 'A' against '#' gives -1, so 'A'
        // comes first. Two letters of the same kind compare by char code, so 'B' (66) against 'A'
        // (65) gives 1.
        if ((!HanyuPinyinHelper.getInstance().isAlphabetic(lChar)) &&
                HanyuPinyinHelper.getInstance().isAlphabetic(rChar))
            ret = 1;
        else if (HanyuPinyinHelper.getInstance().isAlphabetic(lChar) &&
                (!HanyuPinyinHelper.getInstance().isAlphabetic(rChar)))
            ret = -1;
        else {
            if (lChar > rChar)
                ret = 1;
            else if (lChar < rChar)
                ret = -1;
            else
                ret = 0;
        }
        return ret;
    }

    protected void updateInfo() {
        // Unlike setmDisplayName, the name is taken as given with no fallback to the id; the type
        // changes only when the controller holds a User.
        mDisplayName = mInfoControl.getName();
        if (mInfoControl.getUser() != null)
            mContactType = mInfoControl.getUser().getUserType();
    }

    protected void ansyLoadInfo() {
        if (!mIsLoaded) {
            mInfoControl.addListener(this);
            mInfoControl.asynLoadMineDetail();
            mIsLoaded = true;
        }
    }

    @Override
    public void onUserDetalInfoLoaded(long uin) {
        mInfoControl.removeListener(this);
        updateInfo();
    }
}
