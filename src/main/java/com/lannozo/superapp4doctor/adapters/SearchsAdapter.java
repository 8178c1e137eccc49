/*
 * Shows a list of users (wrapped as Item) that is kept sorted, with rows whose user type is 1
 * first and then by an upper-case first letter of the nickname. For Chinese characters, that
 * letter comes from the pinyin reading. Letters are computed once per user id and cached in
 * mFirstLetterMap. getView binds each row and shows a group header wherever the type-1 group
 * starts or ends. A row click looks up the user in the chat cache, fetching it first if needed,
 * and opens a detail screen chosen by user type.
 */
package com.lannozo.superapp4doctor.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.PatientDetailActivity;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.model.UserInfoManager;
import com.lannozo.superapp4doctor.ui.Contact.ContactInfoActivity;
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

public class SearchsAdapter extends BaseContactAdapter implements SectionIndexer {

    private static final String TAG = SearchsAdapter.class.getSimpleName();
    /**
     * The adapter's own copy of the caller's items, re-sorted on every construction and setData
     * call.
     */
    private List<Item> mUserList;
    /**
     * Cache of first letters keyed by user id. Entries persist across setData calls, so an id's
     * letter is computed only once.
     */
    private Map<Long, Character> mFirstLetterMap;
    private LayoutInflater mLayoutInflater;

    Context mContext;

    /**
     * Pinyin settings: upper case, no tone marks, ü kept as a Unicode character.
     * getFirstLetterUpperCase reads them.
     */
    private HanyuPinyinOutputFormat pinyinFormat;

    // Doctors (type 1) first; within a group, names starting with a letter come before the rest
    private Comparator<Item> mComparator = new Comparator<Item>() {
        public int compare(Item lhs, Item rhs) {
            // Within a group, two letters or two non-letters compare by char code, so 'B' vs 'A'
            // gives 1. A letter always sorts before a non-letter.
            int cmp = -1;
            // Uses the nickname on the wrapped User, not the Item's own nickname.
            char c1 = getUserFirstLetter(lhs.get());
            char c2 = getUserFirstLetter(rhs.get());

            if (lhs.getType() == 1 && rhs.getType() != 1) {
                cmp = -1;
            } else if (lhs.getType() != 1 && rhs.getType() == 1) {
                cmp = 1;
            } else {
                if (!isAlphabetic(c1)) {
                    if (isAlphabetic(c2)) {
                        cmp = 1;
                    } else {
                        cmp = c1 - c2;
                    }
                } else {
                    if (isAlphabetic(c2)) {
                        cmp = c1 - c2;
                    } else {
                        cmp = -1;
                    }
                }
            }

            return cmp;
        }
    };

    public SearchsAdapter(Context context, List<Item> userList) {
        mLayoutInflater = LayoutInflater.from(context);

        mUserList = new ArrayList<Item>();
        if (userList != null) {
            mUserList.addAll(userList);
        }

        mContext = context;

        // The pinyin format and letter cache must exist before sortList runs below, because the
        // comparator reads both.
        pinyinFormat = new HanyuPinyinOutputFormat();
        pinyinFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
        mFirstLetterMap = new HashMap<Long, Character>();

        sortList(mUserList, mComparator);
    }

    /**
     * Unlike the constructor, there is no null check, so a null list makes addAll throw.
     */
    public void setData(List<Item> list) {
        mUserList.clear();
        mUserList.addAll(list);

        sortList(mUserList, mComparator);
        notifyDataSetChanged();
    }

    public void sortList(List<Item> userList, Comparator<Item> comparator) {
        Collections.sort(userList, comparator);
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

    private int mScrollState;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.layout_listview_groupmember_item, parent, false);
            holder = new ViewHolder();
            holder.mTvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.mTvSection = (TextView) convertView.findViewById(R.id.tv_section);
            holder.mTvDetail = (TextView) convertView.findViewById(R.id.tv_detail);
            holder.icon = (FrescoImageView) convertView.findViewById(R.id.iv_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // bind data
        final Item user = mUserList.get(position);
        // The name falls back to the numeric id when the Item's nickname is empty.
        if (user != null) {
            String name = user.getNickname();
            if (TextUtils.isEmpty(name)) {
                name = String.valueOf(user.getId());
            }

            setSectionTv(position, holder, user);

            holder.mTvName.setText(name);
            holder.mTvDetail.setVisibility(View.GONE);
            // A new listener is set on every bind so that a recycled row opens the user now shown,
            // not the one bound earlier.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUserInfo(user.getId());
                }
            });
            boolean isDefaultLogo;
            // Uses the stored logo for this id if one exists; otherwise uses a default picture.
            isDefaultLogo = !User.isLogoExist(user.getId());
            // Type 1 gets the doctor default image; any other type gets the patient default image.
            if (isDefaultLogo) {
                if (1 == user.getType()) {
                    holder.icon.setImageURI(SupperAppDoctorUtils.DEFAULT_DOCTOR_HEAD_URI);
                } else {
                    holder.icon.setImageURI(SupperAppDoctorUtils.DEFAULT_PATIENT_HEAD_URI);
                }
            } else {
                holder.icon.setImageURI(User.getLogoUri(user.getId()));
            }
        }
        return convertView;
    }

    /**
     * User type -1, like a cache miss, counts as unknown. In that case, user info is fetched
     * first, and the same type check runs when the task completes. If the user is still missing or
     * -1 after that, nothing opens.
     */
    private void showUserInfo(final long uin) {
        Intent intent = new Intent();
        User user = ChatStorageWrapper.instance().getUserInCache(uin);
        if (user != null && user.getUserType() != -1) {
            if (user.getUserType() != 1) {
                intent.setClass(mContext, PatientDetailActivity.class);
                // Any known type other than 1 opens the patient screen in add-contact mode; type 1
                // opens the contact info screen.
                intent.putExtra(PatientDetailActivity.PARAM_MODE, PatientDetailActivity.MODE_ADD_CONTACT);
            } else {
                intent.setClass(mContext, ContactInfoActivity.class);
            }
            intent.putExtra("uin", uin);
            mContext.startActivity(intent);
        } else {
            UserInfoManager.getInstance().excuteGetUserInfoTask(uin, new UserInfoManager.IUserManagerTaskListener() {
                @Override
                public void onTaskComplete(int nTaskId, long userId) {
                    Intent intent = new Intent();
                    User userTmp = ChatStorageWrapper.instance().getUserInCache(userId);
                    if (userTmp != null && userTmp.getUserType() != -1) {

                        if (userTmp.getUserType() != 1) {
                            intent.setClass(mContext, PatientDetailActivity.class);
                            intent.putExtra(PatientDetailActivity.PARAM_MODE,
                                    PatientDetailActivity.MODE_ADD_CONTACT);
                        } else {
                            intent.setClass(mContext, ContactInfoActivity.class);
                        }
                        // Passes the id originally clicked, not the id reported by the task.
                        intent.putExtra("uin", uin);
                        mContext.startActivity(intent);
                    }
                }

                @Override
                public void onListTaskComplete(int nTaskId, List<Long> userIds) {

                }
            });
        }
    }

    /**
     * Returns the cached letter when present; otherwise computes it from the User's nickname and
     * stores it.
     */
    private char getUserFirstLetter(User user) {
        char c;
        if (mFirstLetterMap.containsKey(user.getId())) {
            c = mFirstLetterMap.get(user.getId());
        } else {
            c = getFirstLetterUpperCase(user.getNickname());
            mFirstLetterMap.put(user.getId(), c);
        }

        return c;
    }

    /**
     * 设置联系人头名称 医生/病友
     * @param position
     * @param holder
     * @param user
     */
    private void setSectionTv(int position, ViewHolder holder, Item user) {
        int type = user.getType();
        if (position == 0) {
            holder.mTvSection.setVisibility(View.VISIBLE);
            if (type == 1) {
                holder.mTvSection.setText("医生");
            } else {
                holder.mTvSection.setText("病友");
            }
        } else {
            Item previousUser = mUserList.get(position - 1);
            int previousType = previousUser.getType();
            int groupId = type;
            // Only the type-1 group versus everything else matters. For sorted types [1,1,2,3],
            // headers show at positions 0 and 2 but not at 3, since types 2 and 3 are both outside
            // the type-1 group.
            if ((previousType == 1) != (groupId == 1)) {
                holder.mTvSection.setVisibility(View.VISIBLE);
                if (type == 1) {
                    holder.mTvSection.setText("医生");
                } else {
                    holder.mTvSection.setText("病友");
                }
            } else {
                // The header must be hidden explicitly, because a recycled row may still show one
                // from an earlier bind.
                holder.mTvSection.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getPositionForSection(int section) {
        // This is a linear scan using the Item's nickname, returning the first matching row.
        // Because rows are sorted by type first, a match in the type-1 group wins. Any non-letter
        // section matches the first row whose letter is not A–Z, and -1 means no row matched.
        for (int i = 0; i < mUserList.size(); i++) {
            char firstChar = getFirstLetterUpperCase(mUserList.get(i).getNickname());
            if (firstChar == section || (!isAlphabetic(firstChar) && !isAlphabetic((char) section))) {
                return i;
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

    /**
     * A null or empty nickname yields char 0. For a character with pinyin readings, the first
     * reading's first letter is used. Any other character is kept and upper-cased, so 'a' becomes
     * 'A'.
     */
    private char getFirstLetterUpperCase(String nickname) {
        char c = 0;
        if (nickname == null || nickname.length() == 0) {
            return c;
        }
        c = nickname.charAt(0);

        try {
            String[] strArray = PinyinHelper.toHanyuPinyinStringArray(c, pinyinFormat);
            // A null result means the character has no pinyin reading, so the original character
            // is kept.
            if (strArray != null && strArray.length > 0 && strArray[0].length() > 0) {
                c = strArray[0].charAt(0);
            }

        } catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
            badHanyuPinyinOutputFormatCombination.printStackTrace();
        }

        c = Character.toUpperCase(c);

        return c;
    }

    /**
     * Only ASCII letters count; other characters, including char 0 from an empty nickname, are
     * treated as non-letters.
     */
    private boolean isAlphabetic(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    @Override
    public void setScrollState(AbsListView absListView, int scrollState) {
        mScrollState = scrollState;
        // When scrolling stops, every visible row is rebound and redrawn.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            absListView.invalidateViews();
        }
    }

    public static class Item {
        private User mUser;
        /**
         * This is independent of the User's own nickname and stays null until setNickName is
         * called. getView and getPositionForSection read it.
         */
        private String mNickName;

        public Item(User user) {
            mUser = user;
        }

        public User get() {
            return mUser;
        }

        public long getId() {
            return mUser.getId();
        }

        public void setNickName(String nickName) {
            mNickName = nickName;
        }

        public String getNickname() {
            return mNickName;
        }

        public UserCompany getUserCompany() {
            return mUser.getUserCompany();
        }

        public int getType() {
            return mUser.getUserType();
        }
    }

    private final class ViewHolder {
        TextView mTvName;
        TextView mTvSection;
        TextView mTvDetail;
        FrescoImageView icon;
    }
}
