/*
 * Contract for screens that can set a title and manage a progress dialog.
 */
package com.tencent.qhcommlib.ui;

public interface CommonActivity {

	void setTitle(CharSequence title);
	void showProgressDialog(String msg);
	void cancelProgressDialog();
	boolean isProgressDialogShowing();

}
