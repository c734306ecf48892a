/*
 * Lets the user view and change the hibernate flag of the currently selected tracked member
 * through the bound service. Once the service connects, or after a new member is picked,
 * requestHibernate sends a get_hibernate request keyed by the member's imei. Replies come in
 * through messageReceived, are posted to mHandler and are parsed in processMessage, which sets the
 * checkbox. Pressing update sends set_hibernate, shows the progress view and arms a 10-second
 * timeout. A successful set_hibernate reply cancels that timeout and closes the screen with
 * RESULT_OK.
 */
package com.lanlevik.easytrackme;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateHibernateActivity extends BaseActivity {

	/* Request code when open membership dialog */
	private static final int WAIT_MEMBER_SELECT = 1;

	/**
	 * Value of Message.what used when a service reply is handed to mHandler; handleMessage ignores
	 * any other value.
	 */
	public static final int MESSAGE_RECEIVE = 1;

	private static final int TYPE_MEMBER = 1;

	/**
	 * Created at the end of onCreate. It runs processMessage for replies and also runs the timeout
	 * posted by createRunnable.
	 */
	private Handler mHandler = null;

	private TextView textViewMemberName;
	private CheckBox hibernateCheckBox;

	private View mUpdateStatusView;
	/**
	 * The pending timeout from the last update press. It is replaced on each press and removed on
	 * success or cancel.
	 */
	private Runnable update_runnable;
	/**
	 * Set from the current member in ProcessMember and sent with both the get and the set request;
	 * it stays null if there is no member.
	 */
	private String imei;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		checkOnMessage = true;
		super.onCreate(savedInstanceState);

		init();

		// Closes the screen when Globals has no current member.
		ProcessMember();

		// Created in onCreate, so it is bound to the main looper, and replies handled here may
		// touch the views.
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
		// Hides the title and goes fullscreen while supplying the layout; requestWindowFeature
		// only takes effect before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return R.layout.activity_update_hibernate;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only confirmed picks are handled, so backing out of the picker keeps the current member
		// and imei.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case WAIT_MEMBER_SELECT:
				/* User reselects the member, need to refresh */
				ProcessMember();
				// Asks again for the flag so the checkbox shows the newly chosen member's state,
				// not the previous one's.
				requestHibernate();
				break;
			default:
				break;
			}
		}
	}

	private void init() {
		mUpdateStatusView = findViewById(R.id.load_status);

		textViewMemberName = (TextView) findViewById(R.id.textViewMemberName);
		hibernateCheckBox = (CheckBox) findViewById(R.id.hibernateCheckBox);

		findViewById(R.id.select_member).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(
								UpdateHibernateActivity.this,
								MartixActivity.class);
						// Type 1 makes the picker list members, matching WAIT_MEMBER_SELECT on
						// return.
						intent.putExtra("type", TYPE_MEMBER);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_MEMBER_SELECT);
					}
				});

		findViewById(R.id.btnUpdate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						try {

							JSONObject sendMsg = new JSONObject();
							JSONObject data = new JSONObject();

							data.put("target", "set_hibernate");
							data.put("imei", imei);
							// The checkbox is sent as an int, checked giving 1 and unchecked
							// giving 0, the same encoding processMessage reads back.
							data.put("enable", hibernateCheckBox.isChecked() ? 1 : 0);

							// The payload is nested as a JSON string under "data"; processMessage
							// parses replies the same way with json.getString("data").
							sendMsg.put("data", data.toString());
							mBoundService.SendMessage(sendMsg);

							// The timeout is armed before the progress view is shown, so the view
							// is hidden again if no successful reply arrives within 10 s.
							createRunnable(getString(R.string.update_phone_number_timeout));

							showProgress(true);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent returnIntent = new Intent();
				// Removes the pending timeout so its message is not shown after the screen closes.
				mHandler.removeCallbacks(update_runnable);
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			}
		});

	}

	/**
	 * Sends the query without a progress view or timeout; if no reply comes, the checkbox just
	 * keeps its layout default.
	 */
	private void requestHibernate() {
		try {

			JSONObject sendMsg = new JSONObject();
			JSONObject data = new JSONObject();

			data.put("target", "get_hibernate");
			data.put("imei", imei);

			sendMsg.put("data", data.toString());
			mBoundService.SendMessage(sendMsg);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onServiceConnected(ComponentName className, IBinder service) {

		super.onServiceConnected(className, service);
		// The flag can only be queried once mBoundService is bound, so the first request is sent
		// from here rather than from onCreate.
		requestHibernate();
	}

	@Override
	protected void messageReceived(JSONObject json) {
		// Passes the reply to mHandler so that parsing and view updates run on the main thread.
		Message.obtain(mHandler, MESSAGE_RECEIVE, json).sendToTarget();
	}

	private void ProcessMember() {
		/* Read the current selected member value */
		Globals g = (Globals) getApplicationContext();
		JSONObject currentMember = g.GetCurrentMember();
		// A member whose JSON lacks "name" or "imei" only logs the error, and imei may stay unset.
		if (currentMember != null) {
			try {

				textViewMemberName.setText(currentMember.getString("name"));
				imei = currentMember.getString("imei");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			finish();
		}
	}

	private void processMessage(JSONObject json) {
		try {
			if (json.has("data")) {
				JSONObject msg = new JSONObject(json.getString("data"));
				if (msg.has("target")) {
					// Only successful replies count. For example,
					// {"target":"get_hibernate","result":true,"enable":1} checks the box, while
					// "result":false is ignored.
					if (msg.getString("target").equalsIgnoreCase("get_hibernate") && msg.getBoolean("result")) {

						hibernateCheckBox.setChecked(msg.getInt("enable") == 1);

					}

					// A failed set_hibernate reply leaves the progress view up until the timeout
					// hides it.
					if (msg.getString("target").equalsIgnoreCase("set_hibernate") && msg.getBoolean("result")) {
						showProgress(false);
						mHandler.removeCallbacks(update_runnable);

						Intent returnIntent = new Intent();
						setResult(RESULT_OK, returnIntent);
						finish();

					}
				}
			}
		} catch (Exception e) {
			// Catches missing keys and bad JSON alike, so a malformed reply is logged and dropped.
			e.printStackTrace();
		}
	}

	/* Shows the given message if no reply arrives in time */
	private void createRunnable(final String message) {
		// Removes any earlier timeout so repeated presses leave only one pending.
		if (update_runnable != null)
			mHandler.removeCallbacks(update_runnable);

		update_runnable = new Runnable() {
			public void run() {

				showProgress(false);
				Util.showMessage(UpdateHibernateActivity.this, message);
			}
		};

		// 10000 ms is a 10-second wait for the set reply.
		mHandler.postDelayed(update_runnable, 10000L);
	}

	private void showProgress(final boolean show) {

		mUpdateStatusView.setVisibility(show ? View.VISIBLE : View.GONE);

	}

}
