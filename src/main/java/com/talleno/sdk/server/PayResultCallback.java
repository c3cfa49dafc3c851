/*
 * Relays a channel payment result to outer's callback: success as an empty string instead of the
 * channel's data, failure with its message.
 */
package com.talleno.sdk.server;

import com.talleno.sdk.interfaces.XgCallback;
import com.talleno.sdk.utils.XgLog;

class PayResultCallback implements XgCallback {

	final PayCallback outer;

	PayResultCallback(PayCallback outer) {
		this.outer = outer;
	}

	@Override
	public void onSuccess(Object data) {
		XgLog.d("juhe pay onSuccess = " + data);
		outer.callback.onSuccess("");
	}

	@Override
	public void onFailure(String msg) {
		XgLog.d("juhe pay onFailure = " + msg);
		outer.callback.onFailure(msg);
	}
}
