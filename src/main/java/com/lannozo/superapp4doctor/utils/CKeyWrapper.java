package com.lannozo.superapp4doctor.utils;

/**
 * Keys that tie an outside account id to the patient archives ("s_o_i" on the wire, the openid
 * column locally).
 */
public class CKeyWrapper {

    /**
     * NetManager.ACCOUNT_TYPE_WEIXIN: the id is a WeChat openid.
     */
    private static final int ACCOUNT_TYPE_WEIXIN = 1;

    /**
     * The archive key of an account id of the given kind (the NetManager.ACCOUNT_TYPE_* values).
     * A WeChat openid is the key as it is, because the sugar records are found by the archives'
     * openids. Ids of other kinds are prefixed with their kind, "2:13800000000", so they never
     * collide with an openid. A null id gives "".
     */
    public static String getOpenIdKey(String id, int accountType) {
        if (id == null) {
            return "";
        }
        if (accountType == ACCOUNT_TYPE_WEIXIN) {
            return id;
        }
        return accountType + ":" + id;
    }
}
