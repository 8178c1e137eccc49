package com.lannozo.superapp4doctor.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodHelper {
    /**
     * With show true the keyboard is hidden first and then force-shown. A keyboard already forced
     * open is left alone by HIDE_NOT_ALWAYS.
     */
    public static void showIme(View view, final boolean show) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if(show) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
        else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideIme(View view) {
        showIme(view, false);
    }

    public static void showIme(View view) {
        showIme(view, true);
    }

    public static boolean isImeActive(View view) {
        boolean isOpen;
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive() with no argument asks about the input method in general. The view only
        // supplies the context.
        isOpen = imm.isActive();//isOpen若返回true，则表示输入法打开
        return isOpen;
    }

}
