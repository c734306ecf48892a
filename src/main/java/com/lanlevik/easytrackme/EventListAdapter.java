/*
 * Turns a JSON array of tracker events into list rows. Each row shows the event's local time, an
 * icon chosen from its validity bits, and a line made of the member's name plus a text for the
 * event type. The member name comes from the shared Globals application object, looked up by imei.
 * Two views in each row open street view or driving directions at the event's coordinates.
 */
package com.lanlevik.easytrackme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held as passed in, so rows show whatever the array contains when the list next asks for
	 * them.
	 */
	JSONArray events;

	public EventListAdapter(Context c, JSONArray jsonArray) {
		context = c;
		events = jsonArray;
	}

	public int getCount() {
		return events.length();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a new row on every call and fills it from the event at position. Inflation happens
	 * before any JSON is read, so the catch below always returns an inflated row.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = null;
		try {
			Globals g = (Globals) context.getApplicationContext();

			LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflator.inflate(R.layout.event_list, parent, false);

			TextView date_time = (TextView) rowView.findViewById(R.id.date_time);
			ImageView accuracy = (ImageView) rowView.findViewById(R.id.accuracy);
			TextView message = (TextView) rowView.findViewById(R.id.message);

			// Declared final so both click listeners below can capture it. They read the
			// coordinates only when tapped, so a missing coordinate fails inside the listener's
			// own catch, not here.
			final JSONObject e = events.getJSONObject(position);
			date_time.setText(Util.getLocalCDate(e.getString("data_time")));

			rowView.findViewById(R.id.street).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.streetview:cbll=" + e.getString("latitude") + "," + e.getString("longitude") + "&cbp=1,90,,0,1.0&mz=8"));						
						context.startActivity(intent);	
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			rowView.findViewById(R.id.navigation).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&daddr=" + e.getString("latitude") + "," + e.getString("longitude")));						
						context.startActivity(intent);	
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			
			// Both low bits set selects the cell icon; for example validity 7 gives 7 & 3 = 3.
			// Values 0, 1 or 2 in those bits select the satellite icon.
			int status = e.getInt("validity");
			if ((status & 0x03) == 0x03)
				accuracy.setImageResource(R.drawable.cell);
			else
				accuracy.setImageResource(R.drawable.satellite);
				
			String type = e.getString("type");
			// Gives an empty string when no member has this imei, so the message can then begin
			// with just a space.
			String msg = g.GetMemberName(e.getString("imei"));
			Log.i("GetMemberName", msg);
			String type_str = "";
			if (type.equalsIgnoreCase("B"))
				type_str = context.getString(R.string.battery_Low);
			else if (type.equalsIgnoreCase("P"))
				type_str = context.getString(R.string.sos);
			else if (type.equalsIgnoreCase("G")) {
				if (e.has("specific")) {
					int specific = Integer.parseInt(e.getString("specific"), 16);
					if ((specific & 0x01) == 0x01)	// Entering          
						msg += " " + context.getString(R.string.in);
					else if ((specific & 0x02) == 0x02)	// Leaving          
						msg += " " + context.getString(R.string.out);
				}
			}
			else if (type.equalsIgnoreCase("S"))
				type_str = context.getString(R.string.security_fence);
			else if (type.equalsIgnoreCase("C"))	// SIM card modified
				type_str = context.getString(R.string.sim);
			
			// Type letters other than the five checked also leave type_str empty, which leaves a
			// trailing space.
			msg += " " + type_str;
			message.setText(msg);

			return rowView;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A field that is missing or of the wrong type leaves the rest of the row blank.
		return rowView;
	}
}
