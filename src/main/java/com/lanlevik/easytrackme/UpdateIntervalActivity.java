/*
 * Lets the user view and change the time and distance reporting intervals of the currently
 * selected member through the bound service. Once the service connects, or after a member is
 * picked, requestInterval sends get_interval for the member's imei. Replies go from
 * messageReceived through mHandler to processMessage, which sets both spinners from the returned
 * indexes. Pressing update sends the two selected spinner positions as set_interval, shows
 * progress and arms a 10-second timeout. A successful set_interval reply cancels that timeout and
 * closes the screen with RESULT_OK.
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
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateIntervalActivity extends BaseActivity {

	/* Request code when open membership dialog */
	private static final int WAIT_MEMBER_SELECT = 1;

	/**
	 * Message.what for service replies posted to mHandler.
	 */
	public static final int MESSAGE_RECEIVE = 1;

	private static final int TYPE_MEMBER = 1;

	/**
	 * Created at the end of onCreate. It runs processMessage for replies and also runs the timeout
	 * set in createRunnable.
	 */
	private Handler mHandler = null;

	private TextView textViewMemberName;
	private Spinner spinnerTimeInterval;
	private Spinner spinnerDistanceInterval;

	private View mUpdateStatusView;
	/**
	 * The last armed timeout. It is replaced on each update press and removed on success or
	 * cancel.
	 */
	private Runnable update_runnable;
	/**
	 * The current member's imei, read in ProcessMember and sent with every get and set request.
	 */
	private String imei;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		checkOnMessage = true;
		super.onCreate(savedInstanceState);

		init();

		// Finishes the activity if Globals holds no current member.
		ProcessMember();

		// Built in onCreate on the main thread, so the spinners can be changed from handleMessage.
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
		// Sets no-title and fullscreen as part of supplying the layout; window features must be
		// requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return R.layout.activity_update_interval;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as backing out of the picker, leave the current
		// member unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case WAIT_MEMBER_SELECT:
				/* User reselects the member, need to refresh */
				ProcessMember();
				// Reloads the intervals so the spinners show the newly selected member's settings.
				requestInterval();
				break;
			default:
				break;
			}
		}
	}

	private void init() {
		mUpdateStatusView = findViewById(R.id.load_status);

		textViewMemberName = (TextView) findViewById(R.id.textViewMemberName);
		spinnerTimeInterval = (Spinner) findViewById(R.id.spinnerTimeInterval);
		spinnerDistanceInterval = (Spinner) findViewById(R.id.spinnerDistanceInterval);

		findViewById(R.id.select_member).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(
								UpdateIntervalActivity.this,
								MartixActivity.class);
						// Type 1 asks the picker for a member list.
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

							data.put("imei", imei);
							data.put("target", "set_interval");
							// prt and prd are the spinner positions, not time or distance values;
							// get_interval replies use the same indexes, so the two must match the
							// entry order in the layout.
							data.put("prt", spinnerTimeInterval.getSelectedItemPosition());
							data.put("prd", spinnerDistanceInterval.getSelectedItemPosition());

							// The payload goes as a JSON string under "data", the same shape
							// processMessage expects in replies.
							sendMsg.put("data", data.toString());
							mBoundService.SendMessage(sendMsg);

							// Arms the timeout message first; showProgress then shows the view
							// that the timeout or a successful reply hides.
							createRunnable(getString(R.string.update_time_interval_timeout));

							showProgress(true);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

		findViewById(R.id.btnCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent returnIntent = new Intent();
						// Cancels the pending timeout so it cannot fire after finish.
						mHandler.removeCallbacks(update_runnable);
						setResult(RESULT_CANCELED, returnIntent);
						finish();
					}
				});

	}

	/**
	 * A query with no progress view or timeout; if it is never answered, the spinners keep their
	 * defaults.
	 */
	private void requestInterval() {
		try {

			JSONObject sendMsg = new JSONObject();
			JSONObject data = new JSONObject();

			data.put("target", "get_interval");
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
		// mBoundService is only usable after binding, so the first interval request waits for this
		// callback.
		requestInterval();
	}

	@Override
	protected void messageReceived(JSONObject json) {
		// Hands the reply to the main-thread handler before any view is touched.
		Message.obtain(mHandler, MESSAGE_RECEIVE, json).sendToTarget();
	}

	private void ProcessMember() {
		/* Read the current selected member value */
		Globals g = (Globals) getApplicationContext();
		JSONObject currentMember = g.GetCurrentMember();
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
					// For example, {"target":"get_interval","result":true,"prt":2,"prd":0} selects
					// the third time entry and the first distance entry.
					String target = msg.getString("target");
					if (target.equalsIgnoreCase("get_interval") && msg.getBoolean("result")) {

						int prt = msg.getInt("prt");
						int prd = msg.getInt("prd");
						spinnerTimeInterval.setSelection(prt);
						spinnerDistanceInterval.setSelection(prd);

					}

					// A reply with result false is ignored, so the progress view stays until the
					// 10-second timeout clears it.
					if (target.equalsIgnoreCase("set_interval") && msg.getBoolean("result")) {
						showProgress(false);
						mHandler.removeCallbacks(update_runnable);

						Intent returnIntent = new Intent();
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				}
			}
		} catch (Exception e) {
			// Any parsing or key error is logged and the reply is dropped.
			e.printStackTrace();
		}
	}

	/* Shows the given message if no reply arrives in time */
	private void createRunnable(final String message) {
		// Only one timeout is pending at a time; a new press replaces the old one.
		if (update_runnable != null)
			mHandler.removeCallbacks(update_runnable);

		update_runnable = new Runnable() {
			public void run() {

				showProgress(false);
				Util.showMessage(UpdateIntervalActivity.this, message);
			}
		};

		// The timeout fires 10000 ms (10 s) after the update press.
		mHandler.postDelayed(update_runnable, 10000L);
	}

	private void showProgress(final boolean show) {

		mUpdateStatusView.setVisibility(show ? View.VISIBLE : View.GONE);

	}

}
