// Stand-in for the QQ SDK's IUiListener (com.tencent.tauth): only the members the app uses.
package com.tencent.tauth;

/** How a QQ share ends: done, failed or cancelled. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
