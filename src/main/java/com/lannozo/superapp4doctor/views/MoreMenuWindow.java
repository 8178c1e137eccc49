/*
 * Shows a popup menu with two text items, btn_start_discuss and btn_add_new_friend, either of
 * which can be hidden at construction. createRootView inflates the layout and wires both items to
 * the single click listener passed in, so that listener has to tell the items apart by view id.
 * The constructor then sizes the popup to its content, gives it a transparent background and makes
 * it focusable.
 */
package com.lannozo.superapp4doctor.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;

public class MoreMenuWindow extends PopupWindow {

    private Context mContext;
    private View.OnClickListener mListener;
    private boolean mIsHideMenuItemCreateDiscuss;
    private boolean mIsHideMenuItemAddFriend;
    private View mRootView;

    public MoreMenuWindow(Context cxt, boolean isHideItemCreateDiscuss,
                          boolean isHideItemAddFriend, View.OnClickListener l) {
        super(cxt);
        mListener = l;
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
        mContext = cxt;
        mIsHideMenuItemCreateDiscuss = isHideItemCreateDiscuss;
        mIsHideMenuItemAddFriend = isHideItemAddFriend;
        // The flags and the listener are stored before this call because createRootView reads
        // them.
        mRootView = createRootView();
        setContentView(mRootView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setFocusable(true);
    }

    private View createRootView() {
        View rootView = View.inflate(mContext, R.layout.layout_msg_more_menu, null);
        TextView tvCreateDiscuss = (TextView)rootView.findViewById(R.id.btn_start_discuss);
        tvCreateDiscuss.setOnClickListener(mListener);
        ImageView imageDivide = (ImageView)rootView.findViewById(R.id.divide);
        TextView tvAddFriend = (TextView)rootView.findViewById(R.id.btn_add_new_friend);
        tvAddFriend.setOnClickListener(mListener);
        if (mIsHideMenuItemCreateDiscuss) {
            tvCreateDiscuss.setVisibility(View.GONE);
            // The divider is hidden whenever either item is hidden, so it shows only when both
            // items are visible.
            imageDivide.setVisibility(View.GONE);
        }
        if (mIsHideMenuItemAddFriend) {
            tvAddFriend.setVisibility(View.GONE);
            imageDivide.setVisibility(View.GONE);
        }
        return rootView;
    }
}
