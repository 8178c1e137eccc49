package com.lannozo.superapp4doctor.qav;

/**
 * A checked / unchecked state with a change hook, for toggle buttons of the call screen (such as
 * mute). toggle() flips the state and then calls onCheckedChanged with the new state.
 */
public class MyCheckable {
    private boolean mChecked;

    public MyCheckable(boolean checked) {
        mChecked = checked;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void toggle() {
        mChecked = !mChecked;
        onCheckedChanged(mChecked);
    }

    /** Called after each toggle with the new state; does nothing unless overridden. */
    protected void onCheckedChanged(boolean isChecked) {
    }
}
