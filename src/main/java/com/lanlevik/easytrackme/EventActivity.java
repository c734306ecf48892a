/*
 * Shows location events on a map and in a list, either for the current member over a chosen date
 * range or, when opened with the "badge" extra, for the events behind the pending badge count.
 * Requests go out through the bound service once it connects. Replies reach messageReceived and
 * are posted to a Handler, where processMessage replaces the shared events array, rebuilds the
 * list and draws the first event. Geofence requests use myimei, which requestEvent or drawMap
 * sets, so each geofence request follows one of those. Picking a list row redraws the marker and
 * starts a background address lookup.
 */
package com.lanlevik.easytrackme;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventActivity extends BaseFragmentActivity {

    private GoogleMap myMap;
    private TextView mDuring;
    private TextView mAddress;
    private TextView textViewMemberName;

    /**
     * Start of the queried range. The month is zero-based, as Calendar and DatePicker report it.
     */
    private int mYear, mMonth, mDay;
    private int mYearEnd, mMonthEnd, mDayEnd;
    /**
     * True while the bottom event panel is expanded; it starts expanded.
     */
    private boolean mShowEventMenu = true;
    private LinearLayout mEventLinearLayout;
    private ListView mEventListView;
    private ImageView mBottomTag;
    /**
     * Cached pixel height of the expanded panel. -1 means it must be measured again.
     */
    private int mListViewHeight = -1;
    /**
     * Set from the "badge" extra; it switches the activity between the date-range view and the
     * badge view.
     */
    private boolean bBadge = false;
    /**
     * Events from the last reply. The list adapter, drawMap and the row click handler all share
     * this array, and it is replaced rather than edited.
     */
    private JSONArray events;
    public Marker myMarker;

    public static final int MESSAGE_RECEIVE = 1;
    public static final int ADDRESS_REQUEST = 2;

    private Handler mHandler;

    /**
     * Device id whose geofences requestGeofence asks for. It stays null until a current member or
     * a drawn event supplies one.
     */
    private String myimei = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This inherited flag is set before super.onCreate runs.
        checkOnMessage = true;

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bBadge = extras.getBoolean("badge",false);
        }

        // The badge view cancels all of the app's shown notifications when it opens.
        if(bBadge){
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancelAll();
            super.customActionBar(getString(R.string.event),false);
        }else{
            super.customActionBar(getString(R.string.event),true);
        }

        myMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                .getMap();
        myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        myMap.getUiSettings().setZoomControlsEnabled(false);

        // Only the date-range view starts at the member's cached last position and uses the
        // address view, hiding address2. The badge view shows its address in address2.
        if(!bBadge){
            LatLng latlng = loadLastPositionFromCache();
            if(latlng!=null) {
                myMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 16.0f));
            }
            findViewById(R.id.address2).setVisibility(View.GONE);
            mAddress = (TextView) findViewById(R.id.address);
        }else{
            mAddress = (TextView) findViewById(R.id.address2);
        }

        // Views and the handler are set up here, but no request goes out until onServiceConnected,
        // because requests need mBoundService.
        setBottomMenu();
        init();
        createHandler();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A picked member reloads both events and geofences.
                case WAIT_MEMBER_SELECT: {
                    requestEvent();
                    requestGeofence();
                }
                break;
            }
        }
    }

    @Override
    protected void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className,service);
        // In badge mode a reconnect after events have loaded does not fetch again. The date-range
        // view refetches events and geofences on every connect.
        if(bBadge){
            if(events==null){
                requestBadgeEvent();
            }
        }else {
            // requestEvent runs first because it sets myimei from the current member, and
            // requestGeofence needs it.
            requestEvent();
            requestGeofence();
        }
    }

    @Override
    protected void messageReceived(JSONObject object){
        // Posting to mHandler moves processing onto the thread that created it in onCreate, so
        // processMessage can update views.
        Message.obtain(mHandler, MESSAGE_RECEIVE, object).sendToTarget();
    }

    /**
     * Clears the map, labels and list before sending, so stale results don't stay on screen while
     * the reply is pending. Nothing is sent when there is no current member.
     */
    private void requestEvent(){
        myMap.clear();
        textViewMemberName.setText("");
        mAddress.setText("");
        events = new JSONArray();
        setListView();
        Globals g = ((Globals) getApplicationContext());
        JSONObject out = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            JSONObject member = g.GetCurrentMember();
            if(member != null) {
                myimei = member.getString("imei");
                textViewMemberName.setText(member.getString("name"));
                data.put("target", "get_events");
                data.put("imei", member.getString("imei"));
                // Months are zero-based, so month 0 and day 5 become "-01-05". The range runs from
                // midnight of the start day to 23:59:59 of the end day, and Util.getUTCDate
                // converts each bound.
                String start_t = (mYear + "-");
                start_t += String.format("%02d", (mMonth + 1)) + "-";
                start_t += String.format("%02d", mDay);
                start_t += " 00:00:00";

                String stop_t = String.valueOf(mYearEnd) + "-";
                stop_t += String.format("%02d", (mMonthEnd + 1)) + "-";
                stop_t += String.format("%02d", mDayEnd);
                stop_t += " 23:59:59";

                data.put("start_t", Util.getUTCDate(start_t));
                data.put("stop_t", Util.getUTCDate(stop_t));
                // The request JSON is nested as a string under "data", the same shape
                // processMessage parses out of replies.
                out.put("data", data.toString());
                mBoundService.SendMessage(out);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void requestGeofence(){
        try{
            // Sends nothing while myimei is null, for example when no member is selected and no
            // event has been drawn.
            if(myimei!=null) {
                JSONObject object = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("target", "get_geofence");
                data.put("imei", myimei);
                object.put("data", data.toString());
                mBoundService.SendMessage(object);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Asks for the events behind g.badge instead of a date range. processMessage resets the badge
     * to 0 once the reply arrives.
     */
    private void requestBadgeEvent(){
        myMap.clear();
        events = new JSONArray();
        setListView();
        Globals g = ((Globals) getApplicationContext());
        JSONObject out = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            data.put("target", "get_events_from_badge");
            data.put("badge",g.badge);
            out.put("data", data.toString());
            mBoundService.SendMessage(out);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void drawMap(int i){
        // Badge mode clears the whole map, geofence circles included, which is why callers request
        // geofences again after drawMap in that mode. The date-range view removes only the
        // previous marker, so its circles stay.
        if(bBadge){
            myMap.clear();
        }else{
            if(myMarker!=null){
                myMarker.remove();
                myMarker = null;
            }
        }

        // An index out of range leaves the map with no marker.
        if(events!=null && events.length()>i) {
            try {
                JSONObject e = events.getJSONObject(i);
                String imei = e.getString("imei");
                // Taking the device id from the event lets badge mode request geofences for the
                // device shown.
                myimei = imei;
                LatLng point = new LatLng(e.getDouble("latitude"), e.getDouble("longitude"));

                Globals g = ((Globals) getApplicationContext());
                int member_id = g.GetMemberId(imei);
                // Members known to Globals get their own icon; any other device id gets the
                // generic vehicle drawable. The 0.5,0.5 anchor centres the icon on the point.
                if (member_id > 0) {
                    myMarker = myMap.addMarker(new MarkerOptions().position(point)
                            .anchor(0.5f,0.5f)
                            .icon(BitmapDescriptorFactory.fromBitmap(Util.getIcon(this,member_id))));
                } else {
                    myMarker = myMap.addMarker(new MarkerOptions().position(point)
                            .anchor(0.5f,0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.vehicle)));
                }

                myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16.0f));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void drawGeofence(JSONArray gfe){
        // Entries whose alert_mode or distance is zero or less are skipped. Because the loop sits
        // inside the try, a parse error stops drawing for all remaining entries.
        try {
            for(int i=0;i<gfe.length();i++) {
                JSONObject obj = gfe.getJSONObject(i);
                int alert_mode = obj.getInt("alert_mode");
                if(alert_mode>0) {
                    int radius = obj.getInt("distance");
                    if(radius>0) {
                        int fillColor,strokeColor;

                        // Bit 1 chooses a red fill and bit 2 a red outline, otherwise each is
                        // green. For example, alert_mode 2 gives a green fill with a red outline.
                        // The fill's 0x20 alpha keeps the area mostly see-through.
                        if ((alert_mode & 1) == 1) {
                            fillColor = 0x20FF0000;
                        } else {
                            fillColor = 0x2000FF00;
                        }

                        if ((alert_mode & 2) == 2) {
                            strokeColor = 0xFFFF0000;
                        } else {
                            strokeColor = 0xFF00FF00;
                        }

                        LatLng locLatLng = new LatLng(obj.getDouble("latitude"), obj.getDouble("longitude"));
                        // The circle radius is in metres, taken directly from "distance".
                        CircleOptions circleOptions = new CircleOptions()
                                .center(locLatLng)
                                .radius(radius)
                                .fillColor(fillColor)
                                .strokeColor(strokeColor)
                                .strokeWidth(5);
                        myMap.addCircle(circleOptions);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void init() {
        Calendar c = Calendar.getInstance();
        // Both ends of the range start at today, so the first request covers the current day only.
        mYear = mYearEnd = c.get(Calendar.YEAR);
        mMonth = mMonthEnd = c.get(Calendar.MONTH);
        mDay = mDayEnd = c.get(Calendar.DAY_OF_MONTH);

        mDuring = (TextView) findViewById(R.id.event_during);
        mDuring.setText(new StringBuilder().append(mYear).append("/")
                .append(String.format("%02d", (mMonth + 1))).append("/")
                .append(String.format("%02d", mDay)).append("~")
                .append(mYearEnd).append("/")
                .append(String.format("%02d", (mMonthEnd + 1))).append("/")
                .append(String.format("%02d", mDayEnd)));

        findViewById(R.id.imageButton_calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        textViewMemberName = (TextView)findViewById(R.id.textViewMemberName);
        // The badge view has no date range, so its range row is hidden.
        if(bBadge)
            findViewById(R.id.linear_during).setVisibility(View.GONE);
    }

    private void createHandler() {
        // A Handler built without a Looper binds to the current thread's looper, here the one
        // running onCreate. Exceptions are only logged, so a malformed reply doesn't crash the
        // activity.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try{
                    switch (msg.what) {
                        case MESSAGE_RECEIVE:
                            processMessage((JSONObject)msg.obj);
                            break;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
    }

    private void processMessage(JSONObject object){
        try {
            // Only replies without a "type" key and with a "data" string are handled, and the
            // "data" string is itself parsed as JSON.
            if (!object.has("type") && object.has("data")) {
                JSONObject data = new JSONObject(object.getString("data"));
                if (data.has("target") &&
                        (data.getString("target").equalsIgnoreCase("get_events") ||
                                data.getString("target").equalsIgnoreCase("get_events_from_badge")) &&
                        data.has("events")) {

                    events = data.getJSONArray("events");
                    int count = events.length();
                    // The first event is drawn at once. In badge mode the geofences are requested
                    // after it, because drawMap has just set myimei and cleared the map.
                    if (count > 0) {
                        setListView();
                        drawMap(0);
                        if (bBadge)
                            requestGeofence();
                        // Exactly 6000 events is taken to mean the query limit was reached, so the
                        // user is warned.
                        if (count == 6000) {
                            Toast.makeText(getApplicationContext(), getString(R.string.over_query_limit), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // An empty reply leaves the list empty, since the request already cleared
                        // it.
                        Toast.makeText(getApplicationContext(), getString(R.string.no_data), Toast.LENGTH_LONG).show();
                    }

                    // The badge count is reset after any badge reply, even one with no events.
                    if (data.getString("target").equalsIgnoreCase("get_events_from_badge")) {
                        ((Globals) getApplicationContext()).badge = 0;
                    }
                }

                // Geofence data is checked separately, so a single reply may carry both events and
                // geofences.
                if (data.has("target") && data.getString("target").equalsIgnoreCase("get_geofence") && data.has("geofences")) {
                        drawGeofence(data.getJSONArray("geofences"));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setBottomMenu() {
        mEventLinearLayout = (LinearLayout) findViewById(R.id.history_linear_layout);
        mBottomTag = (ImageView) findViewById(R.id.history_bottom_tag);

        // Tapping the tag collapses the panel to zero height or expands it to the list's measured
        // height. The list is measured again only when the cached height is -1.
        mBottomTag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mShowEventMenu) {
                    mShowEventMenu = false;
                    mBottomTag.setImageResource(R.drawable.up_arrow);
                    mEventLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0));
                } else {
                    if(mListViewHeight<0) {
                        mListViewHeight = Util.getTotalHeightofListView(mEventListView,5);
                    }
                    mShowEventMenu = true;
                    mBottomTag.setImageResource(R.drawable.down_arrow);
                    mEventLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, mListViewHeight));
                }
            }
        });
    }

    private void setListView() {
        // Reset so the new adapter's rows are measured, instead of reusing the old list's height.
        mListViewHeight = -1;
        mEventListView = (ListView) findViewById(R.id.event_list_view);
        mEventListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The adapter gets the current events array. Since events is replaced rather than edited,
        // this must run again after each replacement.
        EventListAdapter listAdapter = new EventListAdapter(this, events);
        mEventListView.setAdapter(listAdapter);

        // A collapsed panel keeps zero height; its height is measured when the tag expands it.
        if(mShowEventMenu) {
            if(mListViewHeight<0) {
                mListViewHeight = Util.getTotalHeightofListView(mEventListView,5);
            }
            mEventLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, mListViewHeight));
        }

        mEventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    // drawMap runs first, so myMarker refers to the new marker before its title is
                    // set.
                    drawMap(position);
                    if(bBadge)
                        requestGeofence();
                    JSONObject e = events.getJSONObject(position);
                    if(myMarker!=null) {
                        myMarker.setTitle(e.getString("latitude")
                                + "," + e.getString("longitude"));
                        myMarker.showInfoWindow();
                    }
                    LatLng point = new LatLng(e.getDouble("latitude"), e.getDouble("longitude"));
                    mAddress.setText("");
                    Resources res = getResources();
                    Configuration conf = res.getConfiguration();
                    // The address label is cleared, then GetAddressTask looks up the address off
                    // the main thread, passing the device locale.
                    new GetAddressTask().execute(String.valueOf(point.latitude),
                            String.valueOf(point.longitude), conf.locale.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_event;
    }

    public void showDatePicker() {
        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(EventActivity.this);
        View customView = inflater.inflate(R.layout.date_picker, null);
        dialogBuilder.setView(customView);

        final DatePicker datePickerStart = (DatePicker) customView
                .findViewById(R.id.datePickerStart);
        final DatePicker datePickerEnd = (DatePicker) customView
                .findViewById(R.id.datePickerEnd);

        // The pickers open on the current range. Cancel leaves the range and the shown results
        // unchanged.
        datePickerStart.init(mYear, mMonth, mDay, null);
        datePickerEnd.init(mYearEnd, mMonthEnd, mDayEnd, null);

        dialogBuilder.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dialogBuilder.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        mYear = datePickerStart.getYear();
                        mMonth = datePickerStart.getMonth();
                        mDay = datePickerStart.getDayOfMonth();
                        mYearEnd = datePickerEnd.getYear();
                        mMonthEnd = datePickerEnd.getMonth();
                        mDayEnd = datePickerEnd.getDayOfMonth();
                        // The label uses the same year/MM/DD~year/MM/DD format that init writes.
                        mDuring.setText(new StringBuilder()
                                .append(mYear)
                                .append("/")
                                .append(String.format("%02d", (mMonth + 1)))
                                .append("/")
                                .append(String.format("%02d", mDay))
                                .append("~")
                                .append(mYearEnd)
                                .append("/")
                                .append(String.format("%02d", (mMonthEnd + 1)))
                                .append("/")
                                .append(String.format("%02d", mDayEnd)));
                        // requestEvent runs before requestGeofence so that myimei is refreshed
                        // first.
                        requestEvent();
                        requestGeofence();
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Reads a JSON object with latitude and longitude, stored under the member's device id in the
     * EASYTRACKME_LAST_POS preferences. Returns null when there is no current member, no stored
     * entry or unparsable JSON.
     */
    private LatLng loadLastPositionFromCache(){
        LatLng latlng = null;
        try {
            Globals g = ((Globals) getApplicationContext());
            JSONObject member = g.GetCurrentMember();
            if(member==null)
                return null;

            String imei = member.getString("imei");
            SharedPreferences maps_data = getSharedPreferences("EASYTRACKME_LAST_POS", Context.MODE_PRIVATE);

            String json_str = maps_data.getString(imei,"");
            if(json_str.length()>0) {
                JSONObject data = new JSONObject(json_str);
                latlng = new LatLng(data.getDouble("latitude"), data.getDouble("longitude"));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return latlng;
    }

    /**
     * doInBackground calls Util.getAddress off the main thread with the latitude, longitude and
     * locale strings, and onPostExecute writes the result to mAddress on the main thread.
     */
    private class GetAddressTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return Util.getAddress(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(String result) {
            mAddress.setText(result);
        }
    }
}
