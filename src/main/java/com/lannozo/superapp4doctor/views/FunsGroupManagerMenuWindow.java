/*
 * Wrap-content popup holding the layout_funs_group_manager_menu view. Its rename and add buttons
 * both report to the one click listener passed in, which has to tell them apart by view id.
 */
package com.lannozo.superapp4doctor.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;

public class FunsGroupManagerMenuWindow extends PopupWindow{
	private Context mContext;
	private View mRootView;
	private View.OnClickListener mListener;

	public FunsGroupManagerMenuWindow(Context cxt, View.OnClickListener listener) {
		super(cxt);
		// mListener and mContext must be set before createRootView runs, because it inflates with
		// the context and attaches the listener to both buttons.
		mListener = listener;
		setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

		mContext = cxt;
		mRootView = createRootView();
		setContentView(mRootView);

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // A transparent background together with focusable lets the popup take focus and be
        // dismissed by touches outside it or by the back key.
        setBackgroundDrawable(new ColorDrawable(0));
        setFocusable(true);
	}

	private View createRootView() {
		View view = View.inflate(mContext, R.layout.layout_funs_group_manager_menu, null);
		TextView tvRename = (TextView) view.findViewById(R.id.btn_rename_funsgroup);
		tvRename.setOnClickListener(mListener);
		TextView tvAddFuns = (TextView) view.findViewById(R.id.btn_add_new_funs);
		tvAddFuns.setOnClickListener(mListener);

		return view;
	}
}
