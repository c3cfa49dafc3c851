/*
 * Handles the server's reply to a login. It stores the token through the manager held by outer,
 * sends extend to the channel as a JSON string, then gives the LoginResponse to outer's callback.
 * Failures are logged and passed on unchanged.
 */
package com.talleno.sdk.server;

import com.google.gson.Gson;
import com.talleno.sdk.common.bean.LoginResponse;
import com.talleno.sdk.interfaces.XgCallback;
import com.talleno.sdk.utils.XgLog;

import org.json.JSONException;
import org.json.JSONObject;

class LoginResponseCallback implements XgCallback {

	final LoginCallback outer;

	LoginResponseCallback(LoginCallback outer) {
		this.outer = outer;
	}

	@Override
	public void onSuccess(Object data) {
		Gson gson = new Gson();
		XgLog.d("juhe login onSuccess = " + gson.toJson(data));

		LoginResponse loginResponse = gson.fromJson(gson.toJson(data), LoginResponse.class);

		outer.manager.setToken(loginResponse.getToken());

		Object object = loginResponse.getExtend();
		String newDevice;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(gson.toJson(object));
			XgLog.d("extend = " + jsonObject.toString());
			newDevice = jsonObject.optString("newDeviced");
			XgLog.d("newDevice = " + newDevice);

			// The channel's onLoginResult sits inside the try, so it is skipped when extend is not
			// a JSON object; the caller still gets success.
			ChannelManager.sChannelSdk.onLoginResult(outer.activity, jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		outer.callback.onSuccess(loginResponse);
	}

	@Override
	public void onFailure(String msg) {
		XgLog.d("juhe login onFailure = " + msg);
		outer.callback.onFailure(msg);
	}
}
