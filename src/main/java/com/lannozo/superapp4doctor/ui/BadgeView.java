/*
 * Shows a count as a TextView on a red oval background. The view is hidden when the count is zero,
 * and a count longer than two characters is replaced with an ellipsis. Both constructors run the
 * same background setup.
 */
package com.lannozo.superapp4doctor.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class BadgeView extends TextView {

    private static final String DEFAULT_OVERLONG_TEXT = "...";
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#FFFF3728");
    /**
     * Default corner radius, in density independent pixels
     */
    private static final int DEFAULT_CORNER_RADIUS_DIP = 8;
    /** Longer counts are shown as the overlong text **/
    private static final int MAX_TEXT_LENGTH = 2;

    private ShapeDrawable mBadgeBackground;

    public BadgeView(Context context) {
        super(context);
        initialize();
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public void setBadgeText(long badgeCount) {
        // A zero count clears the text and makes the view invisible, which keeps its space in the
        // layout.
        if (badgeCount == 0) {
            setText("");
            setVisibility(View.INVISIBLE);
        } else {
            String text = Long.toString(badgeCount);
            // The length is that of the decimal string, so 99 shows "99", while 100 has three
            // characters and shows "..."; a negative count such as -5 shows as "-5".
            if (text.length() <= MAX_TEXT_LENGTH) {
                setText(text);
            } else {
                setText(DEFAULT_OVERLONG_TEXT);
            }
            setVisibility(VISIBLE);
        }
    }

    /**
     * Sets raw text without touching visibility, so a view hidden by a zero count stays hidden.
     */
    public void setBadgeText(String badgeText) {
        setText(badgeText);
    }

    /**
     * Initialize the {@link BadgeView}.
     */
    private void initialize() {
        mBadgeBackground = new ShapeDrawable(new OvalShape());
        mBadgeBackground.getPaint().setColor(DEFAULT_BADGE_COLOR);

        setBackgroundDrawable(mBadgeBackground);
    }
}
