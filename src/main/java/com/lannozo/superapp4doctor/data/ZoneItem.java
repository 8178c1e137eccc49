/*
 * A tree node: each zone carries an id, a name and a description and may hold a list of child
 * zones of the same type, so nesting can go to any depth.
 */
package com.lannozo.superapp4doctor.data;

import java.util.List;

public class ZoneItem {

    private String mZone ;

    private String mId;

    private String mDesc ;

    private List<ZoneItem> mSubZone ;

    /**
     * True for any non-null list, including an empty one.
     */
    public  boolean hasSubZone() {
        return mSubZone != null  ;
    }

    public void  setZone(String zone) {
        mZone = zone ;
    }

    public  String  getZone() {
        return mZone ;
    }

    public void setDescription(String desc) {
        mDesc = desc ;
    }

    public String getDescription() {
        return mDesc ;
    }

    public void  setId(String id) {
        mId = id ;
    }

    public String getId() {
        return mId ;
    }

    public void setSubZone(List<ZoneItem>  subZone){
        this.mSubZone = subZone ;
    }

    public List<ZoneItem> getSubZone() {
        return mSubZone ;
    }
}
