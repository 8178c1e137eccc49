package com.lannozo.superapp4doctor.views.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of adapter-backed views that keep one selected item, like WheelView. It holds the selected
 * position and tells an OnItemSelectedListener when the selection changes, or when there is none
 * any more because the adapter is empty.
 *
 * Subclasses own the adapter and the child views. Callers may rely on getChildAt(position)
 * returning the view of adapter position position, which holds for WheelView.
 */
public abstract class TosAdapterView<T extends Adapter> extends ViewGroup {

    public static final int INVALID_POSITION = -1;

    private OnItemSelectedListener mOnItemSelectedListener;
    private int mSelectedPosition = INVALID_POSITION;

    public interface OnItemSelectedListener {
        void onItemSelected(TosAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(TosAdapterView<?> parent);
    }

    public TosAdapterView(Context context) {
        super(context);
    }

    public TosAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TosAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    /**
     * Selects position; out-of-range positions are clamped to the adapter's range.
     */
    public abstract void setSelection(int position);

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public int getCount() {
        T adapter = getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    /**
     * The adapter's item at the selected position, or null when nothing is selected.
     */
    public Object getSelectedItem() {
        T adapter = getAdapter();
        if (adapter == null || mSelectedPosition < 0 || mSelectedPosition >= adapter.getCount()) {
            return null;
        }
        return adapter.getItem(mSelectedPosition);
    }

    /**
     * Records position as the selection and tells the listener when it differs from the previous
     * one: onItemSelected for a valid position, onNothingSelected for INVALID_POSITION.
     */
    protected void selectPosition(int position) {
        if (position == mSelectedPosition) {
            return;
        }
        mSelectedPosition = position;
        if (mOnItemSelectedListener == null) {
            return;
        }
        T adapter = getAdapter();
        if (position >= 0 && adapter != null && position < adapter.getCount()) {
            mOnItemSelectedListener.onItemSelected(this, getChildAt(position), position,
                    adapter.getItemId(position));
        } else {
            mOnItemSelectedListener.onNothingSelected(this);
        }
    }
}
