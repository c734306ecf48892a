/*
 * Shows one member's recorded track for a chosen date range on a Google map, with a point list, a
 * seek bar and timed playback. Once the service is bound, or a member is picked, requestHistory
 * sends a get_history request with the range converted to UTC. The reply comes in through
 * messageReceived and is posted to mHandler, so processMessage runs on the main thread.
 * processMessage replaces mLocations and rebuilds the map, the list and the seek bar, which all
 * use the same indexes into that array. Playback uses a Timer whose task posts
 * UPDATE_PLAY_POSITION; each step clicks the next list item, and that click moves the marker and
 * the seek bar.
 */
package com.lanlevik.easytrackme;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends BaseFragmentActivity {	
	/**
	 * The two message codes that mHandler dispatches: one for a server reply, one for a playback
	 * step.
	 */
	public static final int MESSAGE_RECEIVE = 1;
	private static final int UPDATE_PLAY_POSITION = 0;
    private LinearLayout mHistoryLinearLayout;
    private ListView mHistoryListView;
	private TextView mDuring;
	private TextView mAddress;
	private TextView textViewMemberName;
    private ImageView mTopTag;
    private ImageView mPlay;
    private ImageView mBottomTag;
    private TextView textMessage;
    private View mLoadStatusView;
    /**
     * True while the bottom list panel is expanded. setListView reapplies the panel height when
     * this is set.
     */
    private boolean mShowHistoryMenu = false;
	private SeekBar	historyControl = null;
	private Timer	mTimer = null;
	private TimerTask	mTimerTask = null;
	private Handler		mHandler = null;
	private boolean isPause = false;
	/**
	 * True when playback is not running. Item clicks also read it, so that automatic playback
	 * steps do not start address lookups.
	 */
	private boolean isStop = true;
	/**
	 * Timer values in milliseconds: the first playback step comes after one second, then the next
	 * ones are scheduled one second apart.
	 */
	private static int delay = 1000;
	private static int period = 1000;
	/**
	 * A value of -1 means the height has not been measured yet. setListView resets it for every
	 * new data set so the panel height is recomputed.
	 */
	private int mListViewHeight = -1;
	/**
	 * Each element is a JSON object read with the keys "la", "ln" and "tm". The list rows, seek
	 * bar progress and playback steps all use the same positions.
	 */
	private JSONArray mLocations;
	private GoogleMap myMap;
	/**
	 * Set on each request and used by drawMap to choose the marker icon.
	 */
	private int member_id = 0;
	public Marker myMarker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		checkOnMessage = true;
        super.onCreate(savedInstanceState);
        super.customActionBar(getString(R.string.history),true);
        myMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
                R.id.map)).getMap();
        myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        myMap.getUiSettings().setZoomControlsEnabled(false);
        // Centres the map at zoom 16 on the cached last position of the current member before any
        // history arrives. The value is null when there is no member or no cached entry.
        LatLng latlng = loadLastPositionFromCache();
		if(latlng!=null){
			myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng , 16.0f));
		}
        mAddress = (TextView)findViewById(R.id.history_address);
        setBottomMenu();
        setTopMenu();
        // Starts with an empty array so setListView and setSeekBar work on an empty list. With
        // zero points the seek bar maximum becomes -1.
        mLocations =  new JSONArray();     
        init();        
        setListView();
        setSeekBar();
        // The Handler is created on the main thread, so both message kinds are handled there. The
        // timer thread and messageReceived only post to it.
        mHandler = new Handler() {
           	@Override
           	public void handleMessage(Message msg) {
                switch (msg.what) {
					case UPDATE_PLAY_POSITION:
						updatePosition();
						break;
                    case MESSAGE_RECEIVE:
                    	processMessage((JSONObject)msg.obj);
                        break;			          
                }
            }
        };            
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// A picked member reloads the history with the current date range.
				case WAIT_MEMBER_SELECT:
					requestHistory();
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	protected void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);      
		// The first request waits until the service is bound, because requestHistory sends through
		// mBoundService.
		requestHistory();
	}
	
    @Override
    protected void messageReceived(JSONObject message)
    {
    	Log.i("History", "Receive Response");
    	Message.obtain(mHandler, MESSAGE_RECEIVE, message).sendToTarget();     
	}
       
    
    /**
     * Clears the map, address, data and list before looking up the member. With no current member,
     * the screen stays empty and no request is sent. The progress view is shown only once a member
     * is found, and processMessage hides it when the get_history reply arrives.
     */
    private void requestHistory(){
    	myMap.clear();      	    	
    	mAddress.setText("");
    	mLocations =  new JSONArray();
    	setListView();    
    	Globals g = (Globals)getApplicationContext();
    	JSONObject out = new JSONObject();
    	JSONObject data = new JSONObject();
    	try {
    		JSONObject member = g.GetCurrentMember();
    		if(member == null) return;   
    		showProgress(true);
    		textViewMemberName.setText(member.getString("name"));
    		member_id = member.getInt("member_id");
    		data.put("target", "get_history");
    		data.put("imei", member.getString("imei"));
			// Months are zero-based, hence the +1. For example, month index 0 and day 5 become
			// "01" and "05". The start uses 00:00:00 and the end 23:59:59, so both whole days are
			// included before Util.getUTCDate converts the local strings.
			String month = String.format("%02d",mMonth + 1);
			String day =  String.format("%02d",mDay);
			StringBuilder builder = new StringBuilder()
			   .append(mYearEnd).append("-")
			   .append(String.format("%02d",mMonthEnd + 1)).append("-")
			   .append(String.format("%02d",mDayEnd))
			   .append(" 23:59:59");
    		data.put("start_t", Util.getUTCDate(mYear+"-"+month+"-"+day+" 00:00:00"));
    		data.put("stop_t", Util.getUTCDate(builder.toString()));     		    
    		// The payload is sent as a JSON string under "data"; processMessage parses the reply's
    		// "data" string the same way.
    		out.put("data",data.toString());
    		mBoundService.SendMessage(out);
    		Log.i("History", "Start Request");
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Draws one red polyline through the points in order and puts the member's marker at the first
     * point. It then fits the camera to the bounds of all points, with 16 pixels of padding.
     */
    private void drawMap(){
    	myMap.clear();
    	// Returns early on an empty array, because LatLngBounds.Builder.build throws when no point
    	// was included.
    	if(mLocations.length()==0) return;
    	
    	PolylineOptions polylineOptions =  new PolylineOptions();
    	polylineOptions.color(Color.RED);		
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for(int i=0; i< mLocations.length(); i++){
			try{
				JSONObject data  = mLocations.getJSONObject(i);
				LatLng latlng = new LatLng(data.getDouble("la"), data.getDouble("ln"));
				// Only one marker is created here; list clicks and playback later move it with
				// setPosition.
				if(i==0){
					myMarker = myMap.addMarker(new MarkerOptions().position(latlng)
							.anchor(0.5f, 0.5f)	
		            		.icon(BitmapDescriptorFactory
		            		.fromBitmap(Util.getIcon(this,member_id))));
				}
				builder.include(latlng);
				polylineOptions.add(latlng);
			} catch (JSONException e){
				 e.printStackTrace();
			}
		}
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 16);					
		myMap.addPolyline(polylineOptions);
		myMap.animateCamera(cameraUpdate);		
    }
    
    /**
     * Runs in onCreate before any request. It sets both ends of the range to today and shows the
     * range as "YYYY/MM/DD~YYYY/MM/DD". It also finds the views that requestHistory and the seek
     * bar write to.
     */
    private void init(){
    	Calendar c = Calendar.getInstance();
        mYear = mYearEnd = c.get(Calendar.YEAR);
        mMonth = mMonthEnd = c.get(Calendar.MONTH);
        mDay = mDayEnd = c.get(Calendar.DAY_OF_MONTH);
    	mDuring =  (TextView)findViewById(R.id.history_during);    	
		StringBuilder builder = new StringBuilder()
	       .append(mYear).append("/")
	       .append(String.format("%02d",mMonth + 1)).append("/")
	       .append(String.format("%02d",mDay)).append("~")
	       .append(mYearEnd).append("/")
	       .append(String.format("%02d",mMonthEnd + 1)).append("/")
	       .append(String.format("%02d",mDayEnd));
		mDuring.setText(builder);
		textViewMemberName = (TextView)findViewById(R.id.textViewMemberName);
		textMessage = (TextView) findViewById(R.id.date_message);
		mLoadStatusView = findViewById(R.id.load_status);
		
		findViewById(R.id.imageButton_calendar).setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View view) {
				showDatePicker();
			}
		});
    }

    /**
     * The arrow shows or hides the top group and flips its icon. The play button switches between
     * playing and stopped.
     */
    private void setTopMenu(){        
		mTopTag = (ImageView)findViewById(R.id.history_top_tag); 
        mTopTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout layoutGroup = (LinearLayout)findViewById(R.id.history_top_group);
				if(layoutGroup.getVisibility() == View.VISIBLE){
					mTopTag.setImageResource(R.drawable.down_arrow);
					layoutGroup.setVisibility(View.GONE);
				} else {
					mTopTag.setImageResource(R.drawable.up_arrow);
					layoutGroup.setVisibility(View.VISIBLE);
				}
			}
		});        
		mPlay = (ImageView)findViewById(R.id.history_play); 
		mPlay.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {															
					// isStop is cleared before startTimer so that item clicks made during playback
					// skip address lookups.
					if (isStop) {
						mPlay.setImageResource(R.drawable.player_pause);
						isStop = false;
						startTimer();						
					} else {
						mPlay.setImageResource(R.drawable.player_play);
						isStop = true;
						stopTimer();						
					}				
			}
		});
    }
    
    /**
     * Collapses the list panel by giving it height 0, and expands it to the height from
     * Util.getTotalHeightofListView with argument 3. That height is cached in mListViewHeight
     * until setListView resets it.
     */
    private void setBottomMenu(){
    	mHistoryLinearLayout = (LinearLayout)findViewById(R.id.history_linear_layout);
    	mBottomTag = (ImageView)findViewById(R.id.history_bottom_tag); 
    	mBottomTag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mShowHistoryMenu){
					mShowHistoryMenu = false;
					mBottomTag.setImageResource(R.drawable.up_arrow);	    		
	    		    mHistoryLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
				} else {
					if(mListViewHeight<0){
						mListViewHeight = Util.getTotalHeightofListView(mHistoryListView,3);
					}
					mShowHistoryMenu = true;
					mBottomTag.setImageResource(R.drawable.down_arrow);
					mHistoryLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mListViewHeight));
				}	    				    	
	    	}
		});    	
    }
    
    /**
     * Binds a new adapter over the current mLocations on every call. If the panel is open, the
     * height is recomputed so the panel fits the new rows.
     */
    private void setListView(){
    	mListViewHeight = -1;
        mHistoryListView = (ListView) findViewById(R.id.history_list_view);
        mHistoryListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);        
		LocationListAdapter listAdapter = new LocationListAdapter(this,mLocations);
		mHistoryListView.setAdapter(listAdapter);
	    if(mShowHistoryMenu){
	    	if(mListViewHeight<0) mListViewHeight = Util.getTotalHeightofListView(mHistoryListView,3);
	    	mHistoryLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mListViewHeight));
	    }
	    // A click centres the camera on the point, moves the marker, syncs the seek bar and clears
	    // the address. It then starts an address lookup, but only when playback is stopped.
	    mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				try {
					JSONObject data =  mLocations.getJSONObject(position);				
					LatLng latlng = new LatLng(data.getDouble("la"), data.getDouble("ln"));					
					myMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
					if(myMarker != null) {
						myMarker.setPosition(latlng);																			
					}
					// updatePosition reads this progress, so playback continues from the last
					// clicked point. Setting it also fires onProgressChanged, which updates the
					// date label.
					historyControl.setProgress(position);
					mAddress.setText("");
					Resources res = getResources();
					Configuration conf = res.getConfiguration();
					if(isStop == true){
						new GetAddressTask()
							.execute(String.valueOf(latlng.latitude), String.valueOf(latlng.longitude), conf.locale.toString());
					}
				} catch (JSONException e){
					 e.printStackTrace();
				}						
			}
		});
    }
    
    /**
     * Sets the maximum to the point count minus one, so each progress value is an index into
     * mLocations; for example, 10 points give 0..9. It runs after each load and replaces the
     * listener each time.
     */
    private void setSeekBar(){
    	historyControl = (SeekBar)findViewById(R.id.history_bar);    
    	historyControl.setMax(mLocations.length()-1);
    	historyControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {      		
			int progressChanged = 0;
 
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				progressChanged = progress;
				// The bounds check guards against a progress value beyond the current array.
				if((mLocations.length() )>progressChanged){
					try {
						textMessage.setText(Util.getLocalCDate(mLocations.getJSONObject(progressChanged).getLong("tm")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
 
			public void onStartTrackingTouch(SeekBar seekBar) {					
				textMessage.setText("");
				textMessage.setVisibility(View.VISIBLE);
			}
 
			public void onStopTrackingTouch(SeekBar seekBar) {
				textMessage.setVisibility(View.GONE);
				int index = progressChanged;
				// Releasing the thumb simulates a click on the chosen row, so the list's click
				// handler does the map update. getView builds a throwaway row only to pass to
				// performItemClick.
				mHistoryListView.performItemClick(mHistoryListView.getAdapter()
						.getView(index, null, null), index, index);

				mHistoryListView.setSelection(index);				
			}
		});
    }  
    
    /**
     * Advances one point per step. With a maximum of 9, progress 8 clicks index 9. At progress 9
     * the index 10 is past the end, so playback stops and the play icon comes back.
     */
    private void updatePosition(){    	
    	int index = historyControl.getProgress() + 1;
    	if (index <= historyControl.getMax()) {            
            mHistoryListView.performItemClick(mHistoryListView.getAdapter()
        			.getView(index, null, null), index, index);
        	mHistoryListView.setSelection(index);
        } else {
            isStop = true;
            stopTimer();
            mPlay.setImageResource(R.drawable.player_play);
        }
    }
    
    /**
     * Each run posts one step and then sleeps at least a second on the timer's single thread. It
     * keeps sleeping while isPause is true, which delays later runs.
     */
    private void startTimer(){
		if(mTimer==null) mTimer = new Timer();
		if(mTimerTask == null) {
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					sendMessage(UPDATE_PLAY_POSITION);
					while(true){
						try{
							Thread.sleep(1000);
						}catch (InterruptedException e){
							
						}						
						if(isPause) continue;
						else break;
					}																
				}
			};
		}
		// A cancelled Timer or TimerTask cannot be scheduled again. stopTimer therefore nulls both
		// so that the next start builds new ones.
		if(mTimer!=null && mTimerTask!=null) mTimer.schedule(mTimerTask, delay, period);
	}
    
	private void stopTimer(){
		if(mTimer!=null){
			mTimer.cancel();
			mTimer =null;
		}
		if(mTimerTask!=null){
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Playback ends with the screen.
		stopTimer();
	}
	
	/**
	 * Called from the timer thread. The null check covers the time before mHandler is assigned in
	 * onCreate.
	 */
	private void sendMessage(int type){
		if(mHandler!=null){
			mHandler.sendMessage(Message.obtain(mHandler,type));
		}
	}
	    
	/**
	 * Messages carrying "type" are ignored, and only replies whose "data" target is get_history
	 * are handled. drawMap runs before setListView, so the marker that item clicks move already
	 * exists. The progress view is hidden for any get_history reply, with or without "locations".
	 * Parse failures are only logged.
	 */
	private void processMessage(JSONObject message){
    	try {
    		if(message.has("type")) {
    			return;
    		}
	    	if(message.has("data")) {
	    		JSONObject data = new JSONObject(message.getString("data"));
	    		if(data.has("target") && data.getString("target").equalsIgnoreCase("get_history")){
	    			if(data.has("locations")){
	    				mLocations = data.getJSONArray("locations");
	    				int count = mLocations.length();
	    				if(count>0) {
	    					drawMap();
		    				setListView();
		    				setSeekBar();
		    				// A reply of exactly 6000 points shows the over_query_limit message,
		    				// but the points are still drawn.
		    				if(count == 6000){
			    				Toast.makeText(getApplicationContext(), getString(R.string.over_query_limit), Toast.LENGTH_LONG).show();
			    			}
	    				} else {
	    					Toast.makeText(getApplicationContext(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
	    				}
	    			}
	    			showProgress(false);
	    		}
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
	private void showProgress(final boolean show) {
		mLoadStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_history;
	}
	
	/**
	 * Range fields; months are zero-based as in Calendar and DatePicker. Both ends are set
	 * together by init or by the picker's OK button.
	 */
	private int mYear,mYearEnd;
    private int mMonth,mMonthEnd;
    private int mDay,mDayEnd;
    
	//date picker
	public void showDatePicker(){
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		View customView = inflater.inflate(R.layout.date_picker, null);
		dialogBuilder.setView(customView);
		final DatePicker datePickerStart = (DatePicker) customView.findViewById(R.id.datePickerStart);
		final DatePicker datePickerEnd = (DatePicker) customView.findViewById(R.id.datePickerEnd);
		datePickerStart.init(mYear, mMonth, mDay, null);
		datePickerEnd.init(mYearEnd, mMonthEnd, mDayEnd, null);

		dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mYear = datePickerStart.getYear();
				mMonth = datePickerStart.getMonth();
				mDay = datePickerStart.getDayOfMonth();
				mYearEnd = datePickerEnd.getYear();
				mMonthEnd = datePickerEnd.getMonth();
				mDayEnd = datePickerEnd.getDayOfMonth();
				//rebuild
				StringBuilder builder = new StringBuilder()
				   .append(mYear).append("/")
				   .append(String.format("%02d",mMonth + 1)).append("/")
				   .append(String.format("%02d",mDay)).append("~")
				   .append(mYearEnd).append("/")
				   .append(String.format("%02d",mMonthEnd + 1)).append("/")
				   .append(String.format("%02d",mDayEnd));
				mDuring.setText(builder);
				requestHistory();
				dialog.dismiss();
			}
		});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * Takes latitude, longitude and a locale string. Util.getAddress runs in the background, and
	 * the result is written to mAddress on the main thread.
	 */
	private class GetAddressTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return Util.getAddress(params[0],params[1],params[2]);
		}
		@Override
		  protected void onPostExecute(String result) {
			mAddress.setText(result);
		}
	}	

	/**
	 * Reads the current member's cached position from the EASYTRACKME_LAST_POS preferences, keyed
	 * by imei and stored as JSON with latitude and longitude. It returns null when there is no
	 * member or no entry, or when the JSON does not parse.
	 */
	private LatLng loadLastPositionFromCache()
	{	
		try
		{
			LatLng latlng = null;
			Globals g = (Globals)getApplicationContext();
			JSONObject member = g.GetCurrentMember();
			if(member ==null) return null;
			String imei = member.getString("imei");
			SharedPreferences preferences = this.getSharedPreferences("EASYTRACKME_LAST_POS", MODE_PRIVATE);
			String json_str = preferences.getString(imei, "");
			if(json_str.length() > 0)
			{
				JSONObject data = new JSONObject(json_str);
				latlng = new LatLng(data.getDouble("latitude"), data.getDouble("longitude"));				
			}
			return latlng;
		}  catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
