/*
 * Groups blood sugar records under an openId. addRecord appends in call order and keeps duplicates
 * and nulls. getRecordList returns the backing list itself, so changes made through it alter the
 * stored records.
 */
package com.lannozo.superapp4doctor.plugins.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public class CTdfSugarRecordData {
    private String mStrOpenId;
    /**
     * objectId
     */
    private long mObjectId;
    /**
     * 血糖记录的集合
     */
    private List<RecordData> mTdfDataList = new ArrayList<>();

    public String getmStrOpenId() {
        return mStrOpenId;
    }

    public void setmStrOpenId(String mStrOpenId) {
        this.mStrOpenId = mStrOpenId;
    }

    public void addRecord(RecordData tdfData){
        mTdfDataList.add(tdfData);
    }

    public List<RecordData> getRecordList(){
        return mTdfDataList;
    }
}
