/*
 * Shows the single picture from the "pic_uri" extra in a PictureFragment with id 0 placed in
 * pic_layout. The toolbar title comes from the "title" extra, or R.string.picture when that is
 * absent. The delete button finishes with RESULT_OK and the action "pic.del.action".
 * TYPE_QUICK_VIEW hides the toolbar and makes a single tap close the viewer with a fade; in the
 * default type a tap toggles the toolbar.
 */
package com.lannozo.superapp4doctor.ui.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.fragments.PictureFragment;

public class PictureViewerActivity extends ActionBarActivity implements View.OnClickListener, PictureFragment.OnSingleTapPictureListener{
    private View mToolbar;
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_QUICK_VIEW = 1; //快速查看, 不能删除


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_viewer);
        
		// Assigned before initTitle, which may hide it.
		mToolbar = findViewById(R.id.tool_bar);
        ImageButton btnGoBack = (ImageButton)findViewById(R.id.go_back);
        btnGoBack.setImageDrawable(getResources().getDrawable(R.drawable.back_btn));
        btnGoBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
        initTitle();
        final Button btnDel = (Button)findViewById(R.id.del);
        btnDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDeletePicture();
			}
		});
        
         
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.pic_layout, PictureFragment.newInstance(getArgumentPicture(), 0L));
        transaction.commit();
    }
    
    private void initTitle() {
        TextView tvToolbarTitle =(TextView)findViewById(R.id.toolbar_title);
		// Quick view hides the whole toolbar, so the title is not set.
		if (getArgumentType() == TYPE_QUICK_VIEW) {
			mToolbar.setVisibility(View.GONE);
		} else {
			if (getArgumentTitle()==null) {
				tvToolbarTitle.setText(getResources().getString(R.string.picture));
			} else {
				tvToolbarTitle.setText(getArgumentTitle());
			}
		}
    }
    
    private void onDeletePicture() {
		Intent intentData = new Intent();
		// The action is the only sign of deletion; leaving by back returns the default
		// RESULT_CANCELED.
		intentData.setAction("pic.del.action");
		setResult(RESULT_OK, intentData);
		finish();
	}
    
    private Uri getArgumentPicture() {
    	return (Uri)getIntent().getParcelableExtra("pic_uri");
    }
    
	private String getArgumentTitle() {
		return getIntent().getStringExtra("title");
	}

	/**
	 * 获取需要显示的图片类型
	 */
	private int getArgumentType() {
		return getIntent().getIntExtra("type", TYPE_DEFAULT);
	}

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void updateToolbar() {
        if (mToolbar.getVisibility() == View.VISIBLE) {
            mToolbar.setVisibility(View.GONE);
        } else {
            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete:
                onDeletePicture();
        		break;
        }
    }

	@Override
	public void onSingleTapPictureListener() {
		if (getArgumentType() == TYPE_QUICK_VIEW) {
			finish();
			// Replaces the default close transition with a fade, called right after finish.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		} else {
			// Outside quick view, a tap shows or hides the toolbar instead of closing.
			this.updateToolbar();
		}
	}

}
