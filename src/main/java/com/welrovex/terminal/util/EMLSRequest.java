/*
 * Base request for the app's API: the constructor reads the host and timeouts from the Registry,
 * sets the charset, and adds the JSON Accept header and the static public key; execution succeeds
 * only when the device is online and the status is 200.
 */
package com.welrovex.terminal.util;

import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.parent.RequestExecutor;

import java.util.List;

public class EMLSRequest extends RequestExecutor {

	/**
	 * Shared by all requests; setKeys must run before construction, because the constructor
	 * asserts that publicKey is not null while asserts are on.
	 */
	protected static String key;
	protected static String publicKey;

	public static void setKeys(String session, String public_key) {
		key = session;
		publicKey = public_key;
	}

	public EMLSRequest(String url) {
		this(url, "GET");
	}

	public EMLSRequest(String url, String method) {
		super(url, method);
		host = Registry.get("host");

		this.setUrlEncoding("Cp1251");
		this.connectionTimeout = Registry.getI("connection_timeout");
		this.readTimeout = Registry.getI("read_timeout");
		addHeaders("Accept", "application/json");
		Easy.assertNotNull(publicKey, "URL: " + url);
		addHeaders("Key-Mobile", EMLSRequest.publicKey);
	}

	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public boolean syncExecute() {
		if (EMLSApp.isOnline()) {
			boolean result = super.syncExecute();

			// A transfer that completes with any other status, such as 404, counts as failure.
			return result && code == 200;
		}
		return false;
	}

	@Override
	public RequestExecutor addPostParams(String name, Object value) {
		// Null or empty names are dropped, and List values are sent as arrays through
		// addPostArray.
		if (name == null || name.length() == 0) {
			return this;
		} else if (value instanceof List<?>) {
			return super.addPostArray(name, (List<?>) value);
		} else {
			return super.addPostParams(name, value);
		}
	}

}
