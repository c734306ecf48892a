/*
 * Adapter for a settings grid that pairs each label with an icon. The icon comes from a resource
 * ID array or a Bitmap array, depending on the constructor, which sets useBitmap. getCount follows
 * settingValues, so the icon array must be at least as long. Newly inflated cells are sized from
 * the screen: width times 95/200 and height times 80/200, or /300 for both when there are more
 * than 4 items. A cell is never shorter than its measured height.
 */
package com.lanlevik.easytrackme;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageAdapter extends BaseAdapter {
	private Context context;
	private final String[] settingValues;
	private final int[] iconValues;
	private final Bitmap[] icons;
	private boolean useBitmap = false;
	private boolean bHorizontal = false;
	
	public ImageAdapter(Context context, String[] settingValues, int[] iconValues,boolean bHorizontal) {
	    this.context = context;
	    this.settingValues = settingValues;
	    this.iconValues = iconValues;
	    this.bHorizontal = bHorizontal;
	    this.useBitmap = false;
	    this.icons = null;
	}
	
	public ImageAdapter(Context context, String[] settingValues, Bitmap[] icons,boolean bHorizontal) {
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
	
	/**
	 * No item objects are exposed; callers work with positions only.
	 */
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
		if(v == null){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(bHorizontal){
				v = inflater.inflate(R.layout.grid_setting_h, null);
			} else {
				v = inflater.inflate(R.layout.grid_setting, null);
			}							
			// Measuring with UNSPECIFIED gives the content's natural height, which acts as the
			// lower bound for the cell height.
			v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int measuredHeight =  v.getMeasuredHeight();				
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager  windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(metrics);	
			// Integer arithmetic on a 1080x1920 screen gives 513x768 cells, or 342x512 when there
			// are more than 4 items.
			AbsListView.LayoutParams parms = new AbsListView.LayoutParams(metrics.widthPixels*95/200,
					Math.max(metrics.heightPixels*80/200,measuredHeight));
			if(this.getCount()>4){
				parms = new AbsListView.LayoutParams(metrics.widthPixels*95/300,
						Math.max(metrics.heightPixels*80/300,measuredHeight));
			}		
			v.setLayoutParams(parms);			            
		}
		// Recycled views keep the size they were given when inflated; only the label and icon are
		// rebound.
		if(v!=null){
			TextView textView = (TextView) v.findViewById(R.id.grid_item_label);
			textView.setText(settingValues[position]);
			ImageView imageView = (ImageView) v.findViewById(R.id.grid_item_image);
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
