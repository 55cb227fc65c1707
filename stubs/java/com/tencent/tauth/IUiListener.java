// Stand-in for the QQ SDK (sign-in service, plain stand-in): receives the sign-in result.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
