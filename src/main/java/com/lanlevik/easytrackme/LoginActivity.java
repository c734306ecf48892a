/*
 * Fills in the user id saved after the last successful sign-in, then on a tap checks both fields,
 * registers an auth listener and sends the credentials with a language byte. The listener posts
 * each result to the UI thread, where authResult takes the first one: 1 saves the user id and
 * opens MartixActivity, 0 shows either the expiry warning or a password error, and anything else a
 * connection warning.
 */
package com.lanlevik.easytrackme;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

/**
 * The launcher: signs in to the tracking server through SSLService and opens the main menu.
 */
public class LoginActivity extends BaseActivity {

	private EditText mUserIdView;
	private EditText mPasswordView;
	private View mProgressView;
	/**
	 * The id that was sent, saved on success even if the field is edited meanwhile.
	 */
	private String mUserId;
	/**
	 * Only the first result after a sign-in counts; a later -1 (the connection ending) is not
	 * an answer to it.
	 */
	private boolean mWaiting = false;
	/**
	 * The service reports from its connection thread, so results are posted to the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUserIdView = (EditText) findViewById(R.id.editTextUserId);
		mPasswordView = (EditText) findViewById(R.id.editTextPassword);
		mProgressView = findViewById(R.id.login_status);

		// The last user id that signed in is filled in.
		SharedPreferences sharedPref = getSharedPreferences("EASYTRACKME_LAST_USER_ID", MODE_PRIVATE);
		mUserIdView.setText(sharedPref.getString("user_id", ""));

		findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_login;
	}

	private void attemptLogin() {
		// Taps are ignored while an answer is pending or before the service has connected, since
		// SendAuthorization needs mBoundService.
		if (mWaiting || mBoundService == null)
			return;
		mUserIdView.setError(null);
		mPasswordView.setError(null);
		String user_id = mUserIdView.getText().toString();
		String password = mPasswordView.getText().toString();

		if (TextUtils.isEmpty(user_id)) {
			mUserIdView.setError(getString(R.string.error_field_required));
			mUserIdView.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(password)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			mPasswordView.requestFocus();
			return;
		}

		mUserId = user_id;
		// Set before sending so that a second tap can't send again while the first is pending.
		mWaiting = true;
		showProgress(true);
		mBoundService.setOnAuthMessageReceived(new SSLService.OnAuthMessageReceived() {
			@Override
			public void authMessageReceived(final int authorization, final boolean expired) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						authResult(authorization, expired);
					}
				});
			}
		});
		// 1 when the device language is "zh", else 0.
		byte language = (byte) ("zh".equals(Locale.getDefault().getLanguage()) ? 1 : 0);
		mBoundService.SendAuthorization(user_id, password, "", language);
	}

	private void authResult(int authorization, boolean expired) {
		// isFinishing drops a result that arrives after the screen has begun to close.
		if (!mWaiting || isFinishing())
			return;
		mWaiting = false;
		showProgress(false);
		switch (authorization) {
		case 1:
			SharedPreferences sharedPref = getSharedPreferences("EASYTRACKME_LAST_USER_ID", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("user_id", mUserId);
			// commit writes at once, before the screen is left.
			editor.commit();
			// Removes the listener so later auth results no longer reach this finished screen.
			if (mBoundService != null)
				mBoundService.setOnAuthMessageReceived(null);

			startActivity(new Intent(LoginActivity.this, MartixActivity.class));
			finish();
			break;
		case 0:
			if (expired) {
				Util.showWarning(LoginActivity.this, getString(R.string.expired));
			} else {
				mPasswordView.setError(getString(R.string.error_incorrect_password));
				mPasswordView.requestFocus();
			}
			break;
		// Any other value, such as -1, counts as a connection failure; mWaiting is already false,
		// so the user can try again.
		default:
			Util.showWarning(LoginActivity.this, getString(R.string.error_connect));
			break;
		}
	}

	private void showProgress(final boolean show) {
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
