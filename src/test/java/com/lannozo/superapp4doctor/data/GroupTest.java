/*
 * Unit-tests Group's lookup of a member by uin and the uin list it derives for the group logo,
 * using plain objects only. The logo list leaves out members whose exit time is later than their
 * join time, orders the rest by join time, and keeps at most nine. It is computed from the member
 * map at each call, so changes made after inserting are reflected.
 */
package com.lannozo.superapp4doctor.data;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class GroupTest {

    private static GroupMember member(long uin, long joinTime, long exitTime) {
        GroupMember member = new GroupMember();
        member.setUin(uin);
        member.setJoinTime(joinTime);
        member.setExitTime(exitTime);
        return member;
    }

    @Test
    public void specificMemberIsFoundByUinAndNullWhenAbsent() {
        Group group = new Group();
        GroupMember member = member(7L, 100L, 0L);
        group.insertMember(member);

        assertSame(member, group.getSpecificMember(7L));
        assertNull(group.getSpecificMember(8L));
    }

    @Test
    public void logoUinsAreCurrentMembersByJoinTimeAtMostNine() {
        Group group = new Group();
        group.insertMember(member(30L, 300L, 0L));
        group.insertMember(member(10L, 100L, 0L));
        group.insertMember(member(20L, 200L, 250L));   // left the group
        for (long uin = 100L; uin < 110L; uin++) {
            group.insertMember(member(uin, 1000L + uin, 0L));
        }

        assertEquals(Arrays.asList(10L, 30L, 100L, 101L, 102L, 103L, 104L, 105L, 106L),
                group.getGroupLogoUinList());
    }

    @Test
    public void logoUinsFollowMembersChangedAfterwards() {
        Group group = new Group();
        group.insertMember(member(1L, 10L, 0L));
        // Putting directly into getMembers() skips insertMember, and member 1 exits only after
        // being inserted. Both changes must still show in the list.
        group.getMembers().put(2L, member(2L, 20L, 0L));
        group.getSpecificMember(1L).setExitTime(30L);

        assertEquals(Arrays.asList(2L), group.getGroupLogoUinList());
    }
}
