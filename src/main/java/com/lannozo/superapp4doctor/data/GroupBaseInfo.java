package com.lannozo.superapp4doctor.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the group icon URL, sent in JSON under KEY_ICON_URL.
 */
public class GroupBaseInfo {

    public static final String KEY_ICON_URL = "IconUrl";

    private long            mGroupID;
    private String          mIconUrl;

    /**
     * A null mIconUrl yields {}.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ICON_URL, mIconUrl);
        } catch (JSONException e) {
        }
        return json;
    }

    public void setGroupID(long groupID) {
        mGroupID = groupID;
    }

    public long getGroupID() {
        return mGroupID;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public String getIconUrl() {
        return mIconUrl;
    }
}
