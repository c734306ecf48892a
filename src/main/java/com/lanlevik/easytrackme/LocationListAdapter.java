/*
 * Wraps the array it is given without copying it, so getCount follows its length and a row reads
 * its entry each time it is bound. Rows are inflated once and then reused through convertView.
 */
package com.lanlevik.easytrackme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row per history point ({la, ln, tm}): its local time over its position.
 */
public class LocationListAdapter extends BaseAdapter {

	private Context context;
	JSONArray locations;

	public LocationListAdapter(Context c, JSONArray jsonArray) {
		context = c;
		locations = jsonArray;
	}

	public int getCount() {
		return locations.length();
	}

	public Object getItem(int position) {
		// The position, not the JSON entry: callers read locations themselves.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// parent may be null: HistoryActivity hands a row to performItemClick.
			rowView = inflator.inflate(R.layout.location_list_item, parent, false);
		}
		try {
			JSONObject location = locations.getJSONObject(position);
			TextView time = (TextView) rowView.findViewById(R.id.location_item_time);
			TextView latlng = (TextView) rowView.findViewById(R.id.location_item_position);
			// tm is in seconds; getLocalCDate multiplies it by 1000 and formats it in the device's
			// time zone.
			time.setText(Util.getLocalCDate(location.getLong("tm")));
			// getString also returns numbers as text, so la and ln may arrive as numbers or
			// strings.
			latlng.setText(location.getString("la") + ", " + location.getString("ln"));
		} catch (JSONException e) {
			// On a bad entry a reused row keeps the text of the entry it showed before.
			e.printStackTrace();
		}
		return rowView;
	}
}
