package com.lannozo.superapp4doctor.qav;

/**
 * A user of the AV SDK: the identifier the call is made under and the signature (user sig) the
 * app's server issued for it. Immutable.
 */
public class QavUser {
    private final String mIdentifier;
    private final String mUsersig;

    public QavUser(String identifier, String sig) {
        mIdentifier = identifier;
        mUsersig = sig;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getUsersig() {
        return mUsersig;
    }
}
