/*
 * Delegates to ChatStorage.instance() and returns whatever that call returns.
 */
package com.lannozo.superapp4doctor.data;

public class ChatStorageWrapper {
    public static ChatStorage instance() {
        return ChatStorage.instance();
    }
}
