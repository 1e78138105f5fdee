// Stand-in for google-api-client-android's exception that Play services throw when the user has to
// act (grant access) before a token is given; getIntent() is the screen that lets the user act.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {

	public final Intent intent;

	public UserRecoverableAuthIOException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public final Intent getIntent() {
		return intent;
	}
}
