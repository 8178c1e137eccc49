package com.lannozo.superapp4doctor;

import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.plugins.TodoPluginManager;

public class HardCodeConfig {
    public static final long DOCTOR_CAI_SHOW_UIN = 143566801805234866L;
    public static long getHardCodeSelfTestGroupId() {
        return TodoPluginManager.getInstance().getSelfTestGroupID();
    }

    /**
     * Returns this member's nickname in the self-test group, or null when that group is not
     * cached, the uin is not a member, or the nickname is empty.
     */
    public static String getHardCodeGroupNick(long uin) {
        Group g = ChatStorageWrapper.instance().getGroupInCache(getHardCodeSelfTestGroupId());
        if (null != g) {
            GroupMember member = g.getSpecificMember(uin);
            if (null != member) {
                String nick = member.getNickName();
                if (!(null == nick || nick.equals(""))) {
                     return nick;
                }
            }
        }
        return null;
    }
}
