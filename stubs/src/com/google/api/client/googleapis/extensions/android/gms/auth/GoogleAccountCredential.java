// Stand-in for Google Play services' account credential (google-api-client-android), which
// needs Play services to hand out tokens and can't run here. It answers as a phone with Play
// services would: the account is one of the device's Google accounts, and every request carries
// an access token, here one of its own.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.io.IOException;
import java.util.Collection;
import java.util.UUID;

public class GoogleAccountCredential implements HttpRequestInitializer {

	public static final String ACCOUNT_TYPE = "com.google";

	public final Context context;
	public final String scope;
	public Account selectedAccount;
	public BackOff backOff;
	public String token;

	public GoogleAccountCredential(Context context, String scope) {
		this.context = context;
		this.scope = scope;
	}

	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
		StringBuilder scope = new StringBuilder("oauth2:");
		for (String s : scopes) {
			scope.append(' ').append(s);
		}
		return new GoogleAccountCredential(context, scope.toString());
	}

	public GoogleAccountCredential setBackOff(BackOff backOff) {
		this.backOff = backOff;
		return this;
	}

	/**
	 * Selects the device's Google account of that name; a name that is not on the device (or null)
	 * leaves no account selected.
	 */
	public GoogleAccountCredential setSelectedAccountName(String accountName) {
		selectedAccount = null;
		token = null;
		if (accountName != null) {
			for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
				if (account.name.equals(accountName)) {
					selectedAccount = account;
				}
			}
		}
		return this;
	}

	public String getSelectedAccountName() {
		return selectedAccount == null ? null : selectedAccount.name;
	}

	/**
	 * The platform's account picker for Google accounts; its result carries the name under
	 * AccountManager.KEY_ACCOUNT_NAME ("authAccount").
	 */
	public Intent newChooseAccountIntent() {
		return AccountManager.newChooseAccountIntent(selectedAccount, null,
				new String[]{ACCOUNT_TYPE}, null, null, null, null);
	}

	/**
	 * One token per selected account, made here instead of by Play services.
	 */
	public String getToken() throws IOException {
		if (selectedAccount == null) {
			throw new IOException("No account selected");
		}
		if (token == null) {
			token = "stand-in." + UUID.randomUUID();
		}
		return token;
	}

	@Override
	public void initialize(HttpRequest request) throws IOException {
		request.getHeaders().setAuthorization("Bearer " + getToken());
	}
}
