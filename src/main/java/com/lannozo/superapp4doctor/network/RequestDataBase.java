package com.lannozo.superapp4doctor.network;

/**
 * Base class of the request info
 */
abstract class RequestDataBase {
    public abstract int compareTo(RequestDataBase o);

    public abstract boolean isExist(long key);
}
