// Stand-in for google-api-client-android's exception thrown when Play services are missing or out
// of date; the status code is one of ConnectionResult's.
package com.google.api.client.googleapis.extensions.android.gms.auth;

public class GooglePlayServicesAvailabilityIOException extends UserRecoverableAuthIOException {

	public final int connectionStatusCode;

	public GooglePlayServicesAvailabilityIOException(int connectionStatusCode) {
		super("Google Play services are not available: " + connectionStatusCode, null);
		this.connectionStatusCode = connectionStatusCode;
	}

	public final int getConnectionStatusCode() {
		return connectionStatusCode;
	}
}
