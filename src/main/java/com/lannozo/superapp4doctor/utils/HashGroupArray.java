/*
 * Keeps a list of groups unique by id through a parallel id set checked in add, and renames every
 * stored group whose id matches a given one.
 */
package com.lannozo.superapp4doctor.utils;

import com.lannozo.superapp4doctor.data.Group;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class HashGroupArray extends ArrayList<Group> {
    private final String TAG = HashGroupArray.class.getSimpleName();
    /**
     * Only add writes to it.
     */
    Set<Long> mIdMap = new HashSet<Long>();

    /**
     * Returns false for null or an already known id, leaving list and set unchanged.
     */
    @Override
    public boolean add(Group object) {
        boolean result = false;
        if (null != object) {
            boolean exist = isGroupExist(object);
            if (!exist) {
                super.add(object);
                mIdMap.add(object.getId());
            }
            result = !exist;
        }
        return result;
    }

    public boolean isGroupExist(Group group) {
        return mIdMap.contains(group.getId());
    }

    public void updateGroup(Group group) {
        for (Iterator<Group> conversations = iterator(); conversations.hasNext(); ) {
            Group groupEntry = conversations.next();
            if (groupEntry.getId() == group.getId()) {
                groupEntry.setName(group.getName());
            }
        }
    }
}
