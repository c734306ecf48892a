/*
 * Shows and edits a device's SMS alert flag and five SMS phone numbers for the current member,
 * using get_sms and set_sms requests. The member's name and imei come from Globals, and the first
 * get request is sent once the service connection callback runs. The five numbers travel as one
 * string "1.<p1>,2.<p2>,3.<p3>,4.<p4>,5.<p5>", built when saving and split apart again when a get
 * reply arrives. Replies come through messageReceived, move onto mHandler, and are handled in
 * processMessage. Saving starts a 10 second timeout, and a successful set reply cancels it and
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

public class UpdateSMSActivity extends BaseActivity {

	/**
	 * Device id of the member being edited, read in ProcessMember and sent in every request; it
	 * stays null if the member has no "imei" key.
	 */
	private String imei;
	private CheckBox smsCheckBox;
	private EditText phone1;
	private EditText phone2;
	private EditText phone3;
	private EditText phone4;
	private EditText phone5;
	private TextView textViewMemberName;
	private View mUpdateStatusView;
	
	/**
	 * These three constants all equal 1 but are used apart: picker extra, request code for
	 * onActivityResult, and Message.what for mHandler.
	 */
	private static final int TYPE_MEMBER = 1;
	private static final int WAIT_MEMBER_SELECT	= 1;
    public static final int MESSAGE_RECEIVE = 1;    
	private Handler mHandler = null;
	/**
	 * The timeout pending for the last save, if any.
	 */
	private Runnable update_runnable;	

	@Override
  	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set during the base onCreate.
		checkOnMessage = true;
  		super.onCreate(savedInstanceState);
  		init();
  		// Calls finish() when there is no current member; onCreate still builds the handler
  		// afterwards.
  		ProcessMember();
  		// Built with no Looper, so it runs on the main thread and processMessage may update the
  		// views.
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
		// requestWindowFeature is only accepted before content is added, so the window flags are
		// set here next to the layout id.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		return R.layout.activity_update_sms;
	}	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
  		// A cancelled pick changes nothing.
  		if (resultCode == RESULT_OK)
  			switch (requestCode) {
  				case WAIT_MEMBER_SELECT:
  					ProcessMember();
  					// Re-reads the current member and fetches that device's SMS settings again.
  					requestSMS();
  					break;
  			}    	
    }

	private void init(){
		
		mUpdateStatusView = findViewById(R.id.load_status);
		
		textViewMemberName = (TextView) findViewById(R.id.textViewMemberName);

		smsCheckBox = (CheckBox) findViewById(R.id.smsCheckBox);
		
		phone1 = (EditText) findViewById(R.id.editTextPhone1);
		phone2 = (EditText) findViewById(R.id.editTextPhone2);
		phone3 = (EditText) findViewById(R.id.editTextPhone3);
		phone4 = (EditText) findViewById(R.id.editTextPhone4);
		phone5 = (EditText) findViewById(R.id.editTextPhone5);

      	findViewById(R.id.select_member).setOnClickListener(new OnClickListener(){
      		public void onClick(View view){
      			Intent i = new Intent(UpdateSMSActivity.this, MartixActivity.class);
				i.putExtra("type", TYPE_MEMBER);
				i.putExtra("fullscreen", true);				
				startActivityForResult(i, WAIT_MEMBER_SELECT);      			
      		}
      	});
      	
      	findViewById(R.id.btnUpdate).setOnClickListener(new OnClickListener(){
      		public void onClick(View view){
      			try{	      				
	      			String p1 = phone1.getText().toString().trim();
	      			String p2 = phone2.getText().toString().trim();
	      			String p3 = phone3.getText().toString().trim();
	      			String p4 = phone4.getText().toString().trim();
	      			String p5 = phone5.getText().toString().trim();
      				
      				// Each field allows only digits, '+' and '_', or nothing; fields are checked
      				// in order, and only the first bad one gets an error, so a bad phone4 is
      				// flagged only once phone1 to phone3 pass.
      				if (!p1.matches("^[+_0-9]*$")){
      					phone1.setError(getString(R.string.error_phone_number));
      				}
      				else if (!p2.matches("^[+_0-9]*$")){
      					phone2.setError(getString(R.string.error_phone_number));
      				}
      				else if (!p3.matches("^[+_0-9]*$")){
      					phone3.setError(getString(R.string.error_phone_number));
      				}
      				else if (!p4.matches("^[+_0-9]*$")){
      					phone4.setError(getString(R.string.error_phone_number));
      				}
      				else if (!p5.matches("^[+_0-9]*$")){
      					phone5.setError(getString(R.string.error_phone_number));
      				}
      				else{
	          			JSONObject jdata = new JSONObject();
	          			JSONObject jobj = new JSONObject();
	          			
	          			// Builds the numbered list, e.g. p1="123" with the rest empty gives
	          			// "1.123,2.,3.,4.,5."; the check above keeps commas and dots out of the
	          			// numbers, so the separators stay unambiguous.
	          			StringBuilder sb = new StringBuilder();
	          			sb.append("1.");
	          			sb.append(p1);
	          			sb.append(",2.");
	          			sb.append(p2);
	          			sb.append(",3.");
	          			sb.append(p3);
	          			sb.append(",4.");
	          			sb.append(p4);
	          			sb.append(",5.");
	          			sb.append(p5);
	          			
	          			jobj.put("imei", imei);
	          			jobj.put("target", "set_sms");
	          			if (smsCheckBox.isChecked())
	          				jobj.put("sms_alert", 1);
	          			else
	          				jobj.put("sms_alert", 0);
	          			// The combined string goes in "sms", inside an inner JSON that is sent as
	          			// a string under the outer "data" key.
	          			jobj.put("sms", sb.toString());
	          			
	          			jdata.put("data", jobj.toString());
	          			mBoundService.SendMessage(jdata);

	          			// The timeout is armed before the progress view is shown; a success reply
	          			// or the timeout hides the view.
	          			createRunnable(getString(R.string.update_sms_number_timeout));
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
      			// Drops the pending timeout so it does not run after the screen closes.
      			mHandler.removeCallbacks(update_runnable);
      			setResult(RESULT_CANCELED, data);
      			finish();
      		}
      	});		
		
	}
	
	private void requestSMS(){
		try{
			JSONObject jdata = new JSONObject();
			JSONObject jobj = new JSONObject();
			
			jobj.put("target", "get_sms");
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
		requestSMS();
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
	    		// The inner reply is a JSON string under "data" and is parsed a second time.
	    		JSONObject data = new JSONObject(msg.getString("data"));
	    		if (data.has("target")){
	    			// Replies with result false, or for other targets, are ignored.
	    			if (data.getString("target").equalsIgnoreCase("get_sms") && data.getBoolean("result")){
	    				smsCheckBox.setChecked(data.getInt("sms_alert") == 1);
	    				// The "sms" value is split into "n.number" entries; fewer than five
	    				// entries throw an index error, which is caught below after the fields
	    				// before it were already filled.
	    				String[] sms = data.getString("sms").split(",");
	    				
	    				// A limit of -1 keeps trailing empty parts, so "2." splits into ["2", ""]
	    				// and [1] gives an empty field; without it the array would have only "2"
	    				// and [1] would throw.
	    				phone1.setText(sms[0].split("\\.", -1)[1]);
	    				phone2.setText(sms[1].split("\\.", -1)[1]);
	    				phone3.setText(sms[2].split("\\.", -1)[1]);
	    				phone4.setText(sms[3].split("\\.", -1)[1]);
	    				phone5.setText(sms[4].split("\\.", -1)[1]);
	    			}
	    			else if (data.getString("target").equalsIgnoreCase("set_sms") && data.getBoolean("result")){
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
		
		// Keeps only one timeout pending, so each save restarts the 10 second wait.
		if (update_runnable != null)
			mHandler.removeCallbacks(update_runnable);
    	
    	update_runnable = new Runnable(){
    		
    	    public void run(){
    	    	showProgress(false);
    	    	Util.showMessage(UpdateSMSActivity.this, message);
    	    }
    	};
    	// After 10000 ms with no success reply, hides the progress view and shows the message; the
    	// screen stays open for a retry.
    	mHandler.postDelayed(update_runnable, 10000);
	}	
	
    private void showProgress(final boolean mode) {
    	mUpdateStatusView.setVisibility(mode ? View.VISIBLE : View.GONE);        
    }	
	
}
