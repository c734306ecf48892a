/*
 * Subclasses only supply the layout id and, if they want the server's messages, set checkOnMessage
 * and override messageReceived. Each started screen holds its own binding: onStart binds, onStop
 * unbinds, and onServiceConnected stores the service, calls KeepAlive(true) and registers the
 * listener. customActionBar can add a button that opens MartixActivity as a member picker, whose
 * answer comes back to the subclass under WAIT_MEMBER_SELECT.
 */
package com.lanlevik.easytrackme;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import org.json.JSONObject;

/**
 * Base of every screen: sets the layout given by getLayoutResourceId, binds SSLService while the
 * screen is started and hands the server's messages to messageReceived when checkOnMessage is set.
 */
public abstract class BaseActivity extends FragmentActivity {

	/**
	 * The "type" extra that makes MartixActivity list members; WAIT_MEMBER_SELECT is protected so
	 * subclasses can match the request code in onActivityResult.
	 */
	private static final int TYPE_MEMBER = 1;
	protected static final int WAIT_MEMBER_SELECT = 1;

	protected SSLService mBoundService = null;
	/**
	 * Read only when the service connects, so it must be set before onStart to have any effect.
	 */
	protected boolean checkOnMessage = false;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			BaseActivity.this.onServiceConnected(className, service);
		}

		// mBoundService is left as it was when the connection drops.
		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResourceId());
	}

	protected abstract int getLayoutResourceId();

	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindService(new Intent(this, SSLService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the bind in onStart; unbinding a connection that was never bound throws
		// IllegalArgumentException.
		unbindService(mConnection);
	}

	protected void onServiceConnected(ComponentName className, IBinder service) {
		mBoundService = ((SSLService.LocalBinder) service).getService();
		mBoundService.KeepAlive(true);
		if (checkOnMessage) {
			mBoundService.setOnMessageReceived(new SSLService.OnMessageReceived() {
				@Override
				public void messageReceived(JSONObject message) {
					BaseActivity.this.messageReceived(message);
				}
			});
		}
	}

	protected void messageReceived(JSONObject message) {
	}

	protected void customActionBar(String title, boolean select) {
		// getActionBar returns null for a window without an action bar, such as one that requested
		// FEATURE_NO_TITLE, so this is only for screens that show one.
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(title);
		if (select) {
			ImageButton member = new ImageButton(this);
			member.setId(R.id.select_member);
			member.setImageResource(R.drawable.messenger);
			member.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BaseActivity.this, MartixActivity.class);
					intent.putExtra("type", TYPE_MEMBER);
					intent.putExtra("fullscreen", true);
					startActivityForResult(intent, WAIT_MEMBER_SELECT);
				}
			});
			actionBar.setCustomView(member, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}
}
