/*
 * Three-way comparison of two longs that returns -1, 0 or 1.
 */
package com.tencent.qhcommlib.utils;

public class CompareUtils {
	
	public static int compareLong(long first, long second){
		int result = 0;
		
		// Comparing directly avoids overflow: Long.MIN_VALUE minus 1 would wrap to a positive
		// value.
		if(first < second){
			result = -1;
		} else if(first > second){
			result = 1;
		}
		
		return result;
	}
}
