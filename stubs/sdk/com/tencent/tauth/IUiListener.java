// Stand-in for the Tencent QQ SDK's IUiListener: the result callback of a sign-in or share request.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
