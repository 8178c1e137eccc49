/*
 * Marks a point-to-point conversation by overriding getType to return 1.
 */
package com.lannozo.superapp4doctor.data;

/**
 * 点对点会话
 *
 */
public class P2P extends Conversation {

    @Override
    public int getType() {
        return 1;
    }

}
