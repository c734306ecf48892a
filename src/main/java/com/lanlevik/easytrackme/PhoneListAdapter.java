/*
 * Adapter that shows a name and a phone number per row from two parallel lists. The count comes
 * from the names list, so the phones list must be at least as long.
 */
package com.lanlevik.easytrackme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class PhoneListAdapter extends BaseAdapter {
	
	private Context context;
	List<String> names;
	List<String> phones;
	
	public PhoneListAdapter(Context context, List<String> names, List<String> phones) {
		
		this.context = context;
		this.names = names;
		this.phones = phones;
	}

	@Override
	public int getCount() {
		
		return names.size();
	}

	@Override
	public Object getItem(int position) {
	
		// Returns the position rather than a data item; callers read the lists themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
	
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View phoneListItem = null;

        try {
			// A new row is inflated on every call and convertView is not reused.
			LayoutInflater phoneInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			phoneListItem = phoneInflater.inflate(R.layout.phone_list_item, parent, false);
			
			TextView nameTxt = (TextView) phoneListItem.findViewById(R.id.phone_list_item_name);
			TextView phoneTxt = (TextView) phoneListItem.findViewById(R.id.phone_list_item_number);
			
			nameTxt.setText(names.get(position));
			phoneTxt.setText(phones.get(position));
		} catch (Exception e) {
		
			e.printStackTrace();
			phoneListItem = null;
		}
		
		return phoneListItem;
	}
}
