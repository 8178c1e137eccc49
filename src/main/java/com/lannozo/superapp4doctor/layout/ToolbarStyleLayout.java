/*
 * RelativeLayout subclass whose three constructors pass straight to the superclass, so it inflates
 * and lays out exactly like RelativeLayout; initialize has an empty body and changes nothing.
 */
package com.lannozo.superapp4doctor.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ToolbarStyleLayout extends RelativeLayout {
	private static final String TAG = ToolbarStyleLayout.class.getSimpleName();

	public ToolbarStyleLayout(Context context) {
		super(context);
		Context ct = getContext();
	}

	public ToolbarStyleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToolbarStyleLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void initialize() {
		
	}


}
