/*
 * Mutable holder for one signed-in account's name, numeric id, phone and user record.
 */
package com.lannozo.superapp4doctor.model.Profile;

import com.lannozo.superapp4doctor.data.User;

public final class Account {

    public String mAccountName;
    public long mUin;
    public String mPhone;
    public User mUser;
}
