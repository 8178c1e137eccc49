/*
 * Centered dialog with no title bar that shows layout_menu_dialog at 80% of the screen width.
 */
package com.lannozo.superapp4doctor.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.lannozo.superapp4doctor.R;

public class MenuDialog extends Dialog {

	public MenuDialog(Activity context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because window features cannot be requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_menu_dialog);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		dialogWindow.setGravity(Gravity.CENTER);

		DisplayMetrics d = getContext().getResources().getDisplayMetrics(); // 获取屏幕宽、高用
		// On a 1080 px wide screen this gives 864 px.
		p.width = (int) (d.widthPixels * 0.8F); // 宽度设置为屏幕的0.8
		dialogWindow.setAttributes(p);
	}

}
