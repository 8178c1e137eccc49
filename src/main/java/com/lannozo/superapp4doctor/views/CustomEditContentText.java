/*
 * EditText that lets an outside listener take text context-menu actions such as cut, copy or paste
 * before the default handling runs.
 */
package com.lannozo.superapp4doctor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditContentText extends EditText {
	private final Context context;

	OnTextContextMenuItemListener mListener;

	public CustomEditContentText(Context context) {
		super(context);
		this.context = context;
	}

	public CustomEditContentText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public CustomEditContentText(Context context, AttributeSet attrs,
								 int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		// A listener that returns true consumes the action and the built-in behaviour is skipped;
		// false, or no listener, falls through to EditText.
		if (mListener != null && mListener.onTextContextMenuItem(id)) {
			return true;
		}
		return super.onTextContextMenuItem(id);
	}

	public void setOnTextContextMenuItemListener(OnTextContextMenuItemListener listener) {
		this.mListener = listener;
	}

	public interface OnTextContextMenuItemListener {
		public boolean onTextContextMenuItem(int id);
	}

}
