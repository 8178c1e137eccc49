/*
 * Feeds a contact list with two blocks of rows: the reserved items come first as plain rows, then
 * the user items sorted by the uppercase first letter of each User's nickname. For Chinese
 * characters that letter is the pinyin initial, and ASCII letters A–Z sort ahead of every other
 * initial. In select mode each user row shows a check box whose state is written back to its Item,
 * so a caller holding the same Item objects can read the choices from them. First letters are
 * computed once per user id and cached, and both sorting and the section headers read that cache.
 * getPositionForSection maps a letter to the adapter position of its first row, counting past the
 * reserved block.
 */
package com.lannozo.superapp4doctor.ui.chatting.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.ui.Contact.adapter.BaseContactAdapter;
import com.lannozo.superapp4doctor.utils.BitmapCache;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ChooseUserAdapter extends BaseContactAdapter implements SectionIndexer {
    private static final String TAG = ChooseUserAdapter.class.getSimpleName();
    private LayoutInflater mLayoutInflater;
    /**
     * User rows, kept sorted by mComparator; the list itself belongs to the adapter, but the Item
     * objects in it are the caller's own references.
     */
    private List<Item> mUserList;
    /**
     * Reserved rows always take adapter positions 0 to size-1, are never sorted, and setData
     * leaves them unchanged.
     */
    private List<Item> mReservedList;
    private boolean mIsSelectMode;
    /**
     * Image URI with scheme res and the drawable's resource id as path, used as the avatar
     * whenever no stored logo is shown.
     */
    private final Uri mDefaultHeadUri = new Uri.Builder().scheme("res").path(String.valueOf(com.lannozo.superapp4doctor.R.drawable.default_head_normal)).build();
    /**
     * Wraps a User with two row flags: check state, false at first, and an enabled flag, true at
     * first, which getView applies to the check box.
     */
    public static class Item {
        public Item(User user){
            mUser = user;
        }

        public User get() {
            return mUser;
        }
        public long getId(){
            return mUser.getId();
        }
        public String getNickname() {
            return mUser.getNickname();
        }
        public UserCompany getUserCompany() {
            return mUser.getUserCompany();
        }
        public String getLogoPath() { return mUser.getLogoPath();}
        private User mUser;
        private boolean mIsCheced = false;
        private boolean mIsEnable = true;

        public boolean isChecked() {
            return mIsCheced;
        }

        public void setChecked(boolean isCheced) {
            this.mIsCheced = isCheced;
        }

        public boolean isEnable() {
            return mIsEnable;
        }

        public void setEnable(boolean isEnable) {
            this.mIsEnable = isEnable;
        }
    }
    /**
     * Replaces only the user block, then sorts before notifying so the redraw sees the new order;
     * list must not be null since addAll is called on it directly.
     */
    public void setData(List<Item> list) {
        mUserList.clear();
        mUserList.addAll(list);
        sortList(mUserList, mComparator);
        notifyDataSetChanged();
    }
    /**
     * Copies both lists into new ArrayLists, so later changes to the caller's lists don't change
     * the rows; a null list gives an empty block.
     */
    public ChooseUserAdapter(Context context, List<Item> reservedList, List<Item> userList, boolean isSelectMode) {
        mLayoutInflater = LayoutInflater.from(context);
        this.mUserList = new ArrayList<>();
        mReservedList = new ArrayList<>();
        if (userList!=null)
            this.mUserList.addAll(userList);
        if (reservedList != null)
            this.mReservedList.addAll(reservedList);
        mIsSelectMode = isSelectMode;
        // The pinyin format and the first-letter map must exist before sortList below, because the
        // comparator calls getUserFirstLetter; mComparator is already set, as field initializers
        // run before the constructor body.
        pinyinFormat = new HanyuPinyinOutputFormat();
        // UPPERCASE：大写  (ZHONG)
        // LOWERCASE：小写  (zhong)
        pinyinFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        // WITHOUT_TONE：无音标  (zhong)
        // WITH_TONE_NUMBER：1-4数字表示英标  (zhong4)
        // WITH_TONE_MARK：直接用音标符（必须WITH_U_AND_COLON与配合使用） (zhòng)
        pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V：用v表示ü  (nv)
        // WITH_U_AND_COLON：用"u:"表示ü  (nu:)
        // WITH_U_UNICODE：直接用ü (nü)
        pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);

        mBitmapCache = new BitmapCache();
        mFirstLetterMap = new HashMap<>();
        sortList(mUserList, mComparator);
    }

    /**
     * Orders by cached first letter: ASCII letters before anything else, and within each group by
     * char code. Example: 'B' against 'A' gives 1, so A sorts first; an empty nickname (letter 0)
     * against 'Z' gives 1, so it goes last.
     */
    private Comparator<Item> mComparator = new Comparator<Item>() {

        @Override
        public int compare(Item lhs, Item rhs) {
            char l = getUserFirstLetter(lhs.get());
            char r = getUserFirstLetter(rhs.get());
            if (!isAlphabetic(l)&&isAlphabetic(r)){
                // # Z
                return 1;
            }else if (isAlphabetic(l)&&!isAlphabetic(r)){
                // Z #
                return -1;
            }else{
                // Z,Y
                // #,#
                return l-r;
            }
        }
    };
    private void sortList(List<Item> data, Comparator<Item> cmp) {
        Collections.sort(data, cmp);
    }

    @Override
    public int getCount() {
        return mReservedList.size() + mUserList.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions below the reserved count index the reserved list; the rest are shifted down by
        // that count. Example: with 2 reserved items, position 5 is mUserList index 3.
        return position<mReservedList.size() ? mReservedList.get(position) :mUserList.get(position-mReservedList.size());
    }

    @Override
    public long getItemId(int position) {
        return position<mReservedList.size() ? mReservedList.get(position).getId() :mUserList.get(position-mReservedList.size()).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Children are looked up only for a newly inflated row; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(com.lannozo.superapp4doctor.R.layout.contacts_listview_data_item, parent, false);
            holder = new ViewHolder();
            holder.mTvName = (TextView) convertView.findViewById(com.lannozo.superapp4doctor.R.id.tv_name);
            holder.mTvSection = (TextView) convertView.findViewById(com.lannozo.superapp4doctor.R.id.tv_section);
            holder.mTvDetail = (TextView) convertView.findViewById(com.lannozo.superapp4doctor.R.id.tv_detail);
            holder.icon = (FrescoImageView) convertView.findViewById(R.id.item_image);
            holder.mBtnCheck = (CheckBox) convertView.findViewById(com.lannozo.superapp4doctor.R.id.btn_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reserved rows hide check box, header and detail and set the default head explicitly,
        // since a recycled view may still show these from a user row.
        if (position < mReservedList.size()) {
            Item user = mReservedList.get(position);
            holder.mBtnCheck.setVisibility(View.GONE);
            holder.mTvSection.setVisibility(View.GONE);

            holder.mTvName.setText(user.getNickname());
            holder.mTvDetail.setVisibility(View.GONE);
            holder.icon.setImageURI(mDefaultHeadUri);
        } else {
            Item user = mUserList.get(position - mReservedList.size());
            if (user != null) {
                String nickname = user.getNickname();
                // Falls back to the numeric id so the name text is never left empty.
                if (TextUtils.isEmpty(nickname))
                    nickname = String.valueOf(user.getId());

                // Passes the index within mUserList, not the adapter position, because headers
                // compare only with the previous user item.
                setSectionTv(position - mReservedList.size(), holder, user);

                holder.mTvName.setText(nickname);
                UserCompany userCompany = user.getUserCompany();
                // The detail line appears only if at least one of hospital, office and title is
                // non-empty; present parts are joined with "/", e.g. "H/O/T".
                if (userCompany != null && (!TextUtils.isEmpty(userCompany.getDoctorHospital()) || !TextUtils.isEmpty(userCompany.getDoctorOffice()) || !TextUtils.isEmpty(userCompany.getDoctorTitle()))) {
                    holder.mTvDetail.setVisibility(View.VISIBLE);
                    StringBuilder mStringBuilder = new StringBuilder(TextUtils.isEmpty(userCompany.getDoctorHospital()) ? "" : userCompany.getDoctorHospital());
                    if (!TextUtils.isEmpty(userCompany.getDoctorOffice()))
                        mStringBuilder.append("/").append(userCompany.getDoctorOffice());
                    if (!TextUtils.isEmpty(userCompany.getDoctorTitle()))
                        mStringBuilder.append("/").append(userCompany.getDoctorTitle());

                    holder.mTvDetail.setText(mStringBuilder.toString());
                } else {
                    holder.mTvDetail.setVisibility(View.GONE);
                }

                if (mIsSelectMode) {
                    holder.mBtnCheck.setVisibility(View.VISIBLE);
                    // The listener is replaced before setChecked below; otherwise setting the
                    // state on a recycled box would fire the previous row's listener and write
                    // this row's state into another Item.
                    holder.mBtnCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            user.setChecked(isChecked);
                        }
                    });
                    holder.mBtnCheck.setChecked(user.isChecked());
                    // A disabled Item keeps its check state but the user cannot toggle it.
                    holder.mBtnCheck.setEnabled(user.isEnable());
                } else {
                    holder.mBtnCheck.setVisibility(View.GONE);
                }

                // A stored logo is looked up by user id; otherwise the default head is set, which
                // also replaces a recycled row's earlier picture.
                boolean isSetImage = false;
                if (user != null && User.isLogoExist(user.getId())) {
                    isSetImage = true;
                    holder.icon.setImageURI(User.getLogoUri(user.getId()));
                }
                if (!isSetImage)
                    holder.icon.setImageURI(mDefaultHeadUri);
            }
        }
        return convertView;
    }

    /**
     * First letter per user id; an entry is never updated, so a nickname change after the first
     * lookup moves neither the user nor its header.
     */
    private Map<Long, Character> mFirstLetterMap;
    private char getUserFirstLetter(User user) {
        char first;
        if (mFirstLetterMap.containsKey(user.getId()))
            first = mFirstLetterMap.get(user.getId());
        else {
            first = getFirstLetterUpperCase(user.getNickname());
            mFirstLetterMap.put(user.getId(), first);
        }
        return first;
    }
    /**
     * Sets the header for a mUserList index, relying on sorted order so each letter group and the
     * trailing non-letter group are contiguous. Examples: previous 'A', current 'B' shows "B";
     * previous 'Z', current non-letter shows "#"; two non-letters in a row hide it.
     */
    private void setSectionTv(int position, ViewHolder holder, Item user) {
        char first = getUserFirstLetter(user.get());
        if (position == 0) {
            holder.mTvSection.setVisibility(View.VISIBLE);
            holder.mTvSection.setText(isAlphabetic(first) ? Character.toString(first) : "#");
        } else {
            char preFirst = getUserFirstLetter(mUserList.get(position - 1).get());
            if (isAlphabetic(first) && isAlphabetic(preFirst)) {
                if (first != preFirst) {
                    holder.mTvSection.setVisibility(View.VISIBLE);
                    holder.mTvSection.setText(Character.toString(first));
                } else {
                    holder.mTvSection.setVisibility(View.GONE);
                }
            } else if (isAlphabetic(preFirst) && (!isAlphabetic(first))) {
                holder.mTvSection.setVisibility(View.VISIBLE);
                holder.mTvSection.setText("#");
            } else {
                holder.mTvSection.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < mUserList.size(); i++) {
            char list_first = getFirstLetterUpperCase(mUserList.get(i).getNickname());
            if ((list_first == section)|| (!isAlphabetic(list_first)&&!isAlphabetic((char)section)) ) {
                return i+mReservedList.size();
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0 and getSections gives null, so only
        // getPositionForSection carries section information.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }
    private HanyuPinyinOutputFormat pinyinFormat;
    /**
     * Returns 0 for null or empty input; otherwise takes the first character, swaps in the first
     * letter of its first pinyin reading when pinyin4j gives one, and uppercases it. Example:
     * "zhang" gives 'Z'; a character read as zhong gives 'Z'.
     */
    private char getFirstLetterUpperCase(String str) {
        if (str==null||str.length()==0)
            return 0;
        char first = str.charAt(0);
        try {
            String[] chinese = PinyinHelper.toHanyuPinyinStringArray(first, pinyinFormat);
            if (chinese!=null&&chinese.length>0&&chinese[0].length()>0)
                first = chinese[0].charAt(0);

        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // On a format error the raw first character is kept and still uppercased below.
            e.printStackTrace();
        }

        first = Character.toUpperCase(first);
        return first;
    }


    private boolean isAlphabetic(char s) {
        // Only ASCII letters count; any other character, such as an accented or full-width letter,
        // falls into the "#" group.
        return s>='a' && s<='z' || s>='A' && s<='Z';
    }

    /**
     * Child views found once per inflated row and kept in the row's tag.
     */
    private final class ViewHolder {
        TextView mTvName;
        TextView mTvSection;
        TextView mTvDetail;
        FrescoImageView icon;
        CheckBox mBtnCheck;
        TextView mTvUnreadMsg;
    }
    private BitmapCache mBitmapCache;
    private int mScrollState;

    @Override
    public void setScrollState(AbsListView view, int scrollState) {
        // Redraws all visible rows when scrolling stops; state 0 is AbsListView's idle state.
        mScrollState = scrollState;
        if (mScrollState == 0)
            view.invalidateViews();
    }


}
