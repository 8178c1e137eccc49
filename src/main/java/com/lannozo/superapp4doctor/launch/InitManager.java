/*
 * Provides one eagerly created shared instance through getInstance and holds no state.
 */
package com.lannozo.superapp4doctor.launch;

public class InitManager {
	private static InitManager INSTANCE = new InitManager();
	
	public static InitManager getInstance(){
		return INSTANCE;
	}
	
}
