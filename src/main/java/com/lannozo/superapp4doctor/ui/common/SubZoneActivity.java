/*
 * Shows one level of a cached zone tree and drills down as the user picks entries. The launching
 * intent carries the names chosen so far under "zone", and getZoneItemList walks that path from
 * the static root list to find the children shown here. Picking an entry with sub-zones starts
 * another SubZoneActivity with the path extended by one name. Picking a leaf starts ZoneActivity
 * with FLAG_ACTIVITY_CLEAR_TOP and the full path, so an existing ZoneActivity in the task is
 * brought back and the activities above it are cleared.
 */
package com.lannozo.superapp4doctor.ui.common;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ListView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.adapters.ZoneAdapter;
import com.lannozo.superapp4doctor.data.ZoneItem;
import com.lannozo.superapp4doctor.utils.ZoneManager;

import java.util.ArrayList;
import java.util.List;

public class SubZoneActivity extends ActionBarActivity implements ZoneAdapter.OnSelectAddressListener {
	
	private List<ZoneItem> mItemList = new ArrayList<ZoneItem>();
	private ZoneAdapter mAdapter;
	private ArrayList<String> mCurrentZone;
	/**
	 * Static, so all instances of this class share it. setGlobalItemList reloads it in each
	 * onCreate before getIntentData reads it.
	 */
	private static List<ZoneItem> mGlobalItemList;
	CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_zone);
		initToolbar();
		// Must run before getIntentData, which walks mGlobalItemList.
		setGlobalItemList();
		getIntentData();
		
		mAdapter = new ZoneAdapter(this, mItemList, this);
		ListView lvZone = (ListView) findViewById(R.id.lv_zone);
		lvZone.setAdapter(mAdapter);
	}
	
	private void initToolbar() {
		mRigthTextToolBar.setContext(this);
		mRigthTextToolBar.initViewControl();
		mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mRigthTextToolBar.setTitle(R.string.zone);
	}

	
	private void getIntentData() {
		mCurrentZone = getIntent().getStringArrayListExtra("zone");
		// A missing path yields the root list. A name that matches nothing at some level yields
		// null, and that null is what the adapter receives.
		mItemList = getZoneItemList(mCurrentZone);
	}
	
	private void setGlobalItemList() {
		mGlobalItemList = ZoneManager.instance().getCacheZoneItemList(this);
	}

	
	private static List<ZoneItem> getZoneItemList(List<String> zone) {
		if (zone == null) {
			return mGlobalItemList;
		}

		// The path is copied because the two-argument overload removes names from the list it is
		// given; the copy keeps mCurrentZone intact for appendZone.
		List<String> zoneTemp = new ArrayList<String>();
		for (String string : zone) {
			zoneTemp.add(string);
		}
		
		return getZoneItemList(mGlobalItemList, zoneTemp);
	}
	
	// Walks down the zone tree along the path; consumes zoneList
	private static List<ZoneItem> getZoneItemList(List<ZoneItem> parentItemList,
			List<String> zoneList) {
		if ((zoneList == null) || (zoneList.size() == 0)) {
			return parentItemList;
		}
		// For path [A, B], A is found in the root and removed, the walk recurses into A's
		// sub-zones with [B], B is found, and recursing with [] returns B's sub-zones.
		String zone = zoneList.get(0);

		List<ZoneItem> subZoneItems = null;
		if (null != parentItemList) {
			for (ZoneItem item : parentItemList) {
				if (item.getZone().equals(zone)) {
					zoneList.remove(0);
					subZoneItems = getZoneItemList(item.getSubZone(), zoneList);
					break;
				}
			}
		}

		// Stays null when the parent list is null or has no item with this name.
		return subZoneItems;
	}

	private ArrayList<String> appendZone(String zone) {
		ArrayList<String> tempZone = null;
		
		if(mCurrentZone == null) {
			tempZone = new ArrayList<String>();
			tempZone.add(zone);
		} else {
			// Cloning leaves this activity's own path unchanged. For path [A] and a pick of B, the
			// result is [A, B].
			tempZone = (ArrayList<String>) mCurrentZone.clone();
			tempZone.add(zone);
		}
		
		return tempZone;
	}

	@Override
	public void onSelectAddress(int position) {
		ZoneItem item = mItemList.get(position);
		Intent intent;
		
		if(item.hasSubZone()) {
			// Copying the current intent keeps any extras from the first launch, with "zone"
			// replaced by the longer path.
			intent = new Intent(getIntent());
			intent.setComponent(new ComponentName(this, SubZoneActivity.class));
			intent.putExtra("zone", appendZone(item.getZone()));
			startActivity(intent);
		} else {
			intent = new Intent(this, ZoneActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("zone", appendZone(item.getZone()));
			startActivity(intent);
		}
	}
}
