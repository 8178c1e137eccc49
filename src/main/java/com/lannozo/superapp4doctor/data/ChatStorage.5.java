package com.lannozo.superapp4doctor.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tencent.qhcommlib.utils.FileLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;

/**
 * SQLite-backed store for group and one-to-one chat records, with in-memory caches in front of the
 * groups table. Most methods do nothing, or return an empty result, while db is null.
 */
public class ChatStorage implements DatabaseImpl.OnDatabaseImplListener  {

	private static final String TAG                  = ChatStorage.class.getSimpleName();
	private SQLiteDatabase db                        = null;
	/**
	 * Group id to Group instance. Every write path here also updates this map, so later reads can
	 * skip the database.
	 */
	private Map<Long, Group> mGroupCache             = new HashMap<Long, Group>(); 
	/**
	 * Used as a set of peer ids: key and value are always the same id. It is filled only by
	 * saveP2pChat and getP2pChat.
	 */
	private Map<Long, Long> mP2pIDCache              = new TreeMap<Long, Long>();
	/**
	 * Set once getGroup() has loaded every group. From then on getGroup() serves the cache and
	 * never queries the table again.
	 */
	private volatile boolean mLoadGrouped            = false;


	/**
	 * Save groups and their members to database
	 * 
	 * @param groups
	 *            Group list instance
	 */

	public void saveGroup(List<Group> groups) {

		if (db == null) {
			return;
		}

		// All groups and their members commit together. endTransaction rolls everything back if an
		// exception occurs before setTransactionSuccessful.
		try {
			db.beginTransaction();
			for (Group group : groups) {

				ContentValues values = new ContentValues();

				values.put("id", group.getId());
				values.put("company_id", group.getTeamId());

				// A null or empty name is not written, so an update keeps the stored name.
				if (group.getName() != null && !(group.getName().equals(""))) {
					values.put("name", group.getName());
				}
				
				// Zero join or exit time means unknown, so the stored value is kept rather than
				// overwritten with 0.
				if (group.getJoinTime() != 0) {
					values.put("join_time", group.getJoinTime());
				}
				
				if (group.getExitTime() != 0) {
					values.put("exit_time", group.getExitTime());
				}
				
				values.put("group_type", group.getGroupType());

				// Check-then-write upsert on id. It runs inside the transaction, so the check and
				// the write commit together.
				String selectQuery = "SELECT 1 FROM groups WHERE id='"
						+ group.getId() + "'";
				Cursor cursor = db.rawQuery(selectQuery, null);
				if (cursor.getCount() > 0) {
					// On update, status is written only when it is 0. Any other status leaves the
					// stored one unchanged.
					if (group.getStatus() == 0) {
						values.put("status", 0);
						db.update("groups", values,
								"id='" + Long.toString(group.getId()) + "'",
								null);
					} else {
						db.update("groups", values,
								"id='" + Long.toString(group.getId()) + "'",
								null);
					}
					
					if ((group.getJoinTime() == 0)) {
						int nIndex = cursor.getColumnIndex("join_time");
						 if (nIndex != -1)
							 group.setJoinTime(cursor.getLong(nIndex));
					}
				} else {
					// A new row always gets the caller's status, including non-zero values.
					values.put("status", group.getStatus());
					db.insert("groups", null, values);
				}
				cursor.close();

				Collection<GroupMember> groupMembers = group.getMembers()
						.values();
				if (groupMembers != null) {
					for (GroupMember groupMember : groupMembers) {
						values = new ContentValues();
						values.put("id", groupMember.getUin());
						values.put("group_nickname", groupMember.getNickName());
						values.put("identity", groupMember.getIdentity());
						values.put("group_id", group.getId());

						selectQuery = "SELECT 1 FROM group_members WHERE id='"
								+ groupMember.getUin() + "'" + " AND group_id='"
								+ group.getId() + "'";
						cursor = db.rawQuery(selectQuery, null);
						if (cursor.getCount() > 0) {
							db.update("group_members", values, "id='"
									+ groupMember.getUin() + "'"
									+ " AND group_id='" + group.getId() + "'",
									null);
						} else {
							db.insert("group_members", null, values);
						}
						
						cursor.close();
						
					} 
				} 
				// The cache holds the caller's own Group instance, not a copy read back from the
				// table.
				mGroupCache.put(group.getId(), group);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	public void deleteGroup(long groupId) {
		if (db == null) {
			return;
		}
		
		// The cache entry goes first, so a later getGroupInCache reloads from the table and gets
		// null once the rows are gone.
		mGroupCache.remove(groupId);
		db.delete("groups", "id="+groupId,  null);
		db.delete("group_members", "group_id="+groupId, null);
	}
	
	public void updateGroupTime(Group group) {
		
		if (db == null) {
			return;
		}
		
		try {
			// Looked up before the transaction starts. On a cache miss this reads the group and
			// its members from the table.
			Group gTmp = getGroupInCache(group.getId());
			
			db.beginTransaction();
			
			ContentValues values = new ContentValues();

			values.put("id", group.getId());
			
			// Only non-zero times are written, and the cached group is changed only for the fields
			// actually written.
			if(group.getJoinTime() != 0) {
				values.put("join_time", group.getJoinTime());
				
				if (gTmp != null)
					gTmp.setJoinTime(group.getJoinTime());
			}
			
			if(group.getExitTime() != 0)  {
				values.put("exit_time", group.getExitTime());
				
				if (gTmp != null)
					gTmp.setExitTime(group.getExitTime());
			}
			
			String selectQuery = "SELECT 1 FROM groups WHERE id='"
					+ group.getId() + "'";
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.getCount() > 0) {
				db.update("groups", values,
						"id='" + Long.toString(group.getId()) + "'",
						null);
			} else {
				// With no existing row, the inserted row holds just the id and whichever times
				// were non-zero.
				db.insert("groups", null, values);
			}
			
			cursor.close();
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	public void updateGroupName(long groupId, String groupName) {
		
		if (db == null) {
			return;
		}
		
		
		ContentValues values = new ContentValues();
		values.put("name", groupName);
		
		// The cache is touched only when a row was actually updated, so an unknown id changes
		// neither table nor cache.
		if(db.update("groups", values, "id=" + groupId, null) > 0) {
			Group group = mGroupCache.get(groupId);
			if (group != null) {
				group.setName(groupName);
			}
		}
	}
	
	
	public void updateGroupLastReadSeq(long groupId, long sequence, long autoId, long unreadSendCount) {
		
		if (db == null) {
			return;
		}
		
		
		ContentValues values = new ContentValues();
		
		values.put("l_r_seq", sequence);
		values.put("l_r_auto",  autoId);
		// A negative count leaves the stored unread_send_count as it is.
		if (unreadSendCount >= 0) {
			values.put("unread_send_count", unreadSendCount);
		}
				
		if(db.update("groups", values, "id=" + groupId, null) > 0) {
			Group group = mGroupCache.get(groupId);
			if (group != null) {
				group.setLastReadAutoMessageSequence(autoId);
				group.setLastReadMessageSequence(sequence);
				group.setLastUnreadSendSequence(unreadSendCount);
			}
		}
	}

	
	/**
	 * Answers from the id cache only. A peer stored in the table but not yet loaded by getP2pChat
	 * or saved by saveP2pChat reports false.
	 */
	public boolean isP2pChatExist(long lPeerUin) {
		return mP2pIDCache.get(lPeerUin) != null;
	}
	
	public void saveP2pChat(List<User> users) {

		if (db == null) {
			return;
		}

		try {
			db.beginTransaction();
			for (User user : users) {

				ContentValues values = new ContentValues();

				values.put("id", user.getId());

				if (user.getNickname() != null
						&& !(user.getNickname().equals(""))) {
					values.put("name", user.getNickname());
				}

				values.put("l_r_auto", user.getLastReadMessageAutoId());
				values.put("l_r_seq", user.getLastReadMessageSequence());

				String selectQuery = "SELECT 1 FROM p2p_chat WHERE id='"
						+ user.getId() + "'";
				Log.d(TAG, "saveP2pChat - Select SQL: "+selectQuery);
				Cursor cursor = db.rawQuery(selectQuery, null);
				if (cursor.getCount() > 0) {
					db.update("p2p_chat", values,
							"id='" + Long.toString(user.getId()) + "'", null);
				} else {
					db.insert("p2p_chat", null, values);
				}
				cursor.close();
				mP2pIDCache.put(user.getId(), user.getId());
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	
	/**
	 * Only renames an existing p2p_chat row and never inserts one. A null or empty nickname leaves
	 * the name unchanged.
	 */
	public void updateP2pChat(User user) {
		if (db == null) {
			return;
		}

		try {
			db.beginTransaction();

			String selectQuery = "SELECT 1 FROM p2p_chat WHERE id='"
					+ user.getId() + "'";
			Log.d(TAG, "updateP2pChat - Select SQL: "+selectQuery);
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor.getCount() > 0) {
				ContentValues values = new ContentValues();

				values.put("id", user.getId());

				if (user.getNickname() != null
						&& !(user.getNickname().equals(""))) {
					values.put("name", user.getNickname());
				}
				
				db.update("p2p_chat", values,
						"id='" + Long.toString(user.getId()) + "'", null);
				
			} 
			cursor.close();

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	
	/**
	 * Unlike the group version, unread_send_count is always written here, negative values
	 * included.
	 */
	public void updateP2pChatLastReadSeq(long id, long sequence, long autoId, long unreadSendCount) {
		if (db == null) {
			return;
		}

		ContentValues values = new ContentValues();

		values.put("l_r_seq", sequence);
		values.put("l_r_auto", autoId);
		values.put("unread_send_count", unreadSendCount);
		db.update("p2p_chat", values, "id=" + id, null);
	}
	
	public List<Group> getGroupsInCache(){
		List<Group> groups = null;
		
		Collection<Group> coll = mGroupCache.values();
		
		// HashMap.values() is a view, not a List, so a new ArrayList is built. The list is
		// detached from the map, but its Group objects are shared with the cache.
		if (coll instanceof List) {
			groups = (List<Group>)coll;
		}
		else {
			groups = new ArrayList<Group>(coll);
		}
		
		return groups; 
	}
	
	public Group getGroupInCache(long groupId) {
		Group group = mGroupCache.get(groupId);
		
		if (group == null) {
			group = getGroup(groupId);
			if (group != null && group.getId() == groupId) {
				mGroupCache.put(groupId, group);
			}
		}
		
		
		return group;
	}

	/**
	 * Reads one group row and all its member rows. Returns null when there is no such row or db is
	 * null.
	 */
	private Group getGroup(long groupId) {

		if (db == null) {
			return null;
		}
		
		Group group = new Group();

		String selectQuery = "SELECT * FROM groups WHERE id="+groupId;
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
				group.setId(cursor.getLong(cursor.getColumnIndex("id")));
				group.setTeamId(cursor.getLong(cursor.getColumnIndex("company_id")));
				group.setName(cursor.getString(cursor.getColumnIndex("name")));
				group.setLastReadAutoMessageSequence(cursor.getLong(cursor
						.getColumnIndex("l_r_auto")));
				group.setLastReadMessageSequence(cursor.getLong(cursor
						.getColumnIndex("l_r_seq")));
				group.setUnreadSendCount(cursor.getLong(cursor
						.getColumnIndex("unread_send_count")));
				group.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				group.setJoinTime(cursor.getLong(cursor.getColumnIndex("join_time")));
				group.setExitTime(cursor.getLong(cursor.getColumnIndex("exit_time")));
				
				// getColumnIndex returns -1 when the table lacks the column, so group_type is read
				// only when the column exists.
				int index = cursor.getColumnIndex("group_type");
				if (index >= 0)
					group.setGroupType(cursor.getInt(index));
				
				index = cursor.getColumnIndex("logo_url");
				if (index >= 0) {
				}
				
				FileLog.log("Loaded single group " + group.getId());

				String memberQuery = "SELECT  * FROM group_members WHERE group_id ='"
						+ group.getId() + "'";
				Cursor memberCursor = db.rawQuery(memberQuery, null);
				if (memberCursor.moveToFirst()) {
					do {
						GroupMember groupMember = new GroupMember();
						groupMember.setUin(memberCursor.getLong(memberCursor
								.getColumnIndex("id")));
						groupMember.setNickName(memberCursor
								.getString(memberCursor
										.getColumnIndex("group_nickname")));

						groupMember.setIdentity(memberCursor.getInt(memberCursor
								.getColumnIndex("identity")));
						groupMember.setJoinTime(memberCursor.getLong(memberCursor
								.getColumnIndex("join_time")));
						groupMember.setExitTime(memberCursor.getLong(memberCursor
								.getColumnIndex("exit_time")));
						group.insertMember(groupMember);

					} while (memberCursor.moveToNext());
				}
				memberCursor.close();
		}
		else {
			group = null;
		}
			
		cursor.close();
		return group;
	}


	/**
	 * Get all groups from database
	 * 
	 * @return List of Group instances
	 */
	public List<Group> getGroup() {
		String selectQuery = "SELECT * FROM groups";
		List<Group> groups = new ArrayList<Group>();

		if (db == null) {
			return groups;
		}

		// The db null check comes first, so with no database the result is empty even after a
		// load.
		if (mLoadGrouped) {
			groups = getGroupsInCache();
			return groups;
		}
		
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				Group group = new Group();
				group.setId(cursor.getLong(cursor.getColumnIndex("id")));
				group.setTeamId(cursor.getLong(cursor.getColumnIndex("company_id")));
				group.setName(cursor.getString(cursor.getColumnIndex("name")));
				group.setLastReadAutoMessageSequence(cursor.getLong(cursor
						.getColumnIndex("l_r_auto")));
				group.setLastReadMessageSequence(cursor.getLong(cursor
						.getColumnIndex("l_r_seq")));
				group.setUnreadSendCount(cursor.getLong(cursor
						.getColumnIndex("unread_send_count")));
				group.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				group.setJoinTime(cursor.getLong(cursor.getColumnIndex("join_time")));
				group.setExitTime(cursor.getLong(cursor.getColumnIndex("exit_time")));
				int index = cursor.getColumnIndex("group_type");
				if (index >= 0)
					group.setGroupType(cursor.getInt(index));
				
				index = cursor.getColumnIndex("logo_url");
				if (index >= 0) {
				}
				
				FileLog.log("Loaded group " + group.getId());
				
				String memberQuery = "SELECT  * FROM group_members WHERE group_id ='"
						+ group.getId() + "'";
				Cursor memberCursor = db.rawQuery(memberQuery, null);
				if (memberCursor.moveToFirst()) {
					do {
						GroupMember groupMember = new GroupMember();
						groupMember.setUin(memberCursor.getLong(memberCursor
								.getColumnIndex("id")));
						groupMember.setNickName(memberCursor
								.getString(memberCursor
										.getColumnIndex("group_nickname")));

						groupMember.setIdentity(memberCursor.getInt(memberCursor
								.getColumnIndex("identity")));
						groupMember.setJoinTime(memberCursor.getLong(memberCursor
								.getColumnIndex("join_time")));
						groupMember.setExitTime(memberCursor.getLong(memberCursor
								.getColumnIndex("exit_time")));
						group.insertMember(groupMember);

					} while (memberCursor.moveToNext());
				}
				memberCursor.close();

				groups.add(group);
				mGroupCache.put(group.getId(), group);
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		// Set only after every row and its members are in the cache.
		mLoadGrouped = true;
		FileLog.log("Group loading over");
		
		return groups;
	}
	
	/**
	 * Each p2p_chat row is enriched from the users table. With no matching users row, nickname and
	 * timestamps stay at their defaults.
	 */
	public List<User> getP2pChat() {

		String selectQuery = "SELECT * FROM p2p_chat";
		List<User> users = new ArrayList<User>();

		if (db == null) {
			return users;
		}

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				User user = new User();
				user.setId(cursor.getLong(cursor.getColumnIndex("id")));
				user.setLastReadMessageSequence(cursor.getLong(cursor
						.getColumnIndex("l_r_seq")));
				user.setLastReadMessageAutoId(cursor.getLong(cursor
						.getColumnIndex("l_r_auto")));
				user.setUnreadSendCount(cursor.getLong(cursor
						.getColumnIndex("unread_send_count")));
				
				String userQuery = "SELECT  * FROM users WHERE id ='"
						+ user.getId() + "'";
				Cursor memberCursor = db.rawQuery(userQuery, null);
				if (memberCursor.moveToFirst()) {
					user.setNickname(memberCursor.getString(memberCursor
							.getColumnIndex("name")));
					user.setTimeStamp(memberCursor.getLong(memberCursor
							.getColumnIndex("timestamp")));
					user.setPicTimeStamp(memberCursor.getLong(memberCursor.getColumnIndex("pic_timestamp")));
					user.setBaseTimeStamp(memberCursor.getLong(memberCursor.getColumnIndex("base_timestamp")));
					user.setInfoTimeStamp(memberCursor.getLong(memberCursor.getColumnIndex("info_timestamp")));
					user.setAddressTimeStamp(memberCursor.getLong(memberCursor.getColumnIndex("address_timestamp")));
					user.setCompanyTimeStamp(memberCursor.getLong(memberCursor.getColumnIndex("company_timestamp")));
				}

				users.add(user);
				mP2pIDCache.put(user.getId(), user.getId());
				memberCursor.close();
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		

		return users;
	}

	/**
	 * A null or empty list is a no-op. With bAll true, identity and join/exit times are written
	 * and each member is inserted into the cached group. With false, only nickname, timestamp and
	 * group id are written, and an existing cached member is updated in place.
	 */
	public void updateGroupMember(long groupId, List<GroupMember> members, boolean bAll) {
		
		if (members == null || members.size() == 0)
			return;
		
		// An unknown group gets a placeholder holding only its id. That placeholder is cached
		// below and returned by later cache lookups.
		Group group = getGroupInCache(groupId);
		if (group == null) {
			group = new Group();
			group.setId(groupId);
		}
		
		try {
			db.beginTransaction();
			
			for (GroupMember groupMember : members) {
				ContentValues values = new ContentValues();
				values.put("id", groupMember.getUin());
				values.put("group_nickname", groupMember.getNickName());
				values.put("group_id", groupId);
				
				// A zero timestamp is not written, so the stored timestamp is kept.
				if (groupMember.getTimeStamp() != 0) {
					values.put("timestamp", groupMember.getTimeStamp());
				}
				
				if (bAll) {
					values.put("identity", groupMember.getIdentity());
					values.put("join_time", groupMember.getJoinTime());
					values.put("exit_time", groupMember.getExitTime());
				}

				String selectQuery = "SELECT 1 FROM group_members WHERE id='"
						+ groupMember.getUin() + "'" + " AND group_id='"
						+ groupId + "'";
				Cursor cursor = db.rawQuery(selectQuery, null);
				if (cursor.getCount() > 0) {
					db.update("group_members", values, "id='"
							+ groupMember.getUin() + "'"
							+ " AND group_id='" + groupId + "'",
							null);
				} else {
					db.insert("group_members", null, values);
				}
				
				cursor.close();
				
				// Updating the matching cached member in place keeps its identity and join/exit
				// times, which this mode does not write.
				if (!bAll) {
					boolean bFound = false;
					for (GroupMember gm : group.getMembers().values()) {
						if (gm.getUin() == groupMember.getUin()) {
							bFound = true;
							gm.setNickName(groupMember.getNickName());
							gm.setTimeStamp(groupMember.getTimeStamp());
							break;
						}
					}
					
					if (!bFound) {
						group.insertMember(groupMember);
					}
				}
				else{
					group.insertMember(groupMember);
				}
				
			} 
		
			mGroupCache.put(groupId, group);
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * -1 for either time means leave it unchanged. A cached member is created, keyed by uin, when
	 * the group is cached but lacks this member.
	 */
	public void updateGroupMemberTime(long lGroupID, long lUin, long lJoinTime, long lExitTime) {
		GroupMember gmCache = null;
		Group group = getGroupInCache(lGroupID);
		if (group != null) {
			ConcurrentMap<Long, GroupMember> mapGm = group.getMembers();
			for (GroupMember gm : mapGm.values()) {
				if (gm.getUin()== lUin) {
					gmCache = gm;
					break;
				}
			}
			
			if (gmCache == null) {
				gmCache = new GroupMember();
				gmCache.setUin(lUin);
				mapGm.put(lUin, gmCache);
			}
		}
	
		
		try {
			db.beginTransaction();
			
				ContentValues values = new ContentValues();
				
				if (lJoinTime != -1) {
					values.put("join_time", lJoinTime);
					if (gmCache != null) {
						gmCache.setJoinTime(lJoinTime);
					}
				}
				
				if (lExitTime != -1) {
					values.put("exit_time", lExitTime);
					
					if (gmCache != null) {
						gmCache.setExitTime(lExitTime);
					}
				}

				String selectQuery = "SELECT 1 FROM group_members WHERE id='"
						+ lUin + "'" + " AND group_id='"
						+ lGroupID + "'";
				Cursor cursor = db.rawQuery(selectQuery, null);
				if (cursor.getCount() > 0) {
					db.update("group_members", values, "id='"
							+ lUin + "'"
							+ " AND group_id='" + lGroupID + "'",
							null);
				} else {
					db.insert("group_members", null, values);
				}
				
				cursor.close();
				
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void saveGroupMember(long groupId, GroupMember groupMember) {
		if (db == null) {
			return;
		}
				
		Group group = getGroupInCache(groupId);	
		if (group == null) {
			group = new Group();	
			group.setId(groupId);
			
		}
		
		ContentValues values = new ContentValues();
		values.put("id", groupMember.getUin());
		values.put("group_nickname", groupMember.getNickName());
		values.put("identity", groupMember.getIdentity());
		values.put("group_id", groupId);

		String selectQuery = "SELECT 1 FROM group_members WHERE id='"
				+ groupMember.getUin() + "'" + " AND group_id='"
				+ groupId + "'";
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.getCount() > 0) {
			db.update("group_members", values, "id='"
					+ groupMember.getUin() + "'"
					+ " AND group_id='" + groupId + "'",
					null);
		} else {
			db.insert("group_members", null, values);
		}
		
		cursor.close();

		group.insertMember(groupMember);
		mGroupCache.put(groupId, group);
	}

	public List<Long> getGroupMemberIds(long groupId) {
		// Only members whose exit_time is below join_time count, i.e. those who joined again after
		// their last exit. Join 200 with exit 100 is included; join 100 with exit 200 is not.
		// Equal times, or a NULL in either column, exclude the row.
		String selectQuery = "SELECT * FROM group_members WHERE group_id='" + groupId + "' AND exit_time<join_time";
		List<Long> groupMemberIds = new ArrayList<Long>();
		if (db == null) {
			return groupMemberIds;
		}

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
					groupMemberIds.add(cursor.getLong(cursor
							.getColumnIndex("id")));
		
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		return groupMemberIds;
	}
	
	public long getLastGroupMemberJoinTime(long groupId) {
		// Latest join_time in the group, or 0 when the group has no member rows or db is null.
		String selectQuery = "SELECT * FROM group_members WHERE group_id="+groupId+ " ORDER BY join_time DESC";
				
		long joinTime = 0;
		if (db == null) {
			return joinTime;
		}

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			joinTime = cursor.getLong(cursor
							.getColumnIndex("join_time"));
		
		}
		
		cursor.close();
		return joinTime;
	}
	
	
	public long getGroupMemberTimeStamp(long groupId) {
		// Newest member timestamp in the group, or 0 when there are no rows or db is null.
		String selectQuery = "SELECT * FROM group_members WHERE group_id="+groupId+ " ORDER BY timestamp DESC";

		long timeStamp = 0;
		if (db == null) {
			return timeStamp;
		}

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			timeStamp = cursor.getLong(cursor
							.getColumnIndex("timestamp"));
		
		}
		
		cursor.close();
		return timeStamp;
	}
}
