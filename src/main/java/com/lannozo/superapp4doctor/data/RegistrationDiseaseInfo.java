/*
 * Models one disease offered for booking, with two kinds of label: registration labels and disease
 * labels, each holding a list of named label items. Labels and items are inner classes, so new
 * ones are made through the add methods, which construct the object, append it to the owning list
 * and return it for the caller to fill in. The getters return the live lists, so changes made
 * through them affect this object. Two timestamps are stored as given.
 */
package com.lannozo.superapp4doctor.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 预约病种信息
 *
 */
public class RegistrationDiseaseInfo {

    /**
     * Only holds a name; instances come from the addItem methods of the label classes.
     */
    public class LabelItem {
        public void setName(String strName) {
            mName = strName;
        }

        public String getName() {
            return mName;
        }

        private String mName;	//	标签名字
    }

    public class RegistrationLabel {
        /**
         * Values for the purpose flag; setPurposeFlag does not restrict its input to them.
         */
        public static final int PURPOSE_FLAG_APPOINTMENT_PURPOSE = 0;
        public static final int PURPOSE_FLAG_RECENT_DESC = 1;

        public void setPurposeFlag(int bPurpose) {
            mPurposeFlag = bPurpose;
        }

        public int getPurposeFlag() {
            return mPurposeFlag;
        }

        public void setMultiSelect(boolean bMulti) {
            mMultiSelect = bMulti;
        }

        public boolean isMultiSelect() {
            return mMultiSelect;
        }

        public void setName(String strName) {
            mName = strName;
        }

        public String getName() {
            return mName;
        }

        public List<LabelItem> getItemList() {
            return mListItem;
        }

        /**
         * Appends even when an item with the same name already exists, so duplicates are kept in
         * insertion order.
         */
        public LabelItem addItem(String strName) {
            LabelItem labelItem = new LabelItem();
            labelItem.setName(strName);
            mListItem.add(labelItem);
            return labelItem;
        }

        private String mName;						//	标签名字
        private boolean mMultiSelect;				//	是否多选
        private int mPurposeFlag;					//	0-预约目的 1-最近病情描述
        private List<LabelItem> mListItem = new ArrayList<LabelItem>();
    }

    /**
     * Like RegistrationLabel, but without the multi-select and purpose settings.
     */
    public class DiseaseLabel {
        public void setName(String strName) {
            mName = strName;
        }

        public String getName() {
            return mName;
        }

        public List<LabelItem> getItemList() {
            return mListItem;
        }

        public LabelItem addItem(String strName) {
            LabelItem labelItem = new LabelItem();
            labelItem.setName(strName);
            mListItem.add(labelItem);
            return labelItem;
        }

        private String mName;						//	标签名字
        private List<LabelItem> mListItem = new ArrayList<LabelItem>();
    }


    public void setRegistrationTimeStamp(long lTimeStamp) {
        mRegistrationTimeStamp = lTimeStamp;
    }

    public long getRegistrationTimeStamp() {
        return mRegistrationTimeStamp;
    }

    public void setLabelTimeStamp(long lTimeStamp) {
        mLabelTimeStamp = lTimeStamp;
    }

    public long getLabelTimeStamp() {
        return mLabelTimeStamp;
    }

    public void setName(String strName) {
        mName = strName;
    }

    public String getName() {
        return mName;
    }

    public List<RegistrationLabel> getRegistrationLabelList() {
        return mListRegLabel;
    }

    /**
     * Returns the new empty label, already in the list; set its name and items on the returned
     * object.
     */
    public RegistrationLabel addRegistrationLabel() {
        RegistrationLabel registrationLabel = new RegistrationLabel();
        mListRegLabel.add(registrationLabel);
        return registrationLabel;
    }

    public List<DiseaseLabel> getLabelList() {
        return mListLabel;
    }

    /**
     * Same pattern for disease labels.
     */
    public DiseaseLabel addDiseaseLabel() {
        DiseaseLabel label = new DiseaseLabel();
        mListLabel.add(label);
        return label;
    }

    private long mID;
    private long mRegistrationTimeStamp;
    private long mLabelTimeStamp;

    private String mName; //	疾病的名字
    private List<RegistrationLabel> mListRegLabel = new ArrayList<RegistrationLabel>();
    private List<DiseaseLabel> mListLabel = new ArrayList<DiseaseLabel>();
}
