/*
 * Shows and edits one device setting for the current member: an on/off flag and one phone number,
 * exchanged as get_move_call and set_move_call requests. The current member's name and imei come
 * from Globals, and the first get request is sent once the service connection callback runs. Every
 * request wraps the inner JSON as a string under "data", and replies arrive through
 * messageReceived and are moved onto mHandler before processMessage handles them. Saving sends the
 * set request and starts a 10 second timeout. A successful set reply cancels that timeout and
 * closes the screen with RESULT_OK.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePhoneActivity extends BaseActivity {

	/**
	 * Device id of the member being edited, taken from Globals in ProcessMember and sent in every
	 * request; it stays null if the member has no "imei" key.
	 */
	private String imei;
	private CheckBox screenCheckBox;
	private EditText phone1;
	private TextView textViewMemberName;
	private View mUpdateStatusView;
	
	/**
	 * These three constants all equal 1 but are used apart: an extra for the picker, the request
	 * code matched in onActivityResult, and the Message.what handled by mHandler.
	 */
	private static final int TYPE_MEMBER = 1;
	private static final int WAIT_MEMBER_SELECT	= 1;
    public static final int MESSAGE_RECEIVE = 1;    
	private Handler mHandler = null;
	/**
	 * The timeout that is pending, if any, for the last save; createRunnable replaces it, and a
	 * success reply or Cancel removes it.
	 */
	private Runnable update_runnable;	

	@Override
  	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set while the base onCreate runs.
		checkOnMessage = true;
  		super.onCreate(savedInstanceState);
  		init();
  		// If there is no current member, this calls finish(), but onCreate still goes on to build
  		// the handler.
  		ProcessMember();
  		// A Handler built with no Looper argument binds to the thread that creates it, here the
  		// main thread, so processMessage can touch views.
  		mHandler = new Handler() {
      		public void handleMessage(Message msg) {
      			switch (msg.what) {
      	      		case MESSAGE_RECEIVE:
      	      			processMessage((JSONObject) msg.obj);
      	      			break;									
      			}
      		}
      	};      	
	}

	@Override
	protected int getLayoutResourceId(){
		// Android only accepts requestWindowFeature before content is added, so the no-title and
		// fullscreen flags are set here, next to the layout id.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		return R.layout.activity_update_phone;
	}	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
  		// A cancelled pick leaves the current member and form as they were.
  		if (resultCode == RESULT_OK)
  			switch (requestCode) {
  				case WAIT_MEMBER_SELECT:
  					ProcessMember();
  					requestPhone();
  					break;
  			}    	
    }

	private void init(){
		
		mUpdateStatusView = findViewById(R.id.load_status);
		
		textViewMemberName = (TextView) findViewById(R.id.textViewMemberName);

		screenCheckBox = (CheckBox) findViewById(R.id.screenCheckBox);
		
		phone1 = (EditText) findViewById(R.id.editTextPhone1);

      	findViewById(R.id.select_member).setOnClickListener(new OnClickListener(){
      		public void onClick(View view){
      			Intent i = new Intent(UpdatePhoneActivity.this, MartixActivity.class);
				i.putExtra("type", TYPE_MEMBER);
				i.putExtra("fullscreen", true);				
				startActivityForResult(i, WAIT_MEMBER_SELECT);      			
      		}
      	});
      	
      	findViewById(R.id.btnUpdate).setOnClickListener(new OnClickListener(){
      		public void onClick(View view){
      			try{	      				
    				String p1 = phone1.getText().toString().trim();
      				
      				// Accepts only digits, '+' and '_', and also accepts an empty field:
      				// "+4712345678" passes, "12-34" fails and gets the error shown.
      				if (!p1.matches("^[+_0-9]*$")){
      					phone1.setError(getString(R.string.error_phone_number));
      				}
      				else{
	          			JSONObject jdata = new JSONObject();
	          			JSONObject jobj = new JSONObject();
	          			// Inner request, sent as a string inside the outer "data" key, e.g.
	          			// {"data":"{\"target\":\"set_move_call\",...}"}.
	          			jobj.put("target", "set_move_call");
	          			jobj.put("imei", imei);
	          			jobj.put("enable", screenCheckBox.isChecked() ? 1 : 0);
	          			jobj.put("phone", p1);
	          			
	          			jdata.put("data", jobj.toString());
	          			mBoundService.SendMessage(jdata);
	          			
	          			// The timeout is armed before the progress view is shown; the view is
	          			// hidden again by a success reply or when the timeout runs.
	          			createRunnable(getString(R.string.update_phone_number_timeout));
	          			showProgress(true);
      				}
      			}
      			catch (JSONException e)	{
      				e.printStackTrace();
      			}
      		}
      	});

      	findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener(){
      		public void onClick(View view){
      			Intent data = new Intent();
      			// Drops the pending timeout so its message is not shown after the screen closes.
      			mHandler.removeCallbacks(update_runnable);
      			setResult(RESULT_CANCELED, data);
      			finish();
      		}
      	});		
		
	}
	
	private void requestPhone(){
		try{
			JSONObject jdata = new JSONObject();
			JSONObject jobj = new JSONObject();
			
			jobj.put("target", "get_move_call");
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
		// The first get request is sent here, after the service connection callback, and not in
		// onCreate.
		requestPhone();
	}
	
	@Override
	protected void messageReceived(JSONObject msg){
		// Whatever thread calls this, the reply is handled later on mHandler's thread.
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
	    		// Replies use the same envelope as requests, so the inner JSON string is parsed
	    		// again.
	    		JSONObject data = new JSONObject(msg.getString("data"));
	    		if (data.has("target")){
	    			// A reply with result false is ignored; for a set request the spinner then
	    			// stays until the timeout runs. A missing key throws and is caught below.
	    			if (data.getString("target").equalsIgnoreCase("get_move_call") && data.getBoolean("result")){
	    				screenCheckBox.setChecked(data.getInt("enable") == 1);
	    				phone1.setText(data.getString("phone"));	    			
	    			}
	    			else if (data.getString("target").equalsIgnoreCase("set_move_call") && data.getBoolean("result")){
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
		
		// Only one timeout stays pending, so repeated saves each restart the 10 second wait.
		if (update_runnable != null)
			mHandler.removeCallbacks(update_runnable);
    	
    	update_runnable = new Runnable(){
    		
    	    public void run(){
    	    	showProgress(false);
    	    	Util.showMessage(UpdatePhoneActivity.this, message);
    	    }
    	};
    	// After 10000 ms with no success reply, the progress view is hidden and the message is
    	// shown; the screen stays open for a retry.
    	mHandler.postDelayed(update_runnable, 10000);
	}	
	
    private void showProgress(final boolean mode) {
    	mUpdateStatusView.setVisibility(mode ? View.VISIBLE : View.GONE);        
    }	
	
}
