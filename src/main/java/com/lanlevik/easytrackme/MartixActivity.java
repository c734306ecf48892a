/*
 * Shows a grid of labelled tiles whose content and click behaviour depend on the "type" extra.
 * With no extras it shows the main menu; types 0 to 4 show a group picker, a member picker, a
 * settings menu, a group/member management menu or an icon chooser. Each mode fills the label and
 * icon arrays, sets an adapter and installs a click listener that either launches another screen
 * or finishes with a result. Nested menus relaunch this same activity with a different type, and
 * onActivityResult acts on a returned group or custom icon only when this instance's type
 * requested it. Shared state is read from and written to the Globals application object, and icon
 * choices are stored through DatabaseHandler.
 */
package com.lanlevik.easytrackme;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MartixActivity extends BaseActivity {

	// Activity Type
	private static final int TYPE_GROUP					= 0;
	private static final int TYPE_MEMBER				= 1;
	private static final int TYPE_SETTING				= 2;
	private static final int TYPE_GROUP_MEMBER			= 3;
	private static final int TYPE_ICON					= 4;
	
	// Waiting Code
	private static final int WAIT_GROUP_SELECT			= 0;
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on WAIT_GROUP_SELECT
	 * and WAIT_CUSTOM_ICON, and any other code falls through to its default branch.
	 */
	private static final int WAIT_ADD_GROUP				= 2;
	private static final int WAIT_UPDATE_GROUP			= 3;
	private static final int WAIT_ADD_MEMBER			= 4;
	private static final int WAIT_UPDATE_MEMBER			= 5;
	private static final int WAIT_CUSTOM_ICON			= 6;
	private static final int WAIT_UPDATE_INTERVAL		= 7;
	private static final int WAIT_UPDATE_PHONE			= 8;
	private static final int WAIT_UPDATE_SMS			= 9;
	private static final int WAIT_UPDATE_PASSWORD		= 10;
	private static final int WAIT_UPDATE_HIBERNATE		= 11;
	private static final int WAIT_UPDATE_GEOFENCE		= 12;
	private static final int WAIT_UPDATE_TIMEZONE		= 13;
	private static final int WAIT_UPDATE_NOTIFY			= 14;
	private static final int WAIT_WAKEUP_NOTIFY			= 15;
	private GridView gridView;
	/**
	 * Tile labels, index-aligned with Icon_List (or with a bitmap array in member mode), so a
	 * click position is also the array index.
	 */
	private String[] Setting_List;
	private int[] Icon_List;
	private boolean fullscreen;
	/**
	 * Stays -1 until read from the extras; onActivityResult compares it so a returned result is
	 * used only in the mode that asked for it.
	 */
	private int type = -1;
	private View mProgressFormView;
	/**
	 * Group chosen through the nested picker in member mode; when set, it replaces the Globals
	 * current group for the member list and is copied into Globals once a member is picked.
	 */
	private JSONObject groupJSON = null;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Extras are read before super.onCreate because requestWindowFeature must be called before
		// a content view is set.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			
			fullscreen = extras.getBoolean("fullscreen", false);
			// Bundle.getInt returns 0 when the key is absent, so extras without "type" open the
			// group picker.
			type = extras.getInt("type");
		}
		
		if(fullscreen) {
		
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		super.onCreate(savedInstanceState);
		
		// These lookups need the layout that super.onCreate has just set up.
		mProgressFormView = findViewById(R.id.progress_status);
		gridView = (GridView) findViewById(R.id.gridViewMartix);
		
		// No extras marks the top-level launch, which shows the main menu.
		if (extras == null) {

			super.customActionBar(getString(R.string.main), false);
			ProcessMain();
		} else {
			
        	switch (type) {
        		case TYPE_GROUP:
    			{
        			ProcessGroup(extras);
        			break;
    			}
        		case TYPE_MEMBER:
    			{
        			ProcessMember(extras);
    				break;
    			}
					
        		case TYPE_SETTING:
    			{
        			super.customActionBar(getString(R.string.setting), false);
        			ProcessSetting(extras);
        			break;
    			}
        		case TYPE_GROUP_MEMBER:
    			{
        			ProcessGroupMember(extras);
        			break;
    			}
        		case TYPE_ICON:
    			{
        			ProcessICON(extras);
        			break;
    			}
    		
    			// An unknown type ends the screen with RESULT_CANCELED.
    			default:
    				cancelRequest();
    				break;
    		}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Hides the spinner that a main-menu tile shows before launching another screen, so it is
		// gone when the user comes back.
		showProgress(false);
	}
	
	/**
	 * Builds one tile per group in Globals.GroupMemberJson, all with the same icon; tapping
	 * returns that group's JSON string as the "group" extra. A null or empty group list, or a JSON
	 * error while reading names, cancels instead.
	 */
	private void ProcessGroup(Bundle extras) {
	
		Globals g = ((Globals)getApplicationContext());
		JSONArray groups = g.GroupMemberJson;
		
		if(groups != null) {
			 
			try {
				
				if(groups.length() > 0 ) {
					
					Setting_List = new String[groups.length()];
					Icon_List = new int[groups.length()];
					
					for (int i = 0; i < groups.length(); i++) {
						
						JSONObject group = groups.getJSONObject(i);
						
						Setting_List[i] = group.getString("group_name");
						Icon_List[i] = R.drawable.select_group_icon;
					}
							
					gridView.setNumColumns(3);
					gridView.setAdapter(new ImageAdapter2(this, Setting_List, Icon_List, false));
					
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							
							Globals g = ((Globals)getApplicationContext());
							
							try {

								Intent dataIntent = new Intent();
								// Tiles were built in the same order as GroupMemberJson, so the
								// click position indexes straight into it.
								dataIntent.putExtra("group", g.GroupMemberJson.getJSONObject(position).toString());
								setResult(RESULT_OK, dataIntent);
								finish();
							} catch (JSONException e) {
								
								e.printStackTrace();
							}
						}
					});

					// Returning here skips the cancelRequest that handles every failure path
					// below.
					return;
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		
		cancelRequest();
	}
	
	/**
	 * Tile 0 is a group picker and tiles 1..n are the group's members, shifted by one. Example: 3
	 * members give arrays of length 4, member i sits at index i+1, and tapping position 2 selects
	 * members[1].
	 */
	private void ProcessMember(Bundle extras) {
		
		Globals g = ((Globals) getApplicationContext());
		
		JSONObject group;
		// A group picked earlier on this screen takes priority over the one Globals considers
		// current.
		if(groupJSON != null) {
			
			group = groupJSON;
		} else {

			group = g.GetCurrentGroup();
		}
		
		if (group != null) {

			try {

				Setting_List = new String[1];
				// A group with no "members" key shows only the picker tile; members is then null,
				// but only position 0 exists.
				JSONArray members = group.has("members") ? group.getJSONArray("members") : null;
				Bitmap[] Icons;
				
				if (members != null) {

					Setting_List = new String[members.length() + 1];
					Icons = new Bitmap[members.length() + 1];
					
					for (int i = 0; i < members.length(); i++) {

						JSONObject member = members.getJSONObject(i);
						Setting_List[i + 1] = member.getString("name");
						Icons[i + 1] = Util.getIcon(this, member.getInt("member_id"));
					}
				} else {
					
					Setting_List = new String[1];
					Icons = new Bitmap[1];
				}

				Setting_List[0] = "";
				// The picker tile has an empty label and the group icon.
				Icons[0] = BitmapFactory.decodeResource(getResources(), R.drawable.select_group_icon);
				
				gridView.setNumColumns(3);
				gridView.setAdapter(new ImageAdapter2(this, Setting_List, Icons, false));

				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						
						if(position == 0) { 
							
							groupJSON = null;
							Intent intent = new Intent(MartixActivity.this, MartixActivity.class);
							intent.putExtra("type", TYPE_GROUP);
							intent.putExtra("fullscreen", true);
							// Opens this activity as a group picker; its result comes back as
							// WAIT_GROUP_SELECT, which stores groupJSON and rebuilds this grid.
							startActivityForResult(intent, WAIT_GROUP_SELECT);
							
						} else {
						
							Globals g = ((Globals) getApplicationContext());

							try {
								
								// Subtracting one undoes the offset from the picker tile in slot
								// 0.
								g.currentMemberJson = members.getJSONObject(position - 1);
								
								// Saves the chosen member id under "member_id" in private
								// preferences; commit writes synchronously before the activity
								// finishes.
								SharedPreferences sharedPref = getSharedPreferences("EASYTRACKME_LAST_MEMBER_ID", MODE_PRIVATE);
					            SharedPreferences.Editor editor = sharedPref.edit();
					            editor.putInt("member_id", g.currentMemberJson.getInt("member_id"));
					            editor.commit();

					            // The Globals current group is replaced only when a group was
					            // picked here, so it matches the group the member came from.
					            if(groupJSON != null) {
					            
					            	g.currentGroupJson = groupJSON;
					            }
					            
								Intent dataIntent = new Intent();
								setResult(RESULT_OK, dataIntent);
								finish();
							} catch (JSONException e) {
								
								e.printStackTrace();
							}
						}
					}
				});

				return;
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		cancelRequest();
	}
	
	@SuppressWarnings("deprecation")
	private void ProcessSetting(Bundle extras) {
		
		// Devices with no phone radio get eight tiles without wake-up, others get nine, so
		// position 8 can only be tapped on devices that have a phone radio.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			
			Setting_List = new String[] { 
					
					getString(R.string.group_member_setting), 
					getString(R.string.move_call), 
					getString(R.string.sms), 
					getString(R.string.report_interval), 
					getString(R.string.hibernate), 
					getString(R.string.time_zone), 
					getString(R.string.geofence), 
					getString(R.string.password) };
			
			Icon_List = new int[]{ 
					
					R.drawable.messenger,
					R.drawable.phone,
					R.drawable.sms,
					R.drawable.send_later, 
					R.drawable.hibernate, 
					R.drawable.tracker_time_zone,
					R.drawable.map,
					R.drawable.lock};
		} else {
		
			Setting_List = new String[] { 
					
					getString(R.string.group_member_setting), 
					getString(R.string.move_call), 
					getString(R.string.sms), 
					getString(R.string.report_interval), 
					getString(R.string.hibernate), 
					getString(R.string.time_zone), 
					getString(R.string.geofence), 
					getString(R.string.password),
					getString(R.string.wake_up)};
	
			Icon_List = new int[]{ 
					
					R.drawable.messenger,
					R.drawable.phone,
					R.drawable.sms,
					R.drawable.send_later, 
					R.drawable.hibernate, 
					R.drawable.tracker_time_zone,
					R.drawable.map,
					R.drawable.lock,
					R.drawable.wakeup};
		}
		
		gridView.setNumColumns(3);
		gridView.setAdapter(new ImageAdapter(this, Setting_List, Icon_List, false));
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// Each case is tied to a label's index in Setting_List, so reordering the list
				// needs the cases reordered to match.
				switch (position) {
				
					case 0:
					{
						// Opens the management menu as a nested instance with startActivity, so no
						// result comes back here.
						Intent intent = new Intent(MartixActivity.this, MartixActivity.class);
						intent.putExtra("fullscreen", true);
						intent.putExtra("type", TYPE_GROUP_MEMBER);
						startActivity(intent);
						
						break;
					}
					case 1:
					{
						Intent intent = new Intent(MartixActivity.this, UpdatePhoneActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_UPDATE_PHONE);
						break;
					}
					case 2:
					{
						Intent intent = new Intent(MartixActivity.this, UpdateSMSActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_UPDATE_SMS);
						break;
					}
					case 3:
					{
						Intent intent = new Intent(MartixActivity.this, UpdateIntervalActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_UPDATE_INTERVAL);
						break;
					}
					case 4:
					{
						Intent intent = new Intent(MartixActivity.this, UpdateHibernateActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_UPDATE_HIBERNATE);
						break;
					}
					case 5:
					{
						Intent intent = new Intent(MartixActivity.this, UpdateTimeZoneActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_UPDATE_TIMEZONE);
						break;
					}
					case 6:
					{
						Intent intent = new Intent(MartixActivity.this, UpdateGeofenceActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_UPDATE_GEOFENCE);
						break;
					}
					case 7:
					{
						Intent intent = new Intent(MartixActivity.this, UpdatePasswordActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_UPDATE_PASSWORD);
						break;
					}
					case 8:
					{
						Intent intent = new Intent(MartixActivity.this, WakeUpActivity.class);
						intent.putExtra("fullscreen", true);
						startActivityForResult(intent, WAIT_WAKEUP_NOTIFY);
						break;
					}
					
				    default: break;
				}
			}
		});
	}
	
	/**
	 * Four fixed tiles, each opening an add or update screen for groups or members.
	 */
	private void ProcessGroupMember(Bundle extras) {
		
		Setting_List = new String[] { 
				
				getString(R.string.add_group), 
				getString(R.string.update_group),
				getString(R.string.add_member),
				getString(R.string.update_member)};
		
		Icon_List = new int[]{ 
				
				R.drawable.add_group_icon, 
				R.drawable.update_member_icon, 
				R.drawable.add_member_icon,
				R.drawable.update_member_icon};
		
		// No column count is set here, so the grid keeps whatever the layout defines.
		gridView.setAdapter(new ImageAdapter(this, Setting_List, Icon_List, false));
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				switch (position) {
				
					case 0:
					{
						Intent intent = new Intent(MartixActivity.this, AddGroupActivity.class);
						startActivityForResult(intent, WAIT_ADD_GROUP);
						break;
					}
					case 1:
					{
						Intent intent = new Intent(MartixActivity.this, UpdateGroupActivity.class);
						startActivityForResult(intent, WAIT_UPDATE_GROUP);
						break;
					}
					case 2:
					{
						Intent intent = new Intent(MartixActivity.this, AddMemberActivity.class);
						startActivityForResult(intent, WAIT_ADD_MEMBER);
						break;
					}
					case 3:
					{
						Intent intent = new Intent(MartixActivity.this, UpdateMemberActivity.class);
						startActivityForResult(intent, WAIT_UPDATE_MEMBER);

						break;
					}
					
				    default: break;
				}
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void ProcessMain() {
		
		// Top-level menu with four tiles: live, event, history and settings.
		Setting_List = new String[] { 
				
				getString(R.string.live), 
				getString(R.string.event), 
				getString(R.string.history), 
				getString(R.string.setting) };
		
		Icon_List = new int[]{ 
				
				R.drawable.eye,
				R.drawable.error2,
				R.drawable.history2, 
				R.drawable.tools};
		
		gridView.setAdapter(new ImageAdapter(this, Setting_List, Icon_List, false));
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				switch (position) {
				
					case 0:
					{
						// The spinner shown before launching stays visible until onResume hides it
						// when the user returns.
						showProgress(true);
						Intent intent = new Intent(MartixActivity.this, MainActivity.class);
						startActivity(intent);
						break;
					}
					case 1:
					{
						showProgress(true);
						Intent intent = new Intent(MartixActivity.this, EventActivity.class);
						startActivity(intent);
						break;
					}
					case 2:
					{
						showProgress(true);
						Intent intent = new Intent(MartixActivity.this, HistoryActivity.class);
						startActivity(intent);
						break;
					}
					case 3:
					{
						// Settings opens as a nested instance with no "fullscreen" extra, so it
						// keeps the title bar and gets its own action bar title.
						Intent intent = new Intent(MartixActivity.this, MartixActivity.class);
						intent.putExtra("type", TYPE_SETTING);
						startActivity(intent);
						break;
					}
					
				    default: break;
				}
			}
		});
	}
	
	private void ProcessICON(Bundle extras) {
	
		// The labels, icons and Name_List all hold 18 entries in the same order; only the first
		// tile, "custom", has a label.
		Setting_List = new String[] { 
				
				getString(R.string.custom), 
				"", 
				"", 
				"", 
				"", 
				"", 
				"", 
				"", 
				"", 
				"", 
				"", 
				"", 
				"", 
				"", 
				"", 
				"", 
				"",
				""
				};
		
		Icon_List = new int[]{ 
				R.drawable.custom,
				R.drawable.old,
				R.drawable.child,
				R.drawable.vehicle,
				R.drawable.ambulance,
				R.drawable.bike,
				R.drawable.cat,
				R.drawable.cute_vehicle,
				R.drawable.frog,
				R.drawable.monkey,
				R.drawable.motorcyclist,
				R.drawable.mouse,
				R.drawable.pig,
				R.drawable.police_blue,
				R.drawable.quadbikeblue,
				R.drawable.truck,
				R.drawable.turtle,
				R.drawable.woman};
		
		// Names stored for each icon; a click position picks the matching entry, e.g. position 3
		// stores "vehicle".
		final String[] Name_List = new String[] { 
				"custom", 
				"old", 
				"child", 
				"vehicle", 
				"ambulance", 
				"bike", 
				"cat", 
				"cute_vehicle", 
				"frog", 
				"monkey", 
				"motorcyclist", 
				"mouse", 
				"pig", 
				"police_blue", 
				"quadbikeblue", 
				"truck", 
				"turtle", 
				"woman"};
		
		gridView.setNumColumns(3);
		gridView.setAdapter(new ImageAdapter2(this, Setting_List, Icon_List, false));
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				if(position == 0) {
					
					// The custom tile opens CustomIconActivity; its OK result arrives as
					// WAIT_CUSTOM_ICON, which stores "custom" for the member.
					startActivityForResult(new Intent(MartixActivity.this, CustomIconActivity.class), WAIT_CUSTOM_ICON);
				} else {
				
					Globals g = ((Globals) getApplicationContext());
					JSONObject member = g.GetCurrentMember();
					
					// With no current member nothing is stored and the chooser stays open.
					if(member != null) {
						
						try {
							
							int member_id = member.getInt("member_id");
							
							DatabaseHandler db = new DatabaseHandler(MartixActivity.this);
							
							// If reading member_id throws, the update is skipped but the screen
							// still finishes with RESULT_OK.
							db.UpdateIcon(member_id, Name_List[position]);
							
							db.close();
							
						} catch (JSONException e) {
							
							e.printStackTrace();
						}
					
						Intent dataIntent = new Intent();
						setResult(RESULT_OK, dataIntent);
						finish();
					}
				}
			}
		});
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     
    	// Cancelled results are ignored and the current grid stays as it is.
    	if (resultCode == RESULT_OK) {
    	
			switch (requestCode) {
			
				case WAIT_GROUP_SELECT:
				{
		    		// Only the member-picker mode launched the group picker, so other modes ignore
		    		// this code.
		    		if(type == TYPE_MEMBER) {
		    			
						try {
							// The picker sends the group as a JSON string; if it fails to parse,
							// groupJSON keeps its previous value.
							groupJSON = new JSONObject(data.getStringExtra("group"));
						} catch (JSONException e) {
							
							e.printStackTrace();
						}
		    			
		            	// Rebuilds the grid for the newly chosen group; ProcessMember does not
		            	// read its argument, so null is passed.
		            	ProcessMember(null);
		    		}
					
					break;
				}
				
				case WAIT_CUSTOM_ICON:
				{
		    		// Mirrors a preset icon tap in the chooser: stores "custom" for the current
		    		// member and finishes with RESULT_OK.
		    		if(type == TYPE_ICON) {
		    			
						Globals g = ((Globals) getApplicationContext());
						JSONObject member = g.GetCurrentMember();
						
						if(member != null) {
							
							try {
								
								int member_id = member.getInt("member_id");
								
								DatabaseHandler db = new DatabaseHandler(MartixActivity.this);
								
								db.UpdateIcon(member_id, "custom");
								
								db.close();
								
							} catch (JSONException e) {
								
								e.printStackTrace();
							}
							
							Intent dataIntent = new Intent();
							setResult(RESULT_OK, dataIntent);
							finish();
						}
		    		}
					
					break;
				}
				
				default:
					break;
			}
    	}
    }
    
    @Override
    protected int getLayoutResourceId() {
    
    	return R.layout.activity_martix;
    }
    
    /**
	 * Shows or hides the progress UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		
		// GONE rather than INVISIBLE, so the hidden spinner takes no layout space.
		mProgressFormView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
    
	/**
	 * Shared exit for modes that cannot build their grid; the caller receives RESULT_CANCELED with
	 * an empty intent.
	 */
	public void cancelRequest() {
		
		Intent dataIntent = new Intent();
		setResult(RESULT_CANCELED, dataIntent);
		finish();
	}

}
