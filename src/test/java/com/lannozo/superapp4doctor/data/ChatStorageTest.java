/*
 * Exercises the ChatStorage singleton through writes followed by reads from its database file.
 * Each test opens a distinct uin, so its data sits in a separate file, and tearDown closes the
 * shared instance so the next test can open another. The tests cover user and group upserts,
 * paging of group messages, patient archive upserts, rebuilding a schema stored with an older or
 * newer version number, and rewriting change-notice attachments.
 */
package com.lannozo.superapp4doctor.data;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The per-user chat database, read back past the in-memory caches. */
@RunWith(RobolectricTestRunner.class)
public class ChatStorageTest {

    /**
     * This is the shared instance, not a fresh one, so anything left in its caches would carry
     * over between tests; open() clears them for that reason.
     */
    private final ChatStorage storage = ChatStorageWrapper.instance();

    /**
     * Both caches are emptied before opening. As a result, getUserInCache and getGroupInCache have
     * to load from this uin's file instead of returning what an earlier call left in memory.
     */
    private ChatStorage open(long uin) {
        storage.clearUserCache();
        storage.clearGroupCache();
        storage.openDatabase(uin);
        return storage;
    }

    @After
    public void tearDown() {
        storage.closeDatabase();
    }

    private static User user(long id, String name, String logo) {
        User user = new User();
        user.setId(id);
        user.setNickname(name);
        user.setLogoUrl(logo);
        return user;
    }

    private static GroupMember member(long uin, int identity, long join, long exit) {
        GroupMember member = new GroupMember();
        member.setUin(uin);
        member.setIdentity(identity);
        member.setJoinTime(join);
        member.setExitTime(exit);
        return member;
    }

    @Test
    public void userUpdateKeepsStoredNameAndGroupKeepsItsMembers() {
        open(9101L).saveUser(user(7L, "Dr Li", "u1"));
        // A second save with an empty name and logo must not blank the stored values; the read
        // after reopening still expects the first nickname.
        storage.saveUser(user(7L, "", ""));
        Group group = new Group();
        group.setId(55L);
        group.setName("Ward");
        group.insertMember(member(7L, 1, 0, 0));
        storage.saveGroup(Arrays.asList(group));
        // Member 7 gets join 200 and exit 100, and member 8 gets join 100 and exit 200. The
        // asserts expect 7 to stay current and 8 to be gone, so membership follows whichever time
        // is later.
        storage.updateGroupMember(55L, Arrays.asList(member(7L, 1, 200, 100), member(8L, 0, 100, 200)), true);

        // Reopening the same uin clears the caches again, so the reads that follow show only what
        // was persisted.
        open(9101L);
        assertEquals("Dr Li", storage.getUserInCache(7L).getNickname());
        Group read = storage.getGroupInCache(55L);
        assertEquals("Ward", read.getName());
        assertEquals(1, read.getSpecificMember(7L).getIdentity());
        assertEquals(2, read.getMembers().size());
        assertEquals(Arrays.asList(7L), storage.getGroupMemberIds(55L));   // 8 has left
    }

    @Test
    public void groupMessagesReadNewestFirstBelowTheStartKey() {
        open(9102L);
        // Each row is {groupId, sequence}, and the record id is 100 plus the sequence, so record
        // 102 is sequence 2 in group 55. The group 56 row must be filtered out.
        for (long[] m : new long[][] {{55, 3}, {55, 1}, {56, 9}, {55, 2}}) {
            ChatEntry entry = new ChatEntry();
            entry.setGroupId(m[0]);
            entry.setSequenceId(m[1]);
            entry.setId(100 + m[1]);
            entry.setText("t" + m[1]);
            storage.createChatEntry(entry);
        }

        // With start key Long.MAX_VALUE and limit 2, group 55's sequences 3, 2, 1 yield the newest
        // two, 3 then 2. With start key 3 the key itself is excluded, which gives 2 then 1.
        assertEquals(Arrays.asList(3L, 2L), seqs(storage.getChatEntryForGroup(55L, Long.MAX_VALUE, 2)));
        assertEquals(Arrays.asList(2L, 1L), seqs(storage.getChatEntryForGroup(55L, 3L, 10)));
        assertEquals("t2", storage.getChatEntryByRecordId(102L).getText());
    }

    private static List<Long> seqs(List<ChatEntry> entries) {
        List<Long> seqs = new ArrayList<>();
        for (ChatEntry e : entries) {
            seqs.add(e.getSequenceId());
        }
        return seqs;
    }

    /**
     * Every archive shares team 3 and patient 7, so only the object id and timestamp tell them
     * apart.
     */
    private static PatientArchives archive(long id, long timestamp, String name) {
        PatientArchives archives = new PatientArchives();
        archives.getAbstract().setObjectID(id);
        archives.getAbstract().setTeamID(3L);
        archives.getAbstract().setPatientUin(7L);
        archives.getAbstract().setObjectTimeStamp(timestamp);
        archives.setName(name);
        return archives;
    }

    @Test
    public void patientArchiveIsUpsertedAndTheNewestIsFound() {
        open(9103L).savePatientArchives(archive(1L, 10L, "A"));
        storage.savePatientArchives(archive(2L, 20L, "B"));
        // Between object 1 at time 10 and object 2 at time 20, the lookup by team and patient
        // returns the later one, B.
        assertEquals("B", storage.getPatientArchives(3L, 7L, null).getName());

        // Saving object 1 again at time 30 replaces its row instead of adding one: it becomes the
        // newest, and team 3 still has 2 archives.
        storage.savePatientArchives(archive(1L, 30L, "A2"));
        assertEquals("A2", storage.getPatientArchives(3L, 7L, null).getName());
        assertEquals(2, storage.getPatientArchivesByTeamID(3L).size());
    }

    @Test
    public void upgradeAndDowngradeRebuildAReadableSchema() {
        // Each version gets its own uin, 9221 or 9299, so the two old files don't collide.
        for (int version : new int[] {21, 99}) {
            long uin = 9200L + version;
            // The file is created under the name the storage opens, the uin followed by
            // _byb_med_chat_db. Its users table has only an id column, so saving a nickname works
            // only if opening rebuilds the schema.
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication()
                    .getDatabasePath(uin + "_byb_med_chat_db"), null);
            old.execSQL("CREATE TABLE users(id INTEGER PRIMARY KEY)");
            old.setVersion(version);
            old.close();

            // After one open and save, the second open() reads the same file back with cleared
            // caches.
            open(uin).saveUser(user(7L, "Dr Li", "u1"));
            open(uin);
            assertEquals("Dr Li", storage.getUserInCache(7L).getNickname());
        }
    }

    @Test
    public void groupInfoWithExtendedInfoAndANewMembersTimesAreStored() {
        open(9104L);
        GroupInfoUpdate info = new GroupInfoUpdate();
        info.setGroupID(57L);
        info.setCompanyId(301L);
        info.setExtendUpdated(true);
        info.setExtendInfo(new GroupExtendInfo());
        storage.updateGroupInfo(Arrays.asList(info));
        // Join 200 and exit 100 make member 8 of group 57 current, which is what the member-ids
        // assert expects.
        storage.updateGroupMemberTime(57L, 8L, 200L, 100L);

        // Clearing the group cache forces the team id, written as company id 301, to be read back
        // from the database.
        storage.clearGroupCache();
        assertEquals(301L, storage.getGroupInCache(57L).getTeamId());
        assertEquals(Arrays.asList(8L), storage.getGroupMemberIds(57L));
    }

    /**
     * The data string is quoted into the attachment under mData, so the result is JSON inside
     * JSON; reading it back needs two parses. Every notice has group id 20001.
     */
    private static ChatEntry changeNotify(long seq, String data) {
        ChatEntry entry = new ChatEntry();
        entry.setGroupId(20001L);
        entry.setSequenceId(seq);
        entry.setId(300 + seq);
        entry.setPayloadType(ChatEntry.PayloadType.CHANGE_NOTIFY);
        entry.setAttachment("{\"mData\":" + org.json.JSONObject.quote(data) + "}");
        return entry;
    }

    @Test
    public void oneToOneChangeNoticesAreReadByTypeAndFollowARename() throws Exception {
        // Notice 1 holds g_i, and notice 2 holds u_u set to 7. Only notice 2 is checked after
        // updateAttachment for uin 7 sets u_n.
        open(9105L).createP2pChatEntry(changeNotify(1L, "{\"g_i\":5}"));
        storage.createP2pChatEntry(changeNotify(2L, "{\"u_u\":\"7\"}"));
        storage.updateAttachment(7L, "u_n", "Dr Wang");

        // The payload type's ordinal is the query key. With start key Long.MAX_VALUE and limit 10,
        // both notices come back newest first.
        List<ChatEntry> read = storage.getP2PChatEntryByPayloadType(
                ChatEntry.PayloadType.CHANGE_NOTIFY.ordinal(), Long.MAX_VALUE, 10);
        assertEquals(Arrays.asList(2L, 1L), seqs(read));
        assertEquals(20001L, read.get(0).getGroupId());
        String renamed = new org.json.JSONObject(read.get(0).getAttachment()).getString("mData");
        assertEquals("Dr Wang", new org.json.JSONObject(renamed).getString("u_n"));
    }

    @Test
    public void aClosedDatabaseOpensAgainForTheSameUser() {
        open(9106L).saveUser(user(7L, "Dr Li", "u1"));
        // After closing, the next two calls run with no open database. The test requires only that
        // they don't throw and that reopening still finds the user saved earlier.
        storage.closeDatabase();
        storage.updateGroupMember(58L, Arrays.asList(member(7L, 1, 0, 0)), true);   // no database: no write
        storage.updateGroupMemberTime(58L, 7L, 100L, -1L);
        open(9106L);
        assertEquals("Dr Li", storage.getUserInCache(7L).getNickname());
    }
}
