/*
 * Debug logging stubs whose methods take a tag and message but do nothing.
 */
package com.lannozo.superapp4doctor.utils;

public class DbgLog
{
	public static void i(String Tag, String String) {
	}
	
	public static void d(String Tag, String String) {
	}
	
	public static void e(String Tag, String String) {
	}
}
