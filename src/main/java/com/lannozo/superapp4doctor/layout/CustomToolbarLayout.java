/*
 * RelativeLayout subclass whose three constructors pass straight to the superclass, so it inflates
 * and lays out exactly like RelativeLayout; initialize has an empty body and changes nothing.
 */
package com.lannozo.superapp4doctor.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomToolbarLayout extends RelativeLayout {
	
    private static final String TAG = CustomToolbarLayout.class.getSimpleName();

	public CustomToolbarLayout(Context context) {
		super(context);
		Context ct = getContext();
	}

	public CustomToolbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomToolbarLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void initialize() {
		
	}

}
