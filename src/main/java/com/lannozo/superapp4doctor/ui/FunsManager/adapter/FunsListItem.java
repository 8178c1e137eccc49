/*
 * One row model shared by three list kinds, told apart by mType. Group rows use the group name, id
 * and count; label rows use the label text; person rows use the open id, names, head URI and
 * checked flag. compareTo orders rows for the adapters' Collections.sort calls using the stored
 * mFirstLetter, which only setmFirstLetter changes. The static getFirstLetter computes an
 * upper-case pinyin first letter from the name matching the item's type, but it does not store
 * that letter. equals and hashCode key on the type plus a type-specific identifier.
 */
package com.lannozo.superapp4doctor.ui.FunsManager.adapter;

import android.net.Uri;

import com.tencent.qhcommlib.utils.HanyuPinyinHelper;

public class FunsListItem implements Comparable<FunsListItem> {
    /**
     * Type codes double as ListView view types, so they must stay between 0 and TYPE_COUNT - 1.
     */
    public final static int TYPE_GROUP = 0;
    public final static int TYPE_LABEL = 1;
    public final static int TYPE_PERSON = 2;
    public final static int TYPE_COUNT = 3;
    /**
     * Holds -1 only until the constructor runs. The constructor stores any int it is given without
     * checking it.
     */
    private int mType = -1;
    //    ---公共属性
    private char mFirstLetter = ' ';
    //    ---分组属性
    private String mGroupName;
    private int mGroupId;
    //    --- 标识属性
    private String mLabel;
    //    --- 分组成员属性
    private String mUserOpenId;
    private String mPersonName;
    private String mReMarkName;
    private Uri mPersonHeadUri;
    //    --- 分组成员数目
    private long mGroupCount;
//---是否选中-----------------
    private boolean mIsChecked;

    public FunsListItem(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /**
     * Returns a space for a null item or for a type other than the three known ones. The result is
     * not saved into mFirstLetter.
     */
    public static char getFirstLetter(FunsListItem item){
        char nRet = ' ';
        if(item!=null){
            if(item.mType==TYPE_GROUP) {
                nRet = HanyuPinyinHelper.getInstance().getFirstLetterUpperCase(item.mGroupName);
            }
            else if(item.mType==TYPE_LABEL){
                nRet = HanyuPinyinHelper.getInstance().getFirstLetterUpperCase(item.mLabel);
            }
            else if(item.mType==TYPE_PERSON){
                nRet = HanyuPinyinHelper.getInstance().getFirstLetterUpperCase(item.mPersonName);
            }

        }
        return nRet;
    }
    public char getmFirstLetter() {
        return mFirstLetter;
    }

    public void setmFirstLetter(char mFirstLetter) {
        this.mFirstLetter = mFirstLetter;
    }

    /**
     * Returns the same field as getmFirstLetter. compareTo reads the letter through this method.
     */
    public char getFirstFirstLetter(){
        return mFirstLetter;
    }
    public String getmUserId() {
        return mUserOpenId;
    }

    public void setmUserId(String mUserId) {
        this.mUserOpenId = mUserId;
    }

    public String getmGroupName() {
        return mGroupName;
    }

    public void setmGroupName(String mGroupName) {
        this.mGroupName = mGroupName;
    }

    public int getmGroupId() {
        return mGroupId;
    }

    public void setmGroupId(int mGroupId) {
        this.mGroupId = mGroupId;
    }

    public String getmLabel() {
        return mLabel;
    }

    public void setmLabel(String mLabel) {
        this.mLabel = mLabel;
    }

    public String getmPersonName() {
        return mPersonName;
    }

    public void setmPersonName(String mPersonName) {
        this.mPersonName = mPersonName;
    }

    public String getmReMarkName() {
        return mReMarkName;
    }

    public void setmReMarkName(String mReMarkName) {
        this.mReMarkName = mReMarkName;
    }

    public Uri getmPersonHeadUri() {
        return mPersonHeadUri;
    }

    public void setmPersonHeadUri(Uri mPersonHeadUri) {
        this.mPersonHeadUri = mPersonHeadUri;
    }

    public long getmGroupCount() {
        return mGroupCount;
    }

    public void setmGroupCount(long mGroupCount) {
        this.mGroupCount = mGroupCount;
    }

    public boolean isIsChecked() {
        return mIsChecked;
    }

    public void setIsChecked(boolean mIsChecked) {
        this.mIsChecked = mIsChecked;
    }

    /**
     * Groups come first (higher group id first), then items ordered by first letter,
     * with alphabetic letters before others and a label before persons of the same letter.
     */
    @Override
    public int compareTo(FunsListItem friendInfoItem) {
        // Trace: groups with ids 5 and 3 give -1, so id 5 sorts first. A label with letter 'B'
        // against a person with letter 'B' gives -1. Persons with letters 'A' and 'C' give 'A' -
        // 'C' = -2.
        int nRet = -1;
        char leftFirstLetter = getFirstFirstLetter();
        char rightFirstLetter = friendInfoItem.getFirstFirstLetter();
        if (this.mType == TYPE_GROUP && friendInfoItem.mType != TYPE_GROUP) {
            nRet = -1;
        } else if (this.mType != TYPE_GROUP && friendInfoItem.mType == TYPE_GROUP) {
            nRet = 1;
        }else if(this.mType == TYPE_GROUP && friendInfoItem.mType == TYPE_GROUP
                && this.mGroupId != friendInfoItem.mGroupId){
            if(this.mGroupId>friendInfoItem.mGroupId){
                nRet = -1;
            }else{
                nRet = 1;
            }
        } else {
            // Reached for two non-group items, or for two groups with the same id, which then also
            // compare by letter.
            boolean isLeftAlpha = HanyuPinyinHelper.getInstance().isAlphabetic(leftFirstLetter);
            boolean isRightAlpha = HanyuPinyinHelper.getInstance().isAlphabetic(rightFirstLetter);
            if (!isLeftAlpha && isRightAlpha) {
                nRet = 1;
            } else if (isLeftAlpha && !isRightAlpha) {
                nRet = -1;
            } else if (leftFirstLetter == '#' && isRightAlpha) {
                nRet = 1;
            } else if (rightFirstLetter == '#' && isLeftAlpha) {
                nRet = -1;
            } else {
                // Equal letters on two items of the same type fall through to the subtraction and
                // return 0.
                if (leftFirstLetter == rightFirstLetter) {
                    if (this.mType == TYPE_LABEL && friendInfoItem.mType == TYPE_PERSON) {
                        nRet = -1;
                        return nRet;
                    } else if (this.mType == TYPE_PERSON && friendInfoItem.mType == TYPE_LABEL) {
                        nRet = 1;
                        return nRet;
                    }
                }
                // The char codes are subtracted, so the sign alone gives the order.
                nRet = leftFirstLetter - rightFirstLetter;
            }
        }
        return nRet;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FunsListItem that = (FunsListItem) o;

        // Items of different types are never equal.
        if (mType != that.mType) return false;
        // Unequal only when the group id check, the open id check and the label check all fail
        boolean groupDiffers = this.mType != TYPE_GROUP || mGroupId != that.mGroupId;
        // Each flag stays true unless the item is of that flag's own type, so only the key for the
        // item's type can make two items equal. For example, two persons with open id "u1" are
        // equal whatever their names or remarks.
        boolean userDiffers = this.mType != TYPE_PERSON || (mUserOpenId != null ? !mUserOpenId.equals(that.mUserOpenId) : that.mUserOpenId != null);
        boolean labelDiffers = this.mType != TYPE_LABEL || (mLabel != null ? !mLabel.equals(that.mLabel) : that.mLabel != null);
        return !(groupDiffers && userDiffers && labelDiffers);

    }

    @Override
    public int hashCode() {
        // Combines the type, open id, group id and label with the usual multiply-by-31 scheme.
        // Null strings contribute 0.
        int result = mType;
        result = 31 * result + (mUserOpenId != null ? mUserOpenId.hashCode() : 0);
        result = 31 * result + mGroupId;
        result = 31 * result + (mLabel != null ? mLabel.hashCode() : 0);
        return result;
    }

}
