package com.lannozo.superapp4doctor.data;

/**
 * The single "group info notice" row of the conversation list, built from the latest join group
 * application.
 */
public class GroupInfoNotice extends Conversation {

    /**
     * Always 3.
     */
    @Override
    public int getType() {
        return 3;
    }

}
