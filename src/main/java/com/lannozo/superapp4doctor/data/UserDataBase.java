/*
 * An abstract SQLiteOpenHelper base that gives each uin its own database file, named from the uin
 * and a caller-given name.
 */
package com.lannozo.superapp4doctor.data;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class UserDataBase extends SQLiteOpenHelper
{

    public UserDataBase(Context context, long uin, String name, int version)
    {
        super(context, getDataBaseName(uin, name), null, version);
    }

    private static String getDataBaseName(long uin, String name)
    {
        // For example, uin 10001 and name "chat.db" give "10001_chat.db".
        return uin + "_" + name;
    }
}
