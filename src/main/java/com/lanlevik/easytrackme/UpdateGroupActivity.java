/*
 * Renames or deletes a group. The group comes from Globals on the first load, or from the
 * MartixActivity picker afterwards. ProcessGroup shows its name and keeps its group_id for the
 * requests. Update and Delete each send one JSON message to the bound service and finish with
 * RESULT_OK at once, without waiting for a reply.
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

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGroupActivity extends BaseActivity {
	
	/**
	 * Sent as the "type" extra so MartixActivity lists groups; 0 is also the picker's request
	 * code.
	 */
	private static final int TYPE_GROUP = 0;
	private static final int WAIT_GROUP_SELECT = 0;

	private EditText editTextGroupName;
	/**
	 * Group being edited; null until ProcessGroup reads the current group from Globals.
	 */
	private JSONObject groupJSON = null;
	/**
	 * Id sent with both update and delete; it is taken from groupJSON in ProcessGroup.
	 */
	private int group_id;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		ProcessGroup();
	}
	
	@Override
	protected int getLayoutResourceId() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return R.layout.activity_update_group;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case WAIT_GROUP_SELECT:
				try {
					// If the returned extra does not parse, groupJSON keeps the previous group and
					// ProcessGroup shows it again.
					groupJSON = new JSONObject(data.getStringExtra("group"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ProcessGroup();
				break;
			default:
				break;
			}
		}
	}
	
	private void ProcessGroup(){
		// Globals is read only while no group is held, so a picker choice is never replaced by the
		// current group.
		if(groupJSON == null){
			Globals g = (Globals) getApplicationContext();
			groupJSON  = g.GetCurrentGroup();
		}
		if(groupJSON != null){
			try {
				editTextGroupName.setText(groupJSON.getString("group_name"));
				group_id = groupJSON.getInt("group_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// With no group to edit the screen closes; onCreate has nothing after this call.
			finish();
		}
	}
	
	private void init(){
		editTextGroupName = (EditText) findViewById(R.id.editTextGroupName);
		
		findViewById(R.id.select_group).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UpdateGroupActivity.this, MartixActivity.class);
				intent.putExtra("type", TYPE_GROUP);
				intent.putExtra("fullscreen", true);
		    	startActivityForResult(intent, WAIT_GROUP_SELECT);
			}
		});
		
		findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {	
					// A blank name marks the field and sends nothing.
					if (TextUtils.isEmpty(editTextGroupName.getText().toString())) {
						editTextGroupName.setError(getString(R.string.error_field_required));
						editTextGroupName.requestFocus();
					}else{
						JSONObject object = new JSONObject();
						JSONObject data = new JSONObject();
						data.put("target", "set_update_group"); 
						data.put("group_id", group_id); 
						data.put("group_name", editTextGroupName.getText().toString());
						// As in the other request types, the payload is the inner object
						// serialised as a string under "data".
						object.put("data", data.toString());
						mBoundService.SendMessage(object);
						
						Intent dataIntent = new Intent();
		                setResult(RESULT_OK, dataIntent);
		                finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder alert = new AlertDialog.Builder(UpdateGroupActivity.this);
				alert.setTitle(getString(R.string.warning));
				alert.setMessage(getString(R.string.delete_group_warning));
			    // A null listener makes Cancel only close the dialog; the delete is sent only from
			    // the positive button.
			    alert.setNegativeButton(getString(R.string.cancel), null);
			    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				      @Override
				      public void onClick(DialogInterface dialog, int whichButton) {
				    	  try {	
								JSONObject object = new JSONObject();
								JSONObject data = new JSONObject();
								data.put("target", "set_delete_group"); 
								data.put("group_id", group_id); 
								object.put("data", data.toString());
								mBoundService.SendMessage(object);
								
								Intent dataIntent = new Intent();
				                // The caller gets RESULT_OK as soon as the request is sent,
				                // whether or not the server accepted it.
				                setResult(RESULT_OK, dataIntent);
				                finish();
						 
							} catch (JSONException e) {
								e.printStackTrace();
							}
				      }
			    });
			    alert.show();
			}
		});
		
		
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent dataIntent = new Intent();
                setResult(RESULT_CANCELED, dataIntent);
                finish();
			}
		});
	
	}

	
}
