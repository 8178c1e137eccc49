/*
 * Shows a group's members as one block of Items sorted by the uppercase first letter of each
 * User's nickname, pinyin initial for Chinese characters, with ASCII letters ahead of all other
 * initials. A section header sits above the first row of each letter, and one "#" header above the
 * non-letter tail. Each row shows the Item's own nickname or its id, an optional
 * hospital/office/title line, a stored logo or a default head chosen by the Item's type, and the
 * click listener the caller attached to the Item. First letters are cached by user id and shared
 * by sorting and header drawing, while getPositionForSection lets an index bar jump to a letter's
 * first row.
 */
package com.lannozo.superapp4doctor.ui.chatting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.ui.Contact.adapter.BaseContactAdapter;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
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

public class MemberAdapter extends BaseContactAdapter implements SectionIndexer {
    private static final String TAG = MemberAdapter.class.getSimpleName();
    private LayoutInflater mLayoutInflater;
    private List<Item> mUserList;

    private long mGroupId;
    Context mContext;

    /**
     * Pairs a User with a display nickname set separately, an optional click listener and an int
     * type; getNickname returns that stored name, not the User's, and is null until setNickName is
     * called.
     */
    public static class Item {
        public Item(User user) {
            mUser = user;
        }

        public User get() {
            return mUser;
        }

        public long getId() {
            return mUser.getId();
        }

        public String getNickname() {
            return mNickName;
        }

        public UserCompany getUserCompany() {
            return mUser.getUserCompany();
        }

        public String getLogoPath() {
            return mUser.getLogoPath();
        }

        private User mUser;

        public View.OnClickListener getmClickListener() {
            return mClickListener;
        }

        public void setmClickListener(View.OnClickListener mClickListener) {
            this.mClickListener = mClickListener;
        }

        private View.OnClickListener mClickListener;

        public int getmType() {
            return mType;
        }

        public void setmType(int mType) {
            this.mType = mType;
        }

        /**
         * Type 1 selects the doctor default head; any other value, including the initial 0,
         * selects the patient head.
         */
        private int mType;

        public void setNickName(String name) {
            mNickName = name;
        }

        private String mNickName;

    }

    /**
     * Replaces all rows, sorts, then redraws; list must not be null since addAll is called on it
     * directly.
     */
    public void setData(List<Item> list) {
        mUserList.clear();
        mUserList.addAll(list);
        sortList(mUserList, mComparator);
        notifyDataSetChanged();
    }

    /**
     * The data list is copied, so later changes to the caller's list don't reach the rows; null
     * gives an empty list.
     */
    public MemberAdapter(Context context, List<Item> data, long groupId) {
        mLayoutInflater = LayoutInflater.from(context);
        mUserList = new ArrayList<>();
        if (data != null)
            mUserList.addAll(data);
        mGroupId = groupId;

        mContext = context;

        // Format and first-letter map are created before sortList below because the comparator
        // needs both.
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
        mFirstLetterMap = new HashMap<>();
        sortList(mUserList, mComparator);
    }
    /**
     * Sorting and headers key on the User's own nickname through getUserFirstLetter, while row
     * text and getPositionForSection read the Item's nickname, so they can differ when setNickName
     * gives another name. Example: 'C' against 'A' gives 2, so A first.
     */
    private Comparator<Item> mComparator = new Comparator<Item>() {

        @Override
        public int compare(Item lhs, Item rhs) {
            char l = getUserFirstLetter(lhs.get());
            char r = getUserFirstLetter(rhs.get());

            if (!isAlphabetic(l) && isAlphabetic(r)) {
                // # Z
                return 1;
            } else if (isAlphabetic(l) && !isAlphabetic(r)) {
                // Z #
                return -1;
            } else {
                // Z,Y
                // #,#
                return l - r;
            }
        }
    };

    private void sortList(List<Item> data, Comparator<Item> cmp) {
        Collections.sort(data, cmp);
    }

    @Override
    public int getCount() {
        return mUserList.size();
    }

    @Override
    public Object getItem(int position) {
        return mUserList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mUserList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Children are looked up only for a new row; recycled rows take the holder from the tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(com.lannozo.superapp4doctor.R.layout.layout_listview_groupmember_item, parent, false);
            holder = new ViewHolder();
            holder.mTvName = (TextView) convertView.findViewById(com.lannozo.superapp4doctor.R.id.tv_name);
            holder.mTvSection = (TextView) convertView.findViewById(com.lannozo.superapp4doctor.R.id.tv_section);
            holder.mTvDetail = (TextView) convertView.findViewById(com.lannozo.superapp4doctor.R.id.tv_detail);
            holder.icon = (FrescoImageView) convertView.findViewById(com.lannozo.superapp4doctor.R.id.iv_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Item user = mUserList.get(position);
        if (user != null) {
            String nickname = user.getNickname();
            // Falls back to the numeric id when the Item's nickname is null or empty.
            if (TextUtils.isEmpty(nickname))
                nickname = String.valueOf(user.getId());
            setSectionTv(position, holder, user);

            holder.mTvName.setText(nickname);
            UserCompany userCompany = user.getUserCompany();
            // A separator is added only once the builder holds text, so an empty hospital with
            // office "O" and title "T" gives "O/T".
            if (userCompany != null && (!TextUtils.isEmpty(userCompany.getDoctorHospital()) || !TextUtils.isEmpty(userCompany.getDoctorOffice()) || !TextUtils.isEmpty(userCompany.getDoctorTitle()))) {

                holder.mTvDetail.setVisibility(View.VISIBLE);

                StringBuilder mStringBuilder = new StringBuilder();
                if (!TextUtils.isEmpty(userCompany.getDoctorHospital()))
                    mStringBuilder.append(userCompany.getDoctorHospital());
                if (!TextUtils.isEmpty(userCompany.getDoctorOffice()))
                    mStringBuilder.append(mStringBuilder.length() > 0 ? "/" : "").append(userCompany.getDoctorOffice());
                if (!TextUtils.isEmpty(userCompany.getDoctorTitle()))
                    mStringBuilder.append(mStringBuilder.length() > 0 ? "/" : "").append(userCompany.getDoctorTitle());

                holder.mTvDetail.setText(mStringBuilder.toString());
            } else {
                holder.mTvDetail.setVisibility(View.GONE);
            }

            if (user.getmClickListener() != null) {

            }
            // Set on every bind, even to null, so a recycled row drops the listener of the item it
            // showed before.
            convertView.setOnClickListener(user.getmClickListener());


            boolean isSetImage = false;
            // A stored logo wins; otherwise the default head depends on the Item's type, and
            // either way a recycled picture is replaced.
            if (User.isLogoExist(user.getId())) {
                isSetImage = true;
                holder.icon.setImageURI(User.getLogoUri(user.getId()));
            }
            if (!isSetImage) {

                if (1 == user.getmType()) {
                    holder.icon.setImageURI(SupperAppDoctorUtils.DEFAULT_DOCTOR_HEAD_URI);
                } else {
                    holder.icon.setImageURI(SupperAppDoctorUtils.DEFAULT_PATIENT_HEAD_URI);
                }

            }

        }
        return convertView;
    }

    /**
     * First letter per user id, never updated once stored, so a renamed user keeps its old
     * position and header.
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
     * Position is the adapter position, as there is no reserved block. Relies on sorted order: a
     * header shows at position 0, when the letter differs from the previous one, or "#" at the
     * first non-letter after a letter.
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
        // Linear scan; section is compared as a char code with uppercase first letters, and any
        // non-letter section matches the first non-letter item. Returns -1 if nothing matches,
        // e.g. for 'Q' with no Q names.
        for (int i = 0; i < mUserList.size(); i++) {
            char list_first = getFirstLetterUpperCase(mUserList.get(i).getNickname());
            if ((list_first == section) || (!isAlphabetic(list_first) && !isAlphabetic((char) section))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0 and getSections gives null; only getPositionForSection
        // is meaningful.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    private HanyuPinyinOutputFormat pinyinFormat;

    /**
     * Returns 0 for null or empty input, else the uppercased first letter of the first character's
     * first pinyin reading, or of the character itself when pinyin4j gives none.
     */
    private char getFirstLetterUpperCase(String str) {
        if (str == null || str.length() == 0)
            return 0;
        char first = str.charAt(0);
        try {
            String[] chinese = PinyinHelper.toHanyuPinyinStringArray(first, pinyinFormat);
            if (chinese != null && chinese.length > 0 && chinese[0].length() > 0)
                first = chinese[0].charAt(0);

        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // The raw character is kept on a format error and still uppercased.
            e.printStackTrace();
        }
        first = Character.toUpperCase(first);
        return first;
    }

    private boolean isAlphabetic(char s) {
        // ASCII letters only; everything else is grouped under "#".
        return s >= 'a' && s <= 'z' || s >= 'A' && s <= 'Z';
    }

    /**
     * Child views found once per inflated row and stored in its tag.
     */
    private final class ViewHolder {
        TextView mTvName;
        TextView mTvSection;
        TextView mTvDetail;
        FrescoImageView icon;
    }

    private int mScrollState;

    @Override
    public void setScrollState(AbsListView view, int scrollState) {
        // Redraws visible rows once scrolling reaches state 0, AbsListView's idle state.
        mScrollState = scrollState;
        if (mScrollState == 0)
            view.invalidateViews();
    }

}
