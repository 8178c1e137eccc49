package com.lannozo.superapp4doctor.data;

import org.json.JSONObject;

/**
 * Extended group info. It carries no fields yet, so it serializes to {}.
 */
public class GroupExtendInfo {

    public JSONObject toJSONObject() {
        return new JSONObject();
    }
}
