/*
 * Mutable pair of a color int and search text, stored and returned exactly as given with no
 * checks.
 */
package com.lannozo.superapp4doctor.data;

public class SearchConfig {
	private int 	mColor;
	private String  mSearchTxt;

	public void setColor(int nColor) {
		mColor = nColor;
	}

	public int getColor() {
		return mColor;
	}

	public void setSearchTxt(String strSearchTxt) {
		mSearchTxt = strSearchTxt;
	}

	public String getSearchTxt() {
		return mSearchTxt;
	}
}
