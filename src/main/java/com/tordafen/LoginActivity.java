/*
 * Launches the app: it either hands straight on to the dashboard or shows an email and password
 * form whose sign-in posts to the cloud in the background. A sign-in or a skip is recorded in the
 * cloud preferences file before the dashboard opens, so the next start takes the early path. At
 * most one UserLoginTask runs at a time: mAuthTask marks one in flight. Its callbacks, run on the
 * UI thread, clear it, restore the buttons, and then either store the user and schedule the sync
 * or flag the password field.
 */
package com.tordafen;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. It goes straight on to the dashboard when the user is signed in or chose to skip
 * signing in ("login_status" and "skip_login" in the cloud preferences file); otherwise it shows
 * the sign-in form.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The view fields are set only when the form is shown; on the early path to the dashboard they
     * stay null.
     */
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private Button mSignInButton;
    private Button mSkipButton;
    private ProgressBar mProgressView;

    private NetworkManager mNetworkManager;
    private UserLoginTask mAuthTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences cloudSharedPreferences = getCloudSharedPreferences();
        if (cloudSharedPreferences.getBoolean("skip_login", false)
                || cloudSharedPreferences.getBoolean("login_status", false)) {
            // Returns before setContentView, so no layout, listeners or NetworkManager are set up
            // for an activity that is finishing at once.
            openDashboard();
            return;
        }

        setContentView(R.layout.activity_login);

        mNetworkManager = new NetworkManager(getApplicationContext());

        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        mSignInButton = findViewById(R.id.email_sign_in_button);
        mSkipButton = findViewById(R.id.skip_button);
        mProgressView = findViewById(R.id.login_progress);

        // Done on the keyboard submits like the button; returning true consumes the action so the
        // default handling does not also run.
        mPasswordView.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin();
                return true;
            }
            return false;
        });
        mSignInButton.setOnClickListener(view -> attemptLogin());
        mSkipButton.setOnClickListener(view -> skipLogin());

        populateAutoComplete();
    }

    private SharedPreferences getCloudSharedPreferences() {
        return getSharedPreferences(getString(R.string.title_shared_pref_file_name_cloud), Context.MODE_PRIVATE);
    }

    private void openDashboard() {
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so Back from the dashboard does
        // not return here.
        finish();
    }

    private void skipLogin() {
        SharedPreferences.Editor editor = getCloudSharedPreferences().edit();
        editor.putBoolean("skip_login", true);
        // commit writes synchronously, so the flag is stored before the dashboard opens.
        editor.commit();
        openDashboard();
    }

    /**
     * Offers the device owner's email addresses, which needs READ_CONTACTS. The dashboard asks for
     * it before it opens this screen; without it the field offers nothing.
     */
    private void populateAutoComplete() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        List<String> emails = new ArrayList<>();
        // Queries the rows of the device owner's profile, keeps only those of the email MIME type,
        // and orders primary addresses first.
        Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri,
                    new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                    ContactsContract.Contacts.Data.MIMETYPE + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                    ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String email = cursor.getString(0);
                // Skips empty values and duplicates while keeping the query's order.
                if (!TextUtils.isEmpty(email) && !emails.contains(email)) {
                    emails.add(email);
                }
            }
        } catch (RuntimeException e) {
            // No contacts provider or access refused: the field simply offers nothing.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Set even when the list is empty, so the field simply suggests nothing.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, emails);
        mEmailView.setAdapter(adapter);
    }

    /**
     * Refuses an empty field with an error on it; otherwise signs in in the background.
     */
    private void attemptLogin() {
        // A tap while a sign-in is in flight is ignored.
        if (mAuthTask != null) {
            return;
        }
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // The email is trimmed; the password is sent exactly as typed.
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        View focusView = null;
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.login_error_field_required));
            focusView = mPasswordView;
        }
        // Email is checked after password, so when both are empty the focus ends on the email
        // field while both show the error.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.login_error_field_required));
            focusView = mEmailView;
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            // The spinner shows and both buttons are disabled until onPostExecute or onCancelled
            // hides it again.
            showProgress(true);
            mAuthTask = new UserLoginTask(email, password);
            mAuthTask.execute();
        }
    }

    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mSignInButton.setEnabled(!show);
        mSkipButton.setEnabled(!show);
    }

    /**
     * Stores the signed-in state the rest of the app reads: "login_status" (boolean) and
     * "user_id" (int) in the cloud preferences file.
     */
    private void onLoginSucceeded(int userId) {
        SharedPreferences.Editor editor = getCloudSharedPreferences().edit();
        editor.putBoolean("login_status", true);
        editor.putInt("user_id", userId);
        editor.commit();
        // The automatic sync starts at the stored frequency, or pref_sync's default when unset.
        PreferenceManager.setDefaultValues(this, R.xml.pref_sync, false);
        NetworkManager.scheduleSync(this, PreferenceManager.getDefaultSharedPreferences(this).getString("sync_frequency", null));
        openDashboard();
    }

    private void onLoginFailed() {
        // The server's reason is not shown; any failure, whether network or refusal, gets the same
        // error on the password field.
        mPasswordView.setError(getString(R.string.login_error_failed));
        mPasswordView.requestFocus();
    }

    /**
     * Posts the credentials to /api/login. The answer holds the user's id; a refusal comes back as
     * an error status, which request turns into an exception. The result is null on failure.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Integer> {

        private final String mEmail;
        private final String mPassword;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        public Integer doInBackground(Void... params) {
            try {
                JSONObject credentials = new JSONObject();
                credentials.put("email", mEmail);
                credentials.put("password", mPassword);
                String answer = mNetworkManager.request("POST", "/api/login", credentials.toString());
                // A missing or non-integer "id" throws here and ends up as a failed sign-in, like
                // any network error.
                return new JSONObject(answer).getInt("id");
            } catch (Exception e) {
                System.out.println("Error while signing in to the API: " + e.toString());
                return null;
            }
        }

        @Override
        public void onPostExecute(Integer userId) {
            // Cleared first so that a new attempt is accepted again once the result is handled.
            mAuthTask = null;
            showProgress(false);
            if (userId != null) {
                onLoginSucceeded(userId);
            } else {
                onLoginFailed();
            }
        }

        @Override
        public void onCancelled() {
            // A cancelled task neither stores a user nor flags an error; it only frees the form.
            mAuthTask = null;
            showProgress(false);
        }
    }
}
