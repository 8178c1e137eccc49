/*
 * Receives change notifications; onChangeNotify ignores each NotifyObject unless overridden.
 */
package com.lannozo.superapp4doctor.network;

import com.lannozo.superapp4doctor.data.NotifyObject;

public class NetManagerNotifyHandler
{
    public void onChangeNotify(NotifyObject object)
    {}
}
