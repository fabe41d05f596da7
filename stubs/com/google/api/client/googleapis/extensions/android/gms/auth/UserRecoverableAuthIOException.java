// Stand-in for the Google API client's UserRecoverableAuthIOException: not served here; an
// IOException carrying the intent the user goes through to fix the sign-in, read by the diary
// import.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

/**
 * A request could not be authorized until the user acts, by way of getIntent.
 */
public class UserRecoverableAuthIOException extends IOException {

    private final Intent intent;

    public UserRecoverableAuthIOException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The activity to start, for a result, so the user can fix the sign-in. */
    public final Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
