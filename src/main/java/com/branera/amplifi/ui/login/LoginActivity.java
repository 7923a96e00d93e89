/*
 * Drives the login screen: each button reads the fields, checks that the needed ones are filled
 * and then runs a CloudAsyncTask, except the guest button, which goes straight to loggedIn.
 * CloudAsyncTask shows the progress view, makes the cloud call on a background thread, keeps any
 * RetrofitError, and back on the UI thread either calls the subclass's onSuccess or turns the
 * error into a message. loggedIn writes the account and database state and then either starts the
 * tour for a result or opens the main screen. onActivityResult and openMainScreen end the path by
 * handing on the launch intent's data and closing this activity.
 */
package com.branera.amplifi.ui.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.branera.amplifi.cloud.InvalidApiKeyErrorEvent;
import com.branera.amplifi.R;
import com.branera.amplifi.cloud.login.LoginResponse;
import com.branera.amplifi.cloud.network.CloudApiManager;
import com.branera.amplifi.cloud.privacypolicy.PrivacyPolicyResponse;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.credentials.Line6Authenticator;
import com.branera.amplifi.credentials.UserData;
import com.branera.amplifi.device.data.Database;
import com.branera.amplifi.ui.MainActivityEx;
import com.branera.amplifi.ui.base.LifecycleReportingActivity;
import com.branera.amplifi.ui.tutorial.TutorialActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import retrofit.RetrofitError;

/**
 * Log in, continue as guest, create an account, reset a password or read the privacy policy.
 * Every cloud call runs off the UI thread. A successful login or a guest start stores the user,
 * creates the user's tone database, shows the tour once and opens the main screen, handing on
 * any tone link this screen was started with.
 */
public class LoginActivity extends LifecycleReportingActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Name used for guest sessions; loggedIn also saves it as the last username, so the field is
     * prefilled with it next time.
     */
    private static final String GUEST_USERNAME = "Guest";
    /**
     * Request code matched in onActivityResult to tell the tour's result apart from other results.
     */
    private static final int REQUEST_TUTORIAL = 1;

    private EditText usernameField;
    private EditText passwordField;
    private EditText emailField;
    private CheckBox optInBox;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        usernameField = (EditText) findViewById(R.id.et_username);
        passwordField = (EditText) findViewById(R.id.et_password);
        emailField = (EditText) findViewById(R.id.et_email);
        optInBox = (CheckBox) findViewById(R.id.cb_opt_in);
        progress = findViewById(R.id.pb_login);

        // Only on first creation; after a restore the field keeps what the user had typed, which
        // the framework restores for views with ids.
        if (savedInstanceState == null) {
            usernameField.setText(AccountManager.getLastUsername(this));
        }

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.btn_guest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No field check and no cloud call: a guest goes straight to the post-login path
                // with a null token.
                loggedIn(new UserData(GUEST_USERNAME, null, true));
            }
        });
        findViewById(R.id.btn_create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAccount();
            }
        });
        findViewById(R.id.btn_reset_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
        findViewById(R.id.btn_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivacyPolicy();
            }
        });
    }

    private void login() {
        // The username is trimmed but the password is not, so spaces around a password are sent as
        // typed.
        final String username = usernameField.getText().toString().trim();
        final String password = passwordField.getText().toString();
        // Checked before any network call; a username of only spaces trims to empty, shows the
        // message and starts no task.
        if (username.isEmpty() || password.isEmpty()) {
            showMessage(getString(R.string.login_empty_fields));
            return;
        }
        // This string is shown only when the server answers with a 4xx status other than the
        // app-key one.
        new CloudAsyncTask<LoginResponse>(R.string.login_failed) {
            @Override
            protected LoginResponse call(CloudApiManager cloud) {
                return cloud.login(username, password);
            }

            @Override
            protected void onSuccess(LoginResponse response) {
                loggedIn(new UserData(response.getUsername(), response.getToken(), false));
            }
        }.execute();
    }

    private void createAccount() {
        final String username = usernameField.getText().toString().trim();
        final String password = passwordField.getText().toString();
        final String email = emailField.getText().toString().trim();
        // All fields are read here on the UI thread into final locals, because the task's call
        // method runs on a background thread.
        final boolean optIn = optInBox.isChecked();
        if (username.isEmpty() || password.isEmpty() || email.isEmpty()) {
            showMessage(getString(R.string.login_empty_account_fields));
            return;
        }
        new CloudAsyncTask<LoginResponse>(R.string.login_account_refused) {
            @Override
            protected LoginResponse call(CloudApiManager cloud) {
                return cloud.createUser(username, password, email, optIn);
            }

            @Override
            protected void onSuccess(LoginResponse response) {
                loggedIn(new UserData(response.getUsername(), response.getToken(), false));
            }
        }.execute();
    }

    private void resetPassword() {
        final String username = usernameField.getText().toString().trim();
        final String email = emailField.getText().toString().trim();
        if (username.isEmpty() || email.isEmpty()) {
            showMessage(getString(R.string.login_empty_reset_fields));
            return;
        }
        // Object because only success or failure matters; onSuccess ignores the reply.
        new CloudAsyncTask<Object>(R.string.login_reset_refused) {
            @Override
            protected Object call(CloudApiManager cloud) {
                return cloud.resetPassword(username, email);
            }

            @Override
            protected void onSuccess(Object response) {
                // Clearing first keeps the confirmation from queuing behind an earlier error
                // message.
                Crouton.clearCroutonsForActivity(LoginActivity.this);
                Crouton.makeText(LoginActivity.this, R.string.login_password_reset_sent, Style.INFO).show();
            }
        }.execute();
    }

    private void showPrivacyPolicy() {
        // The server-error string is passed as the refused message as well, so any failure of this
        // request shows the same text.
        new CloudAsyncTask<PrivacyPolicyResponse>(R.string.login_server_error) {
            @Override
            protected PrivacyPolicyResponse call(CloudApiManager cloud) {
                return cloud.getPrivacyPolicy();
            }

            @Override
            protected void onSuccess(PrivacyPolicyResponse response) {
                // The policy body is rendered as HTML in the dialog's message.
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(R.string.login_privacy_policy)
                        .setMessage(Html.fromHtml(response.getBody()))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }.execute();
    }

    /**
     * Stores the user, makes the sync account (not for a guest) and the tone database, then
     * shows the tour if it was never seen, else the main screen.
     */
    private void loggedIn(UserData userData) {
        // All account and database setup below finishes before the next screen is started.
        AccountManager.setUserData(this, userData);
        AccountManager.setLastUsername(this, userData.getUsername());
        if (!userData.isAnonymous()) {
            Line6Authenticator.CreateOrUpdateSyncAccount(this, userData);
        }
        // Runs for guests as well, unlike the sync account above.
        Database.createNew(userData, this);

        if (!AccountManager.wasTutorialSeen(this)) {
            // This screen stays until the tour ends, so the app never has neither a login nor a
            // main screen in between (that would count as going to background).
            startActivityForResult(new Intent(this, TutorialActivity.class), REQUEST_TUTORIAL);
        } else {
            openMainScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving the tour early still goes on; the tour then shows again next time.
        if (requestCode == REQUEST_TUTORIAL) {
            openMainScreen();
        }
    }

    private void openMainScreen() {
        // Opening the main screen here always finishes the login screen afterwards.
        Intent main = new Intent(this, MainActivityEx.class);
        // A tone link handed on by the start screen goes on to the main screen.
        main.setData(getIntent().getData());
        startActivity(main);
        // Finishing removes the login screen from the back stack, so going back from the main
        // screen does not return here.
        finish();
    }

    /**
     * Shows a message over the screen; it replaces a message still shown from an earlier try.
     */
    private void showMessage(String message) {
        Crouton.clearCroutonsForActivity(this);
        Crouton.makeText(this, message, Style.ALERT).show();
    }

    /**
     * Runs one cloud call off the UI thread and shows a message when it fails: a refused app key
     * (HTTP 403), the given one when the server refuses the request (other HTTP 4xx), another when
     * the server fails or is unreachable.
     */
    private abstract class CloudAsyncTask<T> extends AsyncTask<Void, Void, T> {

        /**
         * String shown when the server refuses the request; the app-key and server-failure cases
         * use fixed strings.
         */
        private final int refusedMessageId;
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs
         * afterwards on the UI thread; null means the call returned normally.
         */
        private RetrofitError error;

        CloudAsyncTask(int refusedMessageId) {
            this.refusedMessageId = refusedMessageId;
        }

        protected abstract T call(CloudApiManager cloud);

        protected abstract void onSuccess(T result);

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the call; onPostExecute hides it again whatever the
            // outcome.
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected T doInBackground(Void... params) {
            try {
                // A new CloudApiManager is made for each call. Only a RetrofitError becomes an
                // error, so a normal return, even null, counts as success.
                return call(new CloudApiManager(LoginActivity.this));
            } catch (RetrofitError e) {
                Log.w(TAG, "Cloud call failed: " + e.getMessage());
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(T result) {
            progress.setVisibility(View.GONE);
            // The progress view is hidden first; if the activity is finishing, no message is shown
            // and no next screen is started.
            if (isFinishing()) {
                return;
            }
            // The app-key status is checked before the 4xx range, so it wins even when it is a
            // 4xx. For example, a 404 shows the task's own message, while a 500 or a failure with
            // no response at all shows the server-error message.
            if (error == null) {
                onSuccess(result);
            } else if (error.getResponse() != null && error.getResponse().getStatus() == InvalidApiKeyErrorEvent.HTTP_STATUS) {
                showMessage(getString(R.string.invalid_api_key));
            } else if (error.getResponse() != null && error.getResponse().getStatus() >= 400
                    && error.getResponse().getStatus() < 500) {
                showMessage(getString(refusedMessageId));
            } else {
                showMessage(getString(R.string.login_server_error));
            }
        }
    }
}
