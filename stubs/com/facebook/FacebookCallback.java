// Stand-in for the Facebook sharing service's callback (the Facebook app can't be had here).
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
