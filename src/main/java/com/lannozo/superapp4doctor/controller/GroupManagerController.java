/*
 * Keeps a context and a channel, which must also be an Activity, both given in the constructor; it
 * defines no other behavior.
 */
package com.lannozo.superapp4doctor.controller;

import android.app.Activity;
import android.content.Context;

public class GroupManagerController {

	private Context mContext;

	private GroupManagerControllerChannel mGroupManagerControllerChannel;


	public <CHANNEL extends Activity & GroupManagerControllerChannel> GroupManagerController(Context context, CHANNEL channel) {
		mContext = context;
		mGroupManagerControllerChannel = channel;
	}


}
