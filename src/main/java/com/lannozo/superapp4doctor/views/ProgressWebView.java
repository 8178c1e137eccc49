package com.lannozo.superapp4doctor.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * WebView with a thin horizontal progress bar along its top edge. The bar follows page loading and
 * hides itself at 100%. Progress comes from the WebChromeClient this view installs, so a client
 * set later through setWebChromeClient replaces it and the bar stops moving.
 */
@SuppressWarnings("deprecation")
public class ProgressWebView extends WebView {

    private static final int PROGRESS_HEIGHT_DIP = 3;
    private static final int PROGRESS_COLOR = 0xFF2E9BF0;
    private static final int MAX_PROGRESS = 100;

    private ProgressBar mProgressBar;

    public ProgressWebView(Context context) {
        super(context);
        init(context);
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setMax(MAX_PROGRESS);
        mProgressBar.setProgressDrawable(createProgressDrawable());
        mProgressBar.setVisibility(View.GONE);
        int height = (int) (PROGRESS_HEIGHT_DIP * context.getResources().getDisplayMetrics().density + 0.5f);
        addView(mProgressBar, new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.MATCH_PARENT, height, 0, 0));
        setWebChromeClient(new ProgressChromeClient());
    }

    private static Drawable createProgressDrawable() {
        ClipDrawable progress = new ClipDrawable(new ColorDrawable(PROGRESS_COLOR), Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT), progress});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }

    /**
     * Shows the bar at the given percentage, or hides it once loading reaches 100%.
     */
    private void updateProgress(int newProgress) {
        if (newProgress >= MAX_PROGRESS) {
            mProgressBar.setVisibility(View.GONE);
        } else {
            if (mProgressBar.getVisibility() != View.VISIBLE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            mProgressBar.setProgress(newProgress);
        }
    }

    /**
     * AbsoluteLayout positions scroll with the page, so the bar is moved back to the top of the
     * visible area.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (mProgressBar != null) {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) mProgressBar.getLayoutParams();
            lp.x = l;
            lp.y = t;
            mProgressBar.setLayoutParams(lp);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            updateProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }
}
