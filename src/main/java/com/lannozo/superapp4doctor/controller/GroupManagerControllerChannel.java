/*
 * Callback interface with one notification for joining a group, carrying no data.
 */
package com.lannozo.superapp4doctor.controller;

public interface GroupManagerControllerChannel {

	/***
	 * 加群成功
	 */
	void onJoinGroup();

}
