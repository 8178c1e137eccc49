/*
 * Keeps a list of conversations unique by id, using a parallel set of ids so the duplicate check
 * in add and the existence checks are hash lookups rather than list scans. Names can be refreshed
 * in place for every entry with a matching id.
 */
package com.lannozo.superapp4doctor.utils;

import com.lannozo.superapp4doctor.data.Conversation;
import com.lannozo.superapp4doctor.data.Group;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class HashConversationArray extends ArrayList<Conversation> {
    private final String TAG = HashConversationArray.class.getSimpleName();
    /**
     * Stays in step with the list only through add and the remove overloads here.
     */
    Set<Long> mIdMap = new HashSet<Long>();

    @Override
    public boolean add(Conversation object) {
        boolean result = false;
        if (null != object) {
            boolean exist = isConversationExist(object);
            if (!exist) {
                super.add(object);
                mIdMap.add(object.getId());
            }
            result = !exist;
        }
        return result;
    }

    /**
     * Returns false when a match was removed and true when none existed or the argument is null.
     * The list removal goes through the inherited remove, while the set drops the conversation's
     * id.
     */
    public boolean remove(Conversation object) {
        boolean result = true;
        if (null != object) {
            boolean exist = isConversationExist(object);
            if (exist) {
                super.remove(object);
                mIdMap.remove(object.getId());
            }
            result = !exist;
        }
        return result;
    }

    /**
     * Removes only the first list entry with that id; id 0 is ignored and returns true.
     */
    public boolean remove(long id) {
        boolean result = true;
        if (0 != id) {
            boolean exist = isConversationExist(id);
            if (exist) {
                for (Iterator<Conversation> conversations = iterator(); conversations.hasNext(); ) {
                    Conversation conversationEntry = conversations.next();
                    if (conversationEntry.getId() == id) {
                        super.remove(conversationEntry);
                        break;
                    }
                }
                mIdMap.remove(id);
            }
            result = !exist;
        }
        return result;
    }

    public boolean isConversationExist(Conversation conversation) {
        return mIdMap.contains(conversation.getId());
    }

    public boolean isConversationExist(long id) {
        return mIdMap.contains(id);
    }

    /**
     * Besides the name, a matching group has its status reset to 0; updateConversationName below
     * leaves status alone.
     */
    public void updateConversation(Conversation conversation) {
        for (Iterator<Conversation> conversations = iterator(); conversations.hasNext(); ) {
            Conversation conversationEntry = conversations.next();
            if (conversationEntry.getId() == conversation.getId()) {
                conversationEntry.setName(conversation.getName());
                if (conversationEntry instanceof Group) {
                    ((Group)conversationEntry).setStatus(0);
                }
            }
        }
    }

    public void updateConversationName(Conversation conversation) {
        for (Iterator<Conversation> conversations = iterator(); conversations.hasNext(); ) {
            Conversation conversationEntry = conversations.next();
            if (conversationEntry.getId() == conversation.getId()) {
                conversationEntry.setName(conversation.getName());
            }
        }
    }
}
