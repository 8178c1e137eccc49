/*
 * Declares an abstract list adapter whose subclasses must implement setScrollState to react to
 * scroll state changes of their AbsListView.
 */
package com.lannozo.superapp4doctor.ui.Contact.adapter;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

public abstract class BaseContactAdapter extends BaseAdapter{
	/**
	 * ListView滑动监听
	 * @param lView
	 * @param scrollState
	 */
	public abstract void setScrollState(AbsListView lView,int scrollState);
}
