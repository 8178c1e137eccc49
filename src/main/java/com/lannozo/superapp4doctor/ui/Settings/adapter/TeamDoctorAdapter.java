/*
 * Fills each row of a team-doctor list. Rows are recycled through a ViewHolder kept in the view's
 * tag. The name and title come from a UserInfoController per doctor, the badges from the list item
 * itself, and the avatar from the stored logo or a default drawable. For doctors who are
 * strangers, the row shows either an add button or a sending label, chosen by a SharedPreferences
 * flag keyed by the current user and the doctor. The add button calls back into
 * MyTeamListActivity, which the constructor requires as the context.
 */
package com.lannozo.superapp4doctor.ui.Settings.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.adapter.BaseListAdapter;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.controller.UserInfoController;
import com.lannozo.superapp4doctor.data.CTeamDoctorInfo;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.ui.Settings.MyTeamListActivity;
import com.lannozo.superapp4doctor.utils.ContactsManager;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

public class TeamDoctorAdapter extends BaseListAdapter<CTeamDoctorInfo> {

	private LayoutInflater mLayoutInflater;
	/**
	 * Set by casting the constructor's context, so a context that is not MyTeamListActivity throws
	 * ClassCastException at construction.
	 */
	private MyTeamListActivity mTeamActivity;
	/**
	 * A res-scheme Uri whose path is the default head drawable's resource id.
	 */
	private Uri mDefaultHeadUri;
	private static final String mSharedPreference = "com.lannozo.superapp4doctor.MyTeamListActivity";
	/**
	 * Read once in the constructor and used in every preference key this adapter builds.
	 */
	private long selfUin;
	
	public TeamDoctorAdapter( Context context ) {
		super(context);
		
		mTeamActivity = (MyTeamListActivity)context;
		mLayoutInflater = LayoutInflater.from(context);
		  
		mDefaultHeadUri = new Uri.Builder()  
        .scheme("res")  
        .path(String.valueOf(R.drawable.default_head_normal))  
        .build();  
		
		selfUin = LocalStorage.getCurUin();
	}
	  
	@Override
	public View getView( final int position, View convertView, ViewGroup parent ) {
		ViewHolder viewHolder = null;
		View view = null;
		// Only a new row inflates the layout and looks up its views; a recycled row reuses the
		// holder from its tag.
		if( convertView == null ) {
			view = mLayoutInflater.inflate( R.layout.settings_myteam_data_item, parent, false );
			
			viewHolder = new ViewHolder();

			viewHolder.mTvName = (TextView) view.findViewById(R.id.tv_name);
			viewHolder.mTvDoctorTitle = (TextView) view.findViewById(R.id.tv_academic_title);
			// The title view is hidden when the row is created, and getView never makes it visible
			// again.
			viewHolder.mTvDoctorTitle.setVisibility(View.GONE);
			
			viewHolder.mIvLabelAdmin = (ImageView)view.findViewById(R.id.iv_label_admin);
			viewHolder.mIvLabelService = (ImageView)view.findViewById(R.id.iv_label_service);
			
			viewHolder.icon = (FrescoImageView) view.findViewById(R.id.item_image);
			
			viewHolder.mBtnAddNewFriend = (Button)(view.findViewById(R.id.add_new_friend));
			viewHolder.mTVSending = (TextView)(view.findViewById(R.id.sending));
		
			view.setTag(viewHolder);
		}
		else {
			view = convertView;
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		CTeamDoctorInfo item = getItem(position);
		if (item == null) {
			return null;
		}
		
		// A new controller is made on every bind. If it needs a network load, an async load is
		// started and the row is filled at once with whatever the controller holds now.
		final UserInfoController userInfoController = new UserInfoController(item.getmDocUin());
		if (userInfoController.isNeedNetwrokLoad()) {
			userInfoController.asynLoadMineDetail();
		}
		
		viewHolder.mTvName.setText(userInfoController.getName());
		// Cleared first so a recycled row does not keep the previous doctor's title; it is set
		// again only when the title is non-empty.
		viewHolder.mTvDoctorTitle.setText("");
		User user = userInfoController.getUser();
		if (user != null) {
			UserCompany userCompany = user.getUserCompany();
			if (userCompany != null
					&& (!TextUtils.isEmpty(userCompany.getDoctorHospital())
							|| !TextUtils.isEmpty(userCompany.getDoctorOffice()) || !TextUtils.isEmpty(userCompany
							.getDoctorTitle()))) {
				StringBuilder mStringBuilder = new StringBuilder(userCompany.getDoctorHospital() == null ? "" : userCompany.getDoctorHospital());
				if (!TextUtils.isEmpty(userCompany.getDoctorOffice())) {
					mStringBuilder.append( "/" ).append(userCompany.getDoctorOffice());
				}
				if (!TextUtils.isEmpty(userCompany.getDoctorTitle())) {
					viewHolder.mTvDoctorTitle.setText(userCompany.getDoctorTitle());
				}
			}
		}
		// The badges come from the team's list, so a recycled row gets them whether or not the
		// doctor's user info has loaded.
		int identify = item.getmIdentifyType();
		viewHolder.mIvLabelAdmin.setVisibility(1 == identify || 2 == identify ? View.VISIBLE : View.GONE);
		viewHolder.mIvLabelService.setVisibility(1 == item.getmIsCustomService() ? View.VISIBLE : View.GONE);
		
		// The default head is used unless a user exists and a logo is stored for that user's id.
		boolean needDefaultHead = true;
		if (user != null) {
			if (User.isLogoExist(user.getId())) {
				viewHolder.icon.setImageURI(User.getLogoUri(user.getId()));
				needDefaultHead = false;
			}
		}
		
		if (needDefaultHead) {
			viewHolder.icon.setImageURI(mDefaultHeadUri); 	
		}
		
		final long uin = item.getmDocUin();
		// Only strangers get the add button or the sending label; any other relationship hides
		// both.
		if (ContactsManager.RELATION_STRANGER == ContactsManager.getInstance().getRelationship(uin)) {
			SharedPreferences sp = mTeamActivity.getSharedPreferences(mSharedPreference, 0);
			// The key joins the two ids with no separator; for example selfUin 100 and uin 200
			// give "sending_status100200". A missing key reads as false, which shows the add
			// button.
			boolean sending = sp.getBoolean("sending_status" + selfUin + uin, false);
			if (sending) {
				viewHolder.mTVSending.setVisibility(View.VISIBLE);
				viewHolder.mBtnAddNewFriend.setVisibility(View.GONE);
			}else{
				viewHolder.mBtnAddNewFriend.setVisibility(View.VISIBLE);
				viewHolder.mTVSending.setVisibility(View.GONE);
				
				// The listener is attached only in this branch and captures this row's uin, so
				// each click asks for the doctor bound at that time.
				viewHolder.mBtnAddNewFriend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startAddFriendVerify(uin);
					}
				});
			}
		} else {
			viewHolder.mBtnAddNewFriend.setVisibility(View.GONE);
			viewHolder.mTVSending.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	private void startAddFriendVerify(long nToUin){
		// The field is set in the constructor, so this check only matters if it is cleared
		// elsewhere.
		if (mTeamActivity != null) {
			mTeamActivity.startAddTeamMember(nToUin);
		}
	}
	
	private final class ViewHolder {		
		TextView mTvName;
		TextView mTvDoctorTitle;
		ImageView mIvLabelAdmin;
		ImageView mIvLabelService;
		
		FrescoImageView icon;
		Button mBtnAddNewFriend;
		TextView mTVSending;
	}	  
}
