package com.lannozo.superapp4doctor.ui.MedicalRecord;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Long-press menu: a dark horizontal bar of text items in a PopupWindow. Items are added once with
 * addItem, switched on and off with showItem, and shown with showMenu, in the order they were
 * added. Only visible items are shown, and nothing is shown when none is visible.
 *
 * Tapping an item closes the menu and calls the item's listener with the item id and the Bundle
 * given to showMenu. A touch outside closes the menu without a call.
 */
public class PopupMenu {

    private static final int BACKGROUND_COLOR = 0xEE333333;
    private static final int DIVIDER_COLOR = 0x33FFFFFF;
    private static final int CORNER_DIP = 4;
    private static final int ITEM_PADDING_H_DIP = 14;
    private static final int ITEM_PADDING_V_DIP = 10;
    private static final int ITEM_TEXT_SP = 14;

    private PopupWindow.OnDismissListener mOnDismissListener;
    private final Map<Long, MenuItem> mItems = new LinkedHashMap<Long, MenuItem>();
    private PopupWindow mPopupWindow;

    public interface OnPopupMenuListener {
        void onClick(long id, Bundle info);
    }

    private static class MenuItem {
        long mId;
        String mText;
        boolean mVisible;
        OnPopupMenuListener mListener;
    }

    public PopupMenu() {
    }

    /**
     * context is not kept: the menu's views are built at showMenu with the anchor's context,
     * which belongs to a window, so the application context is fine here. dismissListener, which
     * may be null, is told whenever the menu closes.
     */
    public void init(Context context, PopupWindow.OnDismissListener dismissListener) {
        mOnDismissListener = dismissListener;
    }

    /**
     * Adds an item at the end, or replaces the one with the same id in its place.
     */
    public void addItem(long id, String text, boolean visible, OnPopupMenuListener listener) {
        MenuItem item = new MenuItem();
        item.mId = id;
        item.mText = text;
        item.mVisible = visible;
        item.mListener = listener;
        mItems.put(id, item);
    }

    /**
     * Takes effect at the next showMenu. Unknown ids are ignored.
     */
    public void showItem(long id, boolean visible) {
        MenuItem item = mItems.get(id);
        if (item != null) {
            item.mVisible = visible;
        }
    }

    /**
     * Shows the visible items centred above anchor, or below it when there is no room above, or
     * over its middle when it fills the screen. info is handed to the clicked item's listener.
     * A menu already open is closed first. Nothing is shown while anchor is not in a window.
     */
    public void showMenu(View anchor, final Bundle info) {
        if (anchor == null || anchor.getWindowToken() == null) {
            return;
        }
        dismiss();
        List<MenuItem> visibleItems = new ArrayList<MenuItem>();
        for (MenuItem item : mItems.values()) {
            if (item.mVisible) {
                visibleItems.add(item);
            }
        }
        if (visibleItems.isEmpty()) {
            return;
        }

        Context context = anchor.getContext();
        View content = createContentView(context, visibleItems, info);
        final PopupWindow popupWindow = new PopupWindow(content,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        // A background, even a transparent one, lets a touch outside close the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mPopupWindow == popupWindow) {
                    mPopupWindow = null;
                }
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss();
                }
            }
        });
        mPopupWindow = popupWindow;

        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect frame = new Rect();
        anchor.getWindowVisibleDisplayFrame(frame);
        if (frame.isEmpty()) {
            frame.set(0, 0, anchor.getRootView().getWidth(), anchor.getRootView().getHeight());
        }

        int x = location[0] + (anchor.getWidth() - width) / 2;
        x = Math.max(frame.left, Math.min(x, frame.right - width));
        int y;
        if (location[1] - height >= frame.top) {
            y = location[1] - height;
        } else if (location[1] + anchor.getHeight() + height <= frame.bottom) {
            y = location[1] + anchor.getHeight();
        } else {
            int top = Math.max(location[1], frame.top);
            int bottom = Math.min(location[1] + anchor.getHeight(), frame.bottom);
            y = top + (bottom - top - height) / 2;
        }
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    private void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        mPopupWindow = null;
    }

    private View createContentView(Context context, List<MenuItem> items, final Bundle info) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(BACKGROUND_COLOR);
        background.setCornerRadius(dip2px(context, CORNER_DIP));
        bar.setBackgroundDrawable(background);

        int paddingH = dip2px(context, ITEM_PADDING_H_DIP);
        int paddingV = dip2px(context, ITEM_PADDING_V_DIP);
        for (int i = 0; i < items.size(); i++) {
            final MenuItem item = items.get(i);
            if (i > 0) {
                View divider = new View(context);
                divider.setBackgroundColor(DIVIDER_COLOR);
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(1,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                dividerParams.topMargin = paddingV / 2;
                dividerParams.bottomMargin = paddingV / 2;
                bar.addView(divider, dividerParams);
            }
            TextView text = new TextView(context);
            text.setText(item.mText);
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, ITEM_TEXT_SP);
            text.setSingleLine(true);
            text.setGravity(Gravity.CENTER);
            text.setPadding(paddingH, paddingV, paddingH, paddingV);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (item.mListener != null) {
                        item.mListener.onClick(item.mId, info);
                    }
                }
            });
            bar.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return bar;
    }

    private static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
