package com.renvanex.ymnsdk.feature;

/**
 * Stand-in for the YMN SDK's callback type: the SDK reports each result as a code and a message.
 */
public interface YmnCallback {
	void onCallBack(int code, String msg);
}
