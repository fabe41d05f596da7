// Stand-in for the Google API client's GoogleAccountCredential: not served here; no OAuth sign-in
// is rebuilt. It keeps the chosen account and adds a bearer token, a local value derived from the
// account name and scopes, to each request, with the members the diary import calls.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

/**
 * Credential of one Google account for the given scopes. Requests made while no account is
 * chosen fail with a UserRecoverableAuthIOException whose intent is the account picker.
 */
public class GoogleAccountCredential implements HttpRequestInitializer {

    private static final String ACCOUNT_TYPE = "com.google";

    private final String scope;
    private BackOff backOff;
    private String accountName;

    private GoogleAccountCredential(String scope) {
        this.scope = scope;
    }

    /** A credential for the OAuth 2.0 scopes, with no account chosen yet. */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        StringBuilder scope = new StringBuilder("oauth2:");
        boolean first = true;
        for (String s : scopes) {
            if (!first) {
                scope.append(' ');
            }
            scope.append(s);
            first = false;
        }
        return new GoogleAccountCredential(scope.toString());
    }

    /** Back-off used to retry requests the server answered with an error of its own (5xx). */
    public GoogleAccountCredential setBackOff(BackOff backOff) {
        this.backOff = backOff;
        return this;
    }

    /** Chooses the account by name; null clears the choice. */
    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    /**
     * The system account picker for Google accounts, the chosen one preselected. Its result holds
     * the name under AccountManager.KEY_ACCOUNT_NAME.
     */
    @SuppressWarnings("deprecation")
    public Intent newChooseAccountIntent() {
        Account selected = accountName == null ? null : new Account(accountName, ACCOUNT_TYPE);
        return AccountManager.newChooseAccountIntent(selected, null, new String[] {ACCOUNT_TYPE},
                false, null, null, null, null);
    }

    /** The bearer token: a local value, the same for the same account and scopes. */
    private String getToken() throws IOException {
        if (accountName == null) {
            throw new UserRecoverableAuthIOException("No Google account chosen", newChooseAccountIntent());
        }
        byte[] key = (scope + "|" + accountName).getBytes(StandardCharsets.UTF_8);
        return "local-" + UUID.nameUUIDFromBytes(key);
    }

    @Override
    public void initialize(HttpRequest request) throws IOException {
        request.getHeaders().setAuthorization("Bearer " + getToken());
        if (backOff != null) {
            backOff.reset();
            request.setUnsuccessfulResponseHandler(new HttpBackOffUnsuccessfulResponseHandler(backOff));
        }
    }
}
