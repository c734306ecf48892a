/*
 * Sets a new account password through the bound service. Pressing update checks that the two
 * fields match and that the password has only ASCII letters, digits or underscores, then sends
 * set_password and closes with RESULT_OK without waiting for a reply. Cancel closes with
 * RESULT_CANCELED.
 */
package com.lanlevik.easytrackme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends BaseActivity {

	private EditText editTextPassword;
	private EditText editTextRetypePassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
	}
	
	@Override
	protected int getLayoutResourceId(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return R.layout.activity_update_password;
	}


	private void init() {
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		editTextRetypePassword = (EditText) findViewById(R.id.editTextRetypePassword);

		findViewById(R.id.btnUpdate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						try {

							String password = editTextPassword.getText().toString();
							String retypePassword = editTextRetypePassword.getText().toString();

							// The match check comes first, so differing entries show the mismatch
							// error even if both are also illegal.
							if (!password.equals(retypePassword)) {
								editTextPassword.setError(getString(R.string.error_password_not_match));
								return;
							} else if (!password.matches("^[a-zA-Z_0-9]+$")) {
								editTextPassword.setError(getString(R.string.error_password_illegal));
								return;
							}

							JSONObject sendMsg = new JSONObject();
							JSONObject data = new JSONObject();

							data.put("target", "set_password");
							data.put("password", password);

							// data is nested as a JSONObject here, not as a string as on the other
							// update screens.
							sendMsg.put("data", data);
							mBoundService.SendMessage(sendMsg);

							Intent returnIntent = new Intent();
							setResult(RESULT_OK, returnIntent);
							// The screen closes as soon as the request is sent; no reply is
							// awaited or checked.
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent returnIntent = new Intent();
		        setResult(RESULT_CANCELED, returnIntent);
		        finish();
			}
		});
	}

}
