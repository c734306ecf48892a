/*
 * Lists every phone-number row from the device contacts and returns the tapped number to the
 * caller. init reads all rows into two parallel name and number lists, hands both to
 * PhoneListAdapter, and on a click puts the number at that position in the "phone_number" extra
 * and finishes with RESULT_OK.
 */
package com.lanlevik.easytrackme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class PhoneBookActivity extends BaseActivity  {
	
	private List<String> nameList;
	private List<String> phoneList;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		nameList = new ArrayList<String>();
		phoneList = new ArrayList<String>();
		init();

	}
	
	@Override
	protected int getLayoutResourceId() {
		
        // requestWindowFeature must run before the content view is set, and this method is where
        // the layout is supplied, so the full-screen flags are applied here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return R.layout.phone_book;
	}

	private void init() {

		// Null projection and selection return all columns for every phone row, so a contact with
		// two numbers appears twice.
		Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, null,
				null, null);

		// Name and number are appended together, so index i in both lists refers to the same row.
		while (phones.moveToNext()) {

			nameList.add(phones.getString(phones
					.getColumnIndex(Phone.DISPLAY_NAME)));
			phoneList.add(phones.getString(phones.getColumnIndex(Phone.NUMBER)));
		}

		phones.close();

		ListView phoneListView = (ListView) findViewById(R.id.phone_list_view);
		phoneListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		PhoneListAdapter listAdapter = new PhoneListAdapter(this, nameList,
				phoneList);
		phoneListView.setAdapter(listAdapter);
		
		phoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
			
				Intent dataIntent = new Intent();
				// The adapter shows the lists in this same order, so the click position indexes
				// phoneList directly.
				dataIntent.putExtra("phone_number", phoneList.get(position));
				setResult(RESULT_OK, dataIntent);
				finish();
			}
		});
	}

}
