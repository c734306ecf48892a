/*
 * Lets the user wake the currently selected member's device, either by placing a phone call or by
 * sending a fixed SMS, to a number remembered per member IMEI. onCreate loads the current member,
 * finishing if there is none, and fills in that member's saved number. The member and phone-book
 * pickers report back through onActivityResult. Once the service connects, a get_hibernate query
 * is sent for the IMEI; the reply comes through messageReceived, is reposted to the handler, and
 * shows a warning when hibernation is enabled.
 */
package com.lanlevik.easytrackme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class WakeUpActivity extends BaseActivity {

	public final static int MESSAGE_RECEIVE = 1;

	private final static int WAIT_MEMBER_SELECT = 1;
	private final static int WAIT_BOOK_SELECT = 2;

	private final static int TYPE_MEMBER = 1;

	private EditText editTextPhoneNumber;
	private TextView textViewMemberName;

	private boolean bPhoneCall;
	private String imei;

	private Handler mHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the flag is already in place while the base class's
		// onCreate runs.
		checkOnMessage = true;
		super.onCreate(savedInstanceState);
		init();
		// Must run before getRemember, which builds its preference key from the imei set here.
		ProcessMember();
		getRemember();
		bPhoneCall = false;

		// The handler binds to the thread running onCreate, so queued replies are handled there,
		// where dialogs can be shown.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case MESSAGE_RECEIVE:
					processMessage((JSONObject) msg.obj);
					break;

				default:
					break;
				}
			}
		};
	}

	@Override
	protected int getLayoutResourceId() {
		// Android accepts requestWindowFeature only before content is added, so the no-title and
		// fullscreen flags are set here next to returning the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return R.layout.activity_wake_up;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// bPhoneCall becomes true only after the dial intent starts, so returning from the dialer
		// closes this screen with RESULT_OK; a normal first resume leaves it open.
		if (bPhoneCall) {
			bPhoneCall = false;
			Intent dataIntent = new Intent();
			setResult(Activity.RESULT_OK, dataIntent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		// A cancelled picker changes nothing.
		if (resultCode != Activity.RESULT_OK)
			return;

		switch (requestCode) {
		case WAIT_MEMBER_SELECT:
			// The picker has changed the current member, so the name and imei are reloaded, then
			// that member's saved number.
			ProcessMember();
			getRemember();
			break;

		case WAIT_BOOK_SELECT:
			if (data.hasExtra("phone_number"))
				editTextPhoneNumber.setText(data
						.getStringExtra("phone_number"));
			break;

		default:
			break;
		}
	}

	private void getRemember() {
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

		// Each IMEI gets its own key, so switching members shows each member's last number; an
		// unknown imei leaves the field as it is, and a missing key yields "".
		if (imei != null) {
			editTextPhoneNumber
					.setText(sharedPref.getString(imei
							+ "easytrackmePhoneNumber", ""));
		}

	}

	private void setRemember() {
		// Remember
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		if (imei != null) {
			editor.putString(imei + "easytrackmePhoneNumber", editTextPhoneNumber
					.getText().toString());
			// commit writes synchronously, so the number is saved before the call or SMS starts.
			editor.commit();
		}

	}

	/**
	 * Whitespace-only input such as "  " counts as empty: a warning is shown and the action is not
	 * taken.
	 */
	private boolean checkPhoneNumber() {
		// Check Phone Number
		if (editTextPhoneNumber.getText().toString().trim().length() == 0) {
			AlertDialog.Builder myDialog = new AlertDialog.Builder(this);
			myDialog.setTitle(getResources().getString(R.string.warning));
			myDialog.setMessage(getString(R.string.phone_empty));
			myDialog.setPositiveButton(
					getResources().getString(R.string.close), null);
			myDialog.show();
			return false;
		}
		return true;
	}

	private void init() {

		textViewMemberName = (TextView) findViewById(R.id.textViewMemberName);
		editTextPhoneNumber = (EditText) findViewById(R.id.editTextPhoneNumber);

		findViewById(R.id.select_member).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Create an intent to call the MartixActivity
						Intent intent = new Intent(WakeUpActivity.this,
								MartixActivity.class);
						intent.putExtra("type", TYPE_MEMBER);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_MEMBER_SELECT);
					}
				});
		findViewById(R.id.select_phone_book).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Create an intent to call the PhoneBookActivity
						Intent intent = new Intent(WakeUpActivity.this,
								PhoneBookActivity.class);
						startActivityForResult(intent, WAIT_BOOK_SELECT);
					}
				});

		findViewById(R.id.btnPhoneCall).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (checkPhoneNumber()) {

								setRemember();

								// The number is trimmed, so " 123 " becomes "tel:123".
								String strPhoneNumber = "tel:"
										+ editTextPhoneNumber.getText()
												.toString().trim();
								Intent callIntent = new Intent(
										Intent.ACTION_CALL, Uri
												.parse(strPhoneNumber));
								startActivity(callIntent);
								bPhoneCall = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		findViewById(R.id.btnSendSMS).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (checkPhoneNumber()) {
								setRemember();

								SmsManager smsManager = SmsManager
										.getDefault();
								// The untrimmed text is the destination, and with no sent or
								// delivery intents nothing confirms the send before the activity
								// finishes with RESULT_OK.
								smsManager.sendTextMessage(editTextPhoneNumber
										.getText().toString(), null,
										"PWD000000;ALV;", null, null);

								Intent dataIntent = new Intent();
								setResult(Activity.RESULT_OK, dataIntent);
								finish();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent dataIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, dataIntent);
				finish();
			}
		});

	}

	private void requestHibernate() {
		try {
			JSONObject json = new JSONObject();
			JSONObject json_data = new JSONObject();
			// The inner object is serialized to a string under "data", the same shape
			// processMessage parses back with new JSONObject.
			json_data.put("target", "get_hibernate");
			json_data.put("imei", imei);

			json.put("data", json_data.toString());

			// Called from onServiceConnected, so the bound service is available here.
			mBoundService.SendMessage(json);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
		requestHibernate();
	}

	@Override
	protected void messageReceived(final JSONObject message) {
		// Passes the reply to mHandler instead of handling it in place, so processMessage runs on
		// the handler's thread.
		Message.obtain(mHandler, MESSAGE_RECEIVE, message).sendToTarget();
	}

	private void processMessage(JSONObject message) {
		try {
			if (message.has("data")) {
				JSONObject data = new JSONObject(message.getString("data"));
				if (data.has("target")
						&& data.getString("target").equalsIgnoreCase(
								"get_hibernate")) {
					// The dialog needs result true and enable equal to 1; other targets are
					// ignored, and missing keys throw JSONException, which the catch below
					// swallows.
					if (data.getBoolean("result")) {
						if (data.getInt("enable") == 1) {
							AlertDialog.Builder alert = new AlertDialog.Builder(
									WakeUpActivity.this);

							alert.setTitle(getString(R.string.warning));
							alert.setMessage(getString(R.string.hibernate_alert));
							alert.setPositiveButton(
									getResources().getString(R.string.close),
									null);

							alert.show();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the current member from the application's Globals; with no member the activity
	 * finishes, and a JSON error leaves the name and imei unchanged.
	 */
	private void ProcessMember() {
		// Get the global variables.
		Globals g = (Globals) getApplicationContext();
		// Gets the current member.
		JSONObject jcurrentMember = g.GetCurrentMember();

		if (jcurrentMember != null) {
			try {
				textViewMemberName.setText(jcurrentMember.getString("name"));
				imei = jcurrentMember.getString("imei");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			finish();
		}
	}
}
