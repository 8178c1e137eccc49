/*
 * Lists the members of one group inside FunsGroupInfoActivity, rendering every row with the person
 * layout. Each bound row gets a click listener that asks the activity to open that user's info. It
 * also gets a long-click listener that shows a shared popup menu, whose single item removes the
 * user from the group through the activity's deleteFunsFromGroup. The open id travels from the
 * long-click to the menu callback in a Bundle under the key "ID". Rows are copied and sorted with
 * FunsListItem.compareTo.
 */
package com.lannozo.superapp4doctor.ui.FunsManager.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.adapter.BaseListenScrollAdapter;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.ui.FunsManager.FunsGroupInfoActivity;
import com.lannozo.superapp4doctor.ui.MedicalRecord.PopupMenu;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FunsGroupMemberAdapter extends BaseListenScrollAdapter {
    private static final String TAG = FunsGroupMemberAdapter.class.getSimpleName();
    /**
     * Menu item id passed to PopupMenu.addItem for the remove entry.
     */
    private static final int POPMENU_ITEM_DELETE = 1;
    private List<FunsListItem> mDataList = new ArrayList<FunsListItem>();
    private LayoutInflater mLayoutInflater;
    /**
     * Host activity that the click and remove actions call back into.
     */
    private FunsGroupInfoActivity mContext;
    private PopupMenu mPopupMenu;

    public FunsGroupMemberAdapter(Context context, List<FunsListItem> arrDataList) {

        // The context must be a FunsGroupInfoActivity. Any other context makes this cast throw
        // ClassCastException.
        mContext = (FunsGroupInfoActivity) context;
        mLayoutInflater = LayoutInflater.from(context);
        // The menu is built once per adapter, and the null check in initPopMenu keeps a repeated
        // call from re-creating it.
        initPopMenu();
        mDataList.clear();
        // arrDataList must be non-null, as addAll throws on null.
        mDataList.addAll(arrDataList);
        sortList(mDataList);
    }

    private void sortList(List<FunsListItem> dataList) {
        Collections.sort(dataList);
    }

    /**
     * A null argument leaves the list empty. The result is sorted, and then the ListView is told
     * to redraw.
     */
    public void setDataList(List<FunsListItem> dataList) {
        mDataList.clear();
        if (dataList != null) {
            mDataList.addAll(dataList);
        }
        sortList(mDataList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mDataList != null) {
            return mDataList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        if (mDataList != null) {
            return mDataList.get(i);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        if (mDataList != null) {
            return mDataList.get(i).hashCode();
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (mDataList.size() > position) {
            getItemViewType(position);
            FunsListItem item = mDataList.get(position);
            // Every row uses the person layout whatever its type. Positions past the end return
            // null.
            view = getFunsPersonView(convertView, item);
        }
        return view;
    }

    private View getFunsPersonView(View view, FunsListItem listItem) {
        View nRet = null;
        PersonViewHolder holder;
        if (view == null) {
            nRet = mLayoutInflater.inflate(R.layout.funsmanager_listview_group_funs_item, null);
            holder = new PersonViewHolder();
            holder.mTvName = (TextView) nRet.findViewById(R.id.tv_name);
            holder.mPersonIcon = (FrescoImageView) nRet.findViewById(R.id.item_image);
            holder.mRemarkName = (TextView) nRet.findViewById(R.id.tv_detail);
            nRet.setTag(holder);
        } else {
            nRet = view;
            holder = (PersonViewHolder) nRet.getTag();
        }
        if (holder != null) {
            holder.mTvName.setText(listItem.getmPersonName());
            holder.mPersonIcon.setImageURI(listItem.getmPersonHeadUri());
            // Listeners are set on every bind, so a recycled row acts on the item it now shows,
            // not the one it was built for.
            setOnClickItem(nRet, listItem);
            setOnLongClick(nRet, listItem.getmUserId());
            // Cleared first so a recycled row doesn't keep the previous row's remark.
            holder.mRemarkName.setText("");
            String remark = listItem.getmReMarkName();
            if (!TextUtils.isEmpty(remark)) {
                remark = "昵称：" + remark;
                holder.mRemarkName.setText(remark);
                holder.mRemarkName.setVisibility(View.VISIBLE);
            }
        }
        return nRet;
    }


    private final class PersonViewHolder {
        TextView mTvName;
        FrescoImageView mPersonIcon;
        TextView mRemarkName;
    }


    private void moveFunsToUnGroup(String openId) {
        mContext.deleteFunsFromGroup(openId);
    }

    private void initPopMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new PopupMenu();
            // Initialised with the application context held in SupperAppDoctorUtils rather than
            // the activity.
            mPopupMenu.init(SupperAppDoctorUtils.APPLICATION_CONTEXT, null);
            mPopupMenu.addItem(POPMENU_ITEM_DELETE, "从该分组移除", true, new PopupMenu.OnPopupMenuListener() {
                @Override
                public void onClick(long id, Bundle bundle) {
                    // The bundle is the one built in setOnLongClick. A null bundle skips both the
                    // removal and the toast.
                    if (bundle != null) {
                        String openId = bundle.getString("ID");
                        moveFunsToUnGroup(openId);
                        // The toast appears right after the request is handed to the activity,
                        // without waiting for any result.
                        Toast.makeText(SupperAppDoctorUtils.APPLICATION_CONTEXT, "已移除", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void setOnLongClick(View view, final String openId) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Bundle args = new Bundle();
                args.putString("ID", openId);
                mPopupMenu.showMenu(view, args);
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                return true;
            }
        });
    }

    private void setOnClickItem(View view, final FunsListItem item) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the user's info with the open id and the group id stored on the item.
                if (mContext != null) {
                    mContext.startFunsUserInfo(item.getmUserId(), item.getmGroupId());
                }
            }
        });
    }


}
