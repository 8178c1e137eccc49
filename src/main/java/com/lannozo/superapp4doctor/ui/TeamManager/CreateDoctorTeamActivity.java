/*
 * Collects a team name, checks it and asks NetManagerWrapper to create a team whose only member is
 * the current user's uin. A modal progress dialog covers the request. The response handler either
 * stores the new team id and moves to CreateDoctorTeamSuccessActivity, or shows a failure toast
 * and keeps the form open for another try. The username extra is carried through to the success
 * screen.
 */
package com.lannozo.superapp4doctor.ui.TeamManager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.CTeamInfo;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateDoctorTeamActivity  extends BaseActivity {
	private EditText mTvTeamName;
		/**
		 * Cannot be cancelled by the user, so it closes only through the dismiss calls in the
		 * response handler or after a failed return value.
		 */
		private ProgressDialog mProgressDialog;
		CToolBarHelper mRigthTextToolBar =new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_create_doctor_team);
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getResources().getString(R.string.please_wait));  
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mTvTeamName = (EditText)findViewById(R.id.team_name);
			initToolBar();
			mRigthTextToolBar.setRightTextClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
			    	// Input is trimmed first, so "  A  " becomes "A" and a name made only of
			    	// spaces counts as empty.
			    	String teamName = mTvTeamName.getText().toString().trim();
			    	if (teamName.equals("")) {
			    		Toast toast = Toast.makeText(CreateDoctorTeamActivity.this, getString(R.string.empty_input), Toast.LENGTH_SHORT);
			    		toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}
			    	// The limit counts UTF-16 chars, so 20 characters pass and 21 are rejected.
			    	// The same 20 is formatted into the message.
			    	if (teamName.length() > 20) {
			    		String toastText = String.format(getResources().getString(R.string.too_long_input), 20);
			    		Toast toast = Toast.makeText(CreateDoctorTeamActivity.this, toastText, Toast.LENGTH_SHORT);
			    		toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}
			    	NetManagerWrapper netManagerWrapper = NetManagerWrapper.instance();
			    	// The new team starts with one member, the current user's uin.
			    	List<Long> doctorList = new ArrayList<Long>();
			    	doctorList.add(netManagerWrapper.getUin());
			    	// Shown before the request is sent, so a quick reply finds the dialog already
			    	// open when it dismisses it.
			    	mProgressDialog.show();
			    	long ret = netManagerWrapper.createTeam(teamName, doctorList, new NetManagerResponseHandler() {
			    		@Override
			    		public void onCreateTeam(long lID, int Result,CTeamInfo teamInfo) {
			    			super.onCreateTeam(lID, Result, teamInfo);
			    			
			    			mProgressDialog.dismiss();
			    			if (ErrorCode.isResultSuccess(Result)) {
			    				// Stores the new team id, then clears cached team config for the
			    				// account so it is not reused for the new team.
			    				SupperAppDoctorUtils.setTeamId(teamInfo.getmTeamId());
			    				SupperAppDoctorUtils.clearTeamConfigData(SupperAppDoctorUtils.getAccountId());
    							Intent intent = new Intent(CreateDoctorTeamActivity.this, CreateDoctorTeamSuccessActivity.class);
    							// teamName is captured from the click scope. The success screen
    							// receives the name, the new id and the forwarded username.
    							intent.putExtra("username", getIntent().getStringExtra("username"));
    							intent.putExtra("team_name", teamName);
    							intent.putExtra("team_id", teamInfo.getmTeamId());
    							startActivity(intent);
    							// Finishing removes the form from the back stack, so back from the
    							// success screen skips it.
    							CreateDoctorTeamActivity.this.finish();
								return;
							} else {
									// On a failed result the form stays open with its text, so the
									// user can retry.
									Toast toast = Toast.makeText(CreateDoctorTeamActivity.this, getResources().getString(R.string.operation_failed), Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
									return;
								}
			    			}
			    	});
			    	// A failed return value from createTeam also dismisses the dialog here, so it
			    	// does not stay on screen.
			    	if (ErrorCode.isReturnFailed(ret)) {
			    		mProgressDialog.dismiss();
					}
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
			mRigthTextToolBar.setRightText(R.string.next);
		}

		@Override
		public String getActiveShortName() {
			return "create_dr_team";
		}
		
		public void finish() {
			super.finish();
			overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
		}
	}
