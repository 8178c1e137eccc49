/*
 * Shown after a team is created. Lets the doctor send a member invitation through
 * WXNativeSDKWrapper, or leave for MainActivity with the do-not-invite text. It reads username,
 * team_id and team_name from the starting intent.
 */
package com.lannozo.superapp4doctor.ui.TeamManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.WXNativeSDKWrapper;

public class CreateDoctorTeamSuccessActivity extends BaseActivity {
	CToolBarHelper mRigthTextToolBar =new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_doctor_team_success);
		initToolBar();
		Button inviteButton = (Button)findViewById(R.id.btn_invite_member);
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userName = getIntent().getStringExtra("username");
				// Falls back to the stored nickname when no username extra was passed.
				if (userName == null) {	
					userName = SupperAppDoctorUtils.getNickName();
				}
				// A missing team_id becomes 0. The last argument tags this screen as the source of
				// the invitation.
				WXNativeSDKWrapper.sendTeamMemberInvitation(
						CreateDoctorTeamSuccessActivity.this, userName, 
						getIntent().getLongExtra("team_id", 0), getIntent().getStringExtra("team_name"), 
						"from_create_team");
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
		mRigthTextToolBar.setTitle(R.string.create_team);
		mRigthTextToolBar.setRightTextVisable(View.VISIBLE);
		mRigthTextToolBar.setRightText(R.string.do_not_invite);
		mRigthTextToolBar.setRightTextClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Inviting does not close this screen. Leaving goes only through this action,
				// which opens MainActivity and finishes.
				Intent intent = new Intent(CreateDoctorTeamSuccessActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		// Hidden after its listener is set, so the toolbar offers no way back to the creation
		// form.
		mRigthTextToolBar.setLeftButtonVisible(View.GONE);
	}

	@Override
	public String getActiveShortName() {
		return "create_dr_team_succ";
	}
	
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}
}
