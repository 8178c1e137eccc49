/*
 * Collects FeelingInfo entries for a single month and lays them out as one value per day. The
 * constructor turns the given time into a month key with CommonMethod. addFeelingInfoData accepts
 * only entries whose normal month time equals that key and stores them by normal day time.
 * getFeelingData then walks the month day by day and gives each day's feeling or -1.
 */
package com.lannozo.superapp4doctor.data;

import android.annotation.TargetApi;
import android.os.Build;

import com.tencent.qhcommlib.utils.CompareUtils;
import com.lannozo.superapp4doctor.utils.CommonMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MonthFeelingData{

    private long mMonthTimeKey;
    private HashMap<Long, FeelingInfo> mDay2FeelingData;

    public MonthFeelingData(long timeMilsecond){
        mMonthTimeKey = CommonMethod.nomalyMonthTime(timeMilsecond, false);
        mDay2FeelingData = new HashMap<>();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isThisMonth(FeelingInfo data){
        return CompareUtils.compareLong(mMonthTimeKey, data.getmNormalMonthTime()) == 0;
    }

    /**
     * A second entry for the same day replaces the first; an entry from another month is not
     * stored and false is returned.
     */
    public boolean addFeelingInfoData(FeelingInfo data){
        boolean bAdd = false;
        if(isThisMonth(data)){
            mDay2FeelingData.put(data.getmNormalDayTime(), data);
            bAdd = true;
        }
        return bAdd;
    }


    public List<Integer> getFeelingData(){
        long start = mMonthTimeKey;
        long end = CommonMethod.nomalyNextMonthTime(mMonthTimeKey, false);
        List<Integer> feelingList = new ArrayList<>();

        // Days run from the month key up to end exclusive, stepping with nomalyNextDayTime, and the
        // list never exceeds 31 entries. Day keys must equal the getmNormalDayTime values used in
        // addFeelingInfoData, or those days read as -1.
        for(long temp = start; CompareUtils.compareLong(temp, end) < 0 && feelingList.size() < 31;
            temp = CommonMethod.nomalyNextDayTime(temp, false)){
            if(mDay2FeelingData.containsKey(temp)){
                feelingList.add(mDay2FeelingData.get(temp).getFeeling());
            } else {
                feelingList.add(-1);
            }
        }
        return feelingList;
    }


}
