/*
 * Shows the team-choice screen and leads on to team creation. onCreate sets toolbar defaults in
 * initToolBar, then prepareView adjusts them by the from_my_team extra: a back button in one case,
 * a skip link to MainActivity in the other. The username extra is passed unchanged to
 * CreateDoctorTeamActivity.
 */
package com.lannozo.superapp4doctor.ui.TeamManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;

public class ChooseDoctorTeamActivity extends BaseActivity {
	
	/**
	 * Gets its context and view binding in initToolBar, which onCreate runs before prepareView
	 * applies its branch settings.
	 */
	CToolBarHelper mRigthTextToolBar =new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_doctor_team);
		initToolBar();
		//取from_my_team参数，看是在哪个地方调用，进行不同的操作
		prepareView();
	}

	private void prepareView() {
		// The extra defaults to false, so a launch without it takes the skip branch.
		boolean fromMyTeamClick = getIntent().getBooleanExtra("from_my_team", false);
		if (fromMyTeamClick) {
			//返回
			mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChooseDoctorTeamActivity.this.finish();
				}
			});
			// The right text set to next in initToolBar is hidden here. INVISIBLE keeps the
			// welcome text's layout space, unlike GONE.
			mRigthTextToolBar.setRightTextVisable(View.GONE);
			((TextView)findViewById(R.id.welcome_text)).setVisibility(View.INVISIBLE);
		} else {
			//不显示返回按钮
			mRigthTextToolBar.setLeftButtonVisible(View.GONE);
			//进入从跳过开始的流程
			mRigthTextToolBar.setRightTextVisable(View.VISIBLE);
			mRigthTextToolBar.setRightText(R.string.skip);
			// Skipping opens MainActivity and finishes this screen, so back from the main screen
			// does not return here.
			mRigthTextToolBar.setRightTextClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ChooseDoctorTeamActivity.this, MainActivity.class);
					startActivity(intent);
					ChooseDoctorTeamActivity.this.finish();
				}
			});
		}
		
		// Both branches wire this button. A missing username extra is forwarded as null.
		Button createTeamButton = (Button)findViewById(R.id.btn_create_team);
		createTeamButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChooseDoctorTeamActivity.this, CreateDoctorTeamActivity.class);
				intent.putExtra("username", getIntent().getStringExtra("username"));
				startActivity(intent);
			}
		});
	}
	
	private void initToolBar(){
		mRigthTextToolBar.setContext(this);
		mRigthTextToolBar.initViewControl();
		mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
			
		});
		mRigthTextToolBar.setTitle(R.string.my_team);
		mRigthTextToolBar.setRightTextVisable(View.VISIBLE);
		mRigthTextToolBar.setRightText(R.string.next);
	}

	@Override
	public String getActiveShortName() {
		return "choose_dr_team";
	}
	
	/**
	 * Every finish call, from the back button or skip, plays the same slide-out animation pair.
	 */
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}
}
