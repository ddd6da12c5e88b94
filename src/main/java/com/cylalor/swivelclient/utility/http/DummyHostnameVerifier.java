/*
 * Passes hostname checks to the platform's default HttpsURLConnection verifier, and rejects every
 * host when no default is set or when the default is this class itself, which would otherwise
 * recurse endlessly.
 */
package com.cylalor.swivelclient.utility.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DummyHostnameVerifier implements HostnameVerifier {
	@Override
	public boolean verify(String hostname, SSLSession session) {
		HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		if (platformVerifier == null || platformVerifier instanceof DummyHostnameVerifier) {
			return false;
		}
		return platformVerifier.verify(hostname, session);
	}
}
