/*
 * Shows short messages and confirmation dialogs, and reads colours and pixel sizes from the
 * application resources. Both toast methods post to the main thread through ThreadUtils and share
 * one Toast field, so a new message cancels the one still showing. The confirmation dialog reports
 * the user's choice through EnsureListener and can only be closed by its two buttons.
 */
package com.lannozo.superapp4doctor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.lannozo.superapp4doctor.R;

/**
 * UI工具类，统一管理提示与确认对话框。
 */
@SuppressLint("NewApi")
public class UIUtils {
	/**
	 * Only touched inside runnables posted to the main thread, so the cancel-then-replace sequence
	 * is not interleaved.
	 */
	private static Toast mToast;

	public static final void toastShortMessage(final String message) {
		ThreadUtils.runOnMainThread(new Runnable() {

			@SuppressLint("ShowToast")
			public void run() {
				// Cancels the previous toast so messages replace each other instead of queuing.
				if (mToast != null) {
					mToast.cancel();
					mToast = null;
				}
				mToast = Toast.makeText(
						SupperAppDoctorUtils.APPLICATION_CONTEXT, message, Toast.LENGTH_SHORT);
				mToast.show();
			}
		});
	}
	public static final void toastLongMessage(final String message) {
		ThreadUtils.runOnMainThread(new Runnable() {
			@SuppressLint("ShowToast")
			public void run() {
				if (mToast != null) {
					mToast.cancel();
					mToast = null;
				}
				mToast = Toast.makeText(
						SupperAppDoctorUtils.APPLICATION_CONTEXT, message, Toast.LENGTH_LONG);
				mToast.show();
			}
		});
	}
	
	/**
	 * 确认对话框
	 * 
	 * @param context
	 *            Activity
	 * @param resId
	 *            消息
	 * @param listener
	 *            回调
	 */
	public static final void showEnsureDialog(Activity context,
			int resId, final EnsureListener listener) {
		// The text is resolved from the application context, then the string overload builds the
		// dialog. A destroyed activity gets no dialog and no callback.
		if (!context.isDestroyed()) {
			String text = SupperAppDoctorUtils.APPLICATION_CONTEXT.getString(resId);
			showEnsureDialog(context, text, listener);
		}
	}
	
	public static final void showEnsureDialog(Activity context,
			String text, final EnsureListener listener) {
		if (!context.isDestroyed()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(text);
			// The positive button calls sure() and the negative button calls cancel(), each before
			// dismissing. listener must therefore be non-null.
			builder.setPositiveButton(R.string.medical_save,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							listener.sure();
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.medical_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							listener.cancel();
							dialog.dismiss();
						}
					});
			// Back and outside taps are ignored, so the dialog ends only through a button and
			// exactly one callback runs.
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	public static int getColor(int id) {
		return SupperAppDoctorUtils.APPLICATION_CONTEXT.getResources().getColor(id);
	}
	
	/**
	 * Returns the dimension converted to whole pixels for the current display.
	 */
	public static int getPxSize(int id) {
		return SupperAppDoctorUtils.APPLICATION_CONTEXT.getResources().getDimensionPixelSize(id);
	}
	
	/**
	 * 确认对话框的回调方法
	 */
	public static interface EnsureListener {
		public void sure();

		public void cancel();
	}
}
