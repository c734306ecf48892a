/*
 * Fixes the group first: a group returned by the group picker wins, else the current group from
 * Globals, and with neither the screen closes at once. The picker is MartixActivity opened with
 * type TYPE_GROUP; its "group" extra is parsed and shown the same way. A tap on update checks the
 * name and then the imei, sends set_add_member with the group's id and the "default" icon, and
 * closes with RESULT_OK.
 */
package com.lanlevik.easytrackme;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a tracker (name and imei) to the current group or to one picked with the group tile. The
 * request is sent and the screen closes without waiting for the reply.
 */
public class AddMemberActivity extends BaseActivity {

	private static final int TYPE_GROUP = 0;
	/**
	 * Request code of the group picker, matched in onActivityResult.
	 */
	private static final int WAIT_GROUP_SELECT = 0;

	private TextView textViewGroupName;
	private EditText editTextMemberName;
	private EditText editTextImei;

	/**
	 * Null until a group is known; once set, ProcessGroup never replaces it with the current
	 * group, so a picked group is kept.
	 */
	private JSONObject groupJSON = null;
	/**
	 * Stays 0 until ProcessGroup reads group_id; a group without one keeps the previous value.
	 */
	private int group_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		// Runs after init, because ProcessGroup writes into textViewGroupName.
		ProcessGroup();
	}

	@Override
	protected int getLayoutResourceId() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return R.layout.activity_add_member;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == WAIT_GROUP_SELECT) {
			try {
				// A missing extra or unreadable JSON throws here and leaves groupJSON as it was,
				// so ProcessGroup shows the previous group again.
				groupJSON = new JSONObject(data.getStringExtra("group"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			ProcessGroup();
		}
	}

	private void ProcessGroup() {
		if (groupJSON == null) {
			Globals g = (Globals) getApplicationContext();
			groupJSON = g.GetCurrentGroup();
		}
		if (groupJSON != null) {
			try {
				textViewGroupName.setText(groupJSON.getString("group_name"));
				group_id = groupJSON.getInt("group_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// A member needs a group to join.
			finish();
		}
	}

	private void init() {
		textViewGroupName = (TextView) findViewById(R.id.textViewGroupName);
		editTextMemberName = (EditText) findViewById(R.id.editTextMemberName);
		editTextImei = (EditText) findViewById(R.id.editTextImei);

		findViewById(R.id.select_group).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddMemberActivity.this, MartixActivity.class);
				intent.putExtra("type", TYPE_GROUP);
				intent.putExtra("fullscreen", true);
				startActivityForResult(intent, WAIT_GROUP_SELECT);
			}
		});

		findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Only the first empty field, name before imei, gets the error; nothing is
					// sent until both hold text.
					if (TextUtils.isEmpty(editTextMemberName.getText().toString())) {
						editTextMemberName.setError(getString(R.string.error_field_required));
						editTextMemberName.requestFocus();
						return;
					}
					if (TextUtils.isEmpty(editTextImei.getText().toString())) {
						editTextImei.setError(getString(R.string.error_field_required));
						editTextImei.requestFocus();
						return;
					}
					JSONObject sendMsg = new JSONObject();
					JSONObject data = new JSONObject();
					data.put("target", "set_add_member");
					data.put("group_id", group_id);
					data.put("member_name", editTextMemberName.getText().toString());
					data.put("imei", editTextImei.getText().toString());
					data.put("icon", "default");
					// As in AddGroupActivity, data travels as a JSON string inside the outer
					// object; group_id goes in as a number.
					sendMsg.put("data", data.toString());
					// A tap before the service connects throws on the null mBoundService; the
					// catch logs it and the screen stays open.
					mBoundService.SendMessage(sendMsg);

					Intent returnIntent = new Intent();
					setResult(RESULT_OK, returnIntent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			}
		});
	}
}
