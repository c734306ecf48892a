/*
 * Grid adapter that pairs each label with an icon, taken either from resource IDs or from Bitmaps
 * depending on the constructor. It differs from ImageAdapter in using grid_setting2 for vertical
 * cells and in never setting layout params, so cells keep their layout's own size. getCount
 * follows settingValues, so the chosen icon array must be at least that long.
 */
package com.lanlevik.easytrackme;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageAdapter2 extends BaseAdapter{
	private Context context;
	private final String[] settingValues;
	private final int[] iconValues;
	private final Bitmap[] icons;
	private boolean useBitmap = false;
	private boolean bHorizontal = false;
	
	public ImageAdapter2(Context context, String[] settingValues, int[] iconValues,boolean bHorizontal) {
	    this.context = context;
	    this.settingValues = settingValues;
	    this.iconValues = iconValues;
	    this.bHorizontal = bHorizontal;
	    this.useBitmap = false;
	    this.icons = null;
	}
	
	public ImageAdapter2(Context context, String[] settingValues, Bitmap[] icons,boolean bHorizontal) {
	    this.context = context;
	    this.settingValues = settingValues;
	    this.iconValues = null;
	    this.bHorizontal = bHorizontal;
	    this.useBitmap = true;
	    this.icons = icons;
	}
	
	@Override
	public int getCount() {
		return settingValues.length;
	}
	
	@Override
	public Object getItem(int position) {		
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		// New rows are inflated with a null parent, so the root layout params of grid_setting2 or
		// grid_setting_h are not applied.
		if(v == null){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(bHorizontal){
				v = inflater.inflate(R.layout.grid_setting_h, null);
			} else {
				v = inflater.inflate(R.layout.grid_setting2, null);
			}
		}
		if(v!=null){
			TextView textView = (TextView) v.findViewById(R.id.grid_item_label);
			textView.setText(settingValues[position]);
			ImageView imageView = (ImageView) v.findViewById(R.id.grid_item_image);
			// useBitmap is fixed by the constructor; the other icon array is null, so only the
			// matching branch can run.
			if(useBitmap)
			{
				imageView.setImageBitmap(icons[position]);				
			} else {
				imageView.setImageResource(iconValues[position]);
			}
		}
	    return v;
	}
	
}
