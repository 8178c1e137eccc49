/*
 * Builds a contact list of fixed reserved rows followed by users sorted by the uppercase first
 * letter of their nickname. A leading Chinese character is replaced by the first letter of its
 * pinyin through pinyin4j. Letters sort before everything else, and getView draws a section header
 * whenever the letter changes, grouping all non-letters under "#". First letters are cached per
 * user id in mFirstLetterMap, which setData clears before re-sorting. In checkable mode each row's
 * checkbox records picks in mCheckedUsers, and ids passed as disabled show a locked, checked box.
 */
package com.lannozo.superapp4doctor.ui.Contact.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.adapter.BaseListenScrollAdapter;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.network.DownIcon;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.util.ArrayList;
import java.util.Collection;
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

public class ContactAdapter extends BaseListenScrollAdapter implements SectionIndexer {

    private final static String TAG = ContactAdapter.class.getSimpleName();

    /**
     * Rows pinned above the sorted users: they are never sorted, never get headers or checkbox
     * state, and every position index is offset by their count.
     */
    private List<User> mReservedList;
    private List<User> mUserList;
    /**
     * Lookup of uins whose rows are locked, with key and value both the uin; it is null when none
     * were given.
     */
    private Map<Long, Long> mMapDisableUser;
    private LayoutInflater mLayoutInflater;
    private Filter mFilter;
    private long mSelfUin;
    /**
     * Orders users by cached first letter, putting letters before non-letters and otherwise
     * comparing char values. Example: "Zhang" gives 'Z' and "7ao" gives '7', so Zhang sorts first
     * even though '7' < 'Z'. A null user yields letter 0, a non-letter, so it sorts after all
     * letters.
     */
    private Comparator<User> mComparatorUser = new Comparator<User>() {
        public int compare(User l, User r) {
            char lChar = getUserFirstLetter(l);
            char rChar = getUserFirstLetter(r);
            if (!isAlphabetic(lChar) && isAlphabetic(rChar))
                return 1;
            else if (isAlphabetic(lChar) && !isAlphabetic(rChar))
                return -1;
            else
                return lChar - rChar;
        }
    };
    /**
     * Configured in the constructor for uppercase output, no tone marks and ü written as a Unicode
     * character.
     */
    private HanyuPinyinOutputFormat pinyinFormat;
    /**
     * Picked users, filled by checkbox clicks; contains and remove rely on User equality.
     */
    private List<User> mCheckedUsers = new ArrayList<User>();
    /**
     * First letters by user id; setData clears it so letters are recomputed from the current
     * nicknames.
     */
    private Map<Long, Character> mFirstLetterMap;
    private boolean mIsCheckable = false;

    public List<User> getCheckedUsers() {
        return mCheckedUsers;
    }

    /**
     * Orders uins by their cached User: ids missing from the cache go last, and the rest follow
     * mComparatorUser.
     */
    private Comparator<Long> mComparator = new Comparator<Long>() {
        @Override
        public int compare(Long lhs, Long rhs) {
            User userleft = ChatStorageWrapper.instance().getUserInCache(lhs);
            User userright = ChatStorageWrapper.instance().getUserInCache(rhs);
            if (userleft == null && userright != null)
                return 1;
            else if (userleft != null && userright == null)
                return -1;

            return mComparatorUser.compare(userleft, userright);
        }
    };

    /**
     * The checkbox tag holds the row position written in getView; the user at that index of
     * mUserList is added to or removed from mCheckedUsers according to the new checked state.
     */
    private View.OnClickListener mOnClickCheck = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox) v;
            int i = (Integer) v.getTag();
            User user = mUserList.get(i);
            if (checkBox.isChecked())
                mCheckedUsers.add(user);
            else
                mCheckedUsers.remove(user);
        }

    };

    /**
     * Chooses the doctor or the patient default avatar in getView; it changes only through the
     * two-argument setData.
     */
    private boolean mIsDoctor = true;

    /**
     * reservedList may be null but userList must not be. Both are copied, and the users are sorted
     * once here; mSelfUin is read so the own account's checkbox can be disabled.
     */
    public ContactAdapter(Context context, List<User> reservedList, Collection<User> userList, boolean isCheckable, long[] disableInUins) {
        initDisableMap(disableInUins);
        mLayoutInflater = LayoutInflater.from(context);
        mUserList = new ArrayList<User>();
        mReservedList = new ArrayList<User>();
        if (reservedList != null) {
            mReservedList.addAll(reservedList);
        }
        mUserList.addAll(userList);
        pinyinFormat = new HanyuPinyinOutputFormat();
        pinyinFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);   //U:的pinyin编码
        // Must exist before sortList runs, because the comparator fills it.
        mFirstLetterMap = new HashMap<Long, Character>();
        sortList(mUserList, mComparatorUser);
        mIsCheckable = isCheckable;
        mSelfUin = SupperAppDoctorUtils.getAccountId();
    }

    /**
     * Null or empty input leaves the map null, which isDisableUser reads as nothing disabled;
     * duplicate uins collapse into one entry.
     */
    private void initDisableMap(long[] disableInUins) {
        if (disableInUins == null || disableInUins.length == 0)
            mMapDisableUser = null;
        else {
            mMapDisableUser = new HashMap<>();
            for (int i = 0; i < disableInUins.length; i++) {
                mMapDisableUser.put(disableInUins[i], disableInUins[i]);
            }
        }
    }

    private boolean isDisableUser(long uin) {
        return mMapDisableUser != null && mMapDisableUser.get(uin) != null;
    }

    /**
     * 添加列表数据
     * @param list       用户
     */
    public void setData(Collection<User> list) {
        // Replaces only the users; reserved rows and mCheckedUsers stay as they were.
        mUserList.clear();
        mUserList.addAll(list);
        mFirstLetterMap.clear();
        sortList(mUserList, mComparatorUser);
        notifyDataSetChanged();
    }

    public void setData(Collection<User> list, boolean isDoctor) {
        mIsDoctor = isDoctor;
        setData(list);
    }

    /**
     * 排序
     * @param list
     * @param comparator 用户比较器
     */
    private void sortList(List<User> list, Comparator<User> comparator) {
        Collections.sort(list, comparator);
    }

    @Override
    public int getCount() {
        return mReservedList.size() + mUserList.size();
    }

    @Override
    public Object getItem(int position) {
        // Example: with 2 reserved rows and 5 users, getCount is 7, positions 0 and 1 are
        // reserved, and position 3 is mUserList index 1.
        return position < mReservedList.size() ? mReservedList.get(position) :
                mUserList.get(position - mReservedList.size());
    }

    @Override
    public long getItemId(int position) {
        return position < mReservedList.size() ? mReservedList.get(position).getId() :
                mUserList.get(position - mReservedList.size()).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // New rows inflate the layout and keep their view lookups in a ViewHolder tag; recycled
        // rows reuse it and only rewrite the checkbox position tag, because the holder outlives a
        // single position.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.contacts_listview_data_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mTvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.mTvSection = (TextView) convertView.findViewById(R.id.tv_section);
            viewHolder.mTvDetail = (TextView) convertView.findViewById(R.id.tv_detail);
            viewHolder.mTvDoctorTitle = (TextView) convertView.findViewById(R.id.tv_academic_title);
            viewHolder.icon = (FrescoImageView) convertView.findViewById(R.id.item_image);
            viewHolder.mCBCheck = (CheckBox) convertView.findViewById(R.id.btn_check);
            viewHolder.mCBCheck.setTag(position);
            viewHolder.mCBCheck.setOnClickListener(mOnClickCheck);
            viewHolder.mDivider = convertView.findViewById(R.id.divider);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.mCBCheck.setTag(position);
        }
        User user;
        if (position < mReservedList.size()) {
            // Reserved rows show only the nickname, with header and detail hidden.
            user = mReservedList.get(position);
            viewHolder.mTvSection.setVisibility(View.GONE);
            viewHolder.mTvName.setText(user.getNickname());
            viewHolder.mTvDetail.setVisibility(View.GONE);
        } else {
            user = mUserList.get(position - mReservedList.size());
            if (user != null) {
                // The own account's row cannot be picked; other rows mirror membership in
                // mCheckedUsers so recycled boxes show the right state.
                if (mIsCheckable) {
                    viewHolder.mCBCheck.setVisibility(View.VISIBLE);
                    if (user.getId() == mSelfUin) {
                        viewHolder.mCBCheck.setEnabled(false);
                        viewHolder.mCBCheck.setChecked(false);
                    } else if (mCheckedUsers.contains(user)) {
                        viewHolder.mCBCheck.setEnabled(true);
                        viewHolder.mCBCheck.setChecked(true);
                    } else {
                        viewHolder.mCBCheck.setEnabled(true);
                        viewHolder.mCBCheck.setChecked(false);
                    }
                }
                // A disabled uin shows a checked box that cannot be clicked, overriding the state
                // set above.
                if (isDisableUser(user.getId())) {
                    viewHolder.mCBCheck.setChecked(true);
                    viewHolder.mCBCheck.setEnabled(false);
                }
                String name = user.getNickname();
                // Falls back to the numeric id as the display name when the nickname is empty.
                if (TextUtils.isEmpty(name)) {
                    name = String.valueOf(user.getId());
                }
                // Header logic works on mUserList indices, so the reserved offset is removed
                // first.
                setSectionTv(position - mReservedList.size(), viewHolder, user);

                viewHolder.mTvName.setText(name);
                // Cleared first so a recycled row does not keep the previous user's title.
                viewHolder.mTvDoctorTitle.setText("");
                UserCompany company = user.getUserCompany();
                // The detail line shows if hospital, office or title is non-empty; its text is the
                // hospital followed by "/office" when present, e.g. "City Hospital/Cardiology",
                // while the title goes to its own view.
                if (company != null && (!TextUtils.isEmpty(company.getDoctorHospital()) || !TextUtils.isEmpty(company.getDoctorOffice())
                        || !TextUtils.isEmpty(company.getDoctorTitle()))) {
                    viewHolder.mTvDetail.setVisibility(View.VISIBLE);
                    StringBuilder mStringBuilder = new StringBuilder(company.getDoctorHospital() == null ? "" : company.getDoctorHospital());
                    if (!TextUtils.isEmpty(company.getDoctorOffice())) {
                        mStringBuilder.append("/").append(company.getDoctorOffice());
                    }
                    if (!TextUtils.isEmpty(company.getDoctorTitle())) {
                        viewHolder.mTvDoctorTitle.setText(company.getDoctorTitle());
                    }
                    viewHolder.mTvDetail.setText(mStringBuilder.toString());
                } else {
                    viewHolder.mTvDetail.setVisibility(View.GONE);
                }
                // The title view is visible only for user type 1.
                if (user.getUserType() == 1) {
                    viewHolder.mTvDoctorTitle.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mTvDoctorTitle.setVisibility(View.GONE);
                }

            }
        }

        // The default avatar is set on every bind so a recycled row never shows another user's
        // image before the real one loads.
        if (mIsDoctor) {
            viewHolder.icon.setPlaceholderImage(R.drawable.default_head_normal);
            viewHolder.icon.setImageURI(SupperAppDoctorUtils.DEFAULT_DOCTOR_HEAD_URI);
        } else {
            viewHolder.icon.setPlaceholderImage(R.drawable.default_patient_head);
            viewHolder.icon.setImageURI(SupperAppDoctorUtils.DEFAULT_PATIENT_HEAD_URI);
        }
        // While scrolling, local logo lookups and downloads are skipped, and the row keeps the
        // default until it is bound again.
        if (!isScrolling() && user != null) {
            if (User.isLogoExist(user.getId())) {
                viewHolder.icon.setImageURI(User.getLogoUri(user.getId()));
            } else {
                // Queues a download when no local logo exists; this bind still shows the default.
                DownIcon.getInstance().addUserUin(0L, user.getId(), 0L);
            }
        }
        return convertView;

    }

    /**
     * A null user maps to 0, which is not a letter; other results are memoized per user id.
     */
    private char getUserFirstLetter(User user){
        char result = 0;
        if(user == null) {
            return result;
        }
        if (mFirstLetterMap.containsKey(user.getId()))
            result = mFirstLetterMap.get(user.getId());
        else {
            result = getFirstLetterUpperCase(user.getNickname());
            mFirstLetterMap.put(user.getId(), result);
        }
        return result;
    }
    /**设置Letter头*/
    private void setSectionTv(int position, ViewHolder viewHolder, User user) {
        // Compares this user's letter with the previous user's to choose between a header and a
        // divider; this relies on mUserList being sorted so each letter forms one run.
        char firstChar = getUserFirstLetter(user);

        // The first row always shows a header: its letter, or "#" for a non-letter.
        if (position == 0) {
            viewHolder.mDivider.setVisibility(View.GONE);
            viewHolder.mTvSection.setVisibility(View.VISIBLE);
            viewHolder.mTvSection.setText(isAlphabetic(firstChar) ? Character.toString(firstChar) : "#");
        } else {
            char preFirstChar = getUserFirstLetter(mUserList.get(position-1));

            // Between two letters a header appears only on a change, e.g. 'B' after 'A'. A
            // non-letter after a letter opens the single "#" group. Two non-letters, or a letter
            // after a non-letter, show just a divider.
            if (isAlphabetic(firstChar) && isAlphabetic(preFirstChar)) {
                if (firstChar != preFirstChar) {
                    viewHolder.mDivider.setVisibility(View.GONE);
                    viewHolder.mTvSection.setVisibility(View.VISIBLE);
                    viewHolder.mTvSection.setText(Character.toString(firstChar));
                } else {
                    viewHolder.mDivider.setVisibility(View.VISIBLE);
                    viewHolder.mTvSection.setVisibility(View.GONE);
                }
            } else if (isAlphabetic(preFirstChar) && !isAlphabetic(firstChar)) {
                viewHolder.mDivider.setVisibility(View.GONE);
                viewHolder.mTvSection.setVisibility(View.VISIBLE);
                viewHolder.mTvSection.setText("#");
            } else {
                viewHolder.mDivider.setVisibility(View.VISIBLE);
                viewHolder.mTvSection.setVisibility(View.GONE);
            }
        }
    }
    /**
     * 返回首字母与section对应的第一个位置，非字母统一归为一组
     * @param section
     * @return 位置，找不到时为-1
     */
    @Override
    public int getPositionForSection(int section) {
        // Scans users in sorted order and returns the first index whose letter equals the section;
        // any non-letter section matches the first non-letter user. Letters are recomputed through
        // pinyin rather than taken from the cache, and the reserved offset is added. Example:
        // section 'C', 2 reserved rows and the first C user at index 4 gives 6.
        for (int i = 0; i < mUserList.size(); i++) {
            char temp = getFirstLetterUpperCase(mUserList.get(i).getNickname());
            if (temp == section || (!isAlphabetic(temp) && !isAlphabetic((char)section))) {
                return i + mReservedList.size();
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    private final class ViewHolder {
        TextView mTvName;
        TextView mTvSection;
        TextView mTvDetail;
        TextView mTvDoctorTitle;
        FrescoImageView icon;
        CheckBox mCBCheck;
        View mDivider;
    }

    /**
     * Returns 0 for null or empty input. Otherwise it takes the first char, replaces it with the
     * first letter of its first pinyin reading when pinyin4j has one, and uppercases the result.
     * Example: "li" gives 'L', and a string starting with a digit keeps that digit.
     */
    private char getFirstLetterUpperCase(String str) {
        if (str == null || str.length() == 0)
            return 0;

        char result = str.charAt(0);
        try {
            String[] spellStr = PinyinHelper.toHanyuPinyinStringArray(result, pinyinFormat);
            if (spellStr != null && spellStr.length > 0 && spellStr[0].length() > 0)
                result = spellStr[0].charAt(0);
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // Only logged; the result stays the raw first char, uppercased below.
            e.printStackTrace();
        }

        result = Character.toUpperCase(result);

        return result;
    }

    /**
     * ASCII letters only, so other scripts and accented letters count as non-letters and fall
     * under "#".
     */
    private boolean isAlphabetic(char input) {
        return ((input >= 'a' && input <= 'z') || (input >= 'A' && input <= 'Z'));
    }


}
