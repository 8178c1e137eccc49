/*
 * Builds the whole dialog in code, with no layout file. The constructor runs init, which drops the
 * title bar and puts an indeterminate spinner above a message TextView in a vertical box with a
 * rounded, partly transparent dark background. init then clears the window background so only that
 * box shows. createDialog only wraps the constructor, and setMessage later changes the one message
 * view that init created.
 */
package com.lannozo.superapp4doctor.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;

/**
 * Modal progress dialog: a spinner with a message below it on a dark rounded box. It needs an
 * activity context. Back cancels it; a touch outside does not.
 */
public class CustomProgressDialog extends Dialog {

    /**
     * ARGB value: the high byte is alpha, so the box is a partly see-through black.
     */
    private static final int BOX_COLOR = 0xCC000000;
    private static final int BOX_CORNER_DIP = 8;
    private static final int BOX_PADDING_DIP = 20;
    private static final int BOX_MIN_WIDTH_DIP = 120;
    private static final int MESSAGE_TEXT_SP = 14;

    private TextView mMessageView;

    public CustomProgressDialog(Context context) {
        super(context);
        init(context);
    }

    /**
     * Creates the dialog with the default message; callers normally replace it with setMessage.
     */
    public static CustomProgressDialog createDialog(Context context) {
        return new CustomProgressDialog(context);
    }

    private void init(Context context) {
        // Window features must be requested before content is added, so this has to run before
        // setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int padding = dip2px(context, BOX_PADDING_DIP);
        box.setPadding(padding, padding, padding, padding);
        box.setMinimumWidth(dip2px(context, BOX_MIN_WIDTH_DIP));
        GradientDrawable background = new GradientDrawable();
        background.setColor(BOX_COLOR);
        background.setCornerRadius(dip2px(context, BOX_CORNER_DIP));
        box.setBackgroundDrawable(background);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        box.addView(spinner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mMessageView = new TextView(context);
        mMessageView.setTextColor(Color.WHITE);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, MESSAGE_TEXT_SP);
        mMessageView.setGravity(Gravity.CENTER);
        mMessageView.setText(R.string.views_progress_default_message);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dip2px(context, 12);
        box.addView(mMessageView, messageParams);

        setContentView(box);
        Window window = getWindow();
        // Without a transparent window background the dialog's default frame would show around the
        // box and hide its rounded corners.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Sets the text under the spinner. Null or empty hides the text line.
     */
    public void setMessage(String message) {
        mMessageView.setText(message);
        // TextUtils.isEmpty is true for both null and "", so either one hides the message line
        // instead of leaving an empty gap below the spinner.
        mMessageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    private static int dip2px(Context context, float dip) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 20 dip at density 2.625
        // gives 52.5, plus 0.5 is 53.0, so 53 instead of a truncated 52.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
