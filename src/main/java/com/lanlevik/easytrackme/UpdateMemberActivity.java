/*
 * Lets the user edit the selected member's name, move the member to another group, or delete it,
 * using the group and member held in Globals. The member, group and icon pickers all open
 * MartixActivity with a type code, and onActivityResult updates local state for each. Update and
 * delete send one message each through the bound service and close at once with RESULT_OK, without
 * waiting for a reply. group_id and member_id are read in ProcessMember and are used by both
 * messages and by the icon lookup.
 */
package com.lanlevik.easytrackme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMemberActivity extends BaseActivity {

	/* Request codes when open the selection dialogs */
	private static final int WAIT_MEMBER_SELECT = 1;
	private static final int WAIT_ICON_SELECT = 2;
	/**
	 * Request code 0 sits beside TYPE_GROUP 0 in the same way that 1 and 1 pair up for members;
	 * the icon pair is 2 and 4.
	 */
	private static final int WAIT_GROUP_SELECT = 0;

	private static final int TYPE_GROUP = 0;

	private static final int TYPE_ICON = 4;

	private static final int TYPE_MEMBER = 1;

	private TextView textViewGroupName;
	private EditText editTextMemberName;
	private ImageView imageViewIcon;

	/**
	 * Stays null unless a group was picked on this screen, and in that case new_group_id is left
	 * out of the update.
	 */
	private JSONObject groupJSON = null;
	/**
	 * Id of the member's current group from Globals, sent with every update and delete.
	 */
	private int group_id;
	private int member_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
		// ProcessIcon runs after ProcessMember because it needs member_id.
		ProcessMember();
		ProcessIcon();

	}
	@Override
	protected int getLayoutResourceId(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return R.layout.activity_update_member;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case WAIT_GROUP_SELECT:
				/* User reselects the group */
				try {
					// The group picker returns a JSON string extra "group" with group_name and
					// group_id; a parse error leaves the previous choice in place.
					groupJSON = new JSONObject(data.getStringExtra("group"));
					textViewGroupName.setText(groupJSON.getString("group_name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case WAIT_MEMBER_SELECT:
				/* User reselects the member, need to refresh */
				groupJSON = null;
				ProcessMember();
				ProcessIcon();
				break;

			case WAIT_ICON_SELECT:
				// The returned intent is not read here; the icon is redrawn from member_id.
				ProcessIcon();
				break;

			default:
				break;
			}

		}
	}

	private void init() {
		editTextMemberName = (EditText) findViewById(R.id.editTextMemberName);
		textViewGroupName = (TextView) findViewById(R.id.textViewGroupName);
		imageViewIcon = (ImageView) findViewById(R.id.member_icon);

		findViewById(R.id.select_member).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(UpdateMemberActivity.this,
								MartixActivity.class);
						intent.putExtra("type", TYPE_MEMBER);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_MEMBER_SELECT);
					}
				});
		findViewById(R.id.select_group).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(UpdateMemberActivity.this,
								MartixActivity.class);
						intent.putExtra("type", TYPE_GROUP);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_GROUP_SELECT);
					}
				});

		findViewById(R.id.select_icon).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(UpdateMemberActivity.this,
								MartixActivity.class);
						intent.putExtra("type", TYPE_ICON);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_ICON_SELECT);
					}
				});
		findViewById(R.id.btnUpdate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						try {

							// An empty name shows the required-field error and sends nothing.
							if (TextUtils.isEmpty(editTextMemberName.getText().toString())) {
					        	editTextMemberName.setError(getString(R.string.error_field_required));
					        	editTextMemberName.requestFocus();
								return;
							}

							JSONObject sendMsg = new JSONObject();
							JSONObject data = new JSONObject();

							data.put("target", "set_update_member");

							// new_group_id is sent only when a group was picked; group_id always
							// carries the current group.
							if (groupJSON != null)
								data.put("new_group_id", groupJSON.getInt("group_id"));

							data.put("group_id", group_id);
							data.put("member_id", member_id);
							// The icon field is always sent as "default", whatever the icon picker
							// shows.
							data.put("icon", "default");
							data.put("member_name", editTextMemberName.getText().toString());

							// The payload is nested as a JSON string under "data".
							sendMsg.put("data", data.toString());
							mBoundService.SendMessage(sendMsg);

							Intent returnIntent = new Intent();
							setResult(RESULT_OK, returnIntent);
							// Closes with RESULT_OK right after sending, so the caller is never
							// told if the server rejects the change.
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		findViewById(R.id.btnDelete).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						AlertDialog.Builder alert = new AlertDialog.Builder(UpdateMemberActivity.this);

						alert.setTitle(getString(R.string.warning));
						alert.setMessage(getString(R.string.delete_member_warning));
						// Cancel has no listener and only dismisses the dialog; the delete is sent
						// only from the OK handler.
						alert.setNegativeButton(getString(R.string.cancel), null);
						alert.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										try {
											JSONObject sendMsg = new JSONObject();
											JSONObject data = new JSONObject();

											data.put("target", "set_delete_member");
											// The delete is identified only by group_id and
											// member_id.
											data.put("group_id", group_id);
											data.put("member_id", member_id);

											sendMsg.put("data", data.toString());
											mBoundService.SendMessage(sendMsg);

											Intent returnIntent = new Intent();
											setResult(RESULT_OK, returnIntent);
											finish();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
						alert.show();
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

	/**
	 * Shows the icon for member_id; any error in Util.setIcon is logged and the old image stays.
	 */
	private void ProcessIcon() {
		try {
			Util.setIcon(this, imageViewIcon, member_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void ProcessMember() {
		/* Read the current selected group and member value */
		Globals g = (Globals) getApplicationContext();
		JSONObject currentGroup = g.GetCurrentGroup();
		JSONObject currentMember = g.GetCurrentMember();
		// finish only schedules closing, so the member check below still runs even if the group is
		// missing.
		if (currentGroup != null) {
			try {
				textViewGroupName.setText(currentGroup.getString("group_name"));
				group_id = currentGroup.getInt("group_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			finish();
		}

		if (currentMember != null) {
			try {
				editTextMemberName.setText(currentMember.getString("name"));
				// If "name" or "member_id" is missing, member_id keeps its previous value, which
				// starts at 0.
				member_id = currentMember.getInt("member_id");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			finish();
		}

	}


}
