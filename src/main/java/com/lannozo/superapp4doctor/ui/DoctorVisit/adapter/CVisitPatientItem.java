/*
 * Holds one patient row for the visit list: an id pair, display fields and a last-visit timestamp
 * in milliseconds. Equality and hashing depend only on mObjectID and mOpenId, while compareTo
 * orders by mLastVisitTimeDate with the newest first, so sorting and lookups use different keys.
 */
package com.lannozo.superapp4doctor.ui.DoctorVisit.adapter;

import android.net.Uri;

public class CVisitPatientItem implements Comparable<CVisitPatientItem>
{
    private long mObjectID;
    private String mOpenId;
	private Uri mLogoUri;
	private String mName;
	private int mSex;
	private int mAge;
	/**
	 * Epoch milliseconds; the adapter treats zero or less as no visit and hides the time view.
	 */
	private long mLastVisitTimeDate;

        public long getmObjectID() {
            return mObjectID;
        }

        public void setmObjectID(long mObjectID) {
            this.mObjectID = mObjectID;
        }

    public String getmOpenId() {
        return mOpenId;
    }

    public void setmOpenId(String mOpenId) {
        this.mOpenId = mOpenId;
    }

    public void setLogoUri(Uri uri)
	{
		mLogoUri = uri;
	}
	
	public Uri getLogoUri()
	{
		return mLogoUri;
	}
	
	public void setName(String strName)
	{
		mName = strName;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public void setSex(int sex)
	{
		mSex = sex;
	}
	
	public int getSex()
	{
		return mSex;
	}
	
	public void setAge(int nAge)
	{
		mAge = nAge;
	}
	
	public int getAge()
	{
		return mAge;
	}
	
	public String getFormatLastVisitTime()
	{
		return "";
	}
	
	public void setLastVistTime(long time)
	{
		mLastVisitTimeDate = time;
	}
	
	public long getLastVistTime()
	{
		return mLastVisitTimeDate;
	}

        @Override
        public boolean equals(Object o) {
            // Two items are equal when their object ids match and their open ids are both null or
            // equal by String.equals; name, sex, age and time are ignored.
            if (this != o) {
                if (o != null && getClass() == o.getClass()) {
                    CVisitPatientItem that = (CVisitPatientItem)o;
                    if (this.mObjectID != that.mObjectID) {
                        return false;
                    } else if (this.mOpenId != null) {
                        if (!this.mOpenId.equals(that.mOpenId)) {
                            return false;
                        }
                    } else if (that.mOpenId != null) {
                        return false;
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }
    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves: an id with high word
        // 1 and low word 5 gives 4, and with a null open id the result is 31*4 + 0 = 124.
        int result = (int)(this.mObjectID ^ this.mObjectID >>> 32);
        result = 31 * result + (this.mOpenId != null ? this.mOpenId.hashCode() : 0);
        return result;
    }

	@Override
	public int compareTo(CVisitPatientItem cVisitPatientItem) {
		// Descending by time: an item at 2000 sorts before one at 1000 (returns -1), while equal
		// times or a null argument give 0.
		if (null != cVisitPatientItem) {
			if (mLastVisitTimeDate > cVisitPatientItem.mLastVisitTimeDate) {
				return -1;
			}
			else if (mLastVisitTimeDate < cVisitPatientItem.mLastVisitTimeDate) {
				return 1;
			}
		}
		return 0;
	}
}
