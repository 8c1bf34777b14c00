/*
 * Overrides send so that each endpoint except "active" carries the stored "uDID" preference as
 * UDID. Such requests are silently dropped, with the listener never called, while that preference
 * is empty. The "active" request is sent with UDID removed.
 */
package com.dorrarex.SDK;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UdidApiClient extends ApiClient {

	@Override
	public void send(JSONObject parameters, String endPointPath, final ResponseCallback listener) {
		if (!endPointPath.equals("active")) {
			String udid = getStore().getPreference("uDID");
			if (TextUtils.isEmpty(udid)) {
				return;
			}
			try {
				parameters.put("UDID", udid);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			parameters.remove("UDID");
		}

		super.send(parameters, endPointPath, listener);
	}	
}
