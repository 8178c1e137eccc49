/*
 * Wraps a single icon URL stored under the "IconUrl" JSON key, read from a JSON string and written
 * back as a JSONObject.
 */
package com.lannozo.superapp4doctor.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {    

    public static final String KEY_ICON_URL = "IconUrl";
    
    String mIconUrl;
    
    public UserInfo() {
        
    }
    
    /**
     * Null, empty or malformed input leaves mIconUrl null; valid JSON without the key gives ""
     * through optString.
     */
    public UserInfo(String strJson) {
        if (strJson != null && !strJson.equals("")) {
            try {
                JSONObject json = new JSONObject(strJson);
                mIconUrl = json.optString(KEY_ICON_URL);
            } catch (JSONException e) {
            }
        }
    }
    
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // put with a null value removes the key, so an unset URL gives {}.
            json.put(KEY_ICON_URL, mIconUrl);
        } catch (JSONException e) {
        }
        return json;
    }
    
    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }
    
    public String getIconUrl() {
        return mIconUrl;
    }
}
