/*
 * Adds an Authorization header with the session key, taking the stored user's key when none was
 * set, and broadcasts NEED_AUTHORISE on a 401 response.
 */
package com.welrovex.terminal.util;

import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.constant.BroadcastConstants;

public class EMLSSignedRequest extends EMLSRequest {

	public EMLSSignedRequest(String url) {
		this(url, "GET");
	}

	public EMLSSignedRequest(String url, String method) {
		super(url, method);

		// Storing the user's key in the shared static lets later signed requests reuse it.
		if (key == null) {
			key = Storage.user().key;
		}

		addHeaders("Authorization", key);
	}

	@Override
	public boolean syncExecute() {
		boolean result = super.syncExecute();

		if (code == 401) {
			EMLSApp.broadcast(BroadcastConstants.NEED_AUTHORISE);
		}

		return result;
	}

}
