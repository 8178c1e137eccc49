/*
 * Looks up and configures a toolbar's title, back button and one right-side control inside an
 * Activity. The caller chooses the kind of right control in the constructor. setContext and then
 * initViewControl must run before any setter takes effect; until then the view fields are null and
 * the setters silently do nothing. Only the right-side view matching the type is looked up, so
 * setters for the other kind stay no-ops. String resource ids are resolved through the application
 * context, not the activity.
 */
package com.lannozo.superapp4doctor.ui.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

public class CToolBarHelper {

	public enum ToolBarType {
		RIGHT_BUTTON,
		RIGHT_TEXT
		}
	
	private TextView mTextViewToolbarTitle;
	private ImageButton mBtnLeft;
	private ImageButton mBtnRight;
	private TextView mTextRight;
	Activity mContext;
	
	/**
	 * Read when the helper is constructed, so it holds whatever that static field contains at that
	 * moment.
	 */
	Context mAppContext = SupperAppDoctorUtils.APPLICATION_CONTEXT;
	ToolBarType mType;
	public  CToolBarHelper(ToolBarType type){
		mType = type;
	}
	
	public void setContext(Activity context){
		mContext = context;
	}
	
	public void initViewControl(){
		mTextViewToolbarTitle = (TextView)mContext.findViewById(R.id.toolbar_title);
		mBtnLeft = (ImageButton) mContext.findViewById(R.id.go_back);
		initRightControl();
	}
	
	
	private void initRightControl(){
		// Only one of mBtnRight or mTextRight is ever assigned; mType decides which.
		switch (mType)
		{
		case RIGHT_BUTTON:
			mBtnRight = (ImageButton) mContext.findViewById(R.id.toolbar_right);
			break;
		case RIGHT_TEXT:
			mTextRight = (TextView)mContext.findViewById(R.id.toolbar_right_text);
			break;
		default:
			break;
		}	
	}
	
	public void setTitle(String title){
		if (mTextViewToolbarTitle != null){
			mTextViewToolbarTitle.setText(title);
		}
	}
	
	public void setTitle(int titleId){
		// Resolving the string needs no activity, but the title view must already be looked up by
		// initViewControl or nothing changes.
		setTitle(mAppContext.getString(titleId));
	}
	
	public void setLeftButtonVisible(int visible){
		if (mBtnLeft != null){
			mBtnLeft.setVisibility(visible);
		}
	}
	
	public void setLeftButtonResourceId(int resourceId){
		if (mBtnLeft != null){
			mBtnLeft.setImageResource(resourceId);
		}
	}
	
	public void setLeftButtonClickListener(View.OnClickListener clickListener){
		// A null listener is ignored, so an existing listener cannot be cleared here. The
		// right-button setter, by contrast, passes null through.
		if (mBtnLeft != null && clickListener != null){
			mBtnLeft.setOnClickListener(clickListener);
		}
	}
	
	public void setRightButtonVisible(int visible){
		if (mBtnRight != null){
			mBtnRight.setVisibility(visible);
		}
	}
	
	public void setRightButtonResourceId(int resourceId){
		if (mBtnRight != null){
			mBtnRight.setImageResource(resourceId);
		}
	}
	
	public void setRightButtonClickListener(View.OnClickListener clickListener){
		if (mBtnRight != null){
			mBtnRight.setOnClickListener(clickListener);
			}
	}

	public void setRightText(String text){
		if (mTextRight != null){
			mTextRight.setText(text);
		}
	}

	public void setRightText(int textId){
		if (mTextRight != null){
			mTextRight.setText(mAppContext.getString(textId));
		}
	}

	public void setRightTextColor(int color){
		if (mTextRight != null){
			mTextRight.setTextColor(color);
		}
	}

	public void setRightTextVisable(int visable){
		if (mTextRight != null){
			mTextRight.setVisibility(visable);
		}
	}
	/**
	 * Returns null unless the type is RIGHT_TEXT and initViewControl has run.
	 */
	public TextView getRightTextControl(){
		return mTextRight;
	}
	public void setRightTextClickListener(View.OnClickListener clickListener){
		if (mTextRight != null && clickListener != null){
			mTextRight.setOnClickListener(clickListener);
		}
	}
	
}
