/*
 * Reads a group name, rejects it when empty or when Globals.CheckGroupName returns false, and
 * otherwise hands an add-group request to the service bound by BaseActivity before closing with
 * RESULT_OK; cancel closes with RESULT_CANCELED. Errors are shown on the field itself, and the
 * screen stays open for another try.
 */
package com.lanlevik.easytrackme;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Adds a group under a name no other group of the account has. The request is sent and the
 * screen closes without waiting for the reply, whose groups refresh Globals.
 */
public class AddGroupActivity extends BaseActivity {

	private EditText editTextGroupName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected int getLayoutResourceId() {
		// BaseActivity.onCreate calls this right before setContentView, which is why the window
		// features are requested here: requestWindowFeature throws once content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return R.layout.activity_add_group;
	}

	private void init() {
		editTextGroupName = (EditText) findViewById(R.id.editTextGroupName);

		findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String group_name = editTextGroupName.getText().toString();
					Globals g = (Globals) getApplicationContext();
					if (TextUtils.isEmpty(group_name)) {
						editTextGroupName.setError(getString(R.string.error_field_required));
						editTextGroupName.requestFocus();
					} else if (!g.CheckGroupName(group_name)) {
						editTextGroupName.setError(getString(R.string.error_group_name_used));
						editTextGroupName.requestFocus();
					} else {
						JSONObject object = new JSONObject();
						JSONObject data = new JSONObject();
						data.put("target", "set_add_group");
						data.put("group_name", group_name);
						// The inner object goes in as a string, so the message reads
						// {"data":"{\"target\":\"set_add_group\",\"group_name\":\"...\"}"}.
						object.put("data", data.toString());
						// mBoundService stays null until the binding started in onStart connects;
						// a tap before that throws here, the catch below only logs it and the
						// screen stays open.
						mBoundService.SendMessage(object);

						Intent dataIntent = new Intent();
						setResult(RESULT_OK, dataIntent);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent dataIntent = new Intent();
				setResult(RESULT_CANCELED, dataIntent);
				finish();
			}
		});
	}
}
