package com.lannozo.superapp4doctor.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Keeps users and groups in SQLite and mirrors them into in-memory caches. The write methods
 * update the row and any cached object together. Most of them upsert: they check for an existing
 * row, then update it or insert a new one.
 */
public class ChatStorage implements DatabaseImpl.OnDatabaseImplListener {

    private SQLiteDatabase db;
    /**
     * Keyed by group id. An entry is added the first time updateGroupInfo meets a group that is
     * not cached.
     */
    private Map<Long, Group> mGroupCache = new HashMap<>();
    /**
     * Keyed by user id. Entries come from getUserInCache loads and from the icon, pic-timestamp
     * and batch-update writes.
     */
    private Map<Long, User> mUserCache = new TreeMap<>();
    private Context mContext;

    public void updateGroupMemberUpdateTimeStamp(long id, long lUin,
                                                 long lTimeStamp) {
        // A row is identified by the pair of group id and member id, so the same member can have
        // one row per group.
        String selectQuery = "SELECT 1 FROM group_members WHERE "
                + "group_id=" + id + " AND id=" + lUin;

        if (db != null) {
            try {
                // The existence check and the write share one transaction, so the choice between
                // update and insert is made and applied together.
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("timestamp", lTimeStamp);

                Cursor cursor = db.rawQuery(selectQuery, null);
                // 当前没有则插入
                if (cursor.getCount() > 0) {
                    db.update("group_members", values, "group_id="
                            + id + " AND id=" + lUin, null);
                } else {
                    // Only the insert sets the key columns; the update touches nothing but the
                    // timestamp.
                    values.put("group_id", id);
                    values.put("id", lUin);
                    db.insert("group_members", null, values);
                }
                cursor.close();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Applies the same key and value to change-notify messages in both the group and the
     * one-to-one table. Each table runs its own transaction, so one can commit while the other
     * rolls back.
     */
    public void updateAttachment(long lUserUin, String strKey, String strValue) {
        updateGroupAttachment(lUserUin, strKey, strValue);
        updateP2pAttachment(lUserUin, strKey, strValue);
    }

    private void updateGroupAttachment(long lUserUin, String strKey,
                                       String strValue) {
        if (db != null) {
            try {
                db.beginTransaction();
                // Only change-notify rows are scanned. The payload type is matched by the enum
                // ordinal, so the stored values depend on the enum's declaration order.
                String selectQuery = "SELECT * FROM chat_messages"
                        + " WHERE payload_type="
                        + ChatEntry.PayloadType.CHANGE_NOTIFY.ordinal();
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        long lID = cursor.getLong(cursor.getColumnIndex("id"));
                        String strAttach = cursor.getString(cursor
                                .getColumnIndex("attachment"));
                        if (strAttach == null || strAttach.equals("")) {
                            // Inside a do-while, continue jumps to the moveToNext condition, so
                            // skipped rows still advance the cursor.
                            continue;
                        }
                        JSONObject jsonObject = new JSONObject(strAttach);
                        // mData is held as a JSON string inside the outer object rather than as a
                        // nested object. It has to be parsed a second time here and written back
                        // as a string below.
                        JSONObject jsonData = new JSONObject(
                                jsonObject.getString("mData"));
                        if (!jsonData.has("u_u")) {
                            continue;
                        }

                        // u_u is stored as a string. The parsed Long is unboxed against the
                        // primitive, so this compares values, not references.
                        if (Long.valueOf(jsonData.getString("u_u")) != lUserUin) {
                            continue;
                        }

                        jsonData.put(strKey, strValue);
                        // Re-encodes the data as a string so the stored shape matches what was
                        // read.
                        jsonObject.put("mData", jsonData.toString());

                        ContentValues values = new ContentValues();
                        values.put("attachment",
                                jsonObject.toString());
                        db.update("chat_messages", values, "id="
                                + lID, null);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // Reached only if every row parsed. Any exception skips this line, so
                // endTransaction rolls back all of this call's updates to the table.
                db.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                db.endTransaction();
            }
        }
    }

    private void updateP2pAttachment(long lUserUin, String strKey,
                                     String strValue) {
        if (db != null) {
            try {
                db.beginTransaction();
                String selectQuery = "SELECT * FROM p2p_chat_messages"
                        + " WHERE payload_type="
                        + ChatEntry.PayloadType.CHANGE_NOTIFY.ordinal();
                Cursor cursor = db.rawQuery(selectQuery, null);
                if (cursor.moveToFirst()) {
                    do {
                        long lID = cursor.getLong(cursor.getColumnIndex("id"));
                        String strAttach = cursor.getString(cursor
                                .getColumnIndex("attachment"));
                        if (strAttach == null || strAttach.equals("")) {
                            continue;
                        }
                        JSONObject jsonObject = new JSONObject(strAttach);
                        JSONObject jsonData = new JSONObject(
                                jsonObject.getString("mData"));

                        // Same match rule as the group table: only messages whose u_u equals the
                        // user id are changed.
                        if (Long.valueOf(jsonData.getString("u_u")) != lUserUin) {
                            continue;
                        }

                        jsonData.put(strKey, strValue);
                        jsonObject.put("mData", jsonData.toString());

                        ContentValues values = new ContentValues();
                        values.put("attachment",
                                jsonObject.toString());
                        db.update("p2p_chat_messages", values, "id="
                                + lID, null);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                db.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * A sex or age of 0 means leave that field unchanged, and an empty nickname is likewise not
     * written. Example: (uin, "", 0, 30) writes only the age.
     */
    public void updateUser(long uin, String strNickname, int nSex, int nAge) {
        // Since && binds tighter than ||, this returns when there is no database, when uin is 0,
        // or when sex and age are both -1 and there is no nickname.
        if (db == null || uin == 0 || nSex == -1 && nAge == -1 && (strNickname == null || strNickname.equals(""))) {
            return;
        }

        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("id", uin);

            String selectQuery = "SELECT * FROM users WHERE id=" + uin;
            Cursor cursor = db.rawQuery(selectQuery, null);
            // This may load the row into the cache before the write. The cached copy is then
            // patched field by field so it matches what is stored.
            User user = getUserInCache(uin);

            if (strNickname != null && !strNickname.equals("")) {
                values.put("name", strNickname);
                if (user != null) {
                    user.setNickname(strNickname);
                }

            }

            if (nSex != 0) {
                values.put("sex", nSex);
                if (user != null) {
                    user.setSex(nSex);
                }
            }

            if (nAge != 0) {
                values.put("age", nAge);
                if (user != null) {
                    user.setAge(nAge);
                }
            }

            if (cursor.getCount() > 0) {
                db.update("users", values, "id=" + uin, null);
            } else {
                // The id was added to the values at the start, so an inserted row carries its key.
                db.insert("users", null, values);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileLog.log(e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * After this call the cache always holds an entry for the uin, creating a bare user if none
     * existed.
     */
    public void updateUserIcon(long uin, String url, long timestamp) {
        if (db == null) {
            return;
        }

        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();

            String selectQuery = "SELECT * FROM users WHERE id=" + uin;
            Cursor cursor = db.rawQuery(selectQuery, null);
            User user = getUserInCache(uin);
            if (user == null) {
                user = new User();
                user.setId(uin);
                mUserCache.put(uin, user);
            }
            values.put("logo_url", url);
            values.put("info_timestamp", timestamp);
            user.setLogoUrl(url);
            user.setInfoTimeStamp(timestamp);

            if (cursor.getCount() > 0) {
                db.update("users", values, "id=" + uin, null);
            } else {
                // The id is added only when inserting; on update the where clause already fixes
                // the row.
                values.put("id", uin);
                db.insert("users", null, values);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileLog.log(e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The whole list is written in one transaction. An exception at any entry is logged and every
     * entry in the batch rolls back.
     */
    public void updateUser(List<UserInfoUpdate> list) {
        if (list == null || list.size() == 0 || db == null) {
            return;
        }

        try {
            db.beginTransaction();
            for (UserInfoUpdate info : list) {
                ContentValues values = new ContentValues();
                values.put("id", info.getUin());

                String selectQuery = "SELECT * FROM users"
                        + " WHERE id=" + info.getUin();
                Cursor cursor = db.rawQuery(selectQuery, null);
                User user = getUserInCache(info.getUin());
                if (user == null) {
                    user = new User();
                    user.setId(info.getUin());
                    mUserCache.put(info.getUin(), user);
                }

                // Type and check type are always written. Each other group of columns is written
                // only when its updated flag is set, leaving other columns as stored.
                values.put("type", info.getUserType());
                values.put("user_check", info.getCheckType());
                user.setUserType(info.getUserType());
                user.setCheckType(info.getCheckType());

                if (info.isAddressUpdated()) {
                    values.put("address_timestamp", info.getAddressTimeStamp());
                    values.put("address_data", info.getAddressData());
                    user.setAddressTimeStamp(info.getAddressTimeStamp());
                    user.setAddressData(info.getAddressData());
                }

                if (info.isCompanyUpdated()) {
                    values.put("company_timestamp", info.getCompanyTimeStamp());
                    values.put("company_data", info.getCompanyData());
                    user.setCompanyTimeStamp(info.getCompanyTimeStamp());
                    user.setCompanyData(info.getCompanyData());
                }

                if (info.isInfoUpdated()) {
                    values.put("info_timestamp", info.getInfoTimeStamp());
                    values.put("info_data", info.getInfoData());
                    UserInfo dataInfo = new UserInfo(info.getInfoData());
                    user.setInfoTimeStamp(info.getInfoTimeStamp());
                    user.setUserInfo(dataInfo);
                }

                if (info.isBaseUpdated()) {
                    values.put("base_timestamp", info.getBaseTimeStamp());
                    values.put("name", info.getName());
                    // A sex of 0 keeps the cached value. Example: an update with sex 0 for a user
                    // cached with sex 2 stores 2.
                    if (info.getSex() == 0) {
                        info.setSex(user.getSex());
                    }
                    values.put("sex", info.getSex());
                    values.put("age", info.getAge());
                    user.setNickname(info.getName());
                    user.setAge(info.getAge());
                    user.setSex(info.getSex());
                    user.setBaseTimeStamp(info.getBaseTimeStamp());
                }

                if (cursor.getCount() > 0) {
                    db.update("users", values, "id="
                            + info.getUin(), null);
                } else {
                    db.insert("users", null, values);
                }
                cursor.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileLog.log(e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
    }

    public void updateUserPicStamp(long uin, long timestamp) {
        if (db == null) {
            return;
        }

        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();

            String selectQuery = "SELECT * FROM users WHERE id=" + uin;
            Cursor cursor = db.rawQuery(selectQuery, null);
            User user = getUserInCache(uin);
            if (user == null) {
                user = new User();
                user.setId(uin);
            }
            // The user is put into the cache whether or not it was cached before. When it already
            // was, the same object goes back under the same key.
            values.put("pic_timestamp", timestamp);
            user.setPicTimeStamp(timestamp);
            mUserCache.put(uin, user);
            if (cursor.getCount() > 0) {
                db.update("users", values, "id=" + uin, null);
            } else {
                values.put("id", uin);
                db.insert("users", null, values);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileLog.log(e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * On an existing row, only a non-empty nickname or logo URL overwrites the stored one, so
     * passing empties keeps the old values. On a new row, null fields are stored as empty strings.
     */
    public void saveUser(User user) {
        if (db == null || user == null) {
            return;
        }

        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("id", user.getId());

            String selectQuery = "SELECT * FROM users WHERE "
                    + "id='" + user.getId() + "'";
            Cursor cursor = db.rawQuery(selectQuery, null);

            // 当前已存在则更新
            if (cursor.getCount() > 0) {
                // Only an already cached user is patched; a user not in the cache is not added
                // here.
                User userCache = mUserCache.get(user.getId());

                if (cursor.moveToFirst()) {
                    if (user.getNickname() != null
                            && !user.getNickname().equals("")) {
                        values.put("name", user.getNickname());
                        if (userCache != null) {
                            userCache.setNickname(user.getNickname());
                        }
                    }
                    if (user.getLogoUrl() != null
                            && !user.getLogoUrl().equals("")) {
                        values.put("logo_url", user.getLogoUrl());
                        if (userCache != null) {
                            userCache.setLogoUrl(user.getLogoUrl());
                        }
                    }
                }
                db.update("users", values, "id='" + user.getId()
                        + "'", null);

            } else {// 当前没有则插入
                values.put("name", user.getNickname() == null ? ""
                        : user.getNickname());
                values.put("logo_url", user.getLogoUrl() == null ? ""
                        : user.getLogoUrl());
                // The insert path leaves the cache untouched. The new row is picked up by the next
                // getUserInCache miss.
                db.insert("users", null, values);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileLog.log(e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same per-user rules as the single-user save, but all users share one transaction. One
     * failure rolls back the whole list.
     */
    public void saveUser(List<User> listUser) {
        if (db == null || listUser == null || listUser.size() == 0) {
            return;
        }

        try {
            db.beginTransaction();
            for (User user : listUser) {
                ContentValues values = new ContentValues();
                values.put("id", user.getId());

                String selectQuery = "SELECT * FROM users WHERE "
                        + "id='" + user.getId() + "'";
                Cursor cursor = db.rawQuery(selectQuery, null);

                // 当前已存在则更新
                if (cursor.getCount() > 0) {
                    User userCache = mUserCache.get(user.getId());

                    if (cursor.moveToFirst()) {

                        if (user.getNickname() != null
                                && !user.getNickname().equals("")) {
                            values.put("name", user.getNickname());
                            if (userCache != null) {
                                userCache.setNickname(user.getNickname());
                            }
                        }
                        if (user.getLogoUrl() != null
                                && !user.getLogoUrl().equals("")) {
                            values.put("logo_url", user.getLogoUrl());
                            if (userCache != null) {
                                userCache.setLogoUrl(user.getLogoUrl());
                            }
                        }
                    }
                    db.update("users", values, "id='" + user.getId()
                            + "'", null);
                } else {// 当前没有则插入
                    values.put("name", user.getNickname() == null ? ""
                            : user.getNickname());
                    values.put("logo_url", user.getLogoUrl() == null ? ""
                            : user.getLogoUrl());
                    db.insert("users", null, values);
                }
                cursor.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileLog.log(e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the cached user or loads it from the table and caches it. Returns null when there is
     * no database or no row. A missing row is not remembered, so each lookup for it queries again.
     */
    public User getUserInCache(long id) {
        User user = mUserCache.get(id);

        if (user == null) {
            if (db != null) {
                String selectQuery = "SELECT * FROM users WHERE "
                        + "id='" + id + "'";
                Cursor cursor = db.rawQuery(selectQuery, null);

                if (cursor.moveToFirst()) {
                    user = new User();
                    user.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    user.setNickname(cursor.getString(cursor
                            .getColumnIndex("name")));
                    user.setLogoUrl(cursor.getString(cursor
                            .getColumnIndex("logo_url")));
                    // Timestamp columns that were never set are NULL in rows inserted with partial
                    // values; Cursor.getLong returns 0 for them.
                    user.setTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("timestamp")));
                    user.setPicTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("pic_timestamp")));
                    user.setBaseTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("base_timestamp")));
                    user.setInfoTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("info_timestamp")));
                    user.setAddressTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("address_timestamp")));
                    user.setCompanyTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("company_timestamp")));
                    user.setCompanyData(cursor.getString(cursor
                            .getColumnIndex("company_data")));
                    user.setAddressData(cursor.getString(cursor
                            .getColumnIndex("address_data")));
                    user.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
                    user.setAge(cursor.getInt(cursor.getColumnIndex("age")));
                    user.setUserType(cursor.getInt(cursor.getColumnIndex("type")));
                    user.setCheckType(cursor.getInt(cursor.getColumnIndex("user_check")));
                    UserInfo userInfo = new UserInfo(cursor.getString(cursor
                            .getColumnIndex("info_data")));
                    user.setUserInfo(userInfo);
                    // the assistant account always shows the localized assistant name
                    if (user.getId() == 142972206092208591L) {
                        // mContext must be set before this account's row is loaded, since the name
                        // comes from resources.
                        user.setNickname(mContext
                                .getString(R.string.assistant_name));
                    }
                    // 确保缓存存入
                    mUserCache.put(id, user);
                }
                cursor.close();
            }
        }

        return user;
    }

    /**
     * Uses the same per-entry flag rules as the user batch update, in one transaction for the
     * whole list. Company id is always written.
     */
    public void updateGroupInfo(List<GroupInfoUpdate> list) {
        if (list == null || list.size() == 0 || db == null) {
            return;
        }

        try {
            db.beginTransaction();
            for (GroupInfoUpdate info : list) {
                ContentValues values = new ContentValues();
                values.put("id", info.getGroupID());

                String selectQuery = "SELECT * FROM groups WHERE "
                        + "id=" + info.getGroupID();
                Cursor cursor = db.rawQuery(selectQuery, null);
                Group group = getGroupInCache(info.getGroupID());
                if (group == null) {
                    group = new Group();
                    group.setId(info.getGroupID());
                    mGroupCache.put(info.getGroupID(), group);
                }

                group.setTeamId(info.getCompanyId());
                values.put("company_id", info.getCompanyId());
                if (info.isExtendUpdated()) {
                    values.put("info_timestamp", info.getInfoTimeStamp());
                    // The extended info is stored as serialized JSON. The cached group only gets
                    // the new timestamp.
                    values.put("info_data", info.getExtendInfo()
                            .toJSONObject().toString());
                    group.setExtendTimeStamp(info.getInfoTimeStamp());
                }

                if (info.isBaseUpdated()) {
                    values.put("base_timestamp", info.getBaseTimeStamp());
                    group.setIconUrl(info.getGroupBaseInfo().getIconUrl());
                    group.setBaseTimeStamp(info.getBaseTimeStamp());
                    values.put("logo_url", info.getGroupBaseInfo()
                            .getIconUrl());
                }

                if (info.isPicUpdated()) {
                    // The picture timestamp goes only to the table; the cached group is not
                    // updated with it.
                    values.put("pic_timestamp", info.getPicTimeStamp());
                }

                if (cursor.getCount() > 0) {
                    db.update("groups", values, "id="
                            + info.getGroupID(), null);

                } else {
                    db.insert("groups", null, values);
                }

                cursor.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FileLog.log(e.getLocalizedMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns one entry per stored group, or an empty list when there is no database or the table
     * is empty; never null.
     */
    public List<UpdateTimeStamp> getGroupTimeStamp() {
        String selectQuery = "SELECT * FROM groups";
        List<UpdateTimeStamp> listTimeStamp = new ArrayList<UpdateTimeStamp>();

        if (db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst()) {
                    do {
                        UpdateTimeStamp timeStamp = new UpdateTimeStamp();
                        timeStamp.setUin(cursor.getLong(cursor
                                .getColumnIndex("id")));
                        timeStamp.setTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("timestamp")));
                        timeStamp.setPicTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("pic_timestamp")));
                        timeStamp.setBaseTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("base_timestamp")));
                        timeStamp.setInfoTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("info_timestamp")));

                        listTimeStamp.add(timeStamp);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }

        return listTimeStamp;
    }

    /**
     * Returns one entry per stored user with every timestamp column. NULL columns read as 0.
     */
    public List<UpdateTimeStamp> getUserTimeStamp() {
        String selectQuery = "SELECT * FROM users";
        List<UpdateTimeStamp> listTimeStamp = new ArrayList<UpdateTimeStamp>();

        if (db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst()) {
                    do {
                        UpdateTimeStamp timeStamp = new UpdateTimeStamp();
                        timeStamp.setUin(cursor.getLong(cursor
                                .getColumnIndex("id")));
                        timeStamp.setTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("timestamp")));
                        timeStamp.setPicTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("pic_timestamp")));
                        timeStamp.setBaseTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("base_timestamp")));
                        timeStamp.setInfoTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("info_timestamp")));
                        timeStamp.setAddressTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("address_timestamp")));
                        timeStamp.setCompanyTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("company_timestamp")));

                        listTimeStamp.add(timeStamp);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        }

        return listTimeStamp;
    }


    /**
     * Entries follow the input order, but users with no row are skipped. Result indexes therefore
     * need not line up with the input list. A null list gives an empty result.
     */
    public List<UpdateTimeStamp> getUserTimeStamp(List<User> listUser) {
        List<UpdateTimeStamp> listTimeStamp = new ArrayList<UpdateTimeStamp>();

        if (db != null && listUser != null) {
            for (User user : listUser) {
                String selectQuery = "SELECT * FROM users WHERE "
                        + "id=" + user.getId();
                Cursor cursor = db.rawQuery(selectQuery, null);

                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        UpdateTimeStamp timeStamp = new UpdateTimeStamp();
                        timeStamp.setUin(cursor.getLong(cursor
                                .getColumnIndex("id")));
                        timeStamp.setTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("timestamp")));
                        timeStamp.setPicTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("pic_timestamp")));
                        timeStamp.setBaseTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("base_timestamp")));
                        timeStamp.setInfoTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("info_timestamp")));
                        timeStamp.setAddressTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("address_timestamp")));
                        timeStamp.setCompanyTimeStamp(cursor.getLong(cursor
                                .getColumnIndex("company_timestamp")));

                        listTimeStamp.add(timeStamp);
                    }
                }

                cursor.close();
            }

        }

        return listTimeStamp;
    }
}
