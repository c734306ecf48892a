/*
 * Shows and changes a device's time zone for the current member, using get_timezone and
 * set_timezone requests. The time zone is sent and received as the spinner's item position, not as
 * a zone name or offset. The member's name and imei come from Globals, and the first get request
 * is sent once the service connection callback runs. Replies come through messageReceived and are
 * handled on mHandler's thread. Saving starts a 10 second timeout, and a successful set reply
 * cancels it and closes the screen with RESULT_OK.
 */
package com.lanlevik.easytrackme;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTimeZoneActivity extends BaseActivity {

	/**
	 * Device id sent in every request, from the current member in ProcessMember; it stays null if
	 * that member has no "imei" key.
	 */
	private String imei;
	private TextView textViewMemberName;
	private Spinner spinnerTimezone;
	private View mUpdateStatusView;
	
	/**
	 * All three constants equal 1 but are used apart: picker extra, request code for
	 * onActivityResult, and Message.what for mHandler.
	 */
	private static final int TYPE_MEMBER = 1;
	private static final int WAIT_MEMBER_SELECT	= 1;
    public static final int MESSAGE_RECEIVE = 1;    
	private Handler mHandler = null;
	private Runnable update_runnable;	

	@Override
  	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set during the base onCreate.
		checkOnMessage = true;
  		super.onCreate(savedInstanceState);
  		init();
  		// Closes the screen when there is no current member; the handler is still built
  		// afterwards.
  		ProcessMember();
  		// Bound to the main thread, which creates it, so the spinner can be updated from
  		// processMessage.
  		mHandler = new Handler() {
      		public void handleMessage(Message msg) {
      			switch (msg.what) {
      	      		case MESSAGE_RECEIVE:
      	      			JSONObject response = (JSONObject) msg.obj;
      	      			processMessage(response);
      	      			break;									
      			}
      		}
      	};      	
	}

	@Override
	protected int getLayoutResourceId(){
		// Window features must be requested before content is added, so they are set here next to
		// the layout id.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		return R.layout.activity_update_timezone;
	}	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
  		// A cancelled pick leaves the member and spinner as they were.
  		if (resultCode == RESULT_OK)
  			switch (requestCode) {
  				case WAIT_MEMBER_SELECT:
  					ProcessMember();
  					requestTimezone();
  					break;
  			}    	
    }

	private void init(){
		
		mUpdateStatusView = findViewById(R.id.load_status);
		
		textViewMemberName = (TextView) findViewById(R.id.textViewMemberName);

		spinnerTimezone = (Spinner) findViewById(R.id.spinnerTimezone);

      	findViewById(R.id.select_member).setOnClickListener(new OnClickListener(){
      		public void onClick(View view){
      			Intent i = new Intent(UpdateTimeZoneActivity.this, MartixActivity.class);
				i.putExtra("type", TYPE_MEMBER);
				i.putExtra("fullscreen", true);				
				startActivityForResult(i, WAIT_MEMBER_SELECT);      			
      		}
      	});
      	
      	findViewById(R.id.btnUpdate).setOnClickListener(new OnClickListener(){
      		public void onClick(View view){
      			try{	      				
	          		JSONObject jdata = new JSONObject();
	          		JSONObject jobj = new JSONObject();
	          		
	          		jobj.put("imei", imei);
	          		jobj.put("target", "set_timezone");
	          		// Sends the zero-based spinner index, e.g. the third entry is sent as 2; the
	          		// device and the spinner entries must share the same order.
	          		jobj.put("tz", spinnerTimezone.getSelectedItemPosition());
	          			
	          		jdata.put("data", jobj.toString());
	          		mBoundService.SendMessage(jdata);
	          			
	          		// The timeout is armed before the progress view is shown; the success reply or
	          		// the timeout hides it.
	          		createRunnable(getString(R.string.update_time_interval_timeout));
	          		showProgress(true);
	          	}
	          	catch (JSONException e)	{
	          		e.printStackTrace();
	          	}
      		}
      	});

      	findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener(){
      		public void onClick(View view){
      			Intent data = new Intent();
      			// Drops the pending timeout so it does not run after the screen closes.
      			mHandler.removeCallbacks(update_runnable);
      			setResult(RESULT_CANCELED, data);
      			finish();
      		}
      	});		
		
	}
	
	private void requestTimezone(){
		try{
			JSONObject jdata = new JSONObject();
			JSONObject jobj = new JSONObject();
			
			jobj.put("target", "get_timezone");
			jobj.put("imei", imei);
			
			jdata.put("data", jobj.toString());
			mBoundService.SendMessage(jdata);
		}
		catch (JSONException e)	{
			e.printStackTrace();
		}
	}
	
	@Override
   	protected void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
		// The first get request is sent once the service connection callback has run.
		requestTimezone();
	}
	
	@Override
	protected void messageReceived(JSONObject msg){
		// Moves the reply onto mHandler's thread before it is parsed.
		Message.obtain(mHandler, MESSAGE_RECEIVE, msg).sendToTarget();
	}	
	
	private void ProcessMember(){
    	Globals g = (Globals) getApplicationContext();
    	JSONObject member = g.GetCurrentMember();
    	
    	if (member != null){
	    	try{
	    		textViewMemberName.setText(member.getString("name"));
	    		imei = member.getString("imei");
	    	}
	    	catch (JSONException e){
	    		e.printStackTrace();
	    	}
    	}
    	else finish();
	}
	
	private void processMessage(JSONObject msg){
		try{
	    	if (msg.has("data")){
	    		// The reply's "data" holds a JSON string that is parsed a second time.
	    		JSONObject data = new JSONObject(msg.getString("data"));
	    		if (data.has("target")){
	    			String target = data.getString("target");
	    			if (target.equalsIgnoreCase("get_timezone") && data.getBoolean("result")){
						int tz = data.getInt("tz");
						// The received value is used straight as a spinner position; an index
						// outside the spinner's range is not checked here.
						spinnerTimezone.setSelection(tz);
	    			}
	    			// A set reply with result false leaves the progress view up until the timeout
	    			// runs; a missing key throws and is caught below.
	    			if (target.equalsIgnoreCase("set_timezone") && data.getBoolean("result")){
	    				showProgress(false);
	    				mHandler.removeCallbacks(update_runnable);
	    				Intent res = new Intent();
	    				setResult(Activity.RESULT_OK, res);
	    				finish();
	    			}
	    		}
	    	}		
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	private void createRunnable(final String message){
		
		// Keeps only one timeout pending, so repeated saves restart the 10 second wait.
		if (update_runnable != null)
			mHandler.removeCallbacks(update_runnable);
    	
    	update_runnable = new Runnable(){
    		
    	    public void run(){
    	    	showProgress(false);
    	    	Util.showMessage(UpdateTimeZoneActivity.this, message);
    	    }
    	};
    	// After 10000 ms with no success reply, hides the progress view and shows the message, and
    	// the screen stays open.
    	mHandler.postDelayed(update_runnable, 10000);
	}	
	
    private void showProgress(final boolean mode) {
    	mUpdateStatusView.setVisibility(mode ? View.VISIBLE : View.GONE);        
    }	
	
}
