/*
 * Lets the user edit one of the current member's geofences or add a new one, by exchanging JSON
 * messages with the bound service. onCreate takes the member's imei from Globals, and
 * onServiceConnected asks for the fence list. Replies come in through messageReceived and are
 * passed to mHandler, so processMessage runs on the thread that created the handler. Picking a
 * spinner entry copies that fence into the fields, and the map picker overwrites the coordinates
 * and radius. Update or Add sends the request, shows progress and starts a 10-second timeout; a
 * successful reply cancels the timeout and finishes with RESULT_OK.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGeofenceActivity extends BaseActivity{
	
	/**
	 * Request codes for the member picker and the map picker; they share no namespace with
	 * MESSAGE_RECEIVE, the handler's what code.
	 */
	private static final int WAIT_MEMBER_SELECT = 1;
	private static final int WAIT_FENCE_SELECT = 2;
	private static final int MESSAGE_RECEIVE = 1;
	/**
	 * Sent as the "type" extra so MartixActivity lists members.
	 */
	private static final int TYPE_MEMBER = 1;
	
	private Handler mHandler = null;
	private View mProgressFormView;
	private TextView textViewMemberName;
	private TextView editTextGeofenceName;
	private TextView textViewGeofenceLatitude;
	private TextView textViewGeofenceLongitude;
	private TextView textViewGeofenceRadius;
	private Spinner spinnerGeofenceName;
	private RadioButton radioNone;
	private RadioButton radioIN;
	private RadioButton radioOUT;
	private RadioButton radioBoth;
	/**
	 * Fences of the current member, in the same order as the spinner entries; null until a
	 * get_geofence reply arrives, and cleared on member change.
	 */
	private JSONArray gfe = null;
	/**
	 * Fence picked in the spinner; Update sends nothing while this is null.
	 */
	private JSONObject currentGFE = null;
	private String imei;
	/**
	 * Pending timeout task; kept so a later request or Cancel can remove it from mHandler.
	 */
	private Runnable update_runnable;
	/**
	 * Set after any OK result so the next onServiceConnected skips one fence request.
	 */
	private boolean isfromActivityResult = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		checkOnMessage = true;
		super.onCreate(savedInstanceState);
		init();
		ProcessMember();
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
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return R.layout.activity_update_geofence;
	}
		
	
	@Override
    protected void onResume() {
        super.onResume();
        // Hides the spinner shown before the map picker was opened, once this screen is visible
        // again.
        showProgress(false);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle bundle;
		if (resultCode == RESULT_OK) {
			// The member case already asks for the list itself, and in the fence case a fresh list
			// would reset the spinner, so the next connect must not request it again.
			isfromActivityResult = true;
			switch (requestCode) {
			case WAIT_MEMBER_SELECT:
                // Reloads name and imei from the member that the picker made current in Globals.
                ProcessMember();
                // Drops the previous member's fences and selection so add and update do nothing
                // until the new list arrives.
                gfe = null;
                currentGFE = null;
                requestGeofence();
				break;
			case WAIT_FENCE_SELECT:
				bundle = data.getExtras();
				if(bundle != null){
					if( bundle.containsKey("latitude") && bundle.containsKey("longitude") && bundle.containsKey("radius")){
						// Map coordinates are shown with four decimals, e.g. 59.912345678 becomes
						// 59.9123.
						double lati = setScale(bundle.getDouble("latitude"));
						double longi = setScale(bundle.getDouble("longitude"));
						int radi = bundle.getInt("radius");
						textViewGeofenceLatitude.setText(String.valueOf(lati));
						textViewGeofenceLongitude.setText(String.valueOf(longi));
						textViewGeofenceRadius.setText(String.valueOf(radi));
					}
				 
				}
				break;
			default:
				break;
			}
		}
	}
	
	// Rounds to four decimal places.
	private double setScale(double value){
		BigDecimal bd = new BigDecimal(value);
		// new BigDecimal(double) keeps the exact binary value, and HALF_UP rounds ties away from
		// zero.
		return bd.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	private void init(){
		mProgressFormView = findViewById( R.id.progress_status);
		textViewMemberName = (TextView) findViewById(R.id.textViewMemberName);
		spinnerGeofenceName = (Spinner) findViewById(R.id.spinnerGeofenceName);
		editTextGeofenceName = (TextView) findViewById(R.id.editTextGeofenceName);
		textViewGeofenceLatitude = (TextView) findViewById(R.id.textViewGeofenceLatitude);
		textViewGeofenceLongitude = (TextView) findViewById(R.id.textViewGeofenceLongitude);
		textViewGeofenceRadius = (TextView) findViewById(R.id.textViewGeofenceRadius);
		radioNone = (RadioButton) findViewById(R.id.radioNone);
		radioIN = (RadioButton) findViewById(R.id.radioIN);
		radioOUT = (RadioButton) findViewById(R.id.radioOUT);
		radioBoth = (RadioButton) findViewById(R.id.radioBoth);
		
		spinnerGeofenceName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	         @Override
	         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        	// Ignores selections fired while no list is loaded, for example just after a
	        	// member change.
	        	if(gfe!= null){
	        		try {
						// The spinner position is used as an index into gfe, which holds because
						// the adapter lists names in gfe order.
						currentGFE = gfe.getJSONObject(position);
						setcontent(currentGFE);
					} catch (JSONException e) {
						e.printStackTrace();
					} 
	        	}
	         	
	         }
	         @Override
	         public void onNothingSelected(AdapterView<?> parent) {
	         
	         }
	       });
		
		findViewById(R.id.select_member).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UpdateGeofenceActivity.this, MartixActivity.class);
				intent.putExtra("type", TYPE_MEMBER);
				intent.putExtra("fullscreen", true);
		    	startActivityForResult(intent, WAIT_MEMBER_SELECT);
			}
		});
		
		findViewById(R.id.select_geofence).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					// Shows progress while the map screen loads; onResume hides it again on
					// return.
					showProgress(true);
					Intent intent = new Intent(UpdateGeofenceActivity.this, GeofenceActivity.class);
					// With a loaded list, the picker opens on the selected fence; the server calls
					// the radius "distance".
					if(gfe != null && gfe.length() > 0){
	        	    	intent.putExtra("latitude", currentGFE.getDouble("latitude"));
	    				intent.putExtra("longitude", currentGFE.getDouble("longitude"));
	    				intent.putExtra("radius",currentGFE.getInt("distance"));	
	        	    }
					startActivityForResult(intent, WAIT_FENCE_SELECT);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					if(currentGFE != null){
						JSONObject object = new JSONObject();
			    		JSONObject data = new JSONObject();
			    		data.put("imei", imei);
			    		data.put("target", "set_geofence"); 
			    		// geofence_id and seq come from the selected fence, while name, position
			    		// and mode come from the fields, so edits to the fields are what get sent.
			    		data.put("geofence_id", currentGFE.getInt("geofence_id"));  
			    		data.put("seq", currentGFE.getInt("seq"));  
			    		data.put("name", editTextGeofenceName.getText().toString());  
			    		
			    		String lat =  textViewGeofenceLatitude.getText().toString();
			    		String lng =  textViewGeofenceLongitude.getText().toString();
			    		String rad = textViewGeofenceRadius.getText().toString();
			    		// Nothing is sent and no progress is shown if any coordinate or radius
			    		// field is blank.
			    		if(lat.length() > 0 && lng.length() > 0 && rad.length() > 0){
		    				data.put("latitude", Double.valueOf(lat));  
		    				data.put("longitude", Double.valueOf(lng));   
		    				data.put("distance", Integer.valueOf(rad));   
		    				// alert_mode uses the same 0 to 3 mapping that setcontent reads back:
		    				// none, in, out, both.
		    				if(radioNone.isChecked()){
			    				data.put("alert_mode", 0);  
			    			}else if(radioIN.isChecked()){
			    				data.put("alert_mode", 1);   
			    			}else if(radioOUT.isChecked()){
			    				data.put("alert_mode", 2);  
			    			}else if(radioBoth.isChecked()){
			    				data.put("alert_mode", 3);   
			    			}
			    			
			    			// The payload travels as a JSON string inside "data", and
			    			// processMessage parses replies the same way.
			    			object.put("data", data.toString());
				    		mBoundService.SendMessage(object);
				    		
				    		createRunnable(getString(R.string.update_geofence_timeout));
				    		showProgress(true);
		    			}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					if(gfe != null){
						// A member holds at most two fences here; a third add only shows a
						// warning.
						if(gfe.length() >= 2){
							Util.showWarning(UpdateGeofenceActivity.this, getString(R.string.geofence_over));
		    			}else{
		    				String name = editTextGeofenceName.getText().toString();
		    				String lat =  textViewGeofenceLatitude.getText().toString();
				    		String lng =  textViewGeofenceLongitude.getText().toString();
				    		String rad = textViewGeofenceRadius.getText().toString();
				    		
		    				// Unlike Update, Add also needs a non-empty name.
		    				if(name.length() > 0 && lat.length() > 0 && lng.length() > 0 && rad.length() > 0){
					    		JSONObject object = new JSONObject();
					    		JSONObject data = new JSONObject();
					    		data.put("imei", imei);
					    		data.put("target", "add_geofence"); 
					    		data.put("name", editTextGeofenceName.getText().toString());  
					    		
				    			// The new fence takes the next sequence number, e.g. 1 when one
				    			// fence exists and 0 when none do.
				    			data.put("seq", gfe.length());  
				    			data.put("latitude", Double.valueOf(lat));  
				    			data.put("longitude", Double.valueOf(lng));   
				    			data.put("distance", Integer.valueOf(rad));   
				    			if(radioNone.isChecked()){
				    				data.put("alert_mode", 0);  
				    			}else if(radioIN.isChecked()){
				    				data.put("alert_mode", 1);   
				    			}else if(radioOUT.isChecked()){
				    				data.put("alert_mode", 2);  
				    			}else if(radioBoth.isChecked()){
				    				data.put("alert_mode", 3);   
				    			}
				    			object.put("data", data.toString());
					    		mBoundService.SendMessage(object);
					    		
					    		createRunnable(getString(R.string.update_geofence_timeout));
					    		showProgress(true);
					    		
		    				}else{
		    					Util.showWarning(UpdateGeofenceActivity.this, getString(R.string.blank));
		        			}
		    			} 	
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent dataIntent = new Intent();
                // Removes the pending timeout so it cannot show its message after the screen
                // closes.
                mHandler.removeCallbacks(update_runnable);
                setResult(RESULT_CANCELED, dataIntent);
                finish();
			}
		});
		
	}
	
	private void requestGeofence(){
		try {
			JSONObject object = new JSONObject();
    		JSONObject data = new JSONObject();
    		data.put("target", "get_geofence"); 
    		data.put("imei", imei);
			object.put("data", data.toString());
			mBoundService.SendMessage(object);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
		 // Runs the first fetch on a normal connect and resets the flag, so only one connect after
		 // a result is skipped.
		 if(!isfromActivityResult){
			 requestGeofence();
		 }
		 isfromActivityResult = false;   
	}
		
	@Override
	protected void messageReceived(JSONObject message) {
		// Passes the reply to mHandler so that processMessage, which changes views, runs on the
		// handler's thread.
		Message.obtain(mHandler, MESSAGE_RECEIVE, message).sendToTarget();
	}
	
	private void ProcessMember(){
		Globals g = (Globals) getApplicationContext();
		JSONObject member = g.GetCurrentMember();
		if(member != null){
			try {
				textViewMemberName.setText(member.getString("name"));
				imei = member.getString("imei");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}else{
			// With no current member the screen closes; the rest of onCreate still runs.
			finish();
		}
	}
	
	protected void addItemsOnspinnerGeofenceName(JSONArray jsonArray) {
		try {
			JSONArray mygfe = new JSONArray();
			List<String> list = new ArrayList<String>();
			JSONObject obj;
			for(int i=0; i < jsonArray.length(); i++){
				obj = jsonArray.getJSONObject(i);
				// Copies the objects into a new array so gfe and the name list line up index for
				// index; gfe is replaced only if every entry has a name.
				mygfe.put(obj);	
				list.add(obj.getString("name"));
			}
			gfe = mygfe;
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerGeofenceName.setAdapter(dataAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void setcontent(JSONObject obj){
		try {
			editTextGeofenceName.setText(obj.getString("name"));  
			// Values are shown as the JSON text, without the four-decimal rounding used for map
			// results.
			textViewGeofenceLatitude.setText(obj.getString("latitude"));
			textViewGeofenceLongitude.setText(obj.getString("longitude"));
			textViewGeofenceRadius.setText(obj.getString("distance"));
			int alert_mode = obj.getInt("alert_mode");
			if(alert_mode==0){
				radioNone.setChecked(true);
			}else if(alert_mode==1){
				radioIN.setChecked(true);
			}else if(alert_mode==2){
				radioOUT.setChecked(true);
			}else if(alert_mode==3){
				radioBoth.setChecked(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	private void processMessage(JSONObject object) {
		try {
			if(object.has("data")){
				JSONObject data = new JSONObject(object.getString("data"));
				if(data.has("target")){
					String target = data.getString("target");
					if(target.equalsIgnoreCase("get_geofence")){
						// A failed fetch leaves the previous list and spinner in place.
						if(data.getBoolean("result")){
							gfe = data.getJSONArray("geofences");
							addItemsOnspinnerGeofenceName(gfe);
						}
					}else if(target.equalsIgnoreCase("set_geofence")){
						// A failed set or add reply does nothing, so the progress stays until the
						// timeout task runs.
						if(data.getBoolean("result")){
							showProgress(false);
							mHandler.removeCallbacks(update_runnable);
							Intent dataIntent = new Intent();
			                setResult(RESULT_OK, dataIntent);
			                finish();
						}
					}else if(target.equalsIgnoreCase("add_geofence")){
						if(data.getBoolean("result")){
							showProgress(false);
							mHandler.removeCallbacks(update_runnable);
							Intent dataIntent = new Intent();
			                setResult(RESULT_OK, dataIntent);
			                finish();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void createRunnable(final String message){
		// Drops an earlier timeout so only the latest request can fire one.
		if( update_runnable !=null){
			mHandler.removeCallbacks(update_runnable);
		}
		update_runnable = new Runnable() {
			@Override
			public void run() {
				showProgress(false);
				Util.showMessage(UpdateGeofenceActivity.this, message);
			}
		};
		
		// After 10 seconds with no success reply, progress is hidden and the message shown; the
		// request itself is not withdrawn.
		mHandler.postDelayed(update_runnable, 10000L); 
	}
	
private void showProgress(final boolean show) {
		mProgressFormView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
}
